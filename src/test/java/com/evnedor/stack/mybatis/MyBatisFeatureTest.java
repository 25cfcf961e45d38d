/*
 * Checks that MyBatisFeature registers a mapper package and extra type handlers. With them, a Qid
 * key and a JSON map column must round-trip through the database. JSON that does not fit the
 * handler's target type must fail on read.
 */
package com.evnedor.stack.mybatis;

import static com.evnedor.stack.Stacks.injector;
import static com.evnedor.stack.Stacks.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Throwables;
import com.evnedor.stack.features.MyBatisFeature;
import com.evnedor.stack.mybatis.JsonTypeHandler.ObjectParsingFailed;
import com.evnedor.stack.mybatis.mapper.ItemMapper;
import com.evnedor.stack.mybatis.mapper.ItemMapper.Item;
import com.evnedor.stack.utils.Qid;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class MyBatisFeatureTest {

	/** Outside the mapper package, which MyBatisFeature takes whole as mappers. */
	public static class TagsHandler extends JsonTypeHandler<Map<String, Integer>> {
		public TagsHandler() {
			// The anonymous TypeReference subclass keeps the full generic type Map<String,
			// Integer> for Jackson at run time.
			super(new TypeReference<Map<String, Integer>>() {});
		}
	}

	@Test
	void storesAndReadsQidAndJsonColumns() {
		ItemMapper mapper = injector(properties(), MyBatisFeature.withMapperPackages("com.evnedor.stack.mybatis.mapper")
				.withTypeHandler(QidTypeHandler.class)
				.withTypeHandler(TagsHandler.class))
				.getInstance(ItemMapper.class);
		mapper.createTable();

		Item item = new Item();
		item.id = Qid.random();
		item.tags = Map.of("likes", 3);
		mapper.insert(item);
		Item read = mapper.getById(item.id);
		assertEquals(item.id, read.id);
		// parent is not inserted, so the column holds its default empty string, which reads back
		// as null.
		assertNull(read.parent);
		assertEquals(Map.of("likes", 3), read.tags);

		Item misfit = new Item();
		misfit.id = Qid.random();
		// tags is typed Object, so a list can be written here; only reading it back as a Map
		// fails.
		misfit.tags = List.of(1, 2);
		mapper.insert(misfit);
		Exception e = assertThrows(Exception.class, () -> mapper.getById(misfit.id));
		// MyBatis wraps the parsing error, so the whole cause chain is searched for it.
		assertTrue(Throwables.getCausalChain(e).stream().anyMatch(ObjectParsingFailed.class::isInstance), e.toString());
	}
}
