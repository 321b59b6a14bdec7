/*
 * Wraps a reflective field together with its source Javadoc and its position among the members of
 * its type declaration, where cardinal -1 means no source match. Generic argument queries go
 * through GenericHelper on the field's generic type. The ordering puts unmatched fields first and
 * the rest in source order.
 */
package org.evdevia.remoting.maven;

import com.github.javaparser.javadoc.Javadoc;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Optional;

public class FieldInfo implements Comparable<FieldInfo> {
	private final Field field;
	private final Optional<Javadoc> javaDoc;
	private final int cardinal;

	public FieldInfo(Field field) {
		this.field = field;
		this.javaDoc = Optional.empty();
		this.cardinal = -1;
	}

	public FieldInfo(Field field, Optional<Javadoc> javaDoc, int cardinal) {
		this.field = field;
		this.javaDoc = javaDoc;
		this.cardinal = cardinal;
	}

	public String getName() {
		return this.field.getName();
	}

	public int getModifiers() {
		return this.field.getModifiers();
	}

	public Class<?> getType() {
		return this.field.getType();
	}
	
	public int getGenericParameterCount() {
		Type gt = this.field.getGenericType();
		return GenericHelper.getGenericParameterCount(gt);
	}

	/**
	 * For a field Map<String, List<Integer>>, index 1 gives List.class. A raw field, or an
	 * argument that is a type variable, yields null from GenericHelper and raises
	 * IllegalArgumentException.
	 */
	public Class<?> getGenericParameter(int i) {
		Type gt = this.field.getGenericType();
		Class<?> ret = GenericHelper.getGenericParameterType(gt, i);
		if (ret == null) {
			throw new IllegalArgumentException(
					"Field [" + this.getName() + "] is not parametrized or has not a single type argument at position [" + i + "].");
		}
		return ret;
	}

	public Optional<Javadoc> getJavaDoc() {
		return javaDoc;
	}

	public Field getField() {
		return field;
	}

	public int getCardinal() {
		return cardinal;
	}

	@Override
	public int compareTo(FieldInfo o) {
		// Orders by cardinal; for example, -1 sorts before 0 and 0 sorts before 3.
		if (this.cardinal < o.cardinal) return -1;
		if (this.cardinal > o.cardinal) return 1;
		// Fields without a source position are ordered by their hash code
		if (this.cardinal == -1) {
			return Integer.compare(this.field.hashCode(), o.field.hashCode());
		}
		// Fields that share a declaration, such as a and b in "int a, b;", compare as equal.
		return 0;
	}
}
