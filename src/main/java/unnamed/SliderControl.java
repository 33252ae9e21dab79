package unnamed;

/**
 * Controls a slider: the row tapped at a position, reload, and stop.
 */
public interface SliderControl {
    void onPositionSelected(int position);
    void refresh();
    void stop();
}
