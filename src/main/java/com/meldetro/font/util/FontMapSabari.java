package com.meldetro.font.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is the only map here that also has independent vowels. Its keys are still single code
 * points.
 */
public class FontMapSabari {

    /**
     * Insertion order does not matter to FontConverter, which only uses containsKey and get.
     */
    public static final Map<String, String> MAP = new LinkedHashMap<>();

    static {

        // Consonants
        MAP.put("\u0d15", "k");     // ക
        MAP.put("\u0d16", "K");     // ഖ
        MAP.put("\u0d17", "g");     // ഗ
        MAP.put("\u0d18", "G");     // ഘ
        MAP.put("\u0d19", "f");     // ങ

        MAP.put("\u0d1a", "c");     // ച
        MAP.put("\u0d1b", "C");     // ഛ
        MAP.put("\u0d1c", "j");     // ജ
        MAP.put("\u0d1d", "J");     // ഝ
        MAP.put("\u0d1e", "F");     // ഞ

        MAP.put("\u0d1f", "q");     // ട
        MAP.put("\u0d20", "Q");     // ഠ
        MAP.put("\u0d21", "d");     // ഡ
        MAP.put("\u0d22", "D");     // ഢ
        MAP.put("\u0d23", "N");     // ണ

        MAP.put("\u0d24", "t");     // ത
        MAP.put("\u0d25", "T");     // ഥ
        MAP.put("\u0d26", "w");     // ദ
        MAP.put("\u0d27", "W");     // ധ
        MAP.put("\u0d28", "n");     // ന

        MAP.put("\u0d2a", "p");     // പ
        MAP.put("\u0d2b", "P");     // ഫ
        MAP.put("\u0d2c", "b");     // ബ
        MAP.put("\u0d2d", "B");     // ഭ
        MAP.put("\u0d2e", "m");     // മ

        MAP.put("\u0d2f", "y");     // യ
        MAP.put("\u0d30", "r");     // ര
        MAP.put("\u0d32", "l");     // ല

        MAP.put("\u0d35", "v");     // വ
        MAP.put("\u0d36", "x");     // ശ
        MAP.put("\u0d37", "X");     // ഷ
        MAP.put("\u0d38", "s");     // സ
        MAP.put("\u0d39", "h");     // ഹ
        MAP.put("\u0d33", "L");     // ള
        MAP.put("\u0d34", "z");     // ഴ

        // Independent Vowels
        MAP.put("\u0d05", "A");     // അ
        MAP.put("\u0d06", "Aa");    // ആ
        // "I" is also the value for ീ, so ഇ and ീ give the same output.
        MAP.put("\u0d07", "I");     // ഇ
        // "U" is also the value for ൂ.
        MAP.put("\u0d09", "U");     // ഉ
        MAP.put("\u0d0e", "E");     // എ
        MAP.put("\u0d12", "O");     // ഒ

        // Vowel Signs
        MAP.put("\u0d3e", "a");     // ാ
        MAP.put("\u0d3f", "i");     // ി
        MAP.put("\u0d40", "I");     // ീ
        MAP.put("\u0d41", "u");     // ു
        MAP.put("\u0d42", "U");     // ൂ
        MAP.put("\u0d46", "e");     // െ
        MAP.put("\u0d47", "eE");    // േ
        MAP.put("\u0d48", "ai");    // ൈ
        MAP.put("\u0d4a", "o");     // ൊ
        MAP.put("\u0d4b", "oO");    // ോ
        MAP.put("\u0d4c", "au");    // ൌ

        // Special signs
        MAP.put("\u0d4d", "~");     // ്
        MAP.put("\u0d7b", "`");     // ൻ
        MAP.put("\u0d7c", "^");     // ർ
        MAP.put("\u0d7d", "_");     // ൽ
        MAP.put("\u0d7e", "|");     // ൾ

        // "H" here and "h" for ഹ differ only by case. ഃ gives "hh", the same as two ഹ in a row.
        MAP.put("\u0d02", "H");     // ം
        MAP.put("\u0d03", "hh");    // ഃ
    }
}
