import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The program: creates the game objects once, holds what all screens share (the common images,
 * portraits, frames, touch areas, sound) and starts a new game on the game screen.
 */
public class GameMIDlet extends MIDlet {
    /** Number of common images, "/often/0.png" .. "/often/19.png". */
    private static final int COMMON_IMAGES = 20;

    /** Common images ("/often/&lt;i&gt;.png"): HUD, icons, digits, cursor. */
    public Image[] images = new Image[COMMON_IMAGES];
    /** Portraits ("/head/&lt;i&gt;.png"), loaded when a dialog needs them. */
    public Image[] portraits = new Image[0];
    /** Panel corner pictures ("/frame/&lt;i&gt;.png"). */
    public Image[] frames = new Image[1];
    /** Touch areas of the current state (set by the screen). */
    public HitArea[] hitAreas = new HitArea[0];
    /** Whether music plays. */
    public boolean soundEnabled = true;
    /** The music player. */
    public Audio audio = new Audio();
    /** The game screen. */
    public MenuScreen menuScreen;
    /** Starts games and loads worlds. */
    public Director director;
    /** The screen the director last switched to. */
    public BaseCanvas currentScreen;
    /** Ticks of the game loop since the start, counted up to 200 and then kept there. */
    public int phase;

    /** Track that playTrack(-1) and startSound() play. */
    private int currentTrack;
    private boolean started;

    protected void startApp() {
        if (started) {
            // resumed after pauseApp
            menuScreen.start();
            startSound();
            return;
        }
        started = true;
        BaseCanvas.app = this;
        director = new Director();
        GameContext session = new GameContext();
        menuScreen = new MenuScreen();
        menuScreen.session = session;
        BaseCanvas.texts = Fonts.getInstance().loadTexts("/bin/texts");
        for (int i = 0; i < COMMON_IMAGES; i++) {
            images[i] = loadImage("/often/" + i + ".png");
        }
        frames[0] = loadImage("/frame/0.png");
        portraits = new Image[countImages("/head/")];
        BaseCanvas.alertSpriteData = BaseCanvas.loadSprite("/other", 99);
        menuScreen.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(menuScreen);
        director.switchTo(menuScreen, (byte) 2, (byte) 1);
        menuScreen.start();
    }

    protected void pauseApp() {
        if (menuScreen != null) {
            menuScreen.stop();
        }
        audio.stop();
    }

    protected void destroyApp(boolean unconditional) {
        if (menuScreen != null) {
            menuScreen.stop();
        }
        audio.stop();
    }

    /** Starts the current track when sound is on and it is not already playing. */
    public void startSound() {
        if (soundEnabled && !audio.isPlaying(currentTrack)) {
            audio.play(currentTrack);
        }
    }

    /**
     * Makes track n the current track and plays it from the start when sound is on; n == -1
     * plays the current track again.
     */
    public void playTrack(int n) {
        if (n != -1) {
            currentTrack = n;
        }
        if (soundEnabled) {
            audio.play(currentTrack);
        }
    }

    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            throw new IllegalStateException("cannot load " + path + ": " + e);
        }
    }

    /** Number of images folder0.png, folder1.png, ... present without a gap. */
    private static int countImages(String folder) {
        int n = 0;
        while (true) {
            InputStream in = GameMIDlet.class.getResourceAsStream(folder + n + ".png");
            if (in == null) {
                return n;
            }
            try {
                in.close();
            } catch (IOException e) {
                // only probing for existence
            }
            n++;
        }
    }
}
