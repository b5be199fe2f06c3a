/*
 * Drives the one shared game canvas through its logos and title menu with simulated key presses,
 * then checks which screen is shown, static game state and private fields read through the base
 * class helpers. Record stores ("sword", "setting", "FixSword3") and static flags are set before
 * the title is shown, because they change what the menu offers and what loading does. Tests share
 * the canvas, MIDlet and statics, so each one resets what it relies on, and exit puts the MIDlet
 * and canvas back in a finally block.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import Engine.Midlet;

/** Jobs 1-8: start, logos and the title menu. */
public class TitleTest extends GameTestBase {

    /**
     * After a load, loadGame expects this home screen state to be 11.
     */
    static int home() {
        return state(game.homeScreen, "screenState");
    }

    /** The title, fresh, with the "sword" store present or not. */
    static TitleScreen title(boolean sword) throws Exception {
        // Deleting first gives every caller a known store set; an empty "sword" store is enough to
        // make menu entry 2 reachable, as titleMenuSkipsEntries shows.
        deleteStore("sword");
        if (sword) {
            RecordStore.openRecordStore("sword", true).closeRecordStore();
        }
        show(game.titleScreen);
        return game.titleScreen;
    }

    static void soundOn() {
        // Key 5 is pressed only when sound is off, so repeated calls leave sound on.
        if (SettingsScreen.isSoundOff()) {
            game.settingsScreen.handleKey(5);
        }
    }

    @Test
    public void start() {
        assertSame(game, Midlet.gameCanvas);
        assertNotNull("the splash handed over", Midlet.midletInstance);
        LogoScreen logos = new LogoScreen();
        show(logos);
        assertEquals(4, logos.logoCount);
        soundOn();
        // Muting and starting track 3 lets the test see the title unmute and switch to track 1
        // after one tick.
        game.sound.setMuted(true);
        game.sound.play(3, -1);
        // Three presses still leave the logo screen up, and the fourth reaches the title.
        press(FIRE, 3);
        assertSame(logos, screen());
        press(FIRE);
        assertSame(game.titleScreen, screen());
        tick(1);
        assertFalse(game.sound.muted);
        assertEquals(1, state(game.sound, "track"));
    }

    @Test
    public void loadGame() throws Exception {
        deleteStore("FixSword3");
        GameState.reset();
        GameState.gold = 777;
        GameState.level = 4;
        // The slot is saved with gold 777 and level 4, then reset, so those values can only come
        // back by loading.
        UiUtil.saveRecords((byte) 1);
        GameState.reset();
        // With all three opening flags false, the load is expected to land on home state 11.
        GameScreen.openingScrollFlag = GameScreen.openingDialogFlag = GameScreen.prologueEndFlag = false;
        // Cursor 5 is planted so that the final 0 shows the load reset it.
        MainMenuScreen.cursor = 5;
        title(false);
        press(DOWN);
        press(FIRE);
        assertEquals(1, state(TitleScreen.class, "screenState"));
        press(FIRE); // slot 0 is empty
        assertSame(game.titleScreen, screen());
        // The second slot holds the save.
        press(DOWN);
        press(FIRE);
        assertSame(game.homeScreen, screen());
        assertEquals(11, home());
        assertEquals(777, GameState.gold);
        assertEquals(4, GameState.level);
        assertEquals(0, MainMenuScreen.cursor);
    }

    @Test
    public void monsterCatalogue() throws Exception {
        TitleScreen t = title(true);
        // With the sword store present, two DOWN presses go 0, 1, 2.
        press(DOWN, 2);
        assertEquals(2, t.menuIndex);
        press(FIRE);
        assertEquals(3, state(TitleScreen.class, "screenState"));
        press(RIGHT);
        press(DOWN);
        assertEquals(1, state(TitleScreen.class, "tabIndex"));
        // After RIGHT and DOWN, the selection is expected one past the start of group 1.
        assertEquals(GameData.groupOffsets[1] + 1, state(t, "selectedFoe"));
        press(FIRE);
        assertEquals(1, state(TitleScreen.class, "subState"));
        assertNotNull(field(t, "preview"));
        press(LEFT);
        assertEquals(0, state(TitleScreen.class, "subState"));
        press(SOFT2);
        assertEquals(0, state(TitleScreen.class, "screenState"));
        deleteStore("sword");
    }

    @Test
    public void soundSettings() throws Exception {
        deleteStore("setting"); // as the first start leaves it
        RecordStore rs = RecordStore.openRecordStore("setting", true);
        // The record starts at {1, 5}. Ten RIGHT presses then store 9, so the volume stops at 9.
        rs.addRecord(new byte[] {1, 5}, 0, 2);
        rs.closeRecordStore();
        title(false);
        press(DOWN, 2);
        press(FIRE);
        assertEquals(2, state(TitleScreen.class, "screenState"));
        press(RIGHT, 10);
        press(FIRE);
        assertEquals(0, state(TitleScreen.class, "screenState"));
        assertArrayEquals(new byte[] {1, 9}, setting());
        press(FIRE);
        // Nine LEFT presses take 9 to 0 and mute. SOFT2 unmutes with savedVolume 9, and the record
        // stays {1, 9}.
        press(LEFT, 9);
        assertTrue(game.sound.muted);
        press(SOFT2);
        assertFalse(game.sound.muted);
        assertEquals(9, SettingsScreen.savedVolume);
        assertArrayEquals(new byte[] {1, 9}, setting());
    }

    static byte[] setting() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("setting", false);
        try {
            // Closing in finally keeps a failed read from leaving the store open.
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void soundOnOff() throws Exception {
        soundOn();
        TitleScreen t = title(false);
        // Without the sword store, entry 2 is skipped, so DOWN goes 1, 3, 4, 5.
        press(DOWN, 4);
        assertEquals(5, t.menuIndex);
        press(FIRE);
        assertTrue(game.sound.muted);
        press(UP);
        press(FIRE);
        assertFalse(game.sound.muted);
    }

    static final Vector<String> hostMessages = new Vector<String>();
    /**
     * The listener is static and outlives each test, so this flag adds it only once.
     */
    static boolean listening;

    @Test
    public void moreGames() throws Exception {
        if (!listening) {
            listening = true;
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable t) {
                    hostMessages.add(text);
                }
            });
        }
        hostMessages.clear();
        TitleScreen t = title(false);
        // UP wraps from 0 to 8, then to 6.
        press(UP, 2);
        assertEquals(6, t.menuIndex);
        press(FIRE);
        String url = game.midlet.getAppProperty("WAPURL");
        boolean asked = false;
        // The host message can arrive after the press returns, so this polls up to 250 times 20
        // ms, about five seconds.
        for (int i = 0; i < 250 && !asked; i++) {
            Thread.sleep(20);
            asked = hostMessages.toString().contains(url);
        }
        assertTrue("the device was asked to open " + url, asked);
        assertSame(t, screen());
        assertEquals(0, state(TitleScreen.class, "screenState"));
    }

    /**
     * Exit would end the shared MIDlet for every other test, so the host half is held back:
     * midletInstance is cleared while entry 8 runs (Midlet.shutdown then skips notifyDestroyed),
     * and the canvas half is checked: the canvas is disposed and let go. Then both are restored.
     */
    @Test
    public void exit() throws Exception {
        Midlet midlet = Midlet.midletInstance;
        TitleScreen t = title(false);
        // UP wraps from 0 straight to 8.
        press(UP);
        assertEquals(8, t.menuIndex);
        try {
            Midlet.midletInstance = null;
            press(FIRE);
            assertNull(Midlet.gameCanvas);
            assertFalse(GameCanvas.isReady(game));
            assertTrue(game.sound.muted);
        } finally {
            Midlet.midletInstance = midlet;
            Midlet.gameCanvas = game;
            game.showNotify();
        }
    }

    @Test
    public void titleMenuSkipsEntries() throws Exception {
        // Without the sword store the order skips 2 and 7; with it only 7 is skipped. Both wrap
        // back to 0.
        int[][] orders = {{0, 1, 3, 4, 5, 6, 8, 0}, {0, 1, 2, 3, 4, 5, 6, 8, 0}};
        for (int sword = 0; sword < 2; sword++) {
            TitleScreen t = title(sword == 1);
            int[] order = orders[sword];
            for (int i = 1; i < order.length; i++) {
                press(DOWN);
                assertEquals(order[i], t.menuIndex);
            }
            // UP must retrace the same order in reverse.
            for (int i = order.length - 2; i >= 0; i--) {
                press(UP);
                assertEquals(order[i], t.menuIndex);
            }
        }
        // The sword store is removed so later tests start without it.
        deleteStore("sword");
    }
}
