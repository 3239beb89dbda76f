package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An actor of the world. Scene actors come from the scene's event records (type, then the
 * arguments x, y, animation and a parameter, then the type's own shorts); spawned ones are the
 * summons of skills. Flags: 4 stops updates, 16 hides, 64 asks GameScene to remove the actor.
 */
public final class Actor {
    public static final int PLAYER = 0;
    public static final int MONSTER = 1;
    public static final int DOOR = 2;
    public static final int TALKER = 3;
    public static final int SHOPKEEPER = 4;
    public static final int MASTER = 5;
    public static final int LOTTERY = 6;
    public static final int SAVE_POINT = 7;
    public static final int SUMMON = 9;

    /** How near a strike reaches, in pixels. */
    public static final int REACH = 32;
    /**
     * Pixels the player moves per frame on each axis.
     */
    private static final int SPEED = 4;
    /**
     * Distance, counted as |dx| + |dy|, within which a monster chases and a summon looks for a
     * target.
     */
    private static final int SIGHT = 96;
    /** Keys 7, 9, * and # use the quick slots of the page shown. */
    private static final int[] SLOT_KEYS = {65536 << 7, 65536 << 9, BaseScreen.MASK_STAR, BaseScreen.MASK_POUND};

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
    public int type = -1;
    private int flags;
    private int ticks;
    private int action;
    private int param;
    private int[] data = new int[0];
    private boolean leaving;
    private boolean speaking;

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
    /** Six values an entry: damage, reach, 0, skill id, 1 when usable, 0. */
    public int[] skillSlots = new int[0];

    /** Reads scene event i: its type, x, y, animation, parameter and the shorts that follow. */
    public void init(int i) {
        reset();
        index = i;
        type = GameScene.eventTypes[i];
        // eventArgs holds four values per event: x, y, animation and parameter.
        posX = GameScene.eventArgs[i * 4];
        posY = GameScene.eventArgs[i * 4 + 1];
        animId = GameScene.eventArgs[i * 4 + 2];
        param = GameScene.eventArgs[i * 4 + 3];
        // The type's own shorts start 22 bytes into the record.
        int start = GameScene.eventOffsets[i] + 22;
        // The length at the record's start, less 16 and halved, gives the number of shorts: 24
        // gives 4.
        data = new int[(GameScene.readUnsigned(GameScene.sceneData, GameScene.eventOffsets[i], 2) - 16) / 2];
        for (int k = 0; k < data.length; k++) {
            data[k] = GameScene.readShortAt(GameScene.sceneData, start + k * 2);
        }
        if (type == PLAYER) {
            initPlayer();
        } else if (type == MONSTER) {
            // Monster stats scale with the parameter: 3 gives 90 hp, 24 attack, 6 defence, 120 exp
            // and 45 gold.
            level = param;
            maxHp = hp = 30 * param;
            attack = 8 * param;
            defense = 2 * param;
            exp = 40 * param;
            gold = 15 * param;
        }
        // update leaves the shadow on the position after every frame, so it starts there too.
        shadowX = posX;
        shadowY = posY;
    }

    /** A summon of the player's skills, spawned at the player; param is its damage. */
    public Actor init(int i, int animId, int param) {
        reset();
        index = i;
        type = SUMMON;
        this.animId = animId;
        this.param = param;
        // Without a player, the summon keeps whatever position this object last had, because reset
        // does not touch it.
        if (player != null) {
            posX = shadowX = player.posX;
            posY = shadowY = player.posY;
        }
        return this;
    }

    /** The player keeps its stats from scene to scene; a new game or a saved one sets them. */
    private void initPlayer() {
        // The previous player is kept so that its stats can be carried into this one.
        Actor previous = player;
        player = this;
        targetY = 96;
        GameScene scene = GameScene.getInstance();
        if (scene.dirty || previous == null) {
            skillSlots = new int[GameScene.skillTemplates.length * 6];
            for (int k = 0; k < GameScene.skillTemplates.length; k++) {
                Unit skill = GameScene.skillTemplates[k];
                skillSlots[k * 6] = skill.damage;
                skillSlots[k * 6 + 1] = skill.reach;
                skillSlots[k * 6 + 3] = skill.id;
                // Only skills that deal damage start out usable.
                skillSlots[k * 6 + 4] = skill.damage > 0 ? 1 : 0;
            }
            // applyLevel only lowers hp and mp to the new caps, so they are filled up here.
            applyLevel(1);
            hp = maxHp;
            mp = maxMp;
        } else {
            copyStats(previous);
        }
        if (scene.resetPending) {
            // maxExp is 100 per level, so the saved 700 gives level 7, and never below 1. The
            // saved values below then overwrite what applyLevel worked out.
            applyLevel(Math.max(1, GameScene.savedMaxExp / 100));
            hp = GameScene.savedHp;
            maxHp = GameScene.savedMaxHp;
            mp = GameScene.savedMp;
            maxMp = GameScene.savedMaxMp;
            exp = GameScene.savedExp;
            maxExp = GameScene.savedMaxExp;
            attack = GameScene.savedAttack;
            defense = GameScene.savedDefense;
            agility = GameScene.agility;
            intellect = GameScene.intellect;
            hitCount = GameScene.hitCount;
        }
        // A spawnX of -1 means no spot was set, and the scene's own position is kept.
        if (GameScene.spawnX != -1) {
            posX = GameScene.spawnX;
            posY = GameScene.spawnY;
        }
        GameScene.loadMap(0, 0);
        // Guards the division below. param is a cell number counted across mapWidth: 25 on a width
        // of 10 gives 2 and 5.
        if (GameScene.mapWidth > 0) {
            GameScene.markSeen(0, param / GameScene.mapWidth, param % GameScene.mapWidth);
        }
        GameScene.startFade(2);
    }

    private void copyStats(Actor from) {
        level = from.level;
        gold = from.gold;
        exp = from.exp;
        // The bonuses are copied before applyLevel, because updateStats reads them.
        bonusStrength = from.bonusStrength;
        bonusSpeed = from.bonusSpeed;
        levelBonus = from.levelBonus;
        // The same array is kept, so changes to the slots carry from scene to scene.
        skillSlots = from.skillSlots;
        applyLevel(level);
        // The caps come from this level, so the carried hp and mp can only drop.
        hp = Math.min(from.hp, maxHp);
        mp = Math.min(from.mp, maxMp);
    }

    /** Takes the animation and its images, which GameScene has loaded. */
    public void prepare() {
        if (animId < 0 || GameScene.animations == null || animId >= GameScene.animations.length) {
            return;
        }
        animation = GameScene.animations[animId];
        // Bit 0 marks an animation without images; frames then stay null and paint draws nothing.
        if (animation != null && (animation.flags & 1) == 0 && GameScene.animImages != null) {
            frames = new Image[animation.frames.length];
            for (int k = 0; k < frames.length; k++) {
                frames[k] = GameScene.animImages[animation.frames[k]];
            }
        }
    }

    public void activate() {
        prepare();
    }

    public void reset() {
        flags = 0;
        type = -1;
        animation = null;
        animId = -1;
        frames = null;
        owner = null;
        ticks = 0;
        leaving = false;
        speaking = false;
        data = new int[0];
    }

    public void update() {
        // Flag 4 stops updates and flag 64 marks the actor for removal. Either one skips the whole
        // update, the shadow copy included.
        if (type < 0 || hasFlag(4 | 64)) {
            return;
        }
        ticks++;
        if (type == PLAYER) {
            updatePlayer();
        } else if (type == MONSTER) {
            updateMonster();
        } else if (type == DOOR) {
            updateDoor();
        } else if (type == SUMMON) {
            updateSummon();
        } else if (speaking && GameScene.dialogActive && GameScene.cameraFollow) {
            // the last page has been read
            speaking = false;
            GameScene.closeDialog();
        }
        // The shadow holds the position reached this frame.
        shadowX = posX;
        shadowY = posY;
    }

    private void updatePlayer() {
        // Left wins over right, and up over down, when both keys are held.
        int dx = BaseScreen.isHeld(1) ? -SPEED : BaseScreen.isHeld(2) ? SPEED : 0;
        int dy = BaseScreen.isHeld(4) ? -SPEED : BaseScreen.isHeld(8) ? SPEED : 0;
        // Each axis is tested on its own, so the player slides along a wall instead of stopping
        // dead.
        if (dx != 0 && !blocked(posX + dx, posY)) {
            posX += dx;
        }
        if (dy != 0 && !blocked(posX, posY + dy)) {
            posY += dy;
        }
        action = dx != 0 || dy != 0 ? 1 : 0;
        if (BaseScreen.isKeyPressed(16)) {
            // Types 3 to 7 cover talker, shopkeeper, master, lottery and save point. An NPC in
            // reach is served before any monster.
            Actor npc = nearest(TALKER, SAVE_POINT, REACH);
            Actor monster = nearest(MONSTER, MONSTER, REACH);
            if (npc != null) {
                npc.interact();
            } else if (monster != null) {
                strike(monster, attack);
            }
        }
        for (int k = 0; k < SLOT_KEYS.length; k++) {
            if (BaseScreen.isKeyPressed(SLOT_KEYS[k])) {
                // levelCap selects page 0 or 1, and the slot is page * 4 + key: page 1 with *
                // gives slot 6.
                useSlot(GameScene.levelCap * 4 + k);
            }
        }
        // Digit 0 flips the quick-slot page.
        if (BaseScreen.isKeyPressed(65536)) {
            GameScene.levelCap = 1 - GameScene.levelCap;
        }
    }

    /** Uses the item or skill of a quick slot; an item no longer in the bag leaves its slot. */
    private static void useSlot(int slot) {
        Object held = GameScene.itemSlots.get(slot);
        if (held instanceof Item) {
            Item item = (Item) held;
            if (GameScene.inventory.indexOf(item.id) >= 0) {
                GameScene.useItem(item);
            }
            // Checked again after use, since using the item may have taken the last one from the
            // bag.
            if (GameScene.inventory.indexOf(item.id) < 0) {
                GameScene.itemSlots.set(null, slot);
            }
        } else if (held instanceof Unit) {
            GameScene.learnSkill((Unit) held);
        }
    }

    /** A monster comes at the player once it sees it and strikes while in reach. */
    private void updateMonster() {
        if (player == null || player.hp <= 0) {
            return;
        }
        int dx = player.posX - posX;
        int dy = player.posY - posY;
        // Distance is |dx| + |dy|, the same measure that nearest and triggerSkill use.
        int distance = Math.abs(dx) + Math.abs(dy);
        if (distance <= REACH) {
            // A monster in reach hits once every 20 ticks, for its attack less the player's
            // defence, at least 1.
            if (ticks % 20 == 0) {
                player.hp -= Math.max(1, attack - player.defense);
                if (player.hp <= 0) {
                    player.hp = 0;
                    GameScene.getInstance().helpShown = true;
                }
            }
        } else if (distance <= SIGHT && ticks % 2 == 0) {
            int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
            int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
            if (!blocked(posX + stepX, posY + stepY)) {
                posX += stepX;
                posY += stepY;
            }
        }
    }

    /**
     * Its shorts: scene, spawn x, spawn y and facing. The player on it fades out, then the world
     * is entered again at that scene and spot.
     */
    private void updateDoor() {
        if (leaving) {
            // The screen changes only after the fade-out has finished.
            if (GameScene.fadeDone) {
                GameScene.getInstance().setScreen(10, 7, null);
            }
            return;
        }
        // The door opens once the player is within 15 pixels of it on both axes.
        if (player != null && Math.abs(player.posX - posX) < 16 && Math.abs(player.posY - posY) < 16) {
            leaving = true;
            GameScene.sceneId = data[0];
            GameScene.spawnX = data[1];
            GameScene.spawnY = data[2];
            GameScene.savedHp = data[3];
            GameScene.startFade(1);
        }
    }

    /** Strikes the nearest monster in sight every ten frames, for a second and a half. */
    private void updateSummon() {
        // ticks is raised before this runs, so strikes fall on ticks 10, 20 and 30. The summon is
        // removed at tick 30, after at most three strikes.
        if (ticks % 10 == 0) {
            Actor monster = nearest(MONSTER, MONSTER, SIGHT);
            if (monster != null) {
                posX = monster.posX;
                posY = monster.posY;
                strike(monster, param);
            }
        }
        if (ticks >= 30) {
            setFlag(64, true);
        }
    }

    /**
     * What an NPC does when the player presses fire before it. Its shorts: a talker's portrait,
     * title and text (strings of /s.bin); the items a shopkeeper sells; the skills a master
     * teaches.
     */
    private void interact() {
        GameScene scene = GameScene.getInstance();
        if (type == TALKER) {
            speaking = true;
            GameScene.startDialog(data[0], GameScene.getString(data[1]), GameScene.getString(data[2]));
        } else if (type == SHOPKEEPER) {
            ItemList goods = new ItemList();
            for (int k = 0; k < data.length; k++) {
                // Each short is an item id; repeated ids merge into one stack in add.
                goods.add(new Item(data[k]));
            }
            scene.beginTrade(goods);
        } else if (type == MASTER) {
            GameScene.skillShopList = new Unit[data.length];
            for (int k = 0; k < data.length; k++) {
                GameScene.skillShopList[k] = new Unit(data[k]);
            }
            scene.setScreen(36, 5, null);
        } else if (type == LOTTERY) {
            scene.requestMenu();
        } else if (type == SAVE_POINT) {
            scene.setPendingFlag(true);
        }
    }

    /** The nearest live actor of a type from first to last within reach of the player. */
    private static Actor nearest(int first, int last, int reach) {
        Actor best = null;
        // Starting at reach + 1 lets a distance of exactly reach qualify. The strict comparison
        // keeps the first actor found when two tie.
        int bestDistance = reach + 1;
        for (int i = 0; i < GameScene.activeCount; i++) {
            Actor a = GameScene.getActor(i);
            if (a.type >= first && a.type <= last && !a.hasFlag(4 | 64)) {
                int distance = Math.abs(a.posX - player.posX) + Math.abs(a.posY - player.posY);
                if (distance < bestDistance) {
                    best = a;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /** The monster loses power less its defence, at least 1; at 0 the player takes its spoils. */
    private static void strike(Actor monster, int power) {
        // Power 20 against defence 6 takes 14; power 3 against defence 6 still takes 1.
        monster.hp -= Math.max(1, power - monster.defense);
        player.hitCount++;
        if (monster.hp <= 0) {
            // Flag 64 takes the monster out of nearest and triggerSkill at once, so it pays its
            // spoils only once.
            monster.setFlag(64, true);
            player.gold += monster.gold;
            player.gainExp(monster.exp);
        }
    }

    /** Each full maxExp raises the level by one. */
    public void gainExp(int amount) {
        exp += amount;
        // The loop can raise several levels at once, and each pass uses the new maxExp. For
        // example, 250 exp at level 1 becomes level 2 with 150 left over out of 200.
        while (exp >= maxExp) {
            exp -= maxExp;
            applyLevel(level + 1);
            hp = maxHp;
            mp = maxMp;
        }
    }

    /** Off the map, or on a cell of the collision plane whose value the scene lists. */
    private static boolean blocked(int x, int y) {
        // Anything off the map counts as blocked.
        if (x < 0 || y < 0 || x >= GameScene.mapPixelWidth || y >= GameScene.mapPixelHeight) {
            return true;
        }
        int value = GameScene.getTileValue(x, y, 2, false, false);
        for (int k = 0; k < GameScene.collisionData.length; k++) {
            if (GameScene.collisionData[k] == value) {
                return true;
            }
        }
        return false;
    }

    public void paint(SpriteRenderer renderer, Graphics g) {
        if (frames == null || frames.length == 0) {
            return;
        }
        // A standing player shows frame 0. Otherwise the frame advances every 4 ticks: tick 9 with
        // 3 frames shows frame 2.
        Image frame = frames[type == PLAYER && action == 0 ? 0 : ticks / 4 % frames.length];
        // The position is turned into screen coordinates by taking off the camera, and the image
        // is anchored at the actor's feet.
        renderer.drawImage(frame, posX - GameScene.camera.getX(), posY - GameScene.camera.getY(), 0,
                Graphics.BOTTOM | Graphics.HCENTER);
    }

    public boolean hasFlag(int bits) {
        return (flags & bits) != 0;
    }

    public void setFlag(int bits, boolean on) {
        flags = on ? flags | bits : flags & ~bits;
    }

    /** Action 0 stands still. */
    public void setAction(int action) {
        this.action = action;
    }

    /**
     * Sets the level and the stats that follow from it: the equipment adds its strength and
     * defence.
     */
    public void applyLevel(int level) {
        this.level = level;
        // Level 5 gives maxHp 180, maxMp 90 and maxExp 500.
        maxHp = 80 + 20 * level;
        maxMp = 40 + 10 * level;
        maxExp = 100 * level;
        // hp and mp are only lowered to the caps here, never raised.
        hp = Math.min(hp, maxHp);
        mp = Math.min(mp, maxMp);
        // updateStats must run first, because updateDerived reads strength, defence and agility.
        updateStats();
        updateDerived();
    }

    public void updateStats() {
        strength = 5 + 2 * level + bonusStrength;
        defense = 3 + level;
        agility = 5 + level + bonusSpeed;
        ItemList worn = GameScene.equipList;
        for (int k = 0; k < worn.count; k++) {
            Item item = worn.items[k];
            // An id of -1 marks an empty equipment slot.
            if (item.id > -1) {
                strength += item.strength;
                defense += item.defense;
                agility += item.speed;
            }
        }
    }

    public void updateDerived() {
        attack = strength * 2;
        constitution = maxHp / 10;
        spirit = maxMp / 10;
        martial = strength + level;
        guard = defense * 2;
        // Agility 12 gives a critical of 7.
        critical = 5 + agility / 5;
        intellect = spirit + level;
    }

    public void restoreHp(int n) {
        hp = Math.min(maxHp, hp + n);
    }

    public void restoreQi(int n) {
        mp = Math.min(maxMp, mp + n);
    }

    /** Skill slot i strikes every monster within its reach for its damage. */
    public void triggerSkill(int i) {
        for (int k = 0; k < GameScene.activeCount; k++) {
            Actor a = GameScene.getActor(k);
            if (a.type == MONSTER && !a.hasFlag(4 | 64)
                    && Math.abs(a.posX - posX) + Math.abs(a.posY - posY) <= skillSlots[i * 6 + 1]) {
                strike(a, skillSlots[i * 6]);
            }
        }
    }
}
