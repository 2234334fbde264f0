import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldTest extends GameTest {
    /** Plays the opening up to the first objective, where the player is free. */
    private void toField() {
        tickUntil(5, 400);
        press(53);
        tickUntil(0, 400);
        // the side mission that the opening starts takes two ticks to reach its objective
        tick(5);
        assertEquals(0, screen.state);
    }

    @Test
    public void holdingSixWalksRightAndReleaseStops() {
        toField();
        int x = session.player.posX;
        hold(54, 10);
        assertEquals(x + 10 * Layout.WALK_STEP, session.player.posX);
        int stopped = session.player.posX;
        tick(5);
        assertEquals(stopped, session.player.posX);
    }
}
