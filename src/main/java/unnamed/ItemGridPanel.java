/*
 * Sizes, draws and drives a centered panel of item slots below a block of wrapped text.
 * openDescription or openSummary must run first: each wraps the text and sets textHeight, then
 * sizes the grid through initSlots, which reads textHeight. The static summary fields are filled
 * by showEnhance or showWash and drawn only in mode 2, above the wrapped text. Selection and
 * scrolling use inherited fields such as selectedIndex, topRow and columnCount, which both paintAt
 * and handleInput read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemGridPanel extends BasePanel implements Clickable {
    /**
     * One item id per slot, with -1 meaning empty; cells read it at col + (row + topRow) *
     * columnCount.
     */
    public int[] slotIds;

    public int gridWidth;
    public int gridHeight;
    public int panelX;
    public int panelY;
    public int cellWidth;
    public int cellHeight;
    public boolean closable = true;
    public String[] descLines;
    /**
     * Height reserved above the cells for text; initSlots adds it to gridHeight and paintAt pushes
     * the cells down by it.
     */
    public int textHeight;
    // 0: narrow panel, 1: wide panel, 2: wide panel with the item summary
    public int mode;
    public static String itemName;
    public static String effectTitle;
    public static String statLine;
    public static String statValue;
    public static String effectLine;
    public static String costLine;
    public static String successRateLine;
    public static Item selectedItem;
    public static Item resultItem;
    public static Item materialItem;

    /**
     * Modes 1 and 2 use a cell width of 162 and mode 0 uses 112, and the text wraps to that width
     * minus 10. textHeight must be set before initSlots because gridHeight includes it; a null
     * description gives a height of 0.
     */
    public final void openDescription(String description, int mode, int slotCount, int columns, int rows) {
        int cellHeight = GameCanvas.font.getHeight() + 4;
        this.mode = mode;
        int cellWidth = 0;
        switch (mode) {
            case 1:
            case 2:
                cellWidth = 162;
                break;
            case 0:
                cellWidth = 112;
                break;
        }
        descLines = TextUtil.wrapText(GameCanvas.font, description, cellWidth - 10);
        // n lines take n rows of font height plus spacing, minus the spacing after the last line.
        textHeight = description == null ? 0 : (GameCanvas.font.getHeight() + spacing) * descLines.length - spacing;
        initSlots(slotCount, columns, rows, cellWidth, cellHeight);
        // The shift binds after the subtraction, so this centers cellWidth on a 240-wide screen:
        // (240 - 162) >> 1 = 39. panelY centers gridHeight on 320 in the same way.
        panelX = 240 - cellWidth >> 1;
        panelY = 320 - gridHeight >> 1;
    }

    /**
     * Uses mode 2 and width 162 and wraps to 152. Six extra rows in textHeight leave room for the
     * six summary rows that paintAt draws first; 39 is the centered x for width 162.
     */
    public final void openSummary(String text, int slotCount, int columns, int rows) {
        int cellHeight = GameCanvas.font.getHeight() + 4;
        descLines = TextUtil.wrapText(GameCanvas.font, text, 152);
        mode = 2;
        textHeight = (GameCanvas.font.getHeight() + spacing) * (descLines.length + 6);
        initSlots(slotCount, columns, rows, 162, cellHeight);
        panelX = 39;
        panelY = 320 - gridHeight >> 1;
    }

    /**
     * Fills the static summary for an enhancement preview. statLine shows the item's current base
     * plus bonus, while statValue shows that sum on resultItem, a copy on which enhanceWith is
     * applied instead of selectedItem. Type 4 gets its own label and effect line, and the success
     * rate is the material's level.
     */
    public static void showEnhance(Item item, Item material) {
        ItemGridPanel.selectedItem = item;
        ItemGridPanel.materialItem = material;
        ItemGridPanel.resultItem = ItemGridPanel.selectedItem.copy();
        ItemGridPanel.itemName = item.name;
        ItemGridPanel.effectTitle = "<强化后的效果>";
        switch (item.type) {
            case 4:
                ItemGridPanel.statLine = new StringBuffer().append("攻击：").append(ItemGridPanel.selectedItem.baseStat + ItemGridPanel.selectedItem.bonusStat).toString();
                ItemGridPanel.effectLine = "命中+2%,暴击+2%";
                break;
            default:
                ItemGridPanel.statLine = new StringBuffer().append("防御：").append(ItemGridPanel.selectedItem.baseStat + ItemGridPanel.selectedItem.bonusStat).toString();
                ItemGridPanel.effectLine = "回避+1%,恢复+1%";
                break;
        }
        ItemGridPanel.resultItem.enhanceWith(material);
        ItemGridPanel.statValue = new StringBuffer().append(ItemGridPanel.resultItem.baseStat + ItemGridPanel.resultItem.bonusStat).toString();
        ItemGridPanel.costLine = new StringBuffer().append("消耗：").append(material.name).toString();
        ItemGridPanel.successRateLine = new StringBuffer().append("成功率:").append(ItemGridPanel.materialItem.level).append("%").toString();
    }

    /**
     * Follows the same preview steps as showEnhance, using washWith. For type 4 the effect line
     * lowers both rates by level * 2, so level 3 shows 6%; other types lower them by level.
     */
    public static void showWash(Item item, Item material) {
        ItemGridPanel.selectedItem = item;
        ItemGridPanel.materialItem = material;
        ItemGridPanel.resultItem = ItemGridPanel.selectedItem.copy();
        ItemGridPanel.itemName = item.name;
        ItemGridPanel.effectTitle = "<洗点后的效果>";
        switch (item.type) {
            case 4:
                ItemGridPanel.statLine = new StringBuffer().append("攻击：").append(ItemGridPanel.selectedItem.baseStat + ItemGridPanel.selectedItem.bonusStat).toString();
                ItemGridPanel.effectLine = new StringBuffer().append("命中-").append(ItemGridPanel.selectedItem.level * 2).append("%,暴击-")
                        .append(ItemGridPanel.selectedItem.level * 2).append("%").toString();
                break;
            default:
                ItemGridPanel.statLine = new StringBuffer().append("防御：").append(ItemGridPanel.selectedItem.baseStat + ItemGridPanel.selectedItem.bonusStat).toString();
                ItemGridPanel.effectLine = new StringBuffer().append("回避-").append(ItemGridPanel.selectedItem.level).append("%,恢复-")
                        .append(ItemGridPanel.selectedItem.level).append("%").toString();
                break;
        }
        ItemGridPanel.resultItem.washWith(material);
        ItemGridPanel.statValue = new StringBuffer().append(ItemGridPanel.resultItem.baseStat + ItemGridPanel.resultItem.bonusStat).toString();
        ItemGridPanel.costLine = new StringBuffer().append("消耗：").append(material.name).toString();
        ItemGridPanel.successRateLine = "成功率:100%";
    }

    /**
     * Marks every slot -1 so addSlotItem sees it as empty. Each cell takes cellWidth + spacing
     * across, so 2 columns of width 162 give a gridWidth of 324 + 2 * spacing. gridHeight adds
     * textHeight and 10 pixels of margin to the rows.
     */
    private void initSlots(int slotCount, int columns, int rows, int cellWidth, int cellHeight) {
        super.init(0, slotCount, columns, rows);
        slotIds = new int[slotCount];
        for (int i = 0; i < slotIds.length; ++i) {
            this.slotIds[i] = -1;
        }
        gridWidth = columns * (cellWidth + spacing);
        gridHeight = rows * (cellHeight + spacing) + textHeight + 10;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    /**
     * Puts the id into the first empty slot; if no slot is empty, the id is dropped.
     */
    public final void addSlotItem(int itemId) {
        for (int i = 0; i < slotIds.length; ++i) {
            if (slotIds[i] == -1) {
                slotIds[i] = itemId;
                break;
            }
        }
    }

    public final void paint(Graphics g) {
        paintAt(g, panelX, panelY);
    }

    private void paintAt(Graphics g, int originX, int originY) {
        GameCanvas.drawPanel(g, originX, originY, gridWidth, gridHeight);
        switch (mode) {
            // Summary rows start 5 pixels down and are one font height plus spacing apart. Name
            // and title are centered on cellWidth (17 is TOP | HCENTER), and the stat value is
            // right-aligned beside its label (24 is TOP | RIGHT).
            case 2: {
                g.setColor(0);
                int lineY = panelY + 5;
                g.drawString(ItemGridPanel.itemName, panelX + (cellWidth >> 1), lineY, 17);
                lineY = lineY + (GameCanvas.font.getHeight() + spacing);
                g.drawString(ItemGridPanel.effectTitle, panelX + (cellWidth >> 1), lineY, 17);
                lineY = lineY + (GameCanvas.font.getHeight() + spacing);
                g.drawString(ItemGridPanel.statLine, panelX + 5, lineY, 20);
                g.drawString(ItemGridPanel.statValue, panelX + cellWidth - 5, lineY, 24);
                lineY = lineY + (GameCanvas.font.getHeight() + spacing);
                g.drawString(ItemGridPanel.effectLine, panelX + 5, lineY, 20);
                lineY = lineY + (GameCanvas.font.getHeight() + spacing);
                g.drawString(ItemGridPanel.costLine, panelX + 5, lineY, 20);
                lineY += GameCanvas.font.getHeight() + spacing;
                g.drawString(ItemGridPanel.successRateLine, panelX + 5, lineY, 20);
                break;
            }
        }
        g.setColor(0);
        // Text is aligned to the bottom of the text area, starting at 5 + textHeight - n rows.
        // That is 5 - spacing after openDescription, and 5 + 6 rows in mode 2, just under the
        // summary.
        for (int descIdx = 0; descIdx < descLines.length; ++descIdx) {
            TextUtil.drawOutlinedString(g, descLines[descIdx], originX + (gridWidth >> 1),
                    originY + 5 + textHeight - descLines.length * (GameCanvas.font.getHeight() + spacing) + descIdx * (GameCanvas.font.getHeight() + spacing),
                    17, 5061168, 0xFFFFFF);
        }

        for (int row = 0; row < visibleRowCount; ++row) {
            for (int col = 0; col < columnCount; ++col) {
                int cellDrawX = originX + col * (cellWidth + spacing);
                int cellDrawY = originY + row * (cellHeight + spacing) + textHeight + 5;
                // Cells are inset 20 pixels on each side; the selected cell gets a plain fill, the
                // others a fill plus a border.
                boolean isSelected = col + (row + topRow) * columnCount == selectedIndex;
                if (isSelected) {
                    g.setColor(10975288);
                    g.fillRect(cellDrawX + 20, cellDrawY, cellWidth - 40, cellHeight);
                } else {
                    g.setColor(15120485);
                    g.fillRect(cellDrawX + 20, cellDrawY, cellWidth - 40, cellHeight);
                    TextUtil.drawBorder(g, cellDrawX + 20 + 1, cellDrawY + 1, cellWidth - 40 - 1 - 2, cellHeight - 1 - 2, 16767884);
                }

                // (cellHeight - font height) >> 1 centers a text line vertically: with cellHeight
                // = font height + 4 that gives 2 pixels.
                GameCanvas.drawSlotItem(g, slotIds[col + (row + topRow) * columnCount], cellDrawX + (cellWidth >> 1), cellDrawY + (cellHeight - GameCanvas.font.getHeight() >> 1), isSelected, mode);
            }
        }

        if (visibleRowCount < totalRowCount) {
            // The bar sits 10 pixels in from the right edge and spans the cell area between
            // 10-pixel margins.
            drawProgressBar(g, originX + gridWidth - 7 - 10, originY + 10 + textHeight, 7, gridHeight - 20 - textHeight);
        }
    }

    /**
     * Checks keys in a fixed order and acts only on the first one pressed. Key 64 pops this panel
     * only when closable, and keys 16 or 32 pass on the selected id, which may be -1.
     */
    public final void handleInput() {
        if (GameCanvas.isKeyPressed(4)) {
            moveSelection(4);
            return;
        }
        if (GameCanvas.isKeyPressed(8)) {
            moveSelection(8);
            return;
        }
        if (GameCanvas.isKeyPressed(1)) {
            moveSelection(1);
            return;
        }
        if (GameCanvas.isKeyPressed(2)) {
            moveSelection(2);
            return;
        }
        if (closable && GameCanvas.isKeyPressed(64)) {
            GameCanvas.panelStack.pop();
            return;
        }
        if (GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(32)) {
            GameCanvas.onSlotSelected(slotIds[selectedIndex]);
        }
    }

    /**
     * Takes 14 pixels from the track for the arrow images, which end at the track's top and start
     * at its bottom. Thumb size and offset scale the track by visible/total rows and topRow/total
     * rows: a 100-pixel track with 4 of 10 rows visible and topRow 3 gives a 40-pixel thumb placed
     * 30 pixels down.
     */
    private void drawProgressBar(Graphics g, int x, int y, int w, int h) {
        h -= 14;
        long offset = topRow;
        long totalRows = totalRowCount;
        long blockSize = visibleRowCount;
        long barH = h * blockSize / totalRows;
        long scrollY = h * offset / totalRows;
        y += 7;
        Image upImg = GameCanvas.getImage(14);
        Image downImg = GameCanvas.getImage(10);
        g.drawImage(upImg, x, y, 36);
        g.drawImage(downImg, x, y + h, 20);
        g.setColor(7426864);
        g.fillRect(x, y, w, h);
        g.setColor(16506007);
        g.fillRect(x + 1, y + (int) scrollY, w - 2, (int) barH);
        g.setColor(1147737);
        g.fillRect(x + 2, y + (int) scrollY + 1, w - 4, (int) barH - 2);
    }
}
