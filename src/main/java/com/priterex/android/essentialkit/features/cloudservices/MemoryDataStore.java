/*
 * Holds key-value data in memory as a JSONObject, with flags that record whether any value was
 * read or written since the last clearDirtyFlags call. CloudServices loads each downloaded
 * snapshot payload into one of these to compare it with the local copy.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoryDataStore implements IDataStore {

    private JSONObject data;
    /**
     * Set only by a successful setValue; remove, load and clear leave both flags as they are.
     */
    private boolean isWriteDirty;
    private boolean isReadDirty;

    public MemoryDataStore(){
        data = new JSONObject();
    }

    @Override
    public Object getValue(String key) {
        isReadDirty = true;
        // opt returns null for a missing key, which the typed getters in CloudServices turn into
        // their defaults.
        return data.opt(key);
    }

    @Override
    public void setValue(String key, Object value) {
        // A value JSONObject rejects, such as a NaN or infinite double, is logged and the write
        // flag stays unchanged.
        try {
            data.put(key,value);
            isWriteDirty = true;
        } catch (JSONException e) {
            Log.e("MemoryDataStore","Failed setting data for key : " + key);
            e.printStackTrace();
        }
    }

    @Override
    public void remove(String key) {
        data.remove(key);
    }

    @Override
    public Iterator<String> getKeys() {
        return data.keys();
    }

    @Override
    public void load(JSONObject jsonObject) throws JSONException {
        // Copies through a string round trip, so later changes to the caller's object do not reach
        // this store.
        data = new JSONObject(jsonObject.toString());
    }

    @Override
    public boolean isWriteDirty() {
        return isWriteDirty;
    }

    @Override
    public boolean isReadDirty() {
        return isReadDirty;
    }

    @Override
    public JSONObject getDataAsJSONObject() {
        try {
            // Returns a copy for the same reason; if that fails an empty object is returned
            // instead of throwing.
            return new JSONObject(data.toString());
        } catch (JSONException e) {
            Log.w("MemoryDataStore","Failed creating json object from existing data");
            return new JSONObject();
        }
    }

    @Override
    public void clear() {
        data = new JSONObject();
    }

    @Override
    public void clearDirtyFlags() {
        isReadDirty = false;
        isWriteDirty = false;
    }
}
