/*
 * Small replacement for outside code that cannot be had here: the command-line framework's
 * formatted output helper.
 */
package org.swift.common.cli;

/**
 * Formatted output of labelled values.
 */
public class PrettyUtils {

    /**
     * Append one "label: value" line.
     * @param builder output being built
     * @param label label
     * @param value value, null gives an empty value
     */
    public static void appendLine(StringBuilder builder, String label, Object value) {
        builder.append(label).append(": ").append(CliUtils.cleanString(value)).append('\n');
    }
}
