/*
 * Reads one key from a UTF-8 properties file on the classpath, loading the file again on every
 * call; a missing key gives null.
 */
package com.raldavel.communication.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 配置文件读取
 */

public class PropertyUtil {
	
	/**
	 * 读取类路径下 name.properties 中 key 的值
	 * @param name 文件名(不含后缀)
	 * @param key 键
	 */
	public static String getProInfo(String name, String key) {
		Properties properties = new Properties();
		// A missing file gives a null stream, and the InputStreamReader constructor then throws
		// NullPointerException.
		try (InputStream in = PropertyUtil.class.getClassLoader().getResourceAsStream(name + ".properties")) {
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return properties.getProperty(key);
	}
}
