/*
 * Pairs a reflected class with its parsed source, when given, to expose each field, method and
 * enum constant together with Javadoc, parameter names and source position. Reflective members are
 * matched to source declarations by name, parameter types or modifiers; unmatched members, and the
 * one-argument constructor, get reflection-only info objects. The source-aware constructor sorts
 * the arrays, then both constructors index methods by their reflective Method so that
 * getDeclaredMethod and the getter/setter lookups can map a reflection result back to its info
 * object.
 */
package org.evdevia.remoting.maven;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.EnumConstantDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.PrimitiveType;
import com.github.javaparser.ast.type.ReferenceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.javadoc.Javadoc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.evdevia.util.reflect.PropertyHelper;

public class ClassInfo {
	/**
	 * Declared members in the order reflection returns them unless the source-aware constructor
	 * re-sorts them; enumConstants is null for non-enum classes.
	 */
	private final Class<?> clazz;
	private final FieldInfo[] declaredFields;
	private final MethodInfo[] declaredMethods;
	private final EnumConstantInfo[] enumConstants;
	private final Map<Method, MethodInfo> declaredMethodsByMethod;
	private final Optional<Javadoc> javaDoc;

	/**
	 * Decides whether a source type denotes the reflective class. A named type is resolved first
	 * by an import whose last identifier equals the simple name (source List with import
	 * java.util.List matches java.util.List), then by the compilation unit's own package, then by
	 * java.lang. Arrays match when the nesting depth and the innermost element type both match.
	 */
	private static boolean typeEquals(Type t, Class<?> pt, CompilationUnit cu) {
		if (t instanceof PrimitiveType) {
			PrimitiveType prim = (PrimitiveType) t;
			switch (prim.getType()) {
			case BOOLEAN:
				return pt == boolean.class;
			case BYTE:
				return pt == byte.class;
			case CHAR:
				return pt == char.class;
			case DOUBLE:
				return pt == double.class;
			case FLOAT:
				return pt == float.class;
			case INT:
				return pt == int.class;
			case LONG:
				return pt == long.class;
			case SHORT:
				return pt == short.class;
			}
		} else if (t instanceof ClassOrInterfaceType) {
			ClassOrInterfaceType ct = (ClassOrInterfaceType) t;
			// The first import with a matching last identifier decides the result, even when it is
			// false.
			if (cu.getImports() != null) {
				for (ImportDeclaration imp : cu.getImports()) {
					if (imp.getName().getIdentifier().equals(ct.getName().asString())) {
						return imp.getName().toString().equals(pt.getName());
					}
				}
			}
			String qualifiedName = cu.getPackageDeclaration().get().getName().toString() + "." + ct.getName();
			if (qualifiedName.equals(pt.getName())) {
				return true;
			}
			// implicit import of java.lang
			qualifiedName = "java.lang." + ct.getName();
			return qualifiedName.equals(pt.getName());
		} else if (t instanceof ReferenceType) {
			ReferenceType rt = (ReferenceType) t;
			Class<?> componentType = pt.getComponentType();
			if (componentType == null) {
				if (rt.getArrayLevel() == 0) {
					return typeEquals(rt.getElementType(), pt, cu);
				}
			} else {
				// Counts the leading '[' of the binary name: int[][] has the name "[[I", giving
				// depth 2, which must equal the source array level before the innermost component
				// int is compared.
				int depth = 0;
				while (pt.getName().charAt(depth) == '[') {
					++depth;
				}
				if (depth == rt.getArrayLevel()) {
					while (componentType.isArray())
						componentType = componentType.getComponentType();
					return typeEquals(rt.getElementType(), componentType, cu);
				}
			}
		}
		return false;
	}

	/**
	 * Fills the arrays that a constructor has already sized from the same reflective calls, at the
	 * same indices reflection returns; enum constants are filled only when the class is an enum.
	 */
	private final void fillInFieldsAndMethodsSansSource() {
		Method[] mm = clazz.getDeclaredMethods();
		for (int i = 0; i < mm.length; ++i) {
			declaredMethods[i] = new MethodInfo(mm[i]);
		}
		Field[] ff = clazz.getDeclaredFields();
		for (int i = 0; i < ff.length; ++i) {
			declaredFields[i] = new FieldInfo(ff[i]);
		}
		Object[] ec = clazz.getEnumConstants();
		if (ec != null) {
			for (int i = 0; i < ec.length; ++i) {
				enumConstants[i] = new EnumConstantInfo(ec[i]);
			}
		}
	}

	/**
	 * Keyed by the reflective Method, so the order of the infos array does not affect lookups.
	 */
	private static final Map<Method, MethodInfo> buildMethodInfoMap(MethodInfo[] infos) {
		Map<Method, MethodInfo> ret = new HashMap<Method, MethodInfo>(infos.length);
		for (MethodInfo info : infos) {
			ret.put(info.getMethod(), info);
		}
		return ret;
	}

	/**
	 * Reflection-only description; unlike the source-aware constructor, the arrays are not sorted.
	 */
	public ClassInfo(Class<?> clazz) {
		this.clazz = clazz;
		this.declaredFields = new FieldInfo[clazz.getDeclaredFields().length];
		this.declaredMethods = new MethodInfo[clazz.getDeclaredMethods().length];
		Object[] ec = this.clazz.getEnumConstants();
		if (ec == null) {
			this.enumConstants = null;
		} else {
			this.enumConstants = new EnumConstantInfo[ec.length];
		}
		this.fillInFieldsAndMethodsSansSource();
		this.declaredMethodsByMethod = buildMethodInfoMap(this.declaredMethods);
		this.javaDoc = Optional.empty();
	}

	public ClassInfo(Class<?> clazz, CompilationUnit cu) {
		this.clazz = clazz;
		this.declaredFields = new FieldInfo[clazz.getDeclaredFields().length];
		this.declaredMethods = new MethodInfo[clazz.getDeclaredMethods().length];
		Object[] ec = this.clazz.getEnumConstants();
		if (ec == null) {
			this.enumConstants = null;
		} else {
			this.enumConstants = new EnumConstantInfo[ec.length];
		}
		List<TypeDeclaration<?>> tds = cu.getTypes();
		TypeDeclaration<?> td = null;
		// Takes the first type declaration of the compilation unit whose simple name and package
		// both equal the class's.
		for (TypeDeclaration<?> typeCandidate : tds) {
			if (typeCandidate.getName().getIdentifier().equals(clazz.getSimpleName())) {
				if (cu.getPackageDeclaration().get().getName().toString().equals(clazz.getPackage().getName())) {
					td = typeCandidate;
					break;
				}
			}
		}
		if (td != null) {
			this.javaDoc = td.getJavadoc();
			// Found the type, now go looking for the members
			List<BodyDeclaration<?>> bds = td.getMembers();
			// Iterate over methods
			Method[] mm = this.clazz.getDeclaredMethods();
			// For each reflective method, the first declaration with the same name, the same
			// parameter count and every parameter type passing typeEquals is taken, which also
			// tells overloads apart. cardinal counts every member declaration, not only methods,
			// so a method declared after two fields gets cardinal 2.
			for (int i = 0; i < mm.length; ++i) {
				MethodDeclaration md = null;
				Optional<Javadoc> javaDoc = Optional.empty();
				String[] parameterNames = null;
				int cardinal = -1;
				if (bds != null) {
					for (BodyDeclaration<?> bd : bds) {
						cardinal++;
						if (bd instanceof MethodDeclaration) {
							MethodDeclaration methodDecl = (MethodDeclaration) bd;
							if (methodDecl.getName().getIdentifier().equals(mm[i].getName())) {
								List<Parameter> pp = methodDecl.getParameters();
								int pc = pp == null ? 0 : pp.size();
								if (pc == mm[i].getParameterTypes().length) {
									String[] names = new String[pc];
									for (int j = 0; j < pc; ++j) {
										Parameter p = methodDecl.getParameters().get(j);
										Class<?> pt = mm[i].getParameterTypes()[j];
										if (!typeEquals(p.getType(), pt, cu)) {
											names = null;
											break;
										} else {
											names[j] = p.getNameAsString();
										}
									}
									if (names != null) {
										md = methodDecl;
										parameterNames = names;
										javaDoc = md.getJavadoc();
										break;
									}
								}
							}
						}
					}
				}
				// Without a matching declaration, parameterNames stays null and the Javadoc stays
				// empty.
				this.declaredMethods[i] = new MethodInfo(mm[i], parameterNames, javaDoc, cardinal);
			}
			// Each reflective field takes the first field declaration whose keyword mask equals
			// its modifiers and which declares a variable with its name. In "private int a, b;"
			// both a and b resolve to the same declaration and share a cardinal. For example,
			// private static final gives 2|8|16 = 26.
			Field[] ff = this.clazz.getDeclaredFields();
			for (int i = 0; i < ff.length; ++i) {
				FieldDeclaration fd = null;
				int cardinal = -1;
				if (bds != null) {
					for (BodyDeclaration<?> bd : bds) {
						cardinal++;
						if (bd instanceof FieldDeclaration) {
							FieldDeclaration fieldDecl = (FieldDeclaration) bd;
							// Builds a reflective modifier mask from the source keywords. A
							// declaration is taken only if its mask equals the field's modifiers
							// exactly. Keywords other than the nine listed add nothing.
							int mod = 0;
							for (Modifier modifier : fieldDecl.getModifiers()) {
								switch (modifier.getKeyword()) {
									case ABSTRACT: mod |= java.lang.reflect.Modifier.ABSTRACT; break;
									case PRIVATE: mod |= java.lang.reflect.Modifier.PRIVATE; break;
									case PUBLIC: mod |= java.lang.reflect.Modifier.PUBLIC; break;
									case PROTECTED: mod |= java.lang.reflect.Modifier.PROTECTED; break;
									case FINAL: mod |= java.lang.reflect.Modifier.FINAL; break;
									case STATIC: mod |= java.lang.reflect.Modifier.STATIC; break;
									case SYNCHRONIZED: mod |= java.lang.reflect.Modifier.SYNCHRONIZED; break;
									case TRANSIENT: mod |= java.lang.reflect.Modifier.TRANSIENT; break;
									case VOLATILE: mod |= java.lang.reflect.Modifier.VOLATILE; break;
									default: break; // other modifiers are ignored
								}
							}
							if (mod == ff[i].getModifiers()) {
								List<VariableDeclarator> vars = fieldDecl.getVariables();
								if (vars != null) {
									for (VariableDeclarator v : vars) {
										if (v.getNameAsString().equals(ff[i].getName())) {
											fd = fieldDecl;
											break;
										}
									}
									if (fd != null) {
										break;
									}
								}
							}
						}
					}
				}
				// A field without a matching declaration gets cardinal -1, so it sorts before
				// every field found in source.
				if (fd == null) {
					this.declaredFields[i] = new FieldInfo(ff[i]);
				} else {
					this.declaredFields[i] = new FieldInfo(ff[i], fd.getJavadoc(), cardinal);
				}
			}
			// Constants are matched by their toString() against the entry identifiers, and only
			// when the source type is an enum declaration.
			if (ec != null) {
				List<EnumConstantDeclaration> ee = null;
				if (td instanceof EnumDeclaration) {
					ee = ((EnumDeclaration)td).getEntries();
				}
				for (int i = 0; i < ec.length; ++i) {
					EnumConstantDeclaration ecd = null;
					if (ee != null) {
						for (EnumConstantDeclaration entry : ee) {
							if (entry.getName().getIdentifier().equals(ec[i].toString())) {
								ecd = entry;
								break;
							}
						}
					}
					if (ecd == null) {
						this.enumConstants[i] = new EnumConstantInfo(ec[i]);
					} else {
						this.enumConstants[i] = new EnumConstantInfo(ec[i], ecd.getJavadoc());
					}
				}
			}
		} else {
			this.fillInFieldsAndMethodsSansSource();
			this.javaDoc = Optional.empty();
		}
		// Fields sort by FieldInfo.compareTo, which puts source order first; the map below is
		// built after sorting.
		Arrays.sort(this.declaredFields);
		Arrays.sort(this.declaredMethods);
		this.declaredMethodsByMethod = buildMethodInfoMap(this.declaredMethods);
	}

	public String getName() {
		return this.clazz.getName();
	}

	public int getModifiers() {
		return this.clazz.getModifiers();
	}

	public boolean isEnum() {
		return this.clazz.isEnum();
	}

	public Class<?> getSuperclass() {
		return this.clazz.getSuperclass();
	}

	public Class<?> getClazz() {
		return clazz;
	}

	public FieldInfo[] getDeclaredFields() {
		return declaredFields;
	}

	public MethodInfo[] getDeclaredMethods() {
		return declaredMethods;
	}

	public EnumConstantInfo[] getEnumConstants() {
		return enumConstants;
	}
	
	/**
	 * Only methods declared by this class itself resolve; Class.getDeclaredMethod throws
	 * NoSuchMethodException for any other name or signature.
	 */
	public MethodInfo getDeclaredMethod(String name, Class<?>... parameterTypes) throws SecurityException, NoSuchMethodException {
		return this.declaredMethodsByMethod.get(this.clazz.getDeclaredMethod(name, parameterTypes));
	}

	public MethodInfo getGetterMethod(FieldInfo field) throws SecurityException, NoSuchMethodException {
		// Only primitive boolean uses the boolean getter name; a Boolean field uses the ordinary
		// getter name.
		if (field.getType().equals(boolean.class)) {
			return getDeclaredMethod(PropertyHelper.getBooleanGetterName(field.getName()));
		}
		return getDeclaredMethod(PropertyHelper.getGetterName(field.getName()));
	}

	public MethodInfo getSetterMethod(FieldInfo field) throws SecurityException, NoSuchMethodException {
		// The setter must take exactly the field's type as its single parameter.
		return getDeclaredMethod(PropertyHelper.getSetterName(field.getName()), field.getType());
	}

	public Optional<Javadoc> getJavaDoc() {
		return javaDoc;
	}

	public String getSimpleName() {
		return this.clazz.getSimpleName();
	}

	public Class<?>[] getInterfaces() {
		return this.clazz.getInterfaces();
	}

}
