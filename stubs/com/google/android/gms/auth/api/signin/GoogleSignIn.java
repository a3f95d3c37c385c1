// Stand-in for Google Sign-In, which no registry here serves: only what GoogleAuth and
// CloudServices call. The last signed-in account id is kept in the app's shared preferences.
// The sign-in screen is the host's: its result names the chosen account id in the extra
// ACCOUNT_ID_EXTRA; a result without one is a cancelled sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    public static final String ACCOUNT_ID_EXTRA = "accountId";
    // The sign-in result is read without a context: the account is remembered in the storage of
    // the context that asked for the sign-in client.
    private static Context signInContext;

    static SharedPreferences accounts(Context context) {
        return context.getSharedPreferences("GoogleSignInStandIn", Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String id = accounts(context).getString("last", null);
        return id == null ? null : new GoogleSignInAccount(id);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        signInContext = context;
        return new GoogleSignInClient(context);
    }

    /**
     * Reads the sign-in screen's result; the account it names becomes the last signed-in one.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(ACCOUNT_ID_EXTRA);
        if (id == null)
            return Tasks.forException(new Exception("Sign-in cancelled"));
        accounts(signInContext).edit().putString("last", id).apply();
        return Tasks.forResult(new GoogleSignInAccount(id));
    }
}
