/*
 * Keeps key-value data in a private SharedPreferences file so the local snapshot copy survives
 * restarts, with the same read and write dirty flags as the in-memory store. Every change goes
 * through one editor made at construction and is applied at once; apply updates the in-memory
 * preferences immediately and writes to disk in the background.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PersistentDataStore implements IDataStore {

    SharedPreferences sharedPreferences;
    /**
     * Reused for every edit; each change is applied right after it is made.
     */
    SharedPreferences.Editor editor;
    Context context;
    private boolean isWriteDirty;
    private boolean isReadDirty;

    /**
     * Create a new persistent data store backed by
     * the shared preferences file with the given name.
     *
     * @param name Name of the shared preferences file
     */
    public PersistentDataStore(Context context, String name){
        this.context = context;
        sharedPreferences = getSharedPreferences(name, Context.MODE_PRIVATE,context);
        editor = sharedPreferences.edit();
    }

    @Override
    public Object getValue(String key) {
        isReadDirty = true;
        // getAll builds a map of every entry on each call, so a missing key yields null.
        return sharedPreferences.getAll().get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        // Doubles are narrowed to float, so 0.1 comes back as a Float near but not equal to 0.1,
        // and Integers are widened to long. Any other type, including null or a nested JSON
        // object, is logged and skipped, yet the write flag is still set.
        if(value instanceof Double)
            editor.putFloat(key,((Double) value).floatValue());
        else if (value instanceof Integer)
            editor.putLong(key, (Integer)value);
        else if (value instanceof Long)
            editor.putLong(key, (Long)value);
        else if (value instanceof String)
            editor.putString(key,(String)value);
        else if (value instanceof Boolean)
            editor.putBoolean(key,(Boolean)value);
        else
            Log.e("PersistentDataSnapshot", "Failed setting key value for : " + key + " Value : " + value);
        editor.apply();
        isWriteDirty = true;
    }

    @Override
    public void remove(String key) {
        editor.remove(key);
        editor.apply();
        isWriteDirty = true;
        // apply has already updated the in-memory preferences, so this read normally logs null; it
        // also marks the store read-dirty.
        Log.e("PersistentDataStore", "Value for removed element : "+getValue(key));
    }

    @Override
    public Iterator<String> getKeys() {
        return sharedPreferences.getAll().keySet().iterator();
    }

    @Override
    public void load(JSONObject jsonObject) throws JSONException {
        // Clearing first makes the loaded object replace the stored keys instead of merging with
        // them; each key then follows setValue's type rules.
        clear();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()){
            String key = keys.next();
            setValue(key,jsonObject.get(key));
        }
        editor.apply();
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
        // Values come back in their stored types, so a double written earlier appears as a Float.
        return new JSONObject(sharedPreferences.getAll());
    }

    @Override
    public void clear() {
        editor.clear();
        editor.apply();
        isWriteDirty = true;
    }

    @Override
    public void clearDirtyFlags() {
        isReadDirty = false;
        isWriteDirty = false;
    }

    private SharedPreferences getSharedPreferences(String name, int mode, Context context){
        return context.getSharedPreferences(name,mode);
    }
}
