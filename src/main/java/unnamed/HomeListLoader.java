/*
 * Fetches one listing page on a background thread, parses it with Jsoup into MediaItem objects and
 * hands them to the caller's list on the main thread. The mode picks the parser: zero reads the
 * home-list layout and prefixes each link with a domain taken from remote config, and any other
 * value reads the film-grid layout. Both parsers collect into gathered and shuffle it. Only
 * onPostExecute copies it into items. showLoading runs before the work and onLoadFailed runs after
 * it, whatever the outcome.
 */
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

public class HomeListLoader extends AsyncTask<String, Void, Boolean> {

    private Activity activity;
    private ArrayList<MediaItem> items;
    /** This load's items, gathered off the main thread and copied into items when the load ends. */
    private final ArrayList<MediaItem> gathered = new ArrayList<>();
    private HomeView listener;
    private int mode;

    public HomeListLoader(Activity activity, ArrayList<MediaItem> items, HomeView listener, int mode){
        this.activity = activity;
        this.items = items;
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        listener.showLoading();
    }

    @Override
    protected Boolean doInBackground(String... path) {
        gathered.clear();
        try{
            // With no network nothing is fetched. False makes onPostExecute show the no-connection
            // toast, and items ends up empty.
            if(!AppUtils.isNetworkAvailable(activity)){

                return false;
            }

            // A null path skips parsing but still returns true, so items is emptied and no toast
            // is shown.
            if(path[0]!=null){
                if(mode != 0){
                    parseFilmGrid(path[0]);
                }else{
                    parseHomeList(path[0]);
                }

            }

        }catch (Exception ex){
            // An exception from either parser ends the load as failed, including the
            // RuntimeException that parseHomeList wraps around its errors. Any items already added
            // to gathered are still published.
            Log.e("DATOTA", "ERROR: " + ex.toString());
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        super.onPostExecute(ok);
        // This runs on the main thread, so the caller's list is changed only here. Clearing first
        // makes each load replace the previous listing instead of appending to it.
        items.clear();
        items.addAll(gathered);

        if(!ok){
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }

        // Called on success and failure alike; the toast above is the only difference between the
        // two.
        listener.onLoadFailed();
    }

    private void parseFilmGrid(String path){
        String html = HttpHelper.getInstance().getResponse(path, null);
        Document doc = Jsoup.parse(html);

        if(doc!=null){
            Elements filmCols = doc.select("#ah-container .ah-col-film");
            for(Element li : filmCols){
                MediaItem item = new MediaItem();


                // Takes the last anchor in each column and the last image inside it. A column
                // without them leaves those fields unset but is still added.
                Element a = li.getElementsByTag("a").last();
                if(a!=null){
                    item.setLink(a.attr("href"));

                    Element img = a.getElementsByTag("img").last();
                    if(img!=null){
                        item.setImage(img.attr("src"));
                    }
                }

                Element chapter = li.select(".number-ep-film").first();
                if(chapter!=null){
                    item.setChapter(chapter.text());
                }

                Element name = li.select(".name-film").first();
                if(name!=null){
                    item.setName(name.text());
                }

                gathered.add(item);
            }
            Collections.shuffle(gathered);
        }
    }

    private void parseHomeList(String path){
        try{

            // Read before the page is fetched so that each relative href can be turned into a full
            // link. Any failure in this method is rethrown unchecked and caught by doInBackground.
            String domain = RemoteConfigKt.getConfigDomain10();

            String html = HttpHelper.getInstance().getResponse(path, null);
            Document doc = Jsoup.parse(html);

            if (doc != null) {
                Elements lis = doc.select("div#nhungphimdadong ul.lst_phim li");

                for (Element li : lis) {
                    MediaItem item = new MediaItem();

                    Element a = li.getElementsByTag("a").first();
                    if(a!=null){
                        item.setLink(domain + a.attr("href"));

                        Element img = a.getElementsByTag("img").first();
                        if(img!=null){
                            item.setImage(img.attr("src"));
                        }
                    }

                    Element name = li.select("div.wrap_name p.title-phim-viet a").first();
                    if(name!=null){
                        item.setName(name.text());
                    }

                    // In this layout the secondary title is stored in the chapter field.
                    Element nameKhac = li.select("div.wrap_name p.title-phim-khac a").first();
                    if(nameKhac!=null){
                        item.setChapter(nameKhac.text());
                    }

                    item.setAnimeX(true);
                    gathered.add(item);
                }

                Collections.shuffle(gathered);
            }

        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }
}
