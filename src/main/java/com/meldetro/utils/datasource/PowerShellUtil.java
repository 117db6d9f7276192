/*
 * Expands a text template into display text for one CSV row. applyPattern runs fixed stages on
 * plain strings: $column$ lookups through CsvUtilsManager, then {KEYWORD(params)} and {key}
 * braces, then calc(...) arithmetic and BreakSentence(...) wrapping, and last String.format of any
 * %s with the row value. Each stage reads the previous stage's output, so a column value or date
 * token can become an operand of a later calc. The only shared state is the compiled
 * TOKEN_PATTERN, and date tokens read the current clock and default locale at call time. A calc
 * that fails to evaluate stays as its own text, and an unknown or failing date token becomes
 * empty.
 */
package com.meldetro.utils.datasource;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PowerShellUtil {
    private static final String TAG = "PowerShellUtil";

    // Resolves $column$ placeholders, {DATE(...)} / {ELAPSED(...)} tokens and calc(...) / BreakSentence(...)
    // expressions, then fills %s with the input value.
    public static String applyPattern(String pattern, String inputValue, List<String> availableColumns, String currentSelectedCsv, String generatedCsvName) {
        // With no template the row value comes back untouched.
        if (pattern == null) return inputValue;

        // Order matters: a calc or BreakSentence argument sees values already substituted, so
        // calc($Qty$*2) becomes calc(4*2) when the Qty column yields "4".
        String resolved = replaceColumnPlaceholders(pattern, availableColumns, currentSelectedCsv, generatedCsvName);
        String dynamicResolved = resolveDynamicPlaceholders(resolved, availableColumns, currentSelectedCsv, generatedCsvName);
        // Example: "Total: calc(%s*2,'0.00')" with input "3.5" has no $ or braces, the calc
        // becomes 3.5*2 = 7.0 formatted as "7.00", giving "Total: 7.00".
        resolved = replaceCalcExpressions(dynamicResolved, inputValue, availableColumns, currentSelectedCsv, generatedCsvName);

        // A result still shaped as one whole calc(...) is one whose evaluation failed and returned
        // its own text; it is tried once more and comes back unchanged if it fails again.
        if (resolved.startsWith("calc(") && resolved.endsWith(")")) {
            return evaluateCalcExpression(resolved, inputValue, availableColumns, currentSelectedCsv, generatedCsvName);
        }

        if (resolved.contains("%s")) {
            try {
                // Another % sequence in the text, such as a literal "50%", can make format throw;
                // the catch then returns only the bare input value, not the template.
                return String.format(resolved, inputValue);
            } catch (Exception e) {
                return inputValue;
            }
        }

        return resolved;
    }

    // Replaces every calc(...) and BreakSentence(...) occurrence, matching nested parentheses
    private static String replaceCalcExpressions(String input, String rowValue, List<String> availableColumns,
                                                 String currentSelectedCsv, String generatedCsvName) {
        if (input == null) return input;

        StringBuilder result = new StringBuilder();
        int i = 0, length = input.length();

        while (i < length) {
            // Both searches start at i; the earlier hit wins and -1 means that keyword does not
            // occur again.
            int calcIndex = input.indexOf("calc(", i);
            int breakIndex = input.indexOf("BreakSentence(", i);
            boolean isCalc = calcIndex != -1 && (breakIndex == -1 || calcIndex < breakIndex);
            int expressionStart = isCalc ? calcIndex : breakIndex;

            // No further expression: the rest is copied and scanning stops.
            if (expressionStart == -1) {
                result.append(input.substring(i));
                break;
            }

            result.append(input.substring(i, expressionStart));
            int argStart = expressionStart + (isCalc ? "calc(".length() : "BreakSentence(".length());
            // balance starts at 1 for the parenthesis already consumed with the keyword; on exit j
            // is one past the matching ')', e.g. "calc(1+(2*3))x" gives argument "1+(2*3)" with j
            // at 'x'.
            int balance = 1, j = argStart;

            while (j < length && balance > 0) {
                char ch = input.charAt(j);
                if (ch == '(') balance++;
                else if (ch == ')') balance--;
                j++;
            }

            // With unbalanced parentheses the remainder is copied verbatim, expression included.
            if (balance != 0) {
                result.append(input.substring(expressionStart));
                break;
            }

            String expressionArg = input.substring(argStart, j - 1);
            // The calc argument is rewrapped so evaluateCalcExpression can strip the wrapper; a
            // BreakSentence argument is used as raw text and is not scanned for nested
            // expressions.
            String resolvedArg = isCalc
                    ? evaluateCalcExpression(
                      "calc(" + expressionArg + ")", rowValue, availableColumns, currentSelectedCsv, generatedCsvName)
                    : expressionArg;

            if (!isCalc) {
                // The arguments are text, line length, line count and ellipsis flag, split on
                // the last three commas, so a comma in the text stays in it. With fewer than four
                // parts the raw argument text is output. A non-numeric length throws out of
                // applyPattern.
                String[] breakParts = resolvedArg.split(",(?=([^,]*,){0,2}[^,]*$)");
                // Example: "Hello, world,10,2,true" splits into "Hello, world", "10", "2" and
                // "true".
                if (breakParts.length >= 4) {
                    resolvedArg = breakSentence(breakParts[0].trim().replace("%s", rowValue),
                                                Integer.parseInt(breakParts[1].trim()),
                                                Integer.parseInt(breakParts[2].trim()),
                                                Boolean.parseBoolean(breakParts[3].trim()));
                }
            }

            result.append(resolvedArg);
            // Resuming after the closing parenthesis keeps the consumed expression from being
            // scanned again.
            i = j;
        }

        return result.toString();
    }

    private static String evaluateCalcExpression(String pattern, String inputValue,
                                                 List<String> availableColumns, String currentSelectedCsv, String generatedCsvName) {
        try {
            String inner = pattern.substring("calc(".length(), pattern.length() - 1);
            String mathExpr = inner;
            String formatPattern = null;

            // Only the first comma splits, so the format may hold commas: calc(1234.5,'#,##0.00')
            // prints "1,234.50" under an English default locale.
            if (inner.contains(",")) {
                String[] parts = inner.split(",", 2);
                mathExpr = parts[0].trim();
                // Quotes are stripped so '0.00' and "0.00" give the same pattern.
                formatPattern = parts[1].trim().replaceAll("['\"]", "");
            }

            // %s is filled before column lookup; a null inputValue makes replace throw, and the
            // catch returns the calc text.
            mathExpr = mathExpr.replace("%s", inputValue);
            mathExpr = replaceColumnPlaceholders(mathExpr, availableColumns, currentSelectedCsv, generatedCsvName);

            // Division by zero is double arithmetic, so it yields Infinity rather than throwing.
            double result = evalSimpleMath(mathExpr);

            if (formatPattern != null && !formatPattern.isEmpty()) {
                return new DecimalFormat(formatPattern).format(result);
            }

            // Without a format Double's string form is used, so 7 prints as "7.0".
            return String.valueOf(result);

        } catch (Exception e) {
            // Any parse, empty-stack or bad-format failure leaves the calc(...) text as it was.
            return pattern;
        }
    }

    private static double evalSimpleMath(String expr) {
        // Whitespace must go because unary-sign detection looks at the preceding character; "2 *
        // -3" would otherwise see a space before '-'.
        expr = expr.replaceAll("\\s+", "");
        return evaluate(expr);
    }

    // Two-stack infix evaluation supporting + - * / and parentheses
    private static double evaluate(String expr) {
        // values holds operands; ops holds pending operators and open parentheses.
        Stack<Double> values = new Stack<>();
        Stack<Character> ops = new Stack<>();
        int i = 0;

        while (i < expr.length()) {
            char c = expr.charAt(i);

            // Handle numbers including leading +/-
            if (Character.isDigit(c) || c == '.' || ((c == '+' || c == '-') && (i == 0 || expr.charAt(i - 1) == '(' || isOperator(expr.charAt(i - 1))))) {
                StringBuilder sb = new StringBuilder();

                // Capture optional sign
                if (c == '+' || c == '-') {
                    sb.append(c);
                    i++;
                }

                while (i < expr.length() && (Character.isDigit(expr.charAt(i)) || expr.charAt(i) == '.')) {
                    sb.append(expr.charAt(i++));
                }

                // A lone '.' reaches parseDouble and throws NumberFormatException, which
                // evaluateCalcExpression catches.
                values.push(Double.parseDouble(sb.toString()));
            } else if (c == '(') {
                ops.push(c);
                i++;
            } else if (c == ')') {
                // Reduces back to the matching '('; with none on the stack the pop below throws
                // EmptyStackException.
                while (!ops.isEmpty() && ops.peek() != '(') {
                    values.push(applyOp(ops.pop(), values.pop(), values.pop()));
                }
                ops.pop(); // remove '('
                i++;
            } else if (isOperator(c)) {
                // Using >= makes equal-precedence operators left-associative: 8-3-2 reduces 8-3
                // first and gives 3. '(' has precedence 0, so it is never popped here.
                while (!ops.isEmpty() && precedence(ops.peek()) >= precedence(c)) {
                    values.push(applyOp(ops.pop(), values.pop(), values.pop()));
                }
                ops.push(c);
                i++;
            } else {
                // Letters left in the expression, such as from an unresolved placeholder, are
                // ignored.
                i++; // Skip unknown char
            }
        }

        // An empty expression leaves values empty, so the final pop throws and the caller keeps
        // the calc text.
        while (!ops.isEmpty()) {
            values.push(applyOp(ops.pop(), values.pop(), values.pop()));
        }

        return values.pop();
    }

    private static boolean isOperator(char c) {
        return c == '+' || c == '-' || c == '*' || c == '/';
    }

    private static int precedence(char op) {
        switch (op) {
            case '+':
            case '-': return 1;
            case '*':
            case '/': return 2;
        }
        // Anything that is not one of the four operators, '(' included, ranks lowest.
        return 0;
    }

    /**
     * The right operand comes first because it is popped first: for 8-3 the pops give b = 3 and a
     * = 8, returning 5.
     */
    private static double applyOp(char op, double b, double a) {
        switch (op) {
            case '+': return a + b;
            case '-': return a - b;
            case '*': return a * b;
            case '/': return a / b;
        }
        return 0;
    }

    private static String resolveDynamicPlaceholders(String input, List<String> availableColumns,
                                                     String currentSelectedCsv, String generatedCsvName) {
        Matcher matcher = TOKEN_PATTERN.matcher(input);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String replacement = "";

            // Group 1 is set only when the keyword(params) form matched; otherwise group 3 holds a
            // plain {key}.
            if (matcher.group(1) != null) {
                String keyword = matcher.group(1).trim().toUpperCase(Locale.ROOT);
                String rawParams = matcher.group(2).trim();
                // Parameters get $column$ lookups before quote-aware splitting.
                String replacedParams = replaceColumnPlaceholders(rawParams, availableColumns, currentSelectedCsv, generatedCsvName);
                String[] params = smartSplitParams(replacedParams);


                // DATE and ELAPSED both dispatch on params[0]; any other keyword leaves the
                // replacement empty, so the token vanishes.
                switch (keyword) {
                    case "DATE":
                        resolveDatePlaceholder(params);
                        replacement=resolveDatePlaceholder(params);
                        break;
                    case "ELAPSED":
                        replacement= resolveDatePlaceholder(params);
                        break;
                }

            } else if (matcher.group(3) != null) {
                // Plain {key}: keep the key without braces
                replacement = matcher.group(3);
            }

            // quoteReplacement keeps a $ or \ in the replacement literal instead of reading it as
            // a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }

        matcher.appendTail(sb);
        return sb.toString();

    }

    private static String replaceColumnPlaceholders(String pattern, List<String> availableColumns,
                                                    String currentSelectedCsv, String generatedCsvName) {
        // The non-greedy match makes "$A$ and $B$" two keys, A and B, not one spanning key.
        Pattern VALUE_PATTERN = Pattern.compile("\\$(.*?)\\$");
        Matcher matcher = VALUE_PATTERN.matcher(pattern);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String key = matcher.group(1);
            // Values are looked up under both names joined by an underscore.
            String value = CsvUtilsManager.getColumnValue(currentSelectedCsv + "_" + generatedCsvName,
                                                          availableColumns, key);
            // A missing column becomes empty, so its placeholder disappears from the text.
            if (value == null) value = "";
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }

        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * "{DATE(MONTH)}" matches with group 1 "DATE" and group 2 "MONTH"; "{title}" matches group 3
     * "title". Parameters cannot contain ')', and a keyword cannot contain '(' or '}'.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\{([^\\(\\}]+)\\(([^\\)]*)\\)\\}|\\{([^\\}]+)\\}");

    private static Date parseFlexibleDate(String input) {
        // Null here is read by ELAPSED as a missing end date.
        if (input == null || input.trim().isEmpty()) return null;

        // Each form with a time comes before its date-only form because parse reads only a prefix;
        // the date-only form tried first would match and drop the time.
        String[] formatsToTry = {
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd",
                "dd-MM-yyyy HH:mm:ss",
                "dd-MM-yyyy",
                "MM/dd/yyyy HH:mm:ss",
                "MM/dd/yyyy",
                "dd-MMM-yyyy HH:mm:ss"
        };

        for (String format : formatsToTry) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over.
                sdf.setLenient(false);
                return sdf.parse(input);
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    private static long[] computeElapsed(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();

        // Absolute value for magnitude
        long absDiff =  diff < 0  ? -diff : diff;
        // Integer division drops the sub-second remainder.
        long totalSeconds = absDiff / 1000;

        // Example: 90061000 ms is 90061 s, giving 1 day, 1 hour, 1 minute and 1 second.
        long days = totalSeconds / (24 * 3600);
        long hours = (totalSeconds % (24 * 3600)) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        // Signed day count, negative when d2 is before d1
        long justDays = days;
        // Whole days are truncated before the sign is applied, so 23 hours apart gives 0 and 36
        // hours gives 1 or -1 by direction.
        if (diff < 0) {
            justDays = -justDays;
        } else if (diff == 0) {
            justDays = 0;
        }

        return new long[]{days, hours, minutes, seconds, justDays };
    }

    private static String toNaturalElapsed(long d, long h, long m, long s, boolean isPast) {
        StringBuilder sb = new StringBuilder();
        // Zero parts are left out: (0, 2, 0, 5, true) gives "2h 5s ago", and all zeros with isPast
        // gives just "ago".
        if (d > 0) sb.append(d).append("d ");
        if (h > 0) sb.append(h).append("h ");
        if (m > 0) sb.append(m).append("m ");
        if (s > 0) sb.append(s).append("s");

        if (isPast) {
            sb = new StringBuilder(sb.toString().trim()).append(" ago");
        }

        return sb.toString().trim();
    }

    /**
     * Example: "the quick brown fox jumps", length 10, 2 lines, ellipsis on gives "the quick" and
     * "brown fox", then "..." because "jumps" is left over: "the quick\rbrown fox...".
     */
    public static String breakSentence(String text, int maxLineLength, int maxLines, boolean addEllipsis) {
        if (text == null || text.trim().isEmpty()) return "";

        // Runs of whitespace collapse to single spaces, so lengths count one space per join.
        text = text.trim().replaceAll("\\s+", " ");
        String[] words = text.split("\\s+");

        // Use a list to collect all lines first
        List<String> lines = new ArrayList<>();
        int i = 0;

        // A maxLines of zero or less never enters the loop and returns an empty string.
        while (i < words.length && lines.size() < maxLines) {
            StringBuilder currentLine = new StringBuilder();

            // Calculate the remaining text from the current word position
            // and estimate how many lines it will need
            int remainingLines = maxLines - lines.size();
            String[] remainingWords = Arrays.copyOfRange(words, i, words.length);
            StringBuilder remainingTextSb = new StringBuilder();
            if (remainingWords.length > 0) {
                remainingTextSb.append(remainingWords[0]);
                for (int k = 1; k < remainingWords.length; k++) {
                    remainingTextSb.append(" ").append(remainingWords[k]);
                }
            }
            String remainingText = remainingTextSb.toString();

            // Calculate target length for this line
            // Consider both maxLineLength constraint and ideal distribution
            int idealRemainingLength = remainingText.length();
            // remainingLines is at least 1 inside the loop, so the division is safe.
            int idealLineLength = (int) Math.ceil((double) idealRemainingLength / remainingLines);

            // Use maximum of ideal length and maxLineLength
            int targetLength = Math.max(maxLineLength, idealLineLength);

            // Build the current line
            while (i < words.length) {
                String word = words[i];

                // Calculate what the line length would be if we add this word
                int potentialLength = currentLine.length() == 0 ?
                        word.length() :
                        currentLine.length() + 1 + word.length();

                // Check if we should stop here
                boolean overMaxLineLength = potentialLength > maxLineLength;
                boolean overTargetLength = currentLine.length() >= targetLength;
                boolean canAddMoreLines = remainingLines > 1; // Don't break if this is the last line

                // If we have content and hit max line length, break
                if (overMaxLineLength && currentLine.length() > 0) {
                    break;
                }

                // If we've reached target length and we're not on the last line, break
                if (overTargetLength && canAddMoreLines) {
                    break;
                }

                // Add the word
                if (currentLine.length() > 0) {
                    currentLine.append(' ');
                }
                currentLine.append(word);
                i++;
            }

            String lineStr = currentLine.toString().trim();
            lines.add(lineStr);
        }

        // Handle ellipsis if we didn't use all the text
        if (i < words.length && addEllipsis && !lines.isEmpty()) {
            String lastLine = lines.get(lines.size() - 1);
            lines.set(lines.size() - 1, lastLine + "...");
        }

        // Join lines with carriage return
        StringBuilder result = new StringBuilder();
        for (Iterator<String> it = lines.iterator(); it.hasNext();) {
            result.append(it.next());
            if (it.hasNext()) {
                result.append("\r");
            }
        }

        return result.toString();
    }

    private static String resolveDateParam(String param) {
        // A blank parameter becomes empty, which parseFlexibleDate then maps to null.
        if (param == null || param.trim().isEmpty()) return "";
        return param.trim();
    }

    private static String getTimeInWords(Calendar cal) {
        String[] numbers = {
                "Twelve", "One", "Two", "Three", "Four", "Five", "Six", "Seven",
                "Eight", "Nine", "Ten", "Eleven"
        };

        String[] minutes = {
                "", "Five", "Ten", "Fifteen", "Twenty", "Twenty-Five", "Thirty", "Thirty-Five",
                "Forty", "Forty-Five", "Fifty", "Fifty-Five"
        };

        int hour = cal.get(Calendar.HOUR);
        int minute = cal.get(Calendar.MINUTE);
        int amPm = cal.get(Calendar.AM_PM);

        // Calendar.HOUR runs 0 to 11, so noon and midnight read 0 and become 12; numbers[12 % 12]
        // is "Twelve".
        hour = hour == 0 ? 12 : hour; // 0 -> 12 for 12-hour clock
        String hourWord = numbers[hour % 12];

        String minuteWord;
        // Minutes round to the nearest five: 0 to 2 read "o'clock", 3 to 7 "Five", and 58 to 59
        // give 12, clamped to "Fifty-Five" without advancing the hour.
        if ((minute + 2) / 5 == 0) { // Minutes 0 to 2 round to the hour
            minuteWord = "o'clock";
        } else {
            int rounded = (minute + 2) / 5; // Round to nearest 5 min block
            // Example: 3:47 PM gives (47 + 2) / 5 = 9, so "Three Forty-Five PM".
            minuteWord = minutes[rounded >= 12 ? 11 : rounded];
        }

        String ampm = (amPm == Calendar.AM) ? "AM" : "PM";

        // Final formatting like: "Three Five AM"
        return hourWord + " " + minuteWord + " " + ampm;
    }

    private static String resolveDatePlaceholder(String[] params) {
        String key = null;
        try {
            // An empty params array throws here; the catch returns "".
            key = params[0].toUpperCase(Locale.ROOT);
            // The clock is read once so every field comes from the same instant.
            Date now = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            switch (key) {
                // Month and day names follow the default locale.
                case "MONTH": return new SimpleDateFormat("MMMM", Locale.getDefault()).format(now);
                case "MON": return new SimpleDateFormat("MMM", Locale.getDefault()).format(now);
                case "DD": return new SimpleDateFormat("dd", Locale.getDefault()).format(now);
                case "YYYY": return new SimpleDateFormat("yyyy", Locale.getDefault()).format(now);
                case "YY": return new SimpleDateFormat("yy", Locale.getDefault()).format(now);
                case "DAY": return new SimpleDateFormat("EEEE", Locale.getDefault()).format(now);
                case "GREETING": {
                    // Hours 0 to 11 give Morning, 12 to 16 Afternoon, 17 to 20 Evening, and 21 to
                    // 23 Night.
                    int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
                    if (hourOfDay < 12) return "Morning";
                    if (hourOfDay < 17) return "Afternoon";
                    if (hourOfDay < 21) return "Evening";
                    return "Night";
                }
                case "TIME_24": return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now);
                case "TIME_12": return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(now);
                case "TIME_HOUR": {
                    int hour = cal.get(Calendar.HOUR);
                    hour = hour == 0 ? 12 : hour;
                    return hour + " o'clock ";
                }
                case "TIME_HOUR_PERIOD": {
                    int hour = cal.get(Calendar.HOUR);
                    int amPm = cal.get(Calendar.AM_PM);
                    // Every PM hour reads "in the evening".
                    return (hour == 0 ? 12 : hour) + " o'clock " +
                            (amPm == Calendar.AM ? "in the morning" : "in the evening");
                }
                case "TIME_WITH_SECONDS": return new SimpleDateFormat("hh:mm:ss a", Locale.getDefault()).format(now);
                case "TIME_WORD": {
                    return getTimeInWords(cal);
                }
                case "ELAPSED": {
                    // The end date is optional; when absent, parseFlexibleDate("") returns null
                    // and the end falls back to now.
                    String startStr = params.length >= 2 ? resolveDateParam(params[1]) : null;
                    String endStr = params.length >= 3 ? resolveDateParam(params[2]) : null;

                    Date start = parseFlexibleDate(startStr);
                    Date end = parseFlexibleDate(endStr == null ? "" : endStr);

                    //  If start is invalid, return empty
                    if (start == null) return "";

                    //  If end is missing or invalid, fall back to now
                    end = end != null ? end : new Date();
                    long[] elapsed = computeElapsed(start, end);
                    // Only the magnitude is shown, with "ago" appended whichever date is later.
                    return toNaturalElapsed(elapsed[0], elapsed[1], elapsed[2], elapsed[3], true);
                }
                case "ELAPSED_TITLE": {
                    // Picks a title by the signed day difference between two dates:
                    // params[4] for 1, params[5] for -1, params[3] otherwise

                    if (params.length < 4) return ""; // ensure all args exist

                    String startDateStr = resolveDateParam(params[1]);
                    String endDateStr = resolveDateParam(params[2]);

                    Date d1 = parseFlexibleDate(startDateStr);
                    Date d2 = parseFlexibleDate(endDateStr);

                    //  Ensure both dates are valid
                    if (d1 == null || d2 == null) return "";

                    long[] elapsed = computeElapsed(d1, d2); // now valid
                    // Example: an end 36 hours after the start truncates to 1 day and selects
                    // params[4]; 23 hours truncates to 0 and selects params[3].
                    long diffDays = elapsed[4]; // signed days

                    String todayValue = params[3].trim();
                    // A missing optional title parameter yields an empty result for its case.
                    String yesterdayValue = params.length > 4 ? params[4].trim() : "";
                    String beforeTwoDays = params.length > 5 ? params[5].trim() : "";
                    String elseValue = todayValue;

                    if (diffDays == 1) {
                        return yesterdayValue;
                    }if (diffDays == -1) {
                        return beforeTwoDays;
                    }
                    return elseValue;
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    // Helper method that respects quoted strings
    private static String[] smartSplitParams(String raw) {
        // An empty array makes resolveDatePlaceholder fail at params[0] and return "".
        if (raw == null || raw.trim().isEmpty()) return new String[0];

        List<String> params = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean insideQuotes = false;

        for (char ch : raw.toCharArray()) {
            // Either quote character toggles the same flag and is kept in the parameter:
            // "a,'b,c',d" gives a, 'b,c' and d.
            if ((ch == '"' || ch == '\'')) {
                insideQuotes = !insideQuotes;
                current.append(ch);
            } else if (ch == ',' && !insideQuotes) {
                params.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(ch);
            }
        }

        // The last segment is always added, so a trailing comma yields an empty final parameter.
        params.add(current.toString().trim());
        return params.toArray(new String[0]);
    }

}
