/*
 * Process-wide store for passing result values between screens, keyed by a namespace string, a
 * request id and a key. Callers obtain a cached per-namespace ActivityResultHandle, by default
 * named after the activity class. They write values with setResult and later read them once with
 * popResults, which removes what it returns. Access to the result map is synchronized on the
 * class; the handle cache in obtain is not.
 */
package com.zalrolor.gba.emulator.utils;

import android.app.Activity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ActivityResultPool {

    /**
     * Flat map keyed by the (namespace, requestId, key) triple; a repeat setResult for the same
     * triple replaces the earlier value.
     */
    private static final HashMap<Key, Object> sResultMap = new HashMap<>();

    /**
     * Caches handles so obtain returns the same handle object for the same namespace.
     */
    private static final HashMap<String, ActivityResultHandle> sHandleMap = new HashMap<>();


    /**
     * Two instances of the same activity class share one namespace and therefore one set of
     * results.
     */
    public static ActivityResultHandle obtain(Activity activity) {
        String namespace = activity.getClass().getName();
        return obtain(namespace);
    }

    public static ActivityResultHandle obtain(String namespace) {
        ActivityResultHandle handle = sHandleMap.get(namespace);
        if (handle == null) {
            handle = new ActivityResultHandle(namespace);
            sHandleMap.put(namespace, handle);
        }
        return handle;
    }

    private synchronized static void setResult(String namespace, long requestId, String key, Object value) {
        sResultMap.put(new Key(namespace, requestId, key), value);
    }

    /**
     * Gathers every entry for this namespace and request id into a map keyed by the inner key,
     * then removes them in a second loop, because removing while iterating the key set would throw
     * ConcurrentModificationException. A second pop for the same id returns an empty map.
     */
    private synchronized static HashMap<String, Object> popResults(String namespace, long requestId) {
        HashMap<String, Object> map = new HashMap<>();
        Set<Key> keys = sResultMap.keySet();
        Set<Key> copyKeys = new HashSet<>();
        for (Key key : keys) {
            if (key.namespace.equals(namespace) && key.requestId == requestId) {
                map.put(key.key, sResultMap.get(key));
                copyKeys.add(key);
            }
        }
        for (Key k : copyKeys) {
            sResultMap.remove(k);
        }
        return map;
    }

    /**
     * Drops results for every request id in the namespace; the cached handle stays in sHandleMap.
     */
    public synchronized static void clear(String namespace) {
        Set<Key> keys = sResultMap.keySet();
        Set<Key> copyKeys = new HashSet<>();
        for (Key key : keys) {
            if (key.namespace.equals(namespace)) {
                copyKeys.add(key);
            }
        }
        for (Key k : copyKeys) {
            sResultMap.remove(k);
        }
    }

    /**
     * Empties only the result map; cached handles are kept.
     */
    public synchronized static void clearAll() {
        sResultMap.clear();
    }

    public static class ActivityResultHandle {
        private final String namespace;

        public ActivityResultHandle(String namespace) {
            this.namespace = namespace;
        }

        /**
         * Returns the handle so that several keys for one request can be chained.
         */
        public ActivityResultHandle setResult(long requestId, String key, Object o) {
            ActivityResultPool.setResult(namespace, requestId, key, o);
            return this;
        }

        /**
         * Stores the value under the key "", so popResults exposes it as map.get("").
         */
        public ActivityResultHandle setResult(long requestId, Object o) {
            ActivityResultPool.setResult(namespace, requestId, "", o);
            return this;
        }

        public HashMap<String, Object> popResults(long requestId) {
            return ActivityResultPool.popResults(namespace, requestId);
        }

        public void clear() {
            ActivityResultPool.clear(namespace);
        }
    }

    /**
     * Composite key; equals and hashCode both cover all three fields, which HashMap lookup and
     * removal depend on.
     */
    private static class Key {
        final String namespace;
        final long requestId;
        final String key;

        Key(String namespace, long requestId, String key) {
            this.namespace = namespace;
            this.requestId = requestId;
            this.key = key;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            Key key1 = (Key) o;
            return requestId == key1.requestId &&
                    Objects.equals(namespace, key1.namespace) &&
                    Objects.equals(key, key1.key);
        }

        @Override
        public int hashCode() {
            return Objects.hash(namespace, requestId, key);
        }
    }
}
