package unnamed;

/**
 * Selection over a grid of slots, of which visibleRowCount rows show from topRow on.
 */
public class BasePanel {
    // Pixels between rows and between text lines; read before init.
    public int spacing = 2;
    public int slotCount;
    public int columnCount;
    public int visibleRowCount;
    public int totalRowCount;
    public int topRow;
    public int selectedIndex;

    public final void init(int selectedIndex, int slotCount, int columnCount, int visibleRowCount) {
        this.selectedIndex = selectedIndex;
        this.slotCount = slotCount;
        this.columnCount = columnCount;
        this.visibleRowCount = visibleRowCount;
        // A partly filled last row still counts.
        totalRowCount = (slotCount + columnCount - 1) / columnCount;
        topRow = 0;
    }

    /**
     * Key bits as GameCanvas.isKeyPressed reads them: 1 up, 2 down, 4 left, 8 right. A move that
     * would leave the slots is dropped.
     */
    public final void moveSelection(int key) {
        int next = selectedIndex;
        switch (key) {
            case 1:
                next -= columnCount;
                break;
            case 2:
                next += columnCount;
                break;
            case 4:
                next--;
                break;
            case 8:
                next++;
                break;
        }
        if (next < 0 || next >= slotCount) return;
        selectedIndex = next;
        // Scroll just enough to keep the selected row among the visible ones.
        int row = selectedIndex / columnCount;
        if (row < topRow) {
            topRow = row;
        } else if (row >= topRow + visibleRowCount) {
            topRow = row - visibleRowCount + 1;
        }
    }
}
