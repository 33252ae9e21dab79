/*
 * Scrapes one listing page, picked by urlIndex from pageUrls, into a shuffled list of MediaItems
 * flagged as top chart. It also rebuilds the caller's pages list from the pagination nav, one
 * Episode per page, with a shortcut entry when there are many pages. Progress events only ping the
 * listener. The caller's shown list is replaced once, in onPostExecute, which also reports the
 * page count. Unlike the other list loaders, any exception returns false, so the no-connection
 * toast also covers parse failures.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TopChartLoader extends AsyncTask<String, Void, Boolean> {

    private Activity activity;
    /**
     * Keeps the constructor value unless a page number is parsed from the pagination nav.
     */
    private int pageCount;
    /** This load's items, filled on the worker thread. */
    private ArrayList<MediaItem> animes = new ArrayList<>();
    /** The caller's list, changed only on the main thread, once the load ends. */
    private ArrayList<MediaItem> shown;
    private HomeView listener;
    private HashMap<Integer, String> pageUrls;
    private int urlIndex;
    /**
     * Caller-owned pager entries, cleared and refilled on the worker thread.
     */
    private ArrayList<Episode> pages;

    public TopChartLoader(Activity activity, ArrayList<MediaItem> shown, HomeView listener, int pageCount, HashMap<Integer, String> pageUrls, int urlIndex, ArrayList<Episode> pages) {
        this.activity = activity;
        this.shown = shown;
        this.listener = listener;
        this.pageCount = pageCount;
        this.pageUrls = pageUrls;
        this.urlIndex = urlIndex;
        this.pages = pages;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.showLoading();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        animes.clear();
        pages.clear();
        try {
            if (!AppUtils.isNetworkAvailable((Context) activity)) return false;
            // The map lookup must hold urlIndex, otherwise getResponse is called with null.
            String html = HttpHelper.getInstance().getResponse(pageUrls.get(urlIndex), null);
            Document document = Jsoup.parse(html);
            if (document != null) {
                Element rootEl = document.select("div#Tp-Wp div.Body div.Content div.TpRwCont main").first();
                if (rootEl != null) {
                    Elements elements = rootEl.select("section ul li.TPostMv");
                    for (Element element : elements) {
                        MediaItem videoItem = new MediaItem();
                        Element hrefTag = element.select("article a").first();
                        // Items without an anchor are still added, carrying only the top-chart
                        // flag.
                        if (hrefTag != null) {
                            String href = hrefTag.attr("href");
                            videoItem.setLink(href);

                            Element title = hrefTag.select(".Title").first();
                            if (title != null) {
                                videoItem.setName(title.text());
                            }

                            Element year = hrefTag.select(".Year").first();
                            if (year != null) {
                                videoItem.setYear(year.text());
                            }

                            Element imgTag = hrefTag.select(".Image figure img").first();
                            if (imgTag != null) {
                                String img = imgTag.attr("src");
                                videoItem.setImage(img);
                            }

                            Element time = hrefTag.select(".Image span").first();
                            if (time != null) {
                                videoItem.setChapter(time.text());
                            }
                        }
                        videoItem.setTopChart(true);
                        animes.add(videoItem);
                        // Only notifies the listener. shown is not updated until onPostExecute.
                        publishProgress();
                    }
                    Collections.shuffle(animes);
                    Elements paginations = document.select("nav ul.pagination li");
                    if (paginations != null && paginations.size() > 0) {
                        Element lastPage = paginations.last().select("a").first();
                        if (lastPage != null) {
                            // When the last pagination entry is the "Trang" link, the page number
                            // is read from the entry before it. Non-numeric text makes parseInt
                            // throw, which returns false with pages partly filled.
                            if (lastPage.text().contains("Trang")) {
                                lastPage = paginations.get(paginations.size() - 2).select("a").first();
                            }
                            pageCount = Integer.parseInt(lastPage.text());
                            // Example: pageCount 10 gives pages 1–4, then ">>" and "10", six
                            // entries in all. pageCount 5 gives all five pages and no shortcut. A
                            // count of zero adds nothing.
                            for (int i = 0; i < pageCount; i++) {
                                Episode episode = new Episode();
                                episode.setName((i + 1) + "");
                                episode.setLink(pageUrls.get(urlIndex) + "?page=" + (i + 1));
                                pages.add(episode);

                                if (i >= 3 && pageCount > 5) {
                                    Episode nextEpisode = new Episode();
                                    nextEpisode.setName(">>");
                                    // "more" is a marker link rather than a URL.
                                    nextEpisode.setLink("more");
                                    pages.add(nextEpisode);

                                    Episode lastEpisode = new Episode();
                                    lastEpisode.setName(pageCount + "");
                                    lastEpisode.setLink(pageUrls.get(urlIndex) + "?page=" + pageCount);
                                    pages.add(lastEpisode);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DATOTA", "ERROR: " + e.toString());
            e.printStackTrace();
            // Any exception, including parse errors, reports failure and triggers the toast.
            return false;
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        listener.onNewVideosUpdated();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // shown is replaced even on failure. It then holds whatever items were parsed before the
        // error.
        shown.clear();
        shown.addAll(animes);
        if (!result) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        // Receives the parsed page count, or the constructor value when no pagination was read.
        listener.onSliderLoaded(pageCount);
    }
}
