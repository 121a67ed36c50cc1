/*
 * Starts the real GameMIDlet once per class in a headless emulator, waits for GameCanvas to become
 * current, records the start state and a popup pixel, then closes the popup. Each test resets to
 * the main screen, installs its own small bag in GameCanvas.items and plays by calling keyPressed
 * and then tick directly, so a press is handled at once. Results are checked through panel fields,
 * ItemGridPanel's static lines, pixels of an offscreen paint and private LoadingPopup fields read
 * by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Runs the real GameMIDlet in MicroEmulator's headless device on a 240×320 screen, and plays it
 * through GameCanvas's key handling.
 */
public class GameTest {
    private static GameCanvas canvas;
    private static int stateAtStart;
    private static int popupPixelAtStart;

    @BeforeClass
    public static void startGame() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                "--appclassloader", "system", "unnamed.GameMIDlet"});
        // Polls up to 100 times every 50 ms, about five seconds, for the canvas to be shown.
        for (int i = 0; i < 100 && canvas == null; i++) {
            Thread.sleep(50);
            canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        // Captured before closePopup, so that the first test can still check the start popup.
        stateAtStart = GameCanvas.gameState;
        popupPixelAtStart = pixelAfterLoad(120, 30);
        closePopup();
    }

    // Each test starts on the main screen, whatever the one before left open.
    @Before
    public void mainScreen() throws Exception {
        if (GameCanvas.gameState == 53) closePopup();
        // Clears leftover panels; items are not reset here because each test installs its own bag.
        GameCanvas.panelStack.removeAllElements();
    }

    private static int pixel(int x, int y) {
        // Paints into an offscreen image of the screen's size rather than reading the display; the
        // mask drops the alpha byte.
        Image screen = Image.createImage(240, 320);
        canvas.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static Object popupField(String name) throws Exception {
        // Read by reflection because these fields are not public.
        Field field = LoadingPopup.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(GameCanvas.popup);
    }

    // Waits for the popup's background to load (state 1), then paints.
    private static int pixelAfterLoad(int x, int y) throws Exception {
        // Waits up to 100 × 20 ms, about two seconds, for state to reach 1.
        for (int i = 0; i < 100 && ((Byte) popupField("state")).byteValue() != 1; i++) {
            Thread.sleep(20);
        }
        return pixel(x, y);
    }

    private static void closePopup() throws Exception {
        pixelAfterLoad(0, 0);
        // FIRE gives bit 16, which the popup takes as code 0, confirm.
        press(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(0, GameCanvas.gameState);
    }

    private static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.tick();
    }

    private static ItemGridPanel top() {
        return (ItemGridPanel) GameCanvas.panelStack.peek();
    }

    private static Item[] bag(Item equipment, Item material) {
        // Ids: 0 the equipment, 1 an armour, 2 the material, so the equipment panel lists 0 and 1
        // and the material panel lists 2.
        GameCanvas.items = new Item[] {equipment, new Item("皮甲", 2, 12, 0), material};
        return GameCanvas.items;
    }

    @Test
    public void startShowsThePopupThenTheAnimatedMainScreen() throws Exception {
        assertEquals(53, stateAtStart);
        assertEquals("the popup's background", 0x1E285A, popupPixelAtStart);
        // The hero's two frames are 32 and 28 pixels tall, standing at (120, 213).
        boolean tall = false;
        boolean short_ = false;
        for (int i = 0; i < 40 && !(tall && short_); i++) {
            if (pixel(120, 183) == 0xC83C28) tall = true; else short_ = true;
            Thread.sleep(50);
        }
        assertTrue("both frames shown", tall && short_);
    }

    @Test
    public void softKeysOpenPanelsThatScrollAndClose() {
        bag(new Item("铁剑", 4, 20, 0), new Item("强化石", GameCanvas.MATERIAL, 5, 100));
        press(-6);
        assertEquals(1, GameCanvas.panelStack.size());
        assertEquals(0, top().slotIds[0]);
        assertEquals(1, top().slotIds[1]);
        assertEquals(-1, top().slotIds[2]);
        // With one column and four rows showing, reaching slot 5 scrolls topRow to 5 - 4 + 1 = 2;
        // the cursor also passes empty slots.
        for (int i = 0; i < 5; i++) press(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(5, top().selectedIndex);
        assertEquals(2, top().topRow);
        assertEquals("the scroll bar's track", 7426864, pixel(top().panelX + top().gridWidth - 15, top().panelY + top().gridHeight - 20));
        // The right soft key closes a panel, but on the main screen it opens the wash panel.
        press(-7);
        assertTrue(GameCanvas.panelStack.isEmpty());
        press(-7);
        assertEquals(1, GameCanvas.panelStack.size());
        press(-7);
        assertTrue(GameCanvas.panelStack.isEmpty());
    }

    @Test
    public void enhanceUsesTheMaterialAndRaisesTheLevel() throws Exception {
        Item[] bag = bag(new Item("铁剑", 4, 20, 0), new Item("强化石", GameCanvas.MATERIAL, 5, 100));
        int fire = canvas.getKeyCode(Canvas.FIRE);
        press(-6);
        // Fire on slot 0 chooses the sword and opens the material panel.
        press(fire);
        assertEquals(2, top().slotIds[0]);
        press(fire);
        assertEquals("攻击：20", ItemGridPanel.statLine);
        assertEquals("25", ItemGridPanel.statValue);
        // Rate 100, so the roll at the next press cannot fail.
        assertEquals("成功率:100%", ItemGridPanel.successRateLine);
        assertEquals(0, bag[0].level);
        press(fire);
        assertEquals(53, GameCanvas.gameState);
        assertTrue(GameCanvas.panelStack.isEmpty());
        assertEquals(1, bag[0].level);
        assertEquals(25, bag[0].baseStat + bag[0].bonusStat);
        assertNull(bag[2]);
        closePopup();
    }

    @Test
    public void washUndoesEveryEnhancement() throws Exception {
        // Level 2 with 10 bonus shows 30; a wash brings it back to 20.
        Item sword = new Item("铁剑", 4, 20, 2);
        sword.bonusStat = 10;
        Item[] bag = bag(sword, new Item("洗炼石", GameCanvas.MATERIAL, 0, 100));
        int fire = canvas.getKeyCode(Canvas.FIRE);
        press(-7);
        press(fire);
        press(fire);
        assertEquals("攻击：30", ItemGridPanel.statLine);
        assertEquals("20", ItemGridPanel.statValue);
        assertEquals("命中-4%,暴击-4%", ItemGridPanel.effectLine);
        press(fire);
        assertEquals(0, sword.level);
        assertEquals(0, sword.bonusStat);
        assertNull(bag[2]);
        closePopup();
    }

    @Test
    public void noSuccessAtZeroPercentEmptySlotsAndBackSteps() throws Exception {
        Item[] bag = bag(new Item("铁剑", 4, 20, 0), new Item("碎石", GameCanvas.MATERIAL, 5, 0));
        int fire = canvas.getKeyCode(Canvas.FIRE);
        press(-6);
        // The last slot is empty: choosing it does nothing.
        for (int i = 0; i < 7; i++) press(canvas.getKeyCode(Canvas.DOWN));
        press(fire);
        assertEquals(1, GameCanvas.panelStack.size());
        for (int i = 0; i < 7; i++) press(canvas.getKeyCode(Canvas.UP));
        press(fire);
        press(fire);
        // Back from the summary keeps the items and the material.
        press(-7);
        assertEquals(2, GameCanvas.panelStack.size());
        assertEquals(0, bag[0].level);
        // The first fire reopens the summary from the material panel, the second rolls at rate 0
        // and fails.
        press(fire);
        press(fire);
        assertEquals(0, bag[0].level);
        assertEquals(0, bag[0].bonusStat);
        assertNull("used up on failure", bag[2]);
        closePopup();
    }

    @Test
    public void longPopupTextScrollsToTheBandsBottomAndBack() throws Exception {
        StringBuffer text = new StringBuffer();
        // Thirty lines, each ending in '\n', far taller than the screen.
        for (int i = 1; i <= 30; i++) text.append("第").append(i).append("行\n");
        GameCanvas.popup.open(2, text.toString(), "/1.png");
        pixelAfterLoad(0, 0);
        // One scroll step as the test takes it, used as the tolerance below.
        int step = GameCanvas.font.getHeight() + 4;
        // Forty downs are more than enough to reach the bottom.
        for (int i = 0; i < 40; i++) press(canvas.getKeyCode(Canvas.DOWN));
        int end = ((Integer) popupField("scrollOffset")).intValue() + ((Integer) popupField("textHeight")).intValue();
        // The text band is screenHeight - (fontHeight + 2) * 2 + 2 high: the text's end stops
        // within one step of its bottom.
        int limit = 320 - (GameCanvas.font.getHeight() + 2) * 2;
        assertTrue("end " + end + " limit " + limit, end >= limit && end < limit + step);
        for (int i = 0; i < 40; i++) press(canvas.getKeyCode(Canvas.UP));
        assertEquals(0, ((Integer) popupField("scrollOffset")).intValue());
        closePopup();
    }
}
