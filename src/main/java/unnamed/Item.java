package unnamed;

/**
 * Item data; id, type and upgradeId start at -1 and count at 1 for a blank item.
 */
public final class Item {
    public String name = "";
    public String description = "";
    public short id = -1;
    public short imageIndex;
    public short type = -1;
    public short attack;
    public short defense;
    public short hp;
    public short mp;
    public short speed;
    public short luck;
    public short rarity;
    public short price;
    public short count = 1;
    public short level;
    public short needLevel;
    public short hpBonus;
    public short mpBonus;
    public short attackBonus;
    public short defenseBonus;
    public short speedBonus;
    public short upgradeId = -1;
    public boolean isEquipped;

    public Item() {
    }

    /**
     * Copies a template from GameScene.itemTemplates; throws if index is out of range or the slot is null.
     * count is taken from the template, not the default of 1.
     */
    public Item(int index) {
        Item template = GameScene.itemTemplates[index];
        this.name = template.name;
        this.description = template.description;
        this.id = template.id;
        this.imageIndex = template.imageIndex;
        this.type = template.type;
        this.attack = template.attack;
        this.defense = template.defense;
        this.hp = template.hp;
        this.mp = template.mp;
        this.speed = template.speed;
        this.luck = template.luck;
        this.rarity = template.rarity;
        this.price = template.price;
        this.level = template.level;
        this.needLevel = template.needLevel;
        this.count = template.count;
        this.hpBonus = template.hpBonus;
        this.mpBonus = template.mpBonus;
        this.attackBonus = template.attackBonus;
        this.defenseBonus = template.defenseBonus;
        this.speedBonus = template.speedBonus;
        this.upgradeId = template.upgradeId;
        this.isEquipped = template.isEquipped;
    }

    /**
     * Makes a separate instance so count or isEquipped can change without touching the source;
     * strings are shared.
     */
    public final Item copy() {
        Item copy;
        (copy = new Item()).name = this.name;
        copy.description = this.description;
        copy.id = this.id;
        copy.imageIndex = this.imageIndex;
        copy.type = this.type;
        copy.attack = this.attack;
        copy.defense = this.defense;
        copy.hp = this.hp;
        copy.mp = this.mp;
        copy.speed = this.speed;
        copy.luck = this.luck;
        copy.rarity = this.rarity;
        copy.price = this.price;
        copy.level = this.level;
        copy.needLevel = this.needLevel;
        copy.count = this.count;
        copy.hpBonus = this.hpBonus;
        copy.mpBonus = this.mpBonus;
        copy.attackBonus = this.attackBonus;
        copy.defenseBonus = this.defenseBonus;
        copy.speedBonus = this.speedBonus;
        copy.upgradeId = this.upgradeId;
        copy.isEquipped = this.isEquipped;
        return copy;
    }

    /**
     * Debug text listing id, name, type, count and upgradeId.
     */
    public final String toString() {
        return new StringBuffer().append(this.id).append("  ").append(this.name).append(" type ").append(this.type).append(" count ").append(this.count).append(" upgradeID ").append(this.upgradeId).toString();
    }

    /**
     * Types 0 and 6 report false; every other value, including -1 for a blank item, reports true.
     */
    public final boolean isUsable() {
        return this.type != 0 && this.type != 6;
    }

    // Each item type has its own icon sheet (images 16 to 21)
    public final void draw(SpriteRenderer renderer, int x, int y, int anchor) {
        // Types outside 0 to 5, such as 6 or -1, draw nothing.
        if (this.type == 0) {
            renderer.drawFrame(this.imageIndex, GameScene.getImage(16), x, y, 0, 0, anchor, 29);
        } else if (this.type == 1) {
            renderer.drawFrame(this.imageIndex, GameScene.getImage(17), x, y, 0, 0, anchor, 29);
        } else if (this.type == 2) {
            renderer.drawFrame(this.imageIndex, GameScene.getImage(18), x, y, 0, 0, anchor, 29);
        } else if (this.type == 3) {
            renderer.drawFrame(this.imageIndex, GameScene.getImage(19), x, y, 0, 0, anchor, 29);
        } else if (this.type == 4) {
            renderer.drawFrame(this.imageIndex, GameScene.getImage(20), x, y, 0, 0, anchor, 29);
        } else if (this.type == 5) {
            renderer.drawFrame(this.imageIndex, GameScene.getImage(21), x, y, 0, 0, anchor, 29);
        }

    }
}
