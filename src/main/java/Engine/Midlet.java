/*
 * Acts as the MIDlet's lifecycle entry. startApp puts up a splash, and the splash's thread later
 * calls registerMidlet and showGame. The two static fields let other classes reach the running
 * canvas and MIDlet. pauseApp forwards to the canvas only once it exists, and shutdown, also
 * reached from destroyApp, disposes the canvas and ends the MIDlet.
 */
package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameApp;
import unnamed.GameCanvas;
import unnamed.SplashCanvas;

public class Midlet extends MIDlet {

    public static GameCanvas gameCanvas;
    public static Midlet midletInstance;

    public final void startApp() {
        new SplashCanvas(this).startThread();
    }

    public final void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional) {
        shutdown();
    }

    /**
     功能：释放游戏画布并结束 MIDlet。
     */
    public static final void shutdown() {
        if (gameCanvas != null) {
            gameCanvas.dispose();
            gameCanvas = null;
        }
        if (midletInstance != null) {
            midletInstance.notifyDestroyed();
            midletInstance = null;
        }
    }

    public void registerMidlet() {
        midletInstance = this;
    }

    /**
     功能：若当前没有其他画面，则创建并显示游戏画布；否则通知游戏画布重新显示。
     */
    public void showGame() {
        // Null means the display holds nothing or only the splash, so the game canvas is built,
        // made current and started; otherwise the existing canvas, if any, is only told it is
        // shown again.
        Displayable current = SplashCanvas.getNonSplashDisplayable();
        if (current == null) {
            gameCanvas = new GameApp(this);
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.start();
        } else {
            if (gameCanvas != null) {
                gameCanvas.showNotify();
            }
        }
    }

}
