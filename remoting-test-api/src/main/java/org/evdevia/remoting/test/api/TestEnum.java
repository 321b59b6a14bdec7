package org.evdevia.remoting.test.api;

/**
 * A few constants to send by value.
 */
public enum TestEnum {
    ONE, TWO, THREE
}
