import java.util.Vector;

/**
 * Starts games and loads worlds onto a screen, and keeps the NPCs and tokens that move by
 * themselves (the world's tick moves what is registered here).
 */
public class Director {
    /** The map a new game starts on. */
    private static final int START_MAP = 0;

    /** Registered NPCs and tokens, in registration order. */
    final Vector npcs = new Vector();
    final Vector tokens = new Vector();

    /**
     * Kind 2: a new game (main mission from its first command, the world and lists cleared, the
     * start map with a level-1 player at its start, its music). Kind 3: a world load, the saved
     * game when the load menu asked for it (the screen in state 103), else map warpMap with the
     * player at (warpX, warpY). Then the screen becomes current and enters state.
     */
    public void switchTo(BaseCanvas screen, byte kind, byte state) {
        GameMIDlet app = BaseCanvas.app;
        GameContext world = app.menuScreen.session;
        if (kind == 2) {
            MenuItem mission = new MenuItem();
            mission.load("/bin/mainMission.bin");
            mission.texts = Fonts.getInstance().loadTexts("/bin/maindialo");
            mission.index = 0;
            BaseCanvas.mainMission = mission;
            app.menuScreen.resetAll();
            world.loadMap(START_MAP);
            if (app.soundEnabled) {
                app.playTrack(0);
            }
        } else if (kind == 3) {
            boolean saved = screen.state == 103;
            screen.reset();
            // reset() dropped the common images; the HUD needs them all back
            int[] all = new int[app.images.length];
            for (int i = 0; i < all.length; i++) {
                all[i] = i;
            }
            screen.loadImages(app.images, all, "often");
            if (saved) {
                SaveGame.load();
            } else {
                world.loadMap(screen.warpMap);
                world.player.moveTo(screen.warpX, screen.warpY);
            }
            world.updateView(0);
        } else {
            throw new IllegalArgumentException("unknown switch kind " + kind);
        }
        app.currentScreen = screen;
        screen.changeState(screen.state, state);
    }

    /** Lets the world's tick move this NPC. */
    public void register(Npc npc) {
        if (!npcs.contains(npc)) {
            npcs.addElement(npc);
        }
    }

    /** Lets the world's tick move this token. */
    public void register(Token token) {
        if (!tokens.contains(token)) {
            tokens.addElement(token);
        }
    }

    /** Forgets everything registered (the world it belonged to is gone). */
    void clear() {
        npcs.removeAllElements();
        tokens.removeAllElements();
    }
}
