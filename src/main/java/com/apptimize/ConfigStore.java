/*
 * Looks variables up by key in a map the caller supplies. The map is kept by reference, so entries
 * added to it later are seen by lookups.
 */
package com.apptimize;

import java.util.Map;

/**
 * The experiment configuration: the value each variable and code block has for this user.
 */
public class ConfigStore
{
    private final Map<String, VariableValue> variables;

    public ConfigStore(final Map<String, VariableValue> variables)
    {
        this.variables = variables;
    }

    public VariableValue getVariable(final String key)
    {
        return variables.get(key);
    }
}
