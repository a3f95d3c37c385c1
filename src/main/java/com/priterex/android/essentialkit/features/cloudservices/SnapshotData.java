package com.priterex.android.essentialkit.features.cloudservices;

import com.priterex.android.essentialkit.a.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One copy of the player's data, the local one or the server's, over an IDataStore. Beside the
 * game's keys the payload keeps two bookkeeping keys: the version tag of the last commit and the
 * version code of the library that wrote it.
 */
public class SnapshotData {

    private static final String TAG_KEY = "cloudservices-version-tag";
    private static final String VERSION_CODE_KEY = "cloudservices-version-code";
    private final IDataStore store;

    public SnapshotData(IDataStore store) {
        this.store = store;
    }

    public Object getValue(String key) {
        return store.getValue(key);
    }

    public void setValue(String key, Object value) {
        store.setValue(key, value);
    }

    public void remove(String key) {
        store.remove(key);
    }

    public Iterator<String> getKeys(boolean withBookkeepingKeys) {
        List<String> keys = new ArrayList<>();
        Iterator<String> all = store.getKeys();
        while (all.hasNext()) {
            String key = all.next();
            if (withBookkeepingKeys || !(TAG_KEY.equals(key) || VERSION_CODE_KEY.equals(key)))
                keys.add(key);
        }
        return keys.iterator();
    }

    public long getTag() {
        Object tag = store.getValue(TAG_KEY);
        return tag instanceof Number ? ((Number) tag).longValue() : 0;
    }

    public void setTag(long tag) {
        store.setValue(TAG_KEY, tag);
    }

    public void setVersionCode(int versionCode) {
        store.setValue(VERSION_CODE_KEY, versionCode);
    }

    public boolean hasSameTag(SnapshotData other) {
        return getTag() == other.getTag();
    }

    /**
     * Replaces all contents. A malformed object is logged and leaves the store cleared.
     */
    public void load(JSONObject jsonObject) {
        try {
            store.load(jsonObject);
        } catch (JSONException e) {
            Logger.error("Failed loading snapshot data : " + e);
        }
    }

    /**
     * Loads the UTF-8 JSON text of a payload; no bytes load an empty copy.
     */
    public void load(byte[] rawBytes) throws JSONException {
        load(rawBytes == null || rawBytes.length == 0 ? new JSONObject() : new JSONObject(new String(rawBytes, StandardCharsets.UTF_8)));
    }

    /**
     * Keys of this copy whose value is written otherwise in JSON text by the other copy, e.g. a
     * long 5 and an int 5 are the same.
     */
    public List<String> getChangedKeys(SnapshotData other, boolean withBookkeepingKeys) {
        List<String> changedKeys = new ArrayList<>();
        Iterator<String> keys = getKeys(withBookkeepingKeys);
        while (keys.hasNext()) {
            String key = keys.next();
            String value = new JSONArray().put(getValue(key)).toString();
            if (!value.equals(new JSONArray().put(other.getValue(key)).toString()))
                changedKeys.add(key);
        }
        return changedKeys;
    }

    /**
     * Merges the game's keys of the other copy into this one; keys only this copy has stay.
     */
    public void updateFrom(SnapshotData other) {
        Iterator<String> keys = other.getKeys(false);
        while (keys.hasNext()) {
            String key = keys.next();
            setValue(key, other.getValue(key));
        }
    }

    public boolean isWriteDirty() {
        return store.isWriteDirty();
    }

    public void clearDirtyFlags() {
        store.clearDirtyFlags();
    }

    public String toString(boolean withBookkeepingKeys) {
        JSONObject json = store.getDataAsJSONObject();
        if (!withBookkeepingKeys) {
            json.remove(TAG_KEY);
            json.remove(VERSION_CODE_KEY);
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return toString(false);
    }
}
