/*
 * Buffers record maps in memory and, on flush, serializes the whole queue as one JSON array and
 * POSTs it to a fixed endpoint. Records leave the queue only when the server answers 2xx. Any
 * other status, or an IOException, keeps them, so the next flush resends the same records plus any
 * dispatched since. Failures are logged through Counters and never thrown to the caller.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Queues records and sends them, as one JSON array a flush, to a collection server endpoint.
 */
public class Dispatcher
{
    private final static String logTag = Dispatcher.class.getSimpleName();

    private final URL endpoint;
    private final List<Map<String, Object>> queue = new ArrayList<Map<String, Object>>();

    public Dispatcher(final URL endpoint)
    {
        this.endpoint = endpoint;
    }

    public void dispatch(final Map<String, Object> record)
    {
        queue.add(record);
    }

    /**
     * POSTs the queued records; they stay queued for the next flush unless the server answers 2xx.
     */
    public void flush()
    {
        // With an empty queue no connection is opened, so flushing an idle Dispatcher sends
        // nothing.
        if (queue.isEmpty()) {
            return;
        }
        final JSONArray records = new JSONArray();
        for (final Map<String, Object> record : queue) {
            records.put(new JSONObject(record));
        }
        try {
            final HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                final OutputStream out = connection.getOutputStream();
                out.write(records.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
                final int status = connection.getResponseCode();
                // Integer division keeps the hundreds digit: 204 / 100 = 2 clears the queue, while
                // 500 / 100 = 5 keeps it.
                if (status / 100 == 2) {
                    queue.clear();
                } else {
                    Counters.warn(logTag, "Flush to " + endpoint + " answered " + status + "; records kept");
                }
            } finally {
                // disconnect runs even when writing or reading the status throws, before the
                // IOException reaches the outer catch.
                connection.disconnect();
            }
        } catch (final IOException e) {
            Counters.warn(logTag, "Flush to " + endpoint + " failed; records kept", e);
        }
    }
}
