/*
 * Scrapes two HTML pages to build an episode list grouped into seasons. From the first page, given
 * as the first execute argument, it takes the first tray item with a link and follows that link.
 * On the second page it parses the season dropdown into ChapterRange entries and the episode tiles
 * into MediaItems. It then picks the episodes covered by the last season's range and sorts them by
 * chapter, newest first. The three caller lists are cleared and filled on the worker thread. The
 * chosen season is reported to the HomeView in onPostExecute.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EpisodeLoader extends AsyncTask<String, Void, Void> {

    private Activity activity;
    private ArrayList<MediaItem> episodes;
    private HomeView listener;
    private ArrayList<MediaItem> selectedEpisodes;
    private String baseUrl;
    /**
     * Replaced by the last parsed season only when both episodes and seasons were found. Otherwise
     * it keeps the value given to the constructor.
     */
    private ChapterRange currentSeason;
    private ArrayList<ChapterRange> seasons;

    public EpisodeLoader(Activity activity, ArrayList<MediaItem> episodes, HomeView listener, String baseUrl, ArrayList<ChapterRange> seasons, ArrayList<MediaItem> selectedEpisodes, ChapterRange currentSeason) {
        this.activity = activity;
        this.episodes = episodes;
        this.listener = listener;
        this.baseUrl = baseUrl;
        this.selectedEpisodes = selectedEpisodes;
        this.seasons = seasons;
        this.currentSeason = currentSeason;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.showLoading();
    }

    @Override
    protected Void doInBackground(String... params) {
        // All three caller-owned lists are emptied before any fetch, so a failed load leaves them
        // empty.
        episodes.clear();
        selectedEpisodes.clear();
        seasons.clear();
        try {
            MediaItem season = null;
            // With a null URL, season stays null, nothing is fetched, and all three lists stay
            // empty.
            if (params[0] != null) {
                String html = HttpHelper.getInstance().getResponse(params[0], null);
                Document document = Jsoup.parse(html);
                if (document != null) {
                    Elements elements = document.select("div.tray-item");
                    for (Element element : elements) {
                        Element aTag = element.getElementsByTag("a").first();
                        MediaItem video = new MediaItem();
                        if (aTag != null) {
                            String link = aTag.attr("href");
                            if (baseUrl != null && !baseUrl.isEmpty()) {
                                // The link is set only when baseUrl is non-empty. The second fetch
                                // below uses this link.
                                video.setLink(baseUrl + link);
                            }
                            Element imgTag = aTag.getElementsByTag("img").first();
                            if (imgTag != null) {
                                video.setImage(imgTag.attr("src"));
                            }
                            Element titleTag = aTag.select("div.tray-item-title").first();
                            if (titleTag != null) {
                                video.setTitle(titleTag.text());
                            }
                            Element infoTag = aTag.select("div.tray-item-meta-info").first();
                            if (infoTag != null) {
                                Elements spanTags = infoTag.getElementsByTag("span");
                                if (spanTags.size() >= 2) {
                                    String name = spanTags.get(0).text();
                                    String view = spanTags.get(1).text();
                                    video.setName(name);
                                    video.setView(view);
                                    // Characters before index 3 are dropped and the text is cut at
                                    // the first hyphen from there on. A name with no such hyphen
                                    // gives chapter 0.
                                    int dash = name.indexOf("-", 3);
                                    name = dash >= 0 ? name.substring(3, dash) : "";
                                    int chapter = 0;
                                    try {
                                        // Example: "Ep 12 - Title" has its hyphen at index 6, so
                                        // substring(3, 6) is "12 ", which trims and parses to 12.
                                        chapter = Integer.parseInt(name.trim());
                                    } catch (NumberFormatException nb) {
                                        Log.e("DATOTA", "Could not parse: " + nb);
                                    }
                                    video.setChap(chapter);
                                }
                            }
                            season = video;
                            // Stops at the first tray item that has an anchor. Items without one
                            // only replace season and do not end the loop.
                            break;
                        }
                        // without a link the last parsed item is kept
                        season = video;
                    }
                }
            }
            if (season != null) {
                String html = HttpHelper.getInstance().getResponse(season.getLink(), null);
                Document document = Jsoup.parse(html);
                if (document != null) {
                    Elements elements = document.select("div.season-dropdown-item");
                    for (Element element : elements) {
                        ChapterRange chapterRange = new ChapterRange();
                        // get(0) and get(1) throw when an item has fewer than two spans. The outer
                        // catch then ends the whole load with whatever was gathered.
                        Element nameSpan = element.getElementsByTag("span").get(0);
                        Element rangeSpan = element.getElementsByTag("span").get(1);
                        if (nameSpan != null) {
                            chapterRange.setName(nameSpan.text());
                        }
                        if (rangeSpan != null) {
                            // A range such as "1 - 50" gives start 1 and end 50. Text without a
                            // hyphen leaves both bounds unset on the ChapterRange.
                            String arr[] = rangeSpan.text().split("-");
                            if (arr.length > 1) {
                                chapterRange.setStartChap(Integer.parseInt(arr[0].trim()));
                                chapterRange.setEndChap(Integer.parseInt(arr[1].trim()));
                            }
                        }
                        seasons.add(chapterRange);
                    }
                    elements = document.select("div.episode-list-item");
                    for (Element element : elements) {
                        Element aTag = element.getElementsByTag("a").first();
                        MediaItem videoItem = new MediaItem();
                        if (aTag != null) {
                            String linkEp = aTag.attr("href");
                            if (baseUrl != null && !baseUrl.isEmpty()) {
                                // The episode link is baseUrl, then a fixed "/one-piece/" segment,
                                // then the raw href.
                                videoItem.setLink(baseUrl + "/one-piece/" + linkEp);
                            }
                            Element imgTag = aTag.getElementsByTag("img").first();
                            if (imgTag != null) {
                                videoItem.setImage(imgTag.attr("src"));
                            }
                            Element nameTag = aTag.select("div.episode-list-item-title").first();
                            if (nameTag != null) {
                                String name = nameTag.text();
                                videoItem.setTitle(name);
                                videoItem.setName("");
                                // Same title parsing as the tray item: a title without a hyphen
                                // after index 2 gives chapter 0.
                                int dash = name.indexOf("-", 3);
                                name = dash >= 0 ? name.substring(3, dash) : "";
                                int chapter = 0;
                                try {
                                    chapter = Integer.parseInt(name.trim());
                                } catch (NumberFormatException nb) {
                                    Log.e("DATOTA", "Could not parse: " + nb);
                                }
                                videoItem.setChap(chapter);
                            }
                            Element viewTag = aTag.select("div.episode-list-item-views").first();
                            if (viewTag != null) {
                                videoItem.setView(viewTag.text());
                            }
                            // Only tiles with an anchor are added, so an episode's index is its
                            // position among those tiles. The season bounds below index into this
                            // order.
                            episodes.add(videoItem);
                        }
                    }
                }
            }
            if (episodes.size() > 0 && seasons.size() > 0) {
                // The last dropdown entry is chosen, and its bounds are used directly as 0-based
                // list indices.
                currentSeason = seasons.get(seasons.size() - 1);
                int start = currentSeason.getStartChap();
                int end = currentSeason.getEndChap();
                // Clamps to the list. Example: range 1–50 with 40 episodes gives end 39, so
                // indices 1 to 39 are copied. If start is greater than end, nothing is copied.
                if (end >= episodes.size()) end = episodes.size() - 1;
                for (int i = start; i <= end; i++) {
                    selectedEpisodes.add(episodes.get(i));
                }
                // Orders by chapter descending, e.g. chapters 3, 12, 7 become 12, 7, 3. Items with
                // equal chapters keep their relative order, because Collections.sort is stable.
                Collections.sort(selectedEpisodes, new Comparator<MediaItem>() {
                    @Override
                    public int compare(MediaItem o1, MediaItem o2) {
                        return compareChapters(o1, o2);
                    }

                    public int compareChapters(MediaItem chapter1, MediaItem chapter2) {
                        return chapter1.getChap() > chapter2.getChap() ? -1 : chapter1.getChap() < chapter2.getChap() ? 1 : 0;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the main thread with either the newly chosen season or the constructor's value.
        listener.onBannerLoaded(currentSeason);
    }

}
