/*
 * Runs the library's example flow on Robolectric, with a plain Activity playing the game. The game
 * stores three typed values and starts a sync, the test answers the sign-in screen with an
 * account, and then it prints the local snapshot and the save as read back through the Games
 * snapshots client.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The example (README): Robolectric is the device, a plain Activity the game.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesExample {

    @Test
    public void run() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        CloudServices cloud = new CloudServices(game);
        cloud.setString("name", "ann");
        cloud.setLong("coins", 120);
        cloud.setBool("tutorialDone", true);

        cloud.syncronize(new ICloudServices.ISyncronizeListener() {
            public void onSuccess() {
                System.out.println("Sync succeeded");
            }

            public void onFailure(String error) {
                System.out.println("Sync failed: " + error);
            }
        });
        // Idling the main looper lets the sync run until it launches the sign-in screen, and the
        // shadow activity records that request.
        shadowOf(Looper.getMainLooper()).idle();
        // The player picks account "player-1" on the sign-in screen.
        ShadowActivity.IntentForResult signIn = shadowOf(game).getNextStartedActivityForResult();
        // Answering with RESULT_OK and the account extra completes the sign-in. The idle that
        // follows lets the sync continue through to its commit.
        shadowOf(game).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.ACCOUNT_ID_EXTRA, "player-1"));
        shadowOf(Looper.getMainLooper()).idle();
        cloud.setSyncInterval(3600);

        System.out.println("getSnapshot(): " + cloud.getSnapshot());
        // The save's name is a fixed prefix plus the account id. It is opened with
        // createIfNotFound false, so this reads back only a save that the sync has already
        // committed.
        Snapshot save = Games.getSnapshotsClient(game, GoogleSignIn.getLastSignedInAccount(game))
                .open("cpnp-snapshot-player-1", false, 1).getResult().getData();
        System.out.println("Save cpnp-snapshot-player-1: " + new String(save.getSnapshotContents().readFully(), UTF_8)
                + ", played time " + save.getMetadata().getPlayedTime() + " ms");
    }
}
