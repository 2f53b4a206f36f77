/*
 * Small replacement for outside code that cannot be had here: the command-line framework's
 * string and request utilities, with only the members this project calls.
 */
package org.swift.common.cli;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Static string, quoting and request helpers.
 */
public class CliUtils {

    /**
     * Compare two separated numeric strings part by part, for example "7.10" and "7.2".
     * @param value value to test
     * @param minimum minimum value
     * @param separator literal separator between parts
     * @return true if value is greater than or equal to minimum
     */
    public static boolean compareSeparatedGreaterThanOrEqual(String value, String minimum, String separator) {
        String[] values = value.split(Pattern.quote(separator));
        String[] minimums = minimum.split(Pattern.quote(separator));
        for (int i = 0; i < Math.max(values.length, minimums.length); i++) {
            long part = i < values.length && isNumeric(values[i]) ? Long.parseLong(values[i]) : 0;
            long minimumPart = i < minimums.length && isNumeric(minimums[i]) ? Long.parseLong(minimums[i]) : 0;
            if (part != minimumPart) {
                return part > minimumPart;
            }
        }
        return true;
    }

    /**
     * Build a URL query string from a map, each name and value URL-encoded.
     * @param parameters name and value pairs, may be null
     * @param append true to continue an existing query string (starts with &amp;), false to start one (starts with ?)
     * @return the query string, empty when there are no parameters
     */
    public static String generateParameterString(Map<String, String> parameters, boolean append) {
        StringBuilder builder = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                builder.append(builder.length() == 0 && !append ? '?' : '&');
                builder.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
        }
        return builder.toString();
    }

    /**
     * Sleep, ignoring interruption.
     * @param milliseconds time to sleep
     */
    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @param value value to test
     * @return true when the value is a whole number
     */
    public static boolean isNumeric(String value) {
        return value != null && value.matches("-?\\d+");
    }

    /**
     * @param value value to quote
     * @return value in single quotes
     */
    public static String quoteString(String value) {
        return "'" + value + "'";
    }

    /**
     * Quote a value for a command line, escaping embedded double quotes.
     * @param value value to quote
     * @return value in double quotes
     */
    public static String doubleQuoteString(String value) {
        return '"' + cleanString(value).replace("\"", "\\\"") + '"';
    }

    /**
     * Append a CSV field: double quoted, with embedded double quotes doubled.
     * @param builder CSV being built
     * @param value field value, null gives an empty field
     */
    public static void appendDoubleQuoteString(StringBuilder builder, Object value) {
        builder.append('"').append(cleanString(value).replace("\"", "\"\"")).append('"');
    }

    /**
     * Append a CSV field followed by a comma.
     * @param builder CSV being built
     * @param value field value
     */
    public static void appendDoubleQuoteStringWithComma(StringBuilder builder, Object value) {
        appendDoubleQuoteString(builder, value);
        builder.append(',');
    }

    /**
     * @param value flag
     * @return Yes or No
     */
    public static String getYesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    /**
     * @param value any value
     * @return its text, empty for null
     */
    public static String cleanString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * @param value value for a URL
     * @return the UTF-8 URL-encoded value
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(cleanString(value), "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
