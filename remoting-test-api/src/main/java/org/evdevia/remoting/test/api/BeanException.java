package org.evdevia.remoting.test.api;

/**
 * The checked exception that the sample service and its callbacks throw.
 */
public class BeanException extends Exception {

    private static final long serialVersionUID = 1L;

    public BeanException(String message) {
        super(message);
    }
}
