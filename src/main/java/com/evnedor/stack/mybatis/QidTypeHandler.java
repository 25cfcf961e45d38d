/*
 * Maps Qid values to string columns, writing getRepresentation and reading through
 * Qid.fromRepresentation. All three read paths go through toQid, which treats both SQL NULL and an
 * empty string as no value and returns null.
 */
package com.evnedor.stack.mybatis;

import com.evnedor.stack.utils.Qid;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

public class QidTypeHandler extends BaseTypeHandler<Qid> {

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, Qid parameter, JdbcType jdbcType) throws SQLException {
		ps.setString(i, parameter.getRepresentation());
	}

	@Override
	public Qid getNullableResult(ResultSet rs, String columnName) throws SQLException {
		return toQid(rs.getString(columnName));
	}

	@Override
	public Qid getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
		return toQid(rs.getString(columnIndex));
	}

	@Override
	public Qid getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
		return toQid(cs.getString(columnIndex));
	}

	/**
	 * Protected, so a subclass can override how a column string becomes a Qid.
	 */
	protected Qid toQid(String v) {
		if (v != null && !v.isEmpty())
			return Qid.fromRepresentation(v);
		return null;
	}

}
