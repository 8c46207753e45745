/*
 * Looks up a public method by name and parameter types, and invokes methods reflectively. The
 * lookup is stored in a static field, so getMethod returns the last successful lookup made by any
 * instance, or null before there is one.
 */
package com.orange.otvp.log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

 /**
 * ReflectionHelper class, which looks up a method by reflection and invokes it.
 */
public final class ReflectionHelper {
	
	private static Method method = null;
	
	public ReflectionHelper(Class clazz, String methodName, Class... paramClass) {
    	try {
    		method = clazz.getMethod(methodName, paramClass);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
			LogUtil.logVerbose("ReflectionHelper", "Failed to find method " + methodName);
		}
	}
	
	/**
	 * Any failure of the call is caught and ignored.
	 */
	public static void invokeMethod(Method method, Object receiver, Object[] args) {
		try {
			method.invoke(receiver, args);
		} catch (IllegalArgumentException e) {
			
		} catch (IllegalAccessException e) {
			
		} catch (InvocationTargetException e) {
			
		} catch (Exception e) {
			
		}	
	}
	
	public static Method getMethod() {
		return method;
	}

}
