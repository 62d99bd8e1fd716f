/*
 * Stand-in for the maker's library: JSON through jackson-databind. Objects come back as HashMap, arrays as
 * ArrayList, whole numbers as Integer or Long; text that does not parse gives null.
 */
package com.mob.tools.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.HashMap;

public class Hashon {

	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	public <T> HashMap<String, T> fromJson(String json) {
		return fromJson(json, HashMap.class);
	}

	public <T> T fromJson(String json, Class<T> type) {
		if (json == null || json.isEmpty()) {
			return null;
		}
		try {
			return mapper.readValue(json, type);
		} catch (Throwable t) {
			return null;
		}
	}

	public String fromObject(Object obj) {
		try {
			return mapper.writeValueAsString(obj);
		} catch (Throwable t) {
			return null;
		}
	}

	public String fromHashMap(HashMap<String, Object> map) {
		return fromObject(map);
	}
}
