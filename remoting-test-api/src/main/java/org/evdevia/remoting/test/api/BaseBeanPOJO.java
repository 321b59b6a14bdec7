/*
 * Serializable bean of two text fields, a Long and a UUID, each with a plain getter and setter
 * that store and return the reference as given; DerivedBeanPOJO extends it.
 */
package org.evdevia.remoting.test.api;

import java.io.Serializable;
import java.util.UUID;

/**
 * A plain bean with a few simple fields.
 */
public class BaseBeanPOJO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A text. */
    private String a;

    /** A number. */
    private Long b;

    /** Another text. */
    private String c;

    /** An identifier. */
    private UUID d;

    public String getA() {
        return a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public Long getB() {
        return b;
    }

    public void setB(Long b) {
        this.b = b;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public UUID getD() {
        return d;
    }

    public void setD(UUID d) {
        this.d = d;
    }

    @Override
    public String toString() {
        // getClass() makes a subclass print its own simple name; null fields print as null.
        return getClass().getSimpleName() + "[a=" + a + ", b=" + b + ", c=" + c + ", d=" + d + "]";
    }
}
