/**
 * A person on the map. Its type gives its name (Npc.names), its sprite and its dialog lines
 * (lines[k] is line lineBase[type] + k of "/bin/npclines"); firstLine..lastLine are the lines
 * it says. Kinds 2 to 7 move by themselves once registered with the director: 2 paces sideways,
 * 3 up and down, 4 follows the player, 5 keeps away from the player, 6 wanders about its home,
 * 7 runs from one side of the map to the other. Behaviour 0 is its normal life, 6 the alert
 * (it stands and watches the player under its alert icon).
 *
 * Type table "/bin/npctypes", one row per type: lineBase sprite defaultFirstLine defaultLastLine.
 */
public class Npc {
    public static int[][] names;
    public static int[] lineBase;
    private static int[] spriteIds;
    private static int[] defaultFirst;
    private static int[] defaultLast;
    private static int[][][] typeLines;
    /** All of "/bin/npclines", read on first use. */
    private static int[][] allLines;

    static {
        names = Fonts.getInstance().loadTexts("/bin/npcnames");
        int[][] table = GameContext.readTable("/bin/npctypes");
        lineBase = new int[table.length];
        spriteIds = new int[table.length];
        defaultFirst = new int[table.length];
        defaultLast = new int[table.length];
        for (int i = 0; i < table.length; i++) {
            lineBase[i] = GameContext.cell(table[i], 0, 0);
            spriteIds[i] = GameContext.cell(table[i], 1, 2);
            defaultFirst[i] = GameContext.cell(table[i], 2, lineBase[i]);
            defaultLast[i] = GameContext.cell(table[i], 3, defaultFirst[i]);
        }
        typeLines = new int[table.length][][];
    }

    /** Ticks a stopped NPC still waits before it moves again (0 or -1: until the player leaves). */
    public int timer;
    /** How many talks the NPC has had (each counted once the player has closed it). */
    public int talkCount;
    public int firstLine;
    public int lastLine;
    public int type;
    /** 0 calm, -2 a talk just opened, -1 talking; other values as applyState set them. */
    public int mood;
    /** 1 moves by its kind, 0 stands. */
    public int walkMode;
    /** The mood the alert puts it back to. */
    public int baseState;
    public int kind;
    /**
     * Said all it has to say (set when a talk ends after two earlier ones): it no longer waits
     * for the player to leave.
     */
    public boolean finished;
    public boolean moving;
    public boolean dying;
    public int[][] lines;
    public byte id;
    public byte facing;
    public long dyingSince;
    public short posX;
    public short posY;
    /** Where a wandering NPC is heading, int[] {x, y}, or null. */
    public Object path;
    /** Its type's dialog lines (int[][]), shared with NPCs spawned from it. */
    public Object data;
    public MenuSprite alertIcon;
    public MenuSprite sprite;

    /** 0 normal, 6 alert; others stand still. */
    int behavior;
    private final int homeX;
    private final int homeY;
    /** Vertical direction of a kind-3 NPC: 1 down, -1 up. */
    private int direction = 1;
    /** Whether the walk animation is on. */
    private boolean walking;

    /**
     * An NPC with its own copy of shared sprite and the dialog lines data (int[][], or null for
     * its type's). The four shorts are its position and first and last dialog line (0 0 or lines
     * outside its type: the type's own); kind and baseState as above.
     */
    public Npc(MenuSprite shared, Object data, byte id, byte type, short x, short y,
            short firstLine, short lastLine, byte kind, byte baseState) {
        this.id = id;
        this.type = type;
        this.kind = kind;
        this.baseState = baseState;
        posX = x;
        posY = y;
        homeX = x;
        homeY = y;
        int t = type >= 0 && type < lineBase.length ? type : 0;
        this.data = data instanceof int[][] ? data : linesOf(t);
        lines = (int[][]) this.data;
        if (firstLine < lineBase[t] || lastLine < firstLine
                || lastLine - lineBase[t] >= lines.length) {
            this.firstLine = defaultFirst[t];
            this.lastLine = defaultLast[t];
        } else {
            this.firstLine = firstLine;
            this.lastLine = lastLine;
        }
        sprite = new MenuSprite(shared);
        mood = baseState;
        walkMode = kind >= 2 && kind <= 7 ? 1 : 0;
        moving = true;
        setBehavior((byte) 0);
        setFacing(Layout.LEFT);
    }

    /** An NPC with its type's sprite and lines. */
    public Npc(byte id, byte type, short x, short y, short firstLine, short lastLine, byte kind,
            byte baseState) {
        this(GameContext.sprite(spriteIds[type >= 0 && type < spriteIds.length ? type : 0]), null,
                id, type, x, y, firstLine, lastLine, kind, baseState);
    }

    /** 0: back to its normal life (moving again); 6: the alert, standing still; others: stand. */
    public void setBehavior(byte b) {
        behavior = b;
        path = null;
        moving = b == 0;
        sprite.setAnimation(0);
        sprite.setLoops(-1);
    }

    /** Turns the NPC to Layout.RIGHT (mirrored sprite) or else left. */
    public void setFacing(byte f) {
        facing = f == Layout.RIGHT ? Layout.RIGHT : Layout.LEFT;
        sprite.setFlip(facing == Layout.RIGHT ? (byte) 1 : (byte) 0);
    }

    /** Sets the mood; restart also stops the NPC for a short while in its idle pose. */
    public void applyState(int state, boolean restart) {
        mood = state;
        if (restart) {
            moving = false;
            timer = 20;
            path = null;
            sprite.setAnimation(0);
            sprite.setLoops(-1);
        }
    }

    /** One step of its kind's movement, when it walks, moves and is calm. */
    void move(GameContext world) {
        if (dying || !moving || walkMode != 1 || behavior != 0 || mood < 0) {
            walk(false);
            return;
        }
        Actor p = world.player;
        int dx = p.posX - posX;
        int dy = p.posY - posY;
        boolean stepped = true;
        switch (kind) {
            case 2:
                stepX(facing == Layout.RIGHT ? 1 : -1, world);
                if (posX <= homeX - 48 || posX >= homeX + 48) {
                    setFacing(posX <= homeX - 48 ? Layout.RIGHT : Layout.LEFT);
                }
                break;
            case 3:
                posY += direction;
                if (posY <= homeY - 48 || posY >= homeY + 48) {
                    direction = posY <= homeY - 48 ? 1 : -1;
                }
                break;
            case 4:
                if (Math.abs(dx) + Math.abs(dy) > 40) {
                    stepX(sign(dx) * 2, world);
                    stepY(sign(dy) * 2, world);
                } else {
                    stepped = false;
                }
                break;
            case 5:
                if (Math.abs(dx) + Math.abs(dy) < 64) {
                    stepX(-sign(dx) * 2, world);
                    stepY(-sign(dy) * 2, world);
                } else {
                    stepped = false;
                }
                break;
            case 6:
                if (path == null) {
                    path = new int[] {clampX(homeX - 64 + world.random(129), world),
                            clampY(homeY - 64 + world.random(129), world)};
                }
                int[] target = (int[]) path;
                stepX(sign(target[0] - posX), world);
                stepY(sign(target[1] - posY), world);
                if (posX == target[0] && posY == target[1]) {
                    path = null;
                    moving = false;
                    timer = 20;
                }
                break;
            default:
                stepX(facing == Layout.RIGHT ? 3 : -3, world);
                if (posX <= 12 || posX >= world.mapWidth() - 12) {
                    setFacing(posX <= 12 ? Layout.RIGHT : Layout.LEFT);
                }
                break;
        }
        walk(stepped);
    }

    private void stepX(int d, GameContext world) {
        if (d != 0) {
            setFacing(d > 0 ? Layout.RIGHT : Layout.LEFT);
        }
        posX = (short) clampX(posX + d, world);
    }

    private void stepY(int d, GameContext world) {
        posY = (short) clampY(posY + d, world);
    }

    private static int clampX(int x, GameContext world) {
        return Math.max(12, Math.min(world.mapWidth() - 12, x));
    }

    private static int clampY(int y, GameContext world) {
        return Math.max(32, Math.min(world.mapHeight() - 1, y));
    }

    /** Shows the walk (animation 1) while stepping and the idle pose (0) otherwise. */
    private void walk(boolean stepping) {
        boolean shown = stepping && moving;
        if (shown != walking) {
            walking = shown;
            sprite.setAnimation(shown ? 1 : 0);
            sprite.setLoops(-1);
        }
    }

    private static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    /** Lines of "/bin/npclines" from the type's lineBase on, read once per type. */
    private static int[][] linesOf(int t) {
        if (typeLines[t] == null) {
            int[][] all = allLines();
            int from = Math.min(lineBase[t], all.length);
            int[][] slice = new int[all.length - from][];
            System.arraycopy(all, from, slice, 0, slice.length);
            typeLines[t] = slice;
        }
        return typeLines[t];
    }

    private static int[][] allLines() {
        if (allLines == null) {
            allLines = Fonts.getInstance().loadTexts("/bin/npclines");
        }
        return allLines;
    }
}
