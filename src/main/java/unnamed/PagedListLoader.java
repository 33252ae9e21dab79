/*
 * Fetches one listing page on a background thread, parses its posts into MediaItem objects and
 * builds page buttons from the site's pagination bar. Posts collect in gathered and reach the
 * caller's items list only in onPostExecute. The caller's pages list is filled directly in
 * doInBackground. The page links are built from the base address that urls holds under urlIndex.
 * pageCount starts as the value passed in, is replaced when a page number is parsed, and is handed
 * to onSliderPageChanged at the end.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PagedListLoader extends AsyncTask<String, Void, Boolean> {

    private Activity activity;
    private ArrayList<MediaItem> items;
    /** This load's items, gathered off the main thread and copied into items when the load ends. */
    private final ArrayList<MediaItem> gathered = new ArrayList<>();
    private HomeView listener;

    private ArrayList<Episode> pages;
    /**
     * Keeps the caller's value unless the pagination bar yields a number, so a page without a bar
     * reports the value that was passed in.
     */
    private int pageCount;

    private HashMap<Integer, String> urls;
    private int urlIndex;

    public PagedListLoader(Activity activity, ArrayList<MediaItem> items, HomeView listener
            , int pageCount, HashMap<Integer, String> urls, int urlIndex
            , ArrayList<Episode> pages){

        this.activity = activity;
        this.items = items;
        this.listener = listener;

        this.pageCount = pageCount;
        this.urls = urls;
        this.urlIndex = urlIndex;
        this.pages = pages;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        listener.showLoading();
    }

    @Override
    protected Boolean doInBackground(String ... path) {
        gathered.clear();
        // Cleared on the background thread before the network check, so even an offline load
        // leaves pages empty.
        pages.clear();



        // The number of leading page buttons after which the list is cut short with a >> entry and
        // a last-page entry.
        int numStartPagePush = 3;
        // Set once the posts are parsed, so that a later exception in the pagination step still
        // counts as a successful load.
        boolean loaded = false;

        try{
            if(!AppUtils.isNetworkAvailable(activity)){
                return false;
            }
            String html = HttpHelper.getInstance().getResponse(path[0], null);
            Document doc = Jsoup.parse(html);

            if(doc!=null){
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
                        item.setTopChart(true);
                        gathered.add(item);
                    }
                    Collections.shuffle(gathered);
                    loaded = true;


                    // find max page
                    Elements pagePaths = doc.select("nav ul.pagination li");
                    // With no pagination bar the load succeeds, pages stays empty and pageCount
                    // keeps its passed-in value.
                    if(pagePaths==null || pagePaths.size()==0){
                        return true;
                    }
                    Element pagePath = pagePaths.last().select("a").first();
                    if(pagePath!=null){
                        // the last entry may be a text link instead of a page number
                        if(pagePath.text().contains("Trang")){
                            // Falls back to the second-to-last entry. With a single entry the
                            // index is -1, which throws, and the catch then returns loaded.
                            pagePath = pagePaths.get(pagePaths.size()-2).select("a").first();
                        }

                        // A non-numeric label throws NumberFormatException. The catch turns that
                        // into a successful result with pages still empty.
                        pageCount = Integer.parseInt(pagePath.text());

                        for(int i=0; i<pageCount; i++){


                            Episode episode = new Episode();
                            episode.setName((i+1) +"");
                            // Page numbers are 1-based: i = 0 gives the base address plus ?page=1.
                            episode.setLink(urls.get(urlIndex) +"?page="+ (i+1));
                            pages.add(episode);

                            // Example: with pageCount 10 the buttons are 1, 2, 3, 4, >>, 10, since
                            // the cut happens after i = 3 is added. With pageCount 5 the condition
                            // 5 > 5 fails, so all five pages are listed.
                            if(i >=numStartPagePush && pageCount>numStartPagePush+2){

                                // add btn >>
                                episode = new Episode();
                                episode.setName(">>");
                                // This entry carries the literal link more instead of a page
                                // address.
                                episode.setLink("more");
                                pages.add(episode);

                                // add btn last
                                episode = new Episode();
                                episode.setName(pageCount+"");
                                episode.setLink(urls.get(urlIndex) +"?page="+ pageCount);
                                pages.add(episode);

                                break;
                            }


                        }
                    }

                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
            // Returns true if the posts were already parsed and false otherwise, so only a failure
            // before parsing shows the toast.
            return loaded;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        super.onPostExecute(ok);
        // Replacing the list here keeps every change to the caller's items on the main thread.
        items.clear();
        items.addAll(gathered);

        if(!ok){
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }

        // Called on success and failure alike and passes the possibly updated page count.
        listener.onSliderPageChanged(pageCount);
    }
}
