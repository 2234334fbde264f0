import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The base of the game screen: the game loop (a thread ticking about every 50 ms), key and touch
 * input, the state change protocol, the state fields the screen keeps, text layout into pages,
 * resource loading and the drawing helpers for panels, numbers, item grids and text. The
 * screen (MenuScreen) fills in the hooks. The layout assumes a 240 x 320 screen.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;
    /** Milliseconds one tick of the game loop takes at least. */
    private static final int TICK_MS = 50;
    /** app.phase counts the first PHASE_END ticks of the program, then stays there. */
    private static final int PHASE_END = 200;
    /** Paint calls a scrolling description stands still before it starts to move. */
    private static final int SCROLL_HOLD = 20;
    /** Pixels a scrolling description moves per paint call. */
    private static final int SCROLL_SPEED = 2;
    /** Colours of text and its shadow, as drawTextBlock and drawScrollingText draw them. */
    protected static final int TEXT_COLOR = 0xFDFEF9;
    protected static final int TEXT_SHADOW = 0x9A6845;
    /** drawItemGrid cuts its icons from app.images[14] in ICON_SIZE square cells, GRID_COLUMNS a row. */
    private static final int ICON_SIZE = 20;
    private static final int GRID_COLUMNS = 5;

    /** The program (the MIDlet) that owns the shared images, sound and screens. */
    public static GameMIDlet app;
    /** The Graphics of the paint call in progress. */
    public static Graphics graphics;
    /** The main story mission. */
    public static MenuItem mainMission;
    /** The UI text table ("/bin/texts"). */
    public static int[][] texts;
    /** Number of the map the player is on (its location on the world map). */
    public static int locationIndex;
    /** Shared panel pieces from "/other" (100 and 95), loaded once by the screen. */
    public static MenuSprite cornerSprite;
    public static MenuSprite frameSprite;
    /** The alert icon ("/other" 99) that NPC alert icons are copied from. */
    public static MenuSprite alertSpriteData;

    /** Current state of the screen, and the state it came from in the last changeState. */
    public byte state = -1;
    public byte previousState = -1;
    public byte chosenOption;
    public byte currentChapter;
    public byte warpMode;
    public byte warpOption;
    public byte warpFlag;
    public byte warpStyle;
    public byte pause;

    /** Key to handle this tick (-99 = none). */
    public int keyCode = -99;
    /** Key a script presses for the player (-99 = none). */
    public int simulatedKey = -99;
    /** Key held since its press (-99 = none, cleared on release). */
    public int heldKey = -99;
    public int defaultKey;
    /** Position of the last tap, -1 once handled. */
    public int touchX = -1;
    public int touchY = -1;
    public int selection;
    public int lastSelection;
    public int index;
    public int page;
    public int subState;
    public int delay;
    /** Offset in pixels of a scrolling description inside its strip, and the paints since it was set. */
    public int descriptionX;
    public int descriptionScroll;
    /** Top-left corner of the panel placed by centerPanel. */
    public int boxX;
    public int boxY;
    public int fadeStep;
    public int frameCount;
    public int turnCount;
    public int killCount;
    public int stepCount;
    public int floor;
    public int area;
    public int questStage;
    public int eventStage;
    public int score;
    public int commandIndex;
    public int noticeFlag;
    public int frame;
    public int step;
    public int warpMap;
    public int warpX;
    public int warpY;
    public int wait;
    public int ticks;

    /** Texts laid out into lines: textLines[i] is text i as wrapped lines. */
    public int[][][] textLines;
    public int[] descriptionText;
    public int[] message;
    public int[] loadedResources;
    public int[] previousResources;
    public Vector enemies = new Vector();
    public Vector projectiles = new Vector();
    public Vector effects = new Vector();
    public Vector drops = new Vector();
    public Vector popups = new Vector();
    public Vector triggers = new Vector();
    /** One flag per chest: 1 once opened. */
    public byte[] openedChests = new byte[64];
    public boolean alertMode;

    private volatile Thread loop;
    /** A key release that came before its press was handled; applied after the next update. */
    private boolean releaseDeferred;
    private final Object inputLock = new Object();
    private int[] shadeRow;

    // ---------------------------------------------------------------- hooks the screen fills

    /** Draws the screen into BaseCanvas.graphics. */
    public abstract void paint();

    /** Advances the screen by one tick. */
    public abstract void update();

    /** Acts on keyCode. */
    public abstract void handleInput();

    /** Acts on a tap at touchX, touchY. */
    public abstract void handleTouch();

    /** Called when a key is released. */
    public abstract void selectDefaultKey();

    /** Prepares the fields of a state being entered. */
    public abstract void enterState(byte newState);

    /** Loads what a state needs and makes it the current state. */
    public abstract void loadStateResources(byte newState);

    /** Drops what the previous state loaded and the current one does not use. */
    public abstract void releaseStateResources();

    /** Unloads the screen before a world is loaded. */
    public abstract void reset();

    // ---------------------------------------------------------------- states and the loop

    /** Leaves state from for state to: enter, load (sets state), then release what is unused. */
    public void changeState(byte from, byte to) {
        previousState = from;
        enterState(to);
        loadStateResources(to);
        releaseStateResources();
    }

    /** Starts the game loop thread unless it is running. */
    public void start() {
        if (loop == null) {
            Thread t = new Thread(this, "game-loop");
            loop = t;
            t.start();
        }
    }

    /** Stops the game loop; it ends after the tick in progress. */
    public void stop() {
        loop = null;
    }

    /**
     * The game loop: each tick handles a tap, the key, advances the game and the phase counter,
     * then paints. An error in one tick is reported and the loop goes on.
     */
    public void run() {
        Thread self = Thread.currentThread();
        while (loop == self) {
            long started = System.currentTimeMillis();
            try {
                synchronized (inputLock) {
                    handleTouch();
                    handleInput();
                    update();
                    if (releaseDeferred) {
                        releaseDeferred = false;
                        selectDefaultKey();
                    }
                }
                if (app != null) {
                    if (app.phase < PHASE_END) {
                        app.phase++;
                    }
                }
                repaint();
                serviceRepaints();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            long rest = TICK_MS - (System.currentTimeMillis() - started);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void keyPressed(int code) {
        synchronized (inputLock) {
            keyCode = code;
            heldKey = code;
            releaseDeferred = false;
        }
    }

    protected void keyReleased(int code) {
        synchronized (inputLock) {
            if (keyCode == code) {
                // pressed and released within one tick: let the press act first
                releaseDeferred = true;
            } else {
                selectDefaultKey();
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (inputLock) {
            touchX = x;
            touchY = y;
        }
    }

    protected void paint(Graphics g) {
        graphics = g;
        paint();
    }

    // ---------------------------------------------------------------- resources

    /** Loads sprite id of a pack: "&lt;pack&gt;/&lt;id&gt;.png" with descriptor "&lt;pack&gt;/&lt;id&gt;.txt". */
    public static MenuSprite loadSprite(String pack, int id) {
        return MenuSprite.load(pack, id);
    }

    /**
     * For each id in ids (negative ids skipped) whose slot target[id] is empty, loads
     * "/&lt;folder&gt;/&lt;id&gt;.png" into it. An image that cannot be read stays null.
     */
    public void loadImages(Image[] target, int[] ids, String folder) {
        if (target == null || ids == null) {
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            if (id < 0 || id >= target.length || target[id] != null) {
                continue;
            }
            String path = "/" + folder + "/" + id + ".png";
            try {
                target[id] = Image.createImage(path);
            } catch (IOException e) {
                System.err.println("BaseCanvas: cannot load " + path + ": " + e);
            }
        }
    }

    // ---------------------------------------------------------------- text pages

    /** Makes room for n texts in textLines (all empty). */
    public void allocateLines(int n) {
        textLines = new int[n][][];
    }

    /** Lays text out as textLines[line], wrapped to width minus a 5 px margin on each side. */
    public void showText(int[] text, int line, int width) {
        textLines[line] = Fonts.getInstance().wrap(text, width - 10);
    }

    // ---------------------------------------------------------------- drawing helpers

    /** Places a width x height panel in the middle of the screen: sets boxX and boxY. */
    public void centerPanel(int width, int height) {
        boxX = (SCREEN_WIDTH - width) / 2;
        boxY = (SCREEN_HEIGHT - height) / 2;
    }

    /** centerPanel(width, height), then drawFrame at boxX, boxY with the same look. */
    public void drawCenteredFrame(int width, int height, int fillTransparency, int fill,
            int borderTransparency, int border, Image corner) {
        centerPanel(width, height);
        drawFrame(boxX, boxY, width, height, fillTransparency, fill, borderTransparency, border, corner);
    }

    /**
     * A panel on BaseCanvas.graphics: a box filled with fill (0xRRGGBB) inside a one pixel border
     * of colour border. fillTransparency and borderTransparency run from 0 solid to 255 invisible.
     * A corner image, when given, is drawn in the four corners (mirrored and turned to fit).
     * The box becomes the current one (boxX, boxY), so text drawn after it lands inside.
     */
    public void drawFrame(int x, int y, int width, int height, int fillTransparency, int fill,
            int borderTransparency, int border, Image corner) {
        boxX = x;
        boxY = y;
        if (width <= 0 || height <= 0) {
            return;
        }
        Graphics g = graphics;
        fillBox(g, x, y, width, height, fillTransparency, fill);
        fillBox(g, x, y, width, 1, borderTransparency, border);
        fillBox(g, x, y + height - 1, width, 1, borderTransparency, border);
        if (height > 2) {
            fillBox(g, x, y + 1, 1, height - 2, borderTransparency, border);
            fillBox(g, x + width - 1, y + 1, 1, height - 2, borderTransparency, border);
        }
        if (corner != null) {
            int cw = corner.getWidth();
            int ch = corner.getHeight();
            if (width >= 2 * cw && height >= 2 * ch) {
                int anchor = Graphics.TOP | Graphics.LEFT;
                g.drawRegion(corner, 0, 0, cw, ch, Sprite.TRANS_NONE, x, y, anchor);
                g.drawRegion(corner, 0, 0, cw, ch, Sprite.TRANS_MIRROR, x + width - cw, y, anchor);
                g.drawRegion(corner, 0, 0, cw, ch, Sprite.TRANS_MIRROR_ROT180, x, y + height - ch,
                        anchor);
                g.drawRegion(corner, 0, 0, cw, ch, Sprite.TRANS_ROT180, x + width - cw,
                        y + height - ch, anchor);
            }
        }
    }

    /**
     * Draws value with a digit strip (ten equal cells, 0 to 9) starting at x; the anchor's
     * vertical part places y (TOP, VCENTER, BOTTOM). Returns the number of digits drawn.
     */
    public int drawNumberLeft(Graphics g, Image digits, int value, int x, int y, int anchor) {
        int[] d = toDigits(value);
        int cellWidth = digits.getWidth() / 10;
        int cellHeight = digits.getHeight();
        int top = alignTop(y, cellHeight, anchor);
        for (int i = 0; i < d.length; i++) {
            drawImageRegion(g, digits, d[i] * cellWidth, 0, cellWidth, cellHeight, Sprite.TRANS_NONE,
                    x + i * cellWidth, top, Graphics.TOP | Graphics.LEFT);
        }
        return d.length;
    }

    /** Like drawNumberLeft, but the number ends at x. */
    public void drawNumberRight(Graphics g, Image digits, int value, int x, int y, int anchor) {
        int count = toDigits(value).length;
        drawNumberLeft(g, digits, value, x - count * (digits.getWidth() / 10), y, anchor);
    }

    /**
     * One page of an item grid: 5 columns of Card icons (from app.images[14], 20 x 20 cells
     * picked by Card.iconIndex), rows rowStep apart and columns columnStep apart, showing cards
     * page * perPage .. + perPage - 1. (x, y) and anchor place the grid; drawing is clipped to
     * clipX, clipY, clipWidth, clipHeight. In mode 0 the cards are shop stock and show no count;
     * in other modes each card's quantity is drawn at its cell's lower right when digits is
     * given. The cursor image marks cell index (its top-left at the cell centre).
     */
    public void drawItemGrid(Graphics g, Vector cards, int x, int y, int index, int page,
            int anchor, int clipX, int clipY, int clipWidth, int clipHeight, int mode, int perPage,
            int rowStep, Image cursor, int columnStep, Image digits) {
        if (cards == null || perPage <= 0) {
            return;
        }
        int rows = (perPage + GRID_COLUMNS - 1) / GRID_COLUMNS;
        int gridWidth = (GRID_COLUMNS - 1) * columnStep + ICON_SIZE;
        int gridHeight = (rows - 1) * rowStep + ICON_SIZE;
        int left = alignLeft(x, gridWidth, anchor);
        int top = alignTop(y, gridHeight, anchor);
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
        Image icons = app.images[14];
        int first = page * perPage;
        for (int cell = 0; cell < perPage && first + cell < cards.size(); cell++) {
            Card card = (Card) cards.elementAt(first + cell);
            int cx = left + (cell % GRID_COLUMNS) * columnStep;
            int cy = top + (cell / GRID_COLUMNS) * rowStep;
            drawImageRegion(g, icons, ICON_SIZE * Card.iconIndex[card.id], 0, ICON_SIZE, ICON_SIZE,
                    Sprite.TRANS_NONE, cx, cy, Graphics.TOP | Graphics.LEFT);
            if (mode != 0 && digits != null) {
                drawNumberRight(g, digits, card.quantity, cx + ICON_SIZE, cy + ICON_SIZE,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (cursor != null && index >= 0 && index < perPage && first + index < cards.size()) {
            int cx = left + (index % GRID_COLUMNS) * columnStep;
            int cy = top + (index / GRID_COLUMNS) * rowStep;
            g.drawImage(cursor, cx + ICON_SIZE / 2, cy + ICON_SIZE / 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * One line of text in a strip width x height whose right end is x (the anchor's vertical
     * part places y; its horizontal part aligns a text that fits). A text wider than the strip
     * scrolls as a marquee: it holds a moment, moves left by descriptionX, and re-enters from
     * the right once it is gone. Each call is one step; descriptionScroll counts the steps since
     * the text was set (a fresh text, descriptionScroll 0, starts at its first character).
     */
    public void drawScrollingText(Graphics g, int[] text, int x, int y, int anchor, int width,
            int height) {
        if (text == null || width <= 0 || height <= 0) {
            return;
        }
        Fonts fonts = Fonts.getInstance();
        int textWidth = fonts.measure(text);
        int left = x - width;
        int top = alignTop(y, height, anchor);
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.clipRect(left, top, width, height);
        int textX;
        if (textWidth <= width) {
            if ((anchor & Graphics.HCENTER) != 0) {
                textX = left + (width - textWidth) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                textX = x - textWidth;
            } else {
                textX = left;
            }
        } else {
            if (descriptionScroll == 0 && descriptionX < 0) {
                descriptionX = 0;
            }
            descriptionScroll++;
            if (descriptionScroll > SCROLL_HOLD) {
                descriptionX -= SCROLL_SPEED;
            }
            if (descriptionX + textWidth < 0) {
                descriptionX = width;
            }
            textX = left + descriptionX;
        }
        fonts.drawString(g, text, textX, top + 1, TEXT_COLOR, TEXT_SHADOW,
                Graphics.TOP | Graphics.LEFT, 1);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /** Covers a width x height area in the middle of the screen with the colour argb (0xAARRGGBB). */
    public void fillShade(int width, int height, int argb) {
        fillArgb(graphics, (SCREEN_WIDTH - width) / 2, (SCREEN_HEIGHT - height) / 2, width, height,
                argb);
    }

    /**
     * Graphics.drawRegion with the same arguments, except that an empty region (width or height
     * 0 or less) draws nothing and a region reaching past the image is cut to the image.
     */
    public static void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int width,
            int height, int transform, int x, int y, int anchor) {
        if (srcX < 0) {
            width += srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            height += srcY;
            srcY = 0;
        }
        if (srcX + width > img.getWidth()) {
            width = img.getWidth() - srcX;
        }
        if (srcY + height > img.getHeight()) {
            height = img.getHeight() - srcY;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        g.drawRegion(img, srcX, srcY, width, height, transform, x, y, anchor);
    }

    /** The decimal digits of value's magnitude, most significant first (0 gives {0}). */
    public static int[] toDigits(int value) {
        long v = Math.abs((long) value);
        int count = 1;
        for (long t = v / 10; t > 0; t /= 10) {
            count++;
        }
        int[] digits = new int[count];
        for (int i = count - 1; i >= 0; i--) {
            digits[i] = (int) (v % 10);
            v /= 10;
        }
        return digits;
    }

    /**
     * Draws page page of a text laid out in lines: lines page * maxLines .. + maxLines - 1,
     * Layout.lineHeight apart from (x, y) placed by anchor (VCENTER / BOTTOM place the drawn
     * block), clipped to clipX, clipY, clipWidth, clipHeight.
     */
    public static void drawTextBlock(Graphics g, int[][] lines, int x, int y, int page, int anchor,
            int clipX, int clipY, int clipWidth, int clipHeight, int maxLines) {
        if (lines == null || maxLines <= 0) {
            return;
        }
        int first = page * maxLines;
        if (first < 0 || first >= lines.length) {
            return;
        }
        int count = Math.min(maxLines, lines.length - first);
        int[][] shown = new int[count][];
        System.arraycopy(lines, first, shown, 0, count);
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
        Fonts.getInstance().drawString(g, shown, x, y, TEXT_COLOR, TEXT_SHADOW, anchor, 1);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    // ---------------------------------------------------------------- private helpers

    private static int alignTop(int y, int height, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - height / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - height;
        }
        return y;
    }

    private static int alignLeft(int x, int width, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - width / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        return x;
    }

    /** A box of colour rgb with transparency alpha (0 solid .. 255 invisible). */
    private void fillBox(Graphics g, int x, int y, int width, int height, int transparency, int rgb) {
        if (transparency <= 0) {
            g.setColor(rgb & 0xFFFFFF);
            g.fillRect(x, y, width, height);
        } else if (transparency < 255) {
            fillArgb(g, x, y, width, height, ((255 - transparency) << 24) | (rgb & 0xFFFFFF));
        }
    }

    /** A box of colour argb blended over what is there. */
    private void fillArgb(Graphics g, int x, int y, int width, int height, int argb) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int alpha = argb >>> 24;
        if (alpha == 0) {
            return;
        }
        if (alpha == 255) {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, width, height);
            return;
        }
        if (shadeRow == null || shadeRow.length < width) {
            shadeRow = new int[width];
        }
        for (int i = 0; i < width; i++) {
            shadeRow[i] = argb;
        }
        for (int row = 0; row < height; row++) {
            g.drawRGB(shadeRow, 0, width, x, y + row, width, 1, true);
        }
    }
}
