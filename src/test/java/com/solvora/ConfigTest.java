/*
 * Checks Config against a real file in a temporary folder. It reads defaults before any file
 * exists, writes each value type with put, and reads them back through a second Config on the same
 * file. Storing null removes a key. A properties file written by hand is read with the comma
 * separator.
 */
package com.solvora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
	@TempDir
	File dir;

	@Test
	void eachTypeIsWrittenToTheFileAndReadBackByANewConfig() throws Exception {
		File file = new File(dir, ".boxer-conf");
		Config config = new Config(file, "header comment");
		assertEquals("dflt", config.get("name", "dflt"));
		assertTrue(config.get("flag", true));
		assertNull(config.get("list", null, null));
		config.put("name", "app");
		config.put("flag", false);
		// A null separator Base64-encodes each element before the commas join them. This lets the
		// comma inside "a,b", the non-ASCII é and the empty string all come back unchanged.
		config.put("list", List.of("a,b", "\u00e9", ""), null);
		// With "," the elements are joined raw. The split with limit -1 keeps the empty middle
		// element, so three items come back.
		config.put("split", List.of("x", "", "y"), ",");
		config.put("gone", "soon");
		config.put("gone", (String) null);

		String text = Files.readString(file.toPath());
		// Properties.store writes the comment as the first line, after a '#'.
		assertTrue(text.startsWith("#header comment"), text);
		assertFalse(text.contains("gone"));
		Config again = new Config(file, "header comment");
		assertEquals("app", again.get("name", "dflt"));
		assertFalse(again.get("flag", true));
		assertEquals(List.of("a,b", "\u00e9", ""), again.get("list", null, null));
		assertEquals(List.of("x", "", "y"), again.get("split", null, ","));
		assertEquals("dflt", again.get("gone", "dflt"));
	}

	@Test
	void aFileEditedByHandIsRead() throws Exception {
		File file = new File(dir, ".boxer-conf");
		// In the Java literal "(\\\\d+)" the file gets (\\d+). Properties.load turns the doubled
		// backslash into one, giving the (\d+) expected below.
		Files.writeString(file.toPath(), "# by hand\nmain-class = com.ex.App\nsign-jar=true\nextract-version=src/V.java,(\\\\d+),v${1}\n");
		Config config = new Config(file, "x");
		assertEquals("com.ex.App", config.get("main-class", ""));
		assertTrue(config.get("sign-jar", false));
		assertEquals(List.of("src/V.java", "(\\d+)", "v${1}"), config.get("extract-version", null, ","));
	}
}
