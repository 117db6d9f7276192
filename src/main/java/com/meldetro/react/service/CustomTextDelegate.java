/*
 * Supplies the text for Lottie text layers: getText takes each layer's key, resolves it as a
 * placeholder token, and then gives the result one more token pass. Tokens of the form {TAG(args)}
 * or {args} read one column of a CSV row through CsvUtilsManager. The data type is prefixed with
 * the last path segment of the static mediaID. The S tag also word-wraps the value. The DATE tag
 * builds date, time, greeting and elapsed-time text from the clock, or from dates that may
 * themselves be CSV values. Keys that are not tokens are looked up in imageMapper or returned
 * unchanged.
 */
package com.meldetro.react.service;

import android.util.Log;

import com.meldetro.utils.datasource.CsvUtilsManager;
import com.meldetro.utils.datasource.PowerShellUtil;
import com.meldetro.utils.lang.MalayalamUnicodeJoiner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.TextDelegate;

/**
 * Each instance holds its own imageMapper, but mediaID is static, so every instance prefixes its
 * CSV data types with the same value.
 */
public class CustomTextDelegate extends TextDelegate {
    private static final String TAG = "CustomTextDelegate";


    /**
     * Serves three lookups: whole non-token keys to display text, a field index to a column name,
     * and a field index plus "_$F$" to a formatter pattern. It may be null; every lookup checks
     * for that.
     */
    private final Map<String, String> imageMapper;

    /**
     * Matches only commas outside braces. A comma is skipped when a '}' follows before any '{'.
     * "ELAPSED,{E,1,start},{E,1,end}" splits into "ELAPSED", "{E,1,start}" and "{E,1,end}".
     */
    private static final Pattern SAFE_SPLIT =
            Pattern.compile(",(?![^\\{]*\\})");

    /**
     * getText reads this on every call, so CSV rows are keyed by whatever value it holds at that
     * moment. Only the part after the last '/' is used.
     */
    public static String mediaID = null;


    /**
     * The first form captures a tag (group 1) and the text inside its parentheses (group 2); the
     * text must not contain ')'. The second form captures everything between the braces (group 3).
     * For example, "{S(Events,2,title)}" gives tag "S" with payload "Events,2,title", while
     * "{Events,2,title}" gives group 3 only.
     */
    private static final Pattern TOKEN_PATTERN =
            Pattern.compile(
                    "\\{([^\\(]+)\\(([^\\)]*)\\)\\}" +
                            "|" +
                            "\\{([^\\}]+)\\}"
            );

    public CustomTextDelegate(LottieAnimationView session , Map<String, String> imageMapper) {
        super(session);
        this.imageMapper = imageMapper;
        getMediaIdToken();
    }

    /**
     * Resolves a token string via the TOKEN_PATTERN.
     */
    public String resolveToken (String key) {

        // matches() must cover the whole key, so text with anything around the braces is not a
        // token and goes to imageMapper.
        Matcher matcher = TOKEN_PATTERN.matcher(key);

        if (!matcher.matches()) {

            return fallbackToImageMapper(key);
        }

        /* ---------------- S and DATE Tokens ---------------- */

        if (matcher.group(1) != null) {

            String tag = matcher.group(1).trim();
            String payload = matcher.group(2).trim();

            // DATE arguments are split with SAFE_SPLIT so that brace-wrapped CSV references stay
            // whole. Every other tag splits on each comma, and any tag other than DATE or S reads
            // like S without wrapping.
            if ("DATE".equalsIgnoreCase(tag))
                return resolveDatePlaceholder(smartSplitParams(payload));

            boolean split = "S".equalsIgnoreCase(tag);

            // An empty payload gives no parameters, and fetchRowText returns "" for that.
            String[] params = payload.isEmpty()
                    ? new String[0]
                    : payload.split(",");

            return fetchRowText(params,split);
        }

        /* ---------------- General Tokens ---------------- */
        if (matcher.group(3) != null) {
            String raw = matcher.group(3);

            // "{Events,2,title}" reads the same column as "{S(Events,2,title)}" but without
            // wrapping.
            String[] parms = raw.split(",");

            return fetchRowText(parms,false);

        }
        return key;
    }


    /**
     * A key missing from the map, or a null map, leaves the key itself as the displayed text.
     */
    private String fallbackToImageMapper (String key) {

        if (imageMapper != null) {
            String val = imageMapper.get(key);
            return val != null ? val : key;
        }

        return key;
    }



    /**
     * Strips mediaID to its last path segment in the same way as getMediaIdToken, so the
     * identifier passed matches the prefix used by the CSV lookups.
     */
    public static void clearPlaybackDataCacheMapping(){
        String id = mediaID;

        if(id != null && id.contains("/")){
            id = id.substring(id.lastIndexOf("/") + 1);
        }

        CsvUtilsManager.clearCacheForIdentifier(id);

    }



    /**
     * Resolves a reference "{type,row,column}" to one CSV cell, using the same prefixing as
     * fetchRowText. It returns "" when the row is empty or a lookup throws.
     */
    private String fetchDynamicValue (String key) {

        try {
            String resolved;

            /* -----------------------------
               Single value (fallback)
            ----------------------------- */

            if (!key.contains(",")) {
                // A value without a comma is returned trimmed, with any braces still present.
                resolved = key.trim();
                return resolved;
            }

            /* -----------------------------
               Dynamic value
            ----------------------------- */

            String sanitized = key
                    .replace("{", "")
                    .replace("}", "");

            String[] arr = sanitized.split(",");



            // With fewer than three parts, the reference is returned unchanged, braces included.
            // parseFlexibleDate then gets that text and finds no matching format.
            if (arr.length < 3) {
                return key;
            }

            String dataType = arr[0].trim();
            String position = arr[1].trim();
            String columnName = arr[2].trim();

            dataType = getMediaIdToken() + "_" + dataType;

            List<String> values =
                    CsvUtilsManager.getNextSequentialRow(
                            dataType,
                            position
                    );

            if (values != null && !values.isEmpty()) {

                resolved = CsvUtilsManager.getColumnValue(
                        dataType,
                        values,
                        columnName
                );

                return resolved;
            }
        } catch (Exception e) {
            // ignored
        }

        return "";
    }


    /**
     * Expands one ELAPSED argument: a brace-wrapped value is read from CSV, anything else is a
     * literal date string. Blank or null gives "".
     */
    private String resolveDateParam (String param) {

        if (param == null || param.trim().isEmpty())
            return "";

        param = param.trim();


        if (param.startsWith("{") && param.endsWith("}"))
            return fetchDynamicValue(param);

        return param;
    }


    /**
     * Parts are trimmed so that modes and dates compare without spaces. An empty payload yields
     * one empty part, which matches no date mode.
     */
    private String[] smartSplitParams (String payload) {

        String[] parts = SAFE_SPLIT.split(payload);

        for (int i = 0; i < parts.length; i++)
            parts[i] = parts[i].trim();


        return parts;
    }

    /**
     * Gives the resolved text one more pass. Surrounding braces are dropped, and text shaped like
     * Letters(...) is resolved as a token. A CSV cell holding "DATE(YYYY)" thus displays the
     * current year. The result of that pass is not examined again.
     */
    private String resolveNested (String value) {

        if (value == null || value.trim().isEmpty())
            return "";

        value = value.trim();


        if (value.startsWith("{") && value.endsWith("}"))
            value = value.substring(1, value.length() - 1).trim();


        if (value.matches("^[A-Za-z]+\\(.*\\)$"))
            return resolveToken("{" + value + "}");

        return value;
    }

    /* ===================================================
       CSV helpers
       =================================================== */

    private String fetchRowText (

            String[] parts,
            boolean wrapLines) {

        // Parameters are data type, row, column, then (for wrapping) maximum lines and maximum
        // characters. Row and column default to "1".
        if (parts.length == 0)
            return "";

        String deviceId = getMediaIdToken();
        String dataType = parts[0].trim();

        String row = parts.length > 1 ? parts[1].trim() : "1";

        String fieldIndex = parts.length > 2 ? parts[2].trim() : "1";

        List<String> fields =
                CsvUtilsManager.getNextSequentialRow(
                        deviceId + "_" + dataType,
                        row
                );

        if (fields == null || fields.isEmpty())
            return "";

        // When the field index has an entry in imageMapper, that entry is the column name and a
        // formatter may apply. Otherwise the index itself is passed as the column.
        String value = imageMapper == null ? null : imageMapper.get(fieldIndex);
        String finalValue;
        if(value == null){
            finalValue = CsvUtilsManager.getColumnValue(deviceId + "_" + dataType, fields, fieldIndex);
        }else{
            finalValue = CsvUtilsManager.getColumnValue(deviceId + "_" + dataType, fields, value);

            String formatter  = imageMapper.get(fieldIndex + "_$F$");
            if(formatter != null){
                try {
                    // If formatting throws, the unformatted cell value is kept.
                    finalValue = PowerShellUtil.applyPattern(formatter, finalValue,fields, deviceId ,dataType );
                }catch (Exception e){

                }

            }

        }

        if (wrapLines) {
            // The limits default to 2 lines of 10 characters. Both are parsed with
            // Integer.parseInt, so they must be integer text.
            String maxLinesStr =
                    parts.length > 3 ? parts[3].trim() : "2";
            String maxCharsStr =
                    parts.length > 4 ? parts[4].trim() : "10";



            List<String> lines = splitIntoLines(
                    finalValue,

                    Integer.parseInt(maxCharsStr),
                    Integer.parseInt(maxLinesStr)
            );

            // Lines are joined with "\n", with no trailing newline. An empty value gives "".
            StringBuilder sb = new StringBuilder();
            for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
                sb.append(it.next());
                if (it.hasNext()) sb.append("\n");
            }
            return sb.toString();

        }

        return finalValue;
    }


    /**
     * Greedy word wrap. Once the last allowed line is full, every remaining word still goes on
     * it, so that line may run past maxChars; with maxLines 1 the one line holds every word. With maxChars 10 and maxLines 2,
     * "Hello big world again" gives "Hello big" and "world again".
     */
    private List<String> splitIntoLines (
            String text,
            int maxChars,
            int maxLines) {

        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty())
            return lines;

        // Runs of whitespace count as one break.
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();

        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            // The separating space is counted only when the line already has text. Adding "world"
            // to "Hello big" gives 9 + 5 + 1 = 15.
            int len = line.length() + word.length();

            if (line.length() > 0)
                len++;

            if (len <= maxChars) {
                if (line.length() > 0)
                    line.append(" ");

                line.append(word);
            } else {
                // The current line is the last allowed one, so it takes all remaining words
                if (lines.size() == maxLines - 1) {

                    String remaining =
                            Arrays.stream(
                                            Arrays.copyOfRange(
                                                    words,
                                                    i,
                                                    words.length
                                            )
                                    )
                                    .collect(Collectors.joining(" "));

                    if (line.length() > 0)
                        line.append(" ");

                    line.append(remaining);
                    break;
                }

                // A first word longer than maxChars starts the first line itself, with no blank
                // line before it.
                if (line.length() > 0)
                    lines.add(line.toString());
                line = new StringBuilder(word);
            }
        }

        // The last line is kept only while there is room. After the break above, the size is
        // maxLines - 1, so the combined line is always added.
        if (line.length() > 0 &&
                lines.size() < maxLines)
            lines.add(line.toString());

        return lines;
    }

    /* ===================================================
       DATE / TIME PROCESSING
       =================================================== */

    private String resolveDatePlaceholder (String[] parts) {

        try {

            // Locale.ROOT makes the mode match case-insensitively, whatever the device language.
            String mode = parts[0].toUpperCase(Locale.ROOT);

            // One instant feeds both the formatters and the calendar, so all fields come from the
            // same moment.
            Date now = new Date();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);

            switch (mode) {

                case "YYYY":
                    // Formatters use the device locale, so month names, weekday names and AM/PM
                    // markers follow it.
                    return new SimpleDateFormat(
                            "yyyy",
                            Locale.getDefault())
                            .format(now);

                case "YY":
                    return new SimpleDateFormat(
                            "yy",
                            Locale.getDefault())
                            .format(now);


                case "MONTH":
                    return new SimpleDateFormat(
                            "MMMM",
                            Locale.getDefault())
                            .format(now);

                case "MON":
                    return new SimpleDateFormat(
                            "MMM",
                            Locale.getDefault())
                            .format(now);


                case "DD":
                    return new SimpleDateFormat(
                            "dd",
                            Locale.getDefault())
                            .format(now);


                case "DAY":
                    return new SimpleDateFormat(
                            "EEEE",
                            Locale.getDefault())
                            .format(now);


                case "TIME_12":
                    return new SimpleDateFormat(
                            "hh:mm a",
                            Locale.getDefault())
                            .format(now);



                case "TIME_24":
                    return new SimpleDateFormat(
                            "HH:mm",
                            Locale.getDefault())
                            .format(now);



                case "TIME_HOUR":
                    // Calendar.HOUR runs 0 to 11, so midnight and noon show as 12.
                    int hour = calendar.get(Calendar.HOUR);
                    if (hour == 0) hour = 12;
                    return hour + " o'clock ";



                case "TIME_HOUR_PERIOD":
                    int hh = calendar.get(Calendar.HOUR);
                    if (hh == 0) hh = 12;
                    // Any PM hour, including noon, is "in the evening". With hh 3 and PM this
                    // gives "3 o'clock in the evening".
                    return hh + " o'clock " +
                            (calendar.get(Calendar.AM_PM) ==
                                    Calendar.AM ? "in the morning" : "in the evening");



                case "TIME_WITH_SECONDS":
                    return new SimpleDateFormat(
                            "hh:mm:ss a",
                            Locale.getDefault())
                            .format(now);



                case "GREETING":
                    // Uses the 24-hour field: 11:59 is "Morning", 16:59 is "Afternoon", and 17:00
                    // is "Evening".
                    int h = calendar.get(Calendar.HOUR_OF_DAY);

                    if (h < 12)
                        return "Morning";
                    else if (h < 17)
                        return "Afternoon";
                    else
                        return "Evening";



                case "TIME_WORD":

                    return getTimeInWords(calendar);



                // Arguments are start and an optional end, each a literal date or a brace-wrapped
                // CSV reference.
                case "ELAPSED": {

                    int len = parts.length;
                    String startText = len >= 2 ? resolveDateParam(parts[1]) : null;
                    String endText = len >= 3 ? resolveDateParam(parts[2]) : null;


                    Date startDate = parseFlexibleDate(startText);
                    Date endDate = parseFlexibleDate(endText != null ? endText : "");

                    if (startDate == null) {
                        return "";
                    }

                    // Without an end, the span runs from the start to now.
                    if (endDate == null) {
                        endDate = startDate;
                    }

                    // The phase in elapsed[4] is not used, so a start two hours ahead and one two
                    // hours behind give the same text.
                    long[] elapsed = computeElapsed(startDate, endDate);
                    return toNaturalElapsed(elapsed[0], elapsed[1], elapsed[2], elapsed[3], true);

                }

                case "ELAPSED_TITLE":

                    // Needs start, end and the text shown between them. Optional texts for before
                    // the start (parts[4]) and after the end (parts[5]) default to "".
                    if (parts.length < 4)
                        return "";

                    String resolvesStartDate = resolveDateParam(parts[1]);
                    String resolvesEndDate = resolveDateParam(parts[2]);

                    Date startsDate = parseFlexibleDate(resolvesStartDate);
                    Date endsDate = parseFlexibleDate(resolvesEndDate);

                    if (startsDate == null || endsDate == null)
                        return "";



                    long[] timeElapsed = computeElapsed(startsDate ,endsDate);

                    // Phase 1 means now is before the start, 0 means between start and end
                    // inclusive, and -1 means after the end.
                    long phase = timeElapsed[4];

                    String onTime = parts[3].trim();
                    String preTime = parts.length > 4 ? parts[4].trim() : "";
                    String postTime = parts.length > 5 ? parts[5].trim() : "";

                    String resolved;

                    if (phase == 1) {         // future
                        resolved = preTime;
                    } else if (phase == -1) { // past
                        resolved = postTime;
                    } else {
                        resolved = onTime;    // current
                    }

                    return resolved;
            }

        } catch (Exception ignored) {}

        // Reached for unknown modes, and when any step above throws.
        return "";
    }

    /** -----------------------------
     *  Elapsed computation helpers
     *  ----------------------------- */
    private long[] computeElapsed (Date start, Date end) {

        // The distance measured depends on the phase: before the start it is the time until the
        // start, inside the span it is the time left until the end, and after the end it is the
        // time since the end.
        long nowMillis = System.currentTimeMillis();

        long startMillis = start.getTime();
        long endMillis = end.getTime();

        long phase;
        long diffMillis;

        if (nowMillis < startMillis) {
            // future
            phase = 1;
            diffMillis = startMillis - nowMillis;
        } else if (nowMillis <= endMillis) {
            // current (still valid)
            phase = 0;
            diffMillis = endMillis - nowMillis;
        } else {
            // past
            phase = -1;
            diffMillis = nowMillis - endMillis;
        }

        // Splits whole seconds into days, hours, minutes and seconds. 90061 seconds gives 1, 1, 1
        // and 1.
        long secondsTotal = Math.abs(diffMillis) / 1000;

        long days = secondsTotal / 86400;
        secondsTotal %= 86400;

        long hours = secondsTotal / 3600;
        secondsTotal %= 3600;

        long minutes = secondsTotal / 60;
        long seconds = secondsTotal % 60;

        return new long[]{days, hours, minutes, seconds, phase};
    }



    /** Flexible date parsing */
    private Date parseFlexibleDate (String raw) {

        // Blank input gives null, which the ELAPSED modes treat as a missing date.
        if (raw == null || raw.trim().isEmpty())
            return null;

        // Placeholders such as "xxxx-xx-xx 09:00:00" become today's date at nine before parsing.
        String normalized = normalizeUnknowns(raw.trim());

        return parseSingleDate(normalized);
    }



    /**
     * Formats are tried in order, and the first one that parses wins. SimpleDateFormat.parse
     * accepts a matching prefix, so each date-time form comes before its date-only form; otherwise
     * the time part would be dropped. Parsing is strict, so "01-01-2100" is not read as
     * yyyy-MM-dd. Returns null when no format parses.
     */
    private Date parseSingleDate (String raw) {

        if (raw == null || raw.isEmpty())
            return null;

        String[] formats = {
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd",
                "dd-MM-yyyy HH:mm:ss",
                "dd-MM-yyyy",
                "MM/dd/yyyy HH:mm:ss",
                "MM/dd/yyyy"
        };

        for (String f : formats) {
            try {
                // A new formatter is made for each attempt, since SimpleDateFormat keeps parse
                // state and lenient mode must be off for each one.
                SimpleDateFormat sdf =
                        new SimpleDateFormat(f, Locale.getDefault());
                sdf.setLenient(false);
                return sdf.parse(raw);
            } catch (Exception e) {
                // Each failed format is logged at verbose level before the next is tried.
                Log.v("DateParser",
                        "Format failed: " + f + " → " + e.getMessage());
            }
        }

        return null;
    }


    private String normalizeUnknowns(String value) {

        // Fills "xx" and "xxxx" fields with current values, zero-padded to two digits so the
        // strict formats accept them.
        Calendar c = Calendar.getInstance();
        String year   = String.valueOf(c.get(Calendar.YEAR));
        String month  = String.format("%02d", c.get(Calendar.MONTH) + 1);
        String day    = String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
        String hour   = String.format("%02d", c.get(Calendar.HOUR_OF_DAY));
        String minute = String.format("%02d", c.get(Calendar.MINUTE));
        String second = String.format("%02d", c.get(Calendar.SECOND));


        value = value.replaceAll("\\bxxxx\\b", year);       // year
        // The month is filled before the day, because the day pattern matches the first "-xx"
        // followed by a space or the end. In "YYYY-xx-xx" that is only the trailing pair once the
        // month is set.
        value = value.replaceFirst("-(xx)-", "-" + month + "-");
        value = value.replaceFirst("-(xx)(?=\\s|$)", "-" + day);
        value = value.replaceFirst("\\bxx(?=:)", hour);     // hour
        // The minute must be filled before the second, because the seconds pattern ":xx" at a word
        // boundary also matches the minute position.
        value = value.replaceFirst(":(xx)(?=:)", ":" + minute);    // minute
        value = value.replaceFirst(":(xx)\\b", ":" + second);

        return value;
    }






    /**
     * Returns the part of mediaID after the last '/', the whole value when it has no '/', or null
     * when mediaID is null.
     */
    private String getMediaIdToken() {
        String deviceId = mediaID;

        if (deviceId != null && deviceId.contains("/")) {
            deviceId = deviceId.substring(deviceId.lastIndexOf("/") + 1);
        }

        return deviceId;
    }



    private String toNaturalElapsed(long days, long hours, long minutes, long seconds, boolean includeSeconds) {

        // Totals below 10 seconds read "just a moment", and below 20 "a few seconds". 45 gives "45
        // seconds".
        long totalSeconds = days * 86400 + hours * 3600 + minutes * 60 + seconds;

        if (totalSeconds <= 0) return "just a moment";
        if (totalSeconds < 10) return "just a moment";
        if (totalSeconds < 20) return "a few seconds";
        if (totalSeconds < 60) return String.format("%02d seconds", seconds);

        List<String> parts = new ArrayList<>();

        if (days > 0) parts.add(days + (days == 1 ? " day" : " days"));
        if (hours > 0) parts.add(hours + (hours == 1 ? " hour" : " hours"));
        if (minutes > 0) parts.add(minutes + (minutes == 1 ? " minute" : " minutes"));

        if (includeSeconds) {
            // Seconds are always appended here, even when zero, with two digits. 90 seconds gives
            // "1 minute and 30 seconds".
            parts.add(String.format("%02d seconds", seconds));
        }

        if (parts.size() == 1) return parts.get(0);

        if (parts.size() == 2) return parts.get(0) + " and " + parts.get(1);

        // Three or more parts are joined with spaces and no "and". 1 day, 2 hours, 3 minutes and 5
        // seconds gives "1 day 2 hours 3 minutes 05 seconds".
        String last = parts.remove(parts.size() - 1);
        return parts.toString()
                .replace("[", "")
                .replace("]", "")
                .replace(",", "")
                + " " + last;
    }

    /**
     * Rounds the time to the nearest five minutes and spells it out. 3:18 PM gives "Three Twenty
     * PM".
     */
    private String getTimeInWords(Calendar calendar) {

            String[] hours = {
                    "Twelve", "One", "Two", "Three", "Four", "Five",
                    "Six", "Seven", "Eight", "Nine", "Ten", "Eleven"
            };

            String[] minutes = {
                    "", "Five", "Ten", "Fifteen", "Twenty",
                    "Twenty-Five", "Thirty", "Thirty-Five",
                    "Forty", "Forty-Five", "Fifty", "Fifty-Five"
            };

            int hour = calendar.get(Calendar.HOUR);
            int minute = calendar.get(Calendar.MINUTE);
            int amPm = calendar.get(Calendar.AM_PM);

            hour = (hour == 0) ? 12 : hour;

            String hourWord = hours[hour % 12];

            String minuteWord;
            if ((minute + 2) / 5 == 0) {
                // Minutes 0 to 2 round to the hour.
                minuteWord = "o'clock";
            } else {
                // Minutes 58 and 59 give index 12, which is clamped to "Fifty-Five" and stays on
                // the current hour.
                int index = (minute + 2) / 5;
                if (index >= minutes.length) index = minutes.length - 1;
                minuteWord = minutes[index];
            }

            String period = (amPm == Calendar.AM) ? "AM" : "PM";

            return hourWord + " " + minuteWord + " " + period;
        }

    @Override
        public String getText (String key) {

        // The key goes through MalayalamUnicodeJoiner.join first. A null or empty result shows as
        // "".
        key = MalayalamUnicodeJoiner.join(key);
        if (key == null || key.isEmpty())
            return "";

        String resolved = resolveToken(key);
        return resolveNested(resolved);
    }

}
