package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A panel on GameCanvas.panelStack: the top one is painted over the main screen and reads the keys
 * each tick.
 */
public interface Clickable {
    void paint(Graphics g);

    void handleInput();
}
