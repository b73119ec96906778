/*
 * Serializes objects to JSON through one shared Jackson ObjectMapper. toJsonString(Map) writes
 * UTF-8 bytes with toJsonBytes and decodes them back into a String. toJsonBytes rethrows runtime
 * exceptions and returns null on any other failure.
 */
package com.lk.td.pay.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtil {

	private final static ObjectMapper objectMapper = new ObjectMapper();

	public static String toJsonString(Map<String,String> object) {
		return toJsonString(object, "UTF8");
	}

	private static String toJsonString(Map<String,String> object, String encoding) {
		String jsonStr =null;
		try {
			 jsonStr = new String(toJsonBytes(object, encoding), encoding);
		} catch (UnsupportedEncodingException e) {
		}
		return jsonStr;
	}

	// 运行时异常向上抛出，其他异常被忽略并返回null
	public static byte[] toJsonBytes(Object object, String encoding) {
		JsonGenerator jsonGenerator = null;
		ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
		byte[] bytes = null;
		try {
			// JsonEncoding.valueOf takes an enum constant name such as "UTF8"; an unknown name
			// throws IllegalArgumentException, which the runtime catch rethrows.
			jsonGenerator = objectMapper
					.getJsonFactory()
					.createJsonGenerator(outputstream,
							JsonEncoding.valueOf(encoding));
			jsonGenerator.writeObject(object);
			// Flushing before toByteArray moves buffered output into the stream so the bytes are
			// complete.
			jsonGenerator.flush();
			bytes = outputstream.toByteArray();
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception e) {
		} finally {
			if (jsonGenerator != null) {
				try {
					jsonGenerator.close();
				} catch (IOException e) {
				}
			}
		}
		return bytes;
	}

}
