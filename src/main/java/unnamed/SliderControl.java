package unnamed;

/**
 * Controls a slider: display mode, reload, and stop.
 */
public interface SliderControl {
    void setDisplayMode(int position);
    void refresh();
    void stop();
}
