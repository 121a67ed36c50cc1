/*
 * Runs the game on a MIDP Canvas: the constructor loads the hero sprite, opens the start popup and
 * starts a thread that calls tick and then repaint every 100 ms. keyPressed turns key codes into
 * bits in keys, or straight into popup codes while gameState is 53, and tick hands those bits to
 * the top panel on panelStack or opens an item panel from a soft key, then clears them.
 * onSlotSelected takes a chosen item id and moves the enhance or wash through its three steps,
 * keeping the choices in static fields. tick, keyPressed and paint all synchronize on the canvas,
 * so a key press or a paint never lands halfway through a tick.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the game: a thread ticks about ten times a second, the main screen shows the hero, and the
 * soft keys open the enhance and wash panels on panelStack.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    // 0: main screen, 53: LoadingPopup open
    public static int gameState;
    /**
     * Holds Clickable panels; only the top one gets keys and is painted, so pushing a panel hides
     * the ones below it without closing them.
     */
    public static Stack panelStack = new Stack();
    // Item types: 4 a weapon, 2 an armour, 9 a material.
    public static final int MATERIAL = 9;
    // The bag, by item id; a used-up material leaves a null.
    public static Item[] items = {
            new Item("铁剑", 4, 20, 0),
            new Item("皮甲", 2, 12, 0),
            new Item("强化石", MATERIAL, 5, 100),
            new Item("精炼石", MATERIAL, 10, 50),
            new Item("洗炼石", MATERIAL, 0, 100),
    };
    /**
     * Static so that the static onSlotSelected can open the result popup.
     */
    public static LoadingPopup popup;
    private static Hashtable images = new Hashtable();
    // Key bits seen this tick.
    private static int keys;
    /**
     * Rolls the enhance success in onSlotSelected.
     */
    private static Random random = new Random();
    // The enhance or wash in progress.
    private static boolean washing;
    /**
     * equipmentId is set in step 1 and materialId in step 2; both are read again in step 3.
     */
    private static int equipmentId;
    private static int materialId;
    private MIDlet midlet;
    private SpriteData hero = new SpriteData();
    // frame, sequence, position, ticks: as SpriteData.advanceSequence keeps them
    private int[] heroState = new int[4];
    /**
     * Holds only image 0, which getImage gives as null if /0.png is missing.
     */
    private Image[] heroImages;

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        try {
            // A failed load becomes a RuntimeException, so no canvas is built without the hero
            // sprite.
            hero.load(new DataInputStream(getClass().getResourceAsStream("/hero.bin")));
        } catch (Exception e) {
            throw new RuntimeException("hero.bin: " + e);
        }
        heroImages = new Image[] { getImage(0) };
        popup = new LoadingPopup(this, getWidth(), getHeight());
        // Request id 0 marks the start popup: exitPopup quits the MIDlet only for that id.
        popup.open(0, "强化或洗点你的装备。\n左软键：强化\n右软键：洗点\n方向键：选择\n确定键：确认\n右软键在面板中：返回", "/1.png");
        // Started last, once the hero and the popup exist, because tick and paint use both.
        new Thread(this).start();
    }

    public final void run() {
        while (true) {
            // About ten ticks a second; an interrupt is ignored and the loop never ends.
            tick();
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    final synchronized void tick() {
        // While the popup is open, panels get no input and the hero does not animate, but keys is
        // still cleared.
        if (gameState != 53) {
            if (!panelStack.isEmpty()) {
                ((Clickable) panelStack.peek()).handleInput();
            } else if (isKeyPressed(32) || isKeyPressed(64)) {
                // Fixed when the first panel opens, and read again at steps 2 and 3.
                washing = isKeyPressed(64);
                openItemPanel(washing ? "选择要洗点的装备" : "选择要强化的装备", false);
            }
            hero.advanceSequence(heroState, true);
        }
        // A press is seen for one tick.
        keys = 0;
    }

    // Equipment fills a wide panel (mode 1), materials a narrow one (mode 0).
    private static void openItemPanel(String prompt, boolean materials) {
        // The test bears out eight slots in a single column with four rows showing.
        ItemGridPanel panel = new ItemGridPanel();
        panel.openDescription(prompt, materials ? 0 : 1, 8, 1, 4);
        // Slots hold indices into items, so onSlotSelected can look the item up; used-up (null)
        // entries are skipped.
        for (int id = 0; id < items.length; id++) {
            if (items[id] != null && (items[id].type == MATERIAL) == materials) {
                panel.addSlotItem(id);
            }
        }
        panelStack.push(panel);
    }

    protected final synchronized void keyPressed(int keyCode) {
        int bit;
        switch (keyCode) {
            // -6 and -7 become 32 and 64, the left and right soft keys named on the start popup.
            case -6:
                bit = 32;
                break;
            case -7:
                bit = 64;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        bit = 1;
                        break;
                    case DOWN:
                        bit = 2;
                        break;
                    case LEFT:
                        bit = 4;
                        break;
                    case RIGHT:
                        bit = 8;
                        break;
                    case FIRE:
                        bit = 16;
                        break;
                    default:
                        // Keys with no game action mapped here are ignored.
                        return;
                }
        }
        if (gameState == 53) {
            // The popup's codes: 0 确定, 1 退出, 2 up, 3 down.
            popup.onKey(bit == 64 ? 1 : bit == 1 ? 2 : bit == 2 ? 3 : bit >= 16 ? 0 : -1);
        } else {
            // OR keeps every press made between two ticks.
            keys |= bit;
        }
    }

    public static boolean isKeyPressed(int key) {
        return (keys & key) != 0;
    }

    protected final synchronized void paint(Graphics g) {
        // The popup replaces the whole frame; the main screen and panels are not drawn under it.
        if (gameState == 53) {
            popup.paint(g);
            return;
        }
        g.setFont(font);
        g.setColor(0x203040);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The current frame, heroState[0], is drawn centred across the screen at two thirds of its
        // height.
        hero.paintAnimPart(g, heroImages, getWidth() >> 1, getHeight() * 2 / 3, heroState[0], false, false);
        g.setColor(0xFFFFFF);
        ClipTextPainter painter = ClipTextPainter.create(g);
        painter.drawClippedString("强化", 5, getHeight() - 5, Graphics.LEFT | Graphics.BOTTOM);
        painter.drawClippedString("洗点", getWidth() - 5, getHeight() - 5, Graphics.RIGHT | Graphics.BOTTOM);
        // Only the top panel is drawn, over the main screen.
        if (!panelStack.isEmpty()) {
            ((Clickable) panelStack.peek()).paint(g);
        }
    }

    /**
     * Loads /id.png once; a missing image gives null.
     */
    public static Image getImage(int id) {
        Integer key = new Integer(id);
        Image img = (Image) images.get(key);
        // Failed loads are not cached, so a missing image is tried again on each call.
        if (img == null) {
            try {
                img = Image.createImage("/" + id + ".png");
                images.put(key, img);
            } catch (Exception e) {
            }
        }
        return img;
    }

    // SpriteData's transform codes are MIDP's Sprite.TRANS_* values.
    public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(img, srcX, srcY, w, h, transform, x, y, anchor);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xF0E0C0);
        g.fillRect(x, y, w, h);
        // w - 1 and h - 1 because drawRect covers one pixel more than its size, which keeps the
        // border inside the filled area.
        TextUtil.drawBorder(g, x, y, w - 1, h - 1, 0x604020);
    }

    public static void drawSlotItem(Graphics g, int itemId, int x, int y, boolean selected, int mode) {
        // -1 marks an empty slot.
        if (itemId == -1) return;
        Item item = items[itemId];
        g.setColor(selected ? 0xFFFFFF : 0);
        // A level shows as a suffix, e.g. level 1 gives "铁剑+1"; for a material the level is its
        // rate, so a 100% stone shows "+100".
        g.drawString(item.level > 0 ? item.name + "+" + item.level : item.name, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The enhance or wash steps, by how many panels are open: 1 the equipment is chosen, 2 the
     * material, 3 the summary is confirmed and carried out.
     */
    public static void onSlotSelected(int itemId) {
        if (itemId == -1) return;
        // The depth of the stack tells which step was just chosen.
        switch (panelStack.size()) {
            case 1:
                equipmentId = itemId;
                openItemPanel("选择材料", true);
                break;
            case 2:
                materialId = itemId;
                if (washing) {
                    // Filled before the summary opens; the test reads the resulting static lines
                    // from ItemGridPanel.
                    ItemGridPanel.showWash(items[equipmentId], items[materialId]);
                } else {
                    ItemGridPanel.showEnhance(items[equipmentId], items[materialId]);
                }
                ItemGridPanel summary = new ItemGridPanel();
                // The summary panel holds just the material.
                summary.openSummary(washing ? "确定洗点？" : "确定强化？", 1, 1, 1);
                summary.addSlotItem(materialId);
                panelStack.push(summary);
                break;
            case 3:
                Item item = items[equipmentId];
                Item material = items[materialId];
                // The material's level is its success rate in percent; a wash always succeeds.
                boolean success = washing || random.nextInt(100) < material.level;
                if (success) {
                    if (washing) {
                        item.washWith(material);
                    } else {
                        item.enhanceWith(material);
                    }
                }
                // Used up either way.
                items[materialId] = null;
                // Every panel is closed before the result popup, which opens with request id 1.
                panelStack.removeAllElements();
                popup.open(1, (washing ? "洗点" : "强化") + (success ? "成功：" : "失败：") + item.name + " "
                        + (item.type == 4 ? "攻击" : "防御") + (item.baseStat + item.bonusStat), "/1.png");
                break;
        }
    }

    public final void confirmPopup() {
        popup.close();
    }

    public final void exitPopup() {
        popup.close();
        // 退出 on the start popup leaves the game.
        if (popup.requestId == 0) {
            midlet.notifyDestroyed();
        }
    }
}
