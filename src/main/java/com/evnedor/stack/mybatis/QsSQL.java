/*
 * Extends the fluent AbstractSQL builder from MyBatis with SELECT variants that take lists,
 * helpers that turn field names into parameter placeholders for SET, VALUES and WHERE, and join
 * shortcuts. Every helper appends to the same builder and returns it, so calls chain and toString
 * gives the finished statement. Each placeholder is named after its field, so mapper parameters
 * must use the same keys.
 */
package com.evnedor.stack.mybatis;

import static com.evnedor.stack.mybatis.MybatisQueryHelper.affectParamToField;
import static com.evnedor.stack.mybatis.MybatisQueryHelper.stringAsParam;
import static com.evnedor.stack.mybatis.MybatisQueryHelper.stringAsParamWithPrefix;

import java.util.Arrays;

import org.apache.ibatis.jdbc.AbstractSQL;

public class QsSQL extends AbstractSQL<QsSQL> {

	@Override
	public QsSQL getSelf() {
		return this;
	}

	@Override
	public QsSQL SELECT(String... columns) {
		// Delegates to the Iterable overload, so each column is added through its own call.
		return SELECT(Arrays.asList(columns));
	}

	public QsSQL SELECT(Iterable<String> columns) {
		for (String fieldName : columns)
			super.SELECT(fieldName);
		return getSelf();
	}

	@Override
	public QsSQL SELECT_DISTINCT(String... columns) {
		return SELECT_DISTINCT(Arrays.asList(columns));
	}

	public QsSQL SELECT_DISTINCT(Iterable<String> columns) {
		for (String fieldName : columns)
			super.SELECT_DISTINCT(fieldName);
		return getSelf();
	}

	public QsSQL SET_PARAM(String fieldName) {
		return SET(affectParamToField(fieldName));
	}

	public QsSQL SET_PARAM(String fieldName, String typeHandler) {
		return SET(affectParamToField(fieldName, typeHandler));
	}

	public QsSQL SET_PARAMS(String... fieldNames) {
		return SET_PARAMS(Arrays.asList(fieldNames));
	}

	public QsSQL SET_PARAMS(Iterable<String> fieldNames) {
		// Each field f adds the clause f = #{f}. For [a, b] that gives SET a = #{a}, b = #{b}.
		for (String fieldName : fieldNames)
			SET_PARAM(fieldName);
		return getSelf();
	}

	public QsSQL VALUES_PARAMS_WITH_PREFIX(String prefix, Iterable<String> fieldNames) {
		// With prefix "t" and fields [a, b], this inserts into columns a and b the values #{t.a}
		// and #{t.b}.
		for (String fieldName : fieldNames)
			VALUES(fieldName, stringAsParamWithPrefix(prefix, fieldName));
		return getSelf();
	}

	public QsSQL VALUES_PARAMS(Iterable<String> fieldNames) {
		for (String fieldName : fieldNames)
			VALUES(fieldName, stringAsParam(fieldName));
		return getSelf();
	}

	public QsSQL VALUES_PARAM(String fieldName, String typeHandler) {
		return VALUES(fieldName, stringAsParam(fieldName, typeHandler));
	}

	public QsSQL WHERE_PARAM(String fieldName) {
		return WHERE(affectParamToField(fieldName));
	}

	public QsSQL WHERE_PARAMS(Iterable<String> fieldNames) {
		// AbstractSQL joins successive WHERE calls with AND, so every field must match its
		// parameter.
		for (String fieldName : fieldNames)
			WHERE_PARAM(fieldName);
		return getSelf();
	}

	public QsSQL JOIN_USING(String from, String using) {
		JOIN(from + " USING(" + using + ")");
		return getSelf();
	}

	public QsSQL JOIN_ON(String from, String leftOn, String rightOn) {
		// For example, JOIN_ON("b", "a.id", "b.aid") adds JOIN b ON (a.id = b.aid).
		JOIN(from + " ON (" + leftOn + " = " + rightOn + ")");
		return getSelf();
	}

	public QsSQL LEFT_JOIN_ON(String from, String leftOn, String rightOn) {
		LEFT_OUTER_JOIN(from + " ON (" + leftOn + " = " + rightOn + ")");
		return getSelf();
	}
}
