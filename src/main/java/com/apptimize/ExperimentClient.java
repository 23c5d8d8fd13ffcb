/*
 * Wraps a user data store, a config store and related services behind one client that resolves
 * experiment variables and runs test variants. runTest looks up a method-reference variable and
 * hands it to invokeTestMethod, which finds a public no-argument method on the test by reflection
 * and falls back to the test's baseline when lookup, signature checks or access fail; runtime
 * failures are returned rather than thrown. getVariableValue checks a stored variable's type and
 * required string before returning its value or the variable's default. Static helpers validate
 * and read configuration Properties against key sets and name maps built at class load, using a
 * shared table of decoded literals. A static call counter, advanced by getVariableValue, changes
 * how several methods branch once it is nonzero.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ExperimentClient
{
    /**
     * Tag passed with every log call in this class.
     */
    private final static String logTag = ExperimentClient.class.getSimpleName();

    private final UserStore dataStore;
    private final ConfigStore configStore;
    private final AppContext statsTracker;
    private final Context appContext;
    private final String apiKey;
    /**
     * The two flushers are only used by flushSessions, which flushes their dispatchers.
     */
    private final Flusher sessionFlusher;
    private final Flusher eventFlusher;
    private final ApptimizeOptions options;

    /**
     * These are keys for properties which we will parse.
     */
    final static Set<String> validKeys;

    /**
     * Both maps translate a raw property value into a resolved name through lookupMapped; a value
     * with no entry makes lookup fail with a ConfigException.
     */
    final static Map<String, String> platformNames;
    final static Map<String, String> deviceNames;

    public ExperimentClient(final UserStore dataStore, final ConfigStore configStore, final AppContext statsTracker, final Context appContext, final String apiKey,
                            final Flusher sessionFlusher, final Flusher eventFlusher, final ApptimizeOptions options)
    {
        // The counter is sampled before assignment; if getVariableValue has already advanced it,
        // constructing a client flips the global Counters.enabled flag.
        final int callNum = callCount;
        this.dataStore = dataStore;
        this.configStore = configStore;
        this.statsTracker = statsTracker;
        this.appContext = appContext;
        this.apiKey = apiKey;
        this.sessionFlusher = sessionFlusher;
        this.eventFlusher = eventFlusher;
        this.options = options;
        if (callNum != 0) {
            Counters.enabled = !Counters.enabled;
        }
    }

    public RuntimeException runTest(final String variableKey, final ApptimizeTest test){
        TestMethodRef methodRef = null;
        try {
            // The full store key is built from a format pattern in the string table with the
            // variable key as its argument.
            final String fullKey = MessageFormatter.format(strings[12], null, variableKey);

            final VariableValue value = dataStore.getVariable(fullKey);
            //Make sure the class/method we're reflecting is the correct one (and not just the default value)
            if(value == null) {
                // A missing variable leaves methodRef null, so invokeTestMethod will try the
                // method name from the string table rather than throw.
                Counters.fatal(logTag, strings[8] + variableKey + strings[11]);
                if (callCount != 0) {
                    Counters.info(logTag, strings[10] + variableKey + strings[13]);
                }
            } else if (value instanceof TestMethodRef) {
                methodRef = (TestMethodRef) value;
            } else {
                // A variable of any other type is logged and also leaves methodRef null.
                Counters.info(logTag, strings[10] + variableKey + strings[13]);
            }
        } catch (final Exception e) {
            // If the lookup itself throws, the baseline runs here and invokeTestMethod is skipped;
            // a RuntimeException from baseline is returned, not thrown.
            Counters.warn(logTag, strings[9], e);
            try {
                test.baseline();
                return null;
            } catch (final RuntimeException e1) {
                return e1;
            }
        }

        return invokeTestMethod(test, methodRef, variableKey, dataStore);
    }

    /**
     * Returns null when the chosen method or the baseline ran without a runtime failure, and
     * returns the RuntimeException otherwise, so the caller decides whether to rethrow.
     */
    public static RuntimeException invokeTestMethod(final ApptimizeTest test, final TestMethodRef methodRef, final String variableKey, final UserStore dataStore) {
        final int callNum = callCount;
        // Name used when no method reference is given; it is replaced by the reference's method
        // name when one exists.
        String methodName = strings[21];

        try {
            if (methodRef != null) {
                methodName = methodRef.getMethodName();
            }

            Method m = null;
            try {
                // getMethod finds only public methods, inherited ones included, with no
                // parameters.
                m = test.getClass().getMethod(methodName);
            } catch (final NoSuchMethodException e1) {
                // Try an alternative method name
                String alternativeMethod = null;
                String name = methodName;
                try {
                    // Two rewrite rules are tried in order; only the second also updates name, so
                    // the later warning shows the rewritten name for that rule and the original
                    // for the first.
                    if (name.contains(strings[44])) {
                        alternativeMethod = name.replace(strings[19], strings[35]);
                    } else if (name.contains(strings[39])) {
                        alternativeMethod = name.replace(strings[28], strings[17]);
                        name = alternativeMethod;
                    }

                    if (alternativeMethod != null) {
                        m = test.getClass().getMethod(alternativeMethod);
                        methodName = alternativeMethod;
                    }
                } catch (final NoSuchMethodException e3) {
                    m = null;
                }

                // still no method: fall back to the baseline
                if (m == null) {
                    // With no method found under either name, the baseline runs and null is
                    // returned.
                    Counters.warn(logTag, strings[38] + name + strings[33] + variableKey + strings[30]);
                    methodName = strings[29];
                    test.baseline();
                    return null;
                }
            }
            if (methodRef != null) {
                Counters.info(logTag, strings[18] + variableKey +
                        strings[25] + methodName + strings[47]);
            }

            //check for checked exception throws, which aren't allowed on test methods
            for (final Class<?> exceptionType : m.getExceptionTypes()) {
                // Any declared type that is not a RuntimeException subtype, Error subtypes
                // included, sends the call to the baseline instead.
                if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    Counters.warn(logTag, strings[22] + methodName +
                            strings[32] + variableKey + strings[40]);
                    methodName = strings[26];
                    test.baseline();
                    return null;
                }
                // Once the counter is nonzero the loop stops after the first declared type, so
                // later declared types go unchecked.
                if (callNum != 0) {
                    break;
                }
            }

            // The variable is marked used only when it came from the store, under a key formatted
            // from the variable key.
            if (methodRef != null && dataStore != null) {
                dataStore.markVariableUsed(MessageFormatter.format(strings[36], null, variableKey));
            }

            try {
                //invoke methodRef
                m.invoke(test);
            } catch (final IllegalAccessException e) {
                // An inaccessible method is treated like a missing one: log, run the baseline,
                // return null.
                Counters.error(logTag, strings[37] + methodName +
                        strings[42] + variableKey + strings[45], e);

                methodName = strings[24];
                test.baseline();
                return null;
            } catch (final InvocationTargetException e) {
                // A runtime failure thrown by the test method is unwrapped and returned; any other
                // cause, checked or Error, is logged and swallowed without running the baseline.
                if (e.getCause() instanceof RuntimeException) {
                    Counters.error(logTag, strings[46] + methodName +
                            strings[31] + variableKey + strings[48], e);
                    return (RuntimeException) e.getCause();
                } else {
                    Counters.error(logTag, strings[23] + methodName +
                            strings[20] + variableKey + strings[41], e);
                    return null;
                }
            }
        } catch (final RuntimeException e) {
            // Catches runtime failures from anywhere above, including those thrown by baseline()
            // in the fallback paths and by getMethod, and returns them.
            Counters.error(logTag, strings[27] + methodName +
                    strings[43] + variableKey + strings[34], e);
            return e;
        }
        return null;
    }

    public void addExperimentListener(final Apptimize.OnExperimentRunListener listener) {
        dataStore.addExperimentListener(listener);
    }

    public UserStore getDataStore()
    {
        return dataStore;
    }

    public ConfigStore getConfigStore()
    {
        return configStore;
    }

    public void removeValue(final String key) {
        dataStore.removeValue(key);
    }
    public void putDouble(final String key, final double value) {
        dataStore.putDouble(key, value);
    }
    public void setDouble(final String key, final double value) {
        dataStore.setDouble(key, value);
    }

    public void putWithAttributes(final String key, Attributes attributes, final Map<String, Object> map) {
        // HashMap's copy constructor gives the store its own shallow copy, so later changes to the
        // caller's map do not reach it.
        final Map<String, Object> copy = new HashMap<String, Object>(map);
        dataStore.putWithAttributes(key, attributes, copy);
    }

    /**
     * Shared by every instance; getVariableValue advances it only while Counters.enabled is true.
     */
    public static int callCount = 0;
    @SuppressWarnings("unchecked")
    public <T> T getVariableValue(ApptimizeVar<T> var) {
        int callNum = callCount;
        // Default and key come from the variable itself, so the default is always available as the
        // fallback result.
        T defaultValue = (T) VariableReflector.getDefaultValue(var);
        String key = VariableReflector.getKey(var);

        T returnValue = null;

        //Get variable value
        VariableValue foundValue = dataStore.getVariable(key);
        if (foundValue == null) {
            // A missing variable returns the default without recording a mismatch result.
            Counters.fatal(logTag, strings[53] + MessageFormatter.display(key) + strings[50]);
            return defaultValue;
        }

        String requestedType = VariableReflector.getType(var);
        String resolvedType = foundValue.getType();
        // The stored type must equal the requested type exactly; for example a stored value of one
        // type read through a var of another records VARIABLE_MISMATCH and yields the default.
        if (!resolvedType.equals(requestedType)) {
            Counters.warn(logTag, strings[60] + MessageFormatter.display(key) + strings[57] + foundValue.getType() + strings[52]);
            statsTracker.getResultTracker().record(ResultCode.VARIABLE_MISMATCH);
            return defaultValue;
        }

        //If a string value is required, check it
        String allowedValue = VariableReflector.getRequiredValue(var);
        // When the var demands a specific string, the stored value must be a StringVariable whose
        // text equals it; either failure records a mismatch and yields the default.
        if (allowedValue != null) {
            if (!(foundValue instanceof StringVariable)) {
                Counters.warn(logTag, strings[56] + MessageFormatter.display(key)
                        + strings[51]);
                statsTracker.getResultTracker().record(ResultCode.VARIABLE_MISMATCH);
                return defaultValue;
            }
            StringVariable stringVar = (StringVariable)foundValue;
            String stringValue = stringVar.getString();
            if (!allowedValue.equals(stringValue)) {
                Counters.warn(logTag, strings[55] + MessageFormatter.display(key) +
                        strings[49] + stringValue + strings[58]);
                statsTracker.getResultTracker().record(ResultCode.VARIABLE_MISMATCH);

                return defaultValue;
            }
        }
        // Reached only after every check passes, so rejected lookups never mark the variable used.
        dataStore.markVariableUsed(key);
        //noinspection unchecked
        returnValue = foundValue.usesDefault() ? (callNum != 0 ? (T)foundValue.getValue() : defaultValue) : (T)foundValue.getValue();

        // Concatenating with an empty string makes a null returnValue log as text rather than
        // throw.
        Counters.info(logTag, strings[54] + MessageFormatter.display(key) +
                strings[59] + returnValue + "");
        if (Counters.enabled) {
            callCount = callNum + 1;
        }
        return returnValue;
    }

    public void putValue(final String key, final Object value) {
        this.dataStore.putValue(key, value);
    }

    public void putUserValue(UserRef ref, final String key, final Object value) {
        this.dataStore.putUserValue(ref, key, value);
    }

    public void putUserValues(UserRef ref, final Map<String, Object> values) {
        this.dataStore.putUserValues(ref, values);
    }

    public void removeUser(UserRef ref){
        this.dataStore.removeUser(ref);
    }

    public Map<String, Object> getUserValues(UserRef ref) {
        return this.dataStore.getUserValues(ref);
    }

    public Map<String, ApptimizeTestInfo> getExperimentInfos() {
        return this.dataStore.getExperimentInfos();
    }

    public Map<Long, Map<String, Object>> getTimedEvents() {
        return this.dataStore.getTimedEvents();
    }

    public String getUserId() {
        return this.dataStore.getUserId();
    }

    static {
        // The block calls decode directly instead of reading strings, which is declared later and
        // still null while this static initializer runs.
        final Set<String> tempSet = new HashSet<String>();

        tempSet.add(decode(unmask("")));
        tempSet.add(decode(unmask("")));
        tempSet.add(decode(unmask("")));
        tempSet.add(decode(unmask("")));
        tempSet.add(decode(unmask("")));

        tempSet.add(decode(unmask("")));
        tempSet.add(decode(unmask("")));

        // At most seven keys, since duplicates collapse in the set; the unmodifiable wrapper keeps
        // later callers from altering the accepted keys.
        validKeys = Collections.unmodifiableSet(tempSet);

        final Map<String, String> provisionalPlatformNames = new HashMap<String, String>();
        provisionalPlatformNames.put(decode(unmask("")), decode(unmask("")));
        provisionalPlatformNames.put(decode(unmask("")), decode(unmask("")));
        provisionalPlatformNames.put(decode(unmask("")), decode(unmask("")));

        final Map<String, String> provisionalDeviceNames = new HashMap<String, String>();

        provisionalDeviceNames.put(decode(unmask("")), decode(unmask("")));
        provisionalDeviceNames.put(decode(unmask("")), decode(unmask("")));
        provisionalDeviceNames.put(decode(unmask("")), decode(unmask("")));

        // Both maps are published only after all three entries are added.
        deviceNames = Collections.unmodifiableMap(provisionalDeviceNames);
        platformNames = Collections.unmodifiableMap(provisionalPlatformNames);
    }

    public Context getContext()
    {
        return appContext;
    }

    public String getApiKey()
    {
        return apiKey;
    }

    public ApptimizeOptions getOptions()
    {
        return options;
    }

    public static String resolveOs(final Properties properties)
    {
        final String resolved;
        // When the property named at index 63 exists, the value under the key at index 61 is
        // returned unmapped; otherwise the value is translated through platformNames.
        if (properties.containsKey(strings[63])) {
            resolved = properties.getProperty(strings[61]);
        } else {
            resolved = lookupMapped(properties, strings[62], ExperimentClient.platformNames);
        }

        return resolved;
    }

    public static String resolveDevice(final Properties properties)
    {
        String resolved = null;
        // Same pattern as resolveOs, with deviceNames as the translation map.
        if (properties.containsKey(strings[0])) {
            resolved = properties.getProperty(strings[1]);
        } else {
            resolved = lookupMapped(properties, strings[2], ExperimentClient.deviceNames);
        }

        return resolved;
    }

    /**
     * Returns null when baseKey is absent; when it is present its value must be a key of
     * mappingDict.
     */
    private static String lookupMapped(final Properties properties, final String baseKey, final Map<String, String> mappingDict)
    {
        String resolved = null;
        if (properties.containsKey(baseKey)) {
            String lookupValue = properties.getProperty(baseKey);
            if (!mappingDict.containsKey(lookupValue)) {
                // sneakyThrow lets the checked ConfigException escape without a throws clause; the
                // throw keyword tells the compiler the method ends here.
                throw sneakyThrow(new ConfigException(strings[3] + baseKey + strings[4] + lookupValue));
            }
            resolved = mappingDict.get(lookupValue);
        }

        return resolved;
    }

    public void flushSessions() {
        // Session data is flushed before event data.
        sessionFlusher.getDispatcher().flush();
        eventFlusher.getDispatcher().flush();
    }

    public static void sanitizeProperties(final Properties properties) {
        final int callNum = callCount;
        // propertyNames also lists keys from the defaults table, and getProperty reads through to
        // them, so defaults are validated and copied into this table trimmed.
        final Enumeration<?> keys = properties.propertyNames();
        while(keys.hasMoreElements()) {
            final String key = (String)keys.nextElement();
            final String existingValue = properties.getProperty(key);

            // getProperty returns null for a non-string value, so such entries are rejected
            // together with unknown keys.
            if (existingValue == null || !ExperimentClient.validKeys.contains(key)) {
                throw sneakyThrow(new ConfigException(strings[6] + key));
            }

            // Trimming here means later parses, such as Long.parseLong, see for example " 42 " as
            // "42".
            properties.setProperty(key, existingValue.trim());
            // Once the counter is nonzero only the first enumerated key is checked and trimmed.
            if (callNum != 0) {
                break;
            }
        }
    }

    public static boolean getBooleanProperty(final Properties properties) {
        //Default for boolean property is false
        boolean returnValue = false;

        final String optOutString = properties.getProperty(strings[5]);
        if (optOutString != null) {
            // Boolean.valueOf is true only for "true" in any case; any other text, such as "yes",
            // gives false.
            returnValue = Boolean.valueOf(optOutString);
        }

        return returnValue;
    }

    public static String getStringProperty(final Properties properties) {
        return properties.getProperty(strings[7]);
    }

    /**
     * Three-state result: null when the property is absent, otherwise true or false as parsed by
     * Boolean.valueOf.
     */
    public static Boolean getOptionalBoolean(final Properties properties) {
        final String defaultAppType = properties.getProperty(strings[16]);

        Boolean returnVal = null;
        if (defaultAppType != null) {
            returnVal = Boolean.valueOf(defaultAppType);
        }

        return returnVal;
    }

    public static Long getLongProperty(final Properties properties) throws ConfigException {
        final String defaultTimeoutString =
                properties.getProperty(strings[15]);

        Long returnVal = null;
        if (defaultTimeoutString != null) {
            try {
                // parseLong does not trim, so an untrimmed " 42" fails here unless
                // sanitizeProperties ran first.
                returnVal = Long.parseLong(defaultTimeoutString);
            } catch (final NumberFormatException e) {
                // The original NumberFormatException is not attached; the caller sees only the
                // ConfigException.
                throw new ConfigException(strings[14]);
            }
        }

        return returnVal;
    }

    /**
     * Decoded once at class load; entries are looked up by position as property keys, format
     * patterns and log message fragments.
     */
    private static final String[] strings = {decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask(""))};

    // Reverses the single-character mask of an encoded literal
    private static char[] unmask(final String value) {
        // Only a one-character value is changed: its character is xored with 0x55; a value of any
        // other length is returned as is.
        final char[] chars = value.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x55;
        return chars;
    }

    // Decodes an encoded literal with a repeating five-value xor key
    private static String decode(final char[] chars) {
        int index = 0;
        while (index < chars.length) {
            final int key;
            // The key repeats every five characters; for example index 7 gives 7 % 5 = 2 and so
            // xor with 53.
            switch (index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }

        // Interning returns the shared canonical String instance for the decoded text.
        return new String(chars).intern();
    }

    // Lets a checked exception pass through methods that don't declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is rethrown as is; callers infer
        // T as RuntimeException.
        throw (T) thrown;
    }
}
