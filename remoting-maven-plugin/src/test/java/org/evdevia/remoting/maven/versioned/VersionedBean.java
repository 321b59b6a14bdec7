package org.evdevia.remoting.maven.versioned;

import java.util.List;

import org.evdevia.remoting.annotations.OldSerialVersionUID;
import org.evdevia.remoting.test.api.BaseBeanPOJO;

/**
 * Version 7 lacked {@code added} and was written with version 3 of the superclass.
 */
@OldSerialVersionUID(id = 7, skipFields = "added", superSerialVersionUID = "3")
public class VersionedBean extends BaseBeanPOJO {
	private static final long serialVersionUID = 8L;

	/** Where the bean was written. */
	public static final String ORIGIN = "versioned";

	public static final String PLAIN = "plain";

	public static final String QUOTED = "say \"hi\" \\";

	public static final char NEWLINE = '\n';

	public static final double RATIO = 0.5;

	private String added;

	private int kept;

	private List<?> notes;
}
