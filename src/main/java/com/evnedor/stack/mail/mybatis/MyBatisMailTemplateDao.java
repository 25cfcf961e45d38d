/*
 * Looks up a mail template by name through the injected mapper, with each lookup wrapped in a
 * MyBatis transaction managed by Guice.
 */
package com.evnedor.stack.mail.mybatis;

import com.evnedor.stack.mail.MailTemplateDao;
import com.evnedor.stack.mail.MailTemplateDto;
import com.evnedor.stack.mail.mybatis.mapper.MailTemplateMapper;

import javax.inject.Inject;

import org.mybatis.guice.transactional.Transactional;

public class MyBatisMailTemplateDao implements MailTemplateDao {

	private MailTemplateMapper mapper;

	@Inject
	public MyBatisMailTemplateDao(MailTemplateMapper mapper) {
		this.mapper = mapper;
	}

	@Override
	@Transactional
	public MailTemplateDto getMailTemplate(String resourceName) {
		// The mapper returns null when no row has that name.
		return mapper.getByName(resourceName);
	}

}
