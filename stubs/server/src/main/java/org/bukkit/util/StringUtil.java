// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.util;

import java.util.Collection;

public final class StringUtil {
    private StringUtil() {
    }

    /** Adds to {@code collection} the originals that start with {@code token}, ignoring case, and returns it. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals,
                                                                           T collection) {
        for (String string : originals) {
            if (startsWithIgnoreCase(string, token)) {
                collection.add(string);
            }
        }
        return collection;
    }

    private static boolean startsWithIgnoreCase(String string, String prefix) {
        // Bukkit throws IllegalArgumentException on null arguments; no check here.
        return string.length() >= prefix.length() && string.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
