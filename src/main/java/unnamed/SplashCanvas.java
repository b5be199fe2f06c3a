/*
 * Shows a full-screen black splash with the logo centred, then hands over to the game. The
 * constructor stores the MIDlet statically and makes this canvas current. startThread runs run on
 * a new thread, which repaints about every frameDelay ms while the canvas is shown. Once the
 * counted time passes splashDuration, run calls startGame to register the Midlet and show the
 * game. getNonSplashDisplayable reports what else, if anything, the display holds.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {
    public int     frameDelay;
    public long    splashDuration;
    public long    elapsed;
    public static MIDlet midlet;
    private Image logo;

    public SplashCanvas(MIDlet midlet) {
        frameDelay = 50; 
        splashDuration = 2000L; 
        elapsed = 0L;
        // Static so that getNonSplashDisplayable, which has no instance, can reach the display;
        // each new splash replaces it.
        SplashCanvas.midlet = midlet;
        loadLogo();                            
        setFullScreenMode(true);                 
        Display.getDisplay(midlet).setCurrent(this);
    }

    public static Displayable getNonSplashDisplayable() {
        Displayable display;
        if ((display = Display.getDisplay(midlet).getCurrent()) == null) {
            display = null;
        } else if (display instanceof SplashCanvas) {
            display = null;
        }

        return display;
    }

    public void startThread() {
        Thread t = new Thread(this);
        t.start();
    }

    /** 启动画面主循环 */
    public void run() {
         long frameStart;

            while (elapsed <= splashDuration) {
        
                // Time accrues only while the canvas is visible; the wait lets the display show it.
                if (!isShown()) {
                    try { Thread.sleep(frameDelay); } catch (Exception e) {}
                    continue;                         
                }

                frameStart = System.currentTimeMillis();
                update();                               
                repaint();                              
                serviceRepaints();                      

                // A frame faster than frameDelay sleeps for the rest and adds only that rest to
                // elapsed, so a 10 ms frame sleeps and adds 40. A slower frame adds 50 however
                // long it took. The loop ends once elapsed passes splashDuration, 2000.
                int spent = (int)(System.currentTimeMillis() - frameStart);
                if (spent < frameDelay) {
                    try { Thread.sleep(frameDelay - spent); } catch (Exception e) {}
                    elapsed += frameDelay - spent;
                } else {
                    elapsed += frameDelay;
                }
            }

        onLoopEnd();     

        try {
            // A failure while starting the game is discarded, and the thread then ends.
            startGame();              
        } catch (Exception e) {
            
        }
    }

    /** 钩子：循环自然结束 */
    private void onLoopEnd() {
        
    }

    /** 加载启动图片资源（/minisoyo.png） */
    public void loadLogo() {
        try {
            logo = Image.createImage("/minisoyo.png");
        } catch (Exception e) {
        }
    }

    /** 钩子：每帧更新逻辑（当前为空） */
    public void update() {
        
    }

    /** 进入正式游戏：保存 midlet 实例并显示游戏画面 */
    public void startGame() throws Exception {
        ((Midlet) midlet).registerMidlet();
        ((Midlet) midlet).showGame();
    }

    /** 绘制启动画面（居中显示 logo） */
    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        // logo stays null when loadLogo failed, which leaves a plain black screen.
        if (logo != null) {
            g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}
