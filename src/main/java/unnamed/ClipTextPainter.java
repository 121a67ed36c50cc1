/*
 * Draws strings through one Graphics: create wraps the given Graphics and replaces the static
 * instance, and drawClippedString measures the string with the canvas font and draws it only if
 * isVisible accepts that width and the canvas font height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ClipTextPainter {
    private Graphics graphics = null;
    private static ClipTextPainter instance = null;

    private ClipTextPainter(Graphics graphics) {
        this.graphics = graphics;
    }

    public static ClipTextPainter create(Graphics graphics) {
        instance = new ClipTextPainter(graphics);
        return instance;
    }

    public final void drawClippedString(String s, int x, int y, int anchor) {
        Font font = GameCanvas.font;
        int stringWidth = font.stringWidth(s);
        if (this.isVisible(x, y, stringWidth, GameCanvas.fontHeight, anchor))
            this.graphics.drawString(s, x, y, anchor);
    }

    private boolean isVisible(int x, int y, int width, int height, int anchor) {
        // The clip bounds are queried, but every string is treated as visible.
        this.graphics.getClipX();
        this.graphics.getClipY();
        this.graphics.getClipWidth();
        this.graphics.getClipHeight();
        return true;
    }
}
