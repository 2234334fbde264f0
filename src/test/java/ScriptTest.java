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

    @Test
    public void playerCommandsChangeThePlayerOneATick() {
        Actor p = session.player;
        int maxHp = p.maxHp;
        int attack = p.attack;
        sideMission(96);
        tick(1); // 8
        assertFalse(p.visible);
        tick(1); // 7
        assertTrue(p.visible);
        tick(1); // 26: maxHp + 25
        assertEquals(maxHp + 25, p.maxHp);
        tick(1); // 26: hp 10
        assertEquals(10, p.hp);
        tick(1); // 22: hp refilled
        assertEquals(p.maxHp, p.hp);
        int gold = p.gold;
        tick(1); // 21: 200 gold taken
        assertEquals(gold - 200, p.gold);
        tick(1); // 19: card 6 worn as the weapon
        assertEquals(6, p.weaponId);
        assertEquals(attack + Card.bonus[6], p.attack);
        tick(1); // 28
        assertEquals(3, p.stance);
        tick(1); // 20
        assertEquals(Layout.LEFT, p.facing);
        tick(1); // 35: a pause of 3 waits in state 41
        assertEquals(41, screen.state);
        tick(4);
        assertEquals(1, screen.state);
    }

    @Test
    public void worldCommandsShakePanAlertAndJump() {
        int attack = session.player.attack;
        sideMission(97);
        tick(1); // 0: the shake
        assertEquals(13, screen.state);
        assertEquals(1, session.effectMode);
        tickUntil(1, 20);
        assertEquals(0, session.effectMode);
        int effects = session.effects.size();
        tick(1); // 12
        assertEquals(effects + 1, session.effects.size());
        tick(1); // 30: the camera leaves the player
        assertEquals(1, session.viewMode);
        tick(1); // 15: pan in state 8
        tickUntil(1, 40);
        assertEquals(100, session.cameraX);
        assertEquals(150, session.cameraY);
        tick(1); // 31: alert on
        assertTrue(screen.alertMode);
        for (int i = 0; i < session.npcs.size(); i++) {
            assertNotNull(((Npc) session.npcs.elementAt(i)).alertIcon);
        }
        tick(1); // 31: alert off
        assertFalse(screen.alertMode);
        tick(1); // 13: figure 0 moves
        ImageBank figure = (ImageBank) session.figures.elementAt(0);
        assertEquals(300, figure.posX);
        assertEquals(500, figure.posY);
        tick(1); // 20: token 0 turns right
        assertEquals(Layout.RIGHT, ((Token) session.tokens.elementAt(0)).facing);
        tick(1); // 95: every NPC dies
        for (int i = 0; i < session.npcs.size(); i++) {
            assertTrue(((Npc) session.npcs.elementAt(i)).dying);
        }
        tickUntil(0, 10); // 97 jumps over the attack bonus; 30; 99
        assertEquals(attack, session.player.attack);
        assertEquals(0, session.viewMode);
    }

    @Test
    public void walksQueuedMovesAndASimulatedKey() {
        sideMission(98);
        tick(1); // 9: walk in state 6
        assertEquals(6, screen.state);
        tickUntil(1, 40);
        assertEquals(260, session.player.posX);
        tick(3); // three 34s queue the player, the hen and the villager
        tick(1); // 33 starts state 42
        assertEquals(42, screen.state);
        tickUntil(1, 60);
        assertEquals(220, session.player.posX);
        assertEquals(360, session.player.posY);
        Token hen = (Token) session.tokens.elementAt(0);
        assertEquals(250, hen.posX);
        assertEquals(590, hen.posY);
        Npc villager = (Npc) session.npcs.elementAt(2);
        assertEquals(2, villager.id);
        assertEquals(290, villager.posX);
        assertEquals(480, villager.posY);
        int mp = session.player.mp;
        tick(2); // 10: key 3, the first skill; then state 7 ends
        assertEquals(mp - 5, session.player.mp);
        assertNotNull(find(screen.children, 1));
        tickUntil(0, 5); // 96 drops side mission 1; 99
        assertEquals(null, find(screen.children, 1));
    }

    @Test
    public void overlayTextCameraAnimationPlacingAndSpawning() {
        int tokens = session.tokens.size();
        int figures = session.figures.size();
        sideMission(99);
        tick(1); // 1: the overlay plays once in state 2
        assertEquals(2, screen.state);
        tickUntil(1, 40);
        tick(1); // 6: overlay off
        tick(1); // 4: the text is held in state 4
        assertEquals(4, screen.state);
        tickUntil(1, 20);
        tick(2); // 14; 30
        tick(1); // 16: the camera on figure 0, kept inside the map
        tickUntil(1, 5);
        assertEquals(240, session.cameraX);
        assertEquals(320, session.cameraY);
        tick(1); // 30
        tick(1); // 17: the player's idle animation, played once in state 9
        tickUntil(1, 20);
        tick(1); // 25: the player placed, state 10 until its animation ends
        assertEquals(120, session.player.posX);
        assertEquals(400, session.player.posY);
        tickUntil(1, 20);
        tick(2); // 32: a token, then a figure
        assertEquals(tokens + 1, session.tokens.size());
        assertEquals(300, ((Token) session.tokens.lastElement()).posX);
        assertEquals(figures + 1, session.figures.size());
        assertEquals(360, ((ImageBank) session.figures.lastElement()).posY);
        tick(1); // 25: both figures of id 0 walk; state 10 waits for their animation
        assertEquals(10, screen.state);
        tickUntil(1, 20);
        int maxHp = session.player.maxHp;
        tick(1); // 26 runs next, not skipped
        assertEquals(maxHp + 25, session.player.maxHp);
    }
}
