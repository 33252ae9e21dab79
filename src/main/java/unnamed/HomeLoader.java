/*
 * Builds the home feed from up to three sources, enabled by remote config flags. The featured HTML
 * page is used when S1 is on, and the latest-anime JSON when S3 is on. The JSON source falls back
 * to a popular-films page when it is empty. The genre page is always loaded. Each source appends
 * to the private animes list and publishes every item, so the caller's list grows on the main
 * thread as items arrive. onPostExecute then replaces it with the complete, possibly shuffled,
 * list. Each source method swallows its own exceptions, so one failing source does not stop the
 * next.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeLoader extends AsyncTask<Void, MediaItem, Boolean> {

    private Activity activity;
    /** This load's items, filled on the worker thread. */
    private ArrayList<MediaItem> animes = new ArrayList<>();
    /** The caller's list, changed only on the main thread, where each item is added as it comes. */
    private ArrayList<MediaItem> shown;
    private HomeView listener;
    private String url;

    public HomeLoader(Activity activity, ArrayList<MediaItem> animes, HomeView listener, String url) {
        this.activity = activity;
        this.shown = animes;
        this.listener = listener;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shows the load-more indicator rather than the full-screen loading state.
        listener.showLoadingMore();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        animes.clear();
        try {
            // On this path animes stays empty, and onPostExecute ignores the result, so the
            // caller's list ends up cleared.
            if (!AppUtils.isNetworkAvailable(activity)) return false;
            if (RemoteConfigKt.isS1Enable()) loadFeatured();
            if (RemoteConfigKt.isS3Enable()) loadLatest();
            loadGenres();
            // Shuffles only when a remote-config source was enabled. A genre-only load keeps page
            // order.
            if (RemoteConfigKt.isS1Enable() || RemoteConfigKt.isS3Enable()) {
                Collections.shuffle(animes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(MediaItem... values) {
        super.onProgressUpdate(values);
        // publishProgress always sends exactly one item, so values[0] is that item.
        shown.add(values[0]);
        listener.onNewVideosUpdated();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The shuffled list replaces the one built up item by item.
        shown.clear();
        shown.addAll(animes);
        listener.onVideosLoaded();
    }

    private void loadFeatured() {
        try {
            String link = RemoteConfigKt.getNewMovie();
            if (link != null && !link.isEmpty()) {
                String html = HttpHelper.getInstance().getResponse(link, null);
                Document document = Jsoup.parse(html);
                if (document != null) {
                    Elements elements = document.select("#ah-container .ah-col-film");
                    if (elements != null && elements.size() > 0) {
                        for (Element element : elements) {
                            MediaItem videoItem = new MediaItem();
                            // Takes the last anchor in each card and reads its link and image from
                            // it.
                            Element hrefTag = element.getElementsByTag("a").last();
                            if (hrefTag != null) {
                                String href = hrefTag.attr("href");
                                videoItem.setLink(href);

                                Element img = hrefTag.getElementsByTag("img").last();
                                if (img != null) {
                                    String src = img.attr("src");
                                    videoItem.setImage(src);
                                }

                                Element time = element.select(".number-ep-film").first();
                                if (time != null) {
                                    videoItem.setChapter(time.text());
                                }

                                Element name = element.select(".name-film").first();
                                if (name != null) {
                                    videoItem.setName(name.text());
                                }

                                animes.add(videoItem);
                                // loadFeatured runs first, so animes holds only featured items
                                // here. The loop stops once the ninth item has been added. That
                                // item is skipped by publishProgress and appears only after
                                // onPostExecute.
                                if (animes.size() > 8) {
                                    break;
                                }
                                publishProgress(videoItem);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    private void loadLatest() {
        try {
            String url = RemoteConfigKt.getConfigNewAnime2();
            if (url != null && !url.isEmpty()) {
                String json = HttpHelper.getInstance().getResponse(url, null);
                if (json != null) {
                    JSONArray arr = new JSONArray(json);
                    if(arr.length() > 0){
                        // Walks the array backwards, so for three objects it adds indices 2, 1, 0.
                        for (int m = arr.length() - 1; m >= 0; m--) {
                            JSONObject object = arr.getJSONObject(m);
                            MediaItem videoItem = new MediaItem();
                            // A missing key throws, and the catch below ends this source with the
                            // items added so far. That case does not fall back to loadFilms.
                            videoItem.setName(object.getString("tenphim"));
                            videoItem.setChapter(object.getString("tap"));
                            videoItem.setImage(object.getString("hinhanh"));
                            videoItem.setLink(object.getString("linkthongtinphim"));
                            videoItem.setYear(object.getString("nam"));
                            videoItem.setDescription(object.getString("mota"));
                            videoItem.setTopAnime(true);
                            animes.add(videoItem);
                            publishProgress(videoItem);
                        }
                    }else{
                        // The fallback runs only when the array is empty or the response is null.
                        loadFilms();
                    }
                }else{
                    loadFilms();
                }
            }
        } catch (Exception e) {

        }
    }

    private void loadFilms() {
        try {
            String popularUrl = RemoteConfigKt.getMostPopular();
            if (popularUrl != null && !popularUrl.isEmpty()) {
                String html = HttpHelper.getInstance().getResponse(popularUrl, null);
                Document document = Jsoup.parse(html);
                if (document != null) {
                    Elements elements = document.select("div.film-list div.film_item");
                    for (Element element : elements) {
                        // Cards without an anchor are still added, with no link or image.
                        MediaItem videoItem = new MediaItem();
                        Element aTag = element.select("a").first();
                        if (aTag != null) {
                            String link = aTag.attr("href");
                            videoItem.setLink(link);
                            Element imgTag = aTag.getElementsByTag("img").first();
                            if (imgTag != null) {
                                videoItem.setImage(imgTag.attr("src"));
                            }
                        }
                        Element timeTag = element.select("div.mode span.time").first();
                        if (timeTag != null) {
                            videoItem.setChapter(timeTag.text());
                        }
                        Element viewTag = element.select("div.mode span.viewed").first();
                        if (viewTag != null) {
                            videoItem.setView(viewTag.text());
                        }
                        Element yearTag = element.select("div.mode span.year").first();
                        if (yearTag != null) {
                            videoItem.setYear(yearTag.text());
                        }
                        Element nameTag = element.select("div.noidung h3.tooltip_title").first();
                        if (nameTag != null) {
                            videoItem.setTitle(nameTag.text());
                            videoItem.setName(nameTag.text());
                        }
                        Element desTag = element.select("div.noidung div.tooltip_content").first();
                        if (desTag != null) {
                            videoItem.setDescription(desTag.text());
                        }
                        videoItem.setTopAnime(true);
                        animes.add(videoItem);
                        publishProgress(videoItem);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    private void loadGenres() {
        try {
            String homeUrl = RemoteConfigKt.getConfigAnime18();
            if (homeUrl != null && !homeUrl.isEmpty()) {
                // The genre path is appended directly, so homeUrl is expected to end with a slash.
                String genreUrl = homeUrl + "the-loai/anime/";
                String html = HttpHelper.getInstance().getResponse(genreUrl, null);
                Document document = Jsoup.parse(html);
                if (document != null) {
                    Elements elements = document.select(".block-body .list-film .item");
                    if (elements != null && elements.size() > 0) {
                        for (Element element : elements) {
                            MediaItem videoItem = new MediaItem();
                            Element linkTag = element.select(".poster").first();
                            if (linkTag != null) {
                                String link = linkTag.attr("href");
                                videoItem.setLink(link);
                                Element imgTag = linkTag.getElementsByTag("img").first();
                                if (imgTag != null) {
                                    String img = imgTag.attr("src");
                                    if (!img.startsWith("http")) {
                                        // Drops homeUrl's last character before joining a relative
                                        // path. For example, homeUrl "X/" with src "/p.jpg" gives
                                        // "X/p.jpg".
                                        img = homeUrl.substring(0, homeUrl.length() - 1) + img;
                                    }
                                    videoItem.setImage(img);
                                }
                            }
                            Element chapTag = element.select(".status").first();
                            if (chapTag != null) {
                                // Strips "-VietSub" wherever it occurs in the status text.
                                videoItem.setChapter(chapTag.text().replace("-VietSub", ""));
                            }
                            Element nameTag = element.select(".name").first();
                            if (nameTag != null) {
                                videoItem.setName(nameTag.text());
                            }
                            videoItem.setAniSubHd(true);
                            animes.add(videoItem);
                            publishProgress(videoItem);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }
}
