/*
 * Holds a Dispatcher and exposes it; it has no flushing logic of its own.
 */
package com.apptimize;

public class Flusher
{
    private final Dispatcher dispatcher;

    public Flusher(final Dispatcher dispatcher)
    {
        this.dispatcher = dispatcher;
    }

    public Dispatcher getDispatcher()
    {
        return dispatcher;
    }
}
