/*
 * Two overloads report a selected Episode, with or without its position.
 */
package unnamed;

public interface VideoItemListener {
    void onItemSelected(Episode episode);
    void onItemSelected(Episode episode, int position);
}
