// Stand-in for the Play Games saved-games server, which no registry here serves: only what
// CloudServices calls. Per account and save name it keeps, in the app's shared preferences, the
// contents, the played time and a revision that each stored commit raises. A commit of a copy
// opened before another commit landed is kept as a conflict, which the next open reports until
// resolveConflict stores the chosen copy.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SnapshotsClient {

    private static final String CONFLICT = "conflict-";
    private final SharedPreferences saves;
    private final String accountId;

    SnapshotsClient(Context context, String accountId) {
        saves = context.getSharedPreferences("SavedGamesStandIn", Context.MODE_PRIVATE);
        this.accountId = accountId;
    }

    private String key(String name, String field) {
        return accountId + "/" + name + "/" + field;
    }

    private Snapshot read(String name, String prefix) {
        byte[] data = Base64.decode(saves.getString(key(name, prefix + "data"), ""), Base64.DEFAULT);
        return new Snapshot(name, saves.getLong(key(name, "revision"), 0), data, saves.getLong(key(name, prefix + "time"), 0));
    }

    private void write(Snapshot snapshot, long playedTime, String prefix) {
        String data = Base64.encodeToString(snapshot.getSnapshotContents().readFully(), Base64.DEFAULT);
        SharedPreferences.Editor editor = saves.edit()
                .putString(key(snapshot.name, prefix + "data"), data)
                .putLong(key(snapshot.name, prefix + "time"), playedTime);
        if (prefix.isEmpty())
            editor.putLong(key(snapshot.name, "revision"), ++snapshot.revision);
        editor.commit();
    }

    public synchronized Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        if (!saves.contains(key(name, "revision"))) {
            if (!createIfNotFound)
                return Tasks.forException(new Exception("No saved game named " + name));
            saves.edit().putLong(key(name, "revision"), 0).commit();
        }
        Snapshot stored = read(name, "");
        if (saves.contains(key(name, CONFLICT + "data")))
            return Tasks.forResult(new DataOrConflict<>(null, new SnapshotConflict(name, stored, read(name, CONFLICT))));
        return Tasks.forResult(new DataOrConflict<>(stored, null));
    }

    public synchronized Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        boolean stale = snapshot.revision != saves.getLong(key(snapshot.name, "revision"), 0);
        write(snapshot, change.getPlayedTimeMillis(), stale ? CONFLICT : "");
        return Tasks.forResult(new SnapshotMetadata(change.getPlayedTimeMillis()));
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    /**
     * Stores the chosen copy and answers the save opened again at the new revision; the copies of
     * the conflict stay at their old revision.
     */
    public synchronized Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        write(new Snapshot(conflictId, saves.getLong(key(conflictId, "revision"), 0), snapshot.getSnapshotContents().readFully(),
                snapshot.getMetadata().getPlayedTime()), snapshot.getMetadata().getPlayedTime(), "");
        saves.edit().remove(key(conflictId, CONFLICT + "data")).remove(key(conflictId, CONFLICT + "time")).commit();
        return Tasks.forResult(new DataOrConflict<>(read(conflictId, ""), null));
    }

    /**
     * The saved-games screen is the host's: this is the intent that asks for it.
     */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
                .putExtra("title", title).putExtra("allowAdd", allowAddButton)
                .putExtra("allowDelete", allowDelete).putExtra("maxSnapshots", maxSnapshots));
    }

    public static class DataOrConflict<T> {

        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {

        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
