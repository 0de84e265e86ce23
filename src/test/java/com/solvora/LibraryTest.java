/*
 * Each test stands alone and uses one class through its public methods. Printed output is checked
 * by swapping System.err for a buffer and always restoring it in a finally block. The range helper
 * builds a ComparableRange and sets its first and second comparators. A null second comparator and
 * bound give a one-sided range. The Runner test starts sh, so it needs a POSIX shell on the path.
 */
package com.solvora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvora.ComparableRange.Comparator;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Settings, Version, Filename, Runner and ComparableRange, used as another program would.
 */
class LibraryTest {
	@Test
	void settingsKeepEachTypeAndNullRemoves() {
		// The instance is looked up by this test class, and each get below reads back the key that
		// the put above it used.
		Settings settings = Settings.getInstance(LibraryTest.class);
		settings.put("name", "value");
		settings.put("count", 42);
		settings.put("ratio", 0.5);
		settings.put("flag", true);
		settings.put("bounds", new Rectangle(10, 20, 300, 200));
		// As with Config, a null separator is expected to keep the comma in "a,b" and the empty
		// element. The ";" separator joins the elements raw.
		settings.put("list", List.of("a,b", ""), null);
		settings.put("split", List.of("x", "y"), ";");
		assertEquals("value", settings.get("name", "dflt"));
		assertEquals(42, settings.get("count", 0));
		assertEquals(0.5, settings.get("ratio", 0.0));
		assertTrue(settings.get("flag", false));
		assertEquals(new Rectangle(10, 20, 300, 200), settings.get("bounds", (Rectangle) null));
		assertEquals(List.of("a,b", ""), settings.get("list", null, null));
		assertEquals(List.of("x", "y"), settings.get("split", null, ";"));
		// The cast picks the String overload. A bare null would match several reference-typed put
		// overloads and would not compile.
		settings.put("name", (String) null);
		assertEquals("dflt", settings.get("name", "dflt"));
	}

	@Test
	void versionsParseAndSortAndMainPrintsThemInOrder() {
		// The leading "v" is expected to be dropped while the letter suffix stays.
		assertEquals("1.2.3beta", Version.parse("v1.2.3beta").toString());
		// "1.2-rc3" is expected to read as 1.2.3, with the digits after the letters becoming a
		// third number.
		assertEquals("1.2.3", Version.parse("1.2-rc3").toString());
		// Numbers compare as numbers, not text: 10 > 9, so 1.10 sorts after 1.9.
		assertTrue(Version.parse("1.10").compareTo(Version.parse("1.9")) > 0);
		// A shorter version sorts before its ".0" form and before its suffixed form.
		assertTrue(Version.parse("1.2").compareTo(Version.parse("1.2.0")) < 0);
		assertTrue(Version.parse("1.2").compareTo(Version.parse("1.2beta")) < 0);
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bytes, true));
		try {
			// main is expected to print each argument to System.err, sorted and prefixed with "***
			// ", one per line.
			Version.main(new String[] { "1.10", "1.2beta", "1.9", "1.2" });
		} finally {
			System.setErr(err);
		}
		assertEquals("*** 1.2\n*** 1.2beta\n*** 1.9\n*** 1.10\n", bytes.toString());
	}

	@Test
	void filenameResolvesTheTildeOfThisAndOtherUsers() {
		File home = new File(System.getProperty("user.home"));
		assertEquals(new File(home, "x/y"), Filename.resolveTilde("~/x/y"));
		// "~bob" is expected to resolve beside this user's home: the home's parent folder plus
		// "bob".
		assertEquals(new File(home.getParentFile(), "bob/x"), Filename.resolveTilde("~bob/x"));
		// A tilde that is not at the start of the path stays literal.
		assertEquals(new File("/abs/~x"), Filename.resolveTilde("/abs/~x"));
	}

	@Test
	void runnerFeedsStdinAndCollectsStdoutAndStderr() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// cat copies the fed stdin to stdout, then echo writes "oops" to stderr. Each stream must
		// land in its own buffer.
		Runner.execute(new ByteArrayInputStream("fed in\n".getBytes()), out, err, "sh", "-c", "cat; echo oops >&2");
		assertEquals("fed in\n", out.toString());
		assertEquals("oops\n", err.toString());
	}

	static ComparableRange<Integer> range(Comparator first, int a, Comparator second, Integer b) {
		ComparableRange<Integer> range = new ComparableRange<>(a, b);
		range.setFirstComparator(first);
		range.setSecondComparator(second);
		return range;
	}

	@Test
	void rangesCompareOneAndTwoSided() {
		// One-sided LT 5: 4 matches, and 5 does not because the comparison is strict.
		assertTrue(range(Comparator.LT, 5, null, null).isMatch(4));
		assertFalse(range(Comparator.LT, 5, null, null).isMatch(5));
		// GE 1 with LE 5 includes both ends, 1 and 5, and excludes 0 and 6.
		ComparableRange<Integer> between = range(Comparator.GE, 1, Comparator.LE, 5);
		assertTrue(between.isMatch(1) && between.isMatch(5));
		assertFalse(between.isMatch(0) || between.isMatch(6));
		// LT 1 with GT 5 matches values outside the span, 0 and 6, but not 3 inside it.
		ComparableRange<Integer> outside = range(Comparator.LT, 1, Comparator.GT, 5);
		assertTrue(outside.isMatch(0) && outside.isMatch(6));
		assertFalse(outside.isMatch(3));
		assertEquals(Comparator.LE, Comparator.fromString("le", null));
		// The word form "le" is recognized, while the ≤ character yields null when null is passed
		// as the second argument.
		assertNull(Comparator.fromString("\u2264", null));
	}

	@Test
	void pairsAreIntersectingOrDisjoint() {
		// A pair intersects when both conditions can hold for one value (GE/LE, GT/LT, NE/NE). It
		// is disjoint when they cannot (LT/GT, EQ/EQ).
		assertTrue(ComparableRange.isIntersectingComparison(Comparator.GE, Comparator.LE));
		assertTrue(ComparableRange.isIntersectingComparison(Comparator.GT, Comparator.LT));
		assertTrue(ComparableRange.isIntersectingComparison(Comparator.NE, Comparator.NE));
		assertFalse(ComparableRange.isIntersectingComparison(Comparator.LT, Comparator.GT));
		assertTrue(ComparableRange.isDisjointComparison(Comparator.LT, Comparator.GT));
		assertTrue(ComparableRange.isDisjointComparison(Comparator.EQ, Comparator.EQ));
		assertFalse(ComparableRange.isDisjointComparison(Comparator.GE, Comparator.LE));
	}
}
