/*
 * Base class for the game's screens. Each one supplies enter, exit and render, and may override
 * the tick, key and overlay hooks, which do nothing by default. pendingKey starts at -1, and
 * getAction maps key codes through the game canvas, so game must be set before any key arrives.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
     public byte        pendingKey;
     public GameCanvas         game;

    /** 屏幕生命周期钩子 */
     public abstract void enter();
     public abstract void exit();

    /** 每帧逻辑更新 */
     public void onTick() {}

    /** 渲染 */
    public abstract void render(Graphics g);

    public Screen() { this.pendingKey = -1; }

    /** 输入事件派发 */
    public void onKey(int keyCode) {}              // 按下
     public void onKeyRelease(int keyCode) {}       // 抬起

    /** 额外的叠加绘制，返回是否已绘制 */
    public boolean drawOverlay(Graphics g) { return false; }

    /** 绘制文本（通用工具方法） */
    public static final void drawText(Graphics g, String text, int x, int y) {
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
    }

    /** 获取游戏动作根据按键码（委托到 GameCanvas） */
    public final int getAction(int keyCode) {
        return game.getGameAction(keyCode);
    }
}
