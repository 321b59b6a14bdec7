/*
 * Container that the compiler fills when OldSerialVersionUID is repeated on one class.
 */
package org.evdevia.remoting.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Several older versions of the annotated class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OldSerialVersionUIDs {
	/**
	 * One entry per repeated annotation, in source order.
	 */
	OldSerialVersionUID[] value();
}
