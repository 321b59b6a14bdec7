package org.evdevia.remoting.test.api;

/**
 * A callback that is passed to the service or handed out by it.
 */
public interface ICallback {
    /**
     * Called with a value; returns an answer to it.
     */
    Object callBack(Object o);

    /**
     * Always fails.
     */
    void throwMe() throws BeanException;

    /**
     * Ends the use of the callback.
     */
    void close();
}
