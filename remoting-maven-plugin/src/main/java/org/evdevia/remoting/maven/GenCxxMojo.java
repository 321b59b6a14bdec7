/*
 * Maven goal that loads the configured Java classes, packages and remote interfaces and writes a
 * C++ header and a .cpp file for each into the target directory. execute sorts every loaded class
 * into one of three generators: interfaces, enums, and classes that have fields or a superclass
 * other than Object. Each generator builds its text line by line in a List<String> and hands it to
 * CheckAndPrintHelper.checkAndPrint. It passes along the generator string resolved at the start of
 * execute, so execute must set that string before any generator runs. Shared helpers map Java
 * types to C++ type names, header names, namespaces and forward declarations, and the parameters
 * targetNamespace, abiTag, abiInclude and fancybaseAbi shape every file. Serializable classes get
 * field serialization code, and remote interfaces get a reflection proxy and a reflection target
 * that route calls by method name through Fancy::ReflectionTarget.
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
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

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
import org.evdevia.util.reflect.PropertyHelper;

@Mojo(name="gencxx")
@Execute(phase = LifecyclePhase.GENERATE_SOURCES)
public class GenCxxMojo extends AbstractMojo {
	/**
	 * Directory the headers and .cpp files are written into; execute fails if it does not exist
	 * and never creates it. The default is src/main/c under the project base directory.
	 */
	@Parameter(defaultValue="${basedir}/src/main/c")
	private File targetDirectory;
	
	/**
	 * Fully qualified names loaded with Class.forName, so each must be reachable from the plugin's
	 * class loader; a class assignable to java.rmi.Remote is also treated as a remote interface.
	 */
	@Parameter
	private String [] classes;

	/**
	 * Each name is loaded and handed to PackageHelper.getPackageClasses, and every class that call
	 * returns is generated, with Remote subtypes again marked remote.
	 */
	@Parameter
	private String [] packageClasses;
	
	/**
	 * Names here are generated and always get the remote proxy and reflection target, whether or
	 * not they extend Remote.
	 */
	@Parameter
	private String [] remoteInterfaces;
	
	/**
	 * When set, every non-Fancy class goes into this one C++ namespace, and its files are named
	 * from it plus the simple class name; for example a.b and Foo give namespace a::b and
	 * a_b_Foo.h. When null, the Java package and full class name are used instead. With it set,
	 * two classes sharing a simple name map to the same files.
	 */
	@Parameter
	private String targetNamespace;

	/**
	 * Text put between class and the class name in each generated declaration, and into an
	 * explicit ObjPtr template instantiation after the class; null leaves both out.
	 */
	@Parameter
	private String abiTag;
	
	/**
	 * Header included first in every generated header, ahead of the superclass or base header,
	 * when not null.
	 */
	@Parameter
	private String abiInclude;
	
	/**
	 * Not a plugin parameter: execute fills it once from the plugin's pom.properties as
	 * groupId.artifactId-version, and every checkAndPrint call receives it.
	 */
	private String generator;
	
	/**
	 * Passed to ClassHelper, together with the log, each time class info is built for a class or
	 * its interface methods are gathered.
	 */
	@Parameter(defaultValue="UTF-8")
	private String sourceEncoding;
	
	/**
	 * Selects the serialization calls emitted: 0 or less writes both variants under #if
	 * FANCYLIBS_ABI >= 3, 1 or 2 writes only the unnamed calls, and 3 or more writes only calls
	 * that pass each field name.
	 */
	@Parameter(defaultValue = "0")
	private int fancybaseAbi;
	
	/**
	 * The string is encoded as UTF-8, and every byte outside printable ASCII 32..126 becomes a
	 * three-digit octal escape, so the literal is pure ASCII. For example, "é" becomes "\303\251".
	 * Quote and backslash get a preceding backslash.
	 */
	private static String quoteCString (String s) throws UnsupportedEncodingException {
		final StringBuilder builder = new StringBuilder();
		builder.append("\"");
		byte [] bytes = s.getBytes("UTF-8");
		for (byte b : bytes) {
			if (b == '"' || b == '\\') {
				builder.append ('\\').append ((char)b);
			} else if (b >= 32 && b <= 126) {
				builder.append ((char)b);
			} else {
				// b & 0xff turns the signed byte into 0..255 first, so the byte -61 prints as 303
				// and not as a negative number.
				builder.append (String.format (Locale.ENGLISH,"\\%03o",b&0xff));
			}
		}
		builder.append("\"");
		return builder.toString();
	}
	
	/**
	 * Prefixes line with indent spaces and appends it as one entry; every generated line goes into
	 * sList like this, one entry per output line.
	 */
	private static void printIndented (List<String> sList, int indent, String line) {
		final StringBuilder builder = new StringBuilder();
		for (int i=0;i<indent;++i) builder.append(' ');
		builder.append(line);
		sList.add(builder.toString());
	}
	
	/**
	 * Splits block at newlines and writes each part as its own entry, with indent spaces, a
	 * leading star and trailing blanks removed. A line that becomes empty gets a bare star, so no
	 * trailing space is left. The builder is reused across lines, so it is reset after each entry.
	 */
	private static void printIndentedStar (List<String> sList, int indent, String block) {
		final StringBuilder builder = new StringBuilder();
		for (String line : block.split("\n")) {
			for (int i=0;i<indent;++i) builder.append(' ');
			String s = line.stripTrailing();
			if (s.isEmpty()) {
				builder.append("*");
			} else 	{
				builder.append("* ");
				builder.append(s);
			}
			sList.add(builder.toString());
			builder.setLength(0);
		}
	}

	/**
	 * Writes a parsed Javadoc as a C++ doc comment: the opening marker at indent, then the
	 * description and each block tag in star lines one column further in, so the stars line up
	 * under the first star of the opener. A star-only line separates description from tags only
	 * when both exist; an absent Javadoc writes nothing.
	 */
	private static void printJavaDoc (List<String> sList, int indent, Optional<Javadoc> javaDoc) {
		if (!javaDoc.isPresent()) return;
		printIndented (sList,indent,"/**");
		final String desc = javaDoc.get().getDescription().toText();
		final List<JavadocBlockTag> bts = javaDoc.get().getBlockTags();
		if (!desc.isEmpty()) {
			printIndentedStar(sList, indent + 1,desc);
			if (bts.size() > 0) {
				printIndented (sList,indent+1,"*");
			}
		}
		for (JavadocBlockTag tag : bts) {
			printIndentedStar(sList, indent + 1,tag.toText());
		}
		printIndented(sList,indent+1,"*/");
	}
	
	/**
	 * Writes a raw text block between doc markers line by line without adding stars, so the caller
	 * supplies any star prefixes, as the String constant docs do. Each line loses a trailing
	 * carriage return and its leading whitespace. A final part without a newline is written only
	 * if something other than whitespace remains. A null text writes nothing.
	 */
	private static void printJavaDoc (List<String> sList, int indent, String javaDoc) {
		if (javaDoc == null) return;
		printIndented (sList,indent,"/**");
		int pos = 0;
		int npos;
		// indexOf returns -1 once no newline remains, which fails the >= pos test and ends the
		// loop; next is saved before npos is moved back over a carriage return.
		while ((npos = javaDoc.indexOf('\n',pos)) >= pos) {
			int next = npos + 1;
			if (npos > pos && javaDoc.charAt(npos-1)=='\r')
				npos--;
			while (pos < npos && Character.isWhitespace(javaDoc.charAt(pos)))
				pos++;
			if (npos > 0) {
				printIndented(sList, indent + 1, javaDoc.substring(pos, npos));
			}
			pos = next;
		}
		while (pos < javaDoc.length() && Character.isWhitespace(javaDoc.charAt(pos)))
			pos++;
		if (pos < javaDoc.length()) {
			printIndented(sList, indent + 1, javaDoc.substring(pos));
		}
		printIndented(sList,indent+1,"*/");
	}

	/**
	 * Emits only the start of a class declaration: the keyword, then a GCC visibility attribute
	 * guarded so it appears for GNU C++ outside Windows. The caller must add the line with the
	 * class name and base list right after it, which completes the declaration of the proxy and
	 * reflection target classes.
	 */
	private static void writeHiddenClassHeader (List<String> sList) {
		sList.add("class");
		sList.add("#if ( defined __GNUG__ ) && ! ( defined WIN32 )");
		sList.add("__attribute__((visibility(\"hidden\")))");
		sList.add("#endif");
	}
	
	/**
	 * Recognises the visitor hook: a non-static method named accept that takes one interface-typed
	 * parameter and returns void. Such methods get forward declarations, includes and a
	 * declaration, and, unless abstract, a body that calls visit on the argument.
	 */
	private static boolean isVisitorAccept (MethodInfo m) {
		return 
			"accept".equals(m.getName())
			&& !Modifier.isStatic(m.getModifiers())
			&& m.getParameterTypes().length == 1
			&& m.getParameterTypes()[0].isInterface()
			&& m.getReturnType() == void.class;
	}
	
	/**
	 * Java primitive to C++ type name; getCxxClassName checks this map first. void is present so
	 * return types map too, and char becomes wchar_t.
	 */
	private static final Map<Class<?>,String> primitiveTypes = new HashMap<Class<?>,String>();
	static {
		primitiveTypes.put(boolean.class, "bool");
		primitiveTypes.put(char.class,    "wchar_t");
		primitiveTypes.put(byte.class,    "int8_t");
		primitiveTypes.put(short.class,   "int16_t");
		primitiveTypes.put(int.class,     "int32_t");
		primitiveTypes.put(long.class,    "int64_t");
		primitiveTypes.put(float.class,   "float");
		primitiveTypes.put(double.class,  "double");
		primitiveTypes.put(void.class,    "void");
	}
	
	/**
	 * Serializer read call per primitive field type; a type missing here falls back to readObject
	 * or a collection reader.
	 */
	private static final Map<Class<?>,String> primitiveReadFns = new HashMap<Class<?>, String>();
	static {
		primitiveReadFns.put(boolean.class, "readBoolean");
		primitiveReadFns.put(char.class,    "readChar");
		primitiveReadFns.put(byte.class,    "readByte");
		primitiveReadFns.put(short.class,   "readShort");
		primitiveReadFns.put(int.class,     "readInt");
		primitiveReadFns.put(long.class,    "readLong");
		primitiveReadFns.put(float.class,   "readFloat");
		primitiveReadFns.put(double.class,  "readDouble");
	}
	
	/**
	 * Reader for arrays whose component is primitive, keyed by the component type; other arrays
	 * use readObjectArray.
	 */
	private static final Map<Class<?>,String> primitiveArrayReadFns = new HashMap<Class<?>, String>();
	static {
		primitiveArrayReadFns.put(boolean.class, "readBooleanArray");
		primitiveArrayReadFns.put(char.class,    "readCharArray");
		primitiveArrayReadFns.put(byte.class,    "readByteArray");
		primitiveArrayReadFns.put(short.class,   "readShortArray");
		primitiveArrayReadFns.put(int.class,     "readIntArray");
		primitiveArrayReadFns.put(long.class,    "readLongArray");
		primitiveArrayReadFns.put(float.class,   "readFloatArray");
		primitiveArrayReadFns.put(double.class,  "readDoubleArray");
	}
	
	/**
	 * Writer per primitive type; every other field type, arrays included, is written with
	 * writeObject.
	 */
	private static final Map<Class<?>,String> primitiveWriteFns = new HashMap<Class<?>, String>();
	static {
		primitiveWriteFns.put(boolean.class, "writeBoolean");
		primitiveWriteFns.put(char.class,    "writeChar");
		primitiveWriteFns.put(byte.class,    "writeByte");
		primitiveWriteFns.put(short.class,   "writeShort");
		primitiveWriteFns.put(int.class,     "writeInt");
		primitiveWriteFns.put(long.class,    "writeLong");
		primitiveWriteFns.put(float.class,   "writeFloat");
		primitiveWriteFns.put(double.class,  "writeDouble");
	}
	
	/**
	 * Boxing calls turning a primitive into a Fancy object, used for proxy arguments and for
	 * primitive results returned from the reflection target.
	 */
	private static final Map<Class<?>,String> primitiveToObjs = new HashMap<Class<?>, String>();
	static {
		primitiveToObjs.put(boolean.class, "Fancy::Boolean::newInstance");
		primitiveToObjs.put(char.class,    "Fancy::Character::newInstance");
		primitiveToObjs.put(byte.class,    "Fancy::Byte::newInstance");
		primitiveToObjs.put(short.class,   "Fancy::Short::newInstance");
		primitiveToObjs.put(int.class,     "Fancy::Integer::newInstance");
		primitiveToObjs.put(long.class,    "Fancy::Long::newInstance");
		primitiveToObjs.put(float.class,   "Fancy::Float::newInstance");
		primitiveToObjs.put(double.class,  "Fancy::Double::newInstance");
	}
	
	/**
	 * Unboxing calls, the inverse of primitiveToObjs, used for primitive proxy results and for
	 * primitive arguments taken out of the argument array. void has no entry, so void returns
	 * reach the separate void handling.
	 */
	private static final Map<Class<?>,String> primitiveFromObjs = new HashMap<Class<?>, String>();
	static {
		primitiveFromObjs.put(boolean.class, "Fancy::Boolean::toBoolean");
		primitiveFromObjs.put(char.class,    "Fancy::Character::toCharacter");
		primitiveFromObjs.put(byte.class,    "Fancy::Byte::toByte");
		primitiveFromObjs.put(short.class,   "Fancy::Short::toShort");
		primitiveFromObjs.put(int.class,     "Fancy::Integer::toInteger");
		primitiveFromObjs.put(long.class,    "Fancy::Long::toLong");
		primitiveFromObjs.put(float.class,   "Fancy::Float::toFloat");
		primitiveFromObjs.put(double.class,  "Fancy::Double::toDouble");
	}
	
	/**
	 * Headers for Java types that map onto fixed Fancy library headers instead of generated ones.
	 * An empty value marks a type that needs no include, which getInclude turns into null.
	 */
	private static final Map<Class<?>,String> knownIncludes = new HashMap<Class<?>, String>();
	static {
		knownIncludes.put(Boolean.class, "fancynumbers.h");
		knownIncludes.put(Byte.class, "fancynumbers.h");
		knownIncludes.put(Character.class, "fancynumbers.h");
		knownIncludes.put(Short.class, "fancynumbers.h");
		knownIncludes.put(Integer.class, "fancynumbers.h");
		knownIncludes.put(Long.class, "fancynumbers.h");
		knownIncludes.put(Float.class, "fancynumbers.h");
		knownIncludes.put(Double.class, "fancynumbers.h");
		knownIncludes.put(String.class, "fancystring.h");
		knownIncludes.put(UID.class, "fancyuid.h");
		knownIncludes.put(UUID.class, "fancyuuid.h");
		knownIncludes.put (UtcTimestamp.class, "fancyutctimestamp.h");
		knownIncludes.put(List.class, "fancylist.h");
		knownIncludes.put(Set.class, "fancyset.h");
		knownIncludes.put(Map.class, "fancymap.h");
		knownIncludes.put(Throwable.class, "fancythrowable.h");
		knownIncludes.put(Exception.class, "fancythrowable.h");
		knownIncludes.put(RuntimeException.class, "fancythrowable.h");
		knownIncludes.put(Object.class, "");
		knownIncludes.put(Serializable.class, "");
	}
	
	/**
	 * Finds the header for a type. Primitives and arrays give null, and arrays are left to the
	 * caller; known types give their fixed header. Anything else gives the generated header name,
	 * built like getHeaderFile, so it names the file this plugin writes. Example: targetNamespace
	 * a.b and class Foo give a_b_Foo.h; with no targetNamespace, com.x.Foo gives com_x_Foo.h.
	 */
	private String getInclude (Class<?> c) {
		if (c.isPrimitive()) return null;
		
		String inc = knownIncludes.get(c);
		if (inc != null)
			return inc.length() <= 0 ? null : inc;
		
		if (c.isArray()) return null;
		if (targetNamespace == null) return c.getName().replace('.', '_') + ".h";
		return targetNamespace.replace('.', '_') + "_" + c.getSimpleName() + ".h";
	}
	
	/**
	 * Adds a header to a sorted set, so each appears once and in a stable order. An array adds
	 * fancylist.h and then the header of its component type; the component of a nested array is
	 * itself an array, for which getInclude gives null.
	 */
	private void addInclude (Set<String> includes, Class<?> c) {
		if (c.isArray()) {
			includes.add ("fancylist.h");
			c = c.getComponentType();
		}
		final String inc = getInclude(c);
		if (inc == null) return;
		includes.add(inc);
	}
	
	/**
	 * Same naming scheme as getHeaderFile with a .cpp suffix, so both files of a class sit side by
	 * side; for example com.x.Foo without targetNamespace gives com_x_Foo.cpp.
	 */
	private File getCxxFile(Class<?> c) {
		String cxxFileName;
		if (targetNamespace == null) {
			cxxFileName = c.getName().replace('.','_') + ".cpp";
		} else {
			cxxFileName = targetNamespace.replace('.','_') + "_" + c.getSimpleName() + ".cpp";
		}
		return new File (targetDirectory,cxxFileName);
	}
	
	/**
	 * Each generator also derives its include guard macro from the name of this file.
	 */
	private File getHeaderFile(Class<?> c) {
		String headerFileName;
		if (targetNamespace == null) {
			headerFileName = c.getName().replace('.','_') + ".h";
		} else {
			headerFileName = targetNamespace.replace('.','_') + "_" + c.getSimpleName() + ".h";
		}
		return new File (targetDirectory,headerFileName);
	}
	
	/**
	 * Picks the C++ namespace: Fancy for types ClassHelper.isFancyClass accepts, else
	 * targetNamespace, else the Java package name. The result is null for primitives and for a
	 * class in the default package, and callers then write no namespace or forward declaration.
	 */
	private String getNamespace (Class<?> c) {
		if (c.isPrimitive()) return null;
		String namespace;
		if (ClassHelper.isFancyClass(c)) {
			namespace = "Fancy";
		} else {
			namespace = targetNamespace;
		}
		if (namespace == null) {
			int pos = c.getName().lastIndexOf('.');
			if (pos >= 0) {
				namespace = c.getName().substring(0,pos);
			}
		}
		return namespace;
	}
	
	/**
	 * Opens one nested namespace per dot-separated segment on a single line and returns how many
	 * it opened, which the caller later passes to closeNamespaces. Example: a.b.c writes namespace
	 * a { namespace b { namespace c { and returns 3. A null or empty name opens none and returns
	 * 0.
	 */
	private int writeNamespace (List<String> sList, String namespace) {
		if (namespace != null && namespace.length() > 0) {
			int dp = 0;
			int namespaceDepth = 0;
			StringBuilder builder = new StringBuilder();
			do {
				int ndp = namespace.indexOf('.',dp);
				if (ndp < 0) 
					ndp = namespace.length();
				if (namespaceDepth > 0) 
					builder.append(' ');
				builder.append ("namespace " + namespace.substring(dp,ndp) + " {");
				++namespaceDepth;
				// dp moves past the dot; when the last segment ended at the end of the string, dp
				// exceeds the length and the loop stops.
				dp = ndp+1;
			} while (dp < namespace.length());
			sList.add(builder.toString());
			return namespaceDepth;
		}
		return 0;
	}
	
	private int writeNamespace (List<String> sList, Class<?> c) {
		final String namespace = getNamespace(c);
		return writeNamespace (sList,namespace);
	}

	/**
	 * Groups forward declarations by namespace. The sorted map and sets keep the output ordered
	 * and drop a declaration added twice, for example by two fields of the same type.
	 */
	private static void addFwdDecl (SortedMap<String,SortedSet<String>> fwdDeclsByNamespace, String namespace, String decl) {
		SortedSet<String> fwdDecls = fwdDeclsByNamespace.get(namespace);
		if (fwdDecls == null) {
			fwdDecls = new TreeSet<String>();
			fwdDeclsByNamespace.put(namespace, fwdDecls);
		}
		fwdDecls.add(decl);
	}
	
	/**
	 * Derives the declaration a type needs. Arrays need the Fancy array template, and object
	 * arrays also recurse into their component type. Primitives and default-package classes need
	 * none, since getNamespace returns null for them. Exception and RuntimeException are declared
	 * as JavaException and JavaRuntimeException, matching the names getCxxClassName uses.
	 */
	private void addFwdDecl (SortedMap<String,SortedSet<String>> fwdDeclsByNamespace, Class<?> c) {
		if (c.isArray()) {
			if (c.getComponentType().isPrimitive()) {
				addFwdDecl(fwdDeclsByNamespace, "Fancy", "template<class T> class ArrayObject");
			} else {
				addFwdDecl(fwdDeclsByNamespace, "Fancy", "template<class T> class ObjectArray");
				addFwdDecl(fwdDeclsByNamespace, c.getComponentType());
			}
		} else {
			final String namespace = getNamespace(c);
			
			if (namespace == null)
				return;
			
			String sn;
			if (c == Exception.class || c == RuntimeException.class) {
				sn = "class Java" + c.getSimpleName();
			} else {
				sn = "class " + c.getSimpleName();
			}
			addFwdDecl(fwdDeclsByNamespace, namespace,sn);
		}
	}
	
	/**
	 * Parameter type text, ending where the parameter name is appended: primitives by value, every
	 * object or array as a const reference to an ObjPtr. Example: int[] gives const
	 * Fancy::ObjPtr<Fancy::ArrayObject<int32_t> > &. The space in > > keeps the closing brackets
	 * from forming a >> token under older C++ rules.
	 */
	private String getArgPfx (Class<?> c) {
		if (c.isArray()) {
			if (c.getComponentType().isPrimitive()) {
				return "const Fancy::ObjPtr<Fancy::ArrayObject<" + getCxxClassName (c.getComponentType()) + "> > &";
			} else {
				return "const Fancy::ObjPtr<Fancy::ObjectArray<" + getCxxClassName (c.getComponentType()) + "> > &";
			}
		} else if (c.isPrimitive()) {
			return getCxxClassName (c) + " ";
		} else {
			return "const Fancy::ObjPtr<" + getCxxClassName (c) + "> &";
		}
	}

	/**
	 * Return type text matching getArgPfx without const and the reference, so getters and proxy
	 * methods return ObjPtr values; it ends in a space so the method name can follow directly.
	 */
	private String getRetVal(Class<?> c) {
		if (c.isArray()) {
			if (c.getComponentType().isPrimitive()) {
				return "Fancy::ObjPtr<Fancy::ArrayObject<" + getCxxClassName (c.getComponentType()) + "> > ";
			} else {
				return "Fancy::ObjPtr<Fancy::ObjectArray<" + getCxxClassName (c.getComponentType()) + "> > ";
			}
		} else if (c.isPrimitive()) {
			return getCxxClassName (c) + " ";
		} else {
			return "Fancy::ObjPtr<" + getCxxClassName (c) + "> ";
		}
	}	
	
	/**
	 * Fully qualified C++ name for a Java type. Primitives come from primitiveTypes, Fancy library
	 * classes get the Fancy prefix, and arrays become the Fancy array templates around their
	 * component name. Everything else goes into targetNamespace or a namespace built from the
	 * package. Example: com.x.Foo with no targetNamespace gives com::x::Foo; with targetNamespace
	 * a.b it gives a::b::Foo.
	 */
	private String getCxxClassName (Class<?> c) {
		final String pn = primitiveTypes.get(c);
		if (pn != null) return pn;
		if (ClassHelper.isFancyClass(c)) {
			// The Java prefix keeps these two apart from Fancy::Exception, which the generated
			// reflection and enum code throws for its own errors.
			if (c == Exception.class || c == RuntimeException.class) {
				return "Fancy::Java" + c.getSimpleName();
			} else {
				return "Fancy::" + c.getSimpleName();
			}
		} else if (c.isArray()) {
			if (c.getComponentType().isPrimitive()) {
				return "Fancy::ArrayObject<" + getCxxClassName(c.getComponentType()) + "> ";
			} else {
				return "Fancy::ObjectArray<" + getCxxClassName(c.getComponentType()) + "> ";
			}
		}
		if (targetNamespace == null) {
			return c.getName().replace(".","::");
		} else {
			return targetNamespace.replace(".","::") + "::" + c.getSimpleName();
		}
	}
	
	/**
	 * Reads the static value through reflection with a null receiver and writes it as a C++
	 * literal. byte, short and long are wrapped in INTn_C macros and float gets an f suffix; for
	 * example, long 5 becomes INT64_C(5). A char outside printable ASCII 32..126, a quote or a
	 * backslash becomes a hex escape, e.g. L'\xa' for newline. Any other type throws.
	 */
	private String formatPrimitiveConstant (Field f) throws IllegalArgumentException, IllegalAccessException {
		if (f.getType() == boolean.class) {
			if (f.getBoolean(null))
				return "true";
			else
				return "false";
		} else if (f.getType() == byte.class) {
			return "INT8_C(" + f.getByte(null) + ")";
		} else if (f.getType() == short.class) {
			return "INT16_C(" + f.getShort(null) + ")";
		} else if (f.getType() == int.class) {
			return Integer.toString(f.getInt(null));
		} else if (f.getType() == long.class) {
			return "INT64_C(" + f.getLong(null) + ")";
		} else if (f.getType() == float.class) {
			// Float.toString output plus the f suffix; for example 1.5 gives 1.5f.
			return f.getFloat(null) + "f";
		} else if (f.getType() == double.class) {
			return Double.toString(f.getDouble(null));
		} else if (f.getType() == char.class) {
			final char c = f.getChar(null);
			// Example: the char A gives L'A'; a single quote or backslash is written in hex, since
			// it would otherwise end or escape the literal.
			return c >= 32 && c <= 126 && c != '\'' && c != '\\' ? "L'" + c + "'" : String.format(Locale.ENGLISH, "L'\\x%x'", (int) c);
		}
		throw new IllegalArgumentException("Unsupported constant type [" + f.getType() + "].");
	}
	
	/**
	 * C++ lets a static const member be initialized in the class only for integral types, so float
	 * and double constants get their value in the .cpp file.
	 */
	private static boolean isInitializedInClass (Class<?> type) {
		return type != float.class && type != double.class;
	}

	/**
	 * Only public static final fields are handled. Primitives become static consts initialized in
	 * the class, except float and double, which C++ lets only the .cpp file initialize. Strings are
	 * only declared here, with their value quoted in the doc comment, and are defined in the .cpp
	 * file. A blank line follows only if something was written.
	 */
	private void propagatePrimitiveFinalFieldDeclarations (List<String> sList, ClassInfo classInfo) throws IllegalArgumentException, IllegalAccessException, UnsupportedEncodingException {
		int count = 0;
		
		for (FieldInfo f : classInfo.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) || !Modifier.isFinal(f.getModifiers()) || !Modifier.isPublic(f.getModifiers())) 
				continue;
			if (f.getType().isPrimitive()) {
				printJavaDoc(sList, 2, f.getJavaDoc());
				sList.add ("  static const " + getCxxClassName(f.getType()) + " " + f.getName() + (isInitializedInClass(f.getType()) ? "=" + formatPrimitiveConstant(f.getField()) : "") + ";");
				++count;
			} else if (f.getType() == String.class) {
				// The doc text gets a star-only separator and then a value line with the quoted
				// string; an absent Javadoc leaves just the value line. printJavaDoc(String)
				// writes these lines without adding stars of its own.
				final String javadoc = f.getJavaDoc().map(d -> d.toText() + "*\n").orElse("") + "* value: " + quoteCString(f.getField().get(null).toString()) + "\n";
				printJavaDoc(sList, 2, javadoc);
				sList.add("  static const char *" + f.getName() + ";");
				++count;
			}
		}
		
		if (count > 0)
			sList.add("");
	}
	
	/**
	 * This must use the same filter as the declarations. Primitives get a definition without an
	 * initializer, since the value is already in the header; float and double get their value
	 * here. Strings get their quoted value here.
	 */
	private void propagatePrimitiveFinalFieldDefinitions (List<String> sList, ClassInfo classInfo) throws IllegalArgumentException, IllegalAccessException, UnsupportedEncodingException {
		int count = 0;
		
		for (FieldInfo f : classInfo.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) || !Modifier.isFinal(f.getModifiers()) || !Modifier.isPublic(f.getModifiers())) 
				continue;
			if (f.getType().isPrimitive()) {
				sList.add ("const " + getCxxClassName(f.getType()) + " " + classInfo.getSimpleName() + "::" + f.getName() + (isInitializedInClass(f.getType()) ? "" : "=" + formatPrimitiveConstant(f.getField())) + ";");
				++count;
			} else if (f.getType() == String.class) {
				sList.add ("const char *" + classInfo.getSimpleName() + "::" + f.getName() + "=" + quoteCString(f.getField().get(null).toString()) + ";");
				++count;
			}
		}
		
		if (count > 0)
			sList.add("");
	}

	/**
	 * Writes depth closing braces on one line, matching the count writeNamespace returned; a depth
	 * of 0 writes an empty line.
	 */
	private static void closeNamespaces (List<String> sList, int depth) {
		final char [] buf = new char[depth];
		Arrays.fill(buf,'}');
		sList.add(new String(buf));
	}
	
	/**
	 * Generates a serializable C++ class for a Java class: a header with declarations, then a .cpp
	 * with constructors, serial identity, field serialization and accessors. Only non-static,
	 * non-transient fields count as data. That filter is repeated in each loop below, and the
	 * loops must agree, since the header declares what the .cpp defines. A class whose direct
	 * superclass is Object derives from Fancy::Serializable, otherwise from the generated C++
	 * superclass.
	 */
	private void processPOJOClass (ClassInfo c) throws IllegalAccessException, IOException {
		final boolean hasSuper = c.getSuperclass() != Object.class;
		final File cxxFile = getCxxFile(c.getClazz());
		final File headerFile = getHeaderFile(c.getClazz());
		// Guard macro built from the header name; for example a_b_Foo.h becomes A_B_FOO_H.
		final String defn = headerFile.getName().toUpperCase(Locale.ENGLISH).replace('.','_');
		List<String> sList = new ArrayList<String>();
		getLog().info("Writing header of POJO class [" + c.getName() + "] to [" + headerFile + "].");
		
		sList.add("");
		sList.add("#ifndef " + defn);
		sList.add("#define " + defn + " 1");
		sList.add("");
		
		if (abiInclude != null) {
			sList.add("#include <" + abiInclude + ">");
		}
		if (hasSuper) {
			// The superclass header comes from getInclude, which gives the generated header name
			// unless the superclass is a known Fancy type.
			sList.add("#include <" + getInclude(c.getSuperclass()) + ">");
		} else {
			sList.add("#include <fancyserializable.h>");
		}
		
		final SortedMap<String,SortedSet<String>> fwdDeclsByNamespace = new TreeMap<String, SortedSet<String>>();
		// fieldCount later decides whether writeFields and readFields are declared and defined for
		// this class at all.
		int fieldCount = 0;
		for (FieldInfo f : c.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) 
				continue;
			++fieldCount;
			addFwdDecl (fwdDeclsByNamespace,f.getType());
		}
		sList.add("");
		for (MethodInfo m : c.getDeclaredMethods()) {
			if (!isVisitorAccept(m)) continue;
			addFwdDecl (fwdDeclsByNamespace,m.getParameterTypes()[0]);
		}
		// Forward declarations let the header name field and visitor types without including their
		// headers; each namespace gets its own block, opened and closed again before the class
		// itself.
		for (Map.Entry<String, SortedSet<String>> fwdDecl : fwdDeclsByNamespace.entrySet()) {
			int n = writeNamespace(sList, fwdDecl.getKey());
			for (String decl : fwdDecl.getValue()) {
				sList.add (decl + ";");
			}
			closeNamespaces (sList,n);
			sList.add("");
		}
		
		sList.add("");
		final String clsDecl;
		if (abiTag != null)
			clsDecl = abiTag + " " + c.getSimpleName();
		else 
			clsDecl = c.getSimpleName();
		
		int namespaceDepth = writeNamespace(sList, c.getClazz());
		
		printJavaDoc(sList, 0, c.getJavaDoc());

		if (hasSuper) {
			sList.add("class " + clsDecl + " : public " + getCxxClassName(c.getSuperclass()) + " {");
		} else {
			// Virtual inheritance from Fancy::Serializable, so a class that reaches it through
			// several bases shares one Serializable part.
			sList.add("class " + clsDecl + " : virtual public Fancy::Serializable {");
		}
		// The constructor and destructor are protected, so instances are made through newInstance
		// or newSerializableInstance, and both exist only for concrete classes.
		sList.add("protected:");
		sList.add("  " + c.getSimpleName() + "();");
		sList.add("  virtual ~" + c.getSimpleName() + "();");
		sList.add("");
		sList.add("public:");
		sList.add("  typedef Fancy::ObjPtr<" + c.getSimpleName() + "> ptr_t;");
		if (!Modifier.isAbstract(c.getModifiers())) {
			sList.add("  static ptr_t newInstance();");
		}
		sList.add("");
		
		propagatePrimitiveFinalFieldDeclarations(sList,c);
		
		sList.add("  // implementation of Fancy::Serializable");
		if (!Modifier.isAbstract(c.getModifiers())) {
			sList.add("  static Fancy::Serializable::ptr_t newSerializableInstance();");
		}
		sList.add("  static int64_t getSerialVersionUID_s();");
		sList.add("  static const char *getSerialID_s();");
		sList.add("  int64_t getSerialVersionUID() const;");
		sList.add("  const char *getSerialID() const;");
		if (hasSuper) {
			sList.add("  static const char *getSuperSerialID_s();");
			sList.add("  const char *getSuperSerialID() const;");
		}
		// When the class adds no fields but has a superclass, writeFields and readFields are not
		// declared here and the superclass versions apply.
		if (fieldCount > 0 || !hasSuper) {
			sList.add("  void writeFields(const Fancy::ObjPtr<Fancy::Serializer> &serializer) const;");
			sList.add("  Fancy::Serializable::ptr_t readFields(const Fancy::ObjPtr<Fancy::Serializer> &serializer, int64_t serialVersionUID);");
		}
		sList.add("");
		
		for (FieldInfo f : c.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) 
				continue;
			
			// Getter names come from PropertyHelper, with a separate rule for boolean fields; the
			// .cpp loop below must compute the same names.
			final String getter = 
				f.getType() == boolean.class 
				? PropertyHelper.getBooleanGetterName(f.getName())
				: PropertyHelper.getGetterName(f.getName());
			final String setter = PropertyHelper.getSetterName(f.getName());

			// A getter or setter that cannot be looked up only costs its doc comment: any
			// Throwable is dropped and the empty Optional stays.
			Optional<Javadoc> getterJavaDoc = Optional.empty();
			try {
				getterJavaDoc = c.getGetterMethod(f).getJavaDoc();
			} catch (Throwable th) {}
			Optional<Javadoc> setterJavaDoc = Optional.empty();
			try {
				setterJavaDoc = c.getSetterMethod(f).getJavaDoc();
			} catch (Throwable th) {}
			
			printJavaDoc(sList, 2, setterJavaDoc);
			sList.add("  void "  + setter + "(" + getArgPfx(f.getType()) + f.getName() + ");");
			printJavaDoc(sList, 2, getterJavaDoc);
			sList.add("  " + getRetVal(f.getType()) + getter + "() const;");
		}
		
		for (MethodInfo m : c.getDeclaredMethods()) {
			if (!isVisitorAccept(m)) continue;
			// An abstract accept becomes pure virtual, so no body is generated for it in the .cpp.
			if (Modifier.isAbstract(m.getModifiers())) {
				sList.add("  virtual void accept(" + getArgPfx(m.getParameterTypes()[0]) + "v) = 0;");
			} else {
				sList.add("  void accept(" + getArgPfx(m.getParameterTypes()[0]) + "v);");
			}
		}

		sList.add("private:");
		for (FieldInfo f : c.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) 
				continue;
			
			printJavaDoc(sList, 2, f.getJavaDoc());
			if (f.getType().isArray()) {
				if (f.getType().getComponentType().isPrimitive()) {
					sList.add("  Fancy::ObjPtr<Fancy::ArrayObject<" + getCxxClassName (f.getType().getComponentType()) + "> > " + f.getName() + ";");
				} else {
					sList.add("  Fancy::ObjPtr<Fancy::ObjectArray<" + getCxxClassName (f.getType().getComponentType()) + "> > " + f.getName() + ";");
				}
			} else if (f.getType().isPrimitive()) {
				sList.add("  " + getCxxClassName(f.getType()) + " " + f.getName() + ";");
			} else {
				sList.add("  Fancy::ObjPtr<" + getCxxClassName(f.getType()) + "> " + f.getName() + ";");
			}
		}
		
		sList.add("};");
		
		closeNamespaces(sList, namespaceDepth);
		sList.add("");
		// The explicit ObjPtr instantiation for this class carries the abiTag text and sits inside
		// namespace Fancy, after the class namespaces are closed.
		if (abiTag != null) {
			sList.add ("namespace Fancy {");
			sList.add ("  template class " + abiTag + " ObjPtr<" + getCxxClassName(c.getClazz()) + ">;");
			sList.add ("}");
		}
		sList.add("#endif // " + defn);
		// The header is complete; checkAndPrint receives the lines with the target file, the
		// generator string and the language.
		CheckAndPrintHelper.checkAndPrint(getLog(), sList, headerFile, generator, ProgrammingLanguage.CXX);
		
		getLog().info("Writing implementation of POJO class [" + c.getName() + "] to [" + cxxFile + "].");
		
		sList = new ArrayList<String>();
		
		final SortedSet<String> includes = new TreeSet<String>();
		// Fields keyed by name in a TreeMap. writeFields and readFields both iterate this map, so
		// fields are serialized in alphabetical order rather than declaration order, and both
		// sides agree.
		final SortedMap<String,FieldInfo> fieldNames = new TreeMap<String, FieldInfo>();
		includes.add("fancyserializer.h");
		addInclude (includes,c.getClazz());
		for (FieldInfo f : c.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) 
				continue;
			fieldNames.put(f.getName(),f);
			if (f.getType().isArray()) {
				if (f.getType().getComponentType().isPrimitive()) {
					// Primitive arrays need fancyarray.h; object arrays need fancylist.h plus
					// their component's header.
					includes.add("fancyarray.h");
				} else {
					includes.add("fancylist.h");
					addInclude (includes,f.getType().getComponentType());
				}
			} else {
				addInclude (includes, f.getType());
				// Generic parameters of a field such as List<Foo> need their headers too.
				for (int i = 0; i < f.getGenericParameterCount(); ++i) {
					addInclude (includes, f.getGenericParameter(i));
				}
			}
		}
		// Maps a field name to the old serial version ids whose streams lack that field;
		// readFields skips reading the field for those ids.
		final Map<String,List<Long>> fieldExclusionsByOSVUID = new HashMap<String,List<Long>>(fieldNames.size());

		// Maps an old serial version id to the superclass serial version id that went with it;
		// stays null unless an annotation sets superSerialVersionUID.
		Map<Long,Long> superSVUIDs = null;
		final OldSerialVersionUID osvuid = c.getClazz().getAnnotation(OldSerialVersionUID.class);
		if (osvuid != null) {
			final String superId = osvuid.superSerialVersionUID();
			if (superId != null && !superId.isEmpty()) {
				if (superSVUIDs == null) {
					superSVUIDs = new HashMap<Long,Long>();
				}
				// Long.valueOf throws NumberFormatException on a non-numeric
				// superSerialVersionUID, which execute turns into a MojoExecutionException for
				// this class. A repeated id keeps the last value put.
				superSVUIDs.put(osvuid.id(), Long.valueOf(superId));
			}
			for (String field : osvuid.skipFields()) {
				List<Long> ids = fieldExclusionsByOSVUID.get(field);
				if (ids == null) {
					ids = new ArrayList<Long>();
					fieldExclusionsByOSVUID.put(field, ids);
				}
				ids.add(Long.valueOf(osvuid.id()));
			}
		}

		// The container annotation is read as well, so ids from a single annotation and from the
		// container merge into the same two maps.
		final OldSerialVersionUIDs osvuids = c.getClazz().getAnnotation(OldSerialVersionUIDs.class);
		if (osvuids != null) {
			for (OldSerialVersionUID osvuidEntry : osvuids.value()) {
				final String superId = osvuidEntry.superSerialVersionUID();
				if (superId != null && !superId.isEmpty()) {
					if (superSVUIDs == null) {
						superSVUIDs = new HashMap<Long,Long>();
					}
					superSVUIDs.put(osvuidEntry.id(), Long.valueOf(superId));
				}
				for (String field : osvuidEntry.skipFields()) {
					List<Long> ids = fieldExclusionsByOSVUID.get(field);
					if (ids == null) {
						ids = new ArrayList<Long>();
						fieldExclusionsByOSVUID.put(field, ids);
					}
					ids.add(Long.valueOf(osvuidEntry.id()));
				}
			}
		}

		for (MethodInfo m : c.getDeclaredMethods()) {
			if (!isVisitorAccept(m)) continue;
			addInclude(includes, m.getParameterTypes()[0]);
		}
		for (String include : includes) {
			sList.add("#include <" + include + ">");
		}
		sList.add("");
		namespaceDepth = writeNamespace(sList, c.getClazz());
		
		// The default constructor zeroes every primitive field in an initializer list and leaves
		// object fields to ObjPtr's own constructor. Example: fields int a, String s and long b
		// give :a(0),b(0), in declaration order.
		sList.add(c.getSimpleName() + "::" + c.getSimpleName() + "()");
		int nfields = 0;
		StringBuilder builder = new StringBuilder();
		for (FieldInfo f : c.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) 
				continue;
			if (f.getType().isPrimitive()) {
				builder.append(nfields > 0 ? "," : " :");
				builder.append(f.getName()+"(0)");
				++nfields;
			}
		}
		if (nfields > 0) sList.add(builder.toString());
		sList.add("{}");
		sList.add("");
		sList.add(c.getSimpleName() + "::~" + c.getSimpleName() + "()");
		sList.add("{}");
		sList.add("");
		if (!Modifier.isAbstract(c.getModifiers())) {
			sList.add(c.getSimpleName() + "::ptr_t " + c.getSimpleName() + "::newInstance() {");
			sList.add("  return new " + c.getSimpleName() + "();");
			sList.add("}");
			sList.add("");
			sList.add("Fancy::Serializable::ptr_t " + c.getSimpleName() + "::newSerializableInstance() {");
			sList.add("  return new " + c.getSimpleName() + "();");
			sList.add("}");
			sList.add("");
		}
		sList.add("int64_t " + c.getSimpleName() + "::getSerialVersionUID_s() {");
		// The serial version UID comes from ClassHelper.fetchSerialVerionUID and is wrapped in
		// INT64_C so it becomes a 64-bit literal.
		sList.add("  return INT64_C(" + ClassHelper.fetchSerialVerionUID(c.getClazz()) + ");");
		sList.add("}");
		sList.add("");
		sList.add("const char *" + c.getSimpleName() + "::getSerialID_s() {");
		// The serial ID is the class name as ClassInfo reports it, written between quotes without
		// escaping.
		sList.add("  return \"" + c.getName() + "\";");
		sList.add("}");
		sList.add("");
		sList.add("int64_t " + c.getSimpleName() + "::getSerialVersionUID() const {");
		sList.add("  return " + c.getSimpleName() + "::getSerialVersionUID_s();");
		sList.add("}");
		sList.add("");
		sList.add("const char *" + c.getSimpleName() + "::getSerialID() const {");
		sList.add("  return " + c.getSimpleName() + "::getSerialID_s();");
		sList.add("}");
		// Both super serial ID getters forward to the superclass's static getSerialID_s.
		if (hasSuper) {
			sList.add("const char *" + c.getSimpleName() + "::getSuperSerialID_s() {");
			sList.add("  return " + getCxxClassName(c.getSuperclass()) + "::getSerialID_s();");
			sList.add("}");
			sList.add("const char *" + c.getSimpleName() + "::getSuperSerialID() const {");
			sList.add("  return " + getCxxClassName(c.getSuperclass()) + "::getSerialID_s();");
			sList.add("}");
		}
		sList.add("");
		// Out-of-class definitions for the constants declared in the header, using the same field
		// filter.
		propagatePrimitiveFinalFieldDefinitions(sList,c);
		if (fieldCount > 0 || !hasSuper) {
			sList.add("void " + c.getSimpleName() + "::writeFields(const Fancy::ObjPtr<Fancy::Serializer> &serializer) const {");
			for (Map.Entry<String,FieldInfo> f : fieldNames.entrySet()) {
				String wfn = primitiveWriteFns.get(f.getValue().getType());
				if (wfn == null) wfn = "writeObject";
				// Worked example for an int field x with fancybaseAbi 0: #if defined FANCYLIBS_ABI
				// && FANCYLIBS_ABI >= 3, then serializer->writeInt("x",this->x);, then #else, then
				// serializer->writeInt(this->x);, then #endif. With 3 or more only the named call
				// is written; with 1 or 2 only the unnamed one.
				if (fancybaseAbi <= 0) sList.add("#if defined FANCYLIBS_ABI && FANCYLIBS_ABI >= 3");	
				if (fancybaseAbi <= 0 || fancybaseAbi >= 3)
					sList.add("  serializer->" + wfn + "(" + quoteCString(f.getKey()) + ",this->" + f.getKey() + ");");
				if (fancybaseAbi <= 0) sList.add("#else");
				if (fancybaseAbi <= 2) sList.add("  serializer->" + wfn + "(this->" + f.getKey() + ");");
				if (fancybaseAbi <= 0) sList.add("#endif");
			}
			if (hasSuper) 
				sList.add("  " + getCxxClassName(c.getSuperclass()) + "::writeFields(serializer);");
			sList.add("}");
			sList.add("");
			sList.add("Fancy::Serializable::ptr_t " + c.getSimpleName() + "::readFields(const Fancy::ObjPtr<Fancy::Serializer> &serializer, int64_t serialVersionUID) {");
			if (fancybaseAbi <= 0) sList.add("#if defined FANCYLIBS_ABI && FANCYLIBS_ABI >= 3");	
			if (fancybaseAbi <= 0 || fancybaseAbi >= 3) {
				// Named-ABI reader: each field is read by name, and object reads also pass the
				// expected serial ID of the element, key or value type.
				for (Map.Entry<String,FieldInfo> f : fieldNames.entrySet()) {
					final List<Long> exclusions = fieldExclusionsByOSVUID.get(f.getKey());
					// A field with exclusions is read only when the stream's serialVersionUID
					// matches none of them. Example: excluded ids 7 and 9 give if
					// (serialVersionUID != INT64_C(7) && serialVersionUID != INT64_C(9)  ) {,
					// closed after the read.
					if (exclusions != null) {
						builder = new StringBuilder();
						builder.append("  if (");
						for (int i=0;i<exclusions.size();++i) {
							Long id = exclusions.get(i);
							if (i > 0) builder.append(" && ");
							builder.append("serialVersionUID != INT64_C(" + id + ")");
						}
						builder.append ("  ) {");
						sList.add(builder.toString());
					}

					// classes whose serial IDs are passed to the reader, if any
					Class<?> elementClass = null;
					Class<?> valueClass = null;
					String readFn;
					// Chooses the reader. Primitive arrays use their typed reader, and object
					// arrays use readObjectArray with the component as element. List and Map use
					// their object readers, with the generic parameters as element and value.
					// Other primitives use their typed reader, and anything left uses readObject
					// with the field type itself.
					if (f.getValue().getType().isArray()) {
						readFn = primitiveArrayReadFns.get(f.getValue().getType().getComponentType());
						if (readFn == null) {
							readFn = "readObjectArray";
							elementClass = f.getValue().getType().getComponentType();
						}
					} else {
						if (f.getValue().getType().equals(List.class)) {
							readFn = "readObjectList";
							elementClass = f.getValue().getGenericParameter(0);
						} else if (f.getValue().getType().equals(Map.class)) {
							readFn = "readObjectMap";
							elementClass = f.getValue().getGenericParameter(0);
							valueClass = f.getValue().getGenericParameter(1);
						} else {
							// FIXME Support for Set!
							readFn = primitiveReadFns.get (f.getValue().getType());
						}
						if (readFn == null) {						
							readFn = "readObject";
							elementClass = f.getValue().getType();
						}
					}
					
					builder = new StringBuilder();
					builder.append("  this->" + f.getKey() + " = serializer->" + readFn + "(" + quoteCString(f.getKey()));
					if (elementClass != null) {
						builder.append(",");
						// An element or key typed as Object is passed as NULL in place of a serial
						// ID.
						if (elementClass.equals(Object.class)) {
							builder.append("NULL");
						} else {
							// Otherwise the expected serial ID comes from the static getSerialID_s
							// of the generated or Fancy class.
							builder.append(getCxxClassName (elementClass));
							builder.append("::getSerialID_s()");
						}
					}
					if (valueClass != null) {
						builder.append(",");
						if (valueClass.equals(Object.class)) {
							builder.append("NULL");
						} else {
							builder.append(getCxxClassName (valueClass));
							builder.append("::getSerialID_s()");
						}
					}
					builder.append(");");
					sList.add(builder.toString());

					if (exclusions != null) {
						sList.add("  }");
					}
				}
			}
			if (fancybaseAbi <= 0) sList.add("#else");
			// Older unnamed reader: only primitives get typed readers, and everything else,
			// primitive arrays and collections included, uses readObject with no arguments.
			// Exclusions are applied the same way.
			if (fancybaseAbi <= 2) {
				for (Map.Entry<String,FieldInfo> f : fieldNames.entrySet()) {
					final List<Long> exclusions = fieldExclusionsByOSVUID.get(f.getKey());
					if (exclusions != null) {
						builder = new StringBuilder();
						builder.append("  if (");
						for (int i=0;i<exclusions.size();++i) {
							Long id = exclusions.get(i);
							if (i > 0) builder.append(" && ");
							builder.append("serialVersionUID != INT64_C(" + id + ")");
						}
						builder.append ("  ) {");
						sList.add(builder.toString());
					}

					final String readFn;
					readFn = primitiveReadFns.get(f.getValue().getType());
					sList.add("  this->" + f.getKey() + " = serializer->" + (readFn == null ? "readObject" : readFn) + "();");

					if (exclusions != null) {
						sList.add("  }");
					}
				}
			}
			if (fancybaseAbi <= 0) sList.add("#endif");
			// Before delegating, the superclass version that matches the stream being read is
			// chosen.
			if (hasSuper) {
				sList.add("  int64_t superId;");
				// Example: an annotation with id 3 and superSerialVersionUID 5, with superclass
				// Base, gives if (serialVersionUID == INT64_C(3)) { superId = INT64_C(5); } else {
				// superId = Base::getSerialVersionUID_s(); }. Branch order follows HashMap
				// iteration, which does not matter because each condition tests a distinct id.
				if (superSVUIDs != null) {
					boolean first = true;
					for (Map.Entry<Long, Long> superEntry : superSVUIDs.entrySet()) {
						if (first)
							sList.add("  if (serialVersionUID == INT64_C(" + superEntry.getKey() + ")) {");
						else 
							sList.add("  else if (serialVersionUID == INT64_C(" + superEntry.getKey() + ")) {");
						sList.add("    superId = INT64_C(" + superEntry.getValue() + ");");
						sList.add("  }");
						first = false;
					}
					sList.add("  else {");
				}
				sList.add("  superId = " + getCxxClassName(c.getSuperclass()) + "::getSerialVersionUID_s();");
				if (superSVUIDs != null) {
					sList.add("  }");
				}
				// The superclass's readFields result is returned, so the chain ends in whatever
				// the root class returns.
				sList.add("  return " + getCxxClassName(c.getSuperclass()) + "::readFields(serializer,superId);");
			} else {
				// The root of the chain returns an empty pointer.
				sList.add("  return Fancy::Serializable::ptr_t();");
			}
			sList.add("}");
			sList.add("");
		}
		
		// Accessor bodies use the same field filter and name rules as the header declarations; the
		// setter parameter is named v here, and C++ allows it to differ from the name in the
		// header.
		for (FieldInfo f : c.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) 
				continue;
			
			final String getter = 
				f.getType() == boolean.class 
				? PropertyHelper.getBooleanGetterName(f.getName())
				: PropertyHelper.getGetterName(f.getName());
			final String setter = PropertyHelper.getSetterName(f.getName());
			sList.add(getRetVal(f.getType()) + c.getSimpleName() + "::" + getter + "() const {");
			sList.add("  return this->" + f.getName() + ";");
			sList.add("}");
			sList.add("");
			sList.add("void "  + c.getSimpleName() + "::" + setter + "(" + getArgPfx(f.getType()) + "v) {");
			sList.add("  this->" + f.getName() + " = v;");
			sList.add("}");
			sList.add("");
		}
		
		for (MethodInfo m : c.getDeclaredMethods()) {
			if (!isVisitorAccept(m)) continue;
			if (Modifier.isAbstract(m.getModifiers())) continue;
			// The body passes this, wrapped in an ObjPtr of this class, to the visitor's visit.
			sList.add("void " + c.getSimpleName() + "::accept(" + getArgPfx(m.getParameterTypes()[0]) + "v) {");
			sList.add("  Fancy::ObjPtr<" + c.getSimpleName() + "> this_p(this);");
			sList.add("  v->visit(this_p);");
			sList.add("}");
			sList.add("");
		}
		closeNamespaces(sList, namespaceDepth);

		CheckAndPrintHelper.checkAndPrint(getLog(), sList, cxxFile, generator, ProgrammingLanguage.CXX);
	}
	
	/**
	 * Generates a C++ abstract class for a Java interface, with one pure virtual member per public
	 * declared method. When remote is true, the .cpp also gets a hidden proxy class that turns
	 * each call into invokeMethod on a Fancy::ReflectionTarget. It also gets a hidden reflection
	 * target that dispatches invokeMethod by name to a real implementation, plus the static
	 * factories that create both.
	 */
	private void processInterface (ClassInfo c, boolean remote) throws IllegalAccessException, IOException {
		// Super interfaces take the place of a superclass; with none, the class derives from
		// Fancy::Object.
		final boolean hasSuper = c.getInterfaces() != null && c.getInterfaces().length > 0;
		final File cxxFile = getCxxFile(c.getClazz());
		final File headerFile = getHeaderFile(c.getClazz());
		final String defn = headerFile.getName().toUpperCase(Locale.ENGLISH).replace('.','_');
		List<String> sList = new ArrayList<String>();
		
		getLog().info("Writing header of interface [" + c.getName() + "] to [" + headerFile + "].");
		
		sList.add("#ifndef " + defn);
		sList.add("#define " + defn + " 1");
		sList.add("");
		
		if (abiInclude != null) {
			sList.add("#include <" + abiInclude + ">");
		}
		
		if (hasSuper) {
			// Each super interface's header is included, and each becomes a virtual base below.
			for (Class<?> si : c.getInterfaces()) {
				sList.add("#include <" + getInclude (si) + ">");
			}
		} else {
			sList.add("#include <fancyobject.h>");
		}
		sList.add("");

		final SortedMap<String,SortedSet<String>> fwdDeclsByNamespace = new TreeMap<String, SortedSet<String>>();
		if (remote) {
			addFwdDecl(fwdDeclsByNamespace, "Fancy", "class ReflectionTarget");
		}
		// Forward declarations cover the parameter and return types of the public declared
		// methods.
		for (MethodInfo m : c.getDeclaredMethods()) {
			if (!Modifier.isPublic(m.getModifiers())) continue;
			for (Class<?> pc : m.getParameterTypes()) {
				addFwdDecl(fwdDeclsByNamespace, pc);
			}
			addFwdDecl(fwdDeclsByNamespace, m.getReturnType());
		}
		for (Map.Entry<String, SortedSet<String>> fwdDecl : fwdDeclsByNamespace.entrySet()) {
			int n = writeNamespace(sList, fwdDecl.getKey());
			for (String decl : fwdDecl.getValue()) {
				sList.add (decl + ";");
			}
			closeNamespaces (sList,n);
		}
		
		sList.add("");
		final String clsDecl;
		if (abiTag != null)
			clsDecl = abiTag + " " + c.getSimpleName();
		else 
			clsDecl = c.getSimpleName();
		
		int namespaceDepth = writeNamespace(sList, c.getClazz());

		printJavaDoc(sList, 0, c.getJavaDoc());
		// Example: interface Foo extending A and B gives class Foo: virtual public A, virtual
		// public B {, with the names from getCxxClassName. Virtual bases keep a single
		// Fancy::Object part when interfaces share ancestors.
		if (hasSuper) {
			StringBuilder builder = new StringBuilder();
			builder.append("class " + clsDecl);
			for (int i = 0;i<c.getInterfaces().length;++i) {
				builder.append(i > 0 ? ", " : ": ");
				final Class<?> si = c.getInterfaces()[i];
				builder.append("virtual public " + getCxxClassName(si));
			}
			builder.append(" {");
			sList.add(builder.toString());
		} else {
			sList.add("class " + clsDecl + " : virtual public Fancy::Object {");
		}
		
		sList.add("protected:");
		sList.add("  " + c.getSimpleName() + "();");
		sList.add("  virtual ~" + c.getSimpleName() + "();");
		sList.add("");
		sList.add("public:");
		sList.add("  typedef Fancy::ObjPtr<" + c.getSimpleName() + "> ptr_t;");
		sList.add("");
		
		propagatePrimitiveFinalFieldDeclarations(sList,c);
		
		// newProxyInstance and newProxyObject wrap a ReflectionTarget in the generated proxy;
		// reflect and reflectObject wrap an implementation in the generated reflection target.
		if (remote) {
			sList.add("  static ptr_t newProxyInstance(const Fancy::ObjPtr<Fancy::ReflectionTarget> &target);");
			sList.add("  static Fancy::Object::ptr_t newProxyObject(const Fancy::ObjPtr<Fancy::ReflectionTarget> &target);");
			sList.add("  static Fancy::ObjPtr<Fancy::ReflectionTarget> reflect(const ptr_t &impl);");
			sList.add("  static Fancy::ObjPtr<Fancy::ReflectionTarget> reflectObject(const Fancy::Object::ptr_t &obj);");
			sList.add("  static const char *getSerialID_s();");
		}
		
		for (MethodInfo m : c.getDeclaredMethods()) {
			if (!Modifier.isPublic(m.getModifiers())) continue;
			
			printJavaDoc(sList, 2, m.getJavaDoc());
			StringBuilder builder = new StringBuilder();
			builder.append("  virtual " + getRetVal(m.getReturnType()) + m.getName() + "(");
			final Class<?>[] pt = m.getParameterTypes();
			for (int i=0;i<pt.length;++i) {
				if (i > 0) builder.append(", ");
				// Parameter names come from MethodInfo.getParameterName, so the declaration
				// carries the Java parameter names.
				builder.append(getArgPfx(pt[i]) + m.getParameterName(i));
			}
			builder.append(") = 0;");
			sList.add(builder.toString());
		}
		sList.add("};");
		
		closeNamespaces(sList, namespaceDepth);
		
		if (abiTag != null) {
			sList.add ("namespace Fancy {");
			sList.add ("  template class " + abiTag + " ObjPtr<" + getCxxClassName(c.getClazz()) + ">;");
			sList.add ("}");
		}
		sList.add("#endif // " + defn);
		
		CheckAndPrintHelper.checkAndPrint(getLog(), sList, headerFile, generator, ProgrammingLanguage.CXX);		
		
		getLog().info("Writing implementation of interface [" + c.getName() + "] to [" + cxxFile + "].");
		
		sList = new ArrayList<String>();

		final SortedSet<String> includes = new TreeSet<String>();
		addInclude (includes, c.getClazz());

		final List<MethodInfo> allInterfaceMethods = new ArrayList<MethodInfo>();
		// The remote .cpp needs the reflection, boxing, list, exception, log and strcmp headers,
		// plus the headers of every parameter and return type of the gathered methods.
		if (remote) {
			includes.add("fancyreflectiontarget.h");
			includes.add("fancynumbers.h");
			includes.add("fancylist.h");
			includes.add("fancyexception.h");
			includes.add("fancybaselog.h");
			includes.add("string.h");

			// gatherAllInterfaceMethods fills allInterfaceMethods; the proxy, the name table and
			// the dispatch below are all built from this list rather than from the declared
			// methods.
			ClassHelper.gatherAllInterfaceMethods(c,allInterfaceMethods,getLog(),sourceEncoding);
			for (MethodInfo m : allInterfaceMethods) {
				if (!Modifier.isPublic(m.getModifiers())) continue;
				final Class<?>[] pt = m.getParameterTypes();
				for (int i=0;i<pt.length;++i) {
					addInclude (includes,pt[i]);
				}
				addInclude (includes,m.getReturnType());
			}
		}
		for (String include : includes) {
			sList.add("#include <" + include + ">");
		}
		
		sList.add("");
		
		namespaceDepth = writeNamespace(sList, c.getClazz());
		
		sList.add(c.getSimpleName() + "::" + c.getSimpleName() + "()");
		sList.add("{}");
		sList.add("");
		sList.add(c.getSimpleName() + "::~" + c.getSimpleName() + "()");
		sList.add("{}");
		sList.add("");
		
		propagatePrimitiveFinalFieldDefinitions (sList,c);
		
		if (remote) {
			// The proxy subclasses the interface and holds the ReflectionTarget; each public
			// method in the gathered list is overridden with a body that forwards the call by
			// name.
			final String proxyCls = c.getSimpleName() + "__reflection_proxy";
			
			writeHiddenClassHeader(sList);
			sList.add(proxyCls + " : public " + c.getSimpleName() + " {");
			sList.add("  Fancy::ObjPtr<Fancy::ReflectionTarget> target;");
			sList.add("public:");
			sList.add("  " + proxyCls + "(const Fancy::ObjPtr<Fancy::ReflectionTarget> &_target);");
			sList.add("  virtual ~" + proxyCls + "();");
			for (MethodInfo m : allInterfaceMethods) {
				if (!Modifier.isPublic(m.getModifiers())) continue;
				final StringBuilder builder = new StringBuilder();
				builder.append("  " + getRetVal(m.getReturnType()) + m.getName() + "(");
				final Class<?>[] pt = m.getParameterTypes();
				for (int i=0;i<pt.length;++i) {
					if (i > 0) builder.append(", ");
					builder.append(getArgPfx(pt[i]) + m.getParameterName(i));
				}
				builder.append(");");
				sList.add(builder.toString());
			}
			sList.add("};");
			sList.add(proxyCls + "::" + proxyCls + "(const Fancy::ObjPtr<Fancy::ReflectionTarget> &_target)");
			sList.add(" : target(_target) {}");
			sList.add(proxyCls + "::~" + proxyCls + "() {}");
			
			for (MethodInfo m : allInterfaceMethods) {
				if (!Modifier.isPublic(m.getModifiers())) continue;
				StringBuilder builder = new StringBuilder();
				builder.append (getRetVal(m.getReturnType()) + proxyCls + "::" + m.getName() + "(");
				final Class<?>[] pt = m.getParameterTypes();
				for (int i=0;i<pt.length;++i) {
					if (i > 0) builder.append(", ");
					builder.append(getArgPfx(pt[i]) + m.getParameterName(i));
				}
				builder.append (") {");
				sList.add(builder.toString());
				// Arguments travel as an ObjectArray of Fancy objects sized to the parameter
				// count; a method without parameters passes an empty pointer instead of an empty
				// array.
				if (pt.length > 0) {
					sList.add("  Fancy::ObjectArray<Fancy::Object>::ptr_t args = Fancy::ObjectArray<Fancy::Object>::newInstance(" + pt.length + ");");
				} else {
					sList.add("  Fancy::ObjectArray<Fancy::Object>::ptr_t args;");
				}
				for (int i=0;i<pt.length;++i) {
					// Primitives are boxed with primitiveToObjs; object arguments are stored as
					// they are.
					final String pToObj = primitiveToObjs.get(pt[i]);
					if (pToObj == null) {
						sList.add("  args->elem(" + i + ") = " + m.getParameterName(i) + ";");
					} else {
						sList.add("  args->elem(" + i + ") = " + pToObj + "(" + m.getParameterName(i) + ");");
					}
				}
				// A primitive result is unboxed from the returned object, a void method discards
				// the result, and any other method returns invokeMethod's result directly.
				final String pFromObj = primitiveFromObjs.get(m.getReturnType());
				if (pFromObj != null) {
					sList.add("  return " + pFromObj + "(this->target->invokeMethod(\"" + m.getName() + "\",args));");
				} else if (m.getReturnType() == void.class) {
					sList.add("  this->target->invokeMethod(\"" + m.getName() + "\",args);");
				} else {
					sList.add("  return this->target->invokeMethod(\"" + m.getName() + "\",args);");
				}
				sList.add("}");
			}
			
			sList.add(c.getSimpleName() + "::ptr_t " + c.getSimpleName() + "::newProxyInstance(const Fancy::ObjPtr<Fancy::ReflectionTarget> &target) {");
			sList.add("  return new " + proxyCls + "(target);");
			sList.add("}");
			sList.add("Fancy::Object::ptr_t " + c.getSimpleName() + "::newProxyObject(const Fancy::ObjPtr<Fancy::ReflectionTarget> &target) {");
			sList.add("  return new " + proxyCls + "(target);");
			sList.add("}");
			
			// Method names sorted in TreeMap order. The same order fixes the positions in the name
			// table, the case numbers in each switch and the results of getMethodID, so all of
			// them must come from this one map. Methods sharing a name keep only the last one put.
			final SortedMap<String, MethodInfo> sortedMethods = new TreeMap<String, MethodInfo>();
			for (MethodInfo m : allInterfaceMethods) {
				if (!Modifier.isPublic(m.getModifiers())) continue;
				sortedMethods.put(m.getName(), m);
			}
			
			// NULL-terminated table of names; getMethodID searches it and enumMethods returns it.
			sList.add("static const char * const " + c.getSimpleName() + "__methods[] = {");
			for (String mn : sortedMethods.keySet()) {
				sList.add("  \"" + mn + "\",");
			}
			sList.add("  NULL");
			sList.add("};");
			for (String mn : sortedMethods.keySet()) {
				final MethodInfo m = sortedMethods.get(mn);
				// Per method, a NULL-terminated list of Java parameter type names; a List or Map
				// whose generic arguments are known is written with them, for example
				// java.util.List<java.lang.String>.
				sList.add("static const char * const " + c.getSimpleName() + "__" + mn + "__param_types[] = {");
				for (int i=0;i<m.getParameterCount();++i) {
					final Class<?> pt = m.getParameterType(i);
					if (List.class.equals(pt) && m.getGenericParameterCount(i) == 1) {
						sList.add("  \"" + pt.getName() + "<" + m.getGenericParameter(i, 0).getName() + ">\",");
					} else if (Map.class.equals(pt) && m.getGenericParameterCount(i) == 2) {
						sList.add("  \"" + pt.getName() + "<" + m.getGenericParameter(i, 0).getName() + "," + m.getGenericParameter(i, 1).getName() + ">\",");
					} else {
						sList.add("  \"" + pt.getName() + "\",");
					}
				}
				sList.add("  NULL");
				sList.add("};");
			}
			
			final String reflectCls = c.getSimpleName() + "__reflection_target";
			writeHiddenClassHeader(sList);
			sList.add(reflectCls + " : public Fancy::ReflectionTarget {");
			sList.add("  " + c.getSimpleName() + "::ptr_t impl;");
			// generated lookup is a binary search over the sorted method name table
			sList.add("  static int getMethodID(const char *mn) {");
			sList.add("    int i0=0;");
			sList.add("    int i1=" + sortedMethods.size() + ";");
			sList.add("    while (i0<i1) {");
			sList.add("      int i = i0 + (i1-i0)/2;");
			// The search relies on TreeMap order agreeing with strcmp, which holds for names in
			// ASCII; a name not in the table ends at -1, which sends the call to the default case.
			sList.add("      int r =::strcmp(mn," + c.getSimpleName() + "__methods[i]);");
			sList.add("      if (r == 0) return i;");
			sList.add("      if (r < 0) i1=i;");
			sList.add("      else       i0=i+1;");
			sList.add("    }");
			sList.add("    if (i0 < " + sortedMethods.size() + " && 0==::strcmp(mn," + c.getSimpleName() + "__methods[i0])) return i0;");
			sList.add("    return -1;");
			sList.add("  }");
			sList.add("public:");
			sList.add("  " + reflectCls + "(const " + c.getSimpleName() + "::ptr_t &_impl);");
			sList.add("  virtual ~" + reflectCls + "();");
			sList.add("  Fancy::Object::ptr_t invokeMethod(const char *method, const Fancy::ObjectArray<Fancy::Object>::ptr_t &args);");
			sList.add("  const char * const *enumMethods(int *nMethodsReturn) const;");
			sList.add("  const char * const *enumMethodParameterTypes(const char *method, int *nParamsReturn) const;");
			sList.add("  const char *getMethodReturnType(const char *method) const;");
			sList.add("  const char *getSerialID() const;");
			sList.add("};");
			sList.add(reflectCls + "::" + reflectCls + "(const " + c.getSimpleName() + "::ptr_t &_impl)");
			sList.add(" : impl(_impl) {}");
			sList.add(reflectCls + "::~" + reflectCls + "() {}");
			sList.add("const char *" + reflectCls + "::getSerialID() const {");
			sList.add("  return " + c.getSimpleName() + "::getSerialID_s();");
			sList.add("}");
			sList.add("Fancy::Object::ptr_t " + reflectCls + "::invokeMethod(const char *method, const Fancy::ObjectArray<Fancy::Object>::ptr_t &args) {");
			sList.add("  FANCY_OBJ_PTR_CHECK(this->impl);");
			sList.add("  switch(getMethodID(method)) {");
			int methodIndex = 0;
			for (String mn : sortedMethods.keySet()) {
				MethodInfo m = sortedMethods.get(mn);
				Class<?>[] pt = m.getParameterTypes();
				// Example for int add(int a, int b) at index 0: case 0 checks that args holds 2
				// elements, then writes return Fancy::Integer::newInstance(this->impl->add(
				// Fancy::Integer::toInteger(args->elem(0)),
				// Fancy::Integer::toInteger(args->elem(1)) ));. A void method calls impl and then
				// returns an empty Fancy::Object pointer.
				sList.add("  case " + methodIndex + ":");
				// The argument count check is emitted only for methods that take parameters, since
				// only they read from args.
				if (pt.length != 0) {
					sList.add("    if (args.isNull() || args->getSize() != " + pt.length + ")");
					sList.add("      throw Fancy::Exception(FANCYBASE_LOG_APP,LOG_ERR,\"Invalid number of arguments specified in call to " + c.getSimpleName() + "::" + mn + "\");");
				}
				final String pToObj = primitiveToObjs.get(m.getReturnType());
				if (pToObj != null) {
					sList.add("    return " + pToObj + "(this->impl->" + mn + "(");
				} else if (m.getReturnType() == void.class) {
					sList.add("    this->impl->" + mn + "(");
				} else {
					sList.add("    return this->impl->" + mn + "(");
				}
				for (int i=0;i<pt.length;++i) {
					String delim = i < pt.length - 1 ? "," : "";
					final String pFromObj = primitiveFromObjs.get(pt[i]);
					if (pFromObj == null) {
						sList.add("      args->elem(" + i + ")" + delim);							
					} else {
						sList.add("      " + pFromObj + "(args->elem(" + i + "))" + delim);
					}
				}
				if (pToObj == null) {
					sList.add("    );");
				} else {
					sList.add("    ));");
				}
				if (m.getReturnType() == void.class) {
					sList.add("    return Fancy::Object::ptr_t();");
				}
				++methodIndex;
			}
			
			sList.add("  default:");
			sList.add("    throw Fancy::Exception(FANCYBASE_LOG_APP,LOG_ERR,\"Invalid method %s specified in call to interface " + c.getSimpleName() + ".\",method);");
			sList.add("  }");
			sList.add("}");
			sList.add("const char * const *" + reflectCls + "::enumMethods(int *nMethodsReturn) const {");
			// The count excludes the NULL terminator.
			sList.add("  if (nMethodsReturn) *nMethodsReturn=" + sortedMethods.size() + ";");
			sList.add("  return " + c.getSimpleName() + "__methods;");
			sList.add("}");
			sList.add("const char * const *" + reflectCls + "::enumMethodParameterTypes(const char *method, int *nParamsReturn) const {");
			sList.add("  switch(getMethodID(method)) {");
			methodIndex = 0;
			for (String mn : sortedMethods.keySet()) {
				MethodInfo m = sortedMethods.get(mn);
				Class<?>[] pt = m.getParameterTypes();
				sList.add("  case " + methodIndex + ":");
				sList.add("    if (nParamsReturn) *nParamsReturn=" + pt.length + ";");
				sList.add("    return " + c.getSimpleName() + "__" + mn + "__param_types;");
				++methodIndex;
			}
			sList.add("  default:");
			sList.add("    throw Fancy::Exception(FANCYBASE_LOG_APP,LOG_ERR,\"Invalid method %s specified in query of interface " + c.getSimpleName() + ".\",method);");
			sList.add("  }");
			sList.add("}");
			sList.add("const char *" + reflectCls + "::getMethodReturnType(const char *method) const {");
			sList.add("  switch(getMethodID(method)) {");
			methodIndex = 0;
			for (String mn : sortedMethods.keySet()) {
				MethodInfo m = sortedMethods.get(mn);
				sList.add("  case " + methodIndex + ":");
				Class<?> rt = m.getReturnType();
				// Return types are reported as Java type names, with List and Map generic
				// arguments when known, in the same form as the parameter type lists.
				if (List.class.equals(rt) && m.getReturnGenericParameterCount() == 1) {
					sList.add("    return \"" + rt.getName() + "<" + m.getReturnGenericParameter(0).getName() + ">\";");
				} else if (Map.class.equals(rt) && m.getReturnGenericParameterCount() == 2) {
					sList.add("    return \"" + rt.getName() + "<" + m.getReturnGenericParameter(0).getName() + "," + m.getReturnGenericParameter(1).getName() + ">\";");
				} else {
					sList.add("    return \"" + rt.getName() + "\";");
				}
				++methodIndex;
			}
			sList.add("  default:");
			sList.add("    throw Fancy::Exception(FANCYBASE_LOG_APP,LOG_ERR,\"Invalid method %s specified in query of interface " + c.getSimpleName() + ".\",method);");
			sList.add("  }");
			sList.add("}");
			sList.add("Fancy::ObjPtr<Fancy::ReflectionTarget> " + c.getSimpleName() + "::reflect(const " + c.getSimpleName() + "::ptr_t &impl) {");
			sList.add("  return new " + reflectCls + "(impl);");
			sList.add("}");
			sList.add("Fancy::ObjPtr<Fancy::ReflectionTarget> " + c.getSimpleName() + "::reflectObject(const Fancy::Object::ptr_t &obj) {");
			// check_cast converts the generic object to this interface's pointer before it is
			// wrapped.
			sList.add("  " + c.getSimpleName() + "::ptr_t impl = obj.check_cast<" + c.getSimpleName() + ">();");
			sList.add("  return new " + reflectCls + "(impl);");
			sList.add("}");
			sList.add("const char *" + c.getSimpleName() + "::getSerialID_s() {");
			sList.add("  return \"" + c.getName() + "\";");
			sList.add("}");
		}
		closeNamespaces (sList,namespaceDepth);
		CheckAndPrintHelper.checkAndPrint(getLog(), sList, cxxFile, generator, ProgrammingLanguage.CXX);		
	}
	
	/**
	 * Generates a C++ class for a Java enum: a nested enum_t with the constants in declaration
	 * order, so each constant's C++ value is its index, plus one shared instance per constant.
	 * Lookup by value, by name and by the int read during deserialization all return these shared
	 * instances.
	 */
	private void processEnumClass (ClassInfo c) throws IllegalAccessException, IOException {
		final File headerFile = getHeaderFile(c.getClazz());
		final File cxxFile = getCxxFile(c.getClazz());
		final String defn = headerFile.getName().toUpperCase(Locale.ENGLISH).replace('.','_');
		getLog().info("Writing header of enum [" + c.getName() + "] to [" + headerFile + "].");
		List<String> sList = new ArrayList<String>();
		
		sList.add("");
		sList.add("#ifndef " + defn);
		sList.add("#define " + defn + " 1");
		sList.add("");
		
		if (abiInclude != null) {
			sList.add("#include <" + abiInclude + ">");
		}
		sList.add("#include <fancyenum.h>");
		sList.add("#include <string>");
		sList.add("");

		int namespaceDepth = writeNamespace(sList, c.getClazz());
		
		// The constants feed both the header and the .cpp; the code below indexes up to
		// ec.length-1 and reads ec[0], so it needs at least one constant.
		final EnumConstantInfo [] ec = c.getEnumConstants();
		final String clsDecl;
		if (abiTag != null)
			clsDecl = abiTag + " " + c.getSimpleName();
		else 
			clsDecl = c.getSimpleName();
		
		printJavaDoc (sList,0,c.getJavaDoc());
		sList.add("class " + clsDecl + " : virtual public Fancy::Enum {");
		sList.add("public:");
		sList.add("  typedef Fancy::ObjPtr<"+c.getSimpleName()+"> ptr_t;");
		sList.add("  enum enum_t {");
		int i=0;
		// The last constant is written after the loop so it gets no trailing comma; its doc is
		// printed first, like the others.
		for (;i<ec.length-1;++i) {
			if (ec[i].getJavaDoc() != null) {
				printJavaDoc (sList,4,ec[i].getJavaDoc());
			}
			sList.add("    " + ec[i].getConstant() + ",");
		}
		if (ec[i].getJavaDoc() != null) {
			printJavaDoc (sList,4,ec[i].getJavaDoc());
		}
		sList.add("    " + ec[i].getConstant());
		sList.add("  };");
		sList.add("  static ptr_t newInstance(enum_t e);");
		sList.add("  static ptr_t newInstance(const char *s);");
		sList.add("  static ptr_t newInstance(const std::string &s) {");
		sList.add("    return " + c.getSimpleName() + "::newInstance(s.c_str());");
		sList.add("  }");
		sList.add("  static Fancy::Serializable::ptr_t newSerializableInstance();");
		sList.add("  static const char *getSerialID_s();");
		sList.add("  static const char *getSuperSerialID_s();");
		sList.add("  const char *getSerialID() const;");
		sList.add("  const char *getSuperSerialID() const;");
		sList.add("  int32_t getMaxValue() const;");
		sList.add("  std::string toString() const;");
		sList.add("private:");
		sList.add("  " + c.getSimpleName() + "(enum_t e);");
		sList.add("  virtual ~" + c.getSimpleName() + "();");
		sList.add("  Fancy::Serializable::ptr_t resolveRead(int32_t v) const;");
		sList.add("};");
		
		closeNamespaces (sList,namespaceDepth);
		if (abiTag != null) {
			sList.add ("namespace Fancy {");
			sList.add ("  template class " + abiTag + " ObjPtr<" + getCxxClassName(c.getClazz()) + ">;");
			sList.add ("}");
		}
		sList.add("#endif // " + defn);
		
		CheckAndPrintHelper.checkAndPrint(getLog(), sList, headerFile, generator, ProgrammingLanguage.CXX);
		
		getLog().info("Writing implementation of enum [" + c.getName() + "] to [" + cxxFile + "].");
		
		sList = new ArrayList<String>();
		sList.add("");
		sList.add("#include <" + headerFile.getName() + ">");
		sList.add("#include <fancyexception.h>");
		sList.add("#include <fancybaselog.h>");
		sList.add("#include <string.h>");
		sList.add("");
		
		namespaceDepth = writeNamespace(sList, c.getClazz());
		
		sList.add ("");
		sList.add(c.getSimpleName() + "::ptr_t " + c.getSimpleName() + "::newInstance(enum_t e) {");
		// A function-local static array holds one instance per constant and is built on the first
		// call; instances[e] indexes it by the enum value, so e must be a valid constant.
		sList.add("  static const " + c.getSimpleName() + "::ptr_t instances[] = {");
		int j=0;
		for (;j<ec.length-1;++j) {
			sList.add("    " + c.getSimpleName() + "::ptr_t(new " + c.getSimpleName() + "(" + ec[j].getConstant() + ")),");
		}
		sList.add("    " + c.getSimpleName() + "::ptr_t(new " + c.getSimpleName() + "(" + ec[j].getConstant() + "))");
		sList.add("  };");
		sList.add("  return instances[e];");
		sList.add("}");
		sList.add ("");
		
		sList.add("Fancy::Serializable::ptr_t " + c.getSimpleName() + "::newSerializableInstance() {");
		// newSerializableInstance always returns the first constant's shared instance.
		sList.add("  return " + c.getSimpleName() + "::newInstance(" + ec[0].getConstant() + ");");
		sList.add("}");
		sList.add ("");
		
		sList.add("const char *" + c.getSimpleName() + "::getSuperSerialID_s() {");
		sList.add("  return Fancy::Enum::getSerialID_s();");
		sList.add("}");
		sList.add ("");
		
		sList.add("const char *" + c.getSimpleName() + "::getSuperSerialID() const {");
		sList.add("  return Fancy::Enum::getSerialID_s();");
		sList.add("}");
		sList.add ("");
		
		sList.add("const char *" + c.getSimpleName() + "::getSerialID_s() {");
		sList.add("  return \"" + c.getName() + "\";");
		sList.add("}");
		sList.add ("");

		sList.add("const char *" + c.getSimpleName() + "::getSerialID() const {");
		sList.add("  return " + c.getSimpleName() + "::getSerialID_s();");
		sList.add("}");
		sList.add ("");

		sList.add("int32_t " + c.getSimpleName() + "::getMaxValue() const {");
		// Example: three constants give getMaxValue 2, the highest valid index.
		sList.add("  return " + (ec.length-1) + ";");
		sList.add("}");
		sList.add ("");

		// Names in the same order as enum_t, so index i holds the name of constant i; toString and
		// the string lookup rely on that.
		sList.add("static const char * const static_enum_names[] = {");
		int k=0;
		for (;k<ec.length-1;++k) {
			sList.add("    \"" + ec[k].getConstant() + "\",");
		}
		sList.add("    \"" + ec[k].getConstant() + "\"");
		sList.add("};");
		sList.add("std::string " + c.getSimpleName() + "::toString() const {");
		sList.add("  return static_enum_names[this->getValue()];");
		sList.add("}");
		sList.add ("");

		sList.add(c.getSimpleName() + "::ptr_t " + c.getSimpleName() + "::newInstance(const char *s) {");
		// Linear strcmp search over all names; an unknown string throws a Fancy::Exception naming
		// the string and the type.
		sList.add("  for (int32_t i=0;i<" + ec.length + ";++i) {");
		sList.add("    if (strcmp(static_enum_names[i],s)==0)");
		sList.add("      return " + c.getSimpleName() + "::newInstance((enum_t)i);");
		sList.add("  }");
		sList.add("  throw Fancy::Exception(FANCYBASE_LOG_APP,LOG_ERR,\"Invalid enum string [%s] for type [" + c.getSimpleName() + "] specified.\",s);");
		sList.add("}");
		sList.add("");

		sList.add (c.getSimpleName() + "::" + c.getSimpleName() + "(enum_t e) : Fancy::Enum((int32_t)e) {}");
		sList.add ("");
		sList.add (c.getSimpleName() + "::~" + c.getSimpleName() + "() {}");
		sList.add ("");
		// resolveRead maps a value read from a stream to the shared instance by casting it to
		// enum_t and indexing the array.
		sList.add("Fancy::Serializable::ptr_t " + c.getSimpleName() + "::resolveRead(int32_t v) const {");
		sList.add("  return " + c.getSimpleName() + "::newInstance((enum_t)v);");
		sList.add("}");
		sList.add ("");

		closeNamespaces (sList,namespaceDepth);
		CheckAndPrintHelper.checkAndPrint(getLog(), sList, cxxFile, generator, ProgrammingLanguage.CXX);		
	}
	
	/**
	 * Resolves the generator string, collects classes from the three lists into one set, then
	 * generates files for each. The set removes duplicates, such as a class named both directly
	 * and through its package, and its iteration order is unspecified. A class becomes remote if
	 * any list marks it so.
	 */
	public void execute() throws MojoExecutionException, MojoFailureException {
		if (generator == null) {
			final String ppath = "META-INF/maven/org.evdevia.remoting/remoting-maven-plugin/pom.properties";
			try (InputStream is = getClass().getClassLoader().getResourceAsStream(ppath)) {
				if (is == null)
					throw new MojoExecutionException("Plugin misconfiguration, resource [" + ppath + "] could not be found.");
				Properties pp = new Properties();
				pp.load(is);
				// Example: groupId g, artifactId a and version v give g.a-v.
				generator = pp.get("groupId") + "." + pp.get("artifactId") + "-" + pp.get("version");
			} catch (IOException e) {
				throw new MojoExecutionException ("Plugin misconfiguration, resource [" + ppath + "] could not be read",e);
			}
		}
		
		// The directory is checked, not created; nothing is generated when it is missing.
		if (!targetDirectory.exists())
			throw new MojoFailureException ("Target directory [" + targetDirectory + "] does not exist.");

		final Set<Class> cp = new HashSet<Class>();
		final Set<Class> remoteIfs = new HashSet<Class>();
		if (classes != null) {
			for (String clazzName : classes) {
				try {
					Class cls = Class.forName(clazzName);
					cp.add(cls);
					if (Remote.class.isAssignableFrom(cls))
						remoteIfs.add(cls);
				} catch (ClassNotFoundException e) {
					throw new MojoExecutionException ("Class [" + clazzName + "] could not be found.",e);
				}
			}
		}
		if (packageClasses != null) {
			for (String clazzName : packageClasses) {
				try {
					final Class<?> pkgCls = Class.forName(clazzName);
					final List<Class> pkgClses = PackageHelper.getPackageClasses(pkgCls);
					for (Class pkgClass : pkgClses) {
						cp.add(pkgClass);
						if (Remote.class.isAssignableFrom(pkgClass))
							remoteIfs.add(pkgClass);
					}
				} catch (ClassNotFoundException e) {
					throw new MojoExecutionException ("Class [" + clazzName + "] could not be found.",e);
				}
			}
		}
		if (remoteInterfaces != null) {
			for (String clazzName : remoteInterfaces) {
				try {
					Class cls = Class.forName(clazzName);
					cp.add(cls);
					remoteIfs.add(cls);
				} catch (ClassNotFoundException e) {
					throw new MojoExecutionException ("Remote interface [" + clazzName + "] could not be found.",e);
				}
			}
		}
		// Dispatch order: interfaces, then enums, then classes with a superclass other than Object
		// or with at least one declared field, static ones included. Classes directly extending
		// Object with no fields, and non-interface types without a superclass, produce no files.
		for (Class clz : cp) {
			try {
				if (clz.isInterface()) {
					processInterface(ClassHelper.getClassInfo(clz,getLog(),sourceEncoding),remoteIfs.contains(clz));
				} else if (clz.isEnum()) {
					processEnumClass(ClassHelper.getClassInfo(clz,getLog(),sourceEncoding));
				} else if (clz.getSuperclass() != null && (clz.getSuperclass() != Object.class || clz.getDeclaredFields().length != 0)) {
					processPOJOClass(ClassHelper.getClassInfo(clz,getLog(),sourceEncoding));
				}
			} catch (Exception e) {
				throw new MojoExecutionException ("Error processing [" + clz + "].",e);
			}
		}
	}
}
