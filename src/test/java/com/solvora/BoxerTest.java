/*
 * Runs Boxer.main as the command line would and checks what it prints. run swaps System.out for an
 * in-memory stream, calls main, puts the old stream back and answers the captured text. The
 * packaging test builds a workspace with TestWorkspace, writes the app project's .boxer-conf by
 * hand and then opens the produced jar. The flag test catches System.err in the same way, to see
 * the error for a -P that has no directory after it.
 */
package com.solvora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvora.boxer.TestWorkspace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoxerTest {
	@TempDir
	File dir;

	/**
	 * Runs main as the command line does, with System.out caught, and answers what it printed.
	 */
	static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			Boxer.main(args);
		} finally {
			// The finally block puts the old stream back even when main throws, so an error here
			// does not swallow the output of later tests.
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	void theCommandLinePackagesAProjectOfAWorkspace() throws Exception {
		File ws = TestWorkspace.create(new File(dir, "ws"));
		File out = new File(dir, "out");
		// The output folder is given as an absolute path under the temporary folder, which is
		// where the jar is then looked for.
		TestWorkspace.configure(new File(ws, "app"), "outpath=" + out, "main-class=com.ex.App", "bin-binaries=");
		String log = run(new File(ws, "app").toString());
		assertTrue(log.contains("Finished packaging project 'app'"), log);
		try (JarFile jar = new JarFile(new File(out, "app.jar"))) {
			assertEquals("com.ex.App", jar.getManifest().getMainAttributes().getValue("Main-Class"));
			assertTrue(jar.getEntry("com/ex/App.class") != null);
		}
	}

	@Test
	void flagsPrintVersionHelpAndTheMissingDirectoryError() {
		// -V prints exactly one line built from the two constants, so nothing else may reach
		// stdout for this flag.
		assertEquals("Boxer " + Boxer.VERSION + " (" + Boxer.VERDATE + ")\n", run("-V"));
		assertTrue(run("-H").contains("-P <project-dir>"));
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bytes, true));
		try {
			// The bare -P has no following argument, so the error goes to System.err, which is
			// captured here in place of stdout.
			run("-P");
		} finally {
			System.setErr(err);
		}
		assertEquals("ERROR: Expected project directory name after -P\n", bytes.toString());
	}
}
