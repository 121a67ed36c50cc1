package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil {
    /**
     * Breaks text into lines no wider than maxWidth, glyph by glyph so CJK text wraps anywhere.
     * '\n' ends a line and is dropped; null gives no lines.
     */
    public static String[] wrapText(Font font, String text, int maxWidth) {
        Vector lines = new Vector();
        if (text != null) {
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    continue;
                }
                // A glyph that would cross maxWidth starts the next line; a line holds at least one.
                if (line.length() > 0 && font.stringWidth(line.toString() + c) > maxWidth) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                line.append(c);
            }
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * The outline is the string drawn one pixel off in each of the four directions, under the text.
     */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int outlineColor, int textColor) {
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }

    public static void drawBorder(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }
}
