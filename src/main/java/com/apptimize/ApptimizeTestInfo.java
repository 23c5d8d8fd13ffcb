/*
 * Immutable pair of a test or variable name and the variant value it ran with, built by
 * UserStore.markVariableUsed and handed to listeners.
 */
package com.apptimize;

public class ApptimizeTestInfo
{
    private final String name;
    private final Object variant;

    public ApptimizeTestInfo(final String name, final Object variant)
    {
        this.name = name;
        this.variant = variant;
    }

    public String getName()
    {
        return name;
    }

    public Object getVariant()
    {
        return variant;
    }
}
