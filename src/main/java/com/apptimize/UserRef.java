/*
 * Map key for a user: equals and hashCode use only the id, so two refs built from the same id find
 * the same entry.
 */
package com.apptimize;

public class UserRef
{
    private final String userId;

    public UserRef(final String userId)
    {
        this.userId = userId;
    }

    @Override
    public boolean equals(final Object other)
    {
        return other instanceof UserRef && userId.equals(((UserRef) other).userId);
    }

    @Override
    public int hashCode()
    {
        return userId.hashCode();
    }
}
