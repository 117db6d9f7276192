/*
 * Holds a String-to-String table from Malayalam code points to single Latin-1 characters in the
 * range U+00AA to U+00FF. The static initializer fills it once when the class loads.
 */
package com.meldetro.font.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class FontMapKarthika {

    /**
     * Every key and every value is exactly one char, so FontConverter.convert returns output the
     * same length as its input, since mapped and unmapped characters each contribute one char. For
     * example, ക് ക (U+0D15, U+0D4D, U+0D15) becomes U+00AA, U+00F9, U+00AA.
     */
    public static final Map<String, String> MAP = new LinkedHashMap<>();

    static {

        //Consonants

        MAP.put("\u0d15", "\u00aa");   // ക
        MAP.put("\u0d16", "\u00ab");   // ഖ
        MAP.put("\u0d17", "\u00ac");   // ഗ
        // Values are not consecutive throughout: ഗ takes U+00AC and ഘ takes U+00AE, so each entry
        // has to be edited individually rather than derived by counting.
        MAP.put("\u0d18", "\u00ae");   // ഘ
        MAP.put("\u0d19", "\u00af");   // ങ

        MAP.put("\u0d1a", "\u00b0");   // ച
        MAP.put("\u0d1b", "\u00b1");   // ഛ
        MAP.put("\u0d1c", "\u00b2");   // ജ
        MAP.put("\u0d1d", "\u00b3");   // ഝ
        MAP.put("\u0d1e", "\u00b4");   // ഞ

        MAP.put("\u0d1f", "\u00b5");   // ട
        MAP.put("\u0d20", "\u00b6");   // ഠ
        MAP.put("\u0d21", "\u00b7");   // ഡ
        MAP.put("\u0d22", "\u00b8");   // ഢ
        MAP.put("\u0d23", "\u00b9");   // ണ

        MAP.put("\u0d24", "\u00ba");   // ത
        MAP.put("\u0d25", "\u00bb");   // ഥ
        MAP.put("\u0d26", "\u00bc");   // ദ
        MAP.put("\u0d27", "\u00bd");   // ധ
        MAP.put("\u0d28", "\u00be");   // ന

        MAP.put("\u0d2a", "\u00bf");   // പ
        MAP.put("\u0d2b", "\u00c0");   // ഫ
        MAP.put("\u0d2c", "\u00c1");   // ബ
        MAP.put("\u0d2d", "\u00c2");   // ഭ
        MAP.put("\u0d2e", "\u00c3");   // മ

        MAP.put("\u0d2f", "\u00c4");   // യ
        MAP.put("\u0d30", "\u00c5");   // ര
        MAP.put("\u0d32", "\u00c6");   // ല

        MAP.put("\u0d35", "\u00c7");   // വ
        MAP.put("\u0d36", "\u00c8");   // ശ
        MAP.put("\u0d37", "\u00c9");   // ഷ
        MAP.put("\u0d38", "\u00ca");   // സ
        MAP.put("\u0d39", "\u00cb");   // ഹ
        // These two keys come after ഹ, out of code point order; insertion order does not affect
        // lookup.
        MAP.put("\u0d33", "\u00cc");   // ള
        MAP.put("\u0d34", "\u00cd");   // ഴ

        //Vowel signs

        MAP.put("\u0d3e", "\u00ee");   // ാ
        // The vowel signs start at U+00EE, while the consonants end at U+00CD.
        MAP.put("\u0d3f", "\u00ef");   // ി
        MAP.put("\u0d40", "\u00f0");   // ീ
        MAP.put("\u0d41", "\u00f1");   // ു
        MAP.put("\u0d42", "\u00f2");   // ൂ
        MAP.put("\u0d46", "\u00f3");   // െ
        MAP.put("\u0d47", "\u00f4");   // േ
        MAP.put("\u0d48", "\u00f5");   // ൈ
        MAP.put("\u0d4a", "\u00f6");   // ൊ
        MAP.put("\u0d4b", "\u00f7");   // ോ
        MAP.put("\u0d4c", "\u00f8");   // ൌ

        //Special signs

        MAP.put("\u0d4d", "\u00f9");   // ്
        // Keys missing from the table, such as the independent vowel U+0D05, are copied unchanged
        // by FontConverter, so output can mix Latin-1 and Malayalam characters.
        MAP.put("\u0d7b", "\u00fa");   // ൻ
        MAP.put("\u0d7c", "\u00fb");   // ർ
        MAP.put("\u0d7d", "\u00fc");   // ൽ
        MAP.put("\u0d7e", "\u00fd");   // ൾ

        MAP.put("\u0d02", "\u00fe");   // ം
        MAP.put("\u0d03", "\u00ff");   // ഃ
    }
}
