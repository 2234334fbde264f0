/*
 * Checks the system menu that key -7 opens in state 32, where 56 moves down the options and 53
 * picks one: loading a save, toggling sound, scrolling help and quitting to a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemMenuTest extends GameTest {
    @Test
    public void loadBringsBackTheSavedGameAfterMovingAndSpending() {
        toField();
        session.player.gold = 450;
        session.player.hp = 70;
        // The save is made directly, then the player walks and gold and HP change, so loading must
        // bring back all four saved values.
        SaveGame.save();
        int x = session.player.posX;
        int y = session.player.posY;
        hold(56, 8);
        session.player.gold -= 300;
        session.player.hp = 20;
        press(-7);
        assertEquals(32, screen.state);
        press(53); // option 0: load
        assertEquals(38, screen.state);
        // -6 confirms the load; state 103 runs until the field returns.
        press(-6);
        assertEquals(103, screen.state);
        tickUntil(0, 60);
        assertEquals(0, screen.state);
        assertEquals(x, session.player.posX);
        assertEquals(y, session.player.posY);
        assertEquals(450, session.player.gold);
        assertEquals(70, session.player.hp);
    }

    @Test
    public void soundTogglesOnAndOff() {
        toField();
        try {
            press(-7);
            press(56);
            press(53);
            assertEquals(35, screen.state);
            assertEquals(6, screen.commandMenu.getFrame()); // the tests run with sound off
            press(53);
            assertTrue(BaseCanvas.app.soundEnabled);
            assertEquals(7, screen.commandMenu.getFrame());
            press(-6);
            assertFalse(BaseCanvas.app.soundEnabled);
            assertEquals(6, screen.commandMenu.getFrame());
            press(-7);
            assertEquals(32, screen.state);
        } finally {
            // The static screen and app are shared by every test, so sound is turned off and the
            // audio stopped even when an assertion fails.
            BaseCanvas.app.soundEnabled = false;
            BaseCanvas.app.audio.stop();
        }
    }

    @Test
    public void helpScrollsUntilItsLastNineLinesShow() {
        toField();
        press(-7);
        press(56);
        press(56);
        press(53);
        assertEquals(36, screen.state);
        // Help shows nine lines at a time: pressing 56 as many times as there are lines stops
        // subState at lines - 9, and one press of 50 goes back one.
        int lines = screen.textLines[0].length;
        assertTrue(lines > 9);
        for (int i = 0; i < lines; i++) {
            press(56);
        }
        assertEquals(lines - 9, screen.subState);
        press(50);
        assertEquals(lines - 10, screen.subState);
        press(-7);
        assertEquals(32, screen.state);
    }

    @Test
    public void quitStartsANewGameFromTheFirstCommand() {
        toField();
        hold(54, 5);
        MenuItem old = BaseCanvas.mainMission;
        press(-7);
        press(56);
        press(56);
        press(56);
        press(53);
        assertEquals(34, screen.state);
        press(-6);
        assertEquals(102, screen.state);
        tickUntil(1, 20);
        assertEquals(1, screen.state);
        // Quitting goes through state 102 to a new main mission object at index 0, and the opening
        // plays again.
        assertNotSame(old, BaseCanvas.mainMission);
        assertEquals(0, BaseCanvas.mainMission.index);
        assertEquals(208, session.player.posX);
        tickUntil(5, 400); // the opening plays again
        assertEquals(5, screen.state);
    }
}
