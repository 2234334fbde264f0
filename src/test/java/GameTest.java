import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts the game once in a headless MicroEmulator, the way the README's start command does, then
 * stops its loop so that each test drives keys and ticks itself. Every test begins a new game.
 */
public abstract class GameTest {
    protected static MenuScreen screen;
    protected static GameContext session;
    private static Image offscreen;

    @Before
    public void newGame() throws InterruptedException {
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
            for (int i = 0; i < 200 && (BaseCanvas.app == null || BaseCanvas.app.menuScreen == null); i++) {
                Thread.sleep(50);
            }
            assertNotNull("the MIDlet did not start", BaseCanvas.app);
            screen = BaseCanvas.app.menuScreen;
            // startApp starts the loop after it sets menuScreen: wait for the loop, then end it
            Thread loop = null;
            for (int i = 0; i < 200 && loop == null; i++) {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if ("game-loop".equals(t.getName())) {
                        loop = t;
                    }
                }
                Thread.sleep(50);
            }
            assertNotNull("the game loop did not start", loop);
            screen.stop();
            loop.join();
            BaseCanvas.app.soundEnabled = false;
            BaseCanvas.app.audio.stop();
            offscreen = Image.createImage(240, 320);
        }
        BaseCanvas.app.director.switchTo(screen, (byte) 2, (byte) 1);
        session = screen.session;
    }

    /** A key press as the loop handles it: stored, handled, then released. */
    protected void press(int key) {
        screen.keyCode = key;
        screen.heldKey = key;
        screen.handleInput();
        screen.selectDefaultKey();
    }

    /** A key held down for the given number of ticks, then released. */
    protected void hold(int key, int ticks) {
        screen.keyCode = key;
        screen.heldKey = key;
        screen.handleInput();
        tick(ticks);
        screen.selectDefaultKey();
    }

    /** Plays the opening up to the first objective, where the player is free in the field. */
    protected void toField() {
        tickUntil(5, 400);
        press(53);
        tickUntil(0, 400);
        // the side mission that the opening starts takes two ticks to reach its objective
        tick(5);
        assertEquals(0, screen.state);
    }

    /** Puts the player at (x, y); the next tick finds what is within reach there. */
    protected void placeAt(int x, int y) {
        session.player.moveTo(x, y);
        tick(1);
    }

    /** Ticks as the loop runs them: input, update, then a paint (which also animates sprites). */
    protected void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            screen.handleInput();
            screen.update();
            screen.paint(offscreen.getGraphics());
        }
    }

    /** Ticks until the screen is in the state, at most limit ticks. */
    protected void tickUntil(int state, int limit) {
        for (int i = 0; i < limit && screen.state != state; i++) {
            tick(1);
        }
    }
}
