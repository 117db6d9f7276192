/*
 * Converts an XML feed file into a CSV file. rssToCsv turns a mapping string of [column, path]
 * pairs into ordered headers and element paths, parse walks the XML with a pull parser and
 * collects the text at those paths for each item element, and one fully quoted CSV line is written
 * per item under an unquoted header line. Paths are dotted element names from the document root,
 * such as rss.channel.item.title.
 */
package com.meldetro.utils.datasource;

import android.util.Log;

import com.meldetro.react.service.CollectionHelpers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GenericRssHelper {
    private static final String TAG = "GenericRssHelper";

    /**
     * Keeps a stack of open element names and collects text only while inside an item; each item
     * map holds every requested path, left "" when it never appears. Several text pieces at the
     * same path are joined with no separator. Namespace awareness makes getName return local
     * names, so prefixed elements match without their prefix.
     */
    private static List<Map<String, String>> parse(InputStream rssStream, List<String> paths) throws IOException, XmlPullParserException {
        List<Map<String, String>> items = new ArrayList<>();
        Set<String> pathSet = new HashSet<>(paths);

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(rssStream, "UTF-8");

        Deque<String> pathStack = new ArrayDeque<>();
        int eventType = parser.getEventType();
        Map<String, StringBuilder> currentItem = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                pathStack.push(parser.getName());
                Log.v(TAG, "START_TAG: " + parser.getName());
                if ("item".equals(parser.getName())) {
                    // An item start always opens a new map, so a nested item replaces the one
                    // being filled.
                    currentItem = new LinkedHashMap<>();
                    for (String path : paths) {
                        currentItem.put(path, new StringBuilder());
                    }
                }
            } else if (eventType == XmlPullParser.TEXT && currentItem != null) {
                String fullPath = buildPath(pathStack);
                String rawText = parser.getText();
                if (pathSet.contains(fullPath)) {
                    String cleaned = clean(rawText);
                    if (!cleaned.isEmpty()) {
                        currentItem.get(fullPath).append(cleaned);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                Log.v(TAG, "END_TAG: " + parser.getName());
                // The finished item is stored before the pop below, and every end tag pops one
                // name, keeping the stack as deep as the element nesting.
                if ("item".equals(parser.getName()) && currentItem != null) {
                    items.add(convertBuilders(currentItem));
                    currentItem = null;
                }
                pathStack.pop();
            }
            eventType = parser.next();
        }

        return items;
    }

    /**
     * The stack top is the innermost element, so the descending iterator goes root first: pushes
     * rss, channel, item, title give "rss.channel.item.title".
     */
    private static String buildPath(Deque<String> stack) {
        Iterator<String> it = stack.descendingIterator();
        StringBuilder path = new StringBuilder();
        while (it.hasNext()) {
            path.append(it.next());
            if (it.hasNext()) path.append(".");
        }
        String result = path.toString();
        return result;
    }

    /**
     * CDATA markers are removed as literal text, then each run of whitespace becomes one space and
     * the ends are trimmed.
     */
    private static String clean(String text) {
        if (text == null) return "";
        return text.replace("<![CDATA[", "")
                .replace("]]>", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private static Map<String, String> convertBuilders(Map<String, StringBuilder> fieldBuilders) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, StringBuilder> entry : fieldBuilders.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toString());
        }
        return result;
    }

    /**
     * "{['title','rss.channel.item.title'], ['link','rss.channel.item.link']}" gives title and
     * link mapped to their paths in that order. A pair that does not split into exactly two parts
     * is dropped, and a repeated column name keeps its first position but takes the last path.
     */
    private static Map<String, String> parseDataMapping(String dataMapping) {
        Map<String, String> map = new LinkedHashMap<>();
        if (dataMapping == null || dataMapping.trim().isEmpty()) return map;

        String trimmed = dataMapping.trim();
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }

        String[] pairs = trimmed.split("\\],\\s*\\[");
        for (String pair : pairs) {
            String p = pair.replace("[", "").replace("]", "").replace("'", "").trim();
            String[] parts = p.split("\\s*,\\s*");
            if (parts.length == 2) {
                map.put(parts[0], parts[1]);
            }
        }
        return map;
    }

    public static File rssToCsv(String dataMapping, File rssFile, File csvFile) throws IOException, XmlPullParserException {
        Map<String, String> mapping = parseDataMapping(dataMapping);
        if (mapping.isEmpty()) {
            throw new IllegalArgumentException("Invalid data mapping");
        }

        // Both lists follow the mapping's insertion order, so header i names the value from path
        // i.
        List<String> csvHeaders = new ArrayList<>(mapping.keySet());
        List<String> rssPaths = new ArrayList<>(mapping.values());

        InputStream stream = new FileInputStream(rssFile);
        List<Map<String, String>> items = parse(stream, rssPaths);

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), "UTF-8"));
        StringBuilder headerLine = new StringBuilder();
        for (Iterator<String> it = csvHeaders.iterator(); it.hasNext(); ) {
            headerLine.append(it.next());
            if (it.hasNext()) headerLine.append(",");
        }
        writer.write(headerLine.toString());
        writer.write("\n");

        for (Map<String, String> item : items) {
            for (int i = 0; i < rssPaths.size(); i++) {
                String value = (String) CollectionHelpers.getOrDefaultEmpty(item, rssPaths.get(i));
                writer.write(csvEscape(value));
                if (i < rssPaths.size() - 1) writer.write(",");
            }
            writer.write("\n");
        }

        // The input stream is closed only after the whole CSV has been written.
        writer.flush();
        writer.close();
        stream.close();

        return csvFile;
    }

    /**
     * Every value is quoted, with inner quotes doubled: a"b becomes "a""b". A null value becomes
     * an empty quoted field.
     */
    private static String csvEscape(String value) {
        if (value == null) return "\"\"";
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
