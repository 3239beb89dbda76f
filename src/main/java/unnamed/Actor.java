package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An actor of the world: the player, a monster, an NPC, a door or an effect. */
public final class Actor {
    public static Actor player;

    public int index = -1;
    public Animation animation;
    public int animId = -1;
    public Image[] frames;
    public int posX;
    public int posY;
    public int shadowX;
    public int shadowY;
    public int depthFactor = 1;
    public int[] bounds = new int[4];
    public Actor owner;
    public int faction;
    public int targetX;
    public int targetY;
    private int flags;

    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int exp;
    public int maxExp;
    public int gold;
    public int level;
    public int luck;
    public int strength;
    public int defense;
    public int constitution;
    public int spirit;
    public int martial;
    public int guard;
    public int critical;
    public int attack;
    public int agility;
    public int intellect;
    public int hitCount;
    public int bonusStrength;
    public int bonusSpeed;
    public int levelBonus;
    public int[] skillSlots = new int[0];

    public void init(int i) {
        index = i;
    }

    public Actor init(int i, int animId, int param) {
        index = i;
        this.animId = animId;
        return this;
    }

    public void prepare() {
    }

    public void activate() {
    }

    public void reset() {
        flags = 0;
        animation = null;
        animId = -1;
    }

    public void update() {
    }

    public void paint(SpriteRenderer renderer, Graphics g) {
    }

    public boolean hasFlag(int bits) {
        return (flags & bits) != 0;
    }

    public void setFlag(int bits, boolean on) {
        flags = on ? flags | bits : flags & ~bits;
    }

    public void setAction(int action) {
    }

    public void applyLevel(int level) {
    }

    public void updateStats() {
    }

    public void updateDerived() {
    }

    public void restoreHp(int n) {
        hp = Math.min(maxHp, hp + n);
    }

    public void restoreQi(int n) {
        mp = Math.min(maxMp, mp + n);
    }

    public void triggerSkill(int i) {
    }
}
