/*
 * Declares the MyBatis query that loads one mail template by its name. The nested builder produces
 * the SQL when the query runs, selecting all three template columns with the name as the only
 * filter.
 */
package com.evnedor.stack.mail.mybatis.mapper;

import com.google.common.collect.ImmutableList;
import com.evnedor.stack.mail.MailTemplateDto;
import com.evnedor.stack.mybatis.QsSQL;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;

public interface MailTemplateMapper {

	@SelectProvider(type = MailTemplateQueryBuilder.class, method = "selectByName")
	MailTemplateDto getByName(@Param(MailTemplateQueryBuilder.FIELD_NAME) String templateName);

	class MailTemplateQueryBuilder {
		static final String TABLE_NAME = "mailTemplate";
		static final String FIELD_NAME = "name";
		static final String FIELD_TITLE_TEMPLATE = "titleTemplate";
		static final String FIELD_CONTENT_TEMPLATE = "contentTemplate";
		static final ImmutableList<String> ALL_EXCEPT_ID_FIELDS = ImmutableList.of(FIELD_TITLE_TEMPLATE, FIELD_CONTENT_TEMPLATE);
		static final ImmutableList<String> ALL_FIELDS = ImmutableList.of(FIELD_NAME, FIELD_TITLE_TEMPLATE, FIELD_CONTENT_TEMPLATE);

		public String selectByName() {
			// Yields roughly SELECT name, titleTemplate, contentTemplate FROM mailTemplate WHERE
			// (name = #{name}).
			return new QsSQL().SELECT(ALL_FIELDS).FROM(TABLE_NAME).WHERE_PARAM(FIELD_NAME).toString();
		}
	}
}
