import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The world of the game screen (the "session"): the loaded map, the player and everything placed
 * on the map (NPCs, tokens, figures, markers, shop areas, chests), what is within the player's
 * reach, the camera and the short-lived effects. tick() advances it by one game tick and
 * paint(Graphics) draws it behind the HUD.
 *
 * A map is the text file "/maps/&lt;n&gt;.txt" ('#' lines are comments), one entry a line:
 * size w h | start x y | row &lt;tile characters, one per 32 px&gt; |
 * npc id type x y firstLine lastLine kind baseState facing | area type x y w h |
 * room index x y | figure id style x y firstLine lastLine visible |
 * token id variant x y rangeX rangeY speed animated | marker id x y sprite |
 * door x y w h map toX toY.
 */
public class GameContext {
    /** Side of one ground tile in pixels. */
    static final int TILE = 32;
    /** Size of the view onto the world. */
    static final int VIEW_WIDTH = 240;
    static final int VIEW_HEIGHT = 320;
    /** How far from the player an NPC can be talked to. */
    private static final int NPC_REACH_X = 28;
    private static final int NPC_REACH_Y = 24;
    /** How far from the player a chest can be opened. */
    private static final int CHEST_REACH = 24;
    /** Half the player's width and its height: the player's feet stay this far inside the map. */
    private static final int PLAYER_HALF_WIDTH = 12;
    private static final int PLAYER_HEIGHT = 32;
    /** How long a dying NPC blinks before it leaves the world. */
    private static final long DYING_MILLIS = 1000;

    public Actor player;
    /** The NPC, shop area and unopened chest within the player's reach, or null. */
    public Npc npc;
    public Area area;
    public Room room;
    /** Screen effect: 0 none, 1 shake sideways, 2 shake up and down, 3 both, 4 or more flash. */
    public byte effectMode;
    public int effectTimer;
    /** Offset the effect adds to everything drawn. */
    public int effectX;
    public int effectY;
    /** World position of the view's top left corner. */
    public int cameraX;
    public int cameraY;
    /** 0: the camera follows the player; other modes keep it where the scripts put it. */
    public int viewMode;
    public Vector npcs = new Vector();
    public Vector tokens = new Vector();
    /** Figures (ImageBank). */
    public Vector figures = new Vector();
    public Vector markers = new Vector();
    /** Effect sprites (MenuSprite, screen positions), dropped when finished. */
    public Vector effects = new Vector();
    /** int[] {x, y, dx, dy, color, ticksLeft} in world pixels. */
    public Vector particles = new Vector();
    /** Growing rings, int[] {x, y, radius, color, ticksLeft} in world pixels. */
    public Vector flashes = new Vector();
    /** Rising numbers, int[] {x, y, amount, kind, ticksLeft}; kind 0 HP, 1 MP, 2 gold. */
    public Vector floaters = new Vector();
    /** Shop areas (Area) and chests (Room) of the map. */
    public Vector areas = new Vector();
    public Vector rooms = new Vector();
    /** The loaded map: int[] {number, width, height, startX, startY}. */
    public Object mapHeader;
    /** The ground: byte[][] rows of tile characters. */
    public Object groundRows;
    /** Doors: Vector of int[] {x, y, w, h, map, toX, toY}. */
    public Object doorRects;

    /** Shared sprites by "/other" id; entities get their own copies. */
    private static final Hashtable SPRITES = new Hashtable();
    private final Random random = new Random();
    private int ticks;

    /** A world at its start. */
    public GameContext() {
        reset();
    }

    /**
     * Puts the world at its start: no map, nothing in it, the camera at 0 0 and a fresh level-1
     * player.
     */
    public void reset() {
        clearEntities();
        cameraX = 0;
        cameraY = 0;
        viewMode = 0;
        effectMode = 0;
        effectTimer = 0;
        effectX = 0;
        effectY = 0;
        mapHeader = null;
        groundRows = null;
        doorRects = null;
        player = new Actor(this);
    }

    /**
     * Loads map n from "/maps/&lt;n&gt;.txt" in place of the current one: its ground, NPCs, shop
     * areas, chests (opened ones as recorded in the screen's openedChests), figures, tokens,
     * markers and doors. The player goes to the map's start and the camera onto the player;
     * BaseCanvas.locationIndex becomes n.
     */
    public void loadMap(int n) {
        String path = "/maps/" + n + ".txt";
        Vector lines = readLines(path);
        if (lines == null) {
            throw new IllegalStateException("missing map " + path);
        }
        clearEntities();
        int[] header = {n, VIEW_WIDTH, VIEW_HEIGHT, VIEW_WIDTH / 2, VIEW_HEIGHT / 2};
        Vector rows = new Vector();
        Vector doors = new Vector();
        byte[] opened = openedChests();
        int[][] figureDialogs = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            String key = firstWord(line);
            String rest = line.substring(key.length()).trim();
            if (key.equals("row")) {
                rows.addElement(rest.getBytes());
                continue;
            }
            int[] v = numbers(rest);
            if (key.equals("size") && v.length >= 2) {
                header[1] = v[0];
                header[2] = v[1];
            } else if (key.equals("start") && v.length >= 2) {
                header[3] = v[0];
                header[4] = v[1];
            } else if (key.equals("npc") && v.length >= 9) {
                Npc placed = new Npc((byte) v[0], (byte) v[1], (short) v[2], (short) v[3], (short) v[4],
                        (short) v[5], (byte) v[6], (byte) v[7]);
                placed.setFacing((byte) v[8]);
                npcs.addElement(placed);
                if (placed.kind >= 2 && placed.kind <= 7 && director() != null) {
                    director().register(placed);
                }
            } else if (key.equals("area") && v.length >= 5) {
                areas.addElement(new Area(v[0], v[1], v[2], v[3], v[4]));
            } else if (key.equals("room") && v.length >= 3) {
                Room r = new Room(v[0], v[1], v[2]);
                if (opened != null && r.index < opened.length && opened[r.index] != 0) {
                    r.opened = true;
                    r.sprite.setFrame(r.frame + 1);
                }
                rooms.addElement(r);
            } else if (key.equals("figure") && v.length >= 7) {
                ImageBank f = new ImageBank((byte) v[0], (byte) v[1], (short) v[2], (short) v[3],
                        (short) v[4], (short) v[5]);
                Spawner.setupFigure(f);
                if (figureDialogs == null) {
                    figureDialogs = Fonts.getInstance().loadTexts("bin/dialo");
                }
                Spawner.attachDialogs(f, figureDialogs);
                f.visible = v[6] != 0;
                figures.addElement(f);
            } else if (key.equals("token") && v.length >= 8) {
                Token t = new Token((byte) v[0], (byte) v[1], (short) v[2], (short) v[3],
                        (short) v[4], (short) v[5], (byte) v[6], (byte) v[7]);
                tokens.addElement(t);
                if (director() != null) {
                    director().register(t);
                }
            } else if (key.equals("marker") && v.length >= 4) {
                markers.addElement(new Marker((byte) v[0], (short) v[1], (short) v[2], v[3]));
            } else if (key.equals("door") && v.length >= 7) {
                doors.addElement(v);
            } else {
                throw new IllegalArgumentException(path + ": bad entry: " + line);
            }
        }
        byte[][] ground = new byte[rows.size()][];
        rows.copyInto(ground);
        mapHeader = header;
        groundRows = ground;
        doorRects = doors;
        BaseCanvas.locationIndex = n;
        player.moveTo(header[3], header[4]);
        int[] c = centerOn(player.posX, player.posY);
        cameraX = c[0];
        cameraY = c[1];
    }

    /**
     * One game tick: carries out the player's action, moves the NPCs and tokens registered with
     * the director (only while the screen is in free play, state 0), ages NPC talks and dying
     * NPCs, finds what is within reach, takes a door the player stepped into, advances the
     * effects and places the camera with updateView(viewMode).
     */
    public void tick() {
        ticks++;
        stepPlayer();
        if (freePlay()) {
            moveRegistered();
        }
        updateNpcs();
        findReach();
        updateEffects();
        updateView(viewMode);
        if (freePlay()) {
            takeDoor();
        }
    }

    /** Mode 0 centres the camera on the player; any other mode only keeps it inside the map. */
    public void updateView(int mode) {
        if (mode == 0 && player != null) {
            int[] c = centerOn(player.posX, player.posY);
            cameraX = c[0];
            cameraY = c[1];
        } else {
            cameraX = clamp(cameraX, mapWidth() - VIEW_WIDTH);
            cameraY = clamp(cameraY, mapHeight() - VIEW_HEIGHT);
        }
    }

    /**
     * The camera position {x, y} that puts world point (x, y) in the middle of the view, kept
     * inside the map.
     */
    public int[] centerOn(int x, int y) {
        return new int[] {clamp(x - VIEW_WIDTH / 2, mapWidth() - VIEW_WIDTH),
                clamp(y - VIEW_HEIGHT / 2, mapHeight() - VIEW_HEIGHT)};
    }

    /**
     * Starts action for the actor as if its key were held: walk 1/15/25/26, attack 9, skills
     * 10-12 (tick() carries it out).
     */
    public void holdAction(byte action, Actor a) {
        a.action = action;
        a.heldAction = action;
    }

    /** Sets the actor's action and shows its animation (idle for 0) once. */
    public void setAnimation(byte action, Actor a) {
        a.action = action;
        a.play(action);
        a.sprite.setLoops(0);
    }

    /** Whether rectangle 1 (x, y, width, height) and rectangle 2 overlap. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2,
            int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Draws the world at its position minus the camera, shifted by the effect offset: ground,
     * shop areas, chests, markers, then figures, tokens, NPCs and the player from back to front,
     * then effects, rings, particles and rising numbers. Sprites in view advance one frame.
     */
    public void paint(Graphics g) {
        int ox = effectX - cameraX;
        int oy = effectY - cameraY;
        g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        paintGround(g, ox, oy);
        for (int i = 0; i < areas.size(); i++) {
            Area a = (Area) areas.elementAt(i);
            if (a.status != -3) {
                g.setColor(0xB89A70);
                g.fillRect(a.x + ox, a.y + oy, a.width, a.height);
                g.setColor(0x6B4E2E);
                g.drawRect(a.x + ox, a.y + oy, a.width - 1, a.height - 1);
                drawSprite(g, a.sprite, a.x + a.width / 2, a.y, ox, oy, true);
            }
        }
        for (int i = 0; i < rooms.size(); i++) {
            Room r = (Room) rooms.elementAt(i);
            drawSprite(g, r.sprite, r.posX, r.posY, ox, oy, true);
        }
        for (int i = 0; i < markers.size(); i++) {
            Marker m = (Marker) markers.elementAt(i);
            drawSprite(g, m.sprite, m.posX, m.posY, ox, oy, true);
        }
        paintActors(g, ox, oy);
        for (int i = 0; i < effects.size(); i++) {
            MenuSprite s = (MenuSprite) effects.elementAt(i);
            if (!s.isFinished()) {
                s.paint(g);
                s.update();
            }
        }
        for (int i = 0; i < flashes.size(); i++) {
            int[] f = (int[]) flashes.elementAt(i);
            g.setColor(f[3]);
            g.drawArc(f[0] - f[2] + ox, f[1] - f[2] + oy, f[2] * 2, f[2] * 2, 0, 360);
        }
        for (int i = 0; i < particles.size(); i++) {
            int[] p = (int[]) particles.elementAt(i);
            g.setColor(p[4]);
            g.fillRect(p[0] + ox, p[1] + oy, 2, 2);
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        for (int i = 0; i < floaters.size(); i++) {
            int[] f = (int[]) floaters.elementAt(i);
            String s = "+" + f[2];
            int x = f[0] + ox;
            int y = f[1] + oy;
            g.setColor(0x000000);
            g.drawString(s, x + 1, y + 1, Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(f[3] == 0 ? 0x60F060 : f[3] == 1 ? 0x60A0FF : 0xFFE040);
            g.drawString(s, x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (effectMode >= 4 && effectTimer > 0 && effectTimer % 2 == 1) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        }
    }

    // ---------------------------------------------------------------- shared helpers

    /** A sprite of its own made from "/other" sprite id, which is loaded once. */
    static MenuSprite sprite(int id) {
        Integer key = Integer.valueOf(id);
        MenuSprite shared = (MenuSprite) SPRITES.get(key);
        if (shared == null) {
            shared = BaseCanvas.loadSprite("/other", id);
            SPRITES.put(key, shared);
        }
        return new MenuSprite(shared);
    }

    /** The non-comment lines of a text file, trimmed, or null when it is missing. */
    static Vector readLines(String path) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        String content;
        try {
            content = Fonts.readResource("/" + name);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path + ": " + e);
        }
        if (content == null) {
            return null;
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < content.length()) {
            int end = content.indexOf('\n', start);
            if (end < 0) {
                end = content.length();
            }
            String line = content.substring(start, end).trim();
            start = end + 1;
            if (line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
        }
        return lines;
    }

    /** A table file as numbers, one row a non-comment line; a missing file fails. */
    static int[][] readTable(String path) {
        Vector lines = readLines(path);
        if (lines == null) {
            throw new IllegalStateException("missing table " + path);
        }
        int[][] rows = new int[lines.size()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = numbers((String) lines.elementAt(i));
        }
        return rows;
    }

    /** Entry i of a table row, or fallback when the row is shorter. */
    static int cell(int[] row, int i, int fallback) {
        return i < row.length ? row[i] : fallback;
    }

    /** Width and height of the loaded map (the view's size without a map). */
    int mapWidth() {
        return mapHeader instanceof int[] ? ((int[]) mapHeader)[1] : VIEW_WIDTH;
    }

    int mapHeight() {
        return mapHeader instanceof int[] ? ((int[]) mapHeader)[2] : VIEW_HEIGHT;
    }

    /** Whether the world is in free play (the screen in state 0), when it moves by itself. */
    static boolean freePlay() {
        return BaseCanvas.app == null || BaseCanvas.app.menuScreen == null
                || BaseCanvas.app.menuScreen.state == 0;
    }

    /** Random number 0 .. n-1. */
    int random(int n) {
        return (random.nextInt() & 0x7FFFFFFF) % n;
    }

    // ---------------------------------------------------------------- tick parts

    private void stepPlayer() {
        Actor p = player;
        int a = p.action;
        if (Actor.isWalk(a)) {
            // a locked player takes no steps of its own; scripted walks still go on
            if (p.heldAction == -1 || p.locked && freePlay()) {
                setAnimation((byte) 0, p);
                return;
            }
            if (a == 1) {
                p.setFacing(Layout.LEFT);
                p.posX -= Layout.WALK_STEP;
            } else if (a == 15) {
                p.setFacing(Layout.RIGHT);
                p.posX += Layout.WALK_STEP;
            } else if (a == 25) {
                p.posY -= Layout.WALK_STEP;
            } else {
                p.posY += Layout.WALK_STEP;
            }
            p.posX = Math.max(PLAYER_HALF_WIDTH, Math.min(mapWidth() - PLAYER_HALF_WIDTH, p.posX));
            p.posY = Math.max(PLAYER_HEIGHT, Math.min(mapHeight() - 1, p.posY));
            if (p.shownAction != a || p.sprite.isFinished()) {
                p.play(a);
            }
        } else if (a >= 9 && a <= 12) {
            if (p.shownAction != a) {
                startAction(p, a);
            } else if (p.sprite.isFinished()) {
                setAnimation((byte) 0, p);
            }
        } else if (a == 0 && p.shownAction != 0) {
            p.play(0);
        }
    }

    /** Starts an attack (a swing of dust) or a skill (its MP cost and a ring). */
    private void startAction(Actor p, int a) {
        p.play(a);
        int front = p.facing == Layout.RIGHT ? 16 : -16;
        if (a == 9) {
            for (int i = 0; i < 6; i++) {
                particles.addElement(new int[] {p.posX + front, p.posY - 16,
                        front / 8 + random(3) - 1, random(5) - 2, 0xF0E0B0, 6 + random(4)});
            }
        } else {
            p.mp = Math.max(0, p.mp - Actor.skillCost(a));
            int color = a == 10 ? 0xFF8040 : a == 11 ? 0x60C0FF : 0xFFFF80;
            flashes.addElement(new int[] {p.posX, p.posY - 16, 8, color, 8 + (a - 10) * 4});
        }
    }

    private void moveRegistered() {
        Director d = director();
        if (d == null) {
            return;
        }
        for (int i = d.npcs.size() - 1; i >= 0; i--) {
            Npc n = (Npc) d.npcs.elementAt(i);
            if (!npcs.contains(n)) {
                d.npcs.removeElementAt(i);
            } else {
                n.move(this);
            }
        }
        for (int i = d.tokens.size() - 1; i >= 0; i--) {
            Token t = (Token) d.tokens.elementAt(i);
            if (!tokens.contains(t)) {
                d.tokens.removeElementAt(i);
            } else {
                t.move(this);
            }
        }
    }

    /**
     * Dying NPCs leave after a while. A talk just opened (mood -2) is counted and held (mood -1)
     * until the player walks away; a stopped NPC waits out its timer, or the player leaving (at
     * once when finished). With the alert off, alerted NPCs calm down.
     */
    private void updateNpcs() {
        boolean alert = BaseCanvas.app != null && BaseCanvas.app.menuScreen != null
                && BaseCanvas.app.menuScreen.alertMode;
        long now = System.currentTimeMillis();
        for (int i = npcs.size() - 1; i >= 0; i--) {
            Npc n = (Npc) npcs.elementAt(i);
            if (n.dying) {
                if (now - n.dyingSince > DYING_MILLIS) {
                    npcs.removeElementAt(i);
                    if (npc == n) {
                        npc = null;
                    }
                }
                continue;
            }
            boolean near = inReach(n);
            if (n.mood == -2) {
                n.talkCount++;
                n.mood = -1;
            } else if (n.mood == -1 && !near) {
                n.mood = 0;
            }
            if (!n.moving) {
                if (n.timer > 0) {
                    n.timer--;
                    if (n.timer == 0) {
                        n.moving = true;
                    }
                } else if (n.finished || !near) {
                    n.moving = true;
                }
            }
            if (n.behavior == 6) {
                if (!alert) {
                    n.alertIcon = null;
                    n.setBehavior((byte) 0);
                } else {
                    n.setFacing(player.posX > n.posX ? Layout.RIGHT : Layout.LEFT);
                }
            }
        }
    }

    private boolean inReach(Npc n) {
        return Math.abs(n.posX - player.posX) <= NPC_REACH_X
                && Math.abs(n.posY - player.posY) <= NPC_REACH_Y;
    }

    /** Sets npc (the nearest), area (status 0 or more, player inside) and room (unopened, near). */
    private void findReach() {
        Npc nearest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < npcs.size(); i++) {
            Npc n = (Npc) npcs.elementAt(i);
            if (!n.dying && inReach(n)) {
                int d = Math.abs(n.posX - player.posX) + Math.abs(n.posY - player.posY);
                if (d < best) {
                    best = d;
                    nearest = n;
                }
            }
        }
        npc = nearest;
        area = null;
        for (int i = 0; i < areas.size(); i++) {
            Area a = (Area) areas.elementAt(i);
            boolean inside = player.posX >= a.x && player.posX < a.x + a.width && player.posY >= a.y
                    && player.posY < a.y + a.height;
            if (!inside) {
                // left (-1) or still marked as talking (-2): ready again once the player is out
                if (a.status == -1 || a.status == -2) {
                    a.status = 0;
                }
            } else if (a.status >= 0 && area == null) {
                area = a;
            }
        }
        room = null;
        for (int i = 0; i < rooms.size(); i++) {
            Room r = (Room) rooms.elementAt(i);
            if (!r.opened && Math.abs(r.posX - player.posX) <= CHEST_REACH
                    && Math.abs(r.posY - player.posY) <= CHEST_REACH) {
                room = r;
                break;
            }
        }
    }

    private void updateEffects() {
        if (effectMode != 0 && effectTimer > 0) {
            int amount = (ticks & 1) == 0 ? 3 : -3;
            effectX = effectMode == 1 || effectMode == 3 ? amount : 0;
            effectY = effectMode == 2 || effectMode == 3 ? amount : 0;
        }
        for (int i = effects.size() - 1; i >= 0; i--) {
            if (((MenuSprite) effects.elementAt(i)).isFinished()) {
                effects.removeElementAt(i);
            }
        }
        for (int i = flashes.size() - 1; i >= 0; i--) {
            int[] f = (int[]) flashes.elementAt(i);
            f[2] += 4;
            if (--f[4] <= 0) {
                flashes.removeElementAt(i);
            }
        }
        for (int i = particles.size() - 1; i >= 0; i--) {
            int[] p = (int[]) particles.elementAt(i);
            p[0] += p[2];
            p[1] += p[3];
            if (--p[5] <= 0) {
                particles.removeElementAt(i);
            }
        }
        for (int i = floaters.size() - 1; i >= 0; i--) {
            int[] f = (int[]) floaters.elementAt(i);
            f[1]--;
            if (--f[4] <= 0) {
                floaters.removeElementAt(i);
            }
        }
    }

    /** A door the player stands in sends the screen to its map (kind 3 switch into state 104). */
    private void takeDoor() {
        if (!(doorRects instanceof Vector) || BaseCanvas.app == null || director() == null) {
            return;
        }
        Vector doors = (Vector) doorRects;
        for (int i = 0; i < doors.size(); i++) {
            int[] d = (int[]) doors.elementAt(i);
            if (player.posX >= d[0] && player.posX < d[0] + d[2] && player.posY >= d[1]
                    && player.posY < d[1] + d[3]) {
                MenuScreen screen = BaseCanvas.app.menuScreen;
                screen.warpMap = d[4];
                screen.warpX = d[5];
                screen.warpY = d[6];
                director().switchTo(screen, (byte) 3, (byte) 104);
                return;
            }
        }
    }

    // ---------------------------------------------------------------- paint parts

    private void paintGround(Graphics g, int ox, int oy) {
        g.setColor(0x101010);
        g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        byte[][] ground = groundRows instanceof byte[][] ? (byte[][]) groundRows : null;
        int columns = (mapWidth() + TILE - 1) / TILE;
        int rowsCount = (mapHeight() + TILE - 1) / TILE;
        int firstColumn = Math.max(0, -ox / TILE);
        int firstRow = Math.max(0, -oy / TILE);
        for (int r = firstRow; r < rowsCount && r * TILE + oy < VIEW_HEIGHT; r++) {
            for (int c = firstColumn; c < columns && c * TILE + ox < VIEW_WIDTH; c++) {
                byte tile = '.';
                if (ground != null && r < ground.length && c < ground[r].length) {
                    tile = ground[r][c];
                }
                paintTile(g, tile, c * TILE + ox, r * TILE + oy, ((r + c) & 1) == 0);
            }
        }
    }

    private static void paintTile(Graphics g, byte tile, int x, int y, boolean even) {
        switch (tile) {
            case ':': // path
                g.setColor(even ? 0xC8A86A : 0xC0A064);
                break;
            case 'T': // tree
                g.setColor(0x3F7A34);
                break;
            case 'W': // water
                g.setColor(even ? 0x3A6EC8 : 0x3466BE);
                break;
            case 'H': // house wall
                g.setColor(0x8A5A3A);
                break;
            case 'R': // roof
                g.setColor(0xA8402E);
                break;
            case 'F': // floor
                g.setColor(even ? 0xB89A70 : 0xAE906A);
                break;
            case 'S': // stone
                g.setColor(even ? 0x8A8A8A : 0x808080);
                break;
            default: // grass
                g.setColor(even ? 0x5DA04A : 0x56974A);
                break;
        }
        g.fillRect(x, y, TILE, TILE);
    }

    /** Figures, tokens, NPCs and the player, the ones further up the map first. */
    private void paintActors(Graphics g, int ox, int oy) {
        Vector order = new Vector();
        Vector depth = new Vector();
        for (int i = 0; i < figures.size(); i++) {
            ImageBank f = (ImageBank) figures.elementAt(i);
            if (f.visible) {
                insert(order, depth, f, f.posY);
            }
        }
        for (int i = 0; i < tokens.size(); i++) {
            Token t = (Token) tokens.elementAt(i);
            if (t.visible) {
                insert(order, depth, t, t.posY);
            }
        }
        for (int i = 0; i < npcs.size(); i++) {
            Npc n = (Npc) npcs.elementAt(i);
            insert(order, depth, n, n.posY);
        }
        insert(order, depth, player, player.posY);
        for (int i = 0; i < order.size(); i++) {
            Object o = order.elementAt(i);
            if (o == player) {
                if (player.visible) {
                    player.sprite.setPosition(player.posX + ox, player.posY + oy);
                    player.sprite.paint(g);
                }
                // The player's animation runs even unseen, so its actions end.
                player.sprite.update();
            } else if (o instanceof Npc) {
                Npc n = (Npc) o;
                boolean blinkOff = n.dying && (ticks & 2) != 0;
                drawSprite(g, n.sprite, n.posX, n.posY, ox, oy, !blinkOff);
                if (n.behavior == 6 && n.alertIcon != null) {
                    drawSprite(g, n.alertIcon, n.posX, n.posY - 34, ox, oy, true);
                }
            } else if (o instanceof Token) {
                Token t = (Token) o;
                drawSprite(g, t.sprite, t.posX, t.posY, ox, oy, true);
            } else {
                ImageBank f = (ImageBank) o;
                drawSprite(g, f.sprite, f.posX, f.posY, ox, oy, true);
                paintFigureLine(g, f, ox, oy);
            }
        }
    }

    private static void insert(Vector order, Vector depth, Object o, int y) {
        int at = depth.size();
        while (at > 0 && ((Integer) depth.elementAt(at - 1)).intValue() > y) {
            at--;
        }
        order.insertElementAt(o, at);
        depth.insertElementAt(Integer.valueOf(y), at);
    }

    /** A figure the player stands beside says its dialog lines in turn above its head. */
    private void paintFigureLine(Graphics g, ImageBank f, int ox, int oy) {
        if (f.lines == null || f.lines.length == 0 || Math.abs(f.posX - player.posX) > 40
                || Math.abs(f.posY - player.posY) > 40) {
            return;
        }
        int[] line = f.lines[(ticks / 60) % f.lines.length];
        Fonts.getInstance().drawString(g, line, f.posX + ox, f.posY + oy - 36,
                BaseCanvas.TEXT_COLOR, 0x303946, Graphics.HCENTER | Graphics.BOTTOM, 1);
    }

    /**
     * Draws a sprite with its reference point at world (x, y) (when shown) and advances it when it
     * is in view; scripts advance sprites out of view themselves.
     */
    private void drawSprite(Graphics g, MenuSprite s, int x, int y, int ox, int oy, boolean shown) {
        if (s == null) {
            return;
        }
        s.setPosition(x + ox, y + oy);
        if (shown) {
            s.paint(g);
        }
        if (intersects(x - 100, y - 200, 200, 200, cameraX, cameraY, VIEW_WIDTH, VIEW_HEIGHT)) {
            s.update();
        }
    }

    // ---------------------------------------------------------------- small helpers

    private void clearEntities() {
        npcs.removeAllElements();
        tokens.removeAllElements();
        figures.removeAllElements();
        markers.removeAllElements();
        effects.removeAllElements();
        particles.removeAllElements();
        flashes.removeAllElements();
        floaters.removeAllElements();
        areas.removeAllElements();
        rooms.removeAllElements();
        npc = null;
        area = null;
        room = null;
        if (director() != null) {
            director().clear();
        }
    }

    private static Director director() {
        return BaseCanvas.app == null ? null : BaseCanvas.app.director;
    }

    private static byte[] openedChests() {
        return BaseCanvas.app == null || BaseCanvas.app.menuScreen == null ? null
                : BaseCanvas.app.menuScreen.openedChests;
    }

    private static int clamp(int value, int max) {
        if (value > max) {
            value = max;
        }
        return value < 0 ? 0 : value;
    }

    private static String firstWord(String line) {
        int i = 0;
        while (i < line.length() && line.charAt(i) > ' ') {
            i++;
        }
        return line.substring(0, i);
    }

    /** The whitespace-separated integers of a text. */
    static int[] numbers(String text) {
        Vector values = new Vector();
        int i = 0;
        int n = text.length();
        while (i < n) {
            while (i < n && text.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            while (i < n && text.charAt(i) > ' ') {
                i++;
            }
            if (i > start) {
                values.addElement(Integer.valueOf(Integer.parseInt(text.substring(start, i))));
            }
        }
        int[] result = new int[values.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = ((Integer) values.elementAt(k)).intValue();
        }
        return result;
    }
}
