/*
 * Defines a key/value store that loads from a JSON object and exports to one. It also reports read
 * and write dirty flags, which clearDirtyFlags resets.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key/value storage under a SnapshotData.
 */
public interface IDataStore {

    Object getValue(String key);

    void setValue(String key, Object value);

    void remove(String key);

    Iterator<String> getKeys();

    void load(JSONObject jsonObject) throws JSONException;

    boolean isWriteDirty();

    boolean isReadDirty();

    JSONObject getDataAsJSONObject();

    void clear();

    void clearDirtyFlags();
}
