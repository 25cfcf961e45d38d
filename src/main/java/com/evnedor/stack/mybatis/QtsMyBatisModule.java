/*
 * Guice module that connects MyBatis to a MySQL database through a HikariCP connection pool. The
 * constructor reads host, schema and credentials from the application properties and fills three
 * property sets: named JDBC values, pool settings and driver settings. initialize binds these
 * sets, installs a pool-backed DataSource provider and JDBC transactions, then registers the given
 * mapper packages and type handlers. The provider takes the URL, credentials and driver settings
 * by injection and opens the pool on first use.
 */
package com.evnedor.stack.mybatis;

import com.google.inject.name.Names;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.sql.DataSource;

import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.ibatis.type.TypeHandler;
import org.mybatis.guice.MyBatisModule;
import org.mybatis.guice.datasource.helper.JdbcHelper;

public class QtsMyBatisModule extends MyBatisModule {

	final Properties mybatisProperties = new Properties();
	final Properties hikariProperties = new Properties();
	final Properties driverProperties = new Properties();
	final Collection<String> mapperPackages;
	final Collection<Class<? extends TypeHandler<?>>> typeHandlers;

	public QtsMyBatisModule(Properties appProperties, Collection<String> mapperPackages, Collection<Class<? extends TypeHandler<?>>> typeHandlers) {

		this.mapperPackages = mapperPackages;
		this.typeHandlers = typeHandlers;

		mybatisProperties.setProperty("mybatis.environment.id", "development");
		// getProperty returns null for a missing key and setProperty rejects null, so construction
		// fails unless every sql.* key is present.
		mybatisProperties.setProperty("JDBC.host", appProperties.getProperty("sql.host"));
		// The port is fixed here rather than read from the application properties.
		mybatisProperties.setProperty("JDBC.port", "3306");
		mybatisProperties.setProperty("JDBC.schema", appProperties.getProperty("sql.schema"));
		mybatisProperties.setProperty("JDBC.username", appProperties.getProperty("sql.username"));
		mybatisProperties.setProperty("JDBC.password", appProperties.getProperty("sql.password"));

		hikariProperties.setProperty("dataSourceClassName", "com.mysql.cj.jdbc.MysqlDataSource");
		// With auto-commit off, changes persist only when the MyBatis transaction commits.
		hikariProperties.setProperty("autoCommit", "false");
		// The pool is capped at four connections. A connection held longer than 30000 ms is
		// reported as a possible leak.
		hikariProperties.setProperty("maximumPoolSize", "4");
		hikariProperties.setProperty("leakDetectionThreshold", "30000");

		driverProperties.setProperty("cachePrepStmts", "true");
		driverProperties.setProperty("prepStmtCacheSize", "250");
		driverProperties.setProperty("prepStmtCacheSqlLimit", "2048");
		driverProperties.setProperty("useServerPrepStmts", "true");
		// The driver time zone follows the JVM default, so date values convert the same way on
		// both sides.
		driverProperties.setProperty("serverTimezone", TimeZone.getDefault().getID());
	}

	@Override
	protected void initialize() {
		// The MySQL helper builds JDBC.url from the JDBC.host, JDBC.port and JDBC.schema values
		// bound below.
		install(JdbcHelper.MySQL);
		bind(Properties.class).annotatedWith(Names.named("HIKARI.properties")).toInstance(hikariProperties);
		bind(Properties.class).annotatedWith(Names.named("JDBC.driverProperties")).toInstance(driverProperties);

		bindDataSourceProviderType(HikariDataSourceProvider.class);

		bindTransactionFactoryType(JdbcTransactionFactory.class);
		// Binds each MyBatis property as a @Named string. This supplies the URL parts and the
		// provider's username and password.
		Names.bindProperties(binder(), mybatisProperties);

		// Each package is scanned, and its mapper interfaces are registered.
		this.mapperPackages.forEach(this::addMapperClasses);

		this.typeHandlers.forEach(this::addTypeHandlerClass);
	}

	private static class HikariDataSourceProvider implements Provider<DataSource> {
		private final HikariConfig config;
		private HikariDataSource dataSource;

		@Inject
		public HikariDataSourceProvider(@Named("HIKARI.properties") Properties hikariProperties, @Named("JDBC.url") String url) {
			config = new HikariConfig(hikariProperties);
			config.addDataSourceProperty("url", url);
		}

		@com.google.inject.Inject(optional = true)
		public void setUser(@Named("JDBC.username") String username) {
			config.addDataSourceProperty("user", username);
		}

		@com.google.inject.Inject(optional = true)
		public void setPassword(@Named("JDBC.password") String password) {
			config.addDataSourceProperty("password", password);
		}

		@com.google.inject.Inject(optional = true)
		public void setDriverProperties(@Named("JDBC.driverProperties") Properties driverProperties) {
			for (Map.Entry<Object, Object> entry : driverProperties.entrySet()) {
				// The key cast holds only while every key is a String, as setProperty guarantees
				// for the driver settings built above.
				config.addDataSourceProperty((String) entry.getKey(), entry.getValue());
			}
		}

		@Override
		public DataSource get() {
			// The pool is created on first request and reused afterwards
			if (dataSource == null)
				dataSource = new HikariDataSource(config);
			return dataSource;
		}
	}

}
