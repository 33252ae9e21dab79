/*
 * Serializable holder for a named chapter span; the setters accept any values, so start may exceed
 * end, and a fresh instance has a null name and both chapters at 0.
 */
package unnamed;

import java.io.Serializable;

public class ChapterRange implements Serializable {
    private String name;
    private int startChap;
    private int endChap;

    public ChapterRange() {
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStartChap() {
        return startChap;
    }

    public void setStartChap(int startChap) {
        this.startChap = startChap;
    }

    public int getEndChap() {
        return endChap;
    }

    public void setEndChap(int endChap) {
        this.endChap = endChap;
    }
}
