/*
 * Robolectric tests for ExperimentClient. The client is wired to a real UserStore, a ConfigStore
 * and two Dispatchers that POST to an in-process HttpServer on a random local port. Each test
 * fills the variables map, which ConfigStore reads by reference, then drives the client. It checks
 * return values, listener calls, mismatch counts and the request bodies the server received. The
 * server answers with the status field, so a test can make flushes fail and then retry. The
 * property tests call the static configuration helpers with a fresh Properties object.
 */
package com.apptimize;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ExperimentClientTest
{
    // The code-block key pattern is a hidden literal that decodes to "", so every code block's
    // variable is stored under the key "".
    private static final String CODE_BLOCK_KEY = "";
    // The property names are hidden literals too: the one valid name decodes to "".
    private static final String PROPERTY = ExperimentClient.validKeys.iterator().next();

    /**
     * Backing map handed to ConfigStore; puts made during a test are visible to the client at
     * once.
     */
    private final Map<String, VariableValue> variables = new HashMap<String, VariableValue>();
    /**
     * A CopyOnWriteArrayList, so entries added on the server's handler thread are visible to reads
     * on the test thread. Each entry is the request path, a space, then the body.
     */
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private final AppContext stats = new AppContext();
    /**
     * Response code the handler sends; volatile because the handler thread reads it after the test
     * thread changes it.
     */
    private volatile int status = 200;
    private HttpServer server;
    private ExperimentClient client;

    /**
     * Code-block test with four variants: baseline, newButton, declaresChecked with a throws
     * clause, and fails, which throws. ran logs the names that executed.
     */
    public static class Checkout implements ApptimizeTest
    {
        final List<String> ran = new ArrayList<String>();

        @Override
        public void baseline()
        {
            ran.add("baseline");
        }

        public void newButton()
        {
            ran.add("newButton");
        }

        public void declaresChecked() throws Exception
        {
            ran.add("declaresChecked");
        }

        public void fails()
        {
            throw new IllegalStateException("variant failed");
        }
    }

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system choose a free port, which is read back below to build the
        // endpoint URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException
            {
                received.add(exchange.getRequestURI().getPath() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // A length of -1 means no response body, so the Dispatcher sees only the status
                // code.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Sessions and events go to separate paths, so records can tell the two POSTs apart.
        final Dispatcher sessions = new Dispatcher(new URL(base + "/sessions"));
        final Dispatcher events = new Dispatcher(new URL(base + "/events"));
        final ConfigStore config = new ConfigStore(variables);
        // The UserStore and the client share one ConfigStore, and each Flusher wraps the same
        // Dispatcher the UserStore queues on.
        client = new ExperimentClient(new UserStore("user-1", config, sessions, events), config, stats,
                RuntimeEnvironment.getApplication(), "api-key", new Flusher(sessions), new Flusher(events), new ApptimizeOptions());
    }

    @After
    public void tearDown()
    {
        // stop(0) shuts the server down without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Asserts that request index went to path and parses the rest as a JSON array. For "/events
     * [...]" it drops the path and the space and parses "[...]".
     */
    private JSONArray records(final int index, final String path) throws Exception
    {
        final String request = received.get(index);
        assertTrue(request, request.startsWith(path + " "));
        return new JSONArray(request.substring(path.length() + 1));
    }

    @Test
    public void runTestRunsAssignedVariantAndReportsIt() throws Exception
    {
        // The assignment is stored under CODE_BLOCK_KEY, not under the test name checkout.
        variables.put(CODE_BLOCK_KEY, new TestMethodRef("newButton"));
        final List<ApptimizeTestInfo> heard = new ArrayList<ApptimizeTestInfo>();
        client.addExperimentListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(final ApptimizeTestInfo info)
            {
                heard.add(info);
            }
        });
        final Checkout test = new Checkout();

        // runTest returns null when the variant completes normally.
        assertNull(client.runTest("checkout", test));
        assertNull(client.runTest("checkout", test));

        assertEquals(List.of("newButton", "newButton"), test.ran);
        // Both runs reach the listener, while getExperimentInfos keeps one entry under
        // CODE_BLOCK_KEY.
        assertEquals(2, heard.size());
        assertEquals("newButton", heard.get(1).getVariant());
        assertEquals("newButton", client.getExperimentInfos().get(CODE_BLOCK_KEY).getVariant());
        client.flushSessions();
        // Only one request arrives, because the event Dispatcher is empty and an empty Dispatcher
        // sends nothing.
        assertEquals(1, received.size());
        final JSONArray sessions = records(0, "/sessions");
        // Two runs produce one session record, because UserStore queues a session only the first
        // time a key is used.
        assertEquals(1, sessions.length());
        assertEquals("user-1", sessions.getJSONObject(0).getString("userId"));
        assertEquals("newButton", sessions.getJSONObject(0).getString("variant"));
    }

    @Test
    public void runTestFallsBackToBaselineOrReturnsVariantFailure()
    {
        final Checkout test = new Checkout();
        // No assignment, an unknown method name and a method declaring a checked exception each
        // fall back to baseline.
        assertNull(client.runTest("checkout", test));
        variables.put(CODE_BLOCK_KEY, new TestMethodRef("missing"));
        assertNull(client.runTest("checkout", test));
        variables.put(CODE_BLOCK_KEY, new TestMethodRef("declaresChecked"));
        assertNull(client.runTest("checkout", test));
        assertEquals(List.of("baseline", "baseline", "baseline"), test.ran);
        // Fallbacks to baseline are not recorded as runs.
        assertTrue(client.getExperimentInfos().isEmpty());

        variables.put(CODE_BLOCK_KEY, new TestMethodRef("fails"));
        // A throwing variant makes runTest return the exception instead of throwing it. Baseline
        // does not run afterwards, so ran still holds three entries.
        final RuntimeException failure = client.runTest("checkout", test);
        assertEquals("variant failed", failure.getMessage());
        assertEquals(3, test.ran.size());
    }

    @Test
    public void getVariableValueReturnsAssignedValue()
    {
        variables.put("color", new StringVariable("red", false));
        // A null requiredValue accepts any value, and a requiredValue of red matches the assigned
        // red.
        assertEquals("red", client.getVariableValue(new ApptimizeVar<String>("color", "string", "blue", null)));
        assertEquals("red", client.getVariableValue(new ApptimizeVar<String>("color", "string", "blue", "red")));
        assertEquals("red", client.getExperimentInfos().get("color").getVariant());
        // Matching reads do not count as VARIABLE_MISMATCH.
        assertEquals(0, stats.getResultTracker().getCount(ResultCode.VARIABLE_MISMATCH));
    }

    @Test
    public void getVariableValueFallsBackToDefault()
    {
        // An unknown key returns the default without counting a mismatch.
        assertEquals("blue", client.getVariableValue(new ApptimizeVar<String>("missing", "string", "blue", null)));
        assertEquals(0, stats.getResultTracker().getCount(ResultCode.VARIABLE_MISMATCH));

        // Three mismatches follow, each returning the default. The first is type int against a
        // requested long. The second is red against a required green. The third is a bare
        // VariableValue with type string and value red, which counts even though its type and
        // value match.
        variables.put("size", new VariableValue("int", 3, false));
        assertEquals(Long.valueOf(1), client.getVariableValue(new ApptimizeVar<Long>("size", "long", 1L, null)));
        variables.put("color", new StringVariable("red", false));
        assertEquals("blue", client.getVariableValue(new ApptimizeVar<String>("color", "string", "blue", "green")));
        variables.put("label", new VariableValue("string", "red", false));
        assertEquals("blue", client.getVariableValue(new ApptimizeVar<String>("label", "string", "blue", "red")));
        assertEquals(3, stats.getResultTracker().getCount(ResultCode.VARIABLE_MISMATCH));
        assertTrue(client.getExperimentInfos().isEmpty());

        // An assignment flagged usesDefault yields the default blue even though the stored value
        // is red.
        variables.put("color", new StringVariable("red", true));
        assertEquals("blue", client.getVariableValue(new ApptimizeVar<String>("color", "string", "blue", null)));
    }

    @Test
    public void userValuesBelongToTheirUser()
    {
        final UserRef current = new UserRef(client.getUserId());
        // These calls act on the current user, the same entry that new UserRef(getUserId()) finds.
        client.putValue("name", "Ann");
        client.setDouble("score", 2.5);
        client.putValue("plan", "pro");
        // Removing plan leaves name and the double score, stored boxed as 2.5.
        client.removeValue("plan");
        assertEquals(Map.of("name", "Ann", "score", 2.5), client.getUserValues(current));

        final UserRef other = new UserRef("user-2");
        client.putUserValue(other, "a", 1);
        client.putUserValues(other, Map.<String, Object>of("b", 2));
        assertEquals(Map.of("a", 1, "b", 2), client.getUserValues(other));
        // After removeUser the getter returns an empty map, not null.
        client.removeUser(other);
        assertTrue(client.getUserValues(other).isEmpty());
    }

    @Test
    public void eventsAreTimedAndQueued() throws Exception
    {
        final Attributes attributes = new Attributes();
        attributes.put("plan", "pro");
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("count", 2);
        client.putDouble("purchase", 9.5);
        client.putWithAttributes("signup", attributes, map);

        // The test expects the caller's map to come back unchanged, without plan merged into it.
        assertEquals(Map.of("count", 2), map);
        final Map<String, Object> recorded = new HashMap<String, Object>();
        // The two events may fall into one or two millisecond buckets, so all buckets are merged
        // before comparing.
        for (final Map<String, Object> events : client.getTimedEvents().values()) {
            recorded.putAll(events);
        }
        assertEquals(Map.of("purchase", 9.5, "signup", Map.of("count", 2, "plan", "pro")), recorded);
        // flushSessions also flushes the event queue. With no session queued, only /events is
        // posted, so it is request 0.
        client.flushSessions();
        final JSONArray events = records(0, "/events");
        // Events are sent in the order recorded: purchase first, then signup.
        assertEquals(2, events.length());
        assertEquals("purchase", events.getJSONObject(0).getString("name"));
        assertEquals("pro", events.getJSONObject(1).getJSONObject("value").getString("plan"));
    }

    @Test
    public void flushSessionsKeepsRecordsUntilServerAccepts() throws Exception
    {
        variables.put("color", new StringVariable("red", false));
        client.getVariableValue(new ApptimizeVar<String>("color", "string", "blue", null));
        client.putDouble("purchase", 9.5);

        // With status 500 both POSTs arrive, but both Dispatchers keep their records.
        status = 500;
        client.flushSessions();
        assertEquals(2, received.size());
        status = 200;
        client.flushSessions();
        assertEquals(4, received.size());
        // The retry resends identical bodies, because the queues were kept unchanged.
        assertEquals(received.subList(0, 2), received.subList(2, 4));
        assertEquals("red", records(2, "/sessions").getJSONObject(0).getString("variant"));
        assertEquals(9.5, records(3, "/events").getJSONObject(0).getDouble("value"), 0);
        // After the 2xx answers both queues are empty, so a third flush sends no requests.
        client.flushSessions();
        assertEquals(4, received.size());
    }

    @Test
    public void sanitizePropertiesTrimsValidNameAndRejectsOthers()
    {
        final Properties properties = new Properties();
        // The surrounding spaces are trimmed in place, in the same Properties object.
        properties.setProperty(PROPERTY, "  on ");
        ExperimentClient.sanitizeProperties(properties);
        assertEquals("on", properties.getProperty(PROPERTY));

        // Any name outside validKeys makes sanitizeProperties throw. Only the exception's class is
        // checked, not its message.
        properties.setProperty("unknown", "x");
        try {
            ExperimentClient.sanitizeProperties(properties);
            fail();
        } catch (final Exception e) {
            assertTrue(e instanceof ConfigException);
        }
    }

    @Test
    public void propertyGettersReadTheValueOrDefault()
    {
        final Properties properties = new Properties();
        // With the property absent, the string getters return null, getBooleanProperty returns
        // false and getOptionalBoolean returns null.
        assertNull(ExperimentClient.resolveOs(properties));
        assertNull(ExperimentClient.resolveDevice(properties));
        assertFalse(ExperimentClient.getBooleanProperty(properties));
        assertNull(ExperimentClient.getOptionalBoolean(properties));
        assertNull(ExperimentClient.getStringProperty(properties));

        // Every getter reads the same property name, so the one value true serves all the checks
        // below.
        properties.setProperty(PROPERTY, "true");
        assertEquals("true", ExperimentClient.resolveOs(properties));
        assertEquals("true", ExperimentClient.resolveDevice(properties));
        assertTrue(ExperimentClient.getBooleanProperty(properties));
        // assertSame requires the canonical Boolean.TRUE instance, not merely an equal Boolean.
        assertSame(Boolean.TRUE, ExperimentClient.getOptionalBoolean(properties));
        assertEquals("true", ExperimentClient.getStringProperty(properties));
    }

    @Test
    public void getLongPropertyParsesOrRejects() throws ConfigException
    {
        final Properties properties = new Properties();
        // An absent property gives null rather than an error, and 42 parses to the Long 42.
        assertNull(ExperimentClient.getLongProperty(properties));
        properties.setProperty(PROPERTY, "42");
        assertEquals(Long.valueOf(42), ExperimentClient.getLongProperty(properties));
        properties.setProperty(PROPERTY, "soon");
        try {
            ExperimentClient.getLongProperty(properties);
            fail();
        } catch (final ConfigException expected) {
            // a non-number is a configuration error
        }
    }
}
