/*
 * Static getters read four fields of an ApptimizeVar, its key, type, default value and required
 * value, so callers can read them without holding the fields.
 */
package com.apptimize;

public class VariableReflector
{
    /**
     * Each getter dereferences var, so a null argument throws NullPointerException.
     */
    public static String getKey(final ApptimizeVar<?> var)
    {
        return var.key;
    }

    public static String getType(final ApptimizeVar<?> var)
    {
        return var.type;
    }

    public static Object getDefaultValue(final ApptimizeVar<?> var)
    {
        return var.defaultValue;
    }

    public static String getRequiredValue(final ApptimizeVar<?> var)
    {
        return var.requiredValue;
    }
}
