/*
 * Downloads the page at the first execute argument and turns every #content .widget-post block
 * into a MediaItem flagged as AniVN. Parsing touches only the private loaded list; the shared list
 * changes once, in the completion callback.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Loads one listing page into the shared items list and tells the listener when done; the items are
 * collected on the background thread and copied into the list when the task ends.
 */
public class FetchAniVNTask extends AsyncTask<String, Void, Boolean> {

    private Activity activity;
    private List<MediaItem> items;
    private HomeView listener;
    /**
     * Filled only by the background method and copied out by showResult, so this task does not
     * modify the shared list while parsing is in progress.
     */
    private final List<MediaItem> loaded = new ArrayList<>();

    public FetchAniVNTask(Activity activity, List<MediaItem> items, HomeView listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.showLoading();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return parseList(params);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        showResult(success);
    }

    protected Boolean parseList(String... params) {
        loaded.clear();
        try {
            if (AppUtils.isNetworkAvailable(activity)) {
                // params must hold at least one URL; an empty argument list throws inside the try
                // and is reported as a failure.
                String html = HttpHelper.getInstance().getResponse(params[0], null);
                Document document = Jsoup.parse(html);
                if (document != null) {
                    Elements elements = document.select("#content .widget-post");
                    for (Element element : elements) {
                        MediaItem item = new MediaItem();
                        // Link, image and status all come from the block's first anchor. Without
                        // that anchor the item keeps only a name and is still added.
                        Element el = element.select("a").first();
                        if (el != null) {
                            item.setLink(el.attr("href"));
                            Element image = el.getElementsByTag("img").first();
                            if (image != null) {
                                item.setImage(image.attr("src"));
                            }
                            Element status = el.select("span.status").first();
                            if (status != null) {
                                item.setChapter(status.text());
                            }
                        }
                        el = element.select("div.tenphim-hinhanh a h2").first();
                        if (el != null) {
                            item.setName(el.text());
                        }
                        item.setAniVN(true);
                        loaded.add(item);
                    }
                }
            } else {
                // The offline path reports false; a parse or network exception below reports
                // false as well.
                return false;
            }
        } catch (Exception e) {
            // Reported as a failure; the listener is still told loading finished, with whatever
            // items were added.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    protected void showResult(Boolean success) {
        super.onPostExecute(success);
        if (!success) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        // The list is replaced on success and on failure alike; an offline run leaves it empty
        // because loaded was cleared at the start.
        items.clear();
        items.addAll(loaded);
        listener.onVideosLoaded();
    }

}
