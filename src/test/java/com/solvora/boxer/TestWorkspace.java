/*
 * Builds a small Eclipse-style workspace on disk. create writes the sources and .classpath files,
 * then compiles them in dependency order: core first, then util into a scratch folder packed as
 * app/lib/util.jar, then app against both. configure writes a project's .boxer-conf, and write is
 * the shared helper that creates parent folders before writing UTF-8 text.
 */
package com.solvora.boxer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

/**
 * Makes a workspace in a folder: project "core" (a library class) and project "app", whose
 * .classpath names src, the project /core, lib/util.jar, the class folder res (data/info.dat) and
 * the output folder bin. App's main
 * prints Shout.up(Greeter.greet(name)), and App.java holds VERSION = "2.4.1".
 */
public class TestWorkspace {
	public static File create(File root) throws IOException {
		write(new File(root, "core/src/com/ex/core/Greeter.java"),
			"package com.ex.core;\npublic class Greeter { public static String greet(String n) { return \"Hello, \" + n; } }\n");
		// util is not a project. Only its jar under app/lib is on app's classpath.
		write(new File(root, "util/com/ex/util/Shout.java"),
			"package com.ex.util;\npublic class Shout { public static String up(String s) { return s.toUpperCase() + \"!\"; } }\n");
		write(new File(root, "app/src/com/ex/App.java"),
			"package com.ex;\npublic class App {\n  public static final String VERSION = \"2.4.1\";\n"
			+ "  public static void main(String[] a) { System.out.println(com.ex.util.Shout.up(com.ex.core.Greeter.greet(a[0]))); }\n}\n");
		// The text files give the packager non-class content in a source folder, in a plain
		// project folder (etc) and in a class folder (res).
		write(new File(root, "app/src/com/ex/msg.txt"), "hello\n");
		write(new File(root, "app/etc/notes.txt"), "notes\n");
		write(new File(root, "app/res/data/info.dat"), "data\n");
		write(new File(root, "core/.classpath"), classpath("<classpathentry kind=\"src\" path=\"src\"/>"));
		// Besides the JRE container, app refers to /core as a project, lib/util.jar as a library
		// and res as a class folder; classpath adds the bin output entry.
		write(new File(root, "app/.classpath"), classpath("<classpathentry kind=\"src\" path=\"src\"/>"
			+ "<classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\"/>"
			+ "<classpathentry combineaccessrules=\"false\" kind=\"src\" path=\"/core\"/>"
			+ "<classpathentry kind=\"lib\" path=\"lib/util.jar\"/>"
			+ "<classpathentry kind=\"lib\" path=\"res\"/>"));
		// Order matters: App uses Greeter and Shout, so core/bin and util.jar must exist before
		// app compiles.
		javac(new File(root, "core/bin"), null, new File(root, "core/src/com/ex/core/Greeter.java"));
		File utilClasses = new File(root, "util/classes");
		javac(utilClasses, null, new File(root, "util/com/ex/util/Shout.java"));
		File utilJar = new File(root, "app/lib/util.jar");
		utilJar.getParentFile().mkdirs();
		// The jar holds only Shout.class, and no manifest is given.
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(utilJar.toPath()))) {
			jar.putNextEntry(new JarEntry("com/ex/util/Shout.class"));
			jar.write(Files.readAllBytes(new File(utilClasses, "com/ex/util/Shout.class").toPath()));
		}
		// The two class path parts are joined with File.pathSeparator, so the call works on both
		// ':' and ';' systems.
		javac(new File(root, "app/bin"), root + "/core/bin" + File.pathSeparator + utilJar,
			new File(root, "app/src/com/ex/App.java"));
		return root;
	}

	/**
	 * Writes the project's .boxer-conf from "key=value" lines, as a person would.
	 */
	public static void configure(File project, String... lines) throws IOException {
		// The lines are joined by newlines with a final newline, so "bin-binaries=" becomes a key
		// with an empty value when Config reads it.
		write(new File(project, ".boxer-conf"), String.join("\n", lines) + "\n");
	}

	public static void write(File file, String text) throws IOException {
		// Creating the parent folders first lets callers write at any depth in a fresh tree.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
	}

	private static String classpath(String entries) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>" + entries
			+ "<classpathentry kind=\"output\" path=\"bin\"/></classpath>\n";
	}

	private static void javac(File out, String classpath, File source) throws IOException {
		out.mkdirs();
		// Compiler messages are thrown away, so a failure shows only through the return code.
		OutputStream quiet = OutputStream.nullOutputStream();
		int rc = classpath == null
			? ToolProvider.getSystemJavaCompiler().run(null, quiet, quiet, "-d", out.toString(), source.toString())
			: ToolProvider.getSystemJavaCompiler().run(null, quiet, quiet, "-d", out.toString(), "-cp", classpath, source.toString());
		// A non-zero return code becomes an IOException that names the source, which stops create
		// at the failed step.
		if (rc != 0)
			throw new IOException("javac failed on " + source);
	}
}
