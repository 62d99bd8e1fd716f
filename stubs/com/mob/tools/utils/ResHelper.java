/*
 * Stand-in for the maker's library: value casts and object files.
 */
package com.mob.tools.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ResHelper {

	/** obj as the default's type: a number is converted to it, null or another type gives the default. */
	@SuppressWarnings("unchecked")
	public static <T> T forceCast(Object obj, T defaultValue) {
		if (obj == null || defaultValue == null) {
			return obj == null ? defaultValue : (T) obj;
		}
		if (obj instanceof Number) {
			Number n = (Number) obj;
			if (defaultValue instanceof Integer) {
				return (T) Integer.valueOf(n.intValue());
			} else if (defaultValue instanceof Long) {
				return (T) Long.valueOf(n.longValue());
			} else if (defaultValue instanceof Double) {
				return (T) Double.valueOf(n.doubleValue());
			}
		}
		return defaultValue.getClass().isInstance(obj) ? (T) obj : defaultValue;
	}

	public static Object readObjectFromFile(String path) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			return in.readObject();
		} catch (Throwable t) {
			return null;
		}
	}

	public static boolean saveObjectToFile(String path, Object obj) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
			out.writeObject(obj);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
