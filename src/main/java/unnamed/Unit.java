/*
 * Holds one skill's stats as public fields. A skill starts at a stage, usually 1; advanceStage
 * raises it up to 4 and adds 100 to tick each time. getStageValue then reports the value for the
 * current stage. draw renders the skill icon from one shared sheet.
 */
package unnamed;

/**
 * A skill; the int constructor copies a template from GameScene.skillTemplates, and copy() clones
 * this instance field by field.
 */
public final class Unit {
    public int id;
    public String name;
    public String description;
    public byte imageIndex = 0;
    public short needLevel;
    public short damage;
    public short reach;
    public short qiCost;
    public short tick;
    public short healPercent;
    public short qiRestored;
    public short summonAnim;
    public short summonDamage;
    public short summonCount;
    public short stage;
    public short price;
    public short stageValue1;
    public short stageValue2;
    public short stageValue3;

    /**
     * id -1 and empty strings stand for an empty skill; every numeric field starts at 0 except
     * stage, which starts at 1.
     */
    public Unit() {
        this.id = -1;
        this.name = "";
        this.description = "";
        this.stage = 1;
    }

    /**
     * Throws if index is outside GameScene.skillTemplates or that slot is null. Strings are shared with the
     * template, which is harmless since they are immutable.
     */
    public Unit(int index) {
        Unit template = GameScene.skillTemplates[index];
        this.id = template.id;
        this.name = template.name;
        this.description = template.description;
        this.imageIndex = template.imageIndex;
        this.needLevel = template.needLevel;
        this.damage = template.damage;
        this.reach = template.reach;
        this.qiCost = template.qiCost;
        this.tick = template.tick;
        this.healPercent = template.healPercent;
        this.qiRestored = template.qiRestored;
        this.summonAnim = template.summonAnim;
        this.summonDamage = template.summonDamage;
        this.summonCount = template.summonCount;
        this.stage = template.stage;
        this.price = template.price;
        this.stageValue1 = template.stageValue1;
        this.stageValue2 = template.stageValue2;
        this.stageValue3 = template.stageValue3;
    }

    /**
     * Stages 1 to 3 select their own value; any other stage, including 4 after the last advance,
     * falls back to price.
     */
    public final int getStageValue() {
        // Example: with stageValue2 = 50 and stage 2 this returns 50; once advanced to stage 4 it
        // returns price.
        switch(this.stage) {
            case 1:
                return this.stageValue1;
            case 2:
                return this.stageValue2;
            case 3:
                return this.stageValue3;
            default:
                return this.price;
        }
    }

    public final boolean advanceStage() {
        // From stage 1 a skill can advance three times, reaching stage 4 with tick raised by 300.
        // Further calls return false and change nothing. A stage below 1 also advances, one step
        // per call.
        if(this.stage < 4) {
            ++this.stage;
            this.tick += 100;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps the current stage and tick, so a copy of an advanced skill stays advanced; the int
     * constructor instead takes both from the template.
     */
    public final Unit copy() {
        Unit copy = new Unit();
        copy.id = this.id;
        copy.name = this.name;
        copy.description = this.description;
        copy.imageIndex = this.imageIndex;
        copy.needLevel = this.needLevel;
        copy.damage = this.damage;
        copy.reach = this.reach;
        copy.qiCost = this.qiCost;
        copy.tick = this.tick;
        copy.healPercent = this.healPercent;
        copy.qiRestored = this.qiRestored;
        copy.summonAnim = this.summonAnim;
        copy.summonDamage = this.summonDamage;
        copy.summonCount = this.summonCount;
        copy.stage = this.stage;
        copy.price = this.price;
        copy.stageValue1 = this.stageValue1;
        copy.stageValue2 = this.stageValue2;
        copy.stageValue3 = this.stageValue3;
        return copy;
    }

    public final void draw(SpriteRenderer renderer, int x, int y) {
        // Every skill draws from image 45, with imageIndex choosing the frame. Unlike Item.draw,
        // the anchor is fixed at 39 rather than passed in by the caller.
        renderer.drawFrame(this.imageIndex, GameScene.getImage(45), x, y, 0, 0, 39, 29);
    }
}
