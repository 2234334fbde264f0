/**
 * Helps the scripts spawn: finds an entity of the same kind already in the world to lend its
 * sprite (and lines), and readies new figures.
 */
public final class Spawner {
    private Spawner() {
        throw new AssertionError("static only");
    }

    /** An NPC of this type in the world, preferably with this id too; null if none. */
    public static Npc findNpcTemplate(byte id, byte type) {
        GameContext world = world();
        Npc found = null;
        for (int i = 0; world != null && i < world.npcs.size(); i++) {
            Npc n = (Npc) world.npcs.elementAt(i);
            if (n.type == type && n.sprite != null) {
                if (n.id == id) {
                    return n;
                }
                if (found == null) {
                    found = n;
                }
            }
        }
        return found;
    }

    /** A token of this type and variant in the world; null if none. */
    public static Token findTokenTemplate(short type, byte variant) {
        GameContext world = world();
        for (int i = 0; world != null && i < world.tokens.size(); i++) {
            Token t = (Token) world.tokens.elementAt(i);
            if (t.type == type && t.variant == variant && t.sprite != null) {
                return t;
            }
        }
        return null;
    }

    /** A figure with this id in the world; null if none. */
    public static ImageBank findFigureTemplate(short id) {
        GameContext world = world();
        for (int i = 0; world != null && i < world.figures.size(); i++) {
            ImageBank f = (ImageBank) world.figures.elementAt(i);
            if (f.id == id && f.sprite != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * Gives the figure its id's sprite ("/other" 6 for an unknown id) unless it has one, turned
     * to its facing and playing its idle animation, and shows it.
     */
    public static void setupFigure(ImageBank f) {
        if (f.sprite == null) {
            int id = f.id >= 0 && f.id < ImageBank.spriteIds.length ? ImageBank.spriteIds[f.id] : 6;
            f.sprite = GameContext.sprite(id);
        }
        f.sprite.setFlip(f.facing == Layout.RIGHT ? (byte) 1 : (byte) 0);
        f.sprite.setAnimation(0);
        f.sprite.setLoops(-1);
        f.visible = true;
    }

    /** Gives the figure its lines firstLine..lastLine of data (those inside data; none if none). */
    public static void attachDialogs(ImageBank f, int[][] data) {
        int from = Math.max(0, f.firstLine);
        int to = data == null ? -1 : Math.min(f.lastLine, data.length - 1);
        if (f.firstLine < 0 || to < from) {
            f.lines = null;
            return;
        }
        int[][] lines = new int[to - from + 1][];
        System.arraycopy(data, from, lines, 0, lines.length);
        f.lines = lines;
    }

    private static GameContext world() {
        return BaseCanvas.app == null || BaseCanvas.app.menuScreen == null ? null
                : BaseCanvas.app.menuScreen.session;
    }
}
