/*
 * Pairs one enum constant with the Javadoc of its source entry; the one-argument constructor
 * leaves the Javadoc empty because no entry was matched.
 */
package org.evdevia.remoting.maven;

import com.github.javaparser.javadoc.Javadoc;

import java.util.Optional;

public class EnumConstantInfo {
	private final Object constant;
	private final Optional<Javadoc> javaDoc;

	public EnumConstantInfo(Object constant) {
		this.constant = constant;
		this.javaDoc = Optional.empty();
	}

	public EnumConstantInfo(Object constant, Optional<Javadoc> javaDoc) {
		this.constant = constant;
		this.javaDoc = javaDoc;
	}

	public Object getConstant() {
		return constant;
	}

	public Optional<Javadoc> getJavaDoc() {
		return javaDoc;
	}
}
