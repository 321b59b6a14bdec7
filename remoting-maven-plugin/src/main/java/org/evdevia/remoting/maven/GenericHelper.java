package org.evdevia.remoting.maven;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;

public abstract class GenericHelper {
	public static int getGenericParameterCount(Type gt) {
		if (gt instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) gt;
			return pt.getActualTypeArguments().length;
		}
		return 0;
	}
	/**
	 * Reduces type argument i to a class. A wildcard gives its single upper bound when that is a
	 * class, so List<? extends Number> yields Number; a parameterized type gives its raw type.
	 * Anything else gives null.
	 */
	public static Class<?> getGenericParameterType(Type gt, int i) {
		if (gt instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) gt;
			Type typeArgument = pt.getActualTypeArguments()[i];
			if (typeArgument instanceof WildcardType) {
				WildcardType wt = (WildcardType) typeArgument;
				Type[] bounds = wt.getUpperBounds();
				if (bounds.length == 1 && bounds[0] instanceof Class<?>) {
					return (Class<?>) bounds[0];
				}
			} else if (typeArgument instanceof Class<?>) {
				return (Class<?>) typeArgument;
			} else if (typeArgument instanceof ParameterizedType) {
				return (Class<?>) ((ParameterizedType) typeArgument).getRawType();
			}
		}
		return null;
	}

}
