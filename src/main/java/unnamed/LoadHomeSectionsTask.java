/*
 * Scrapes a home page, given as the first execute argument, into sections. Each section is a
 * Season holding a name, an optional item count and a list of MediaItems, and the first section's
 * list is copied into the shared items list. Sections with a "see all" link get their items by
 * walking every page of that linked list through loadPagedItems; other sections are read from the
 * subtrays on the home page itself. All fetching, including every paged request, runs in
 * doInBackground. Relative hrefs become absolute by prefixing the domain read from the remote
 * config.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LoadHomeSectionsTask extends AsyncTask<String, Void, Void> {
    private Activity activity;
    private ArrayList<MediaItem> items;
    private HomeView callback;
    private ArrayList<Season> sections;

    public LoadHomeSectionsTask(Activity activity, ArrayList<MediaItem> items, HomeView callback, ArrayList<Season> sections) {
        super();
        this.activity = activity;
        this.items = items;
        this.callback = callback;
        this.sections = sections;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.showLoading();
    }

    @Override
    protected Void doInBackground(String... strings) {
        items.clear();
        sections.clear();
        try {
            // There is no network check here. A null URL leaves both lists empty, and any failure
            // is only printed.
            if (strings[0] != null) {
                String domain = RemoteConfigKt.getConfigDomain8();
                String content = HttpHelper.getInstance().getResponse(strings[0], null);
                Document doc = Jsoup.parse(content);
                if (doc != null) {
                    // If the mid-wrap container is missing, first() returns null and the chained
                    // select throws, ending the parse with no sections.
                    Elements elements = doc.select("div.container div.wrap-content div.mid-wrap").first().select("div.section");
                    for (Element element : elements) {
                        Season season = new Season();
                        Element sectionTitle = element.select("div.section-content div.title-bar h2").first();
                        if (sectionTitle != null) {
                            season.setName(sectionTitle.text());
                        }
                        Element seeAll = element.select("div.section-content div.see-all a").first();
                        if (seeAll != null) {
                            // A "see all" link leads to a paged list; its text holds the count in parentheses
                            String label = seeAll.text();
                            season.setLinkEpisode(domain + seeAll.attr("href"));
                            if (label != null && label.contains("(") && label.contains(")")) {
                                // For a label like "See all (120)" the chapter becomes "120". A
                                // ")" before the first "(" makes substring throw, which ends the
                                // whole parse with only the sections already added.
                                season.setChapter(label.substring(label.indexOf("(") + 1, label.indexOf(")")));
                            }
                            // Fetches every page of the list synchronously, so a section costs one
                            // request per page; a failure keeps the pages gathered before it.
                            season.setArrayList(loadPagedItems(domain + seeAll.attr("href"), domain));
                        } else {
                            // Without a see-all link, the items come from this section's subtrays
                            // on the home page.
                            Elements subtrays = element.select("div.section-content div.inner-section div.subtray");
                            ArrayList<MediaItem> mediaItemArrayList = new ArrayList<>();
                            for (Element subtray : subtrays) {
                                MediaItem item = new MediaItem();
                                Element link = subtray.select("a").first();
                                if (link != null) {
                                    item.setLink(domain + link.attr("href"));
                                    Element img = link.select("img").first();
                                    if (img != null) {
                                        item.setImage(img.attr("src"));
                                        // The one image source fills both image and cover.
                                        item.setCover(img.attr("src"));
                                    }
                                }
                                Element itemTitle = subtray.select("div.description .title a").first();
                                if (itemTitle != null) {
                                    // Name is blanked only when a title element exists; otherwise
                                    // name and title both stay unset.
                                    item.setName("");
                                    item.setTitle(itemTitle.text());
                                }
                                Element info = subtray.select("div.description div.info-video").first();
                                if (info != null) {
                                    item.setView(info.text());
                                }
                                // Items from either path are all flagged AnimeZ.
                                item.setAnimeZ(true);
                                mediaItemArrayList.add(item);
                            }
                            season.setArrayList(mediaItemArrayList);
                        }
                        // A section is added even when it has no title or no items.
                        sections.add(season);
                    }
                    if (sections.size() > 0) {
                        // The first section's list becomes the shown items.
                        items.addAll(sections.get(0).getArrayList());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // This task shows no offline message; the callback always runs. onEmpty is the one that
        // builds the lists and ends the showLoading begun in onPreExecute.
        callback.onEmpty();
    }

    /**
     * Returns every item across all pages of a list, or the items gathered so far if any request
     * or parse throws.
     */
    private ArrayList<MediaItem> loadPagedItems(String link, String domain) {
        ArrayList<MediaItem> arrayList = new ArrayList<>();
        try {
            Document doc = Jsoup.parse(HttpHelper.getInstance().getResponse(link, null));
            // Zero pages means no further requests and an empty result. Zero is kept when no
            // paging list is found or when it has two or fewer entries.
            int countPage = 0;
            if (doc != null) {
                Elements elements = doc.select("div.container div.wrap-content div.mid-wrap div.section div.paging ul li");
                if (elements != null && elements.size() > 0) {
                    Element element = elements.last().select("a").first();
                    // When the last paging link's text contains "cuối", the number after "page="
                    // in its href is used; for an href ending "?page=12" that gives 12.
                    if (element != null && element.text().toLowerCase().contains("cuối")) {
                        String pageText = element.attr("href").substring(element.attr("href").indexOf("page=") + "page=".length());
                        try {
                            // Text that parseInt rejects, such as an href with no "page=", falls
                            // back to the entry count below.
                            countPage = Integer.parseInt(pageText);
                        } catch (Exception e) {
                            if (elements.size() > 2) {
                                // The fallback counts every paging entry but two; for example,
                                // seven entries give five pages.
                                countPage = elements.size() - 2;
                            }
                        }
                    } else {
                        if (elements.size() > 2) {
                            countPage = elements.size() - 2;
                        }
                    }
                }
            }
            for (int i = 0; i < countPage; i++) {
                int currPage = i + 1;
                // Pages are numbered from 1 and requested with "?&page=" appended to the list
                // link, one blocking request per page.
                Document docPage = Jsoup.parse(HttpHelper.getInstance().getResponse(link + "?&page=" + currPage, null));
                if (docPage != null) {
                    Elements elementItems = docPage.select("div.container div.wrap-content div.mid-wrap div.section div.subtray div.item");
                    for (Element element : elementItems) {
                        MediaItem item = new MediaItem();
                        Element anchor = element.select("a").first();
                        if (anchor != null) {
                            item.setLink(domain + anchor.attr("href"));
                            Element img = anchor.select("img").first();
                            if (img != null) {
                                item.setImage(img.attr("src"));
                                item.setCover(img.attr("src"));
                            }
                        }
                        Element title = element.select("div.box-description h2").first();
                        if (title != null) {
                            item.setName("");
                            item.setTitle(title.text());
                        }
                        // The last span in the info block is taken as the view text.
                        Element views = element.select("div.box-description div.info-detail span").last();
                        if (views != null) {
                            item.setView(views.text());
                        }
                        item.setAnimeZ(true);
                        arrayList.add(item);
                    }
                }
            }
            return arrayList;
        } catch (Exception e) {
            e.printStackTrace();
            return arrayList;
        }
    }
}
