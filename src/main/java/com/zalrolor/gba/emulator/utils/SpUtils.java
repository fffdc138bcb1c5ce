/*
 * Wraps one SharedPreferences file with a single editor per instance and an optional in-memory
 * cache of values read or written. The put methods stage changes in that shared editor and update
 * the cache at once, but nothing reaches the preferences until apply runs, called directly,
 * through a commit flag of true or through the set methods. The default instance is built lazily
 * on first use and never caches. Each named request builds a new instance with its own editor and
 * cache, so two instances for one file do not see each other's staged changes or cached values.
 */
package com.zalrolor.gba.emulator.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.caltedex.tools.top.component.utils.AppContext;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class SpUtils {

    private final SharedPreferences sp;
    private final SharedPreferences.Editor editor;
    private final boolean useCache;
    /**
     * Holds typed values by key; read and written only when useCache is true.
     */
    private final ConcurrentHashMap<String, Object> cacheMap = new ConcurrentHashMap<>();
    /**
     * Set after the first cached getAll copies the whole file into cacheMap, so later calls skip
     * reloading.
     */
    private AtomicBoolean isAllLoaded = new AtomicBoolean();

    private static final class DefInstanceHolder {
        /**
         * The holder class defers building the default instance until getInstance() is first
         * called, and class initialization makes that happen once.
         */
        static final SpUtils defInstance = new SpUtils("Shared_Data", false);
    }

    public static SpUtils getInstance() {
        return DefInstanceHolder.defInstance;
    }

    public static SpUtils getInstance(String fileName) {
        return getInstance(fileName, false);
    }

    public static SpUtils getInstance(String fileName, boolean useCache) {
        // A null or empty name falls back to the shared default instance and ignores useCache.
        if (TextUtils.isEmpty(fileName)) {
            return getInstance();
        }
        // A new instance on every call, so callers who want one cache should keep the returned
        // object.
        return new SpUtils(fileName, useCache);
    }

    private SpUtils(String fileName, boolean useCache) {
        this(AppContext.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE), useCache);
    }

    private SpUtils(SharedPreferences sp, boolean useCache) {
        this.sp = sp;
        // One editor for the instance's whole lifetime; every put, remove and clear accumulates in
        // it until apply.
        editor = sp.edit();
        this.useCache = useCache;
    }

    private <T> T getCacheValue(String key, T def) {
        Object o = cacheMap.get(key);
        if (o == null) {
            return def;
        }
        // Unchecked cast; the typed getters rely on each key holding only one type.
        return (T) o;
    }

    private void setCacheValue(String key, Object value) {
        if (!useCache) {
            return;
        }
        // A null value removes the key, as the editor does.
        if (value == null) {
            cacheMap.remove(key);
        } else {
            cacheMap.put(key, value);
        }
    }

    synchronized public Map<String, ?> getAll() {
        Map<String, ?> ret;
        if (useCache) {
            if (!isAllLoaded.get()) {
                // File values replace any cache entries with the same key during this one-time
                // load.
                Map<String, ?> all = sp.getAll();
                cacheMap.putAll(all);
                isAllLoaded.set(true);
            }
            // With the cache on, the live cache map itself is returned, so later puts and removes
            // on this instance show up in it; without the cache the map comes from the
            // preferences.
            ret = cacheMap;
        } else {
            ret = sp.getAll();
        }
        return ret;
    }

    public ArrayList<String> keyList() {
        Set<String> set = getAll().keySet();
        // Copies the keys, so the list does not change with later writes.
        return new ArrayList<>(set);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String def) {
        String ret;
        if (useCache) {
            if (cacheMap.containsKey(key)) {
                ret = getCacheValue(key, def);
            } else {
                ret = sp.getString(key, def);
                // The found value, or the default when the key is absent, is cached. Later reads
                // return it even when passed a different default, until the key is put or removed.
                // A null default is not cached.
                setCacheValue(key, ret);
            }
        } else {
            ret = sp.getString(key, def);
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    public <T extends Enum<?>> T getEnum(String key, T def) {
        String value = getString(key);
        // An absent key reads as "", which returns def.
        if (value.isEmpty()) {
            return def;
        }
        try {
            // The enum type comes from def, so def must be non-null whenever a value is stored; a
            // stored name that matches no constant also returns def.
            return (T) Enum.valueOf(def.getClass(), value);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    public int getInt(String key) {
        return getInt(key, -1);
    }

    public int getInt(String key, int def) {
        int ret;
        if (useCache) {
            if (cacheMap.containsKey(key)) {
                ret = getCacheValue(key, def);
            } else {
                ret = sp.getInt(key, def);
                // The int result is always cached, including the default for an absent key:
                // getInt("k", 5) on a missing key caches 5, and a later getInt("k", 7) returns 5
                // until the key is put or removed.
                cacheMap.put(key, ret);
            }
        } else {
            ret = sp.getInt(key, def);
        }
        return ret;
    }

    public float getFloat(String key) {
        return getFloat(key, -1);
    }

    public float getFloat(String key, float def) {
        float ret;
        if (useCache) {
            if (cacheMap.containsKey(key)) {
                ret = getCacheValue(key, def);
            } else {
                ret = sp.getFloat(key, def);
                // The default for an absent key is cached here too, so later calls with another
                // default return the first one.
                cacheMap.put(key, ret);
            }
        } else {
            ret = sp.getFloat(key, def);
        }
        return ret;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean def) {
        boolean ret;
        if (useCache) {
            if (cacheMap.containsKey(key)) {
                ret = getCacheValue(key, def);
            } else {
                ret = sp.getBoolean(key, def);
                // As with the other primitives, an absent key caches the default passed on the
                // first read.
                cacheMap.put(key, ret);
            }
        } else {
            ret = sp.getBoolean(key, def);
        }
        return ret;
    }

    public long getLong(String key) {
        return getLong(key, -1);
    }

    public long getLong(String key, long def) {
        long ret;
        if (useCache) {
            if (cacheMap.containsKey(key)) {
                ret = getCacheValue(key, def);
            } else {
                ret = sp.getLong(key, def);
                // The first default passed for an absent key is cached and returned on later
                // reads.
                cacheMap.put(key, ret);
            }
        } else {
            ret = sp.getLong(key, def);
        }
        return ret;
    }

    public SpUtils putString(String key, String value) {
        return putString(key, value, false);
    }

    public SpUtils putString(String key, String value, boolean commit) {
        editor.putString(key, value);
        setCacheValue(key, value);
        if (commit) {
            // A true flag flushes through apply, which writes out every change staged on this
            // editor so far, not only this one.
            apply();
        }
        return this;
    }

    public SpUtils putEnum(String key, Enum<?> value) {
        return putEnum(key, value, false);
    }

    public SpUtils putEnum(String key, Enum<?> value, boolean commit) {
        if (value == null) {
            // A null enum removes the key from both the editor and the cache.
            editor.remove(key);
            if (useCache) {
                cacheMap.remove(key);
            }
        } else {
            // Stored as the constant's name, which getEnum reads back.
            editor.putString(key, value.name());
            if (useCache) {
                cacheMap.put(key, value.name());
            }
        }
        if (commit) {
            apply();
        }
        return this;
    }

    public void setEnum(String key, Enum<?> value) {
        putEnum(key, value, true);
    }

    public void setString(String key, String value) {
        putString(key, value, true);
    }

    public SpUtils putInt(String key, int value) {
        return putInt(key, value, false);
    }

    public SpUtils putInt(String key, int value, boolean commit) {
        editor.putInt(key, value);
        setCacheValue(key, value);
        if (commit) {
            apply();
        }
        return this;
    }

    public void setInt(String key, int value) {
        putInt(key, value, true);
    }

    public SpUtils putFloat(String key, float value) {
        return putFloat(key, value, false);
    }

    public SpUtils putFloat(String key, float value, boolean commit) {
        editor.putFloat(key, value);
        setCacheValue(key, value);
        if (commit) {
            apply();
        }
        return this;
    }

    public void setFloat(String key, float value) {
        putFloat(key, value, true);
    }

    public SpUtils putBoolean(String key, boolean value) {
        return putBoolean(key, value, false);
    }

    public SpUtils putBoolean(String key, boolean value, boolean commit) {
        editor.putBoolean(key, value);
        setCacheValue(key, value);
        if (commit) {
            apply();
        }
        return this;
    }

    public void setBoolean(String key, boolean value) {
        putBoolean(key, value, true);
    }

    // ================================== LONG ================================== //

    public SpUtils putLong(String key, long value) {
        return putLong(key, value, false);
    }

    public SpUtils putLong(String key, long value, boolean commit) {
        editor.putLong(key, value);
        setCacheValue(key, value);
        if (commit) {
            apply();
        }
        return this;
    }

    public void setLong(String key, long value) {
        putLong(key, value, true);
    }

    public SpUtils remove(String key) {
        return remove(key, false);
    }

    public SpUtils remove(String key, boolean commit) {
        editor.remove(key);
        if (useCache) {
            cacheMap.remove(key);
        }
        if (commit) {
            apply();
        }
        return this;
    }

    public SpUtils clear() {
        return clear(false);
    }

    public SpUtils clear(boolean commit) {
        // When applied, the editor performs clear before the staged puts whatever the call order,
        // while the cache is emptied at once.
        editor.clear();
        if (useCache) {
            cacheMap.clear();
        }
        if (commit) {
            apply();
        }
        return this;
    }

    public void addListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences holds listeners weakly, so the caller must keep a reference for
        // callbacks to keep arriving; they fire on applied changes only.
        sp.registerOnSharedPreferenceChangeListener(listener);
    }

    public void removeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        sp.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public void apply() {
        // Flushes everything staged on this instance's editor; the in-memory preferences update at
        // once and the disk write follows in the background.
        editor.apply();
    }
}
