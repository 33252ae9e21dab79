/*
 * Callback for a player event code with its sender, an int argument and optional extra values.
 */
package unnamed;

public interface PlayerEventListener2
{
    void onPlayerEvent(int event, Object sender, int arg, Object ... args);
}
