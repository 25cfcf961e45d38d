/*
 * Holds the key strings under which server, mail and SQL settings are looked up in a
 * java.util.Properties; no values or defaults are defined here.
 */
package com.evnedor.stack.utils;

public class StackProperties {
	public static final String SERVER_PORT_PROP = "server.port";
	public static final String SERVER_BASE_CONTEXT_PROP = "server.baseContext";
	public static final String SERVER_WEB_FOLDER_PROP = "server.webFolder";
	public static final String SERVER_APP_RESOURCES_FOLDER_PROP = "server.appResourcesFolder";
	public static final String SERVER_LOG_FOLDER_PROP = "server.logFolder";
	public static final String SERVER_UPLOADED_FILE_FOLDER = "server.uploadedFilesFolder";
	public static final String SERVER_DEV_MODE = "server.devMode";
	public static final String ROOT_URL_PROP = "root.url";
	public static final String MAIL_APP_PREFIX_PROP = "mail.appPrefix";
	public static final String MAIL_FROM_PROP = "mail.from";
	public static final String MAILER_USERNAME_PROP = "mailer.username";
	public static final String MAILER_PASSWORD_PROP = "mailer.password";

	public static final String SQL_HOST = "sql.host";
	public static final String SQL_SCHEMA_PROP = "sql.schema";
	public static final String SQL_USERNAME_PROP = "sql.username";
	public static final String SQL_PASSWORD_PROP = "sql.password";

	/**
	 * The private constructor makes this a pure holder of constants that cannot be instantiated.
	 */
	private StackProperties() {}
}
