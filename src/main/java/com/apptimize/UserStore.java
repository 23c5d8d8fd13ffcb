/*
 * Per-user state behind the client. It reads assigned values from a ConfigStore and records which
 * tests and variables ran. It also keeps per-user key/value maps and a time-indexed event log, and
 * queues records on two Dispatchers. markVariableUsed queues a session record only the first time
 * a key is seen, yet notifies every listener on each call. Each recorded event goes both into
 * timedEvents and onto the event Dispatcher. Nothing here flushes the Dispatchers.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The user's experiments, values and events; queues session and event records for flushing.
 */
public class UserStore
{
    private final String userId;
    private final ConfigStore configStore;
    private final Dispatcher sessionDispatcher;
    private final Dispatcher eventDispatcher;
    /**
     * Latest info per key; whether put finds an earlier entry decides if a session record is
     * queued.
     */
    private final Map<String, ApptimizeTestInfo> experimentInfos = new HashMap<String, ApptimizeTestInfo>();
    private final List<Apptimize.OnExperimentRunListener> listeners = new ArrayList<Apptimize.OnExperimentRunListener>();
    /**
     * Values per user, created lazily by valuesOf; the current user's own values live under new
     * UserRef(userId).
     */
    private final Map<UserRef, Map<String, Object>> userValues = new HashMap<UserRef, Map<String, Object>>();
    /**
     * Events bucketed by millisecond timestamp; the sorted keys give chronological iteration.
     */
    private final TreeMap<Long, Map<String, Object>> timedEvents = new TreeMap<Long, Map<String, Object>>();

    public UserStore(final String userId, final ConfigStore configStore, final Dispatcher sessionDispatcher, final Dispatcher eventDispatcher)
    {
        this.userId = userId;
        this.configStore = configStore;
        this.sessionDispatcher = sessionDispatcher;
        this.eventDispatcher = eventDispatcher;
    }

    public VariableValue getVariable(final String key)
    {
        return configStore.getVariable(key);
    }

    /**
     * Records that the test or variable {@code key} ran with its assigned variant.
     */
    public void markVariableUsed(final String key)
    {
        // getVariable must return non-null for key: an unknown key makes getValue throw
        // NullPointerException before anything is recorded or dispatched.
        final ApptimizeTestInfo info = new ApptimizeTestInfo(key, getVariable(key).getValue());
        // put replaces the info on every call but returns null only for a new key. A test run
        // twice therefore queues one session record while the info reflects the latest run.
        if (experimentInfos.put(key, info) == null) {
            final Map<String, Object> session = new HashMap<String, Object>();
            session.put("userId", userId);
            session.put("test", key);
            session.put("variant", info.getVariant());
            sessionDispatcher.dispatch(session);
        }
        // Listeners run after the session record is queued and hear repeats too.
        for (final Apptimize.OnExperimentRunListener listener : listeners) {
            listener.onExperimentRun(info);
        }
    }

    public void addExperimentListener(final Apptimize.OnExperimentRunListener listener)
    {
        listeners.add(listener);
    }

    public void putUserValue(final UserRef ref, final String key, final Object value)
    {
        valuesOf(ref).put(key, value);
    }

    public void putUserValues(final UserRef ref, final Map<String, Object> values)
    {
        valuesOf(ref).putAll(values);
    }

    /**
     * Creates and stores an empty map on first use, so callers can write straight into the
     * returned map.
     */
    private Map<String, Object> valuesOf(final UserRef ref)
    {
        Map<String, Object> values = userValues.get(ref);
        if (values == null) {
            values = new HashMap<String, Object>();
            userValues.put(ref, values);
        }
        return values;
    }

    public void removeUser(final UserRef ref)
    {
        userValues.remove(ref);
    }

    public Map<String, Object> getUserValues(final UserRef ref)
    {
        final Map<String, Object> values = userValues.get(ref);
        // Returns a fresh copy, or an empty map for an unknown user, so changes to the result
        // never reach the stored values.
        return values == null ? new HashMap<String, Object>() : new HashMap<String, Object>(values);
    }

    public void putValue(final String key, final Object value)
    {
        putUserValue(new UserRef(userId), key, value);
    }

    /**
     * Stores the double as a user value, unlike putDouble below, which records an event instead.
     */
    public void setDouble(final String key, final double value)
    {
        putValue(key, value);
    }

    public void removeValue(final String key)
    {
        // Looks up directly instead of through valuesOf, so removing from a user with no values
        // creates no empty map.
        final Map<String, Object> values = userValues.get(new UserRef(userId));
        if (values != null) {
            values.remove(key);
        }
    }

    public void putDouble(final String key, final double value)
    {
        recordEvent(key, value);
    }

    public void putWithAttributes(final String key, final Attributes attributes, final Map<String, Object> map)
    {
        // Merges the attributes into the map passed in, not into a copy. On a shared key the
        // attribute wins, and that same map becomes the event value.
        map.putAll(attributes);
        recordEvent(key, map);
    }

    private void recordEvent(final String key, final Object value)
    {
        // Events in the same millisecond share one bucket. A second event with the same key in
        // that millisecond replaces the first in timedEvents, though both are dispatched.
        final long time = System.currentTimeMillis();
        Map<String, Object> events = timedEvents.get(time);
        if (events == null) {
            events = new HashMap<String, Object>();
            timedEvents.put(time, events);
        }
        events.put(key, value);

        final Map<String, Object> event = new HashMap<String, Object>();
        event.put("userId", userId);
        event.put("time", time);
        event.put("name", key);
        event.put("value", value);
        eventDispatcher.dispatch(event);
    }

    public Map<String, ApptimizeTestInfo> getExperimentInfos()
    {
        // Returns the live map, so callers see later runs.
        return experimentInfos;
    }

    public TreeMap<Long, Map<String, Object>> getTimedEvents()
    {
        // Returns the live TreeMap rather than a copy.
        return timedEvents;
    }

    public String getUserId()
    {
        return userId;
    }
}
