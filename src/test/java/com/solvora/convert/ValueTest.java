/*
 * Checks Value's parsing, unit conversion, formatting and refusals, plus the sample output of its
 * main. Conversions are checked both through a parsed Value and through the static convert helper,
 * and a type can be given to pick a unit when suffixes clash.
 */
package com.solvora.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvora.convert.Value.Type;
import com.solvora.convert.Value.Unit;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ValueTest {
	@Test
	void parsedValuesConvertBetweenUnitsOfTheirType() {
		// 5 lb to 2270 g means the tables put 454 g in a pound, checked to a tiny tolerance.
		assertEquals(2270, Value.parse("5 lb", Type.MASS).convertTo(Unit.GRAMS), 1e-9);
		// Without a type the suffix alone picks Fahrenheit; 212 degrees gives 100 Celsius.
		assertEquals(100, Value.parse("212\u00b0F").convertTo(Unit.CELSIUS), 1e-9);
		// 1.6 km comes out as about 5249.34 ft, checked to a hundredth.
		assertEquals(5249.34, Value.convert(1.6, Unit.KILOMETERS, Unit.FEET), 0.01);
		// Pressures and times go through atmospheres and hours like every other type.
		assertEquals(101325, Value.convert(1, Unit.ATMOSPHERES, Unit.PASCALS), 1e-6);
		assertEquals(14.696, Value.convert(760, Unit.MMMERCURY, Unit.PSI), 1e-9);
		assertEquals(23.93, Value.convert(1, Unit.DAYS, Unit.HOURS), 0.01);
		// A suffix shared by several units is found within the type asked for.
		assertEquals(Unit.METERS, Value.parse("3m", Type.LENGTH).unit());
		assertEquals(Unit.MINUTES, Value.parse("3m", Type.TIME).unit());
		// Formatting joins the number and the suffix with no space between them.
		assertEquals("1.5kg", new Value(1.5, Unit.KILOGRAMS).toString());
	}

	@Test
	void badTextAndMixedTypesAreRefused() {
		assertThrows(IllegalArgumentException.class, () -> Value.parse("5 parsnips"));
		// A bare suffix with no number fails in number parsing, not with the unknown-unit error.
		assertThrows(NumberFormatException.class, () -> Value.parse("kg"));
		// Units of different types refuse to convert.
		assertThrows(IllegalArgumentException.class, () -> Unit.KILOGRAMS.convert(1, Unit.METERS));
	}

	@Test
	void mainPrintsSampleConversions() {
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// main prints to System.err, so it is swapped for a UTF-8 buffer and put back in finally
		// even if main throws.
		System.setErr(new PrintStream(bytes, true, java.nio.charset.StandardCharsets.UTF_8));
		try {
			Value.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		String text = bytes.toString(java.nio.charset.StandardCharsets.UTF_8);
		// The degree sign must survive, which is why both the stream and the read use UTF-8.
		assertTrue(text.contains("100.0\u00b0C = 212.0\u00b0F\n"), text);
		assertTrue(text.contains("4850\u00b0F = 4850.0\u00b0F (parsed)\n"), text);
	}
}
