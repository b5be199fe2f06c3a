/*
 * Runs one game tick each time the timer fires, driving a GameCanvas through its static accessors.
 * The first tick in state 0 runs the blocking load for canvas.loadIndex, with state 1 during it
 * and 2 after, so later ticks see the load as running or done. Ticks are skipped while the canvas
 * isn't ready or is still busy. A missing screen, a running transition or state 3 only repaints. A
 * pending key uses up a whole tick, and about once a second the frame counter is cleared and
 * onFrameTick runs.
 */
package unnamed;

import java.util.TimerTask;

public final class GameTickTask extends TimerTask {
    private final GameCanvas canvas;

    public GameTickTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {
            // 状态 0：执行加载，加载期间为 1，完成后为 2
            if (GameCanvas.getState(this.canvas) == 0) {
                GameCanvas.setState(this.canvas, (byte) 1);
                ((GameApp) canvas).load(canvas.loadIndex);
                GameCanvas.setState(this.canvas, (byte) 2);
                return;
            }
            if (GameCanvas.getState(this.canvas) != 2 && GameCanvas.getState(this.canvas) != 4 && GameCanvas.getState(this.canvas) != 3) {
                return;
            }
            if (!GameCanvas.isReady(this.canvas)) {
                return;
            }
            if (GameCanvas.isBusy(this.canvas)) {
                return;
            }
            if (GameCanvas.getScreen(this.canvas) == null) {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
                return;
            }
            if (GameCanvas.isTransitioning(this.canvas) || GameCanvas.getState(this.canvas) == 3) {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
                return;
            }
            if (GameCanvas.getPendingKey(this.canvas) != -1) {
                GameCanvas.dispatchKey(this.canvas, GameCanvas.getPendingKey(this.canvas));
                GameCanvas.setPendingKey(this.canvas, (byte) -1);
                return;
            }
            // Busy brackets the frame so a run that overlaps an unfinished frame returns at the
            // isBusy check.
            GameCanvas.setBusy(this.canvas, true);
            GameCanvas.setStartTime(this.canvas, System.currentTimeMillis());
            GameCanvas.processFrame(this.canvas);
            if (GameCanvas.needsRepaint(this.canvas)) {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }
            GameCanvas.setBusy(this.canvas, false);
            GameCanvas.updateState(this.canvas);
            if (GameCanvas.getNowTime(this.canvas) - GameCanvas.getLastTime(this.canvas) > 1000L) {
                GameCanvas.setCounter(this.canvas, 0L);
                GameCanvas.setLastTime(this.canvas, GameCanvas.getNowTime(this.canvas));
                GameCanvas.onFrameTick(this.canvas);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
