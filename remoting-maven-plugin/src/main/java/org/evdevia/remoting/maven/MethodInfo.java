/*
 * Wraps a reflected method with optional source parameter names, an optional parsed Javadoc and a
 * position index, and answers questions about it. Name, modifier, return and parameter queries go
 * straight to the method. Generic type arguments come from GenericHelper, with a failed lookup
 * turned into an exception. Instances sort by their position index.
 */
package org.evdevia.remoting.maven;

import com.github.javaparser.javadoc.Javadoc;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Optional;

public class MethodInfo implements Comparable<MethodInfo> {

    private final Method method;
    private final String[] parameterNames;
    private final Optional<Javadoc> javaDoc;
    private final int cardinal;

    /**
     * With no names the parameters are named "arg0", "arg1" and so on. The index -1 marks the
     * method as unordered, which compareTo handles separately.
     */
    public MethodInfo(Method method) {
        super();
        this.method = method;
        this.parameterNames = null;
        this.javaDoc= Optional.empty();
        this.cardinal = -1;
    }

    public MethodInfo(Method method, String[] parameterNames, Optional<Javadoc> javaDoc, int idx) {
        super();
        this.method = method;
        this.parameterNames = parameterNames;
        this.javaDoc = javaDoc;
        this.cardinal = idx;
    }

    public String getName() {
        return method.getName();
    }

    public int getModifiers() {
        return method.getModifiers();
    }

    public Class<?> getReturnType() {
        return method.getReturnType();
    }
    
    public int getReturnGenericParameterCount() {
        Type gt = method.getGenericReturnType();
        return GenericHelper.getGenericParameterCount(gt);
    }
    
    public Class<?> getReturnGenericParameter(int i) {
        Type gt = method.getGenericReturnType();
        Class<?> ret = GenericHelper.getGenericParameterType(gt, i);
        // A null from GenericHelper means the return type has no usable argument at i, so the
        // caller gets an exception naming the type, method and position rather than a null.
        if (ret == null) {
            throw new IllegalArgumentException("Return type [" + gt + "] of [" + getName() + "] is not parametrized or has not a single type argument at position [" + i + "].");
        }
        return ret;
    }

    public int getParameterCount() {
        return method.getParameterTypes().length;
    }

    /**
     * i indexes the declared parameters, so a value outside 0 to count minus 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Class<?> getParameterType(int i) {
        return method.getParameterTypes()[i];
    }

    public int getGenericParameterCount(int i) {
        Type gt = method.getGenericParameterTypes()[i];
        return GenericHelper.getGenericParameterCount(gt);
    }
        
    public Class<?> getGenericParameter(int i, int j) {
        Type gt = method.getGenericParameterTypes()[i];
        Class<?> ret = GenericHelper.getGenericParameterType(gt, j);
        if (ret == null) {
            throw new IllegalArgumentException("Argument [" + i + "] of [" + getName() + "] is not parametrized or has not a single type argument at position [" + j + "].");
        }
        return ret;
    }
    
    public String getParameterName(int i){
        // Example: with names {"a", "b"}, index 1 gives "b" and index 2 gives "arg2".
        if (parameterNames == null) {
            return "arg" + i;
        } else if (i < parameterNames.length) {
            return parameterNames[i];
        } else {
            // No name known for this index, fall back to a generated one.
            return "arg" + i;
        }
    }
    
    public Optional<Javadoc> getJavaDoc() {
        return javaDoc;
    }

    public Class<?>[] getParameterTypes() {
        return method.getParameterTypes();
    }

    public Method getMethod() {
        return method;
    }

    public int getCardinal() {
        return cardinal;
    }

    @Override
    public int compareTo(MethodInfo o) {
        if (cardinal < o.cardinal) {
            return -1;
        } else if (cardinal > o.cardinal) {
            return 1;
        } else if (cardinal == -1) {
            return Integer.compare(method.hashCode(), o.method.hashCode());
        } else {
            return 0;
        }
    }
}
