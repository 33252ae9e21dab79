package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Loads one listing page into the shared items list and reports to the listener on the main
 * thread. Returns false when no network is found or the fetch or parse fails.
 */
public class TopChartLoader2 extends AsyncTask<String, Void, Boolean>{

    private Activity activity;
    private ArrayList<MediaItem> items;
    private HomeView listener;
    private final ArrayList<MediaItem> pending = new ArrayList<>();
    private boolean shuffle;
    private boolean cleared;

    public TopChartLoader2(Activity activity, ArrayList<MediaItem> items, HomeView listener){
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        listener.showLoading();
    }

    private void drainPending(){
        synchronized (pending){
            // The first drain empties the caller's list, so a page load queued behind another one
            // replaces that one's items instead of adding to them.
            if(!cleared){
                items.clear();
                cleared = true;
            }
            items.addAll(pending);
            pending.clear();
        }
    }

    @Override
    protected Boolean doInBackground(String ...path) {
        // The caller's list is emptied on the main thread at the first update or at the end, so
        // an offline result also leaves it empty.

        try{
            if(!AppUtils.isNetworkAvailable(activity)){
                return false;
            }
            // Only path[0] is used; any further arguments are ignored.
            String html = HttpHelper.getInstance().getResponse(path[0], null);
            Document doc = Jsoup.parse(html);

            if(doc!=null){
                // If the container is missing, items stays empty and the task still ends with
                // true.
                Element container = doc.select("div#Tp-Wp div.Body div.Content div.TpRwCont main").first();
                if(container != null){
                    Elements lis = container.select("section ul li.TPostMv");
                    for(Element li : lis){
                        MediaItem item = new MediaItem();

                        Element a = li.select("article a").first();
                        if(a!=null){

                            item.setLink(a.attr("href"));

                            Element title = a.select(".Title").first();
                            if(title!=null){
                                item.setName(title.text());
                            }
                            Element year = a.select(".Year").first();
                            if(year!=null){
                                item.setYear(year.text());
                            }
                            Element img = a.select(".Image figure img").first();
                            if(img!=null){
                                item.setImage(img.attr("src"));
                            }
                            Element span = a.select(".Image span").first();
                            if(span!=null){
                                item.setChapter(span.text());
                            }
                        }
                        // Every entry is flagged, even one whose anchor was absent and so has no
                        // link or name.
                        item.setTopChart(true);
                        synchronized (pending){
                            pending.add(item);
                        }
                        // Fires once per entry, so the listener may read the list while later
                        // entries are still being added.
                        publishProgress();
                    }
                    // Shuffled after all progress updates, so the final order differs from what
                    // earlier updates showed.
                    shuffle = true;
                }
            }

        }catch (Exception ex){
            Log.e("DATOTA", "ERROR: " + ex.toString());
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

        drainPending();
        listener.onNewVideosUpdated();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        super.onPostExecute(ok);

        drainPending();
        if(shuffle){
            Collections.shuffle(items);
        }
        if(!ok){
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }

        // Called on every finish, success included; the toast only adds a notice for the offline
        // case.
        listener.onLoadFailed();
    }
}
