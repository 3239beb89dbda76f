/*
 * Holds one item's stats and stack count as public fields that other code reads and writes
 * directly. An item comes from three places: a template in GameScene.itemTemplates through the int
 * constructor, a copy of another item through copy(), or the defaults through the no-arg
 * constructor. The type field decides whether isUsable reports true and which icon sheet draw
 * uses.
 */
package unnamed;

public final class Item {
    public String name = "";
    public String description = "";
    /**
     * id, type and upgradeId start at -1. A default item therefore has type -1, so isUsable
     * returns true for it and draw paints nothing.
     */
    public short id = -1;
    public short imageIndex;
    public short type = -1;
    public short attack;
    public short cost;
    public short constitution;
    public short spirit;
    public short speed;
    public short strength;
    public short defense;
    public short price;
    /**
     * Only items built with the no-arg constructor keep this 1; the template constructor and
     * copy() both overwrite it.
     */
    public short count = 1;
    public short hpRestored;
    public short qiRestored;
    public short levelBonus;
    public short mpBonus;
    public short attackBonus;
    public short defenseBonus;
    public short speedBonus;
    public short upgradeId = -1;
    public boolean isEquipped;

    /**
     * Leaves every field at its declared default; copy() relies on this and then overwrites every
     * field.
     */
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
        this.cost = template.cost;
        this.constitution = template.constitution;
        this.spirit = template.spirit;
        this.speed = template.speed;
        this.strength = template.strength;
        this.defense = template.defense;
        this.price = template.price;
        this.hpRestored = template.hpRestored;
        this.qiRestored = template.qiRestored;
        this.count = template.count;
        this.levelBonus = template.levelBonus;
        this.mpBonus = template.mpBonus;
        this.attackBonus = template.attackBonus;
        this.defenseBonus = template.defenseBonus;
        this.speedBonus = template.speedBonus;
        this.upgradeId = template.upgradeId;
        this.isEquipped = template.isEquipped;
    }

    /**
     * Numeric fields are copied by value, so changing count or isEquipped on the copy leaves this
     * item unchanged; name and description refer to the same String objects.
     */
    public final Item copy() {
        Item copy = new Item();
        copy.name = this.name;
        copy.description = this.description;
        copy.id = this.id;
        copy.imageIndex = this.imageIndex;
        copy.type = this.type;
        copy.attack = this.attack;
        copy.cost = this.cost;
        copy.constitution = this.constitution;
        copy.spirit = this.spirit;
        copy.speed = this.speed;
        copy.strength = this.strength;
        copy.defense = this.defense;
        copy.price = this.price;
        copy.hpRestored = this.hpRestored;
        copy.qiRestored = this.qiRestored;
        copy.count = this.count;
        copy.levelBonus = this.levelBonus;
        copy.mpBonus = this.mpBonus;
        copy.attackBonus = this.attackBonus;
        copy.defenseBonus = this.defenseBonus;
        copy.speedBonus = this.speedBonus;
        copy.upgradeId = this.upgradeId;
        copy.isEquipped = this.isEquipped;
        return copy;
    }

    public final String toString() {
        // For id 5, name "Herb", type 1, count 3 and upgradeId -1 this yields "5  Herb type 1
        // count 3 upgradeID -1", with two spaces after the id.
        return new StringBuffer().append(this.id).append("  ").append(this.name).append(" type ").append(this.type).append(" count ").append(this.count).append(" upgradeID ").append(this.upgradeId).toString();
    }

    public final boolean isUsable() {
        // True for any type except 0 and 6, including -1 and values above 6.
        return this.type != 0 && this.type != 6;
    }

    // Each item type has its own icon sheet (images 16 to 21)
    public final void draw(SpriteRenderer renderer, int x, int y, int anchor) {
        // Sheet number is 16 plus type, and imageIndex picks the frame within it; type 3 draws
        // from image 19. Types outside 0 to 5, such as 6 or -1, draw nothing.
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
