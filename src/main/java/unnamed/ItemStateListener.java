/*
 * Callbacks reporting that the item at a position was checked or unchecked, or removed.
 */
package unnamed;

public interface ItemStateListener {
    void setItemChecked(int position, boolean isChecked);

    void onItemRemoved(int position);
}
