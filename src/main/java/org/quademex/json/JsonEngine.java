/*
 * Reads and writes JSON with a single Jackson ObjectMapper, turning Jackson's checked IOException
 * into IllegalArgumentException.
 */
package org.quademex.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**JSON reading and writing on Jackson.
 */
public class JsonEngine {

	/**
	 * One mapper serves every call; once configured, an ObjectMapper can read and write on several
	 * threads at the same time.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	public <T> T readObject(String json, Class<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			// The message includes the whole input, however long it is.
			throw new IllegalArgumentException("can not read json: " + json, e);
		}
	}

	public String writeJson(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (IOException e) {
			throw new IllegalArgumentException("can not write json of " + value, e);
		}
	}
}
