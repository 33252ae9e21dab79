/*
 * Holds one episode of a title as plain data: a display name, a link, an episode id and a film id,
 * plus a long timeCurrent and two int fields, playlist and position. It has only getters and
 * setters, with no checks. The name and both ids start as empty strings and the numbers start at
 * 0, while the link stays null until it is set, so readers of getLink must allow for null.
 */
package unnamed;

public class Episode {
    private String name = "";
    private String link;
    private String episodeID = "";
    private String filmID = "";
    private long timeCurrent = 0;
    private int playlist = 0;
    private int position = 0;

    public Episode(){ }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getEpisodeID() {
        return episodeID;
    }

    public void setEpisodeID(String episodeID) {
        this.episodeID = episodeID;
    }

    public String getFilmID() {
        return filmID;
    }

    public void setFilmID(String filmID) {
        this.filmID = filmID;
    }

    public long getTimeCurrent() {
        return timeCurrent;
    }

    public void setTimeCurrent(long timeCurrent) {
        this.timeCurrent = timeCurrent;
    }

    public int getPlaylist() {
        return playlist;
    }

    public void setPlaylist(int playlist) {
        this.playlist = playlist;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
