/*
 * Base MyBatis type handler that stores values as JSON text in a string column and reads them back
 * as the type given by a subclass's TypeReference. Writes serialize the non-null parameter with
 * Jackson. The three read paths fetch the column as a string and share one parser, which maps SQL
 * NULL to null. Jackson failures are rethrown as unchecked exceptions, because the overridden
 * signatures only declare SQLException.
 */
package com.evnedor.stack.mybatis;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * The handler is declared over Object rather than T, so writes accept any value and T only sets
 * the target type for reads.
 */
public abstract class JsonTypeHandler<T> extends BaseTypeHandler<Object> {
	private final ObjectMapper jsonMapper = new ObjectMapper();
	private final TypeReference<T> type;

	/**
	 * Subclasses pass an anonymous TypeReference such as new TypeReference<List<String>>() {},
	 * which keeps the generic element type for deserialization.
	 */
	protected JsonTypeHandler(TypeReference<T> type) {
		this.type = type;
	}

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType) throws SQLException {
		try {
			// Null parameters never reach this method, because BaseTypeHandler binds them as SQL
			// NULL itself.
			ps.setString(i, jsonMapper.writeValueAsString(parameter));
		} catch (JsonProcessingException e) {
			throw new ObjectSerializingFailed(e.getMessage(), e);
		}
	}

	@Override
	public Object getNullableResult(ResultSet rs, String columnName) throws SQLException {
		return toObject(rs.getString(columnName));
	}

	@Override
	public Object getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
		return toObject(rs.getString(columnIndex));
	}

	@Override
	public Object getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
		return toObject(cs.getString(columnIndex));
	}

	private Object toObject(String v) {
		// SQL NULL maps to a null value
		if (v == null)
			return null;
		try {
			return jsonMapper.readValue(v, this.type);
		} catch (IOException e) {
			throw new ObjectParsingFailed(e.getMessage(), e);
		}
	}

	public static class ObjectSerializingFailed extends RuntimeException {
		private static final long serialVersionUID = -8065101125509638638L;

		public ObjectSerializingFailed(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static class ObjectParsingFailed extends RuntimeException {
		private static final long serialVersionUID = 3223682291124994499L;

		public ObjectParsingFailed(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
