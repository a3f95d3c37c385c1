package com.priterex.android.essentialkit.features.socialauth;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.priterex.android.essentialkit.common.ConnectorFragment;
import com.priterex.android.essentialkit.features.cloudservices.AndroidWrapper;

/**
 * Google sign-in of the player: silent with the remembered account, or interactive through the
 * sign-in screen, which needs an Activity as context.
 */
public class GoogleAuth {

    private static GoogleAuth instance;
    private Context context;

    public interface AuthenticationListener {
        void onAuthenticated(AndroidWrapper.GoogleSignInSuccess signInObj);

        void onAuthenticationFailed(String errorString);
    }

    /**
     * One instance serves the process; it works with the context of the latest caller.
     */
    public static synchronized GoogleAuth getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAuth();
        instance.context = context;
        return instance;
    }

    public boolean hasLastSignedInAccount() {
        return GoogleSignIn.getLastSignedInAccount(context) != null;
    }

    /**
     * @return the id of the last signed-in account, or null when nobody signed in.
     */
    public String getPlayerId() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null ? account.getId() : null;
    }

    public void Authenticate(final AuthenticationListener listener, boolean silent) {
        GoogleSignInClient client = GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        if (silent) {
            report(client.silentSignIn(), listener);
        } else {
            ConnectorFragment.launchIntent(client.getSignInIntent(), (Activity) context,
                    (requestCode, data, isResultOk) -> report(GoogleSignIn.getSignedInAccountFromIntent(data), listener));
        }
    }

    private void report(Task<GoogleSignInAccount> signIn, final AuthenticationListener listener) {
        signIn.addOnCompleteListener(task -> {
            if (task.isSuccessful())
                listener.onAuthenticated(new AndroidWrapper.GoogleSignInSuccess(task.getResult().getId()));
            else
                listener.onAuthenticationFailed(task.getException().getMessage());
        });
    }
}
