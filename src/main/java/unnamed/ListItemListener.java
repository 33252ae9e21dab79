package unnamed;

/**
 * Reports a click on a Season with an int id.
 */
public interface ListItemListener {
    void onItemClick(Season episode, int id);
}
