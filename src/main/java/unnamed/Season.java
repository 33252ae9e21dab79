package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One season of a show: its name, latest chapter, the link of its episode list and its items.
 * Serializable because it is carried in intents.
 */
public class Season implements Serializable {
    private String name = "";
    private String chapter = "";
    private String linkEpisode = "";
    private ArrayList<MediaItem> arrayList = new ArrayList<>();

    public Season() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public void setLinkEpisode(String linkEpisode) {
        this.linkEpisode = linkEpisode;
    }

    public ArrayList<MediaItem> getArrayList() {
        return arrayList;
    }

    public void setArrayList(ArrayList<MediaItem> arrayList) {
        this.arrayList = arrayList;
    }
}
