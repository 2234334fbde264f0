/**
 * The player: position, the action being carried out (0 idle, walk 1 left / 15 right / 25 up /
 * 26 down, attack 9, skills 10-12), stats with their growth per level, gold, experience,
 * equipment and the sprite ("/other" 1: animation 0 idle, 1 walk, 2 attack, 3-5 skills).
 */
public class Actor {
    /** Sprite ("/other") of the player. */
    private static final int SPRITE = 1;

    /** Hero names ("/bin/heronames"), the speaker names of dialogs. */
    public int[][] names;
    /** A locked player takes no steps of its own (scripts still walk it). */
    public boolean locked;
    /** The player is drawn (and the HUD shown) while visible. */
    public boolean visible;
    /** World position of the feet. */
    public int posX;
    public int posY;
    /** What the player does now, and the action whose key is held (-1 none). */
    public int action;
    public int heldAction;
    public int gold;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int attack;
    public int defense;
    public int intelligence;
    public int spirit;
    public int agility;
    public int dexterity;
    public int luck;
    /** What each stat gains per level. */
    public int hpGrowth;
    public int mpGrowth;
    public int attackGrowth;
    public int defenseGrowth;
    public int intelligenceGrowth;
    public int spiritGrowth;
    public int agilityGrowth;
    public int luckGrowth;
    public int dexterityGrowth;
    /** Card ids of the equipment, -1 for an empty slot. */
    public int weaponId;
    public int armorId;
    public int helmetId;
    public int bootsId;
    public int accessoryId;
    /** What the equipment adds to attack and defense together. */
    public int equipmentBonus;
    public int heroType;
    public int exp;
    public int nextExp;
    public MenuSprite sprite;
    /** Posture: the animation shown when idle (0 standing). */
    public byte stance;
    public byte level;
    public Card weapon;
    public Card armor;
    public Card helmet;
    public Card boots;
    public Card accessory;

    /** Layout.LEFT or Layout.RIGHT. */
    byte facing;
    /** The action whose animation the sprite plays. */
    int shownAction;
    private final GameContext world;

    /** A level-1 player standing idle in world, facing right, with a little gold. */
    public Actor(GameContext world) {
        this.world = world;
        names = Fonts.getInstance().loadTexts("/bin/heronames");
        level = 1;
        exp = 0;
        nextExp = Terrain.experienceFor(level);
        maxHp = 100;
        hp = maxHp;
        maxMp = 40;
        mp = maxMp;
        attack = 10;
        defense = 8;
        intelligence = 8;
        spirit = 6;
        agility = 7;
        dexterity = 6;
        luck = 5;
        hpGrowth = 12;
        mpGrowth = 5;
        attackGrowth = 3;
        defenseGrowth = 2;
        intelligenceGrowth = 2;
        spiritGrowth = 2;
        agilityGrowth = 1;
        luckGrowth = 1;
        dexterityGrowth = 1;
        weaponId = -1;
        armorId = -1;
        helmetId = -1;
        bootsId = -1;
        accessoryId = -1;
        gold = 200;
        visible = true;
        heldAction = -1;
        sprite = GameContext.sprite(SPRITE);
        play(0);
        setFacing(Layout.RIGHT);
    }

    /** Turns the player to Layout.LEFT or Layout.RIGHT. */
    public void setFacing(byte f) {
        facing = f == Layout.RIGHT ? Layout.RIGHT : Layout.LEFT;
        sprite.setFlip(facing == Layout.RIGHT ? (byte) 1 : (byte) 0);
    }

    /** Puts the player's feet at world (x, y). */
    public void moveTo(int x, int y) {
        posX = x;
        posY = y;
    }

    /** Screen position of the feet: the world position minus the camera. */
    public int getDrawX() {
        return posX - world.cameraX;
    }

    public int getDrawY() {
        return posY - world.cameraY;
    }

    /** Sets the action and its animation: 0 stops into the idle pose, a walk loops its steps. */
    public void setMotion(byte action) {
        this.action = action;
        play(action);
    }

    /**
     * Whether the player may start action a now: not while an attack or skill is playing, and a
     * skill (10, 11, 12) only with its MP (5, 10, 20).
     */
    public boolean canUse(byte a) {
        boolean acting = action != 0 && !isWalk(action);
        return !acting && !locked && mp >= skillCost(a);
    }

    /**
     * Shows amount rising over the player's head: kind 0 HP (green), 1 MP (blue), 2 gold
     * (yellow).
     */
    public void showRecovery(int amount, byte kind) {
        world.floaters.addElement(new int[] {posX, posY - 34, amount, kind, 24});
    }

    /** Plays the animation of action a (walks forever, the rest once). */
    void play(int a) {
        sprite.setAnimation(animationFor(a));
        sprite.setLoops(isWalk(a) ? -1 : 0);
        shownAction = a;
    }

    /** Animation of an action: walk 1, attack 2, skills 3-5, anything else the stance. */
    private int animationFor(int a) {
        if (isWalk(a)) {
            return 1;
        }
        if (a >= 9 && a <= 12) {
            return a - 7;
        }
        return stance;
    }

    static boolean isWalk(int a) {
        return a == 1 || a == 15 || a == 25 || a == 26;
    }

    /** MP a skill takes: 5, 10 and 20 for 10, 11 and 12; other actions are free. */
    static int skillCost(int a) {
        return a == 10 ? 5 : a == 11 ? 10 : a == 12 ? 20 : 0;
    }
}
