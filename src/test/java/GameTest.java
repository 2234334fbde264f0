import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts the game once in a headless MicroEmulator, the way the README's start command does, then
 * stops its loop so that each test drives keys and ticks itself. Every test begins a new game.
 */
public abstract class GameTest {
    protected static MenuScreen screen;
    protected static GameContext session;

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
            screen.stop();
            BaseCanvas.app.soundEnabled = false;
            BaseCanvas.app.audio.stop();
        }
        BaseCanvas.app.director.switchTo(screen, (byte) 2, (byte) 1);
        session = screen.session;
    }

    /** A key press as the loop handles it: stored, handled, then released. */
    protected void press(int key) {
        screen.keyCode = key;
        screen.pendingAction = key;
        screen.handleInput();
        screen.selectDefaultKey();
    }

    /** A key held down for the given number of ticks, then released. */
    protected void hold(int key, int ticks) {
        screen.keyCode = key;
        screen.pendingAction = key;
        screen.handleInput();
        tick(ticks);
        screen.selectDefaultKey();
    }

    protected void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            screen.handleInput();
            screen.update();
        }
    }

    /** Ticks until the screen is in the state, at most limit ticks. */
    protected void tickUntil(int state, int limit) {
        for (int i = 0; i < limit && screen.state != state; i++) {
            tick(1);
        }
    }
}
