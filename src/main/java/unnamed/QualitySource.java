package unnamed;

/**
 * One playable source of an episode: its URL, its quality label and whether it is a live stream
 * ("true"/"false").
 */
public class QualitySource {
    private String src = "";
    private String quality = "";
    private String live = "false";

    public QualitySource() {
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getLive() {
        return live;
    }

    public void setLive(String live) {
        this.live = live;
    }
}
