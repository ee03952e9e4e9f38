/*
 * Parses and formats dates as UTC with Locale.US, so the text does not depend on the device's zone
 * or language. A null input gives null instead of throwing.
 */
package at.privatra.sdk.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts between dates and their text form. All patterns are applied in UTC with Locale.US.
 */
public final class BCDateTimeUtil {
    public static final String DATE_FORMAT_SHORT_UTC = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private BCDateTimeUtil() {
    }

    private static SimpleDateFormat format(String pattern) {
        // A new SimpleDateFormat for each call, because the class is not thread-safe and these
        // methods can be called from any thread.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Returns null for null or unparsable text.
     */
    public static Date dateFromString(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return format(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Returns null for a null date.
     */
    public static String dateToString(Date date, String pattern) {
        return date == null ? null : format(pattern).format(date);
    }
}
