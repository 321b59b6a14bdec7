package org.evdevia.remoting.maven.versioned;

import java.io.Serializable;

import org.evdevia.remoting.annotations.OldSerialVersionUID;

/**
 * Two old versions, so the compiler wraps them into the container annotation.
 */
@OldSerialVersionUID(id = 5, skipFields = { "late", "later" })
@OldSerialVersionUID(id = 6, skipFields = "later")
public class MultiVersionBean implements Serializable {
	private static final long serialVersionUID = 9L;

	private long late;

	private String later;
}
