/*
 * open stores the request, wraps the text, sets state 0 and starts a thread that loads the
 * background and then sets state 1, whether or not the load succeeded. paint draws according to
 * state: a loading line in state 0, and in state 1 the scrollable text with arrows and soft-key
 * labels. onKey applies the scroll keys in any state, and only in state 1 forwards two key codes
 * to the host's confirmPopup or exitPopup. close restores the saved game state and drops the
 * image; paint and onKey return early while the popup is closed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modal text popup. It shows a loading line while its background image loads on a worker thread,
 * then shows wrapped text. While open, savedGameState holds the previous GameCanvas.gameState and
 * gameState is 53.
 */
public final class LoadingPopup {
    public static int screenWidth;
    public static int screenHeight;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Width of one wide character, used as the left margin, as the top of the text and in the wrap
     * limit.
     */
    private static final int cjkCharWidth = font.charWidth('\u6c49');
    /**
     * Static and shared by all popups; every fifth value makes the scroll arrows bob.
     */
    public static int frameCounter;
    // game state saved while the popup is open; -1 when closed
    private int savedGameState = -1;
    private Image background;
    private byte state;
    public int requestId;
    private int timeoutFrames;
    private String[] lines;
    private int textHeight;
    /**
     * Zero or negative; it is the upward shift of the text and changes in steps of font height +
     * 4.
     */
    private int scrollOffset;
    private GameCanvas host;

    public LoadingPopup(GameCanvas host, int width, int height) {
        this.host = host;
        screenWidth = width;
        screenHeight = height;
    }

    private void clearBackground() {
        this.background = null;
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        if (this.savedGameState == -1) return;
        switch (this.state) {
            case 0:
                paintLoading(g);
                break;
            case 1:
                paintScrollableText(g);
                break;
            case 4:
                paintTextWithCountdown(g);
                break;
            case 5:
                paintTextState(g);
                break;
        }
    }

    public final void onKey(int keyCode) {
        if (this.savedGameState == -1) return;
        handleScrollKey(keyCode);
        switch (this.state) {
            case 1:
                dispatchKey(keyCode);
                break;
        }
    }

    private void paintTextState(Graphics g) {
        drawBackground(g, this.background);
        if (this.lines != null) {
            for (int i = 0; i < this.lines.length; i++) {
                drawShadowText(g, this.lines[i], cjkCharWidth, cjkCharWidth + i * (font.getHeight() + 2) + this.scrollOffset, 20);
            }
        }
    }

    private void paintTextWithCountdown(Graphics g) {
        drawBackground(g, this.background);
        if (this.lines != null) {
            for (int i = 0; i < this.lines.length; i++) {
                drawShadowText(g, this.lines[i], cjkCharWidth, cjkCharWidth + i * (font.getHeight() + 2) + this.scrollOffset, 20);
            }
        }
        // Post-decrement: a start value n closes the popup on paint n + 2. With 0, the first paint
        // leaves -1 and the second one closes.
        if (this.timeoutFrames-- < 0) {
            close();
        }
    }

    private static void paintLoading(Graphics g) {
        g.setColor(0);
        g.drawString("载入中...", screenWidth / 2, screenHeight / 2, 17);
    }

    private static void drawLeftSoftKey(Graphics g, String label) {
        drawShadowText(g, label, 5, screenHeight - 5, 36);
    }

    private static void drawRightSoftKey(Graphics g, String label) {
        drawShadowText(g, label, screenWidth - 5, screenHeight - 5, 40);
    }

    /**
     * Anchor 3 is HCENTER | VCENTER, so the image is centered; the clip is then reset to the full
     * screen.
     */
    private static void drawBackground(Graphics g, Image img) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (img != null) {
            g.drawImage(img, screenWidth >> 1, screenHeight >> 1, 3);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * scrollOffset is shifted and restored twice to test each direction, for a net change of zero.
     * The up arrow shows while the offset is at most -(font height + 2); the down arrow shows
     * while one more scrollDown step would be kept.
     */
    private void paintScrollableText(Graphics g) {
        frameCounter++;
        drawBackground(g, this.background);
        this.scrollOffset += 2 + font.getHeight();
        if (this.scrollOffset <= 0) {
            // On every fifth frame the arrow is drawn 2 pixels off, and the translation is undone
            // right after.
            if (frameCounter % 5 == 0) g.translate(0, -2);
            drawTriangle(g, screenWidth >> 1, cjkCharWidth - 7, 6, true, 0xFFFFFF);
            if (frameCounter % 5 == 0) g.translate(0, 2);
        }
        this.scrollOffset -= 2 + font.getHeight();
        this.scrollOffset -= 2 + font.getHeight() + 2;
        int limit = screenHeight - (font.getHeight() + 2) * 2;
        if (this.scrollOffset + this.textHeight >= limit) {
            if (frameCounter % 5 == 0) g.translate(0, 2);
            drawTriangle(g, screenWidth >> 1, screenHeight - (font.getHeight() + 2) + 2 + 7, 6, false, 0xFFFFFF);
            if (frameCounter % 5 == 0) g.translate(0, -2);
        }
        this.scrollOffset += 2 + font.getHeight() + 2;
        int clipH = screenHeight - (font.getHeight() + 2) * 2 + 2;
        g.setClip(0, cjkCharWidth, screenWidth, clipH);
        if (this.lines != null) {
            for (int i = 0; i < this.lines.length; i++) {
                if (this.lines[i] != null && !this.lines[i].equals("")) {
                    // Text shorter than the screen minus 18 is centered vertically and ignores
                    // scrolling; longer text starts at the top margin and moves with scrollOffset.
                    // Empty lines are not drawn but still take a row.
                    if (this.textHeight < screenHeight - 18) {
                        drawShadowText(g, this.lines[i], (screenWidth - g.getFont().stringWidth(this.lines[i])) >> 1, i * (font.getHeight() + 2) + ((screenHeight - this.textHeight) >> 1), 20);
                    } else {
                        drawShadowText(g, this.lines[i], (screenWidth - g.getFont().stringWidth(this.lines[i])) >> 1, cjkCharWidth + i * (font.getHeight() + 2) + this.scrollOffset, 20);
                    }
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawLeftSoftKey(g, "确定");
        drawRightSoftKey(g, "退出");
    }

    private void dispatchKey(int keyCode) {
        switch (keyCode) {
            case 0:
                this.host.confirmPopup();
                break;
            case 1:
                this.host.exitPopup();
                break;
        }
    }

    /**
     * The text is wrapped and state 0 is set before the thread starts, so the first paint shows
     * the loading line. If createImage throws, state still becomes 1 and the text is shown on
     * black.
     */
    private void startImageLoad(int requestId, String text, final String imageUrl) {
        this.requestId = requestId;
        wrapText(text);
        this.state = 0;
        new Thread() {
            public final void run() {
                try {
                    background = null;
                    background = Image.createImage(imageUrl);
                } catch (Exception ex) { }
                state = 1;
            }
        }.start();
    }

    /**
     * Does nothing while already open, so the first saved game state is kept.
     */
    public final void open(int requestId, String text, String imageUrl) {
        if (this.savedGameState != -1) return;
        startImageLoad(requestId, text, imageUrl);
        this.savedGameState = GameCanvas.gameState;
        GameCanvas.gameState = 53;
    }

    public final void close() {
        GameCanvas.gameState = this.savedGameState;
        this.savedGameState = -1;
        clearBackground();
    }

    private static void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Builds lines one character at a time. A newline ends the line and is dropped, and a carriage
     * return is dropped. Otherwise the line is emitted once one margin plus its width exceeds the
     * screen minus two margins, so the character that crossed the limit stays on it. Both newline
     * tests are false at the last index, so the last character ends the final line. Empty text
     * gives no lines and a textHeight of 0.
     */
    private void wrapText(String text) {
        this.scrollOffset = 0;
        Vector vector = new Vector();
        String line = "";
        for (int i = 0; i < text.length(); i++) {
            line = new StringBuffer().append(line).append(text.substring(i, i + 1)).toString();
            if (isNewlineAt(i, text)) {
                vector.addElement(line.substring(0, line.length() - 1));
                line = "";
            } else if (isCarriageReturnAt(i, text)) {
                line = line.substring(0, line.length() - 1);
            } else if (cjkCharWidth + font.stringWidth(line) > screenWidth - cjkCharWidth * 2 || i == text.length() - 1) {
                vector.addElement(line);
                line = "";
            }
        }
        this.lines = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            this.lines[i] = (String) vector.elementAt(i);
        }
        this.textHeight = this.lines.length * (font.getHeight() + 2);
    }

    private static boolean isNewlineAt(int index, String text) {
        if (index == text.length() - 1) return false;
        try {
            String ch = text.substring(index, index + 1);
            if (text.length() >= 2 && ch.equals("\n")) return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isCarriageReturnAt(int index, String text) {
        if (index == text.length() - 1) return false;
        try {
            String ch = text.substring(index, index + 1);
            if (text.length() >= 2 && ch.equals("\r")) return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Clamped at 0, so the text never starts below its first position.
     */
    private void scrollUp() {
        this.scrollOffset += 2 + font.getHeight() + 2;
        if (this.scrollOffset > 0) this.scrollOffset = 0;
    }

    private void scrollDown() {
        this.scrollOffset -= 2 + font.getHeight() + 2;
        int limit = screenHeight - (font.getHeight() + 2) * 2;
        // A step that would lift the end of the text above the limit is undone. With font height
        // 12 a step is 16 pixels and the limit is screenHeight - 28.
        if (this.scrollOffset + this.textHeight < limit) {
            this.scrollOffset += 2 + font.getHeight() + 2;
        }
    }

    private void handleScrollKey(int keyCode) {
        switch (keyCode) {
            case 2: scrollUp(); break;
            case 3: scrollDown(); break;
        }
    }

    /**
     * Row j spans 2j + 1 pixels. When pointDown is true the rows widen downward from cy, so cy is
     * the top point; otherwise they widen upward.
     */
    private static void drawTriangle(Graphics g, int cx, int cy, int size, boolean pointDown, int color) {
        for (int j = 0; j < size; j++) {
            g.setColor(color);
            int y2 = pointDown ? j : -j;
            g.drawLine(cx - j, cy + y2, cx + j, cy + y2);
        }
    }
}
