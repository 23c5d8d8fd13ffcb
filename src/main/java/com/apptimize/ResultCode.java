/*
 * Outcome codes counted by ResultTracker; VARIABLE_MISMATCH is the only one defined.
 */
package com.apptimize;

public enum ResultCode
{
    VARIABLE_MISMATCH
}
