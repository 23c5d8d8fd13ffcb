/*
 * Holds a single ResultTracker, created with the context and shared through the getter.
 */
package com.apptimize;

public class AppContext
{
    private final ResultTracker resultTracker = new ResultTracker();

    public ResultTracker getResultTracker()
    {
        return resultTracker;
    }
}
