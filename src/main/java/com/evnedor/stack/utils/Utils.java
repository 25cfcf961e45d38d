/*
 * Loads a UTF-8 properties file into a java.util.Properties and turns each failure into an
 * unchecked exception: a missing file, access denied by a SecurityException, or an I/O error while
 * reading or closing.
 */
package com.evnedor.stack.utils;

import com.google.common.base.Charsets;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public final class Utils {
	private Utils() {}

	public static Properties readProperties(String fileName) {
		// Opening happens in createFileReader, so a missing or forbidden file surfaces as its own
		// exception type and never reaches the IOException catch below. The try-with-resources
		// closes the reader on every path.
		try (Reader fileReader = createFileReader(fileName)) {
			Properties p = new Properties();
			p.load(fileReader);
			return p;
		} catch (IOException e) {
			throw new ConfigFileReadingFailed(e.getMessage(), e);
		}
	}

	private static Reader createFileReader(String fileName) {
		try {
			// Reading as UTF-8 through a Reader replaces the ISO-8859-1 default that
			// Properties.load applies to byte streams.
			return new InputStreamReader(new FileInputStream(fileName), Charsets.UTF_8);
		} catch (FileNotFoundException e) {
			throw new ConfigFileNotFound(fileName, e);
		} catch (SecurityException e) {
			throw new ConfigFileForbidden(fileName, e);
		}
	}

	public static class ConfigFileNotFound extends RuntimeException {
		private static final long serialVersionUID = 8965210978100201380L;

		public ConfigFileNotFound(String fileName, Exception originalException) {
			super(fileName, originalException);
		}
	}

	public static class ConfigFileForbidden extends RuntimeException {
		private static final long serialVersionUID = -6391547973352160129L;

		public ConfigFileForbidden(String fileName, Exception originalException) {
			super(fileName, originalException);
		}
	}

	public static class ConfigFileReadingFailed extends RuntimeException {
		private static final long serialVersionUID = -5707092606015204156L;

		public ConfigFileReadingFailed(String fileName, Exception originalException) {
			super(fileName, originalException);
		}
	}
}
