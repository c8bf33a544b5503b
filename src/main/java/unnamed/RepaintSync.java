/*
 * Hands each frame from the game loop to the canvas paint callback. requestRepaint marks a frame
 * as wanted, safeRender draws it only if wanted and then signals, and awaitRepaint blocks until
 * that signal arrives or one second passes. repaintState, guarded by repaintLock, carries this
 * handshake.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RepaintSync {
    public static Object repaintLock;

    // 1 = repaint requested, 2 = idle
    public static volatile int repaintState;

    public static void requestRepaint(final Canvas canvas) {
        synchronized (RepaintSync.repaintLock) {
            RepaintSync.repaintState = 1;
        }
        canvas.repaint();
    }

    public static void awaitRepaint(final Canvas canvas) {
        try {
            // Pending paints are flushed only while the canvas is visible; a NullPointerException
            // marks the state idle so the wait below is skipped.
            if (canvas.isShown()) {
                canvas.serviceRepaints();
            }
        }
        catch (NullPointerException ex) {
            RepaintSync.repaintState = 2;
        }
        synchronized (RepaintSync.repaintLock) {
            if (RepaintSync.repaintState != 2) {
                try {
                    // The bounded wait means a missed paint stalls the caller for at most a
                    // second; afterwards the state is forced idle either way.
                    RepaintSync.repaintLock.wait(1000L);
                }
                catch (Exception ex2) {}
                RepaintSync.repaintState = 2;
            }
        }
    }

    public static void safeRender(final GameScreen gameScreen, final Graphics graphics) {
        // Only requested frames are drawn, and the finally block wakes the waiter even if
        // rendering throws.
        if (RepaintSync.repaintState == 1) {
            try {
                gameScreen.renderFrame(graphics);
            }
            finally {
                try {
                    synchronized (RepaintSync.repaintLock) {
                        RepaintSync.repaintState = 2;
                        RepaintSync.repaintLock.notifyAll();
                    }
                }
                catch (Exception ex) {}
            }
        }
    }

    static {
        RepaintSync.repaintLock = new Object();
        RepaintSync.repaintState = 2;
    }
}
