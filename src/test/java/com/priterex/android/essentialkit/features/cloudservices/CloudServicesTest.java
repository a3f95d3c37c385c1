/*
 * Tests the local side of CloudServices on a Robolectric Activity, with no sync involved. It
 * covers typed setters and getters and their defaults for missing keys, byte arrays, and values
 * surviving into a new instance on the same activity. It also covers the JSON snapshot and
 * removing one key or all keys.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.priterex.android.essentialkit.common.BytesWrapper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {

    private Activity activity;
    private CloudServices cloud;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cloud = new CloudServices(activity);
    }

    /**
     * Stores one value of each type. The long, 5,000,000,000, is above the int maximum of
     * 2,147,483,647, so narrowing it anywhere in storage would show in assertValues.
     */
    private void storeValues() {
        cloud.setBool("b", true);
        cloud.setLong("l", 5000000000L);
        cloud.setDouble("d", 0.5);
        cloud.setString("s", "hello");
    }

    private static void assertValues(CloudServices cloud) {
        assertTrue(cloud.getBool("b"));
        assertEquals(5000000000L, cloud.getLong("l"));
        assertEquals(0.5, cloud.getDouble("d"), 0);
        assertEquals("hello", cloud.getString("s"));
        // Reading a long as a string gives its decimal text, so getString converts a non-string
        // value instead of returning null.
        assertEquals("5000000000", cloud.getString("l"));
    }

    @Test
    public void typedValuesAndTheirDefaults() {
        storeValues();
        assertValues(cloud);
        assertFalse(cloud.getBool("none"));
        assertEquals(0, cloud.getLong("none"));
        assertEquals(0.0, cloud.getDouble("none"), 0);
        assertNull(cloud.getString("none"));
    }

    @Test
    public void byteArraysRoundTrip() {
        byte[] bytes = {1, 2, 3, (byte) 255};
        cloud.setByteArray("bytes", new BytesWrapper(bytes));
        cloud.setString("t", "abc");

        assertArrayEquals(bytes, cloud.getByteArray("bytes").getBytes());
        // A missing key still yields a wrapper, but one holding a null array, so callers have to
        // check getBytes rather than the wrapper itself.
        assertNull(cloud.getByteArray("none").getBytes());
        // A string value read as bytes comes back as its UTF-8 encoding.
        assertArrayEquals("abc".getBytes(UTF_8), cloud.getByteArray("t").getBytes());
    }

    @Test
    public void valuesSurviveANewInstance() {
        storeValues();
        cloud.setByteArray("bytes", new BytesWrapper(new byte[]{7}));
        // A second instance on the same activity sees what the first one stored, so values persist
        // beyond the object.
        CloudServices restarted = new CloudServices(activity);
        assertValues(restarted);
        assertArrayEquals(new byte[]{7}, restarted.getByteArray("bytes").getBytes());
    }

    @Test
    public void snapshotHoldsExactlyTheStoredKeys() throws Exception {
        storeValues();
        JSONObject snapshot = new JSONObject(cloud.getSnapshot());
        // Exactly four entries means the snapshot adds nothing beside the four stored keys.
        assertEquals(4, snapshot.length());
        assertEquals("hello", snapshot.getString("s"));
        assertEquals(5000000000L, snapshot.getLong("l"));
        assertEquals("Cloud Services", cloud.getFeatureName());
    }

    @Test
    public void removedKeysAreGone() {
        storeValues();
        cloud.removeKey("s");
        assertNull(cloud.getString("s"));
        // The test looks for the quoted key name, so a value that merely contains the letter s
        // does not count.
        assertFalse(cloud.getSnapshot().contains("\"s\""));

        cloud.removeAllKeys();
        assertEquals("{}", cloud.getSnapshot());
        assertFalse(cloud.getBool("b"));
        assertEquals(0, cloud.getLong("l"));
        assertEquals(0.0, cloud.getDouble("d"), 0);
    }
}
