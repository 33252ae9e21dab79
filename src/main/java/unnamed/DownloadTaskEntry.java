/*
 * Pairs a VideoDownloadTask with an integer id so both can be stored and looked up together.
 */
package unnamed;

public class DownloadTaskEntry {
    private VideoDownloadTask task;
    private int id;

    public DownloadTaskEntry(VideoDownloadTask task, int id){
        this.task    = task;
        this.id      = id;
    }

    public VideoDownloadTask getTask() {
        return task;
    }

    public int getId() {
        return id;
    }
}
