/*
 * Fetches a listing page and builds a MediaItem flagged as AnimeBT from each #main .article-col
 * block. When the URL carries one of four order parameters, it also fetches a ranking list and
 * appends those items flagged as top anime. Both stages add to the private work list on the
 * background thread, and each addition publishes progress. The progress and completion callbacks
 * pass work to AppUtils.copyItems with the shared list before notifying the listener. The ranking
 * stage swallows its own exceptions, so they do not turn a loaded listing into a failure.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Loads a listing page, then, for listing URLs with a known order parameter, appends ranking items
 * to the same list. Items are collected on the background thread and copied into the list on the
 * UI thread.
 */
public class FetchAnimeBTTask extends AsyncTask<String, Void, Boolean> {

    private Activity activity;
    private List<MediaItem> items;
    /**
     * Synchronized because the background thread appends to it while UI-thread callbacks read it;
     * each single call is synchronized, not a sequence of calls.
     */
    private final List<MediaItem> work = Collections.synchronizedList(new ArrayList<MediaItem>());
    private HomeView listener;

    public FetchAnimeBTTask(Activity activity, List<MediaItem> items, HomeView listener) {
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
    protected void onProgressUpdate(Void... values) {
        notifyProgress(values);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        showResult(success);
    }

    protected Boolean parseList(String... params) {
        work.clear();
        String domain = "";
        try {
            if (AppUtils.isNetworkAvailable(activity)) {
                // The configured domain is prefixed as is to every listing image src, whether that
                // src is relative or absolute.
                domain = RemoteConfigKt.getConfigDomain3();
                String html = HttpHelper.getInstance().getResponse(params[0], null);
                Document document = Jsoup.parse(html);
                if (document != null) {
                    Elements elements = document.select("#main .article-col");
                    for (Element element : elements) {
                        MediaItem item = new MediaItem();
                        Element el = element.select(".featured-image a").first();
                        if (el != null) {
                            item.setLink(el.attr("href"));
                            // The name comes from the anchor's title attribute, not from its text.
                            item.setName(el.attr("title"));
                            Element image = el.getElementsByTag("img").first();
                            if (image != null) {
                                String src = image.attr("src");
                                item.setImage(domain + src);
                            }
                        }
                        Element chapter = element.select(".featured-image span.icon-chapter").first();
                        if (chapter != null) {
                            item.setChapter(chapter.text());
                        }
                        item.setAnimeBT(true);
                        work.add(item);
                        // Each item triggers a UI refresh, which copies the items found so far
                        // into the list.
                        publishProgress();
                    }
                }

                // The first matching order parameter wins and picks the ranking period in
                // loadRanking. view passes 2, which falls to the default "day"; publish_date gives
                // "week", name gives "month" and publish_year gives "year". A URL with none of
                // these loads only the listing.
                if (params[0] != null) {
                    if (params[0].contains("order=view")) {
                        loadRanking(2);
                    } else if (params[0].contains("order=publish_date")) {
                        loadRanking(3);
                    } else if (params[0].contains("order=name")) {
                        loadRanking(4);
                    } else if (params[0].contains("order=publish_year")) {
                        loadRanking(5);
                    }
                }

            } else {
                // The offline path reports false; a failure inside the try reports false as
                // well.
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    protected void notifyProgress(Void... values) {
        super.onProgressUpdate(values);
        AppUtils.copyItems(items, work);
        listener.onNewVideosUpdated();
    }

    protected void showResult(Boolean success) {
        super.onPostExecute(success);
        if (!success) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        // Runs on failure too, so the listener still gets the items collected before the error.
        AppUtils.copyItems(items, work);
        listener.onVideosLoaded();
    }

    private void loadRanking(int category) {
        // Two requests are made: the base page supplies a csrf-token meta tag, and its content is
        // posted to the ranking endpoint with the period, page "1" and the base URL. Without that
        // tag nothing is appended. Any exception is dropped; items already appended stay in work,
        // and parseList still reports success.
        try {
            String baseUrl = RemoteConfigKt.getAnime();
            String rankingUrl = RemoteConfigKt.getRankTopAnime();
            String html = HttpHelper.getInstance().getResponse(baseUrl, null);
            Document document = Jsoup.parse(html);
            if (document != null) {
                Element csrfToken = document.select("meta[name^=\"csrf-token\"]").first();
                if (csrfToken != null) {
                    String token = csrfToken.attr("content");
                    String cat = "day";
                    // Only 3, 4 and 5 change the period; 2 or any other value keeps "day".
                    switch (category) {
                        case 3:
                            cat = "week";
                            break;
                        case 4:
                            cat = "month";
                            break;
                        case 5:
                            cat = "year";
                            break;
                    }
                    String output = HttpHelper.getInstance().postRankingPage(rankingUrl, token, cat, "1", baseUrl);
                    Document doc = Jsoup.parse(output);
                    if (doc != null) {
                        Elements elements = doc.select("ul.rank-film-list li.item");
                        for (Element element : elements) {
                            MediaItem item = new MediaItem();
                            Element el = element.getElementsByTag("a").first();
                            if (el != null) {
                                item.setLink(el.attr("href"));
                                Element image = el.getElementsByTag("img").first();
                                if (image != null) {
                                    item.setImage(image.attr("src"));
                                }
                                Element title = el.getElementsByTag("h3").first();
                                if (title != null) {
                                    // The h3 text is stored as both title and name.
                                    item.setTitle(title.text());
                                    item.setName(title.text());
                                }
                            }
                            Element view = element.select("div.time").first();
                            if (view != null) {
                                String text = view.text();
                                if (text != null) {
                                    // Keeps the text after the first colon, leading space
                                    // included, so "Views: 120" becomes " 120". With no colon,
                                    // indexOf gives -1 and the whole text is kept; the two fields
                                    // below follow the same rule.
                                    text = text.substring(text.indexOf(":") + 1);
                                    item.setChapter(text);
                                }
                            }
                            view = element.select("div.viewed").first();
                            if (view != null) {
                                String text = view.text();
                                if (text != null) {
                                    text = text.substring(text.indexOf(":") + 1);
                                    item.setView(text);
                                }
                            }
                            view = element.select("div.film_deatail").first();
                            if (view != null) {
                                String text = view.text();
                                if (text != null) {
                                    text = text.substring(text.indexOf(":") + 1);
                                    item.setDescription(text);
                                }
                            }
                            item.setTopAnime(true);
                            work.add(item);
                            publishProgress();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

}
