import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animated picture: equal frames laid left to right in one image, a list of animations (each
 * a sequence of frames), a loop count, a horizontal flip, a position (the screen position of the
 * frame's reference point) and named rectangles ("bounds") from its descriptor.
 *
 * Descriptor ("&lt;pack&gt;/&lt;id&gt;.txt"), one entry a line, '#' lines and blank lines ignored:
 * "size frameWidth frameHeight refX refY", "anim frame frame ..." (animation n is the n-th anim
 * line; without any, animation n shows frame n alone), "bounds x y w h" (getBounds(n) is the
 * n-th, in frame coordinates).
 */
public final class MenuSprite {
    // shared between copies
    private final Image image;
    private final int frameWidth;
    private final int frameHeight;
    private final int refX;
    private final int refY;
    private final int frameCount;
    private final int[][] animations;
    private final int[][] bounds;

    // own state
    private int x;
    private int y;
    private int animation;
    private int position;
    private int frame;
    private int loops;
    private boolean playing;
    private boolean finished;
    private byte flip;

    /** A sprite with its own position and animation state that shares shared's image and descriptor. */
    public MenuSprite(MenuSprite shared) {
        image = shared.image;
        frameWidth = shared.frameWidth;
        frameHeight = shared.frameHeight;
        refX = shared.refX;
        refY = shared.refY;
        frameCount = shared.frameCount;
        animations = shared.animations;
        bounds = shared.bounds;
        x = shared.x;
        y = shared.y;
        animation = shared.animation;
        position = shared.position;
        frame = shared.frame;
        loops = shared.loops;
        playing = shared.playing;
        finished = shared.finished;
        flip = shared.flip;
    }

    private MenuSprite(Image image, String descriptor, String name) {
        this.image = image;
        int fw = image.getWidth();
        int fh = image.getHeight();
        int rx = 0;
        int ry = 0;
        Vector anims = new Vector();
        Vector rects = new Vector();
        if (descriptor != null) {
            int start = 0;
            while (start < descriptor.length()) {
                int end = descriptor.indexOf('\n', start);
                if (end < 0) {
                    end = descriptor.length();
                }
                String line = descriptor.substring(start, end).trim();
                start = end + 1;
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                int[] values = GameContext.numbers(line.substring(keywordEnd(line)));
                if (line.startsWith("size")) {
                    if (values.length < 4) {
                        throw new IllegalArgumentException(name + ": size needs 4 numbers: " + line);
                    }
                    fw = values[0];
                    fh = values[1];
                    rx = values[2];
                    ry = values[3];
                } else if (line.startsWith("anim")) {
                    if (values.length == 0) {
                        throw new IllegalArgumentException(name + ": empty anim: " + line);
                    }
                    anims.addElement(values);
                } else if (line.startsWith("bounds")) {
                    if (values.length < 4) {
                        throw new IllegalArgumentException(name + ": bounds needs 4 numbers: " + line);
                    }
                    rects.addElement(new int[] {values[0], values[1], values[2], values[3]});
                } else {
                    throw new IllegalArgumentException(name + ": unknown line: " + line);
                }
            }
        }
        if (fw <= 0 || fh <= 0 || fw > image.getWidth() || fh > image.getHeight()) {
            throw new IllegalArgumentException(name + ": bad frame size " + fw + "x" + fh);
        }
        frameWidth = fw;
        frameHeight = fh;
        refX = rx;
        refY = ry;
        frameCount = image.getWidth() / fw;
        if (anims.size() == 0) {
            animations = new int[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                animations[i] = new int[] {i};
            }
        } else {
            animations = new int[anims.size()][];
            anims.copyInto(animations);
            for (int i = 0; i < animations.length; i++) {
                for (int j = 0; j < animations[i].length; j++) {
                    if (animations[i][j] < 0 || animations[i][j] >= frameCount) {
                        throw new IllegalArgumentException(name + ": anim " + i + " uses frame "
                                + animations[i][j] + " of " + frameCount);
                    }
                }
            }
        }
        bounds = new int[rects.size()][];
        rects.copyInto(bounds);
        // A fresh sprite plays animation 0 over and over.
        animation = 0;
        position = 0;
        frame = animations[0][0];
        loops = -1;
        playing = true;
        finished = false;
    }

    /**
     * Loads "&lt;pack&gt;/&lt;id&gt;.png" and its descriptor "&lt;pack&gt;/&lt;id&gt;.txt" (a
     * missing descriptor means one frame, the whole image, reference point 0 0). A leading "/" in
     * pack is optional. Fails with an IllegalStateException when the image cannot be read.
     */
    static MenuSprite load(String pack, int id) {
        String base = pack.startsWith("/") ? pack.substring(1) : pack;
        String name = "/" + base + "/" + id;
        Image image;
        try {
            image = Image.createImage(name + ".png");
        } catch (IOException e) {
            throw new IllegalStateException("cannot load sprite image " + name + ".png: " + e);
        }
        String descriptor;
        try {
            descriptor = Fonts.readResource(name + ".txt");
        } catch (IOException e) {
            throw new IllegalStateException("cannot read sprite descriptor " + name + ".txt: " + e);
        }
        return new MenuSprite(image, descriptor, name);
    }

    /** Shows image frame n (taken modulo the frame count) and stops animating. */
    public void setFrame(int n) {
        frame = ((n % frameCount) + frameCount) % frameCount;
        playing = false;
        finished = false;
    }

    /** The image frame shown now. */
    public int getFrame() {
        return frame;
    }

    /** Puts the reference point at screen position (px, py). */
    public void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    /** Screen x of the reference point. */
    public int getX() {
        return x;
    }

    /** Screen y of the reference point. */
    public int getY() {
        return y;
    }

    /**
     * Rectangle n of the descriptor as {x, y, width, height} in frame coordinates (a copy). When
     * the descriptor has no rectangle n, the whole frame {0, 0, frameWidth, frameHeight}.
     */
    public int[] getBounds(int n) {
        if (n >= 0 && n < bounds.length) {
            int[] r = bounds[n];
            return new int[] {r[0], r[1], r[2], r[3]};
        }
        return new int[] {0, 0, frameWidth, frameHeight};
    }

    /**
     * Starts animation n (taken modulo the number of animations) at its first frame, to be played
     * once unless setLoops says otherwise.
     */
    public void setAnimation(int n) {
        animation = ((n % animations.length) + animations.length) % animations.length;
        position = 0;
        frame = animations[animation][0];
        loops = 0;
        playing = true;
        finished = false;
    }

    /** How often the animation repeats after this pass: -1 forever, 0 never, n n more times. */
    public void setLoops(int n) {
        loops = n;
    }

    /** True once a non-repeating animation has shown its last frame and stopped. */
    public boolean isFinished() {
        return finished;
    }

    /** True while the frame shown is the last of the current animation. */
    public boolean isLastFrame() {
        return position == animations[animation].length - 1;
    }

    /**
     * Advances the animation by one step: the next frame, or at its end back to the first frame
     * when loops remain (using one up unless forever), else it stops there as finished. Does
     * nothing while stopped (setFrame or finished).
     */
    public void nextFrame() {
        if (!playing) {
            return;
        }
        int[] frames = animations[animation];
        if (position < frames.length - 1) {
            position++;
        } else if (loops != 0) {
            if (loops > 0) {
                loops--;
            }
            position = 0;
        } else {
            playing = false;
            finished = true;
            return;
        }
        frame = frames[position];
    }

    /** Called once per painted tick: advances the running animation by one frame. */
    public void update() {
        nextFrame();
    }

    /** 0 draws the frames as they are (facing left), 1 mirrors them (facing right). */
    public void setFlip(byte f) {
        flip = f;
    }

    /** Draws the current frame with its reference point at the sprite's position. */
    public void paint(Graphics g) {
        int left;
        int transform;
        if (flip == 1) {
            transform = Sprite.TRANS_MIRROR;
            left = x - (frameWidth - refX);
        } else {
            transform = Sprite.TRANS_NONE;
            left = x - refX;
        }
        g.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, transform, left,
                y - refY, Graphics.TOP | Graphics.LEFT);
    }

    /** Where the keyword that starts a descriptor line ends. */
    private static int keywordEnd(String line) {
        int i = 0;
        while (i < line.length() && line.charAt(i) > ' ') {
            i++;
        }
        return i;
    }
}
