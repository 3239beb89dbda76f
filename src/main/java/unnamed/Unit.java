package unnamed;

/**
 * Unit stats; the int constructor copies a template from GameScene.heroes, and copy() clones this
 * instance field by field.
 */
public final class Unit {
    public int id;
    public String name;
    public String description;
    public byte imageIndex = 0;
    public short maxHp;
    public short attack;
    public short defense;
    public short speed;
    public short tick;
    public short cost;
    public short range;
    public short cooldown;
    public short power;
    public short unitLevel;
    public short stage;
    public short defaultValue;
    public short stageValue1;
    public short stageValue2;
    public short stageValue3;

    /**
     * Blank unit: id -1 and stage 1, so getStageValue returns stageValue1 until the stage changes.
     */
    public Unit() {
        this.id = -1;
        this.name = "";
        this.description = "";
        this.stage = 1;
    }

    /**
     * Throws if index is outside GameScene.heroes or that slot is null. Strings are shared with the
     * template, which is harmless since they are immutable.
     */
    public Unit(int index) {
        Unit template = GameScene.heroes[index];
        this.id = template.id;
        this.name = template.name;
        this.description = template.description;
        this.imageIndex = template.imageIndex;
        this.maxHp = template.maxHp;
        this.attack = template.attack;
        this.defense = template.defense;
        this.speed = template.speed;
        this.tick = template.tick;
        this.cost = template.cost;
        this.range = template.range;
        this.cooldown = template.cooldown;
        this.power = template.power;
        this.unitLevel = template.unitLevel;
        this.stage = template.stage;
        this.defaultValue = template.defaultValue;
        this.stageValue1 = template.stageValue1;
        this.stageValue2 = template.stageValue2;
        this.stageValue3 = template.stageValue3;
    }

    /**
     * Stages 1 to 3 select their own value; any other stage, including 4 after the last advance,
     * falls back to defaultValue.
     */
    public final int getStageValue() {
        switch(this.stage) {
            case 1:
                return this.stageValue1;
            case 2:
                return this.stageValue2;
            case 3:
                return this.stageValue3;
            default:
                return this.defaultValue;
        }
    }

    /**
     * Stage goes up to at most 4; each step also adds 100 to tick, so three advances from stage 1
     * add 300. Returns false and changes nothing at stage 4.
     */
    public final boolean advanceStage() {
        if(this.stage < 4) {
            ++this.stage;
            this.tick += 100;
            return true;
        } else {
            return false;
        }
    }

    public final Unit copy() {
        Unit copy = new Unit();
        copy.id = this.id;
        copy.name = this.name;
        copy.description = this.description;
        copy.imageIndex = this.imageIndex;
        copy.maxHp = this.maxHp;
        copy.attack = this.attack;
        copy.defense = this.defense;
        copy.speed = this.speed;
        copy.tick = this.tick;
        copy.cost = this.cost;
        copy.range = this.range;
        copy.cooldown = this.cooldown;
        copy.power = this.power;
        copy.unitLevel = this.unitLevel;
        copy.stage = this.stage;
        copy.defaultValue = this.defaultValue;
        copy.stageValue1 = this.stageValue1;
        copy.stageValue2 = this.stageValue2;
        copy.stageValue3 = this.stageValue3;
        return copy;
    }

    public final void draw(SpriteRenderer renderer, int x, int y) {
        // Frame imageIndex is taken from image 45 for every unit.
        renderer.drawFrame(this.imageIndex, GameScene.getImage(45), x, y, 0, 0, 39, 29);
    }
}
