package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: a full-screen canvas whose timer runs GameTickTask, which loads the game and then
 * hands keys and frames to the current screen. Screen code runs on the timer thread only.
 */
public abstract class GameCanvas extends Canvas {
    /** Milliseconds between two ticks. */
    private static final int PERIOD = 100;

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    public MIDlet midlet;
    public int loadIndex = 0;
    public Sound sound;

    private Timer timer;
    private byte state = 0;
    private boolean ready;
    private boolean busy;
    private boolean transitioning;
    private Screen screen;
    private Screen nextScreen;
    private Image helpFrame;
    // The host's UP key code is -1, the tick task's "no key" mark, so the code is kept apart.
    private boolean hasPending;
    private int pendingCode;
    private boolean hasRelease;
    private int releaseCode;
    private long nowTime;
    private long lastTime;

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /** Loads the game; runs once, on the first tick. */
    abstract void load(int index);

    /** Returns the image, or null when it is missing. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("missing image " + path);
            return null;
        }
    }

    public void start() {
        ready = true;
        timer = new Timer();
        timer.schedule(new GameTickTask(this), 0L, PERIOD);
    }

    public void hideNotify() {
        ready = false;
        hasPending = false;
        if (sound != null) {
            sound.setMuted(true);
        }
    }

    public void showNotify() {
        ready = true;
        if (sound != null) {
            sound.setMuted(SettingsScreen.isSoundOff());
            sound.update();
        }
        repaint();
    }

    public void dispose() {
        ready = false;
        if (timer != null) {
            timer.cancel();
        }
        if (sound != null) {
            sound.setMuted(true);
        }
    }

    /** The switch is made once the running screen call has returned (see completeSwitch). */
    public void setScreen(Screen next) {
        nextScreen = next;
        transitioning = true;
    }

    /** Keys are dropped until the next screen switch has finished. */
    public void setInputEnabled(boolean enabled) {
        state = enabled ? (byte) 2 : (byte) 4;
    }

    /** Shows the help pages over the frozen screen until -7 or their end. */
    public void showHelp(boolean show) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameData.helpPages.length; i++) {
            text.append(GameData.helpPages[i]).append('\n');
        }
        if (helpFrame == null) {
            helpFrame = loadImage("/db1.png");
        }
        UiUtil.drawText(text.toString(), 7, 40, 226, 230);
        hasPending = false;
        state = 3;
    }

    public void setSoundOn(boolean on) {
        sound.setMuted(!on);
        sound.update();
    }

    public int getGameAction(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            return keyCode;
        }
        try {
            return super.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setFont(font);
        try {
            if (state < 2 || (screen == null && nextScreen == null)) {
                UiUtil.drawLoading(g);
            } else if (transitioning) {
                Screen s = nextScreen != null ? nextScreen : screen;
                if (!s.drawOverlay(g)) {
                    UiUtil.drawLoading(g);
                }
            } else {
                screen.render(g);
                if (state == 3) {
                    g.setClip(0, 0, 240, 320);
                    UiUtil.panel.draw(g, 0xffffff, UiUtil.palette[0], helpFrame, UiUtil.borderOffsetsA, null, -1, -1, -1, false);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected void keyPressed(int keyCode) {
        if (state == 3) {
            int action = getGameAction(keyCode);
            if (action == -7 || !UiUtil.panel.handleKey(action)) {
                state = 2;
            }
            return;
        }
        if (state != 2 || transitioning) {
            return;
        }
        pendingCode = keyCode;
        hasPending = true;
    }

    protected void keyReleased(int keyCode) {
        releaseCode = keyCode;
        hasRelease = true;
    }

    /** Runs the switch asked for by setScreen: the old screen is left, the new one entered. */
    final void completeSwitch() {
        Screen next = nextScreen;
        if (next == null) {
            return;
        }
        repaint();
        serviceRepaints();
        try {
            if (screen != null) {
                screen.exit();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            next.game = this;
            next.pendingKey = -1;
            hasPending = false;
            hasRelease = false;
            next.enter();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            screen = next;
            if (nextScreen == next) {
                nextScreen = null;
                transitioning = false;
            }
            if (state == 4) {
                state = 2;
            }
        }
        // A screen may ask for another switch while entering.
        completeSwitch();
    }

    static byte getState(GameCanvas c) {
        return c.state;
    }

    static void setState(GameCanvas c, byte state) {
        c.state = state;
    }

    static boolean isReady(GameCanvas c) {
        return c.ready;
    }

    static boolean isBusy(GameCanvas c) {
        return c.busy;
    }

    static void setBusy(GameCanvas c, boolean busy) {
        c.busy = busy;
    }

    static Screen getScreen(GameCanvas c) {
        return c.screen;
    }

    static boolean isTransitioning(GameCanvas c) {
        return c.transitioning;
    }

    static byte getPendingKey(GameCanvas c) {
        return c.hasPending ? (byte) 0 : (byte) -1;
    }

    static void setPendingKey(GameCanvas c, byte key) {
        if (key == -1) {
            c.hasPending = false;
        }
    }

    static void dispatchKey(GameCanvas c, byte key) {
        c.hasPending = false;
        try {
            c.screen.onKey(c.pendingCode);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        c.completeSwitch();
    }

    /** Nothing reads the frame start. */
    static void setStartTime(GameCanvas c, long time) {
    }

    static void processFrame(GameCanvas c) {
        try {
            c.screen.onTick();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (c.hasRelease) {
            c.hasRelease = false;
            try {
                c.screen.onKeyRelease(c.releaseCode);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        c.completeSwitch();
    }

    /** Every frame is repainted. */
    static boolean needsRepaint(GameCanvas c) {
        return true;
    }

    static void updateState(GameCanvas c) {
        c.nowTime = System.currentTimeMillis();
    }

    static long getNowTime(GameCanvas c) {
        return c.nowTime;
    }

    static long getLastTime(GameCanvas c) {
        return c.lastTime;
    }

    static void setLastTime(GameCanvas c, long time) {
        c.lastTime = time;
    }

    /** Nothing counts frames yet. */
    static void setCounter(GameCanvas c, long count) {
    }

    /** Once a second; nothing needs it yet. */
    static void onFrameTick(GameCanvas c) {
    }
}
