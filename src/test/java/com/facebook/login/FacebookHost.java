/*
 * Builds the Intent a login activity would hand back: the request is taken from the Intent it was
 * started with, and it returns a token result for that request, for the given user, granting
 * exactly the requested permissions.
 */
package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;

/**
 * The Facebook app's part in a login, which can't be had here: what its login activity
 * (FacebookActivity) hands back for the request it was started with, a token for the user.
 */
public final class FacebookHost {
    private FacebookHost() {
    }

    public static Intent tokenResult(Intent started, String token, String userId) {
        LoginClient.Request request = started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken t = new AccessToken(token, request.getApplicationId(), userId, request.getPermissions(), null, null, null, null, null);
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, t));
    }
}
