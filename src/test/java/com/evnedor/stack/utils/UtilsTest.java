/*
 * Checks the small utilities: Qid creation, parsing and JSON handling, generated passwords and
 * URL-safe strings, and reading properties files.
 */
package com.evnedor.stack.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnedor.stack.utils.Qid.InvalidQidRepresentation;
import com.evnedor.stack.utils.Utils.ConfigFileNotFound;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilsTest {

	@Test
	void qidsAreTwelveUrlSafeCharacters() {
		Qid qid = Qid.random();
		// Exactly twelve characters, all from the URL-safe Base64 alphabet.
		assertTrue(qid.getRepresentation().matches("[A-Za-z0-9_-]{12}"), qid.getRepresentation());
		assertEquals(qid, Qid.fromRepresentation(qid.getRepresentation()));
		// Both are rejected: eleven characters is too short, and "+" is outside the URL-safe
		// alphabet.
		assertThrows(InvalidQidRepresentation.class, () -> Qid.fromRepresentation("abcdefghijk"));
		assertThrows(InvalidQidRepresentation.class, () -> Qid.fromRepresentation("abcdefghijk+"));
	}

	@Test
	void qidJsonModuleWritesAndReadsValuesAndKeys() throws Exception {
		ObjectMapper objectMapper = new ObjectMapper().registerModule(QidJsonHandler.createModule());
		Qid qid = Qid.fromRepresentation("abc-DEF_0123");
		// The Qid is both key and value, so the module must handle map keys as well as values.
		String json = objectMapper.writeValueAsString(Map.of(qid, qid));
		assertEquals("{\"abc-DEF_0123\":\"abc-DEF_0123\"}", json);
		// Reading back needs the key deserializer too; the TypeReference supplies Map<Qid, Qid>.
		assertEquals(Map.of(qid, qid), objectMapper.readValue(json, new TypeReference<Map<Qid, Qid>>() {}));
	}

	@Test
	void generatesPasswordsAndUrlBase64() {
		String password = StringGenerator.generateOwaspPassword();
		assertEquals(20, password.length());
		// A digit, a lowercase and an uppercase letter must each appear. Only one generated value
		// is checked here.
		assertTrue(password.matches(".*[0-9].*") && password.matches(".*[a-z].*") && password.matches(".*[A-Z].*"), password);
		assertEquals(22, StringGenerator.generateUrlBase64(22).length());
	}

	@Test
	void readsPropertiesAsUtf8() throws Exception {
		Path file = Files.createTempFile("stack", ".properties");
		// The non-ASCII characters show the file is read as UTF-8, not the ISO-8859-1 that
		// Properties.load assumes for a byte stream.
		Files.writeString(file, "mail.appPrefix=Équipe ☕\n");
		assertEquals("Équipe ☕", Utils.readProperties(file.toString()).getProperty("mail.appPrefix"));

		ConfigFileNotFound missing = assertThrows(ConfigFileNotFound.class, () -> Utils.readProperties("/nowhere/app.properties"));
		// The exception message is the path that was asked for.
		assertEquals("/nowhere/app.properties", missing.getMessage());
	}
}
