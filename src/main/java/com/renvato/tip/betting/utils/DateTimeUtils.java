/*
 * Formats a date with the given pattern in the default locale; a null date gives an empty string.
 */
package com.renvato.tip.betting.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {
    public static String stringFromDate(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
