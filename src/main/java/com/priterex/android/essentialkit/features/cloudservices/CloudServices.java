package com.priterex.android.essentialkit.features.cloudservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.priterex.android.essentialkit.a.Logger;
import com.priterex.android.essentialkit.a.NetworkUtil;
import com.priterex.android.essentialkit.common.BytesWrapper;
import com.priterex.android.essentialkit.common.ConnectorFragment;
import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;
import com.priterex.android.essentialkit.features.socialauth.GoogleAuth;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps key/value data in a local copy persisted in the shared preferences file
 * "CloudServicesLocalCopy" and syncs it with one Play Games snapshot per signed-in player.
 */
public class CloudServices implements IFeature {

    private Context context;
    private final String snapshotPrefixName = "cpnp-snapshot";
    private SnapshotData localSnapshot;
    private final String TAG = "CloudServices";
    private final int CLOUD_SERVICES_VERSION_CODE = 2;
    private final String BASE_64_PREFIX = "BASE64";
    /**
     * Default interval is 30 seconds, in milliseconds.
     */
    private long syncInterval = 30 * 1000;
    private ICloudServices.IExternalDataChangedListener externalDataChangedListener;
    private ICloudServices.IOnUserChangedListener userChangedListener;
    private Snapshot currentOpenedSnapshot = null;
    private long lastSyncTimestamp = 0;
    private String previousAccountId = null;
    List<ICloudServices.ISyncronizeListener> syncronizeListeners = new ArrayList<>();
    boolean isSyncronizing = false;
    Thread syncronizeCaller;
    long lastSyncronizeTimestamp;
    boolean initialSyncSuccessful = false;
    ExternalChangeReason changeReason;

    public CloudServices(Context context){
        this.context = context;
        // Played time for the first commit is counted from construction.
        lastSyncTimestamp = System.currentTimeMillis();
        localSnapshot  = new SnapshotData(new PersistentDataStore(context,"CloudServicesLocalCopy"));
    }

    /**
     * Sign-in is requested only when there is no last signed-in account. context must be an
     * Activity, because the request is posted to its UI thread.
     */
    private void initialise(final ICloudServices.IInitialiseListener listener, boolean isManualSignIn) {
        Logger.debug("Connecting...");
        final GoogleAuth gSignIn = GoogleAuth.getInstance(context);

        if(!gSignIn.hasLastSignedInAccount()) {
            Runnable sendRequest = () -> gSignIn.Authenticate(new GoogleAuth.AuthenticationListener() {
                @Override
                public void onAuthenticated(AndroidWrapper.GoogleSignInSuccess signInObj) {
                    if(listener != null)
                        listener.onSuccess();
                }

                @Override
                public void onAuthenticationFailed(String errorString) {
                    if (listener != null)
                        listener.onFailed(errorString);
                }
            },isManualSignIn == false);
            ((Activity)context).runOnUiThread(sendRequest);
        } else {
            if(listener != null)
                listener.onSuccess();
        }
    }

    public void setUserChangedListener(ICloudServices.IOnUserChangedListener _userChangedListener){
        this.userChangedListener = _userChangedListener;
    }

    public void setExternalDataChangedListener(ICloudServices.IExternalDataChangedListener _externalDataChangedListener){
        this.externalDataChangedListener = _externalDataChangedListener;
    }

    /**
     * Returns boolean value stored for the key.
     * @param key The name of the preference to retrieve.
     * @return Returns the preference value if it exists, or false if it does not exist.
     */
    public boolean getBool(String key) {
        Object value = localSnapshot.getValue(key);
        // A value stored under another type makes this cast throw ClassCastException.
        boolean _response = value != null ? (boolean) value : false;
        Logger.debug("Get bool : "+_response);
        return _response;
    }

    /**
     * Returns long value stored for the key.
     * @param key The name of the preference to retrieve.
     * @return Returns the preference value if it exists, or 0 if it does not exist.
     */
    public long getLong(String key) {
        Object value = localSnapshot.getValue(key);
        return value != null ? (long)value : 0;
    }

    /**
     * Returns double value stored for the key.
     * @param key The name of the preference to retrieve.
     * @return Returns the preference value if it exists, or 0.0 if it does not exist.
     */
    public double getDouble(String key) {
        Object value = localSnapshot.getValue(key);
        return value != null ? ((Number)value).doubleValue() : 0.0;
    }

    /**
     * Returns string value stored for the key.
     * @param key The name of the preference to retrieve.
     * @return Returns the preference value if it exists, or null if it does not exist.
     */
    public String getString(String key) {
        Object value = localSnapshot.getValue(key);
        // Non-string values become their text form, e.g. a stored long 5 becomes "5".
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * Returns byte[] value stored for the key.
     * @param key The name of the preference to retrieve.
     * @return Returns the preference value if it exists, or null if it does not exist.
     */
    public BytesWrapper getByteArray(String key) {
        String value = getString(key);
        if(value == null)
            return new BytesWrapper(null);

        byte[] convertedBytes;
        // Values written by setByteArray start with "BASE64". Any other string is converted to
        // bytes as stored text.
        if (value.startsWith(BASE_64_PREFIX)) {
            convertedBytes = Base64.decode(value.substring(BASE_64_PREFIX.length()), Base64.DEFAULT);
        } else {
            convertedBytes = value.getBytes(StandardCharsets.UTF_8);
        }
        return new BytesWrapper(convertedBytes);
    }

    /**
     * Sets a boolean value in persistent storage.
     * @param key The name of the preference to modify.
     * @param value The boolean value to store.
     */
    public void setBool(String key, boolean value) {
        localSnapshot.setValue(key,value);
    }

    /**
     * Sets a long value in persistent storage.
     * @param key The name of the preference to modify.
     * @param value The long value to store.
     */
    public void setLong(String key, long value) {
        localSnapshot.setValue(key, value);
    }


    /**
     * Sets a double value in persistent storage.
     * @param key The name of the preference to modify.
     * @param value The double value to store.
     */
    public void setDouble(String key, double value) {
        localSnapshot.setValue(key, value);
    }


    /**
     * Sets a string value in persistent storage.
     * @param key The name of the preference to modify.
     * @param value The string value to store.
     */
    public void setString(String key, String value) {
        localSnapshot.setValue(key, value);
    }

    /**
     * Sets a byteArray value in persistent storage.
     * @param key The name of the preference to modify.
     * @param bytesWrapper The byte[] value to store.
     */
    public void setByteArray(String key, BytesWrapper bytesWrapper) {
        //  Convert data into Base64 string
        String encodedString = new String(Base64.encode(bytesWrapper.getBytes(),Base64.DEFAULT));
        // Base64.DEFAULT output may contain line breaks. Decoding with Base64.DEFAULT accepts them.
        String value  = BASE_64_PREFIX + encodedString;
        localSnapshot.setValue(key,value);
    }

    public void removeKey(String key){
        localSnapshot.remove(key);
    }

    public void removeAllKeys(){
        Iterator<String> keyIterator = localSnapshot.getKeys(false);
        while (keyIterator.hasNext()){
            String key = keyIterator.next();
            removeKey(key);
        }
    }

    /**
     * Returns entire snapshot json string.
     */
    public String getSnapshot() {
        return localSnapshot.toString();
    }

    @Override
    public String getFeatureName() {
        return "Cloud Services";
    }

    /**
     * Set the interval between automatic syncronizations.
     * @param seconds Interval in seconds.
     */
    public void setSyncInterval(float seconds) {
        // Seconds are converted to milliseconds and the fraction is truncated, e.g. 1.5 becomes
        // 1500 and 0.0004 becomes 0.
        syncInterval = (long)(seconds * 1000);
    }

    public void syncronize(final ICloudServices.ISyncronizeListener listener){
        syncronizeInternal(listener, true);
    }

    /**
     * The listener is queued before the in-progress check, so a caller arriving during a sync gets
     * the result of the running sync and no second sync starts.
     */
    private synchronized void syncronizeInternal(final ICloudServices.ISyncronizeListener listener, boolean isManualSignIn){
        if(listener!= null)
            syncronizeListeners.add(listener);

        if(isSyncronizing) {
            Logger.debug("Scynronize is already progresss...");
            return;
        }

        isSyncronizing = true;
        Logger.debug("Started syncronizing...");
        initialise(new ICloudServices.IInitialiseListener() {
            @Override
            public void onSuccess() {
                //Initial login successful
                openSnapshot(new ICloudServices.IOpenSnapshotListener() {
                    @Override
                    public void onSuccess() {
                        //Download is successful
                        if(!initialSyncSuccessful) {
                            initialSyncSuccessful = true;
                        }
                        // Time since the last successful commit, or since construction, is counted
                        // as played time. For example, a commit 90 s ago adds 90000 ms.
                        long timeDifferenceInMillis = System.currentTimeMillis() - lastSyncTimestamp;
                        closeSnapshot(timeDifferenceInMillis, new ICloudServices.ICloseSnapshotListener() {
                            @Override
                            public void onSuccess() {
                                onSyncronizeFinished(null);
                            }

                            @Override
                            public void onFailure(String error) {
                                onSyncronizeFinished(error);
                            }
                        });
                    }
                    @Override
                    public void onFailure(String error) {
                        onSyncronizeFinished(error);
                    }
                });
            }

            @Override
            public void onFailed(String error) {
                onSyncronizeFinished("Unable to login to google play services : " + error);
            }
        }, isManualSignIn);
    }

    public synchronized void onSyncronizeFinished(String error){
        // Every queued listener gets the same outcome. The list is cleared and isSyncronizing is
        // reset before they are called, so a listener can start the next sync.
        List<ICloudServices.ISyncronizeListener> finishedListeners = new ArrayList<>(syncronizeListeners);
        syncronizeListeners.clear();
        isSyncronizing = false;
        for (ICloudServices.ISyncronizeListener listener:finishedListeners) {
            if(TextUtils.isEmpty(error))
                listener.onSuccess();
            else
                listener.onFailure(error);
        }

        Logger.debug("Finished syncronizing...  Error = "+error);

        // Set on failure too, so the background loop waits a full interval after any attempt.
        lastSyncronizeTimestamp = System.currentTimeMillis();

        // The background loop is created at most once, and only after a sync that reported no
        // error once the initial sync has succeeded. The thread is never stopped, so it runs for
        // the life of the process.
        if(syncronizeCaller == null && TextUtils.isEmpty(error) && initialSyncSuccessful) {
            syncronizeCaller = new Thread(() -> {
                while (true) {
                    // An automatic sync needs a full interval since the last finished attempt and
                    // no sync in progress. It passes isManualSignIn false, so the listener list
                    // stays empty.
                    if(System.currentTimeMillis() - lastSyncronizeTimestamp >= syncInterval && isSyncronizing == false && NetworkUtil.getConnectionState(context) == 1) {
                        Logger.debug("Syncronizing...");
                        syncronizeInternal(null, false);
                    } else {
                        try {
                            // Sleeps a whole interval, so an automatic sync can start up to about
                            // two intervals after the previous one finished.
                            Thread.sleep(syncInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            syncronizeCaller.start();
        }

    }

    private void closeSnapshot(long timeSpentPlaying, ICloudServices.ICloseSnapshotListener listener) {
        if(this.currentOpenedSnapshot != null){
            Logger.debug("Preparing to commit snapshot...");
            Snapshot snapshot = this.currentOpenedSnapshot;

            // Set the data payload for the snapshot.
            long lastPlayedTime = snapshot.getMetadata().getPlayedTime();
            Logger.debug("Past played Time : "+lastPlayedTime+" Current Session Time : "+timeSpentPlaying);

            // A negative stored played time is treated as 0, so the sum never goes below this
            // session's time.
            if(lastPlayedTime < 0)
                lastPlayedTime = 0;

            long newPlayedTime = lastPlayedTime + timeSpentPlaying;

            // Save the snapshot.
            final long previousTag = localSnapshot.getTag();
            // Contents are rewritten only when the local copy has unsaved writes. The played-time
            // metadata is committed on every sync.
            if(localSnapshot.isWriteDirty()) {
                Logger.debug("New changes found... committing..."+localSnapshot.toString());
                //Update new tag for snapshot
                // The new tag is written into the payload so the server copy and the local copy
                // carry the same tag after a successful commit.
                localSnapshot.setTag(System.currentTimeMillis());
                localSnapshot.setVersionCode(CLOUD_SERVICES_VERSION_CODE);

                snapshot.getSnapshotContents().writeBytes(localSnapshot.toString(true).getBytes(StandardCharsets.UTF_8));
            }

            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                    .setPlayedTimeMillis(newPlayedTime)
                    .build();

            Logger.debug("Total Played Time - "+newPlayedTime + "Played time for this session - " +timeSpentPlaying);
            Logger.debug("Closing snapshot...");

            final SnapshotsClient snapshotsClient = getSnapshotClient();

            snapshotsClient.commitAndClose(snapshot, metadataChange)
                    .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                        @Override
                        public void onComplete(Task<SnapshotMetadata> task) {
                            Logger.debug("Finished closing snapshot...");
                            if(task.isSuccessful()) {
                                lastSyncTimestamp = System.currentTimeMillis();
                                // Dirty flags are cleared only after the server accepts the
                                // commit, so unsaved writes are sent again on the next sync after
                                // a failure.
                                localSnapshot.clearDirtyFlags();
                                listener.onSuccess();
                            } else {
                                Logger.debug("Error committing to snapshot");
                                // Restores the tag so the local copy keeps the tag it had before
                                // this commit.
                                localSnapshot.setTag(previousTag);
                                snapshotsClient.discardAndClose(snapshot);
                                listener.onFailure(task.getException().getMessage());
                            }
                        }
                    });

            // Cleared as soon as the commit is issued, not when it completes, so the next open
            // asks the server again.
            this.currentOpenedSnapshot = null;

        } else {
            listener.onFailure("Open snapshot before saving.");
        }
    }

    private SnapshotsClient getSnapshotClient() {
        // Uses whichever account signed in last, so it must be called after sign-in.
        return Games.getSnapshotsClient(context,GoogleSignIn.getLastSignedInAccount(context));
    }

    private void openSnapshot(final ICloudServices.IOpenSnapshotListener listener) {
        Logger.debug("Opening snapshot...");

        changeReason = ExternalChangeReason.ServerSync;
        //Add user id to snapshot name.
        String userId = GoogleAuth.getInstance(context).getPlayerId();

        // A user change is either the first id after none, or a different id. Two null ids count
        // as no change.
        if((previousAccountId == null && userId != null) || (previousAccountId != null && !previousAccountId.equals(userId))){

            if(userChangedListener != null)
                userChangedListener.onChange(userId);

            //Since user has changed clear the local cached copy and
            //discard the current snapshot.
            changeReason = ExternalChangeReason.UserChange;
            currentOpenedSnapshot = null;
            // The local cache is wiped only when switching away from a known account. On the first
            // sign-in, existing local data is kept and merged with the server copy.
            if(previousAccountId != null)
                localSnapshot.load(new JSONObject());
        }
        previousAccountId = userId;
        // One save per player, e.g. player id "123" gives "cpnp-snapshot-123".
        String saveName = snapshotPrefixName + "-" + userId;

        final SnapshotsClient snapshotsClient = getSnapshotClient();

        // A snapshot opened earlier but never committed is reused instead of being opened again.
        if(currentOpenedSnapshot != null){
            Logger.debug("Already opened the snapshot. Yet to get saved.");
            continueOpeningSnapshot(currentOpenedSnapshot, listener);
            return;
        }

        try {
            // The second argument creates the save when it does not exist yet.
            snapshotsClient.open(saveName, true, 1)
                    .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                        @Override
                        public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                            if(task.isSuccessful()) {
                                SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                                if(result.isConflict()){
                                    SnapshotsClient.SnapshotConflict conflict  = result.getConflict();
                                    Snapshot snapshot;
                                    Snapshot conflictSnapshot = conflict.getConflictingSnapshot();
                                    Snapshot resolvedSnapshot = conflict.getSnapshot();

                                    // On a conflict, the copy with the longer played time wins. On
                                    // a tie, the resolved snapshot is kept.
                                    if(conflictSnapshot.getMetadata().getPlayedTime() > resolvedSnapshot.getMetadata().getPlayedTime()){
                                        snapshot = conflictSnapshot;
                                    } else {
                                        snapshot = resolvedSnapshot;
                                    }

                                    snapshotsClient.resolveConflict(conflict.getConflictId(),snapshot)
                                            .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                                @Override
                                                public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                                    // The save is read and committed as the resolution reopened it.
                                                    if(task.isSuccessful() && !task.getResult().isConflict())
                                                        continueOpeningSnapshot(task.getResult().getData(),listener);
                                                    else
                                                        listener.onFailure(task.isSuccessful() ? "Snapshot conflict is not resolved yet." : task.getException().getMessage());
                                                }
                                            });
                                } else {
                                    continueOpeningSnapshot(result.getData(), listener);
                                }
                            } else {
                                Logger.error("Error while loading: " + task.getException().getMessage());
                                listener.onFailure(task.getException().getMessage());
                            }
                        }
                    });
        } catch (Exception e) {
            listener.onFailure(e.getMessage());
        }
    }

    private void showSavedGamesUI() {
        final SnapshotsClient snapshotsClient =
                Games.getSnapshotsClient(context,GoogleSignIn.getLastSignedInAccount(context));
        // Shows up to 5 slots, with add and delete allowed. The selection result is ignored.
        Task<Intent> intentTask = snapshotsClient.getSelectSnapshotIntent(
                "Saved Slots", true, true, 5);

        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                launchSelectIntent(intent);
            }

            public void launchSelectIntent(Intent intent){
                ConnectorFragment.launchIntent(intent, (Activity)context, new IFragmentResultListener() {
                    @Override
                    public void onResult(int requestCode, Intent data, boolean isResultOk) {

                    }
                });
            }
        });
    }

    private void continueOpeningSnapshot(Snapshot snapshot, ICloudServices.IOpenSnapshotListener listener){
        try {
            // Stored before reading, so closeSnapshot can commit this snapshot. It is discarded and
            // cleared if reading fails, so the next sync opens the save again.
            this.currentOpenedSnapshot = snapshot;
            byte[] rawBytes = snapshot.getSnapshotContents().readFully();
            SnapshotData snapshotFromServer = new SnapshotData(new MemoryDataStore());
            snapshotFromServer.load(rawBytes);

            // Until a sync has succeeded, every open counts as InitialSync, so the server copy is
            // always merged and the listener is always told.
            if(!initialSyncSuccessful)
                changeReason = ExternalChangeReason.InitialSync;

            if(!snapshotFromServer.hasSameTag(localSnapshot) ||
                    changeReason == ExternalChangeReason.InitialSync ||
                    changeReason == ExternalChangeReason.UserChange) {

                Logger.debug(String.format("Server version tag[%d] is different from local version tag[%d]",snapshotFromServer.getTag(),localSnapshot.getTag()));

                // Changed keys must be computed before updateFrom, which overwrites the local
                // values they are compared with.
                List<String> conflictingKeys = snapshotFromServer.getChangedKeys(localSnapshot,false);
                Logger.debug("External Copy : "+snapshotFromServer);
                Logger.debug("Local Copy : "+localSnapshot);
                localSnapshot.updateFrom(snapshotFromServer);
                Logger.debug("Updated local Copy with server copy : "+localSnapshot);

                // InitialSync and UserChange notify the listener even when no key differs, with an
                // empty key array.
                if(conflictingKeys.size() > 0 || changeReason == ExternalChangeReason.InitialSync ||
                        changeReason == ExternalChangeReason.UserChange) {
                    Logger.debug("Found conflicting keys : " + conflictingKeys.size() + " Change reason : " + changeReason);
                    if (externalDataChangedListener != null) {
                        externalDataChangedListener.onChange(changeReason, conflictingKeys.toArray(new String[conflictingKeys.size()]));
                    } else
                        Logger.warning("No external data changed listener found. Set one with setExternalDataChangedListener");
                }
            }

            listener.onSuccess();
        } catch (Exception _e){
            Logger.error("Error while reading Snapshot. Try again later..."+_e);
            this.currentOpenedSnapshot = null;
            getSnapshotClient().discardAndClose(snapshot);
            listener.onFailure(_e.getMessage());
        }
    }
}
