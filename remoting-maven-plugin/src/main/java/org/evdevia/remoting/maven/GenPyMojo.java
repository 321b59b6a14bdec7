/*
 * Generates Python source modules that mirror configured Java interfaces, enums and serializable
 * classes. execute loads the classes and groups them, through getPyModule, into one PythonModule
 * per mapped Java package. For each module it orders the classes so that a class's own-module
 * superclass and its method parameter and return types come first. It then emits interface stubs,
 * enum classes or serializable classes with writeFields and readFields into that module's body.
 * Every class is registered as an own class before any code is emitted, because
 * relativeTypeInternal uses that set to choose between a bare name, a from-import and a qualified
 * import. Files are written only once every module is complete.
 */
package org.evdevia.remoting.maven;

import com.github.javaparser.javadoc.Javadoc;
import com.github.javaparser.javadoc.JavadocBlockTag;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.evdevia.remoting.annotations.OldSerialVersionUID;
import org.evdevia.remoting.annotations.OldSerialVersionUIDs;
import org.evdevia.util.datetime.UtcTimestamp;
import org.evdevia.util.reflect.PackageHelper;

@Mojo(name="genpy")
@Execute(phase=LifecyclePhase.GENERATE_SOURCES)
public class GenPyMojo extends AbstractMojo {

    /**
     * Module files are placed under this directory at the path from PythonModule.getFileName.
     * execute fails if the directory does not exist and does not create it.
     */
    @Parameter(defaultValue = "${basedir}/src/main/python")
    private File targetDirectory;

    /**
     * Fully qualified class names, loaded with Class.forName. A loaded type that is assignable to
     * java.rmi.Remote is also recorded as a remote interface.
     */
    @Parameter
    private String[] classes;
    /**
     * Each entry names one class whose whole package is scanned through PackageHelper. From that
     * package, non-visitor interfaces and Serializable non-interfaces are taken.
     */
    @Parameter
    private String[] packageClasses;
    /**
     * Every type listed here is added and marked remote, whether or not it extends Remote.
     */
    @Parameter
    private String[] remoteInterfaces;
    /**
     * Maps a Java package name to a Python module name. A package without an entry keeps its Java
     * name, which is also used as the dotted module name and file path.
     */
    @Parameter
    private Map<String,String> pythonPackages;
    /**
     * When false, field annotations and parameter and return hints are left out of the generated
     * code.
     */
    @Parameter(defaultValue="true")
    private boolean generateTypeHints;
    /**
     * Not a plugin parameter. execute fills it once from the plugin's pom.properties as
     * groupId.artifactId-version and passes it to CheckAndPrintHelper for every file.
     */
    private String generator;
    
    /**
     * Passed to ClassHelper.getClassInfo for every class that is emitted.
     */
    @Parameter(defaultValue = "UTF-8")
    private String sourceEncoding;

    /**
     * Maps a Java type to a dotted Python type name. getPythonClass splits the name at its last
     * dot into module and class. A name with no dot becomes an unqualified builtin, and an empty
     * name yields no Python type at all.
     */
    private final static Map<Class<?>, String> primitiveTypes = new HashMap<Class<?>, String>();
    /**
     * Serializer read calls for scalar fields. Primitive and boxed forms share one call. Any type
     * missing here falls back to readObject.
     */
    private final static Map<Class<?>, String> primitiveReadFns;
    /**
     * Keyed by the array's component type, not by the array class. A component that is missing
     * here makes the field use readObjectArray with the element class name.
     */
    private final static Map<Class<?>, String> primitiveArrayReadFns;
    private final static Map<Class<?>, String> primitiveArrayWriteFns;
    private final static Map<Class<?>, String> primitiveWriteFns;
    /**
     * Only primitive fields get a zero-like start value in __init__. Boxed, String and object
     * fields start as None.
     */
    private final static Map<Class<?>, String> primitiveInitializers;
    static {
        primitiveTypes.put(boolean.class, "bool");
        primitiveTypes.put(char.class, "str");
        primitiveTypes.put(byte.class, "int");
        primitiveTypes.put(short.class, "int");
        primitiveTypes.put(int.class, "int");
        primitiveTypes.put(long.class, "int");
        primitiveTypes.put(float.class, "float");
        primitiveTypes.put(double.class, "float");
        // An empty name makes getPythonClass return null, so void produces no type hint.
        primitiveTypes.put(void.class, "");

        primitiveTypes.put(Boolean.class, "bool");
        primitiveTypes.put(Character.class, "str");
        primitiveTypes.put(Byte.class, "int");
        primitiveTypes.put(Short.class, "int");
        primitiveTypes.put(Integer.class, "int");
        primitiveTypes.put(Long.class, "int");
        primitiveTypes.put(Float.class, "float");
        primitiveTypes.put(Double.class, "float");
        primitiveTypes.put(Void.class, "");
        
        // byte[] and char[] are listed so that they are found before the generic array branch,
        // which would otherwise turn them into a Sequence of int or str.
        primitiveTypes.put(byte[].class, "collections.abc.ByteString");
        primitiveTypes.put(char[].class, "str");
        primitiveTypes.put(String.class, "str");

        primitiveTypes.put(List.class, "collections.abc.Sequence");
        primitiveTypes.put(Map.class, "collections.abc.Mapping");
        primitiveTypes.put(Set.class, "collections.abc.Set");
        
        primitiveTypes.put(UtcTimestamp.class, "clazzes.remoting.timestamp.UtcTimestamp");
        primitiveTypes.put(UUID.class, "clazzes.remoting.uid.JavaUUID");
        primitiveTypes.put(UID.class, "clazzes.remoting.uid.UID");
        primitiveTypes.put(URL.class, "clazzes.remoting.url.URL");

        // Used as the base class of a serializable class whose superclass is Object.
        // relativeTypeInternal replaces it with the builtin object when writing hints.
        primitiveTypes.put(Object.class, "clazzes.remoting.serializer.JavaObject");
        primitiveTypes.put(Enum.class,   "clazzes.remoting.serializer.JavaEnum");
        primitiveTypes.put(Throwable.class, "clazzes.remoting.throwable.Throwable");
        primitiveTypes.put(Exception.class, "clazzes.remoting.throwable.JavaException");
        primitiveTypes.put(RuntimeException.class, "clazzes.remoting.throwable.RuntimeException");

        primitiveReadFns = new HashMap<>();
        primitiveReadFns.put(boolean.class, "readBoolean");
        primitiveReadFns.put(char.class, "readChar");
        primitiveReadFns.put(byte.class, "readByte");
        primitiveReadFns.put(short.class, "readShort");
        primitiveReadFns.put(int.class, "readInt");
        primitiveReadFns.put(long.class, "readLong");
        primitiveReadFns.put(float.class, "readFloat");
        primitiveReadFns.put(double.class, "readDouble");
        primitiveReadFns.put(Boolean.class, "readBoolean");
        primitiveReadFns.put(Character.class, "readChar");
        primitiveReadFns.put(Byte.class, "readByte");
        primitiveReadFns.put(Short.class, "readShort");
        primitiveReadFns.put(Integer.class, "readInt");
        primitiveReadFns.put(Long.class, "readLong");
        primitiveReadFns.put(Float.class, "readFloat");
        primitiveReadFns.put(Double.class, "readDouble");

        primitiveArrayReadFns = new HashMap<>();
        primitiveArrayReadFns.put(boolean.class, "readBooleanArray");
        primitiveArrayReadFns.put(char.class, "readCharArray");
        primitiveArrayReadFns.put(byte.class, "readByteArray");
        primitiveArrayReadFns.put(short.class, "readShortArray");
        primitiveArrayReadFns.put(int.class, "readIntArray");
        primitiveArrayReadFns.put(long.class, "readLongArray");
        primitiveArrayReadFns.put(float.class, "readFloatArray");
        primitiveArrayReadFns.put(double.class, "readDoubleArray");
        
        primitiveWriteFns = new HashMap<>();
        primitiveWriteFns.put(boolean.class, "writeBoolean");
        primitiveWriteFns.put(char.class, "writeChar");
        primitiveWriteFns.put(byte.class, "writeByte");
        primitiveWriteFns.put(short.class, "writeShort");
        primitiveWriteFns.put(int.class, "writeInt");
        primitiveWriteFns.put(long.class, "writeLong");
        primitiveWriteFns.put(float.class, "writeFloat");
        primitiveWriteFns.put(double.class, "writeDouble");
        primitiveWriteFns.put(Boolean.class, "writeBoolean");
        primitiveWriteFns.put(Character.class, "writeChar");
        primitiveWriteFns.put(Byte.class, "writeByte");
        primitiveWriteFns.put(Short.class, "writeShort");
        primitiveWriteFns.put(Integer.class, "writeInt");
        primitiveWriteFns.put(Long.class, "writeLong");
        primitiveWriteFns.put(Float.class, "writeFloat");
        primitiveWriteFns.put(Double.class, "writeDouble");

        primitiveArrayWriteFns = new HashMap<>();
        primitiveArrayWriteFns.put(boolean.class, "writeBooleanArray");
        primitiveArrayWriteFns.put(char.class, "writeCharArray");
        primitiveArrayWriteFns.put(byte.class, "writeByteArray");
        primitiveArrayWriteFns.put(short.class, "writeShortArray");
        primitiveArrayWriteFns.put(int.class, "writeIntArray");
        primitiveArrayWriteFns.put(long.class, "writeLongArray");
        primitiveArrayWriteFns.put(float.class, "writeFloatArray");
        primitiveArrayWriteFns.put(double.class, "writeDoubleArray");
        
        primitiveInitializers = new HashMap<>();
        primitiveInitializers.put(boolean.class, "False");
        // A Python string literal holding a NUL character; a char field starts as this in
        // __init__.
        primitiveInitializers.put(char.class, "'\\0'");
        primitiveInitializers.put(byte.class, "0");
        primitiveInitializers.put(short.class, "0");
        primitiveInitializers.put(int.class, "0");
        primitiveInitializers.put(long.class, "0");
        primitiveInitializers.put(float.class, "0.0");
        primitiveInitializers.put(double.class, "0.0");
    }

    /**
     * Reference to a Python type as module plus class name. A null module means a builtin such as
     * int. A null typeParameters means no brackets, while a list produces a bracketed
     * subscription.
     */
    private static final class PythonClass {
        private final String pkg;
        private final String cls;
        private final List<PythonClass> typeParameters;

        public PythonClass(String pkg, String cls) {
            super();
            this.pkg = pkg;
            this.cls = cls;
            this.typeParameters = null;
        }

        /**
         * Used for arrays, which become a Sequence of their component type.
         */
        public PythonClass(String pkg, String cls, PythonClass typeParameter) {
            super();
            this.pkg = pkg;
            this.cls = cls;
            this.typeParameters = Collections.singletonList(typeParameter);
        }

        public PythonClass(String pkg, String cls, List<PythonClass> typeParameters) {
            super();
            this.pkg = pkg;
            this.cls = cls;
            this.typeParameters = typeParameters;
        }

        public String getPkg() {
            return pkg;
        }

        public String getCls() {
            return cls;
        }

        public List<PythonClass> getTypeParameters() {
            return typeParameters;
        }
    }

    /**
     * Accumulates one generated .py file. ownClasses is keyed by simple name and holds the classes
     * emitted here. imports is a TreeMap, so getAllLines prints imports sorted by key. A key
     * mapped to a module gives a from-import, and a module name mapped to null gives a plain
     * import.
     */
    private static final class PythonModule {
        private final String name;
        private final Map<String, Class<?>> ownClasses;
        private final Map<String, String> imports;
        private final List<String> body;
        private final List<String> serializables;

        public PythonModule(String name) {
            super();
            this.name = name;
            this.ownClasses = new HashMap<>();
            this.imports = new TreeMap<>();
            this.body = new ArrayList<String>();
            this.serializables = new ArrayList<>();
        }

        public void addOwnClass(String name, Class<?> clazz) {
            this.ownClasses.put(name, clazz);
        }

        public Map<String, Class<?>> getOwnClasses() {
            return ownClasses;
        }

        /**
         * Looks up by simple name, then compares the classes. A same-named class from another
         * package is therefore not treated as local. A null class, such as an interface's
         * superclass, gives false.
         */
        public boolean containsClass(Class<?> clazz) {
            if (clazz == null)
                return false;
            Class<?> cls = ownClasses.get(clazz.getSimpleName());
            return cls != null && clazz.equals(cls);
        }

        /**
         * With parameters [int, str] and base Mapping, this gives "Mapping[int,str]", joined
         * without spaces. Each parameter is resolved recursively, so its imports are registered
         * too.
         */
        private String extendTypeParameters(String base, List<PythonClass> parameters, boolean hint) {
            if (parameters == null)
                return base;
            return base + "[" + parameters.stream().map(p -> relativeTypeInternal(p, hint)).collect(Collectors.joining(",")) + "]";
        }

        public String relativeTypeHint(PythonClass pycls) {
            return relativeTypeInternal(pycls, true);
        }
        
        public String relativeType(PythonClass pycls) {
            return relativeTypeInternal(pycls, false);
        }
        
        /**
         * Mutates imports as a side effect, so every reference must be resolved before getAllLines
         * runs. A type in no module or in this module is used bare. A name that is neither own nor
         * already imported from elsewhere gets a from-import and is used bare. Otherwise the
         * module is imported plainly and the name is qualified. Example: in module a.b, a first
         * ("collections.abc","Sequence") adds "from collections.abc import Sequence" and yields
         * "Sequence".
         */
        private String relativeTypeInternal(PythonClass pycls, boolean hint) {
            if (pycls == null) {
                return null;
            }

            if (hint && "clazzes.remoting.serializer".equals(pycls.getPkg()) && "JavaObject".equals(pycls.getCls())) 
                return extendTypeParameters("object", pycls.getTypeParameters(), hint);
            
            // The package check comes before the ownClasses check, so a local class never creates
            // an import of its own module.
            if (pycls.getPkg() == null || name.equals(pycls.getPkg())) {
                return extendTypeParameters(pycls.getCls(), pycls.getTypeParameters(), hint);
            }
            
            // A class whose simple name is local but which lives in another module skips this
            // block and is always written fully qualified, so it cannot shadow the local class.
            if (!ownClasses.containsKey(pycls.getCls())) {
                String pkg = imports.get(pycls.getCls());
    
                if (pkg == null) {
                    imports.put(pycls.getCls(), pycls.getPkg());
                    return extendTypeParameters(pycls.getCls(), pycls.getTypeParameters(), hint);
                }
    
                if (pkg.equals(pycls.getPkg())) {
                    return extendTypeParameters(pycls.getCls(), pycls.getTypeParameters(), hint);
                }
            }

            // Reached when the name is already local or is imported from a different module. The
            // plain import keeps both names usable, for example typing.X alongside a local X.
            imports.put(pycls.getPkg(), null);
            return extendTypeParameters(pycls.getPkg() + "." + pycls.getCls(), pycls.getTypeParameters(), hint);
        }

        public String getName() {
            return name;
        }

        /**
         * Example: module "com.x.model" becomes "com/x/model.py", relative to targetDirectory.
         */
        public String getFileName() {
            return name.replace('.', '/') + ".py";
        }
        
        public void addBodyLine(String line) {
            this.body.add(line);
        }
        
        public void addSerializable(String clsName) {
            this.serializables.add(clsName);
        }
        
        /**
         * Layout: a blank line, the sorted imports, a blank line, the body, then, if any class was
         * registered, a SERIAL_IDS dict. That dict maps each class's getSerialID() to the class,
         * in registration order, with commas after every entry but the last.
         */
        public List<String> getAllLines() throws UnsupportedEncodingException {
            List<String> ret = new ArrayList<>();
            ret.add("");
            for (Map.Entry<String,String> e: imports.entrySet()) {
                if (e.getValue() == null) 
                    ret.add("import " + e.getKey());
                else
                    ret.add("from " + e.getValue() + " import " + e.getKey());
            }
            ret.add("");
            ret.addAll(body);
            if (serializables.size() > 0) {
                ret.add("");
                ret.add("SERIAL_IDS = {");
                for (int i = 0; i < serializables.size(); i++) {
                    String clsName = serializables.get(i);
                    String clause = "    " + clsName + ".getSerialID(): " + clsName;
                    if (i + 1 < serializables.size())
                        ret.add(clause + ",");
                    else
                        ret.add(clause);
                }
                ret.add("}");
            }
            return ret;
        }

    }
    
    /**
     * Without generic information, any type arguments are dropped.
     */
    private PythonClass getPythonClass(Class<?> clazz) {
        return getPythonClass(clazz, null);
    }
    
    /**
     * Uses the field's generic type, so a List<String> field maps to Sequence[str] rather than a
     * bare Sequence.
     */
    private PythonClass getPythonClass(Field f) {
        Type gt = f.getGenericType();
        if (gt instanceof ParameterizedType)
            return getPythonClass(f.getType(), (ParameterizedType)gt);
        else
            return getPythonClass(f.getType(), null);
    }
    
    /**
     * Type arguments from pt are kept only when all are plain classes; a wildcard, type variable
     * or nested parameterized type leaves the type bare. Arrays ignore pt and become a Sequence of
     * the component type, though byte[] and char[] hit the table first. Unmapped classes keep their
     * simple name under the Java package, renamed through pythonPackages when configured.
     */
    private PythonClass getPythonClass(Class<?> clazz, ParameterizedType pt) {
        List<PythonClass> params;
        if (pt == null)
            params = null;
        else {
            // Example: for Map<String,List<Integer>> the second argument is itself parameterized,
            // so only one of two arguments is collected and params is reset to null, giving a bare
            // Mapping.
            Type[] tas = pt.getActualTypeArguments();
            params = new ArrayList<>();
            for (Type ta: tas) {
                if (ta instanceof Class)
                    params.add(getPythonClass((Class<?>)ta));
            }
            if (params.size() < tas.length)
                params = null;
        }
        String pcls = primitiveTypes.get(clazz);
        if (pcls == null) {
            if (clazz.isArray()) {
                // The component type is converted without generics. Nested arrays recurse, so
                // int[][] becomes Sequence[Sequence[int]].
                PythonClass ct = getPythonClass(clazz.getComponentType());
                return new PythonClass("collections.abc", "Sequence", ct);
            }
            else {
                final String pkg = clazz.getPackage().getName();
                // pythonPackages is null when the goal configures no mapping, in which case the
                // Java package name is used unchanged.
                final String mapped = pythonPackages == null ? pkg : pythonPackages.getOrDefault(pkg, pkg);
                return new PythonClass(mapped, clazz.getSimpleName(), params);
            }
        }
        else if (pcls.isEmpty()) {
            return null;
        }
        else {
            // Example: "clazzes.remoting.uid.UID" splits into module "clazzes.remoting.uid" and
            // class "UID", while "int" has no dot and becomes a builtin with a null module.
            int i = pcls.lastIndexOf('.');
            if (i < 0) {
                return new PythonClass(null, pcls, params);
            }
            else {
                return new PythonClass(pcls.substring(0, i), pcls.substring(i + 1), params);
            }
        }
    }

    /**
     * Produces a double-quoted Python literal. Characters below 32 become three-digit octal
     * escapes, so a newline (10) becomes \012, and double quote and backslash get a backslash. All
     * other characters, including non-ASCII ones, are copied unchanged. Locale.ENGLISH keeps the
     * digits ASCII.
     */
    private static String quotePyString(String s) {
        StringBuilder builder = new StringBuilder();
        builder.append('"');
        
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c < 32) {
                builder.append(String.format(Locale.ENGLISH, "\\%03o", c & 255));
            }
            else {
                if (c == '"' || c == '\\')
                    builder.append('\\');
                builder.append(c);
            }
        }
        builder.append('"');
        return builder.toString();
    }

    /**
     * Indents with four spaces per level after stripping trailing whitespace. A line that is blank
     * after stripping is added as an empty string at any indent, so the output has no
     * whitespace-only lines.
     */
    private static void printIndented(PythonModule pyModule, int indent, String line) {
        if (indent == 0)
            pyModule.addBodyLine(line.stripTrailing());
        else {
            StringBuilder builder = new StringBuilder();
            String s = line.stripTrailing();
            if (!s.isEmpty()) {
                for (int i = 0; i < indent; i++) 
                    builder.append("    ");
                builder.append(s);
            }
            pyModule.addBodyLine(builder.toString());
        }
    }

    /**
     * Used for docstring text: each non-blank line gets two extra spaces beyond the indent. Blank
     * lines stay empty, so paragraph breaks survive.
     */
    private static void printIndentedLines(PythonModule pyModule, int indent, String block) {
        StringBuilder builder = new StringBuilder();
        for (String line: block.split("\n")) {
            String s = line.stripTrailing();
            if (!s.isEmpty()) {
                for (int i = 0; i < indent; i++) 
                    builder.append("    ");
                builder.append("  ");
                builder.append(s);
            }
            pyModule.addBodyLine(builder.toString());
            // Resetting the builder per line keeps indentation and text from carrying into the
            // next line.
            builder.setLength(0);
        }
    }
    
    private static void printJavaDoc(PythonModule pyModule, int indent, Optional<Javadoc> javaDoc) {
        if (!javaDoc.isPresent())
            return;
        printIndented(pyModule, indent, "'''");
        final String desc = javaDoc.get().getDescription().toText();
        final List<JavadocBlockTag> bts = javaDoc.get().getBlockTags();
        if (!desc.isEmpty()) {
            printIndentedLines(pyModule, indent, desc);
            if (bts.size() > 0)
                printIndented(pyModule, indent, "");
        }
        for (JavadocBlockTag tag: javaDoc.get().getBlockTags()) {
            StringBuilder sb = new StringBuilder();
            sb.append(":");
            sb.append(tag.getTagName());
            tag.getName().ifPresent(s -> sb.append(" " + s));
            sb.append(":");
            if (!tag.getContent().isEmpty()) {
                sb.append(" ");
                sb.append(tag.getContent().toText());
            }
            printIndentedLines(pyModule, indent, sb.toString());
        }
        printIndented(pyModule, indent, "'''");
    }

    private static void printJavaDoc(PythonModule pyModule, int indent, String javaDoc) {
        if (javaDoc == null)
            return;
        printIndented(pyModule, indent, "'''");
        final String[] lines = javaDoc.split("\n");
        for (String line: lines) {
            final String s = line.stripTrailing();
            printIndented(pyModule, indent, "  " + s.replaceFirst("@param\\s+(\\w+)", ":param $1:"));
        }
        printIndented(pyModule, indent, "'''");
    }

    /**
     * Reads a static field through reflection with a null receiver and returns its Python literal:
     * True or False for boolean, decimal text for numbers, and a quoted string for char and
     * String. Any other type throws IllegalArgumentException.
     */
    private static String formatPrimitiveConstant(Field f) throws IllegalArgumentException, IllegalAccessException, UnsupportedEncodingException {
        if (f.getType() == boolean.class) {
            if (f.getBoolean(null))
                return "True";
            else
                return "False";
        }
        else if (f.getType() == byte.class) {
            return Byte.toString(f.getByte(null));
        }
        else if (f.getType() == short.class) {
            return Short.toString(f.getShort(null));
        }
        else if (f.getType() == int.class) {
            return Integer.toString(f.getInt(null));
        }
        else if (f.getType() == long.class) {
            return Long.toString(f.getLong(null));
        }
        else if (f.getType() == float.class) {
            return Float.toString(f.getFloat(null));
        }
        else if (f.getType() == double.class) {
            return Double.toString(f.getDouble(null));
        }
        else if (f.getType() == char.class) {
            return quotePyString(String.valueOf(f.getChar(null)));
        }
        else if (f.getType() == String.class) {
            return quotePyString(f.get(null).toString());
        }
        throw new IllegalArgumentException("Unsupported constant type [" + f.getType() + "].");
    }

    /**
     * Copies public static final primitive and String constants into the class body at indent 1,
     * each preceded by its docstring. One blank line follows the block only when at least one
     * constant was written.
     */
    private void propagatePrimitiveFinalFieldDeclarations(PythonModule pyModule, ClassInfo classInfo) throws IllegalArgumentException, IllegalAccessException, UnsupportedEncodingException {
        int count = 0;
        for (FieldInfo f: classInfo.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) 
             && Modifier.isFinal(f.getModifiers()) 
             && Modifier.isPublic(f.getModifiers())
             && (f.getType().isPrimitive() || f.getType() == String.class)) 
            {
                printJavaDoc(pyModule, 1, f.getJavaDoc());
                // Written as name=value with no spaces, for example MAX=10.
                printIndented(pyModule, 1, f.getName() + "=" + formatPrimitiveConstant(f.getField()));
                count += 1;
            }
        }
        if (count > 0)
            pyModule.addBodyLine("");
    }

    /**
     * Emits a serializable Java class as a Python class. The steps are: header, __slots__,
     * docstring, constants, field hints, getSerialID, getSerialVersionUID, __init__, writeFields
     * and readFields. The class is then added to the module's SERIAL_IDS list.
     */
    private void processPOJOClass(PythonModule pyModule, ClassInfo c) throws IllegalAccessException, IOException {
        // False when the direct superclass is Object. The Python base is then JavaObject, no
        // super() calls are emitted, and writeFields and readFields are always generated.
        final boolean hasSuper = c.getSuperclass() != Object.class;
        getLog().info("Writing POJO class [" + c.getName() + "] to module [" + pyModule.getName() + "].");

        final PythonClass pySuper = getPythonClass(c.getSuperclass());

        printIndented(pyModule, 0, "");
        printIndented(pyModule, 0, "class " + c.getSimpleName() + "(" + pyModule.relativeType(pySuper) + "):");
        // Non-static, non-transient fields sorted by name. __slots__, __init__, writeFields and
        // readFields all iterate this map, so the write order and the read order match and do not
        // depend on declaration order.
        final SortedMap<String, FieldInfo> fieldNames = new TreeMap<>();
        for (final FieldInfo f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                fieldNames.put(f.getName(), f);
            }
        }
        // Example: fields b and a give __slots__ = ("a","b").
        printIndented(pyModule, 1,
                  "__slots__ = (" + fieldNames.entrySet().stream().
                      map(e -> quotePyString(e.getKey())).
                      collect(Collectors.joining(",")) + ")");

        StringBuilder javaDoc = new StringBuilder();
        if (c.getJavaDoc().isPresent()) 
            javaDoc.append(c.getJavaDoc().get().toText());
        // Field documentation comes from the getter's javadoc, with @return turned into ":ivar
        // field:". Any Throwable from looking up the getter just leaves that field undocumented.
        for (final FieldInfo f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                try {
                    if (c.getGetterMethod(f).getJavaDoc().isPresent()) {
                        String getterJavaDoc = c.getGetterMethod(f).getJavaDoc().get().toText();
                        javaDoc.append(getterJavaDoc.replaceAll("@return", ":ivar " + f.getName() + ":"));
                    }
                } catch (Throwable th) {
                    // fields without a usable getter get no documentation
                }
            }
        }
        printJavaDoc(pyModule, 1, javaDoc.toString());
        
        propagatePrimitiveFinalFieldDeclarations(pyModule, c);

        // Hints follow declaration order, unlike the sorted order used elsewhere. Fields whose
        // type maps to no Python type are skipped.
        if (generateTypeHints) {
            int nhints = 0;
            for (final FieldInfo f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                    PythonClass pyClass = getPythonClass(f.getField());
                    if (pyClass != null) {
                        printIndented(pyModule, 1, f.getName() + ": " + pyModule.relativeTypeHint(pyClass));
                        nhints += 1;
                    }
                }
            }
            if (nhints > 0)
                printIndented(pyModule, 0, "");
        }

        printIndented(pyModule, 1, "@staticmethod");
        printIndented(pyModule, 1, "def getSerialID():");
        // The fully qualified Java class name, which is the key used in the module's SERIAL_IDS
        // dict.
        printIndented(pyModule, 2, "return " + quotePyString(c.getName()));
        printIndented(pyModule, 0, "");

        printIndented(pyModule, 1, "@staticmethod");
        printIndented(pyModule, 1, "def getSerialVersionUID():");
        // The value from ClassHelper.fetchSerialVerionUID is inserted as text into the return
        // statement.
        printIndented(pyModule, 2, "return " + ClassHelper.fetchSerialVerionUID(c.getClazz()));
        printIndented(pyModule, 0, "");

        // No __init__ is written for a class without serialized fields, so it inherits its
        // parent's.
        if (fieldNames.size() > 0) {
            printIndented(pyModule, 1, "def __init__(self):");
            if (hasSuper)
                printIndented(pyModule, 2, "super().__init__()");
            
            for (Map.Entry<String, FieldInfo> f : fieldNames.entrySet()) {
                String initializer = primitiveInitializers.getOrDefault(f.getValue().getType(), "None");
                printIndented(pyModule, 2, "self." + f.getValue().getName() + " = " + initializer);
            }
            printIndented(pyModule, 0, "");
        }

        // A subclass with no fields of its own inherits both methods. A root class always gets
        // them, with pass if it has no fields.
        if (fieldNames.size() > 0 || (!hasSuper)) {
            // writeFields
            Map<String, List<Long>> fieldExclusionsByOSVUID = new HashMap<>(fieldNames.size());
            Map<Long, Long> superSVUIDs = null;
            final OldSerialVersionUID osvuid = c.getClazz().getAnnotation(OldSerialVersionUID.class);
            if (osvuid != null) {
                String superId = osvuid.superSerialVersionUID();
                if (superId != null && !superId.isEmpty()) {
                    if (superSVUIDs == null)
                        superSVUIDs = new HashMap<Long, Long>();
                    // superSerialVersionUID is a string parsed as a long. Non-numeric text throws
                    // NumberFormatException, which execute reports as an error for this class.
                    superSVUIDs.put(osvuid.id(), Long.valueOf(superId));
                }
                for (String field : osvuid.skipFields()) {
                    List<Long> ids = fieldExclusionsByOSVUID.get(field);
                    if (ids == null) {
                        ids = new ArrayList<>();
                        fieldExclusionsByOSVUID.put(field, ids);
                    }
                    ids.add(Long.valueOf(osvuid.id()));
                }
            }
            final OldSerialVersionUIDs osvuids = c.getClazz().getAnnotation(OldSerialVersionUIDs.class);
            if (osvuids != null) {
                for (OldSerialVersionUID osvuidEntry : osvuids.value()) {
                    String superId = osvuidEntry.superSerialVersionUID();
                    if (superId != null && !superId.isEmpty()) {
                        if (superSVUIDs == null)
                            superSVUIDs = new HashMap<>();
                        superSVUIDs.put(osvuidEntry.id(), Long.valueOf(superId));
                    }
                    for (String field : osvuidEntry.skipFields()) {
                        List<Long> ids = fieldExclusionsByOSVUID.get(field);
                        if (ids == null) {
                            ids = new ArrayList<>();
                            fieldExclusionsByOSVUID.put(field, ids);
                        }
                        ids.add(Long.valueOf(osvuidEntry.id()));
                    }
                }
            }

            final PythonClass srlzrClass = new PythonClass("clazzes.remoting.serializer", "Serializer");
            // Resolving Serializer through relativeType registers its import in this module.
            printIndented(pyModule, 1, "def writeFields(self,srlzr:" + pyModule.relativeType(srlzrClass) + "):");

            for (Map.Entry<String, FieldInfo> f : fieldNames.entrySet()) {
                Class<?> serialIDClass = null;
                String wfn;
                // Example: int[] vals gives srlzr.writeIntArray("vals",self.vals), and String[]
                // names gives srlzr.writeObjectArray("names","java.lang.String",self.names). For
                // int[][] the component int[] is not in the table, so the element name passed is
                // "[I".
                if (f.getValue().getType().isArray()) {
                    wfn = primitiveArrayWriteFns.get(f.getValue().getType().getComponentType());
                    if (wfn == null) {
                        wfn = "writeObjectArray";
                        serialIDClass = f.getValue().getType().getComponentType();
                    }
                }
                else {
                    // Boxed types share the primitive writers. Any other type, including String,
                    // uses writeObject.
                    wfn = primitiveWriteFns.getOrDefault(f.getValue().getType(), "writeObject");
                }
                StringBuilder builder = new StringBuilder();
                builder.append("srlzr." + wfn + "(" + quotePyString(f.getKey()));
                if (serialIDClass != null) {
                    builder.append(",");
                    builder.append(quotePyString(serialIDClass.getName()));
                }
                builder.append(",self.");
                builder.append(f.getKey());
                builder.append(")");
                printIndented(pyModule, 2, builder.toString());
            }
            // Own fields are written before the superclass's fields, and readFields reads in the
            // same order.
            if (hasSuper)
                printIndented(pyModule, 2, "super().writeFields(srlzr)");
            else if (fieldNames.size() == 0)
                printIndented(pyModule, 2, "pass");
            printIndented(pyModule, 0, "");

            // readFields
            String readDef = "def readFields(self,srlzr:" + pyModule.relativeType(srlzrClass) + ", serialVersionUID:int):";
            // The marker is appended only when no old-version superclass mapping exists.
            if (superSVUIDs == null)
                readDef += "  # @UnusedVariable";
            printIndented(pyModule, 1, readDef);
            for (Map.Entry<String, FieldInfo> f : fieldNames.entrySet()) {
                List<Long> exclusions = fieldExclusionsByOSVUID.get(f.getKey());
                int indent = 2;
                // Example: a field skipped in old ids 1 and 2 gets "if serialVersionUID != 1 and
                // serialVersionUID != 2:", and its read moves one level deeper.
                if (exclusions != null) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("if ");
                    for (int i = 0; i < exclusions.size(); i++) {
                        Long id = exclusions.get(i);
                        if (i > 0)
                            builder.append(" and ");
                        builder.append("serialVersionUID != " + id);
                    }
                    builder.append(":");
                    printIndented(pyModule, 2, builder.toString());
                    indent += 1;
                }

                Class<?> serialIDClass = null;
                String rfn;
                if (f.getValue().getType().isArray()) {
                    rfn = primitiveArrayReadFns.get(f.getValue().getType().getComponentType());
                    if (rfn == null) {
                        rfn = "readObjectArray";
                        serialIDClass = f.getValue().getType().getComponentType();
                    }
                }
                else {
                    rfn = primitiveReadFns.getOrDefault(f.getValue().getType(), "readObject");
                }
                StringBuilder builder = new StringBuilder();
                // Example: self.count = srlzr.readInt("count"). Array fields pass the element
                // class name, as in writeFields.
                builder.append("self." + f.getKey() + " = srlzr." + rfn + "(" + quotePyString(f.getKey()));
                if (serialIDClass != null) {
                    builder.append(",");
                    builder.append(quotePyString(serialIDClass.getName()));
                }
                builder.append(")");
                printIndented(pyModule, indent, builder.toString());
            }
            // With mappings, an if/elif chain picks the superclass id by the incoming
            // serialVersionUID. Example: {5→7} gives "if serialVersionUID == 5: superId = 7", and
            // the else branch takes the superclass's current getSerialVersionUID(). Without
            // mappings the current id is always used.
            if (hasSuper) {
                if (superSVUIDs != null) {
                    boolean first = true;
                    for (Map.Entry<Long, Long> superEntry : superSVUIDs.entrySet()) {
                        if (first)
                            printIndented(pyModule,2,"if serialVersionUID == " + String.valueOf(superEntry.getKey()) + ":");
                        else
                            printIndented(pyModule,2,"elif serialVersionUID == " + String.valueOf(superEntry.getKey()) + ":");
                        printIndented(pyModule,3,"superId = " + String.valueOf(superEntry.getValue()));
                        first = false;
                    }
                    printIndented(pyModule,2,"else:");
                }
                printIndented(pyModule,superSVUIDs != null ? 3 : 2, "superId = " + pyModule.relativeType(getPythonClass(c.getSuperclass())) + ".getSerialVersionUID()");
                printIndented(pyModule,2, "super().readFields(srlzr,superId)");
            }
            else if (fieldNames.size() == 0)
                printIndented(pyModule, 2, "pass");
        }
        
        // Registered even when no writeFields or readFields was emitted here, since those are then
        // inherited.
        pyModule.addSerializable(c.getSimpleName());
    }

    /**
     * Emits a Java interface as an abstract Python class. Its bases are the Python references of
     * the super-interfaces, or the abc.ABCMeta metaclass when there are none. Each public declared
     * method becomes an abstractmethod stub that raises NotImplementedError.
     */
    private void processInterface(PythonModule pyModule, ClassInfo c, boolean remote) throws IllegalAccessException, IOException {
        final int nSuper = c.getInterfaces() == null ? 0 : c.getInterfaces().length;
        getLog().info("Writing interface [" + c.getName() + "] to module [" + pyModule.getName() + "].");

        printIndented(pyModule, 0, "");
        if (nSuper > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("class " + c.getSimpleName() + "(");
            for (int i = 0; i < nSuper; i++) {
                PythonClass pySuper = getPythonClass(c.getInterfaces()[i]);
                builder.append(pyModule.relativeType(pySuper));
                if (i < nSuper - 1)
                    builder.append(',');
            }
            builder.append("):");
            printIndented(pyModule, 0, builder.toString());
        }
        else {
            PythonClass pyMeta = new PythonClass("abc", "ABCMeta");
            printIndented(pyModule, 0, "class " + c.getSimpleName() + "(metaclass=" + pyModule.relativeType(pyMeta) + "):");
        }

        // Body size before the docstring, constants and methods, used at the end to tell whether
        // the class got any body line.
        final int bodySize = pyModule.body.size();
        Optional<Javadoc> javaDoc = c.getJavaDoc();
        if (javaDoc != null) 
            printJavaDoc(pyModule, 1, javaDoc);

        propagatePrimitiveFinalFieldDeclarations(pyModule, c);

        PythonClass am = new PythonClass("abc", "abstractmethod");
        // Resolved once per interface, which registers the abc import before the methods are
        // written.
        final String amRel = pyModule.relativeType(am);
        for (MethodInfo m : c.getDeclaredMethods()) {
            if (Modifier.isPublic(m.getModifiers())) {
                printIndented(pyModule, 0, "");
                printIndented(pyModule, 1, "@" + amRel);
                StringBuilder builder = new StringBuilder();
                builder.append("def " + m.getName() + "(self");
                final Class<?>[] pts = m.getParameterTypes();
                if (pts != null) {
                    for (int i = 0; i < pts.length; i++) {
                        final Class<?> pt = pts[i];
                        // Generic parameter types are indexed in step with getParameterTypes, so a
                        // List<String> parameter gets the hint Sequence[str].
                        final Type gpt = m.getMethod().getGenericParameterTypes()[i];
                        builder.append(',');
                        builder.append(m.getParameterName(i));
                        if (generateTypeHints) {
                            final PythonClass pyClass;
                            if (gpt instanceof ParameterizedType)
                                pyClass = getPythonClass(pt, (ParameterizedType) gpt);
                            else
                                pyClass = getPythonClass(pt);
                            if (pyClass != null) {
                                builder.append(":");
                                builder.append(pyModule.relativeTypeHint(pyClass));
                            }
                        }
                    }
                }
                builder.append(")");
                if (generateTypeHints) {
                    Class<?> rt = m.getReturnType();
                    // Only primitive void gives "-> None". A boxed Void return maps to no Python
                    // type and gets no arrow at all.
                    if (Void.TYPE.equals(rt)) {
                        builder.append(" -> None");
                    }
                    else {
                        final Type grt = m.getMethod().getGenericReturnType();
                        final PythonClass pyClass;
                        if (grt instanceof ParameterizedType)
                            pyClass = getPythonClass(m.getReturnType(), (ParameterizedType) grt);
                        else
                            pyClass = getPythonClass(m.getReturnType());
                        if (pyClass != null) {
                            builder.append(" -> ");
                            builder.append(pyModule.relativeTypeHint(pyClass));
                        }
                    }
                }
                builder.append(":");
                printIndented(pyModule, 1, builder.toString());
                javaDoc = m.getJavaDoc();
                if (javaDoc != null) 
                    printJavaDoc(pyModule, 2, javaDoc);
                printIndented(pyModule, 2, "raise NotImplementedError()");
            }
        }
        // A class without doc, constants or methods still needs a body.
        if (pyModule.body.size() == bodySize)
            printIndented(pyModule, 1, "pass");
    }

    /**
     * Emits a Java enum as a JavaEnum subclass. It carries a docstring with an :ivar entry per
     * documented constant, getSerialID returning the Java class name, and a _VALUES tuple of
     * constant names in the order getEnumConstants returns them. The class is then added to
     * SERIAL_IDS.
     */
    private void processEnumClass(PythonModule pyModule, ClassInfo c) throws IllegalAccessException, IOException {
        final EnumConstantInfo[] ec = c.getEnumConstants();
        getLog().info("Writing Enum class [" + c.getName() + "] to module [" + pyModule.getName() + "].");

        final PythonClass pySuper = getPythonClass(Enum.class);

        printIndented(pyModule, 0, "");
        printIndented(pyModule, 0, "class " + c.getSimpleName() + "(" + pyModule.relativeType(pySuper) + "):");

        StringBuilder javaDoc = new StringBuilder();
        if (c.getJavaDoc().isPresent()) 
            javaDoc.append(c.getJavaDoc().get().toText());
        // A constant gets an ":ivar" entry whenever its Optional is non-null. If the Optional is
        // empty, only the name is written, on a line of its own.
        for (int i = 0; i < ec.length; i++) {
            if (ec[i].getJavaDoc() != null) {
                final String cv = ec[i].getConstant().toString();
                javaDoc.append(":ivar " + cv + ":");
                if (ec[i].getJavaDoc().isPresent())
                    javaDoc.append(" " + ec[i].getJavaDoc().get().toText());
                else
                    javaDoc.append("\n");
            }
        }
        // Always called with a string, so the class always gets a docstring, even an empty one.
        printJavaDoc(pyModule, 1, javaDoc.toString());

        printIndented(pyModule, 1, "@staticmethod");
        printIndented(pyModule, 1, "def getSerialID():");
        printIndented(pyModule, 2, "return " + quotePyString(c.getName()));
        printIndented(pyModule, 0, "");

        // Example: constants RED and GREEN give _VALUES = ( "RED", "GREEN" ), one name per line at
        // indent 2.
        printIndented(pyModule, 1, "_VALUES = (");
        for (int i = 0; i < ec.length; i++) {
            String cv = quotePyString(ec[i].getConstant().toString());
            if (i < ec.length - 1)
                cv += ",";
            printIndented(pyModule, 2, cv);
        }
        printIndented(pyModule, 1, ")");
        
        pyModule.addSerializable(c.getSimpleName());
    }

    /**
     * Finds or creates the module for the class's Python package, keyed by the mapped module name.
     * Only pass 0 records the class as an own class, and execute only ever passes 0.
     */
    private final PythonModule getPyModule(Map<String,PythonModule> pyModules, int pass, Class<?> clazz) {
        final PythonClass pyClass = getPythonClass(clazz);
        PythonModule pyModule = pyModules.get(pyClass.getPkg());
        if (pyModule == null) {
            pyModule = new PythonModule(pyClass.getPkg());
            pyModules.put(pyClass.getPkg(), pyModule);
        }
        if (pass == 0)
            pyModule.addOwnClass(pyClass.getCls(), clazz);
        return pyModule;
    }

    /**
     * TreeSet targets keep edge iteration, and therefore the sort, deterministic.
     */
    static void putEdge(Map<String, Set<String>> edges, String base, String target) {
        Set<String> nodeEdges = edges.get(base);
        if (nodeEdges == null) {
            nodeEdges = new TreeSet<String>();
            edges.put(base, nodeEdges);
        }
        nodeEdges.add(target);
    }
    
    public void execute() throws MojoExecutionException, MojoFailureException {
        final Map<String,PythonModule> pyModules = new HashMap<>();

        // Computed once per Mojo instance and then reused on later calls.
        if (generator == null) {
            try (InputStream in = getClass().getClassLoader()
                    .getResourceAsStream("META-INF/maven/org.evdevia.remoting/remoting-maven-plugin/pom.properties")) {
                if (in == null)
                    throw new MojoExecutionException(
                            "Plugin misconfiguration, resource [META-INF/maven/org.evdevia.remoting/remoting-maven-plugin/pom.properties] could not be found.");
                Properties pp = new Properties();
                pp.load(in);
                generator = pp.get("groupId") + "." + pp.get("artifactId") + "-"
                        + pp.get("version");
            } catch (IOException e) {
                throw new MojoExecutionException(
                        "Plugin misconfiguration, resource [META-INF/maven/org.evdevia.remoting/remoting-maven-plugin/pom.properties] could not be found.",
                        e);
            }
        }

        if (!targetDirectory.exists())
            throw new MojoFailureException("Target directory [" + targetDirectory + "] does not exist.");

        // Raw HashSets, so the collection order is unspecified. Registration does not depend on
        // order, and emission order comes from the per-module sort.
        Set<Class> cp = new HashSet<Class>();
        Set<Class> remoteIfs = new HashSet<Class>();
        if (classes != null) {
            for (String clazzName : classes) {
                try {
                    final Class cls = Class.forName(clazzName);
                    cp.add(cls);
                    if (Remote.class.isAssignableFrom(cls))
                        remoteIfs.add(cls);
                } catch (ClassNotFoundException e) {
                    throw new MojoExecutionException("Class [" + clazzName + "] could not be found.", e);
                }
            }
        }

        if (packageClasses != null) {
            for (String clazzName : packageClasses) {
                try {
                    final Class pkgCls = Class.forName(clazzName);
                    final List<Class> pkgClses = PackageHelper.getPackageClasses(pkgCls);
                    for (Class cls: pkgClses) {
                        // Visitor interfaces are left out. Enums count as Serializable and are
                        // included, while other non-Serializable classes are skipped.
                        if (cls.isInterface()) {
                            if (!ClassHelper.isVisitorInterface(cls)) {
                                cp.add(cls);
                                if (Remote.class.isAssignableFrom(cls))
                                    remoteIfs.add(cls);
                            }
                        }
                        else if (Serializable.class.isAssignableFrom(cls)) {
                            cp.add(cls);
                        }
                    }
                } catch (ClassNotFoundException e) {
                    throw new MojoExecutionException("Class [" + clazzName + "] could not be found.", e);
                }
            }
        }

        if (remoteInterfaces != null) {
            for (String clazzName : remoteInterfaces) {
                try {
                    final Class cls = Class.forName(clazzName);
                    cp.add(cls);
                    remoteIfs.add(cls);
                } catch (ClassNotFoundException e) {
                    throw new MojoExecutionException("Remote interface [" + clazzName + "] could not be found.", e);
                }
            }
        }

        // Registers each class with its module before any code is emitted. The filter matches the
        // later dispatch: visitor interfaces, classes with no superclass, and direct Object
        // subclasses with no declared fields at all, static ones included, are skipped.
        for (final Class cls : cp) {
            try {
                if (cls.isInterface()) {
                    if (!ClassHelper.isVisitorInterface(cls))
                        getPyModule(pyModules, 0, cls);
                } else if (cls.isEnum()) {
                    getPyModule(pyModules, 0, cls);
                } else if (cls.getSuperclass() == null) {
                    // ignore classes without a superclass
                } else if (cls.getSuperclass() == Object.class
                        && cls.getDeclaredFields().length == 0) {
                    // ignore trivial classes without fields
                } else {
                    getPyModule(pyModules, 0, cls);
                }
            } catch (Exception e) {
                throw new MojoExecutionException("Error processing [" + cls + "].", e);
            }
        }

        // Per module, a topological sort using Kahn's algorithm. edges maps a dependency to its
        // dependents, and reverseEdges maps a dependent to its dependencies. A class depends on an
        // own-module superclass and on own-module method return and parameter types.
        for (Map.Entry<String, PythonModule> entry : pyModules.entrySet()) {
            final PythonModule pyModule = entry.getValue();
            if (getLog().isDebugEnabled()) 
                getLog().debug("classes[" + pyModule.getName() + "] = " + pyModule.getOwnClasses().keySet());
            
            final Set<String> rootClazzes = new TreeSet<>(pyModule.getOwnClasses().keySet());
            final Map<String, Set<String>> edges = new TreeMap<>();
            final Map<String, Set<String>> reverseEdges = new TreeMap<>();
            
            for (Map.Entry<String,Class<?>> ce: pyModule.getOwnClasses().entrySet()) {
                Class<?> clazz = ce.getValue().getSuperclass();
                // Self references are ignored, so a method that returns its own class creates no
                // loop.
                if (clazz != ce.getValue() && pyModule.containsClass(clazz)) {
                    putEdge(reverseEdges, ce.getKey(), clazz.getSimpleName());
                    putEdge(edges, clazz.getSimpleName(), ce.getKey());
                    rootClazzes.remove(ce.getKey());
                }
                for (Method m: ce.getValue().getDeclaredMethods()) {
                    clazz = m.getReturnType();
                    if (clazz != ce.getValue() && pyModule.containsClass(clazz)) {
                        putEdge(reverseEdges, ce.getKey(), clazz.getSimpleName());
                        putEdge(edges, clazz.getSimpleName(), ce.getKey());
                        rootClazzes.remove(ce.getKey());
                    }
                    for (Class<?> pclazz: m.getParameterTypes()) {
                        if (pclazz != ce.getValue() && pyModule.containsClass(pclazz)) {
                            putEdge(reverseEdges, ce.getKey(), pclazz.getSimpleName());
                            putEdge(edges, pclazz.getSimpleName(), ce.getKey());
                            rootClazzes.remove(ce.getKey());
                        }
                    }
                }
            }
            if (getLog().isDebugEnabled()) {
                getLog().debug("rootClazzes = " + rootClazzes);
                getLog().debug("edges = " + edges);
                getLog().debug("reverseEdges = " + reverseEdges);
            }
            final List<String> sortedClazzes = new ArrayList<>();
            // Always takes the alphabetically first root, because rootClazzes is a TreeSet.
            // Example: A extends B and C is unrelated. The roots start as {B,C}. Taking B frees A,
            // and the result is B, A, C.
            while (!rootClazzes.isEmpty()) {
                Iterator<String> it = rootClazzes.iterator();
                final String clazz = it.next(); 
                it.remove();
                sortedClazzes.add(clazz);
                Set<String> outgoing = edges.get(clazz);
                if (outgoing == null || outgoing.isEmpty())
                    continue;
                for (Iterator<String> oit = outgoing.iterator(); oit.hasNext();) {
                    String target = oit.next();
                    oit.remove();
                    Set<String> incoming = reverseEdges.get(target);
                    if (incoming != null) {
                        incoming.remove(clazz);
                        if (incoming.isEmpty()) {
                            reverseEdges.remove(target);
                            incoming = null;
                        }
                    }
                    // A target becomes a root only once its last remaining dependency has been
                    // emitted.
                    if (incoming == null || incoming.isEmpty()) {
                        rootClazzes.add(target);
                    }
                }
                if (outgoing.isEmpty())
                    edges.remove(clazz);
            }
            // Leftover edges mean some classes never became roots, which would leave them out of
            // the output.
            if (!edges.isEmpty()) 
                throw new MojoExecutionException("Module [" + entry.getKey() + "] has cyclic dependencies.");
            if (!reverseEdges.isEmpty()) 
                throw new MojoExecutionException("Module [" + entry.getKey() + "] has cyclic dependencies (reverse edges garbled).");
            if (getLog().isDebugEnabled()) 
                getLog().debug("sortedClazzes = " + sortedClazzes);

            for (String clazz : sortedClazzes) {
                final Class cls = entry.getValue().getOwnClasses().get(clazz);
                try {
                    // The remote flag is true for types taken from remoteInterfaces or found
                    // assignable to Remote.
                    if (cls.isInterface()) 
                        processInterface(pyModule, ClassHelper.getClassInfo(cls, getLog(), sourceEncoding), remoteIfs.contains(cls));
                    else if (cls.isEnum()) 
                        processEnumClass(pyModule, ClassHelper.getClassInfo(cls, getLog(), sourceEncoding));
                    else if (cls.getSuperclass() == null) {
                        // ignore classes without a superclass
                    }
                    else if (cls.getSuperclass() == Object.class && cls.getDeclaredFields().length == 0) {
                        // ignore trivial classes without fields
                    }
                    else processPOJOClass(pyModule, ClassHelper.getClassInfo(cls, getLog(), sourceEncoding));
                } catch (Exception e) {
                    throw new MojoExecutionException("Error processing [" + clazz + "]. in module [" + entry.getKey() + "]", e);
                }
            }
        }

        // Writing waits until all modules are processed, because emission adds imports through
        // relativeType. Each module's lines, including the import section, are built once here.
        for (Map.Entry<String, PythonModule> entry : pyModules.entrySet()) {
            final File pyFile = new File(targetDirectory, entry.getValue().getFileName());
            try {
                List<String> lines = entry.getValue().getAllLines();
                // Lines are passed together with the generator string and the target language, and
                // the write itself is left to CheckAndPrintHelper.
                CheckAndPrintHelper.checkAndPrint(getLog(), lines, pyFile, generator, ProgrammingLanguage.PYTHON);
            }
            catch (IOException e) {
                throw new MojoExecutionException("Error dumping module [" + entry.getKey() + "].", e);
            }
        }
    }
}
