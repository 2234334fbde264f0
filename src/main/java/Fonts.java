import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text for the whole game. A text is an int[] of character codes; this class loads text tables,
 * measures and word-wraps texts and draws them with the small system font, optionally with a
 * one-pixel shadow.
 */
public final class Fonts {
    private static Fonts instance;

    private final Font font;

    private Fonts() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /** The one Fonts object. */
    public static synchronized Fonts getInstance() {
        if (instance == null) {
            instance = new Fonts();
        }
        return instance;
    }

    /**
     * Draws one text. (x, y) is placed by anchor (Graphics constants; VCENTER is allowed and
     * centres the line on y; 0 means TOP | LEFT). mode 0 draws only the text in color; any other
     * mode first draws it in shadow one pixel down and right.
     */
    public void drawString(Graphics g, int[] text, int x, int y, int color, int shadow, int anchor,
            int mode) {
        if (text == null || text.length == 0) {
            return;
        }
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int vertical = anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM | Graphics.VCENTER);
        if (horizontal == 0) {
            horizontal = Graphics.LEFT;
        }
        if (vertical == Graphics.VCENTER) {
            y -= font.getHeight() / 2;
            vertical = Graphics.TOP;
        } else if (vertical == 0 || (vertical & Graphics.VCENTER) != 0) {
            vertical = Graphics.TOP;
        }
        String s = toString(text);
        g.setFont(font);
        if (mode != 0) {
            g.setColor(shadow);
            g.drawString(s, x + 1, y + 1, horizontal | vertical);
        }
        g.setColor(color);
        g.drawString(s, x, y, horizontal | vertical);
    }

    /**
     * Draws several texts as lines Layout.lineHeight apart. The anchor's horizontal part applies
     * to every line; its vertical part places the whole block against y (TOP, VCENTER, BOTTOM).
     * Null lines are skipped but keep their place.
     */
    public void drawString(Graphics g, int[][] lines, int x, int y, int color, int shadow,
            int anchor, int mode) {
        if (lines == null) {
            return;
        }
        int height = lines.length * Layout.lineHeight;
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - height;
        }
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        for (int i = 0; i < lines.length; i++) {
            drawString(g, lines[i], x, top + i * Layout.lineHeight, color, shadow,
                    horizontal | Graphics.TOP, mode);
        }
    }

    /** Width in pixels of the text drawn with the game font (0 for null). */
    public int measure(int[] text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length; i++) {
            width += font.charWidth((char) text[i]);
        }
        return width;
    }

    /**
     * Splits a text into lines no wider than width pixels. Lines break at spaces (the space at a
     * break is dropped); a word longer than a line is cut where it overflows. An empty or null
     * text gives one empty line.
     */
    public int[][] wrap(int[] text, int width) {
        if (text == null || text.length == 0) {
            return new int[][] {new int[0]};
        }
        Vector lines = new Vector();
        int start = 0;
        int lastSpace = -1;
        int lineWidth = 0;
        for (int i = 0; i < text.length; i++) {
            int c = text[i];
            lineWidth += font.charWidth((char) c);
            if (c == ' ') {
                lastSpace = i;
            }
            if (lineWidth > width && i > start) {
                int end;
                int next;
                if (lastSpace >= start) {
                    end = lastSpace;
                    next = lastSpace + 1;
                } else {
                    end = i;
                    next = i;
                }
                lines.addElement(slice(text, start, end));
                start = next;
                lastSpace = -1;
                lineWidth = 0;
                for (int j = start; j <= i; j++) {
                    lineWidth += font.charWidth((char) text[j]);
                }
            }
        }
        if (start < text.length || lines.size() == 0) {
            lines.addElement(slice(text, start, text.length));
        }
        int[][] result = new int[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /**
     * Reads a text table: every line of the UTF-8 resource is one text (blank lines are empty
     * texts; there are no comments). A leading "/" in path is optional. A missing resource gives
     * no texts.
     */
    public int[][] loadTexts(String path) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        String content;
        try {
            content = readResource("/" + name);
        } catch (IOException e) {
            System.err.println("Fonts: cannot read /" + name + ": " + e);
            return new int[0][];
        }
        if (content == null) {
            System.err.println("Fonts: missing text table /" + name);
            return new int[0][];
        }
        if (content.length() > 0 && content.charAt(0) == '\uFEFF') {
            content = content.substring(1);
        }
        Vector texts = new Vector();
        int start = 0;
        while (start < content.length()) {
            int end = content.indexOf('\n', start);
            if (end < 0) {
                end = content.length();
            }
            int stop = end;
            if (stop > start && content.charAt(stop - 1) == '\r') {
                stop--;
            }
            String line = content.substring(start, stop);
            int[] codes = new int[line.length()];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = line.charAt(i);
            }
            texts.addElement(codes);
            start = end + 1;
        }
        int[][] result = new int[texts.size()][];
        texts.copyInto(result);
        return result;
    }

    /** The UTF-8 text of a resource, or null when it is missing. */
    static String readResource(String path) throws IOException {
        InputStream in = Fonts.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static int[] slice(int[] text, int start, int end) {
        int[] part = new int[end - start];
        System.arraycopy(text, start, part, 0, part.length);
        return part;
    }

    private static String toString(int[] text) {
        char[] chars = new char[text.length];
        for (int i = 0; i < text.length; i++) {
            chars[i] = (char) text[i];
        }
        return new String(chars);
    }
}
