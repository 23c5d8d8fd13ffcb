/*
 * A VariableValue of type string whose getString casts the stored value back to String.
 */
package com.apptimize;

public class StringVariable extends VariableValue
{
    public StringVariable(final String value, final boolean usesDefault)
    {
        super("string", value, usesDefault);
    }

    public String getString()
    {
        return (String) getValue();
    }
}
