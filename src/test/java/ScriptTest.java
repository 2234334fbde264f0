import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Runs the test missions of src/test/resources/bin opcode by opcode through update(). */
public class ScriptTest extends GameTest {
    /** Adds side mission n as opcode 27 does; the next tick in the field picks it up. */
    private MenuItem sideMission(int n) {
        toField();
        MenuItem m = new MenuItem();
        m.load("/bin/otherMission" + n + ".bin");
        m.number = (byte) n;
        m.texts = Fonts.getInstance().loadTexts("bin/otherdialo" + n);
        screen.otherMissions.addElement(m);
        tick(1);
        assertEquals(1, screen.state);
        return m;
    }

    private MenuItem find(java.util.Vector missions, int number) {
        for (int i = 0; i < missions.size(); i++) {
            MenuItem m = (MenuItem) missions.elementAt(i);
            if (m.number == number) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void sideMissionStartedByOpcode27RunsIntoChildrenAndEnds() {
        MenuItem starter = sideMission(90);
        tick(1); // 27: mission 91 joins otherMissions
        assertNotNull(find(screen.otherMissions, 91));
        tick(1); // 99: mission 90 ends
        assertFalse(screen.otherMissions.contains(starter));
        assertEquals(0, screen.state);
        tick(1); // the field picks mission 91
        tickUntil(0, 10); // 29 moves it into children, then its objective holds it
        MenuItem side = find(screen.children, 91);
        assertNotNull(side);
        assertEquals(1, side.index);
        assertEquals(0, BaseCanvas.mainMission.points);
        placeAt(50, 50); // inside the objective's rectangle
        tickUntil(0, 10);
        assertEquals(50, BaseCanvas.mainMission.points);
        assertFalse(screen.children.contains(side));
    }

    @Test
    public void warpLoadsTheMapAtThePosition() {
        sideMission(92);
        tick(1);
        assertEquals(104, screen.state);
        assertEquals(1, BaseCanvas.locationIndex);
        assertEquals(100, session.player.posX);
        assertEquals(200, session.player.posY);
        tickUntil(0, 20);
        tick(1); // the field picks the mission again, at its end
        tickUntil(0, 5);
        assertEquals(1, BaseCanvas.locationIndex);
        assertEquals(null, find(screen.otherMissions, 92));
    }

    @Test
    public void spawnAddsTheNpcToTheWorld() {
        int before = session.npcs.size();
        sideMission(93);
        tick(1);
        assertEquals(before + 1, session.npcs.size());
        Npc npc = (Npc) session.npcs.lastElement();
        assertEquals(7, npc.id);
        assertEquals(1, npc.type);
        assertEquals(150, npc.posX);
        assertEquals(300, npc.posY);
    }

    @Test
    public void rewardGivesGoldAndCardsWithLogLines() {
        MenuItem m = sideMission(94);
        int gold = session.player.gold;
        tick(1);
        assertEquals(gold + 300, session.player.gold);
        assertEquals(4, ((Card) screen.cards.lastElement()).id);
        int n = screen.messages.size();
        assertArrayEquals(new int[] {1, 300}, (int[]) screen.messages.elementAt(n - 2));
        assertArrayEquals(new int[] {2, 4}, (int[]) screen.messages.elementAt(n - 1));
        tickUntil(0, 5);
        assertFalse(screen.otherMissions.contains(m));
    }

    @Test
    public void fillInSetsFillModeAndFadeOutClearsIt() {
        sideMission(95);
        tick(1); // 23 type 2: state 11 counts to 10
        assertEquals(11, screen.state);
        assertEquals(0, screen.fillMode);
        tickUntil(1, 20);
        assertEquals(3, screen.fillMode);
        tick(1); // 24: the fill is lifted and state 12 counts down
        assertEquals(12, screen.state);
        assertEquals(0, screen.fillMode);
        tickUntil(0, 20);
        assertTrue(screen.state == 0);
    }
}
