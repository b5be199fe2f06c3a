package unnamed;

import java.lang.reflect.Field;
import java.util.Timer;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import Engine.Midlet;

/**
 * Starts the MIDlet once in MicroEmulator (headless, 240x320 device, game.jad) and drives it as
 * the host does: keys go to the canvas, and ticks run through the game's own GameTickTask, here
 * one at a time instead of on the canvas's timer.
 */
public abstract class GameTestBase {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7,
            STAR = 42, POUND = 35;

    static GameApp game;
    static GameTickTask task;

    @BeforeClass
    public static void startGame() throws Exception {
        if (game != null) {
            return;
        }
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", "game.jad", "--appclassloader", "system", "Engine.Midlet"});
        long end = System.currentTimeMillis() + 30000;
        while (Midlet.gameCanvas == null || GameCanvas.getScreen(Midlet.gameCanvas) == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the game did not start");
            }
            Thread.sleep(20);
        }
        game = (GameApp) Midlet.gameCanvas;
        Field timer = GameCanvas.class.getDeclaredField("timer");
        timer.setAccessible(true);
        ((Timer) timer.get(game)).cancel();
        Thread.sleep(300);
        task = new GameTickTask(game);
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            task.run();
        }
    }

    /** A short press: the tick that takes the key, then the frame that acts on it. */
    static void press(int key) {
        game.keyPressed(key);
        tick(1);
        game.keyReleased(key);
        tick(1);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static Screen screen() {
        return GameCanvas.getScreen(game);
    }

    /** Closes a help overlay, switches to a screen the way the screens do, and runs its first frame. */
    static void show(Screen s) {
        GameCanvas.setState(game, (byte) 2);
        game.setScreen(s);
        game.completeSwitch();
        tick(2);
    }


    /** Reads a field the game keeps private (what the player sees drawn); a Class reads a static. */
    static Object field(Object target, String name) {
        try {
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int state(Object target, String name) {
        return ((Number) field(target, name)).intValue();
    }

    static void fill(int bag, int entry, int count) {
        for (int i = 0; i < count; i++) {
            GameState.bags[bag].addElement(new Integer(entry));
        }
    }

    static int entry(int bag, int pos) {
        return ((Integer) GameState.bags[bag].elementAt(pos)).intValue();
    }

    /** Deletes the record store, if there is one. */
    static void deleteStore(String name) {
        try {
            RecordStore.openRecordStore(name, true).closeRecordStore();
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }
}
