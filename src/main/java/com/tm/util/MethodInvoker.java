package com.tm.util;

import java.lang.reflect.Method;

/**
 * Looks up methods of a target object by reflection, hidden ones included.
 */
public final class MethodInvoker {
	private final Object target;
	private final Class<?> clazz;

	public MethodInvoker(Object target, Class<?> clazz) {
		this.target = target;
		this.clazz = clazz;
	}

	/** null when the class has no such method. */
	public Method findMethod(String name, Class<?>[] params) {
		try {
			return clazz.getMethod(name, params);
		} catch (NoSuchMethodException e) {
			try {
				Method method = clazz.getDeclaredMethod(name, params);
				method.setAccessible(true);
				return method;
			} catch (Exception e2) {
				return null;
			}
		}
	}

	public Object getTarget() {
		return target;
	}
}
