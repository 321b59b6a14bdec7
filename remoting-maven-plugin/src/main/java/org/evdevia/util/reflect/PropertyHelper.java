package org.evdevia.util.reflect;

/**
 * Names of the bean accessors of a property, for example getFoo, isFoo and setFoo for foo.
 */
public abstract class PropertyHelper {

	private static String capitalize(String property) {
		return Character.toUpperCase(property.charAt(0)) + property.substring(1);
	}

	public static String getGetterName(String property) {
		return "get" + capitalize(property);
	}

	/**
	 * The getter name of a primitive boolean property.
	 */
	public static String getBooleanGetterName(String property) {
		return "is" + capitalize(property);
	}

	public static String getSetterName(String property) {
		return "set" + capitalize(property);
	}
}
