package unnamed;

import java.util.ArrayList;

/**
 * A named block of episodes (the players split an episode list into groups of up to 100).
 */
public class ChapterGroup {
    private String name = "";
    private ArrayList<Episode> chapterArrayList = new ArrayList<>();

    public ChapterGroup() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Episode> getChapterArrayList() {
        return chapterArrayList;
    }

    public void setChapterArrayList(ArrayList<Episode> chapterArrayList) {
        this.chapterArrayList = chapterArrayList;
    }
}
