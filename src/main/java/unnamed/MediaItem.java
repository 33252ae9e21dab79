/*
 * Serializable data object for one media entry, combining string details such as title, link,
 * image and description with an int chapter number and a set of independent boolean flags. Each
 * field has a plain getter and setter with no validation or side effects. Objects are built with
 * the empty constructor and then filled through setters. String fields start as empty strings and
 * flags start false, so a fresh item reads as blank rather than null.
 */
package unnamed;

import java.io.Serializable;

/**
 * Every field is a String, int or boolean, so instances serialize without custom code; with no
 * explicit serialVersionUID, adding, removing or retyping a field changes the computed version,
 * and instances serialized before the change no longer deserialize.
 */
public class MediaItem implements Serializable {
    /**
     * Empty-string defaults mean getters return "" for anything never set; they return null only
     * if a caller passes null to a setter.
     */
    private String id="";
    private String movie = "";
    private String title = "";
    private String name = "";
    private String view = "";
    private String link = "";
    private String image = "";
    private String cover = "";
    private String chapter = "";
    private String year = "";
    private String description = "";
    private String kind = "";
    private String dateCreate="";
    /**
     * Each flag is an independent boolean; nothing here keeps them mutually exclusive, so an item
     * may have several set at once or none at all.
     */
    private boolean isClip = false;
    private boolean isTopChart = false;
    private boolean isTopAnime = false;
    private boolean isAnimeJapanese = false;
    private boolean isAnimeBT = false;
    private boolean isAnimeVN = false;
    private boolean isAniVN = false;
    private boolean isVideo = false;
    private boolean isAnimeFilm = false;
    private boolean isAnimeS9 = false;
    private boolean isAnimeZ = false;
    private boolean isAnimeX = false;
    private boolean isAnimeYT = false;
    private boolean isMovie4u = false;
    private boolean isAniTrailer = false;
    private boolean isAniBat = false;
    private boolean isAniBil = false;
    private boolean isAniSubHd = false;
    private boolean isAniHd = false;

    /**
     * Leaves every field at its default; callers populate the item through the setters afterwards.
     */
    public MediaItem(){ }

    public String getMovie() {
        return movie;
    }

    public void setMovie(String movie) {
        this.movie = movie;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * chap is an int kept apart from the chapter string; the two are never synchronised, so
     * setting one leaves the other unchanged.
     */
    public int getChap() {
        return chap;
    }

    public void setChap(int chap) {
        this.chap = chap;
    }

    /**
     * Declared below its accessors, but field order has no effect on it; as an int with no
     * initialiser it starts at 0.
     */
    private int chap;

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * Boolean accessors follow the JavaBeans shape: the field isClip is read by isClip() and
     * written by setClip(), and the same pattern repeats for every flag below.
     */
    public boolean isClip() {
        return isClip;
    }

    public void setClip(boolean clip) {
        isClip = clip;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public boolean isTopChart() {
        return isTopChart;
    }

    public void setTopChart(boolean topChart) {
        isTopChart = topChart;
    }

    public boolean isTopAnime() {
        return isTopAnime;
    }

    public void setTopAnime(boolean topAnime) {
        isTopAnime = topAnime;
    }

    /**
     * Stored as plain text; no date parsing or format check happens here, so any string is
     * accepted.
     */
    public String getDateCreate() {
        return dateCreate;
    }

    public void setDateCreate(String dateCreate) {
        this.dateCreate = dateCreate;
    }

    public boolean isAnimeJapanese() {
        return isAnimeJapanese;
    }

    public void setAnimeJapanese(boolean animeJapanese) {
        isAnimeJapanese = animeJapanese;
    }

    /**
     * id also defaults to an empty string, so every item whose id was never set shares the same id
     * value "".
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isAnimeBT() {
        return isAnimeBT;
    }

    public void setAnimeBT(boolean animeBT) {
        isAnimeBT = animeBT;
    }

    public boolean isAnimeVN() {
        return isAnimeVN;
    }

    public void setAnimeVN(boolean animeVN) {
        isAnimeVN = animeVN;
    }

    public boolean isAniVN() {
        return isAniVN;
    }

    public void setAniVN(boolean aniVN) {
        isAniVN = aniVN;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public boolean isAnimeFilm() {
        return isAnimeFilm;
    }

    public void setAnimeFilm(boolean animeFilm) {
        isAnimeFilm = animeFilm;
    }

    public boolean isAnimeS9() {
        return isAnimeS9;
    }

    public void setAnimeS9(boolean animeS9) {
        isAnimeS9 = animeS9;
    }

    public boolean isAnimeZ() {
        return isAnimeZ;
    }

    public void setAnimeZ(boolean animeZ) {
        isAnimeZ = animeZ;
    }

    public boolean isAnimeX() {
        return isAnimeX;
    }

    public void setAnimeX(boolean animeX) {
        isAnimeX = animeX;
    }

    public boolean isAnimeYT() {
        return isAnimeYT;
    }

    public void setAnimeYT(boolean animeYT) {
        isAnimeYT = animeYT;
    }

    public boolean isMovie4u() {
        return isMovie4u;
    }

    public void setMovie4u(boolean movie4u) {
        isMovie4u = movie4u;
    }

    public boolean isAniTrailer() {
        return isAniTrailer;
    }

    public void setAniTrailer(boolean aniTrailer) {
        isAniTrailer = aniTrailer;
    }

    public boolean isAniBat() {
        return isAniBat;
    }

    public void setAniBat(boolean aniBat) {
        isAniBat = aniBat;
    }

    public boolean isAniBil() {
        return isAniBil;
    }

    public void setAniBil(boolean aniBil) {
        isAniBil = aniBil;
    }

    public boolean isAniSubHd() {
        return isAniSubHd;
    }

    public void setAniSubHd(boolean aniSubHd) {
        isAniSubHd = aniSubHd;
    }

    public boolean isAniHd() {
        return isAniHd;
    }

    public void setAniHd(boolean aniHd) {
        isAniHd = aniHd;
    }
}
