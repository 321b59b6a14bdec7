/*
 * Runs the C++ and Python generator mojos on real classes and checks the text they write, then
 * covers package listing from a jar and the failure cases. mojo() sets the private parameter
 * fields by reflection, applied after the defaults of the temp directory and UTF-8. It also gives
 * each mojo a log that collects info lines. assertRerunKeepsFiles reruns a mojo to check that
 * unchanged output is left untouched. assertPyCompiles hands Python output to python3.
 */
package org.evdevia.remoting.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.evdevia.remoting.maven.versioned.VersionedBean;
import org.evdevia.remoting.test.api.IBean;
import org.evdevia.util.reflect.PackageHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the mojos the way Maven does: parameter fields set by reflection, a Log, then execute().
 */
@Timeout(60)
public class GenMojoTest {
	private static final String API = "org.evdevia.remoting.test.api.";
	private static final String[] CLASSES = { API + "BaseBeanPOJO", API + "DerivedBeanPOJO", API + "TestEnum",
			API + "BeanException", API + "ICallback" };
	/** The plugin's groupId.artifactId-version, from its filtered pom.properties. */
	private static final Pattern GENERATOR = Pattern.compile("\n *generator: org\\.evdevia\\.remoting\\.remoting-maven-plugin-\\d[\\w.-]*\\.\n");

	@TempDir
	Path dir;

	/**
	 * Info messages of the mojos built by mojo(), in the order they were logged; they are cleared
	 * before each rerun.
	 */
	private final List<String> infos = new ArrayList<String>();

	/**
	 * Parameters come as name and value pairs set in order after the two defaults, so a later pair
	 * such as targetDirectory in failures() wins. getDeclaredField searches only type itself, so
	 * an inherited field is not found.
	 */
	private <T extends AbstractMojo> T mojo(Class<T> type, Object... params) throws Exception {
		final T mojo = type.getDeclaredConstructor().newInstance();
		final Object[] all = Stream.concat(Stream.of("targetDirectory", dir.toFile(), "sourceEncoding", "UTF-8"),
				Stream.of(params)).toArray();
		for (int i = 0; i < all.length; i += 2) {
			final Field f = type.getDeclaredField((String) all[i]);
			f.setAccessible(true);
			f.set(mojo, all[i + 1]);
		}
		// Only info(CharSequence) and debug(CharSequence) are replaced: debug text is dropped and
		// info text is recorded for the checks.
		mojo.setLog(new SystemStreamLog() {
			@Override
			public void info(CharSequence content) {
				infos.add(content.toString());
			}

			@Override
			public void debug(CharSequence content) {
			}
		});
		return mojo;
	}

	private String read(String name) throws Exception {
		return Files.readString(dir.resolve(name));
	}

	/** Runs the mojo again and checks every file stays as it was. */
	private void assertRerunKeepsFiles(AbstractMojo mojo) throws Exception {
		final List<File> files;
		try (Stream<Path> s = Files.list(dir)) {
			files = s.map(Path::toFile).collect(Collectors.toList());
		}
		// If the mojo rewrote a file, the fixed old timestamp would turn into the current time. A
		// file that only the rerun adds is not in the list.
		for (File f : files)
			f.setLastModified(1000000000000L);
		infos.clear();
		mojo.execute();
		for (File f : files) {
			assertEquals(1000000000000L, f.lastModified(), f.getName());
			assertTrue(infos.contains("File " + f.getName() + " did not change."), f.getName());
		}
	}

	/**
	 * Needs python3 on the path; stderr is merged into the output, which becomes the failure
	 * message.
	 */
	private void assertPyCompiles(String name) throws Exception {
		final Process p = new ProcessBuilder("python3", "-m", "py_compile", dir.resolve(name).toString())
				.redirectErrorStream(true).start();
		final boolean done = p.waitFor(30, TimeUnit.SECONDS);
		// On timeout the process is killed and assertTrue(done) fails before exitValue, which
		// would throw on a running process.
		if (!done)
			p.destroyForcibly();
		assertTrue(done);
		assertEquals(0, p.exitValue(), new String(p.getInputStream().readAllBytes()));
	}

	@Test
	public void genCxx() throws Exception {
		final GenCxxMojo mojo = mojo(GenCxxMojo.class, "classes", CLASSES, "remoteInterfaces",
				new String[] { API + "IBean" });
		mojo.execute();
		// Expects one .cpp per listed class and remote interface, named by the qualified name with
		// dots as underscores.
		for (String c : new String[] { "BaseBeanPOJO", "DerivedBeanPOJO", "TestEnum", "BeanException", "ICallback", "IBean" }) {
			assertTrue(Files.exists(dir.resolve("org_evdevia_remoting_test_api_" + c + ".cpp")), c);
		}
		final String h = read("org_evdevia_remoting_test_api_IBean.h");
		// The header carries the generator line behind "// "; stripping that lets the same pattern
		// match as in the Python output.
		assertTrue(GENERATOR.matcher(h.replace("// ", "")).find(), h);
		// JavaDoc and parameter names come from IBean.java on the class path
		assertTrue(h.contains("   * cb is supplied by the caller and invoked from inside this call."), h);
		assertTrue(h.contains(" sendCallback(const Fancy::ObjPtr<org::evdevia::remoting::test::api::ICallback> &cb, "
				+ "const Fancy::ObjPtr<Fancy::Object> &o) = 0;"), h);
		assertTrue(read("org_evdevia_remoting_test_api_IBean.cpp").contains("IBean__reflection_proxy"));
		assertTrue(read("org_evdevia_remoting_test_api_DerivedBeanPOJO.cpp")
				.contains("org::evdevia::remoting::test::api::BaseBeanPOJO::readFields(serializer,superId);"));
		assertRerunKeepsFiles(mojo);
	}

	@Test
	public void genPy() throws Exception {
		// packageClasses names IBean to stand for its whole package. pythonPackages maps that
		// package to the module api_mod, hence the file api_mod.py.
		final GenPyMojo mojo = mojo(GenPyMojo.class, "packageClasses", new String[] { API + "IBean" },
				"remoteInterfaces", new String[] { API + "IBean" }, "generateTypeHints", true, "pythonPackages",
				Map.of("org.evdevia.remoting.test.api", "api_mod"));
		mojo.execute();
		final String py = read("api_mod.py");
		assertTrue(GENERATOR.matcher(py).find(), py);
		// a class comes after the classes of its module that it extends or names
		assertTrue(py.indexOf("class BaseBeanPOJO(JavaObject):") < py.indexOf("class DerivedBeanPOJO(BaseBeanPOJO):"));
		assertTrue(py.indexOf("class TestEnum(") < py.indexOf("class DerivedBeanPOJO("));
		assertTrue(py.indexOf("class ICallback(") < py.indexOf("class IBean("));
		assertTrue(py.contains("    def sendCallback(self,cb:ICallback,o:object) -> None:\n"), py);
		assertTrue(py.contains("SERIAL_IDS = {\n    BaseBeanPOJO.getSerialID(): BaseBeanPOJO,\n"), py);
		assertFalse(py.contains("class IBeanImpl"), "only interfaces and Serializable classes");
		assertRerunKeepsFiles(mojo);
		assertPyCompiles("api_mod.py");
	}

	@Test
	public void oldSerialVersionUIDsGuardReadsInBothLanguages() throws Exception {
		// The name stands for the versioned package, so MultiVersionBean and Marker are generated
		// too.
		final String[] pkg = { VersionedBean.class.getName() };
		// packageClasses lists the test-classes folder
		mojo(GenCxxMojo.class, "packageClasses", pkg).execute();
		final String cpp = read("org_evdevia_remoting_maven_versioned_VersionedBean.cpp");
		// From @OldSerialVersionUID(id = 7, skipFields = "added", superSerialVersionUID = "3"):
		// added is read only when the incoming version is not 7, and version 7 reads its
		// superclass part as version 3.
		assertTrue(cpp.contains("  if (serialVersionUID != INT64_C(7)  ) {\n  this->added = serializer->readObject(\"added\""), cpp);
		assertTrue(cpp.contains("  if (serialVersionUID == INT64_C(7)) {\n    superId = INT64_C(3);\n  }\n  else {\n"), cpp);
		final String h = read("org_evdevia_remoting_maven_versioned_VersionedBean.h");
		// ORIGIN's JavaDoc is kept in the header with the value appended; PLAIN, which has none,
		// gets the value line alone.
		assertTrue(h.contains("  /**\n   Where the bean was written.\n   *\n   * value: \"versioned\"\n   */\n  static const char *ORIGIN;"), h);
		assertTrue(h.contains("  /**\n   * value: \"plain\"\n   */\n  static const char *PLAIN;"), h);
		assertTrue(cpp.contains("const char *VersionedBean::QUOTED=\"say \\\"hi\\\" \\\\\";\n"), cpp);
		assertTrue(h.contains("  static const wchar_t NEWLINE=L'\\xa';\n"), h);
		// C++ takes no in-class initializer for a double
		assertTrue(h.contains("  static const double RATIO;\n") && cpp.contains("const double VersionedBean::RATIO=0.5;\n"), h + cpp);
		final String multi = read("org_evdevia_remoting_maven_versioned_MultiVersionBean.cpp");
		// late is skipped by version 5 only and later by both 5 and 6, so each field's guard joins
		// its versions with &&.
		assertTrue(multi.contains("  if (serialVersionUID != INT64_C(5)  ) {\n  this->late = serializer->readLong(\"late\");"), multi);
		assertTrue(multi.contains("  if (serialVersionUID != INT64_C(5) && serialVersionUID != INT64_C(6)  ) {\n  this->later ="), multi);

		mojo(GenPyMojo.class, "packageClasses", pkg, "generateTypeHints", true, "pythonPackages",
				Map.of("org.evdevia.remoting.maven.versioned", "versioned", "org.evdevia.remoting.test.api", "api_mod")).execute();
		final String py = read("versioned.py");
		assertTrue(py.contains("        if serialVersionUID != 7:\n            self.added = srlzr.readObject(\"added\")\n"), py);
		assertTrue(py.contains("        if serialVersionUID == 7:\n            superId = 3\n        else:\n"
				+ "            superId = BaseBeanPOJO.getSerialVersionUID()\n"), py);
		assertTrue(py.contains("        if serialVersionUID != 5 and serialVersionUID != 6:\n            self.later ="), py);
		assertTrue(py.contains("    notes: Sequence\n"), py);
		assertTrue(py.contains("class Marker(metaclass=ABCMeta):\n    pass\n"), py);
		assertPyCompiles("versioned.py");
	}

	@Test
	public void packageClassesFromJar() throws Exception {
		// a jar of the remoting-test-api classes, wherever the build put them
		final Path src = Path.of(IBean.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path jar = src;
		if (Files.isDirectory(src)) {
			jar = dir.resolve("api.jar");
			try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
					Stream<Path> files = Files.walk(src)) {
				for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					out.putNextEntry(new ZipEntry(src.relativize(p).toString().replace(File.separatorChar, '/')));
					Files.copy(p, out);
				}
			}
		}
		// With the platform loader as parent, IBean is not found on the test class path, so it
		// comes from the jar and its code source is the jar.
		try (URLClassLoader cl = new URLClassLoader(new URL[] { jar.toUri().toURL() }, ClassLoader.getPlatformClassLoader())) {
			@SuppressWarnings("rawtypes")
			final List<Class> found = PackageHelper.getPackageClasses(cl.loadClass(IBean.class.getName()));
			// The names are sorted because PackageHelper collects them in a TreeSet. The list
			// includes the classes IBeanImpl and ICallbackImpl, which are not interfaces.
			assertEquals(List.of("BaseBeanPOJO", "BeanException", "DerivedBeanPOJO", "IBean", "IBeanImpl", "ICallback",
					"ICallbackImpl", "TestEnum"), found.stream().map(Class::getSimpleName).collect(Collectors.toList()));
			assertSame(cl, found.get(0).getClassLoader());
		}
	}

	@Test
	public void failures() throws Exception {
		final File missing = dir.resolve("missing").toFile();
		assertThrows(MojoFailureException.class, () -> mojo(GenCxxMojo.class, "targetDirectory", missing).execute());
		assertThrows(MojoFailureException.class, () -> mojo(GenPyMojo.class, "targetDirectory", missing).execute());
		final String[] unknown = { API + "NoSuchBean" };
		assertThrows(MojoExecutionException.class, () -> mojo(GenCxxMojo.class, "classes", unknown).execute());
		assertThrows(MojoExecutionException.class, () -> mojo(GenPyMojo.class, "remoteInterfaces", unknown).execute());
		// a source that does not parse: a warning, and reflection alone
		final Path broken = Path.of(Broken.class.getResource("GenMojoTest$Broken.class").toURI()).resolveSibling("GenMojoTest$Broken.java");
		Files.writeString(broken, "interface Broken {\n\t#\n}\n");
		try {
			assertTrue(ClassHelper.getClassInfo(Broken.class, new SystemStreamLog(), "UTF-8").getJavaDoc().isEmpty());
		} finally {
			Files.delete(broken);
		}
	}

	/**
	 * Exists only to give the broken source a compiled class to sit next to.
	 */
	interface Broken {
	}
}
