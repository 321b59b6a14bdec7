package org.evdevia.remoting.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an older version of the annotated class that peers may still send: the fields that
 * version lacks and, if the superclass changed too, the superclass version it was written with.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(OldSerialVersionUIDs.class)
public @interface OldSerialVersionUID {
	/**
	 * The serialVersionUID of the old version.
	 */
	long id();

	/**
	 * The serialVersionUID of the superclass that goes with the old version; empty for none.
	 */
	String superSerialVersionUID() default "";

	/**
	 * The fields of the current class that the old version does not have.
	 */
	String[] skipFields() default {};
}
