package com.tech.applications.coretools;

public class StringTools {

    /**
     * Replaces each marker in text, from the left, by the next value. Markers left over when the
     * values run out stay as they are.
     */
    public static String fillParams(String text, String marker, String... values) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (String value : values) {
            int at = text.indexOf(marker, from);
            if (at < 0)
                break;
            sb.append(text, from, at).append(value);
            from = at + marker.length();
        }
        return sb.append(text.substring(from)).toString();
    }

    /**
     * The text with its first letter in upper case.
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty())
            return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
