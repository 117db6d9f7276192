package com.meldetro.utils.datasource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHelper {
    private static final String TAG = "JSONHelper";

    /**
     * Walks dot-separated keys. A JSONArray at any step yields its first element and uses up that
     * key, so "a.b" on {"a":[{"b":1}]} returns {"b":1}, not 1. A scalar reached early is returned
     * and the remaining keys are ignored. A missing key gives null.
     */
    private static Object getValueByJsonPath(JSONObject json, String keyPath) {
        try {
            String[] keys = keyPath.split("\\.");
            Object current = json;

            for (String key : keys) {
                if (current instanceof JSONObject) {
                    current = ((JSONObject) current).opt(key);
                } else if (current instanceof JSONArray) {
                    // If it's a JSONArray, take the first element directly
                    current = ((JSONArray) current).opt(0);
                }
                if (current == null) {
                    return null;
                }
            }
            return current;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes two lines: the header, then the value's text as a quoted field. A missing value
     * leaves the second line empty. Any failure returns false.
     */
    public static boolean jsonToCsv(String mapping, File jsonFile, File csvFile) {
        try {
            if (!jsonFile.exists()) {
                return false;
            }

            // Parse mapping in format {"header,keyPath"} (array also allowed)
            String[] parts = parseMapping(mapping);
            if (parts == null) {
                return false;
            }
            String header = parts[0];
            String jsonPath = parts[1];

            // Read json and extract the specified value
            String jsonString = new String(Files.readAllBytes(jsonFile.toPath()));
            JSONObject root = new JSONObject(jsonString);
            Object value = getValueByJsonPath(root, jsonPath);

            String body = "";
            if (value != null) {
                // Quoted as a CSV field, so a comma in the value stays in one cell.
                body = "\"" + value.toString().replace("\"", "\"\"") + "\"";
            }

            // Write CSV (single cell only)
            FileOutputStream fos = new FileOutputStream(csvFile);
            String csv = header + "\n" + body;
            fos.write(csv.getBytes());
            fos.close();

            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Neither header nor path may contain a comma. After braces, brackets and quotes are stripped,
     * there must be exactly two comma-separated items, as in {"Title,data.name"}.
     */
    private static String[] parseMapping(String mapping) {
        try {
            String clean = mapping.replace("{", "").replace("}", "")
                                  .replace("[", "").replace("]", "")
                                  .replace("\"", "").replace("'", "");
            String[] items = clean.split(",");
            if (items.length != 2) return null;
            return new String[]{items[0].trim(), items[1].trim()};
        } catch (Exception e) {
            return null;
        }
    }
}
