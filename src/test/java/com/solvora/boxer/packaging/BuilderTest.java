/*
 * Packages the sample app project end to end and checks what comes out. Each test starts from a
 * fresh workspace made by workspace(), changes settings in app's .boxer-conf, runs build() or a
 * Builder, and then inspects the output. Outputs are checked by reading zip entries and jar
 * manifests, and by running java, tar, the checksum tools, keytool and jarsigner as child
 * processes, so those tools must be on the PATH. Settings are written through Config before the
 * build, so each put must come before build() to take effect.
 */
package com.solvora.boxer.packaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvora.Config;
import com.solvora.boxer.TestWorkspace;
import com.solvora.boxer.Workspace;
import com.solvora.stubs.TimeStampAuthority;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class BuilderTest {
	/**
	 * JUnit gives each test a new empty folder, so the workspace and outputs never carry over
	 * between tests.
	 */
	@TempDir
	File dir;
	/**
	 * ws is the workspace root, app the packaged project inside it, and out the output folder,
	 * which sits outside the workspace.
	 */
	File ws, app, out;
	/**
	 * The app project's settings; tests add keys to it before calling build().
	 */
	Config config;

	@BeforeEach
	void workspace() throws IOException {
		// The workspace comes from TestWorkspace.create under the temp folder, so every test
		// packages the same starting projects.
		ws = TestWorkspace.create(new File(dir, "ws"));
		app = new File(ws, "app");
		out = new File(dir, "out");
		// Settings are kept in the project's own .boxer-conf file, which is what the packager
		// reads when it finds the project.
		config = new Config(new File(app, ".boxer-conf"), "test");
		// Sends every output under out, where the assertions look for app.jar, core.jar, lib and
		// the archives.
		config.put("outpath", out.toString());
		config.put("main-class", "com.ex.App");
		// Both app and the referenced core project get the same one-blank-entry bin-binaries list;
		// later tests replace app's list with real rules.
		config.put("bin-binaries", List.of(""), null);
		new Config(new File(ws, "core/.boxer-conf"), "test").put("bin-binaries", List.of(""), null);
	}

	/** Packages app as both starts do, and answers the log. */
	String build() throws Exception {
		// The log stream flushes on every println, so the whole log is in the buffer once build
		// returns.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		ProjectPackager.build(new Workspace(ws).findProject("app"), new PrintStream(log, true));
		return log.toString();
	}

	static String run(File workDir, String... command) throws Exception {
		// Merging stderr into stdout lets one read collect all output, and reading it before
		// waitFor keeps a full pipe from stalling the child.
		Process p = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
		String text = new String(p.getInputStream().readAllBytes());
		// A non-zero exit fails the test and shows the tool's output as the message.
		assertEquals(0, p.waitFor(), text);
		return text;
	}

	static List<String> entries(File zip) throws IOException {
		try (ZipFile z = new ZipFile(zip)) {
			// Names come back in the zip's own entry order, so comparing with a List also checks
			// that order.
			return Collections.list(z.entries()).stream().map(e -> e.getName()).toList();
		}
	}

	static Attributes manifest(File jar) throws IOException {
		try (JarFile j = new JarFile(jar)) {
			// Only the main section of the manifest is returned; Class-Path, Main-Class and
			// SplashScreen-Image are read from it.
			return j.getManifest().getMainAttributes();
		}
	}

	@Test
	void manifestEntriesSortByTheirExtensionsPlaceThenByName() throws Exception {
		// Sorting puts b.class first, then a.png, then ab.zzz, so the extension's place counts
		// before the name: ab.zzz sorts after a.png although "ab" would sort before "b".
		PackageManifest manifest = new PackageManifest();
		for (String name : List.of("a.png", "ab.zzz", "b.class"))
			manifest.addEntry(null, name, name);
		manifest.sort();
		assertEquals(List.of("b.class", "a.png", "ab.zzz"), manifest.entries().stream().map(e -> e.outputName()).toList());
	}

	@Test
	void referencedProjectAndLibraryAreFoundThroughClassPath() throws Exception {
		build();
		File jar = new File(out, "app.jar");
		// Both references become separate jars named in Class-Path relative to app.jar, with the
		// library kept under lib.
		assertEquals("core.jar lib/util.jar", manifest(jar).getValue("Class-Path"));
		// app.jar holds only the manifest and App.class, so the run below only works if java finds
		// the other classes through Class-Path.
		assertEquals(List.of("META-INF/MANIFEST.MF", "com/ex/App.class"), entries(jar));
		assertTrue(new File(out, "lib/util.jar").isFile());
		assertEquals("HELLO, BOB!\n", run(out, "java", "-jar", jar.toString(), "Bob"));
	}

	@Test
	void aReferencedProjectNeverConfiguredPacksItsClasses() throws Exception {
		// With core's settings file gone, core is packed with its default settings.
		new File(ws, "core/.boxer-conf").delete();
		build();
		assertTrue(entries(new File(out, "core.jar")).contains("com/ex/core/Greeter.class"));
		assertEquals("HELLO, BOB!\n", run(out, "java", "-jar", "app.jar", "Bob"));
	}

	@Test
	void cancelWritesNoJar() throws Exception {
		// A one-element array lets the anonymous stream reach the Builder, which is only created
		// after the stream.
		Builder[] builder = new Builder[1];
		// Only append is overridden, so cancel is only reached if the builder logs through append
		// with that message.
		PrintStream log = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public PrintStream append(CharSequence text) {
				// Cancelled while the referenced project core is being collected.
				if (text.toString().contains("Referencing as an external resource"))
					builder[0].cancel();
				return this;
			}
		};
		builder[0] = new Builder(new Workspace(ws).findProject("app"), log);
		builder[0].generate();
		// After cancel neither the referenced jar nor the main jar may be left on disk.
		assertFalse(new File(out, "core.jar").exists());
		assertFalse(new File(out, "app.jar").exists());
	}

	@Test
	void referencesUnderARootAndFlattenedGoIntoTheArchive() throws Exception {
		// Settings for a reference are keyed by its name plus a suffix: core-root puts core.jar
		// under deps, and the lib/util.jar keys put the library under libs without its lib folder.
		config.put("core-root", "deps");
		config.put("lib/util.jar-root", "libs");
		config.put("lib/util.jar-flatten", true);
		config.put("lib/util.jar-distrib", true);
		config.put("create-distro-file", true);
		config.put("distro-file", new File(out, "app.zip").toString());
		build();
		// The roots show up in Class-Path, and the flattened library drops lib for libs.
		assertEquals("deps/core.jar libs/util.jar", manifest(new File(out, "app.jar")).getValue("Class-Path"));
		assertEquals("HELLO, BOB!\n", run(out, "java", "-jar", "app.jar", "Bob"));
		List<String> archived = entries(new File(out, "app.zip"));
		// Archive entries sit under a folder named after the project, so out/deps/core.jar becomes
		// app/deps/core.jar.
		assertTrue(archived.containsAll(List.of("app/deps/core.jar", "app/libs/util.jar", "app/app.jar")), archived.toString());
	}

	@Test
	void mergedProjectAndLibraryRunFromInsideTheJar() throws Exception {
		// MERGE copies the classes of the project and the library into app.jar instead of writing
		// separate jars.
		config.put("core-ref", "MERGE");
		config.put("lib/util.jar-lib", "MERGE");
		build();
		File jar = new File(out, "app.jar");
		// With everything merged there is nothing to reference, so the manifest has no Class-Path
		// at all.
		assertNull(manifest(jar).getValue("Class-Path"));
		assertTrue(entries(jar).containsAll(List.of("com/ex/core/Greeter.class", "com/ex/util/Shout.class")));
		assertFalse(new File(out, "core.jar").exists());
		assertEquals("HELLO, BOB!\n", run(out, "java", "-jar", jar.toString(), "Bob"));
	}

	@Test
	void ignoredProjectAndLibraryAreLeftOut() throws Exception {
		// IGNORE leaves both out: no Class-Path, no core.jar and no lib folder.
		config.put("core-ref", "IGNORE");
		config.put("lib/util.jar-lib", "IGNORE");
		build();
		assertNull(manifest(new File(out, "app.jar")).getValue("Class-Path"));
		assertFalse(new File(out, "core.jar").exists());
		assertFalse(new File(out, "lib").exists());
	}

	@Test
	void extensionRulesPlaceOutputAndSourceFiles() throws Exception {
		// The first rule that matches decides; "*" matches every file; a blank path is the root.
		config.put("bin-binaries", List.of(".class\nMERGE\nclasses\ntrue"), null);
		// Each rule is one newline-separated string; App.java misses the .txt rule and is merged
		// by the * rule, keeping its package path because its last field is false.
		config.put("src-sources", List.of(".txt\nIGNORE\n\nfalse", "*\nMERGE\n\nfalse"), null);
		build();
		// The .class rule with classes and true gives classes/App.class, so its package folders
		// are dropped, while the source keeps com/ex.
		assertEquals(List.of("META-INF/MANIFEST.MF", "classes/App.class", "com/ex/App.java"),
			entries(new File(out, "app.jar")));
	}

	@Test
	void classFolderRulesWithDistribAlsoFillTheArchive() throws Exception {
		// The fifth field set to true also sends the matched file into the distribution archive.
		config.put("res-sources", List.of(".dat\nMERGE\nextra\nfalse\ntrue"), null);
		config.put("create-distro-file", true);
		config.put("distro-file", new File(out, "app.zip").toString());
		build();
		// The data folder under the class folder is kept below the extra path, both in the jar and
		// under app/ in the archive.
		assertTrue(entries(new File(out, "app.jar")).contains("extra/data/info.dat"));
		assertTrue(entries(new File(out, "app.zip")).contains("app/extra/data/info.dat"));
	}

	@Test
	void additionsAreFoundInTheProjectFolder() throws Exception {
		// Each include is a pattern, a jar path, a flag, an archive path and a flag; a pattern can
		// be relative to the project folder or an absolute path.
		config.put("includes", List.of("etc/.*\\.txt\nconf\ntrue\ndocs\ntrue",
			new File(app, "etc").getAbsolutePath() + "/notes\\.txt\nabs\ntrue\n\nfalse",
			"missing/.*\n\ntrue\n\ntrue"), null);
		config.put("create-distro-file", true);
		config.put("distro-file", new File(out, "app.zip").toString());
		String log = build();
		// A pattern that matches nothing is logged as a warning, and the build still goes on.
		assertTrue(log.contains("WARNING: No files matched include pattern \"missing/.*\""), log);
		assertTrue(entries(new File(out, "app.jar")).containsAll(List.of("conf/notes.txt", "abs/notes.txt")));
		// The first include's archive path docs places the same notes.txt in the archive too.
		assertTrue(entries(new File(out, "app.zip")).contains("app/docs/notes.txt"));
	}

	@Test
	void manifestNamesAndLogFollowTheMainTab() throws Exception {
		config.put("splash-screen-image", "/img/splash.png");
		config.put("output-file-basename", "app-${VERSION}");
		// Groups 1, 2 and 3 found in App.java fill the template, so a constant of 2.4.1 gives
		// 2.4-r1, which then fills ${VERSION} in the jar and archive names.
		config.put("extract-version", List.of("src/com/ex/App.java", "VERSION = \"(\\d+)\\.(\\d+)\\.(\\d+)\"", "${1}.${2}-r${3}"), ",");
		config.put("create-distro-file", true);
		config.put("distro-file", new File(out, "app-${VERSION}.zip").toString());
		// The leading slash of the subfolder is dropped in the archive, which gives
		// bundle/app-2.4-r1.jar.
		config.put("distro-subdir", "/bundle");
		config.put("description-short", "SGVhZA==");
		config.put("description-long", "TG9uZyB0ZXh0");
		String log = build();
		// The two description settings must come out in the log as the asserted heading and text.
		assertTrue(log.contains("Heading: Head\nDescription:\nLong text\n"), log);
		File jar = new File(out, "app-2.4-r1.jar");
		assertEquals("com.ex.App", manifest(jar).getValue("Main-Class"));
		// The splash path loses its leading slash in the manifest.
		assertEquals("img/splash.png", manifest(jar).getValue("SplashScreen-Image"));
		assertTrue(entries(new File(out, "app-2.4-r1.zip")).contains("bundle/app-2.4-r1.jar"));
	}

	@Test
	void digestFilesAreAcceptedByTheCheckTools() throws Exception {
		config.put("digest-sha-256", true);
		config.put("digest-sha1", true);
		config.put("digest-md5", true);
		build();
		// Each digest file must use the name-and-hash line layout that the matching coreutils tool
		// checks with -c.
		assertEquals("app.jar: OK\n", run(out, "sha256sum", "-c", "app.jar.sha256"));
		assertEquals("app.jar: OK\n", run(out, "sha1sum", "-c", "app.jar.sha1"));
		assertEquals("app.jar: OK\n", run(out, "md5sum", "-c", "app.jar.md5"));
	}

	@Test
	void tarArchivesAreListedAndExtractedByGnuTar() throws Exception {
		config.put("create-distro-file", true);
		// One build per name; the archive format follows from the file's ending, and the same two
		// entries are expected in each.
		for (String name : new String[] { "app.tar", "app.tar.gz", "app.tgz" }) {
			config.put("distro-file", new File(out, name).toString());
			build();
			assertEquals("app/core.jar\napp/app.jar\n", run(out, "tar", "-tf", name));
		}
		File x = new File(dir, "x");
		x.mkdirs();
		// Only the extracted .tgz is run; util.jar is not in the archive, so the class path takes
		// it from the project's lib folder, and the colon separator needs a Unix host.
		run(x, "tar", "-xzf", new File(out, "app.tgz").toString());
		assertEquals("HELLO, BOB!\n", run(x, "java", "-cp", "app/app.jar:app/core.jar:" + new File(app, "lib/util.jar"), "com.ex.App", "Bob"));
	}

	/** Makes a keystore with keytool and a plain signing properties file, and ticks signing. */
	void sign() throws Exception {
		File store = new File(dir, "keys.p12");
		// Makes an RSA key pair under alias me in a new PKCS12 store, with the same password for
		// store and key so the properties file can give both.
		run(dir, "keytool", "-genkeypair", "-keystore", store.toString(), "-storepass", "secret1", "-keypass", "secret1",
			"-alias", "me", "-dname", "CN=Boxer Test", "-keyalg", "RSA", "-storetype", "PKCS12");
		File properties = new File(dir, "signing.properties");
		TestWorkspace.write(properties, "keystore-file=" + store + "\nkeystore-pass=secret1\nkey-alias=me\nkey-pass=secret1\n");
		config.put("sign-jar", true);
		config.put("sign-properties-file", properties.toString());
	}

	@Test
	void theJarIsSignedWithTheSigningProperties() throws Exception {
		sign();
		// Not ticked, so the authority is not asked.
		config.put("time-stamp-authority-url", "http://127.0.0.1:9/");
		build();
		// Verbose output is needed because only it names the time stamp authority.
		String verify = run(out, "jarsigner", "-verify", "-verbose", "app.jar");
		assertTrue(verify.contains("jar verified."), verify);
		assertFalse(verify.contains("Timestamped by"), verify);
	}

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void aDamagedSigningPropertiesFileLeavesTheJarUnsigned() throws Exception {
		sign();
		// The properties file is replaced by one without the keystore file, alias or key password.
		TestWorkspace.write(new File(dir, "signing.properties"), "encryption-info=AES/CFB/NoPadding\nkeystore-pass=secret1\n");
		String log = build();
		assertTrue(log.contains("WARNING: Failed to sign JAR"), log);
		String verify = run(out, "jarsigner", "-verify", "app.jar");
		// Signing fails without stopping the build: app.jar is still written, only unsigned.
		assertTrue(verify.contains("jar is unsigned."), verify);
	}

	@Test
	void aTickedAuthorityTimeStampsTheSignature() throws Exception {
		sign();
		// A local stub authority whose URL is given to the packager; it has to be running during
		// build().
		TimeStampAuthority tsa = new TimeStampAuthority(0);
		try {
			config.put("time-stamp-authority-enabled", true);
			config.put("time-stamp-authority-url", tsa.url());
			build();
		} finally {
			// Stopped in finally so its server does not outlive a failed build; the signature
			// already carries the time stamp, so verifying needs no running authority.
			tsa.stop();
		}
		String verify = run(out, "jarsigner", "-verify", "-verbose", "app.jar");
		assertTrue(verify.contains("jar verified."), verify);
		assertTrue(verify.contains("Timestamped by \"CN=Boxer Test Time Stamp Authority\""), verify);
	}
}
