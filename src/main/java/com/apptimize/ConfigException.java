/*
 * Checked exception for invalid configuration, carrying only a message and no cause.
 */
package com.apptimize;

public class ConfigException extends Exception
{
    public ConfigException(final String message)
    {
        super(message);
    }
}
