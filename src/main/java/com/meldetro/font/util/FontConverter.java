/*
 * Rewrites text through a lookup map, trying a two-character key before a single character at each
 * position. Mapped values are appended and never rescanned; any unmapped character is copied
 * unchanged.
 */
package com.meldetro.font.util;

import java.util.Map;

public class FontConverter {

    // Convert string with given font map
    public static String convert(String text, Map<String, String> fontMap) {

        // Null and empty input both return an empty string; a null fontMap throws as soon as the
        // text is non-empty.
        if (text == null || text.isEmpty()) return "";

        StringBuilder result = new StringBuilder();

        int index = 0;

        while (index < text.length()) {

            boolean matched = false;

            // Try 2-character match
            if (index + 2 <= text.length()) {

                String twoChar = text.substring(index, index + 2);

                if (fontMap.containsKey(twoChar)) {

                    result.append(fontMap.get(twoChar));

                    index += 2;

                    matched = true;
                }
            }

            if (!matched) {

                String oneChar = text.substring(index, index + 1);

                result.append(
                        fontMap.containsKey(oneChar)
                                ? fontMap.get(oneChar)
                                : oneChar
                );

                index++;
            }
        }

        return result.toString();
    }
}
