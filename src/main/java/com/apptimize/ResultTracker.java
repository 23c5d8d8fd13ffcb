/*
 * Counts occurrences of each ResultCode in an EnumMap. A code that was never recorded reads as
 * zero. record reads the current count and stores it plus one.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.Map;

public class ResultTracker
{
    private final Map<ResultCode, Integer> counts = new EnumMap<ResultCode, Integer>(ResultCode.class);

    public void record(final ResultCode code)
    {
        counts.put(code, getCount(code) + 1);
    }

    public int getCount(final ResultCode code)
    {
        final Integer count = counts.get(code);
        return count == null ? 0 : count;
    }
}
