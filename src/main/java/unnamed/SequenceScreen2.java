/*
 * Runs a timed digit-entry mini-game: five random digits must be keyed in order, while ten
 * on-screen buttons highlight the digit that comes next. The constructor starts loading images and
 * reads the button layout from a resource; update then streams images in each tick until loading
 * ends, after which it handles pause, key presses, the idle reset and the countdown. A correct
 * digit advances inputCount, and a wrong one draws a fresh sequence and restarts entry. Finishing
 * or running out of time moves to a result state that waits for the exit key, blinking first on
 * success. paint redraws the full board only when GameScreen.repaintNeeded is set, but redraws the
 * bottom countdown bar every frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SequenceScreen2 implements Screen {
    // elapsed time as {hours, minutes, seconds}
    public static int[] timer;
    // seconds allowed to enter the sequence
    public static int timeLimit;
    // 6666 = entering digits, 6667 = solved, 6668 = time ran out
    public int state;
    
    /**
     * Starts true; while set, update only advances loading and paint shows the loading bar.
     */
    private boolean loading;

    /**
     * Count of correct digits entered so far, from 0 to 5; update and paint read
     * sequence[inputCount] only in state 6666, which reaching 5 leaves.
     */
    public int inputCount;

    /**
     * The five target digits, each 0 to 9, refilled at construction, on a wrong press and on an
     * idle timeout.
     */
    public int[] sequence;
    
    /**
     * Ticks since the last correct digit or idle reset; at 15 the sequence is replaced.
     */
    private int idleTicks;
    
    /**
     * Set only on success, so the entry box blinks before the message and exit soft key appear.
     */
    private boolean flashing;
    
    /**
     * Chooses the entry box fill colour and is toggled while flashing.
     */
    private boolean flashOn;
    
    /**
     * Ticks since the last toggle; flashOn toggles every 8 ticks.
     */
    private int flashTicks;
    
    /**
     * Toggles so far; after 6 of them (48 ticks) flashing stops.
     */
    private int flashCount;
    
    /**
     * Set on a correct digit or an idle reset. The next update clears it and forces one full
     * repaint; while it is set, paint hides the next-digit highlight and idleTicks does not count.
     */
    private boolean redrawPending;
    
    /**
     * Set when the exit key is pressed in a result state, and reported by isExitRequested.
     */
    public boolean exitRequested;

    /**
     * Top-left corner {x, y} of each of the ten buttons, indexed by digit.
     */
    public int[][] buttonPositions;

    public SequenceScreen2() {
        this.state = 6666;
        this.loading = true;
        this.inputCount = 0;
        this.sequence = new int[5];
        this.idleTicks = 0;
        this.flashing = false;
        this.flashOn = true;
        this.flashTicks = 0;
        this.flashCount = 0;
        this.redrawPending = true;
        this.exitRequested = false;
        final short[] imageIds;
        // Image ids come from /seq.bin at 19; if any is missing, the image cache is cleared and an
        // incremental load is started, which update then drives.
        if (!GameScreen.allImagesLoaded(imageIds = GameScreen.loadShortArray("/seq.bin", 19))) {
            GameScreen.clearImages();
            GameScreen.startImageLoading(imageIds);
            GameScreen.incrementalLoad = true;
            this.loading = true;
        }
        randomizeSequence();
        GameScreen.resetTimer();
        BaseCanvas.resetSoftKeys();
        // Coordinates are stored as flat x,y pairs, so pair n fills button n: values {x0, y0, x1,
        // y1, ...} give buttonPositions[1] = {x1, y1}; the array can hold at most 20 values.
        final int[] positions = GameScreen.loadIntArray("/seq.bin", 43);
        this.buttonPositions = new int[10][2];
        int index = 0;
        for (int offset = 0; offset < positions.length; offset += 2) {
            this.buttonPositions[index][0] = positions[offset] + 0;
            this.buttonPositions[index][1] = positions[offset + 1] + 0;
            ++index;
        }
        // Clearing the shared timer restarts the countdown for this round.
        SequenceScreen2.timer[0] = 0;
        SequenceScreen2.timer[1] = 0;
        SequenceScreen2.timer[2] = 0;
        GameScreen.repaintNeeded = true;
        GameScreen.pauseMusic = true;
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(final int state) {
        this.state = state;
        GameScreen.repaintNeeded = true;
        // Both result states clear the soft keys, but only time-out shows exit key 3 at once;
        // success waits until flashing ends.
        switch (this.state) {
            case 6667: {
                BaseCanvas.resetSoftKeys();
                return;
            }
            case 6668: {
                BaseCanvas.resetSoftKeys();
                BaseCanvas.setSoftKey(3, 0);
                break;
            }
            default:
                return;
        }
    }

    public final void refresh() {
        GameScreen.repaintNeeded = true;
        if (GameScreen.paused) {
            return;
        }
        // Result states get key 3 in slot 0, and play gets key 4 in slot 1.
        int softKey = 0;
        int softKeySlot = 0;
        switch (this.state) {
            case 6667:
            case 6668: {
                BaseCanvas.resetSoftKeys();
                softKey = 3;
                softKeySlot = 0;
                break;
            }
            default: {
                BaseCanvas.resetSoftKeys();
                softKey = 4;
                softKeySlot = 1;
                break;
            }
        }
        BaseCanvas.setSoftKey(softKey, softKeySlot);
    }

    public final boolean isExitRequested() {
        return exitRequested;
    }

    public final void update() {
        // One batch loads per tick; once loadingImages drops, success shows soft key 4 and starts
        // play, while failure calls exitGame.
        if (this.loading) {
            this.state = 6666;
            GameScreen.loadNextImages();
            if (!GameScreen.loadingImages) {
                if (GameScreen.imagesLoaded) {
                    GameScreen.clearNeeded = true;
                    BaseCanvas.setSoftKey(4, 1);
                    this.state = 6666;
                    this.loading = false;
                    return;
                }
                GameScreen.exitGame();
            }
            return;
        }
        // Last tick's redrawPending becomes this tick's repaint flag, so each change is drawn once
        // and the board is then left alone.
        boolean repaintNeeded = false;
        if (this.redrawPending) {
            this.redrawPending = false;
            repaintNeeded = true;
        }
        GameScreen.repaintNeeded = repaintNeeded;
        if (GameScreen.paused) {
            SequenceScreen.instance.resume(this);
            return;
        }
        // This key pauses only during play; in result states it is consumed and ignored.
        if (BaseCanvas.isPressed(262144) != 0) {
            switch (this.state) {
                case 6667:
                case 6668: {
                    break;
                }
                default: {
                    GameScreen.pause();
                    break;
                }
            }
            return;
        }
        switch (this.state) {
            case 6666: {
                final int pressedDigit;
                if ((pressedDigit = BaseCanvas.getPressedDigit()) != -1) {
                    // The fifth correct digit completes the round with resultTextId 21 and a
                    // blinking success state. A wrong digit brings new digits but leaves idleTicks
                    // running.
                    if (this.sequence[this.inputCount] == pressedDigit) {
                        ++this.inputCount;
                        this.idleTicks = 0;
                        this.redrawPending = true;
                        GameScreen.repaintNeeded = true;
                        if (this.inputCount == 5) {
                            this.flashing = true;
                            this.setState(6667);
                            GameScreen.resultTextId = 21;
                        }
                    }
                    else {
                        GameScreen.repaintNeeded = true;
                        randomizeSequence();
                        this.inputCount = 0;
                    }
                }
                // Only ticks without a correct digit count; for example, the 15th quiet tick after
                // the last correct press throws away the part-entered sequence.
                if (!this.redrawPending) {
                    ++this.idleTicks;
                }
                // too long without input: start over with a new sequence
                if (this.idleTicks == 15) {
                    this.redrawPending = true;
                    this.idleTicks = 0;
                    this.inputCount = 0;
                    randomizeSequence();
                    GameScreen.repaintNeeded = true;
                }
                // The countdown is checked after input on every playing tick.
                this.updateTimer();
                return;
            }
            default: {
                return;
            }
            case 6667:
            case 6668: {
                // Blinking runs 8 ticks per toggle for 6 toggles, then the exit soft key appears.
                if (this.flashing) {
                    ++this.flashTicks;
                    if (this.flashTicks == 8) {
                        ++this.flashCount;
                        this.flashOn = !this.flashOn;
                        this.flashTicks = 0;
                        if (this.flashCount == 6) {
                            this.flashCount = 0;
                            this.flashing = false;
                            BaseCanvas.setSoftKey(3, 0);
                        }
                    }
                    GameScreen.repaintNeeded = true;
                }
                // When GameScreen.pendingStart is set, exiting also switches back to the menu
                // through returnToMenu.
                if (BaseCanvas.isPressed(131088) != 0) {
                    this.exitRequested = true;
                    if (GameScreen.pendingStart) {
                        returnToMenu();
                    }
                    BaseCanvas.resetSoftKeys();
                    break;
                }
            }
        }
    }

    public final void paint(final Graphics graphics) {
        if (this.loading) {
            GameScreen.drawLoadingBar(graphics);
            return;
        }
        if (GameScreen.paused) {
            SequenceScreen.drawSelectMenu(graphics);
            return;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (GameScreen.repaintNeeded) {
            // the digit strip holds ten glyphs stacked vertically
            final int digitHeight = GameScreen.images[23].getHeight() / 10;
            graphics.setColor(14649878);
            graphics.fillRect(0, 10, GameScreen.screenWidth, GameScreen.screenHeight - 20);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameScreen.screenWidth, 10);
            graphics.fillRect(24, 37, 81, 83);
            graphics.drawRect(6, 10, 115, 28);
            graphics.setColor(9043968);
            graphics.fillRect(0, 4, GameScreen.screenWidth, 1);
            graphics.setColor(11582461);
            graphics.drawRect(7, 11, 113, 26);
            if (this.flashOn) {
                graphics.setColor(12873777);
            }
            else {
                graphics.setColor(11222309);
            }
            graphics.fillRect(8, 12, 112, 25);
            for (int i = 0; i < this.buttonPositions.length; ++i) {
                graphics.setColor(11582461);
                graphics.drawRect(this.buttonPositions[i][0], this.buttonPositions[i][1], 24, 18);
                graphics.setColor(22617);
                graphics.drawRect(this.buttonPositions[i][0] + 1, this.buttonPositions[i][1] + 1, 22, 16);
            }
            for (int j = 0; j < 10; ++j) {
                boolean highlighted = false;
                // The next expected digit is highlighted only during play, and not on a frame
                // where redrawPending is still set.
                if (this.state == 6666) {
                    if (!this.redrawPending) {
                        boolean isNext = false;
                        if (this.sequence[this.inputCount] == j) {
                            isNext = true;
                        }
                        highlighted = isNext;
                    }
                    else {
                        highlighted = false;
                    }
                }
                else {
                    highlighted = false;
                }
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (highlighted) {
                    graphics.setColor(11222309);
                    graphics.fillRect(this.buttonPositions[j][0] + 2, this.buttonPositions[j][1] + 2, 21, 15);
                }
                // The clip covers one glyph cell, and the strip is drawn shifted up by j glyph
                // heights so only glyph j shows: with 12 px glyphs, digit 3 is drawn 36 px higher,
                // placing strip rows 36 to 47 in the cell. Anchor 20 is TOP|LEFT.
                graphics.setClip(this.buttonPositions[j][0] + 7, this.buttonPositions[j][1] + 3, GameScreen.images[23].getWidth(), digitHeight);
                ClippedDraw.drawImageClipped(graphics, GameScreen.images[23], this.buttonPositions[j][0] + 7, this.buttonPositions[j][1] + 3 - j * digitHeight, 20);
            }
            for (int k = 0; k < this.inputCount; ++k) {
                // Entered digits are laid out left to right from x 35, one glyph width apart.
                graphics.setClip(35 + GameScreen.images[23].getWidth() * k, 17, GameScreen.images[23].getWidth(), digitHeight);
                ClippedDraw.drawImageClipped(graphics, GameScreen.images[23], 35 + GameScreen.images[23].getWidth() * k, 17 - this.sequence[k] * digitHeight, 20);
            }
            // The result message waits until blinking has finished.
            if ((this.state == 6667 || this.state == 6668) && !this.flashing) {
                SequenceScreen.drawMessage(graphics, this.state, GameScreen.resultTextId);
            }
        }
        // The clip is reset because glyph drawing leaves it narrowed; the bottom bar and time text
        // are drawn on every frame.
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, GameScreen.screenHeight - 10, GameScreen.screenWidth, 10);
        graphics.setColor(9043968);
        graphics.fillRect(0, GameScreen.screenHeight - 4, GameScreen.screenWidth, 1);
        graphics.setColor(0);
        graphics.fillRect(50, 166, GameScreen.font.measureWidth(GameScreen.timeText) + 8, GameScreen.font.lineHeight - 1);
        GameScreen.font.drawBuffer(graphics, 54, 166, GameScreen.timeText);
    }

    // From a mini-game started in the practice menu back to the menu, loading its images.
    static void returnToMenu() {
        GameScreen.clearImages();
        // The menu's image ids are read from /seq.bin at 17 and loaded incrementally, and the menu
        // is put in state 4 before it is shown.
        GameScreen.startImageLoading(GameScreen.loadShortArray("/seq.bin", 17));
        GameScreen.incrementalLoad = true;
        SequenceScreen.dirty = true;
        SequenceScreen.instance.setState(4);
        GameScreen.setScreen(SequenceScreen.instance, false);
    }

    private void randomizeSequence() {
        for (int i = 0; i < this.sequence.length; ++i) {
            // nextInt() % 10 lies in -9 to 9, so abs gives 0 to 9; digits may repeat.
            this.sequence[i] = Math.abs(GameScreen.random.nextInt() % 10);
        }
    }

    private void updateTimer() {
        GameScreen.advanceTimer(SequenceScreen2.timer, -1);
        // Hours are ignored. At 0:45 elapsed, with the 60-second limit, 0:15 remains; the round
        // times out when elapsed first reaches 61.
        final int elapsed = SequenceScreen2.timer[1] * 60 + SequenceScreen2.timer[2];
        if (elapsed > SequenceScreen2.timeLimit) {
            if (Config.soundEnabled) {
                GameScreen.soundManager.play(5);
            }
            GameScreen.resultTextId = 22;
            this.setState(6668);
            GameScreen.repaintNeeded = true;
            return;
        }
        GameScreen.timeText.setLength(0);
        // The remaining minutes and seconds go into the shared timeText, which paint draws.
        BitmapFont.appendHms((SequenceScreen2.timeLimit - elapsed) / 60, (SequenceScreen2.timeLimit - elapsed) % 60, GameScreen.timeText);
    }

    static {
        SequenceScreen2.timer = new int[] { 0, 0, 0 };
        SequenceScreen2.timeLimit = 60;
    }
}
