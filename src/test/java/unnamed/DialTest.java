/*
 * Drives the map dial through its own key handling and ticks, checking how far the cursor may move
 * at each level, that a stop opens a maze, home or a boss challenge, and the system menu behind
 * SOFT1. Each test first calls dial(), which sets the shared static progress and cursor and then
 * shows the map screen, because these statics carry over from earlier tests. The dial's private
 * state is read reflectively: 0 is at rest and 1 is mid-slide, and the other values mark menus and
 * prompts.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.TitleTest.home;
import static unnamed.TitleTest.state;

import org.junit.Test;

/** Jobs 9-13: the map dial and its system menu. */
public class DialTest extends GameTestBase {

    /** The dial at rest on a stop, with the given progress. */
    static void dial(int level, int cursor) {
        GameState.level = (byte) level;
        MainMenuScreen.cursor = (byte) cursor;
        MainMenuScreen.askSaveOnEnter = false;
        // The dial must be at rest after its first frame, which the assertion on the next lines
        // checks.
        game.mapScreen.canAdvance = true;
        show(game.mapScreen);
        assertEquals(0, dialState());
    }

    static int dialState() {
        return state(game.mapScreen, "state");
    }

    /** Attacks until the battle screen is left (won or lost). */
    static void fight() {
        // Capped at 300 presses, so a battle that never ends fails the test instead of hanging it.
        for (int i = 0; i < 300 && screen() == game.battleScreen; i++) {
            press(FIRE);
            tick(4);
        }
    }

    /** One step of the dial and its slide. */
    static void step(int key) {
        press(key);
        // Four ticks finish a slide: after a single press the state is 1, and four ticks later it
        // is back to 0.
        tick(4);
    }

    @Test
    public void moveBetweenMapsAndMazes() {
        dial(1, 0);
        press(UP);
        assertEquals(1, MainMenuScreen.cursor);
        assertEquals(1, dialState());
        tick(4);
        assertEquals(0, dialState());
        step(RIGHT);
        assertEquals(2, MainMenuScreen.cursor);
        step(UP);
        assertEquals("map 1 is as far as level 1 goes", 2, MainMenuScreen.cursor);
        press(LEFT);
        // FIRE during a slide ends it at once, so the state is 0 without any ticks.
        press(FIRE); // skips the slide
        assertEquals(0, dialState());
        assertEquals(1, MainMenuScreen.cursor);
        step(DOWN);
        // A second DOWN at stop 0 leaves the cursor at 0, the lower bound.
        step(DOWN);
        assertEquals(0, MainMenuScreen.cursor);
    }

    @Test
    public void enterAMaze() {
        dial(3, 3);
        press(FIRE);
        assertSame(game.mazeScreen, screen());
        assertEquals(1, MazeGame.currentMaze);
        assertEquals(0, game.mazeScreen.floorIndex);
    }

    @Test
    public void goHome() {
        GameScreen.openingScrollFlag = GameScreen.openingDialogFlag = GameScreen.prologueEndFlag = false;
        dial(0, 0);
        press(FIRE);
        assertSame(game.homeScreen, screen());
        assertEquals(11, home());
    }

    @Test
    public void challengeAMapBoss() {
        GameState.reset();
        GameState.attack = 999;
        dial(1, 2);
        press(FIRE);
        assertEquals(1, MainMenuScreen.subState);
        press(SOFT2); // no
        assertEquals(0, dialState());
        press(FIRE);
        press(SOFT1); // yes
        assertEquals(3, MainMenuScreen.subState);
        // Capped at 50 presses, FIRE steps through whatever the map shows before the battle screen
        // appears.
        for (int i = 0; i < 50 && screen() == game.mapScreen; i++) {
            press(FIRE);
        }
        assertSame(game.battleScreen, screen());
        int gold = GameState.gold;
        fight();
        assertSame(game.mapScreen, screen());
        assertEquals(2, GameState.level);
        assertTrue(GameState.gold > gold);
        assertEquals(1, GameState.bags[2].size());
        // The low byte of a monster bag entry is the foe index; packed() in BattleTest puts the
        // skill uses above it.
        assertEquals(GameData.encounterFoes[0], ((Integer) GameState.bags[2].elementAt(0)).intValue() & 0xff);
        assertEquals(5, MainMenuScreen.subState);
        for (int i = 0; i < 50 && dialState() != 0; i++) {
            press(FIRE);
        }
        assertEquals(0, dialState());

        // map 2 first asks for an SMS purchase, which answers unpaid
        deleteStore("message");
        dial(4, 4);
        press(FIRE);
        assertEquals(10, dialState());
        press(SOFT1);
        assertEquals(0, dialState());
        assertSame(game.mapScreen, screen());
        assertEquals(4, GameState.level);
        UiUtil.initMessageStore();
        assertFalse(UiUtil.isMessageFlagSet(0));
    }

    @Test
    public void systemMenu() {
        // An emptied save store makes slot 0 read -1 after the save into slot 2.
        deleteStore("FixSword3");
        GameState.reset();
        GameState.gold = 4321;
        dial(3, 0);
        press(SOFT1);
        assertEquals(3, dialState());
        press(FIRE); // continue
        assertEquals(0, dialState());
        press(SOFT1);
        press(DOWN);
        press(FIRE); // save
        assertEquals(4, dialState());
        press(DOWN, 2);
        press(FIRE);
        assertEquals(3, dialState());
        UiUtil.loadRecords();
        assertEquals(3, UiUtil.savedSlots[2]);
        assertEquals(4321, UiUtil.savedGold[2]);
        assertEquals(-1, UiUtil.savedSlots[0]);
        press(DOWN);
        press(FIRE); // status
        assertEquals(9, dialState());
        press(FIRE);
        press(DOWN);
        press(FIRE); // settings
        assertEquals(5, dialState());
        press(SOFT2);
        assertEquals(3, dialState());
        press(DOWN);
        press(FIRE); // help
        // Canvas state 3 is the help overlay, and SOFT2 returns it to 2, the normal running state.
        assertEquals(3, GameCanvas.getState(game));
        press(SOFT2);
        assertEquals(2, GameCanvas.getState(game));
        assertEquals(3, dialState());
        press(DOWN);
        press(FIRE); // back to the title
        assertSame(game.titleScreen, screen());
    }

    @Test
    public void dialReachesAsFarAsTheLevelAllows() {
        for (int level = 0; level <= 17; level++) {
            dial(level, 0);
            for (int i = 0; i < 13; i++) {
                step(UP);
            }
            int zone = level / 3;
            // The furthest stop reachable with 13 UP presses: level 4 gives zone 1 and 4 % 3 = 1,
            // so 2*1+2 = 4; level 3 gives 3; level 17 gives 12, which is also the cap.
            int last = level % 3 == 0 ? 2 * zone + 1 : 2 * zone + 2;
            assertEquals("level " + level, Math.min(12, last), MainMenuScreen.cursor);
        }
    }
}
