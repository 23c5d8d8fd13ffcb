/*
 * Static helpers: format passes the locale and arguments to String.format, and display wraps a key
 * in double quotes, so color becomes "color".
 */
package com.apptimize;

import java.util.Locale;

public class MessageFormatter
{
    public static String format(final String pattern, final Locale locale, final Object... arguments)
    {
        return String.format(locale, pattern, arguments);
    }

    public static String display(final String key)
    {
        return "\"" + key + "\"";
    }
}
