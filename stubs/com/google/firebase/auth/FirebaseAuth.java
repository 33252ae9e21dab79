// Stand-in for Firebase Authentication (not served here): no server is asked. Accounts made with
// createUserWithEmailAndPassword, with a hash of their password, and the signed-in user are kept in the app's
// own preferences; a Facebook or Google credential with a token signs in that provider's user. Each call
// answers with a completed Task, whose listeners run on the main thread as Firebase's do.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("firebase_auth_standin", Context.MODE_PRIVATE);
    }

    /**
     * Any email and password are taken, even empty ones, whereas Firebase rejects a malformed
     * email or a password shorter than six characters.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (prefs().contains("password:" + email)) {
            // Failures here are plain Exceptions, whereas Firebase fails with its own FirebaseAuth
            // exception subclasses.
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        prefs().edit().putString("password:" + email, hash(email + ":" + password)).apply();
        return signIn(hash("email:" + email), null);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String stored = prefs().getString("password:" + email, null);
        if (stored == null) {
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        }
        if (!stored.equals(hash(email + ":" + password))) {
            return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
        }
        return signIn(hash("email:" + email), null);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.token == null || credential.token.isEmpty()) {
            return Tasks.forException(new Exception("The supplied auth credential is malformed or has expired."));
        }
        return signIn(hash(credential.provider + ":" + credential.token), credential.displayName);
    }

    public FirebaseUser getCurrentUser() {
        String uid = prefs().getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid, prefs().getString("name", null));
    }

    public void signOut() {
        prefs().edit().remove("uid").remove("name").apply();
    }

    private Task<AuthResult> signIn(String uid, String displayName) {
        prefs().edit().putString("uid", uid).putString("name", displayName).apply();
        return Tasks.forResult(new AuthResult(new FirebaseUser(uid, displayName)));
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
