/*
 * A MyBatis mapper for the tests: one table created on demand, with insert and select SQL built by
 * QsSQL in a nested provider class. The tags column goes through MyBatisFeatureTest.TagsHandler on
 * the way in and out. The handler is named on the insert parameter and on the select result.
 */
package com.evnedor.stack.mybatis.mapper;

import com.google.common.collect.ImmutableList;
import com.evnedor.stack.mybatis.MyBatisFeatureTest;
import com.evnedor.stack.mybatis.QsSQL;
import com.evnedor.stack.utils.Qid;

import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.Update;

/** A mapper of the tests, on a table with a Qid key, a Qid that may be empty, and a JSON column. */
public interface ItemMapper {

	/**
	 * parent is never inserted, so it takes the empty default; the test expects that to read back
	 * as null.
	 */
	@Update("CREATE TABLE IF NOT EXISTS qsItem (id CHAR(12) NOT NULL PRIMARY KEY, parent CHAR(12) NOT NULL DEFAULT '', tags TEXT)")
	void createTable();

	@InsertProvider(type = ItemQueryBuilder.class, method = "insert")
	void insert(Item item);

	@SelectProvider(type = ItemQueryBuilder.class, method = "selectById")
	@Result(column = "tags", property = "tags", typeHandler = MyBatisFeatureTest.TagsHandler.class)
	Item getById(@Param("id") Qid id);

	class ItemQueryBuilder {
		public String insert() {
			// Only id and tags are inserted. tags names its handler class so that the map is
			// written as JSON.
			return new QsSQL().INSERT_INTO("qsItem").VALUES_PARAMS(ImmutableList.of("id"))
					.VALUES_PARAM("tags", MyBatisFeatureTest.TagsHandler.class.getName()).toString();
		}

		public String selectById() {
			return new QsSQL().SELECT("id", "parent", "tags").FROM("qsItem").WHERE_PARAM("id").toString();
		}
	}

	class Item {
		public Qid id;
		public Qid parent;
		public Object tags;
	}
}
