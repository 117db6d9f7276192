/*
 * Holds a String-to-String table from Malayalam code points to ASCII strings of one or two
 * characters, in the shape that FontConverter.convert takes. The static initializer fills it once
 * when the class loads.
 */
package com.meldetro.font.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class FontMapChithira {

    /**
     * Every key is a single char, so FontConverter matches each one in its one-character step. For
     * example, ക followed by ാ becomes K then a, giving Ka.
     */
    public static final Map<String, String> MAP = new LinkedHashMap<>();

    static {

        // Code points that have no key, such as the independent vowel U+0D05, pass through
        // FontConverter unchanged.
        MAP.put("\u0d15", "K");     // ക
        MAP.put("\u0d16", "kH");    // ഖ
        MAP.put("\u0d17", "G");     // ഗ
        MAP.put("\u0d18", "Gh");    // ഘ
        MAP.put("\u0d19", "~");     // ങ

        MAP.put("\u0d1a", "C");     // ച
        MAP.put("\u0d1b", "Ch");    // ഛ
        MAP.put("\u0d1c", "J");     // ജ
        MAP.put("\u0d1d", "Jh");    // ഝ
        MAP.put("\u0d1e", "Nj");    // ഞ

        MAP.put("\u0d1f", "T");     // ട
        MAP.put("\u0d20", "Th");    // ഠ
        MAP.put("\u0d21", "D");     // ഡ
        MAP.put("\u0d22", "Dh");    // ഢ
        MAP.put("\u0d23", "N");     // ണ

        MAP.put("\u0d24", "t");     // ത
        MAP.put("\u0d25", "th");    // ഥ
        MAP.put("\u0d26", "d");     // ദ
        MAP.put("\u0d27", "dh");    // ധ
        MAP.put("\u0d28", "n");     // ന

        MAP.put("\u0d2a", "P");     // പ
        MAP.put("\u0d2b", "ph");    // ഫ
        MAP.put("\u0d2c", "B");     // ബ
        MAP.put("\u0d2d", "bh");    // ഭ
        MAP.put("\u0d2e", "M");     // മ

        MAP.put("\u0d2f", "Y");     // യ
        MAP.put("\u0d30", "R");     // ര
        MAP.put("\u0d32", "L");     // ല
        MAP.put("\u0d35", "V");     // വ
        MAP.put("\u0d36", "S");     // ശ
        MAP.put("\u0d37", "$");// ഷ
        MAP.put("\u0d38", "s");     // സ
        MAP.put("\u0d39", "H");     // ഹ
        // These keys follow ഹ rather than code point order; LinkedHashMap keeps insertion order,
        // which affects iteration only, not lookup.
        MAP.put("\u0d33", "Ll");    // ള
        MAP.put("\u0d34", "Z");     // ഴ

        MAP.put("\u0d3e", "a");     // ാ
        MAP.put("\u0d3f", "i");     // ി
        // Output cannot be split back into single letters, because ീ gives ii and so do two ി
        // signs in a row.
        MAP.put("\u0d40", "ii");    // ീ
        MAP.put("\u0d41", "u");     // ു
        MAP.put("\u0d42", "uu");    // ൂ
        MAP.put("\u0d46", "e");     // െ
        MAP.put("\u0d47", "ee");    // േ
        MAP.put("\u0d48", "ai");    // ൈ
        MAP.put("\u0d4a", "o");     // ൊ
        MAP.put("\u0d4b", "oo");    // ോ
        MAP.put("\u0d4c", "au");    // ൌ

        MAP.put("\u0d4d", "&");     // ്
        MAP.put("\u0d7b", "{");     // ൻ
        MAP.put("\u0d7c", "}");     // ർ
        MAP.put("\u0d7d", "<");     // ൽ
        MAP.put("\u0d7e", ">");     // ൾ

        MAP.put("\u0d02", "@");     // ം
        // The two-character value here is appended as is; FontConverter never looks values up
        // again.
        MAP.put("\u0d03", "!!");    // ഃ
    }
}
