package com.apptimize;

public class VariableValue
{
    private final String type;
    private final Object value;
    private final boolean usesDefault;

    /**
     * @param usesDefault true when the user's variant keeps the variable's default value
     */
    public VariableValue(final String type, final Object value, final boolean usesDefault)
    {
        this.type = type;
        this.value = value;
        this.usesDefault = usesDefault;
    }

    public String getType()
    {
        return type;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean usesDefault()
    {
        return usesDefault;
    }
}
