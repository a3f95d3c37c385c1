// Stand-in for Play Games' saved-game metadata change (see games.SnapshotsClient): the played time.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {

    private final long playedTimeMillis;

    private SnapshotMetadataChange(long playedTimeMillis) {
        this.playedTimeMillis = playedTimeMillis;
    }

    /**
     * An unset played time gives 0 in this stub, unlike Play Games, which gives null.
     */
    public long getPlayedTimeMillis() {
        return playedTimeMillis;
    }

    public static final class Builder {

        private long playedTimeMillis;

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(playedTimeMillis);
        }
    }
}
