package com.meldetro.utils.lang;

/**
 * Joins Malayalam sequences into their composed letters: a consonant with virama and zero width
 * joiner becomes its atomic chillu letter, and the two-part vowel signs become one sign.
 */
public class MalayalamUnicodeJoiner {
    private static final String VIRAMA_ZWJ = "\u0D4D\u200D";

    private static final String[][] JOINS = {
            {"\u0D23" + VIRAMA_ZWJ, "\u0D7A"},
            {"\u0D28" + VIRAMA_ZWJ, "\u0D7B"},
            {"\u0D30" + VIRAMA_ZWJ, "\u0D7C"},
            {"\u0D32" + VIRAMA_ZWJ, "\u0D7D"},
            {"\u0D33" + VIRAMA_ZWJ, "\u0D7E"},
            {"\u0D15" + VIRAMA_ZWJ, "\u0D7F"},
            {"\u0D46\u0D3E", "\u0D4A"},
            {"\u0D47\u0D3E", "\u0D4B"},
            {"\u0D46\u0D57", "\u0D4C"},
    };

    public static String join(String text) {
        if (text == null) {
            return null;
        }
        for (String[] pair : JOINS) {
            text = text.replace(pair[0], pair[1]);
        }
        return text;
    }
}
