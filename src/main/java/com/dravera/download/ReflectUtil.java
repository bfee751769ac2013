/*
 * Sets a field by name through reflection, starting at the object's own class and walking up its
 * superclasses until one declares a field that accepts the value. If none does, it logs a warning
 * and returns without throwing.
 */
package com.dravera.download;

import android.util.Log;

import java.lang.reflect.Field;

public class ReflectUtil {

	public static void setField(Object target, String name, Object value) {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				field.set(target, value);
				return;
			} catch (Exception e) {
				// not settable here: look in the superclass
			}
		}
		Log.w("ReflectUtil", "cannot set " + name + " on " + target.getClass().getName());
	}
}
