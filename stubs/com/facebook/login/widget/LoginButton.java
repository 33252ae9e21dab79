// Stand-in for the Facebook SDK's login button (not served here): no Facebook screen opens; a click signs in a
// stand-in Facebook user at once, giving its token to the registered callback on the main thread.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private final List<String> readPermissions = new ArrayList<>();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(v -> {
            final AccessToken token = new AccessToken("standin-facebook-token");
            AccessToken.setCurrentAccessToken(token);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
            });
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions.clear();
        readPermissions.addAll(permissions);
    }

    public void clearPermissions() {
        readPermissions.clear();
    }

    public void setFragment(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
