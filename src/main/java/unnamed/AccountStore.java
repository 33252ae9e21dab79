/*
 * Keeps account credentials, a user id and two token strings in one private SharedPreferences
 * file, writing each value as soon as its setter runs and returning null for keys never set.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class AccountStore {
    private SharedPreferences preferences;
    /**
     * Single editor made in the constructor and shared by every setter and by clear; because each
     * of them commits right away, no edit is left pending between calls.
     */
    private SharedPreferences.Editor editor;

    private String prefsName = "AnimeVietSubAccount";
    private String emailKey = "email";
    private String passwordKey = "password";
    private String uidKey = "uID";

    private String facebookKey = "facebook";
    private String googleKey = "google";

    public AccountStore(Context context) {
        preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * commit writes synchronously on the calling thread, and its boolean result is ignored here.
     */
    public void setEmail(String email){
        editor.putString(emailKey, email);
        editor.commit();
    }

    public void setPassword(String password){
        editor.putString(passwordKey, password);
        editor.commit();
    }

    public void setUid(String uID){
        editor.putString(uidKey, uID);
        editor.commit();
    }

    public String getEmail(){
        return preferences.getString(emailKey,null);
    }

    public String getPassword(){
        return preferences.getString(passwordKey,null);
    }

    public String getUid(){
        return preferences.getString(uidKey,null);
    }

    public void setFacebook(String token){
        editor.putString(facebookKey, token);
        editor.commit();
    }

    public void setGoogle(String token){
        editor.putString(googleKey, token);
        editor.commit();
    }

    public String getFacebook(){
        return preferences.getString(facebookKey,null);
    }

    public String getGoogle(){
        return preferences.getString(googleKey,null);
    }

    /**
     * Wipes every key in the file, the token entries included.
     */
    public void clear(){
        editor.clear();
        editor.commit();
    }

}
