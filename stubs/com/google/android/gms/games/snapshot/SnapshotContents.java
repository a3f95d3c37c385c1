// Stand-in for Play Games' saved-game contents (see games.SnapshotsClient): the bytes of an
// opened save, which a commit stores.
package com.google.android.gms.games.snapshot;

public class SnapshotContents {

    private byte[] data;

    public SnapshotContents(byte[] data) {
        this.data = data;
    }

    public byte[] readFully() {
        return data.clone();
    }

    public boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }
}
