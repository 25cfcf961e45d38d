/*
 * Builds MyBatis #{...} placeholder strings and field = placeholder assignments from field names,
 * for the SQL builder. The private constructor blocks instances.
 */
package com.evnedor.stack.mybatis;

public class MybatisQueryHelper {

	public static String affectParamToField(String fieldName) {
		return fieldName + " = " + stringAsParam(fieldName);
	}

	public static String affectParamToField(String fieldName, String typeHandler) {
		return fieldName + " = " + stringAsParam(fieldName, typeHandler);
	}

	public static String stringAsParamWithPrefix(String prefix, String param) {
		// For example, prefix "t" and param "name" give #{t.name}.
		return "#{" + prefix + "." + param + "}";
	}

	public static String stringAsParam(String param) {
		return "#{" + param + "}";
	}

	public static String stringAsParam(String param, String typeHandler) {
		// For example, "data" with handler "H" gives #{data, typeHandler=H}.
		return "#{" + param + ", typeHandler=" + typeHandler + "}";
	}

	private MybatisQueryHelper() {}
}
