/*
 * Describes a variable to read: its key, type name, default value and optional required string
 * value. The fields are package-private and final, and VariableReflector reads them because there
 * are no getters.
 */
package com.apptimize;

public class ApptimizeVar<T>
{
    final String key;
    final String type;
    final T defaultValue;
    final String requiredValue;

    /**
     * @param requiredValue the string value the variable must have, or null for any
     */
    public ApptimizeVar(final String key, final String type, final T defaultValue, final String requiredValue)
    {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.requiredValue = requiredValue;
    }
}
