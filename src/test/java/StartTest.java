import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void newGameRunsTheOpeningAndStopsAtTheObjective() {
        assertEquals(1, screen.state);
        assertEquals(0, BaseCanvas.mainMission.index);
        assertEquals(1, session.player.level);
        // the opening: fills, typed text, the hero's line (state 5 waits for 5)
        tickUntil(5, 400);
        assertEquals(5, screen.state);
        press(53);
        tickUntil(0, 400);
        assertEquals(0, screen.state);
        Command objective = BaseCanvas.mainMission.commands[BaseCanvas.mainMission.index];
        assertEquals(11, objective.opcode);
        // it stays there while the player plays
        tick(20);
        assertEquals(0, screen.state);
        assertTrue(BaseCanvas.mainMission.commands[BaseCanvas.mainMission.index] == objective);
    }
}
