/*
 * Exercises CloudServices sync end to end under Robolectric, using GoogleSignIn and the Games
 * snapshots client. The tests answer the activity's pending sign-in result to drive the sign-in
 * screen. They act as another device by opening and committing the player's save directly, and
 * they record user-change and external-change callbacks in one ordered event list. Syncs and
 * sign-ins finish on the main looper, so the helpers idle it before outcomes are read. Cases cover
 * queued syncs, cancellation, merging, server changes, removals, player switches, unreadable
 * saves, a retry from a listener, conflicts decided by played time, and automatic sync gated on
 * the network state.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.priterex.android.essentialkit.features.socialauth.GoogleAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    private Activity activity;
    /**
     * Every instance made by newCloud is kept here so the teardown can reset its sync interval.
     */
    private final List<CloudServices> clouds = new ArrayList<>();
    /**
     * Callbacks are appended in order, as "user <id>" or "<reason> [keys]", for example
     * "InitialSync [remote]".
     */
    private final List<String> events = new ArrayList<>();

    /** Records the outcome of a sync or a sign-in. */
    static class Outcome implements ICloudServices.ISyncronizeListener, GoogleAuth.AuthenticationListener {
        /**
         * Stays null until a callback fires, so a null result means the listener was never called.
         */
        String result;

        public void onSuccess() { result = "success"; }
        public void onFailure(String error) { result = "failure: " + error; }
        public void onAuthenticated(AndroidWrapper.GoogleSignInSuccess signInObj) { result = "success"; }
        public void onAuthenticationFailed(String error) { result = "failure: " + error; }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Gives every instance an interval of 3600 after each test, so the interval of 1 set by the
     * automatic-sync test does not keep running.
     */
    @After
    public void stopAutomaticSync() {
        for (CloudServices cloud : clouds)
            cloud.setSyncInterval(3600);
    }

    private CloudServices newCloud() {
        CloudServices cloud = new CloudServices(activity);
        cloud.setUserChangedListener(id -> events.add("user " + id));
        cloud.setExternalDataChangedListener((reason, keys) -> events.add(reason + " " + Arrays.toString(keys)));
        clouds.add(cloud);
        return cloud;
    }

    /**
     * Runs everything posted to the main looper, which is where the fragment transaction, sign-in
     * completion and sync callbacks are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the sign-in screen as the device would; a null account cancels it. */
    private void answerSignIn(String account) {
        // Idling first executes the fragment transaction whose onCreate starts the sign-in intent,
        // so a request exists to be answered.
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A null account answers RESULT_CANCELED with no data, which getSignedInAccountFromIntent
        // turns into a failed task. Otherwise the extra names the chosen account id, which becomes
        // the last signed-in account.
        shadowOf(activity).receiveResult(request.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                account == null ? null : new Intent().putExtra(GoogleSignIn.ACCOUNT_ID_EXTRA, account));
        // The second idle delivers the sign-in result and lets any sync waiting on it finish.
        idle();
    }

    /**
     * Returns the recorded outcome after a single idle. Null means the sync did not finish within
     * that idle.
     */
    private String sync(CloudServices cloud) {
        Outcome outcome = new Outcome();
        cloud.syncronize(outcome);
        idle();
        return outcome.result;
    }

    private String syncWithSignIn(CloudServices cloud, String account) {
        Outcome outcome = new Outcome();
        cloud.syncronize(outcome);
        answerSignIn(account);
        return outcome.result;
    }

    /**
     * Signs in through GoogleAuth alone, without a sync, so a test can change the signed-in player
     * without CloudServices taking part.
     */
    private void signIn(String account) {
        GoogleAuth.getInstance(activity).Authenticate(new Outcome(), false);
        answerSignIn(account);
    }

    private GoogleSignInAccount account() {
        return GoogleSignIn.getLastSignedInAccount(activity);
    }

    /** Opens the player's save as another device does. */
    private Snapshot save(GoogleSignInAccount account) {
        // The save name is the fixed prefix plus the account id, for example "cpnp-snapshot-p1".
        // Passing true creates the save when it is missing.
        return Games.getSnapshotsClient(activity, account).open("cpnp-snapshot-" + account.getId(), true, 1).getResult().getData();
    }

    private JSONObject json(Snapshot save) throws Exception {
        return new JSONObject(new String(save.getSnapshotContents().readFully(), UTF_8));
    }

    /** Commits contents from another device. */
    private void commit(Snapshot save, String json, long playedTime) {
        // Writes raw text, which need not be JSON, and commits it with the given played time,
        // which the conflict tests compare.
        save.getSnapshotContents().writeBytes(json.getBytes(UTF_8));
        Games.getSnapshotsClient(activity, account()).commitAndClose(save,
                new SnapshotMetadataChange.Builder().setPlayedTimeMillis(playedTime).build());
    }

    @Test
    public void syncSignsInAndCommitsTheLocalCopyWithItsPlayedTime() throws Exception {
        long created = System.currentTimeMillis();
        CloudServices cloud = newCloud();
        cloud.setString("name", "ann");
        cloud.setLong("coins", 5);
        // Both syncs are queued before anyone signs in, and the single sign-in answered below has
        // to complete both of them.
        Outcome first = new Outcome(), second = new Outcome();
        cloud.syncronize(first);
        cloud.syncronize(second);
        answerSignIn("p1");
        long elapsed = System.currentTimeMillis() - created;

        assertEquals("success", first.result);
        assertEquals("success", second.result);
        assertEquals("user p1", events.get(0));
        Snapshot save = save(account());
        assertEquals(1, save.revision);
        assertEquals("ann", json(save).getString("name"));
        assertEquals(5, json(save).getLong("coins"));
        long playedTime = save.getMetadata().getPlayedTime();
        // Played time is bounded by the wall time since creation. For example, a sign-in finishing
        // 40 ms after the instance was made allows a played time from 0 to 40.
        assertTrue(playedTime >= 0 && playedTime <= elapsed);

        // After a 30 ms sleep, the next sync has to raise the stored played time by at least 30,
        // so played time grows with real time between syncs.
        Thread.sleep(30);
        assertEquals("success", sync(cloud));
        assertTrue(save(account()).getMetadata().getPlayedTime() >= playedTime + 30);
    }

    @Test
    public void cancelledSignInFailsAndTheNextSyncAsksAgain() {
        CloudServices cloud = newCloud();
        // The failure text is expected to start with a fixed prefix, which is followed by the
        // sign-in error message.
        assertTrue(syncWithSignIn(cloud, null).startsWith("failure: Unable to login to google play services : "));
        cloud.syncronize(new Outcome());
        idle();
        // A newly started activity shows that the next sync asks for sign-in again instead of
        // reusing the earlier failure.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void firstSyncMergesTheSaveIntoTheLocalCopy() throws Exception {
        signIn("p1");
        // The save holds a key the local copy lacks, and the local copy then gets a key the save
        // lacks, so the merge has to keep both keys in both places.
        commit(save(account()), "{\"remote\":\"x\"}", 1000);
        CloudServices cloud = newCloud();
        cloud.setBool("local", true);

        assertEquals("success", sync(cloud));
        assertEquals("x", cloud.getString("remote"));
        assertTrue(cloud.getBool("local"));
        assertEquals("x", json(save(account())).getString("remote"));
        assertTrue(json(save(account())).getBoolean("local"));
        // The initial sync reports only the key it brought in from the save, remote, and not the
        // local key.
        assertEquals(Arrays.asList("user p1", "InitialSync [remote]"), events);
    }

    @Test
    public void unchangedDataGivesNoServerChange() {
        CloudServices cloud = newCloud();
        cloud.setLong("coins", 5);
        // Doubles such as 0.1 and 2.0 have to compare equal after a round trip through JSON text,
        // or the second sync would report a change.
        cloud.setDouble("d", 0.1);
        cloud.setDouble("two", 2.0);
        syncWithSignIn(cloud, "p1");
        events.clear();

        assertEquals("success", sync(cloud));
        assertEquals(Collections.emptyList(), events);
        CloudServices restarted = newCloud();
        assertEquals("success", sync(restarted));
        // A fresh instance for the same player still reports an initial sync, but with an empty
        // key list because its persisted values match the save.
        assertEquals(Arrays.asList("user p1", "InitialSync []"), events);
        // A value of 2.0 may be read back from JSON text as the integer 2, and getDouble still has
        // to return 2.0.
        assertEquals(2.0, restarted.getDouble("two"), 0);
    }

    @Test
    public void serverChangeReachesTheLocalCopy() {
        CloudServices cloud = newCloud();
        cloud.setLong("coins", 5);
        syncWithSignIn(cloud, "p1");
        commit(save(account()), "{\"coins\":7}", 5000);
        events.clear();

        assertEquals("success", sync(cloud));
        // The server's commit shows up as a ServerSync naming coins, and its value of 7 replaces
        // the local 5.
        assertEquals(Collections.singletonList("ServerSync [coins]"), events);
        assertEquals(7, cloud.getLong("coins"));
    }

    @Test
    public void removalReachesTheSave() throws Exception {
        CloudServices cloud = newCloud();
        cloud.setString("name", "ann");
        cloud.setLong("coins", 5);
        syncWithSignIn(cloud, "p1");

        cloud.removeKey("name");
        sync(cloud);
        assertFalse(json(save(account())).has("name"));
        // A fresh instance syncing afterwards must not bring the removed key back from the save.
        CloudServices restarted = newCloud();
        sync(restarted);
        assertNull(restarted.getString("name"));

        restarted.removeAllKeys();
        sync(restarted);
        assertFalse(json(save(account())).has("coins"));
        CloudServices again = newCloud();
        sync(again);
        assertEquals("{}", again.getSnapshot());
    }

    @Test
    public void playerSwitchLoadsTheNewPlayersSave() throws Exception {
        CloudServices cloud = newCloud();
        cloud.setString("name", "ann");
        syncWithSignIn(cloud, "p1");
        GoogleSignInAccount p1 = account();
        String p1Save = json(save(p1)).toString();
        // Signing in as p2 outside the sync means the next sync finds a new user. It reports the
        // switch and a UserChange, drops p1's local values instead of merging them, and leaves
        // p1's save unchanged.
        signIn("p2");
        commit(save(account()), "{\"level\":3}", 1000);
        events.clear();

        assertEquals("success", sync(cloud));
        assertEquals(Arrays.asList("user p2", "UserChange [level]"), events);
        assertNull(cloud.getString("name"));
        assertEquals(3, cloud.getLong("level"));
        assertEquals(3, json(save(account())).getLong("level"));
        assertFalse(json(save(account())).has("name"));
        assertEquals(p1Save, json(save(p1)).toString());
    }

    @Test
    public void aSaveThatFailsToReadIsOpenedAgainOnTheNextSync() {
        CloudServices cloud = newCloud();
        cloud.setLong("coins", 5);
        syncWithSignIn(cloud, "p1");
        commit(save(account()), "not json", 1000);
        // Contents that are not JSON make the sync fail. The sync after the next commit then has
        // to open the save again and read the new value.
        assertTrue(sync(cloud).startsWith("failure: "));

        commit(save(account()), "{\"coins\":7}", 2000);
        assertEquals("success", sync(cloud));
        assertEquals(7, cloud.getLong("coins"));
    }

    @Test
    public void aListenerCanRetryTheSync() {
        CloudServices cloud = newCloud();
        Outcome retry = new Outcome();
        // The failure listener calls syncronize from inside its own callback. The second
        // answerSignIn serves the sign-in screen that the retry opens.
        cloud.syncronize(new Outcome() {
            @Override
            public void onFailure(String error) { cloud.syncronize(retry); }
        });
        answerSignIn(null);
        answerSignIn("p1");
        assertEquals("success", retry.result);
    }

    /** Another device opens the save, the game syncs a change, then the other device commits. */
    private CloudServices conflict(long otherPlayedTime) {
        CloudServices cloud = newCloud();
        cloud.setLong("coins", 5);
        syncWithSignIn(cloud, "p1");
        // The other device's save is opened before the game commits coins 6, so committing 99 from
        // it afterwards creates the conflict that the final sync has to resolve.
        Snapshot other = save(account());
        cloud.setLong("coins", 6);
        sync(cloud);
        commit(other, "{\"coins\":99}", otherPlayedTime);
        assertEquals("success", sync(cloud));
        return cloud;
    }

    @Test
    public void conflictIsWonByTheLongerPlayedTime() throws Exception {
        // A played time of 10,000,000 exceeds the game's few milliseconds, so the other device's
        // 99 wins both locally and in the save.
        assertEquals(99, conflict(10_000_000).getLong("coins"));
        assertEquals(99, json(save(account())).getLong("coins"));
    }

    @Test
    public void conflictKeepsTheLocalCopyWhenTheOtherPlayedLess() throws Exception {
        // A played time of 0 is below the game's, so the local 6 is kept and written back to the
        // save.
        assertEquals(6, conflict(0).getLong("coins"));
        assertEquals(6, json(save(account())).getLong("coins"));
    }

    /**
     * Polls for up to millis, idling between tries, because automatic sync runs on its own timer.
     * Returns false if the save never shows the value in that time.
     */
    private boolean saveHoldsCoinsWithin(long coins, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (json(save(account())).optLong("coins") == coins)
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void automaticSyncRunsWhileTheNetworkIsConnected() throws Exception {
        CloudServices cloud = newCloud();
        // An interval of 1 lets the automatic sync fire within the waits of 2500 and 5000 used
        // below.
        cloud.setSyncInterval(1);
        cloud.setLong("coins", 5);
        syncWithSignIn(cloud, "p1");
        cloud.setLong("coins", 9);
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);

        // With no active network, the automatic sync must not commit coins 9 within 2.5 s.
        // Restoring the recorded network info lets it commit within 5 s.
        network.setActiveNetworkInfo(null);
        assertFalse(saveHoldsCoinsWithin(9, 2500));
        network.setActiveNetworkInfo(connected);
        assertTrue(saveHoldsCoinsWithin(9, 5000));
    }
}
