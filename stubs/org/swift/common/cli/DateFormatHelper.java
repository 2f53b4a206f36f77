/*
 * Small replacement for outside code that cannot be had here: the command-line framework's
 * date formatting, driven by the --dateFormat parameter.
 */
package org.swift.common.cli;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;

/**
 * Formats dates from JSON text with the user's date format.
 */
public class DateFormatHelper {

    protected String dateFormat;

    /**
     * @param dateFormat SimpleDateFormat pattern; blank for the default
     */
    public DateFormatHelper(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * Convert an ISO 8601 JSON date, like 2020-01-31T10:00:00.000Z, to the user's format.
     * @param jsonDate JSON date text
     * @param includeTime true for date and time, false for the date alone (default format only)
     * @return formatted date, empty for a blank date, the text as given when it is not a date
     */
    public String getJsonDateAsString(String jsonDate, boolean includeTime) {
        if (StringUtils.isBlank(jsonDate)) {
            return "";
        }
        String format = StringUtils.isNotBlank(dateFormat) ? dateFormat : includeTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(format).format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(jsonDate));
        } catch (ParseException exception) {
            return jsonDate;
        }
    }
}
