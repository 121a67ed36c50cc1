package unnamed;

/**
 * An item in the bag. Equipment reads baseStat + bonusStat as attack (type 4) or defence, and level
 * as its count of enhancements; a material's level is its success rate in percent and its baseStat
 * the bonus it adds.
 */
public final class Item {
    public String name;
    public int type;
    public int baseStat;
    public int bonusStat;
    public int level;

    public Item(String name, int type, int baseStat, int level) {
        this.name = name;
        this.type = type;
        this.baseStat = baseStat;
        this.level = level;
    }

    public final Item copy() {
        Item item = new Item(name, type, baseStat, level);
        item.bonusStat = bonusStat;
        return item;
    }

    public final void enhanceWith(Item material) {
        level++;
        bonusStat += material.baseStat;
    }

    // Undoes every enhancement; the material adds nothing.
    public final void washWith(Item material) {
        level = 0;
        bonusStat = 0;
    }
}
