/*
 * Checks the world map opened by key 48 and touch input; field reads private MenuScreen ints by
 * reflection, and tap sets the touch coordinates and calls handleTouch as a touch would.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class MapTouchTest extends GameTest {
    private int field(String name) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(screen);
    }

    private void tap(int x, int y) {
        screen.touchX = x;
        screen.touchY = y;
        screen.handleTouch();
    }

    @Test
    public void worldMapMarksTheVillageAndScrollingStopsAtTheEdges() throws Exception {
        toField();
        press(48);
        assertEquals(40, screen.state);
        // location 0 has bounds 60 80 40 30 on a 480 x 640 map
        assertEquals(80, field("markerX"));
        // The marker is the centre of the bounds: 60 + 40 / 2 = 80 and 80 + 30 / 2 = 95.
        assertEquals(95, field("markerY"));
        press(52);
        press(50);
        assertEquals(0, field("scrollX"));
        assertEquals(0, field("scrollY"));
        // Thirty presses each way overshoot, so scrolling must stop at the map size less the 240
        // by 320 screen.
        for (int i = 0; i < 30; i++) {
            press(54);
            press(56);
        }
        assertEquals(480 - 240, field("scrollX"));
        assertEquals(640 - 320, field("scrollY"));
        press(48);
        assertEquals(0, screen.state);
    }

    @Test
    public void tapsOnTheButtonsActAsTheirKeys() {
        toField();
        tap(10, 300); // left soft key
        assertEquals(98, screen.state);
        tap(220, 300); // right soft key: back
        assertEquals(0, screen.state);
        tap(225, 10); // top right corner: 0
        assertEquals(40, screen.state);
        tap(220, 300);
        assertEquals(0, screen.state);
        tap(220, 300);
        assertEquals(32, screen.state);
        // Taps that hit no button must leave state 32.
        tap(120, 160); // on no button
        tap(300, 400); // off the screen
        assertEquals(32, screen.state);
        tap(220, 300);
        assertEquals(0, screen.state);
        screen.addCard(new Card(0));
        session.player.hp = 50;
        // 50 HP plus the 30 of the HP potion gives 80.
        tap(70, 305); // the * button
        assertEquals(80, session.player.hp);
    }
}
