/*
 * Builds a Jackson module that maps Qid to and from its 12-character string, both as a JSON value
 * and as a map key. Registering the module on an ObjectMapper lets Qid fields and Qid-keyed maps
 * round-trip.
 */
package com.evnedor.stack.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class QidJsonHandler {
	public static SimpleModule createModule() {
		return new SimpleModule().addDeserializer(Qid.class, new StdDeserializer<Qid>(Qid.class) {
			private static final long serialVersionUID = 58987404150085194L;

			@Override
			public Qid deserialize(JsonParser p, DeserializationContext ctxt)
					throws IOException, JsonProcessingException {
				// getValueAsString gives the text of the current token. An invalid string raises
				// InvalidQidRepresentation, which is unchecked and not an IOException.
				return Qid.fromRepresentation(p.getValueAsString());
			}
		}).addKeyDeserializer(Qid.class, new KeyDeserializer() {
			@Override
			public Object deserializeKey(String key, DeserializationContext ctxt)
					throws IOException, JsonProcessingException {
				return Qid.fromRepresentation(key);
			}
		}).addSerializer(new StdSerializer<Qid>(Qid.class) {
			private static final long serialVersionUID = -4428201582199319928L;

			@Override
			public void serialize(Qid value, JsonGenerator gen, SerializerProvider provider)
					throws IOException {
				// Writes only the representation string, the same form fromRepresentation accepts
				// when reading it back in.
				gen.writeString(value.getRepresentation());
			}
		});
	}
}
