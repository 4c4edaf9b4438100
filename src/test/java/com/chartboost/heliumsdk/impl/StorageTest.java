/*
 * Robolectric tests for further MultiTypeHolder roles. They cover a preference store over a
 * PreferenceDatabase and installation data persisted as JSON per HostApp. They also cover a
 * serializer cache with a snapshot reference, generic type resolution with bindings, a provider
 * that builds a new bundle on each get, backend factory lookup by name, and rollout assignments
 * read from active and default configs. Database work goes through offMain, and other tests run on
 * the test thread.
 */
package com.chartboost.heliumsdk.impl;

import static org.junit.Assert.*;

import android.content.Context;
import com.google.android.datatransport.cct.CctBackendFactory;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * The application context Robolectric supplies for each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Database calls must leave the main thread. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        // A fresh single-thread executor per call. get blocks until the task ends and rethrows its
        // failure wrapped in ExecutionException, and the finally block always shuts the executor
        // down.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get();
        } finally {
            executor.shutdown();
        }
    }

    @Test
    public void preferencesAreWrittenReplacedAndReadOffTheMainThread() throws Exception {
        PreferenceDatabase database = new PreferenceDatabase(context, "prefs.db");
        MultiTypeHolder holder = new MultiTypeHolder(database);
        List<Long> read = offMain(() -> {
            // Writing "task" twice keeps the later value: the list reads 5 first, then 7.
            holder.insertPreference(new PreferenceEntry("task", 5L));
            Long first = holder.getLongValue("task");
            holder.insertPreference(new PreferenceEntry("task", 7L));
            // A stored null reads back as null, the same as the never-written "missing" key.
            holder.insertPreference(new PreferenceEntry("unset", null));
            return Arrays.asList(first, holder.getLongValue("task"),
                holder.getLongValue("missing"), holder.getLongValue("unset"));
        });
        // The database is closed off the main thread too. The two calls after it run on the test
        // thread and are expected to throw IllegalStateException.
        offMain(() -> { database.close(); return null; });
        assertEquals(Arrays.asList(5L, 7L, null, null), read);
        assertThrows(IllegalStateException.class, () -> holder.getLongValue("task"));
        assertThrows(IllegalStateException.class, () -> holder.insertPreference(new PreferenceEntry("t", 1L)));
    }

    @Test
    public void installationIsPersistedUnderTheAppsKey() throws Exception {
        // The app name "app" and id "1:23" together name the file checked below.
        HostApp app = new HostApp(context, "app", "1:23");
        MultiTypeHolder holder = new MultiTypeHolder(2, null, app);
        // Before anything is written, reading yields an entry with status 1.
        assertEquals(1, holder.readPersistedInstallation().status);

        holder.writePersistedInstallation(new InstallationEntry("fid1", 3, "auth", "refresh", 3600L, 1700000000L, null));
        File file = new File(context.getFilesDir(), "PersistedInstallation.app+1:23.json");
        assertTrue(file.exists());
        // A second holder reads the entry back, so the values come from the file and not from
        // memory in the first holder.
        InstallationEntry read = new MultiTypeHolder(2, null, app).readPersistedInstallation();
        assertEquals(Arrays.asList("fid1", 3, "auth", "refresh", 3600L, 1700000000L, null),
            Arrays.asList(read.fid, read.status, read.authToken, read.refreshToken, read.expiresInSecs,
                read.tokenCreationEpochInSecs, read.fisError));

        // Overwrites the file with invalid JSON.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{broken".getBytes("UTF-8"));
        }
        // Unreadable JSON yields a reset entry: no fid or auth token, status 1 and an expiry of 0.
        InstallationEntry empty = holder.readPersistedInstallation();
        assertEquals(Arrays.asList(null, 1, null, 0L),
            Arrays.asList(empty.fid, empty.status, empty.authToken, empty.expiresInSecs));

        app.delete();
        // After the app is deleted, asking for the installation file throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new MultiTypeHolder(2, null, app).getInstallationFile());
    }

    @Test
    public void serializerCacheKeepsTypedAndUntypedEntriesApart() {
        // The primary field is the cache map and the secondary field an AtomicReference snapshot,
        // hence the casts.
        MultiTypeHolder holder = new MultiTypeHolder(0);
        @SuppressWarnings("unchecked")
        Map<Object, Object> map = (Map<Object, Object>) holder.primary;
        @SuppressWarnings("unchecked")
        AtomicReference<Object> readOnly = (AtomicReference<Object>) holder.secondary;
        ValueSerializer byType = new ValueSerializer() {};
        ValueSerializer byClass = new ValueSerializer() {};
        // The same map holds typed keys (a ResolvedType) and class keys (a Class plus a flag).
        map.put(new TypeCacheKey(new ResolvedType(String.class, Collections.emptyList())), byType);
        map.put(new TypeCacheKey(Integer.class, false), byClass);
        assertSame(byType, holder.getCachedEntry(new ResolvedType(String.class, Collections.emptyList())));
        assertSame(byClass, holder.getCachedEntryForClass(Integer.class));
        // String is stored only under a typed key, so the class lookup finds nothing.
        assertNull(holder.getCachedEntryForClass(String.class));

        readOnly.set("snapshot");
        // The first put for Integer clears the snapshot.
        holder.putCachedEntry(Integer.class, byType);
        assertNull(readOnly.get());
        readOnly.set("snapshot");
        // The second put for Integer leaves the snapshot as it was. The map then holds byClass
        // under the class key with flag true.
        holder.putCachedEntry(Integer.class, byClass);
        assertEquals("snapshot", readOnly.get());
        assertSame(byClass, holder.getCachedEntryForClass(Integer.class));
        assertSame(byClass, map.get(new TypeCacheKey(Integer.class, true)));
    }

    /**
     * Three field shapes: a parameterised type, a generic array over T and a wildcard with an
     * upper bound.
     */
    static class Box<T> {
        List<String> names;
        T[] values;
        Map<String, ? extends Number> counts;
    }

    @Test
    public void resolveTypeFollowsArgumentsBindingsAndBounds() throws Exception {
        ResolvedType integer = new ResolvedType(Integer.class, Collections.emptyList());
        ResolvedType string = new ResolvedType(String.class, Collections.emptyList());
        // T is bound to Integer for this holder.
        MultiTypeHolder holder = new MultiTypeHolder(9, new TypeConstructionFactory(),
            new TypeBindingSet(Collections.singletonMap("T", integer)));
        assertEquals(new ResolvedType(List.class, Arrays.asList(string)),
            holder.resolveType(Box.class.getDeclaredField("names").getGenericType()));
        // T[] resolves through the binding to Integer[], carrying Integer as its argument.
        assertEquals(new ResolvedType(Integer[].class, Arrays.asList(integer)),
            holder.resolveType(Box.class.getDeclaredField("values").getGenericType()));
        // The wildcard ? extends Number resolves to its bound, Number.
        assertEquals(new ResolvedType(Map.class, Arrays.asList(string, new ResolvedType(Number.class, Collections.emptyList()))),
            holder.resolveType(Box.class.getDeclaredField("counts").getGenericType()));
        // Without a binding for T, T[] falls back to Object[] with an Object argument.
        MultiTypeHolder unbound = new MultiTypeHolder(9, new TypeConstructionFactory(),
            new TypeBindingSet(Collections.emptyMap()));
        assertEquals(new ResolvedType(Object[].class, Arrays.asList(new ResolvedType(Object.class, Collections.emptyList()))),
            unbound.resolveType(Box.class.getDeclaredField("values").getGenericType()));
    }

    @Test
    public void eachGetBuildsANewBundle() {
        ClockSource clock = new ClockSource() {};
        // Each provider is called on every get, and the holder builds a new bundle from the
        // context and the clock.
        MultiTypeHolder holder = new MultiTypeHolder(4, (InstanceProvider) () -> context, (InstanceProvider) () -> clock);
        ContextServiceBundle first = (ContextServiceBundle) holder.get();
        ContextServiceBundle second = (ContextServiceBundle) holder.get();
        assertNotSame(first, second);
        assertSame(context, second.context);
        assertSame(clock, second.clock);
        // A provider with the wrong type is accepted at construction. The ClassCastException comes
        // only when get runs.
        MultiTypeHolder wrong = new MultiTypeHolder(4, (InstanceProvider) () -> "no context", (InstanceProvider) () -> clock);
        assertThrows(ClassCastException.class, wrong::get);
    }

    @Test
    public void backendFactoryComesFromTheManifest() {
        MultiTypeHolder holder = new MultiTypeHolder(context);
        // "cct" yields a CctBackendFactory, and "gcs", which has no factory, yields null.
        assertTrue(holder.findBackendFactory("cct") instanceof CctBackendFactory);
        assertNull(holder.findBackendFactory("gcs"));
    }

    /**
     * A null JSON string gives a client with no container, which models an absent active config.
     * The fetch time is 0.
     */
    private static ConfigCacheClient client(String configs) throws JSONException {
        return new ConfigCacheClient(configs == null ? null
            : new ConfigContainer(new JSONObject(configs), new JSONArray(), 0L));
    }

    @Test
    public void rolloutValuesComeFromActiveThenDefaultConfigs() throws Exception {
        // Active config has key a. Default config has keys a and b.
        MultiTypeHolder holder = new MultiTypeHolder(13, client("{\"a\":\"active\"}"),
            client("{\"a\":\"default\",\"b\":\"default\"}"));
        // Each rollout yields one assignment for the first key in its list: r2 lists b before a
        // and gives only b. The value is taken from active, then default, and is "" when neither
        // has the key. Every assignment takes the container's time, 9.
        ConfigContainer container = new ConfigContainer(new JSONObject(), new JSONArray(
            "[{\"rolloutId\":\"r1\",\"variantId\":\"v1\",\"affectedParameterKeys\":[\"a\"]},"
                + "{\"rolloutId\":\"r2\",\"variantId\":\"v2\",\"affectedParameterKeys\":[\"b\",\"a\"]},"
                + "{\"rolloutId\":\"r3\",\"variantId\":\"v3\",\"affectedParameterKeys\":[\"c\"]}]"), 9L);
        assertEquals(new HashSet<>(Arrays.asList(
                new RolloutAssignment("r1", "v1", "a", "active", 9L),
                new RolloutAssignment("r2", "v2", "b", "default", 9L),
                new RolloutAssignment("r3", "v3", "c", "", 9L))),
            holder.parseRolloutsState(container).assignments);

        // With no active config, key a takes its default value.
        MultiTypeHolder noActive = new MultiTypeHolder(13, client(null), client("{\"a\":\"default\"}"));
        assertEquals(Collections.singleton(new RolloutAssignment("r1", "v1", "a", "default", 9L)),
            noActive.parseRolloutsState(new ConfigContainer(new JSONObject(), new JSONArray(
                "[{\"rolloutId\":\"r1\",\"variantId\":\"v1\",\"affectedParameterKeys\":[\"a\"]}]"), 9L)).assignments);

        // A rollout without variantId fails. The JSONException is wrapped in a ConfigException.
        ConfigException e = assertThrows(ConfigException.class, () -> holder.parseRolloutsState(new ConfigContainer(
            new JSONObject(), new JSONArray("[{\"rolloutId\":\"r1\",\"affectedParameterKeys\":[]}]"), 1L)));
        assertTrue(e.getCause() instanceof JSONException);
    }
}
