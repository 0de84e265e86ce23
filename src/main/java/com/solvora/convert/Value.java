/*
 * Converts quantities between units of the same kind. parse splits a string such as "4850°F" into
 * a number and a suffix, Unit.bySuffix maps the suffix to a Unit constant, and Unit.convert
 * rescales the number. Each non-temperature conversion multiplies by the source unit's factor and
 * divides by the target's, because each factor states how many primary units one unit holds. The
 * suffix lookup map is static and is filled by the Unit constructors, so it is complete once Unit
 * has initialized.
 */
package com.solvora.convert;

import java.util.HashMap;
import java.util.Map;

/**
 * Physical constants plus a number tagged with a unit. Conversion goes through each unit type's
 * primary unit (kg, km, h, atm or W), or through kelvin for temperatures.
 */
public class Value {
    /** The radius of the Sun is 696,342 km. */
    public static final double  SOLAR_RADIUS_KM         = 696342;
    public static final double  SOLAR_MASS_KG           = 1.9891e30;            // kg
    public static final double  SOLAR_LUMINOSITY_W      = 3.846e26;             // W

    /** The equatorial radius of the Earth is 6,378.1 km. Estimates of the mass of the Earth give a value of about 6 × 10^24 kg. */
    public static final double  EARTH_RADIUS_KM         = 6378.1;
    public static final double  EARTH_MASS_KG           = 5.97219e24;

    /**
     * The literal is scaled by 1e-3 to land in kilometres, giving 149597870.7, so every length
     * factor stays in kilometres.
     */
    public static final double  ASTRONOMICAL_UNIT_KM    = 149597870700e-3;
    public static final double  LIGHTYEAR_KM            = 9.4607304725808e12;
    public static final double  PARSEC_KM               = 3.08567758149137e13;

    /**
     * Length factors are kilometres per unit, so MILE_KM * 1000 gives 1609.344 metres per mile.
     */
    public static final double  MILE_KM                 = 1.609344;
    public static final double  FOOT_KM                 = 0.0003048;
    public static final double  YARD_KM                 = 0.0009144;
    
    public static final double  YEAR_DAYS_JULIAN                = 365.256363004;
    /**
     * Expressed in hours because hours are the TIME primary unit: 0.99726968 * 24 = 23.93447232.
     */
    public static final double  DAY_HOURS_SIDERAL               = 0.99726968 * 24;

    /**
     * convert only works between units that share a Type.
     */
    public enum Type {
        MASS, LENGTH, TIME, TEMPERATURE, PRESSURE, LUMINOSITY;
    }

    /**
     * Each constant carries its Type, a factor to that Type's primary unit and one or more
     * suffixes; the first suffix is shown and all of them are accepted when parsing.
     */
    public enum Unit {
        SOLAR_MASS          (Type.MASS,                 SOLAR_MASS_KG,      "M\ud800\udf0f", "sol" ),
        EARTH_MASS          (Type.MASS,                 EARTH_MASS_KG,      "M\ud800\udf08", "earth" ),
        KILOGRAMS           (Type.MASS,                 1,                  "kg"),
        GRAMS               (Type.MASS,                 1e-3,               "g",        "grams"),
        POUNDS              (Type.MASS,                 0.454,              "lbs",      "lb"),

        KILOMETERS          (Type.LENGTH,               1,                  "km"),
        METERS              (Type.LENGTH,               1e-3,               "m"),
        MILES               (Type.LENGTH,               MILE_KM,            "mi"),
        YARDS               (Type.LENGTH,               YARD_KM,            "yd"),
        FEET                (Type.LENGTH,               FOOT_KM,            "ft"),
        ASTRONOMICAL_UNITS  (Type.LENGTH,               ASTRONOMICAL_UNIT_KM,"AU",      "au"),
        SOLAR_RADIUS        (Type.LENGTH,               SOLAR_RADIUS_KM,    "R\ud800\udf0f", "sol"),
        EARTH_RADIUS        (Type.LENGTH,               EARTH_RADIUS_KM,    "R\ud800\udf08", "earth"),
        LIGHTYEARS          (Type.LENGTH,               LIGHTYEAR_KM,       "ly"),
        PARSEC              (Type.LENGTH,               PARSEC_KM,          "pc"),

        /**
         * Temperatures take a 0 factor because convert handles them with offset formulas through
         * kelvin rather than by scaling.
         */
        KELVIN              (Type.TEMPERATURE,          0,                  "\u00b0K", "K"),
        CELSIUS             (Type.TEMPERATURE,          0,                  "\u00b0C", "C"),
        FAHRENHEIT          (Type.TEMPERATURE,          0,                  "\u00b0F", "F"),

        SOLAR_LUMINOSITY    (Type.LUMINOSITY,           SOLAR_LUMINOSITY_W, "L\ud800\udf0f", "sol"),
        WATTS               (Type.LUMINOSITY,           1,                  "W",        "Watts"),

        /**
         * Years in hours: 365.256363004 days times 23.93447232 hours per day.
         */
        YEARS               (Type.TIME,                 YEAR_DAYS_JULIAN * DAY_HOURS_SIDERAL,"yr"),
        DAYS                (Type.TIME,                 DAY_HOURS_SIDERAL,  "d"),
        HOURS               (Type.TIME,                 1,                  "h"),
        MINUTES             (Type.TIME,                 1.0 / 60.0,         "m"),
        SECONDS             (Type.TIME,                 1.0 / 3600.0,       "s"),

        ATMOSPHERES         (Type.PRESSURE,             1,                  "atm"),
        /**
         * Pressure factors are atmospheres per unit, so 101325 Pa and 760 mmHg each equal 1 atm.
         */
        PASCALS             (Type.PRESSURE,             1.0 / 101_325.0,    "Pa"),
        MILLIBARS           (Type.PRESSURE,             1.0 / 1_013.25,     "mbar"),
        BARS                (Type.PRESSURE,             1.0 / 1.01325,      "bar"),
        MMMERCURY           (Type.PRESSURE,             1.0 / 760,          "mmHg"),
        INMERCURY           (Type.PRESSURE,             1.0 / 29.92,        "inHg"),
        PSI                 (Type.PRESSURE,             1.0 / 14.696,       "psi"),
        ;

        private final Type      type;
        /**
         * Number of primary units in one of this unit, e.g. 1 mile = 1.609344 km; it is not used
         * for temperatures.
         */
        private final double    multForPrimary;
        private final String[]  suffixes;

        /**
         * Registers every suffix, uppercased, in the shared Value.units map. A suffix shared by
         * several constants ("sol", "earth", "m") ends up mapped to whichever constant is declared
         * last: SOLAR_LUMINOSITY, EARTH_RADIUS and MINUTES.
         */
        private Unit(Type type, double multForPrimary, String... suffixes) {
            this.type = type;
            this.multForPrimary = multForPrimary;
            this.suffixes = suffixes;
            for (String suffix : suffixes) {
                units.put(suffix.toUpperCase(), this);
            }
        }

        public Type type() {
            return type;
        }

        /**
         * Untyped lookup through the uppercased map, so "kg", "KG" and "Kg" all find KILOGRAMS; an
         * unknown suffix gives null.
         */
        public static Unit bySuffix(String suffix) {
            return bySuffix(suffix, null);
        }

        /**
         * With a Type, it scans the constants in declaration order and returns the first of that
         * Type whose suffix matches, ignoring case. So "m" gives METERS with Type.LENGTH and
         * MINUTES with Type.TIME; it returns null when nothing matches.
         */
        public static Unit bySuffix(String suffix, Type type) {
            if (type == null) {
                return units.get(suffix.toUpperCase());
            }
            else {
                for (Unit u : values()) {
                    if (u.type() == type) {
                        for (String s : u.suffixes) {
                            if (s.equalsIgnoreCase(suffix)) {
                                return u;
                            }
                        }
                    }
                }
                return null;
            }
        }

        /**
         * Display suffix, the first one passed to the constructor.
         */
        public String suffix() {
            return suffixes[0];
        }

        /**
         * Throws when the Types differ and returns the value untouched for the same unit.
         * Temperatures go through kelvin; everything else scales through the primary unit.
         */
        public double convert(double value, Unit toUnit) {
            if (toUnit.type != type) {
                throw new IllegalArgumentException("Cannot convert " + value + " " + type + " to " + toUnit.type);
            }
            else if (this == toUnit) {
                return value;
            }
            if (type == Type.TEMPERATURE) {
                double kelvin;
                if (this == KELVIN) {
                    kelvin = value;
                }
                else if (this == CELSIUS) {
                    kelvin = value + 273.15;
                }
                else if (this == FAHRENHEIT) {
                    // Fahrenheit to kelvin: 212 gives (212 - 32) * 5 / 9 + 273.15 = 373.15.
                    kelvin = (value - 32) * 5.0 / 9.0 + 273.15;
                }
                else {
                    throw new IllegalArgumentException("Unhandled temperature " + this);
                }
                if (toUnit == KELVIN) {
                    return kelvin;
                }
                else if (toUnit == CELSIUS) {
                    return kelvin - 273.15;
                }
                else if (toUnit == FAHRENHEIT) {
                    // Kelvin to Fahrenheit: 373.15 gives 100 * 9 / 5 + 32 = 212.
                    return (kelvin - 273.15) * 9.0 / 5.0 + 32;
                }
                else {
                    throw new IllegalArgumentException("Unhandled temperature " + this);
                }
            }
            else {
                // Through the primary unit: 5280 ft to m is 5280 * 0.0003048 / 0.001 = 1609.344.
                return value * multForPrimary / toUnit.multForPrimary;
            }
        }
    }

    /**
     * Prints sample conversions and two parsed values to standard error.
     */
    public static void main(String[] args) {
        showConversion(1.5, Unit.KILOGRAMS, Unit.POUNDS);
        showConversion(1.6, Unit.KILOMETERS, Unit.FEET);
        showConversion(5280, Unit.FEET, Unit.METERS);
        showConversion(1, Unit.PARSEC, Unit.LIGHTYEARS);
        showConversion(100, Unit.CELSIUS, Unit.FAHRENHEIT);
        showConversion(212, Unit.FAHRENHEIT, Unit.KELVIN);
        showConversion(373.15, Unit.KELVIN, Unit.CELSIUS);
        showConversion(1, Unit.SOLAR_RADIUS, Unit.EARTH_RADIUS);
        showConversion(1, Unit.ASTRONOMICAL_UNITS, Unit.SOLAR_RADIUS);
        showConversion(1, Unit.ASTRONOMICAL_UNITS, Unit.KILOMETERS);
        showConversion(1, Unit.LIGHTYEARS, Unit.KILOMETERS);
        showConversion(1, Unit.LIGHTYEARS, Unit.ASTRONOMICAL_UNITS);
        System.err.println("4850\u00b0F = " + Value.parse("4850\u00b0F") + " (parsed)");
        System.err.println("0\u00b0C    = " + Value.parse("0\u00b0C").convertTo(Unit.FAHRENHEIT) + Unit.FAHRENHEIT.suffix());
    }

    private static void showConversion(double value, Unit from, Unit to) {
        // Number and suffix are joined with no space on both sides of the equals sign.
        System.err.println(value + from.suffix() + " = " + from.convert(value, to) + to.suffix());
    }

    private final double    value;
    private final Unit      unit;

    public Value(double value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    public static Value parse(String s) {
        return parse(s, null);
    }

    /**
     * Scans backwards for the last digit. Everything up to it, trimmed, is parsed as the number,
     * and the rest, trimmed, is the suffix, so "4850°F" splits into 4850 and "°F", and "1.5e3km"
     * into 1.5e3 and "km". A string with no digit leaves an empty number part, which
     * Double.parseDouble rejects with NumberFormatException. An unknown suffix throws
     * IllegalArgumentException that quotes the untrimmed suffix.
     */
    public static Value parse(String s, Type type) {
        int lastDigitIndex;
        for (lastDigitIndex = s.length() - 1; lastDigitIndex >= 0; lastDigitIndex--) {
            if (Character.isDigit(s.charAt(lastDigitIndex))) {
                break;
            }
        }
        double value = Double.parseDouble(s.substring(0, lastDigitIndex + 1).trim());
        String suffix = s.substring(lastDigitIndex + 1);
        Unit unit = Unit.bySuffix(suffix.trim(), type);
        if (unit != null) {
            return new Value(value, unit);
        }
        else {
            throw new IllegalArgumentException("Unknown suffix: '" + suffix + "'");
        }
    }

    /**
     * Static shorthand for fromUnit.convert, with the same exception on mismatched Types.
     */
    public static double convert(double value, Unit fromUnit, Unit toUnit) {
        return fromUnit.convert(value, toUnit);
    }

    /**
     * Returns the converted number; this instance keeps its own value and unit.
     */
    public double convertTo(Unit toUnit) {
        return unit.convert(value, toUnit);
    }

    public double doubleValue() {
        return value;
    }

    public Unit unit() {
        return unit;
    }

    @Override
    public String toString() {
        // Number followed directly by the display suffix, for example 4850.0°F.
        return value + unit.suffixes[0];
    }

    /**
     * The format receives the number first and the suffix second, so "%.1f %s" yields "4850.0 °F".
     */
    public String toString(String format) {
        return String.format(format, value, unit.suffixes[0]);
    }

    /**
     * Maps each uppercased suffix to its Unit; the Unit constructors fill it as the enum
     * initializes, and the untyped bySuffix reads it.
     */
    private static final Map<String,Unit>   units = new HashMap<>();

}
