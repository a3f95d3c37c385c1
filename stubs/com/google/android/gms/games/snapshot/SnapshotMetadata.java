// Stand-in for Play Games' saved-game metadata (see games.SnapshotsClient): its played time.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {

    private final long playedTime;

    public SnapshotMetadata(long playedTime) {
        this.playedTime = playedTime;
    }

    public long getPlayedTime() {
        return playedTime;
    }
}
