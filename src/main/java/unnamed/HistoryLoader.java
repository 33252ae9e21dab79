/*
 * Reads the search history, stored as a JSON array of strings under the "history" preference key.
 * It appends the entries to the caller's list in reverse stored order. The listener's refresh runs
 * before the read on the main thread, and stop runs after it.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class HistoryLoader extends AsyncTask<Void, Void, Void> {

    private Activity activity;
    private ArrayList<String> history;
    private SliderControl listener;
    private SharedPreferences prefs;

    public HistoryLoader(Activity activity, ArrayList<String> history, SliderControl listener, SharedPreferences prefs) {
        this.activity = activity;
        this.history = history;
        this.listener = listener;
        this.prefs = prefs;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.refresh();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A missing key falls back to "[]", which parses to an empty array, so nothing is added.
        String json = prefs.getString("history", "[]");
        try {
            // The pattern is a plain quote, so this replaces nothing; JSONArray reads the escaped
            // quotes that SearchMovieActivity's JSONArray.toString() wrote.
            JSONArray arr = new JSONArray(json.replaceAll("\\\"", "\""));
            if (arr.length() > 0) {
                for (int m = 0; m < arr.length(); m++) {
                    // Appends without clearing, so any entries already in history stay, and the
                    // reverse below flips them too.
                    history.add(arr.getString(m));
                }
                // Reverses the whole list, so the last stored entry comes first.
                Collections.reverse(history);
            }
        } catch (JSONException e) {
            // On malformed JSON, the entries added before the failure stay in stored order,
            // because the reverse is skipped.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        listener.stop();
    }
}
