/*
 * A VariableValue of type method naming the test method to run; usesDefault is always false.
 */
package com.apptimize;

public class TestMethodRef extends VariableValue
{
    public TestMethodRef(final String methodName)
    {
        super("method", methodName, false);
    }

    public String getMethodName()
    {
        return (String) getValue();
    }
}
