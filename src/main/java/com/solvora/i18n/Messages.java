/*
 * Holds one process-wide table of localized message strings and expands placeholders in them. The
 * first getInstance call that takes a basename builds the table. It reads basename.properties,
 * then basename_language.properties, then basename_language_country.properties through the class
 * loader, each later file overriding keys from earlier ones. Later calls ignore their arguments
 * and return that same instance. Each get method looks up a key and passes the text through subst,
 * which handles backslash escapes and {name} placeholders.
 */
package com.solvora.i18n;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Messages {

    /**
     * Only the first call's arguments take effect. Progress strings and any exceptions from
     * loading are appended to feedback when it is not null.
     */
    public static synchronized Messages getInstance(String basename, Map<String,String> messages, List<Object> feedback) {
        if (instance == null) {
            instance = new Messages(basename, messages, feedback);
        }
        return instance;
    }

    public static Messages getInstance(String basename, Map<String,String> messages) {
        return getInstance(basename, messages, null);
    }

    public static Messages getInstance(String basename) {
        return getInstance(basename, null, null);
    }

    /**
     * Returns the instance built earlier, or throws IllegalStateException if no getInstance with
     * parameters has run yet.
     */
    public static Messages getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must create an instance of Messages using a getInstance method that takes parameters before getting it again!");
        }
        else {
            return instance;
        }
    }

    /**
     * A missing key yields "?(key)". With no parameters, every {name} placeholder becomes
     * "?(name)".
     */
    public String get(String key) {
        String s = messages.get(key);
        if (s == null) {
            s = "?(" + key + ")";
        }
        return subst(s, null);
    }

    /**
     * Arguments are keyed "0", "1", ... by position. With "a" and null, {0} becomes "a" and {1}
     * vanishes, because a null value appends nothing.
     */
    public String get(String key, Object... parameters) {
        String s = messages.get(key);
        if (s == null) {
            s = "?(" + key + ")";
        }
        Map<String,String> args = new HashMap<>();
        for (int i = 0; i < parameters.length; i++) {
            args.put(String.valueOf(i), parameters[i] == null ? null : parameters[i].toString());
        }
        return subst(s, args);
    }

    /**
     * A placeholder whose name is absent from the map expands to nothing.
     */
    public String get(String key, Map<String,String> parameters) {
        String s = messages.get(key);
        if (s == null) {
            s = "?(" + key + ")";
        }
        return subst(s, parameters);
    }

    /**
     * Three states: 0 copies text, 1 follows a backslash, 2 collects a placeholder name up to '}'.
     * "Hi {0}!" with 0 mapped to "x" gives "Hi x!".
     */
    private String subst(String s, Map<String,String> parameters) {
        StringBuilder sb = new StringBuilder();
        int sLen = s.length();
        int state = 0;
        int start = 0;
        for (int i = 0; i < sLen; i++) {
            char c = s.charAt(i);
            switch (state) {
                case 0:
                    if (c == '\\') {
                        state = 1;
                    }
                    else if (c == '{') {
                        state = 2;
                        start = i + 1;
                    }
                    else {
                        sb.append(c);
                    }
                    break;
                case 1:
                    // n, r and t become control characters; any other escaped character is copied
                    // as is, so an escaped brace comes out as a literal brace.
                    switch (c) {
                        case 'n':
                            sb.append("\n");
                            break;
                        case 'r':
                            sb.append("\r");
                            break;
                        case 't':
                            sb.append("\t");
                            break;
                        default:
                            sb.append(c);
                    }
                    state = 0;
                    break;
                case 2:
                    if (c == '}') {
                        String key = s.substring(start, i);
                        String val = parameters == null ? "?(" + key + ")" : parameters.get(key);
                        if (val != null) {
                            sb.append(val);
                        }
                        state = 0;
                    }
                    break;
            }
        }
        // An unclosed brace keeps the remaining text without the brace, so "a{b" becomes "ab"; a
        // trailing lone backslash is dropped.
        if (state == 2) {
            sb.append(s.substring(start));
        }
        return sb.toString();
    }

    /**
     * Tries filename, then etc/filename, through the class loader, and returns true only if at
     * least one entry was stored. Read errors go into feedback instead of being thrown, and the
     * finally block closes the reader on every path.
     */
    private boolean load(ClassLoader loader, List<Object> feedback, String filename) {
        InputStream stream;
        if ((stream = loader.getResourceAsStream(filename)) == null) {
            if ((stream = loader.getResourceAsStream("etc/" + filename)) == null) {
                if (feedback != null) {
                    feedback.add("com.solvora.Messages: Found neither '" + filename + "' nor 'etc/" + filename + "'");
                }
                return false;
            }
            else {
                if (feedback != null) {
                    feedback.add("com.solvora.Messages: Loading 'etc/" + filename + "'");
                }
            }
        }
        else {
            if (feedback != null) {
                feedback.add("com.solvora.Messages: Loading '" + filename + "'");
            }
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, utf8));
        boolean loaded = false;
        try {
            String s;
            StringBuilder val = new StringBuilder();
            String key = null;
            while ((s = reader.readLine()) != null) {
                if (s.startsWith("#") || s.length() == 0) {
                    // comment or blank line
                }
                else if (Character.isWhitespace(s.charAt(0))) {
                    // A line starting with whitespace continues the current value and is appended
                    // trimmed with no separator, so "a = one" followed by "  two" gives "onetwo".
                    val.append(s.trim());
                }
                else {
                    // A new key line first stores the entry collected so far.
                    if (key != null) {
                        messages.put(key, val.toString());
                        key = null;
                        val.setLength(0);
                        loaded = true;
                    }
                    // The separator is the first '=' if one exists, otherwise the first ':', so
                    // "a:b=c" gives key "a:b" and value "c". A line with neither is skipped.
                    int firstEqual = s.indexOf("=");
                    int firstColon = s.indexOf(":");
                    int sep;
                    if (firstEqual == -1) {
                        if (firstColon == -1) {
                            continue;
                        }
                        else {
                            sep = firstColon;
                        }
                    }
                    else {
                        sep = firstEqual;
                    }
                    key = s.substring(0, sep).trim();
                    val.append(s.substring(sep + 1).trim());
                }
            }
            // Stores the last entry, which no following key line flushed.
            if (key != null) {
                messages.put(key, val.toString());
                loaded = true;
            }
        }
        catch (Exception ex) {
            if (feedback != null) {
                feedback.add(ex);
            }
        }
        finally {
            try {
                reader.close();
            }
            catch (IOException ex) {
                // ignored
            }
        }
        return loaded;
    }

    /**
     * Builds file names from the user.language and user.country system properties. With "en" and
     * "US", basename "msg" tries msg.properties, msg_en.properties and msg_en_US.properties in
     * that order. A notice goes to standard error if none stored anything.
     */
    private Messages(String basename, Map<String,String> messages, List<Object> feedback) {
        if (basename == null) {
            throw new IllegalArgumentException("The basename for Messages cannot be null!");
        }
        // A given map is used directly rather than copied, so the caller's map receives the loaded
        // entries.
        this.messages = messages == null ? new HashMap<String,String>() : messages;
        String country = System.getProperty("user.country");
        String language = System.getProperty("user.language");
        ClassLoader loader = getClass().getClassLoader();
        boolean loaded = false;
        loaded |= load(loader, feedback, basename + ".properties");
        loaded |= load(loader, feedback, basename + "_" + language + ".properties");
        loaded |= load(loader, feedback, basename + "_" + language + "_" + country + ".properties");
        if (!loaded) {
            System.err.println("No Messages found: " + basename + " for " + language + "_" + country);
        }
    }

    private Messages() {
        messages = null;
    }

    private final Map<String,String> messages;

    /**
     * Property files are decoded as UTF-8.
     */
    private static final Charset    utf8 = Charset.forName("UTF-8");
    /**
     * Shared singleton, set by the first getInstance call that takes parameters.
     */
    private static Messages instance = null;

}
