package unnamed;

/**
 * Reports a click on a Season together with its list position.
 */
public interface ListItemListener {
    void onItemClick(Season season, int position);
}
