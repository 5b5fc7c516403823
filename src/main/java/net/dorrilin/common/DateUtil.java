package net.dorrilin.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates to and from text, in the device's time zone.
 */
public class DateUtil {

    public static String formatDateTime(Date date, String format) {
        return date == null ? "" : new SimpleDateFormat(format, Locale.US).format(date);
    }

    /**
     * @return the date, or null when the text is empty or not in the format.
     */
    public static Date parseDateTime(String text, String format) {
        try {
            return PLUtil.validateString(text) ? new SimpleDateFormat(format, Locale.US).parse(text) : null;
        } catch (ParseException e) {
            return null;
        }
    }
}
