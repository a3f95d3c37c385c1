// Stand-in for Play Games' saved game (see games.SnapshotsClient): one save as it was opened,
// with the revision of the server copy that it was read from.
package com.google.android.gms.games.snapshot;

public class Snapshot {

    public final String name;
    public long revision;
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(String name, long revision, byte[] data, long playedTime) {
        this.name = name;
        this.revision = revision;
        metadata = new SnapshotMetadata(playedTime);
        contents = new SnapshotContents(data);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
