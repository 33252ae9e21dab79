/*
 * Declares one callback that hands over a ChapterRange when data is ready.
 */
package unnamed;

public interface DataLoadListener {
    void onDataReady(ChapterRange data);
}
