/*
 * Runs the lock-picking mini-game as a Screen. The constructor starts loading its images, and
 * update polls that loading before play begins. After that, each update moves the current pin,
 * reads fire and pause, and counts down the time limit, while paint draws the pins using the image
 * and font state kept in GameScreen. The state moves one way, from picking to opened or out of
 * time, through setState; after that, update only waits for a key that sets exitRequested for the
 * caller.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// The lock-picking mini-game: the current pin rises and falls by itself; fire sets it
// at the shear line, fire at the wrong moment drops every pin set so far.
public final class LockGame implements Screen {
    // extra pins and extra pin speed: 0, or 2 after level 10
    public static int difficulty;
    // elapsed time as {hours, minutes, seconds}
    public static int[] timer = new int[]{0, 0, 0};
    // seconds allowed to open the lock
    public static int timeLimit = 60;
    // the moving pin's highest point, and the height at which it can be set
    public static final int PIN_TRAVEL = 24;
    /**
     * A press counts within 2 of this height. With a step of 2 the pin can be set at 16, 18 and
     * 20; with a step of 4, at 16 and 20.
     */
    public static final int SHEAR_LINE = 18;
    // 6666 = picking, 6667 = opened, 6668 = time ran out
    public int state = 6666;
    public boolean exitRequested = false;
    /**
     * Starts true even when the images are already in memory, so update goes through the load
     * branch at least once before play.
     */
    private boolean loading = true;
    public int pinCount;
    public int pinsSet;
    public int pinHeight;
    private int pinStep;

    public LockGame() {
        short[] imageIds = GameScreen.loadShortArray("/seq.bin", 20);
        if (!GameScreen.allImagesLoaded(imageIds)) {
            GameScreen.clearImages();
            GameScreen.startImageLoading(imageIds);
            GameScreen.incrementalLoad = true;
        }
        // With difficulty 0 this gives 3 pins moving 2 units a frame; with 2, it gives 5 pins
        // moving 4.
        this.pinCount = 3 + difficulty;
        this.pinStep = 2 + difficulty;
        GameScreen.resetTimer();
        BaseCanvas.resetSoftKeys();
        // Zeroing the elapsed time makes each new lock start from the full time limit.
        timer[0] = 0;
        timer[1] = 0;
        timer[2] = 0;
        GameScreen.repaintNeeded = true;
        GameScreen.pauseMusic = true;
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(int state) {
        this.state = state;
        GameScreen.repaintNeeded = true;
        // Leaving picking swaps the picking soft keys for the one that closes the result, the same
        // choice refresh makes.
        if (state != 6666) {
            BaseCanvas.resetSoftKeys();
            BaseCanvas.setSoftKey(3, 0);
        }
    }

    public final void refresh() {
        GameScreen.repaintNeeded = true;
        if (GameScreen.paused) {
            return;
        }
        BaseCanvas.resetSoftKeys();
        if (this.state == 6666) {
            BaseCanvas.setSoftKey(4, 1);
        } else {
            BaseCanvas.setSoftKey(3, 0);
        }
    }

    public final boolean isExitRequested() {
        return this.exitRequested;
    }

    public final void update() {
        if (this.loading) {
            GameScreen.loadNextImages();
            // Once loading stops, a failed load ends the game instead of painting missing images;
            // a finished load clears the screen and shows the picking soft key.
            if (!GameScreen.loadingImages) {
                if (!GameScreen.imagesLoaded) {
                    GameScreen.exitGame();
                    return;
                }
                GameScreen.clearNeeded = true;
                BaseCanvas.setSoftKey(4, 1);
                this.loading = false;
            }
            return;
        }
        GameScreen.repaintNeeded = true;
        if (GameScreen.paused) {
            SequenceScreen.instance.resume(this);
            return;
        }
        // After the result, the masked key ends the screen, and SequenceScreen2.returnToMenu runs
        // first when GameScreen.pendingStart is set.
        if (this.state != 6666) {
            if (BaseCanvas.isPressed(131088) != 0) {
                this.exitRequested = true;
                if (GameScreen.pendingStart) {
                    SequenceScreen2.returnToMenu();
                }
                BaseCanvas.resetSoftKeys();
            }
            return;
        }
        if (BaseCanvas.isPressed(262144) != 0) {
            GameScreen.pause();
            return;
        }
        if (BaseCanvas.isPressed(16) != 0) {
            // The press is judged at the height before this frame's move. A hit adds a pin and
            // opens the lock on the last one; a miss drops every set pin. Either way, the next pin
            // restarts from the bottom, rising.
            if (Math.abs(this.pinHeight - SHEAR_LINE) <= 2) {
                ++this.pinsSet;
                if (Config.soundEnabled) {
                    GameScreen.soundManager.play(5);
                }
                if (this.pinsSet == this.pinCount) {
                    GameScreen.resultTextId = 56;
                    this.setState(6667);
                    return;
                }
            } else {
                this.pinsSet = 0;
            }
            this.pinHeight = 0;
            this.pinStep = Math.abs(this.pinStep);
        }
        this.pinHeight += this.pinStep;
        // With step 2 the pin goes 2, 4 up to 24, then 22 down to 0, then rises again.
        if (this.pinHeight >= PIN_TRAVEL || this.pinHeight <= 0) {
            this.pinStep = -this.pinStep;
        }
        this.updateTimer();
    }

    public final void paint(Graphics graphics) {
        if (this.loading) {
            GameScreen.drawLoadingBar(graphics);
            return;
        }
        if (GameScreen.paused) {
            SequenceScreen.drawSelectMenu(graphics);
            return;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(14649878);
        graphics.fillRect(0, 10, GameScreen.screenWidth, GameScreen.screenHeight - 20);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, 10);
        graphics.fillRect(0, GameScreen.screenHeight - 10, GameScreen.screenWidth, 10);
        graphics.setColor(9043968);
        graphics.fillRect(0, 4, GameScreen.screenWidth, 1);
        graphics.fillRect(0, GameScreen.screenHeight - 4, GameScreen.screenWidth, 1);
        ClippedDraw.drawImageClipped(graphics, GameScreen.images[20], GameScreen.screenWidth - GameScreen.images[20].getWidth() >> 1, 30, 20);
        int pinWidth = GameScreen.images[19].getWidth();
        // Spaces the pins with equal gaps, including both ends: a 132-wide screen and a 12-wide
        // pin image give (132 - 36) / 4 = 24, so the pins sit at x 24, 60 and 96.
        int gap = (GameScreen.screenWidth - this.pinCount * pinWidth) / (this.pinCount + 1);
        // Pins stand on y 110 with their top at 110 - height - image height, so this is the top of
        // a pin raised to the shear line, where the red line goes.
        int lineY = 110 - SHEAR_LINE - GameScreen.images[19].getHeight();
        for (int i = 0; i < this.pinCount; ++i) {
            int x = gap + i * (gap + pinWidth);
            // Set pins stay at the shear line, the current one follows pinHeight, and later ones
            // rest at the bottom.
            int height = i < this.pinsSet ? SHEAR_LINE : (i == this.pinsSet ? this.pinHeight : 0);
            graphics.setColor(0);
            graphics.fillRect(x - 2, lineY - 6, pinWidth + 4, 110 - lineY + 8);
            ClippedDraw.drawImageClipped(graphics, GameScreen.images[19], x, 110 - height - GameScreen.images[19].getHeight(), 20);
            graphics.setColor(i < this.pinsSet ? 65280 : (i == this.pinsSet ? 16776960 : 10066329));
            // drawRect covers one pixel more each way than its size, so this outline matches the
            // filled box above.
            graphics.drawRect(x - 2, lineY - 6, pinWidth + 3, 110 - lineY + 7);
        }
        graphics.setColor(16711680);
        graphics.fillRect(gap - 4, lineY, GameScreen.screenWidth - 2 * gap + 8, 1);
        if (this.state != 6666) {
            SequenceScreen.drawMessage(graphics, this.state, GameScreen.resultTextId);
        }
        graphics.setColor(0);
        graphics.fillRect(50, 166, GameScreen.font.measureWidth(GameScreen.timeText) + 8, GameScreen.font.lineHeight - 1);
        GameScreen.font.drawBuffer(graphics, 54, 166, GameScreen.timeText);
    }

    private void updateTimer() {
        GameScreen.advanceTimer(timer, -1);
        int elapsed = timer[1] * 60 + timer[2];
        // The check is strictly greater, so with 60 seconds allowed, zero remaining is shown at 60
        // and the loss comes at 61.
        if (elapsed > timeLimit) {
            if (Config.soundEnabled) {
                GameScreen.soundManager.play(5);
            }
            GameScreen.resultTextId = 22;
            this.setState(6668);
            return;
        }
        GameScreen.timeText.setLength(0);
        // Shows the time left as minutes and seconds; 60 allowed and 45 elapsed gives 0 and 15.
        BitmapFont.appendHms((timeLimit - elapsed) / 60, (timeLimit - elapsed) % 60, GameScreen.timeText);
    }
}
