/*
 * Two constants naming target programming languages, CXX and PYTHON.
 */
package org.evdevia.remoting.maven;

public enum ProgrammingLanguage {
    CXX, PYTHON;
}
