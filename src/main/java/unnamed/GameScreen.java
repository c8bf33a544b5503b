/*
 * Runs a MIDP game's main canvas. A worker thread started by startThread calls updateGame once per
 * frame, hands the repaint to RepaintSync, and sleeps out the rest of the frame time, while
 * renderFrame composes each frame in an off-screen image and copies it to the display. Start-up is
 * spread over eleven frames of loadStep, which read the record-store save, create sounds and load
 * fonts and language strings while a progress bar shows. After that each frame swaps in any screen
 * queued by setScreen, checks a four-digit debug entry and updates the current Screen, and hide
 * and show notifications drive pause, unpause and a pausable tick timer. Mostly static helpers
 * shared by the screens read indexed entries from packed resource files, cache up to 24 images,
 * page wrapped text with soft keys, and save settings and a five-entry high-score table.
 */
package unnamed;

import com.iplay._24II._24II;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class GameScreen
extends BaseCanvas
implements Runnable {
    /**
     * Target length of one frame in milliseconds; run sleeps off whatever the update and repaint
     * left of it. Set from the FRAMETIME property, 62 when that is missing or not a number.
     */
    public static int frameTime;
    public static MIDlet midlet;
    /**
     * Doubles as the run flag: run loops only while this is non-null, so stopThread ends the loop
     * after the frame in progress, and startThread starts a new thread only when it is null.
     */
    public static volatile Thread thread;
    public static int screenWidth;
    public static int screenHeight;
    public static String midletName;
    public static String midletVersion;
    public static String catalogUrl;
    public static boolean soundPresent;
    /**
     * Set by pause, unpause, handleShow, showText and the text paging code, and cleared by
     * renderFrame after a full frame; volatile since it is written from more than one thread.
     */
    public static volatile boolean repaintNeeded;
    /**
     * Asks renderFrame to fill the back buffer with black once before the current screen paints;
     * set on unpause and when the canvas is shown again.
     */
    public static boolean clearNeeded;
    public static boolean paused = false;
    public static boolean resumed = false;
    public static boolean hidden = false;
    public static boolean wasInterrupted = false;
    public static boolean timerPaused = false;
    /**
     * When this is true at the moment pause runs, the pause records resumeMusic and
     * wasInterrupted; while resumeMusic stays true, updateGame keeps running screen logic despite
     * paused, and handleShow does not unpause.
     */
    public static boolean pauseMusic = false;
    public static boolean resumeMusic = false;
    public static boolean showingDialog = false;
    /**
     * Once a save-failure dialog has been dismissed, writeRecord no longer raises it again for
     * later failures.
     */
    public static boolean dialogDismissed = false;
    public static Config soundManager;
    public static Random random = new Random();
    /**
     * State of the debug code entry in handleKeys: inputActive opens after the start key, and
     * digitBuffer collects decimal digits until it holds four.
     */
    private boolean inputActive;
    private int digitBuffer;
    public static boolean showMemory;
    private StringBuffer memoryText;
    public static boolean showFps = false;
    private long fpsWindowStart;
    private int frameCount;
    private int fps;
    private int lastFps;
    private StringBuffer fpsText;
    /**
     * When set, updateGame stops updating screens and counts exitCountdown down once per frame,
     * calling exitGame once it drops below zero; a countdown of 3 exits on the fourth frame.
     */
    public boolean exitPending;
    public int exitCountdown;
    /**
     * currentScreen is what updates and paints; nextScreen is queued by setScreen and swapped in
     * at the start of the next updateGame, so a change never lands in the middle of an update or
     * paint.
     */
    public static Screen currentScreen = null;
    public static Screen nextScreen = null;
    /**
     * Only reset by the swap in updateGame; the outgoing screen is replaced in both branches
     * there.
     */
    public static boolean keepCurrent;
    public static BitmapFont font;
    public static BitmapFont timeFont;
    public static boolean pendingStart;
    public static int pendingCommand = -1;
    public static final int[] directionDeltas;
    public static final int[] directionOrder;
    public boolean loaded = false;
    public static int resultTextId;
    /**
     * Counts start-up frames from 0 to 11; loaded turns true at step 10, and until then
     * renderFrame shows only a progress bar scaled to 11 steps.
     */
    public int loadStep = 0;
    public static StringBuffer[] highScoreNames;
    public static int[] highScores;
    /**
     * True when loadGame found record 1 of save.dat; load step 8 uses it to decide whether
     * defaults are created and saved.
     */
    public static boolean saveFound;
    public static int unlockedLevel;
    public static int totalScore;
    public static int continuesLeft;
    /**
     * Time the tick timer last consumed; advanceTimer moves it forward and hands back any partial
     * step, and pauseTimer and resumeTimer shift it so paused time is not counted.
     */
    public static long lastTickTime;
    public static boolean soundOn;
    public static boolean musicOn;
    public static int languageIndex;
    public static StringBuffer timeText;
    /**
     * Milliseconds already accumulated since the last tick when the timer was paused, restored by
     * resumeTimer.
     */
    private static long pausedElapsed;
    /**
     * Largest elapsed span advanceTimer has seen; used as the step size when a stop second is
     * given.
     */
    public static int maxStep;
    /**
     * Paging state for showText, drawText and updateText: textWidth is both the left x of the text
     * and the margin taken off the wrap width, textLine the page shown, scrollOffset where that
     * page starts in textBuffer, textResult the right soft key, textStyle the font scale.
     */
    private static int scrollOffset = 0;
    private static int textStyle;
    private static int textWidth;
    private static int textLine;
    private static int textResult;
    private static StringBuffer textBuffer;
    /**
     * Shared cache of 24 image slots indexed by id; every id passed to the loading helpers must be
     * below 24.
     */
    public static Image[] images;
    public static int loadIndex;
    public static boolean loadingImages;
    public static boolean imagesLoaded;
    public static short[] imageIds;
    public static int barColor;
    /**
     * Makes loadNextImages load one image per call and lets drawLoadingBar show progress; while
     * set, renderFrame also leaves out the soft keys. Cleared when an incremental load completes.
     */
    public static boolean incrementalLoad;
    /**
     * Off-screen image at canvas size, created on the first renderFrame; every frame is composed
     * here and then copied to the display with a single drawImage.
     */
    public Image backBuffer;
    public Graphics screenGraphics;

    public GameScreen(MIDlet app) {
        this.memoryText = new StringBuffer();
        this.fpsText = new StringBuffer();
        midlet = app;
        try {
            // Integer.parseInt throws NumberFormatException on null as well, so a missing
            // FORCESCREENWIDTH property falls back to the real canvas width, the same as a
            // malformed value.
            screenWidth = Integer.parseInt(app.getAppProperty("FORCESCREENWIDTH"));
        }
        catch (NumberFormatException e) {
            screenWidth = this.getWidth();
        }
        try {
            screenHeight = Integer.parseInt(app.getAppProperty("FORCESCREENHEIGHT"));
        }
        catch (NumberFormatException e) {
            screenHeight = this.getHeight();
        }
        midletName = app.getAppProperty("MIDlet-Name");
        midletVersion = app.getAppProperty("MIDlet-Version");
        String s = app.getAppProperty("SOUNDPRESENT");
        // Sound counts as present unless the property is exactly "N"; a missing property means
        // present.
        soundPresent = s == null || !s.equals("N");
        if (!soundPresent) {
            Config.soundEnabled = false;
        }
        BaseCanvas.swapSoftKeys = false;
        try {
            frameTime = Integer.parseInt(app.getAppProperty("FRAMETIME"));
        }
        catch (NumberFormatException e) {
            frameTime = 62;
        }
        // The name buffers must exist before loadGame or initDefaults append to them; the array
        // itself comes from the static initializer.
        for (int i = 0; i < highScoreNames.length; ++i) {
            GameScreen.highScoreNames[i] = new StringBuffer();
        }
        // The first screen; updateGame does not update it until loading has finished.
        currentScreen = new SequenceScreen();
        catalogUrl = midlet.getAppProperty("UNITYGAMECATALOGURL");
    }

    public final synchronized void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public static synchronized void stopThread() {
        thread = null;
    }

    public final void run() {
        // Each pass updates once, then hands the frame to RepaintSync to request and await the
        // repaint before the rest of the frame time is measured.
        while (thread != null) {
            long start = System.currentTimeMillis();
            if (resumed) {
                resumed = false;
            }
            this.updateGame();
            RepaintSync.requestRepaint(this);
            RepaintSync.awaitRepaint(this);
            int elapsed = (int)(System.currentTimeMillis() - start);
            // With 62 ms frames, a frame that took 40 ms sleeps 22 ms, and one that took 70 ms
            // still sleeps the 5 ms minimum, so the loop always yields.
            int delay = frameTime - elapsed;
            delay = Math.max(5, delay);
            if (delay <= 0) {
                continue;
            }
            try {
                Thread.sleep(delay);
            }
            catch (Exception exception) {}
        }
    }

    public final void hideNotify() {
        GameScreen.handleHide();
    }

    private static void handleHide() {
        // Keys are cleared so that a key held when the canvas was hidden is not seen as still down
        // on return.
        BaseCanvas.clearKeys();
        hidden = true;
        GameScreen.pause();
    }

    public static void pause() {
        // Repeated pauses return here, so the timer snapshot and music state of the first pause
        // are kept.
        if (paused) {
            return;
        }
        paused = true;
        GameScreen.pauseTimer();
        resumeMusic = false;
        // With pauseMusic set, the pause is recorded as an interruption with music to resume;
        // handleShow then leaves the game paused, and updateGame keeps running screen logic.
        if (pauseMusic) {
            resumeMusic = true;
            wasInterrupted = true;
        }
        repaintNeeded = true;
        // soundManager is only created at load step 2 when sound is enabled, so it can still be
        // null here.
        if (Config.soundEnabled && soundManager != null) {
            soundManager.pauseSounds();
        }
    }

    public static void unpause() {
        // Clears the screen on the next frame and resumes the timer from where pause stopped it.
        paused = false;
        repaintNeeded = true;
        clearNeeded = true;
        GameScreen.resumeTimer();
    }

    public final void showNotify() {
        GameScreen.handleShow();
    }

    private static void handleShow() {
        resumed = true;
        hidden = false;
        repaintNeeded = true;
        clearNeeded = true;
        currentScreen.refresh();
        BaseCanvas.clearKeys();
        // A pause with music pending stays paused until something else calls unpause.
        if (paused && !resumeMusic) {
            GameScreen.unpause();
        }
    }

    public final synchronized void renderFrame(Graphics graphics) {
        // Sized from getWidth and getHeight, while the clears below use screenWidth and
        // screenHeight, which the FORCESCREEN properties can change.
        if (this.backBuffer == null) {
            this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
        }
        this.screenGraphics = graphics;
        Graphics offscreen = this.backBuffer.getGraphics();
        // During loading only the black background and the bar are drawn, with 11 as the total so
        // that loadStep 0 to 10 fills it.
        if (!this.loaded) {
            offscreen.setColor(0);
            offscreen.setClip(0, 0, screenWidth, screenHeight);
            offscreen.fillRect(0, 0, screenWidth, screenHeight);
            GameScreen.drawProgressBar(offscreen, 11, this.loadStep);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer is copied with its top-left
            // corner at the origin.
            this.screenGraphics.drawImage(this.backBuffer, 0, 0, 20);
            return;
        }
        // The save-failure dialog replaces the whole frame; the current screen is not painted
        // while it shows.
        if (showingDialog) {
            offscreen.setColor(0);
            offscreen.setClip(0, 0, screenWidth, screenHeight);
            offscreen.fillRect(0, 0, screenWidth, screenHeight);
            // The text starts one sixteenth of the width in and wraps at fifteen sixteenths; on a
            // 240-pixel screen that is x 15 and a wrap width of 225.
            font.wrapWidth = screenWidth - (screenWidth >> 4);
            font.scale = 10;
            font.drawStringByIdAt(offscreen, screenWidth >> 4, 20, 132, 0);
            BaseCanvas.drawSoftKeys(offscreen);
            this.screenGraphics.drawImage(this.backBuffer, 0, 0, 20);
            return;
        }
        if (clearNeeded) {
            offscreen.setColor(0);
            offscreen.setClip(0, 0, screenWidth, screenHeight);
            offscreen.fillRect(0, 0, screenWidth, screenHeight);
            clearNeeded = false;
        }
        // No part of the screen is painted on a frame where a replacement is queued; the swap
        // happens in the next updateGame.
        if (currentScreen != null && nextScreen == null) {
            currentScreen.paint(offscreen);
            // Soft keys are hidden during an incremental image load and after an interruption that
            // left music to resume.
            if (!incrementalLoad && !wasInterrupted) {
                font.wrapWidth = screenWidth;
                BaseCanvas.drawSoftKeys(offscreen);
            }
        }
        if (showFps) {
            this.drawFps(offscreen);
        }
        if (showMemory) {
            this.drawMemory(offscreen);
        }
        // repaintNeeded is cleared only on this full path; the loading and dialog paths return
        // above and leave it unchanged.
        repaintNeeded = false;
        this.screenGraphics.drawImage(this.backBuffer, 0, 0, 20);
    }

    private void updateFps() {
        int count;
        // Counts frames in windows longer than one second; at the end of a window the count
        // becomes fps and restarts at zero, so the shown value lags by up to one window.
        if (System.currentTimeMillis() - this.fpsWindowStart > 1000L) {
            this.fpsWindowStart = System.currentTimeMillis();
            this.fps = this.frameCount;
            count = 0;
        } else {
            count = this.frameCount + 1;
        }
        this.frameCount = count;
    }

    private void drawFps(Graphics graphics) {
        // The text is rebuilt only when the value changed, not on every frame.
        if (this.lastFps != this.fps) {
            this.lastFps = this.fps;
            this.fpsText.setLength(0);
            this.fpsText.append(this.fps);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int width = font.measureWidth(this.fpsText);
        graphics.setColor(0);
        // A black box behind the digits erases the previous value, because the overlay is drawn
        // over whatever the screen painted.
        graphics.fillRect(0, 0, width, font.lineHeight);
        font.drawBuffer(graphics, 0, 0, this.fpsText);
    }

    private void drawMemory(Graphics graphics) {
        this.memoryText.setLength(0);
        // Free heap in bytes, right-aligned at the top edge and rebuilt every frame.
        this.memoryText.append((int)Runtime.getRuntime().freeMemory());
        int width = font.measureWidth(this.memoryText);
        graphics.setColor(0);
        graphics.fillRect(screenWidth - width, 0, width, font.lineHeight);
        font.drawBuffer(graphics, screenWidth - width, 0, this.memoryText);
    }

    // Debug codes: key 128 starts input, then four digits select the action.
    private void handleKeys() {
        // Pressing the start key again restarts entry with an empty buffer.
        if (BaseCanvas.isPressed(128) != 0) {
            this.inputActive = true;
            this.digitBuffer = 0;
            return;
        }
        if (this.inputActive) {
            int level;
            if (BaseCanvas.isPressed(130880) != 0) {
                // Digits shift in as decimal and entry ends on the first value of at least 1000;
                // typing 2, 0, 0, 5 gives 2, 20, 200, 2005 and toggles the fps overlay. Leading
                // zeros keep the buffer at 0 and so do not count toward the four digits.
                this.digitBuffer = this.digitBuffer * 10 + BaseCanvas.getPressedDigit();
                if (this.digitBuffer >= 1000) {
                    this.inputActive = false;
                    if (this.digitBuffer == 2005) {
                        showFps = !showFps;
                    }
                    if (this.digitBuffer == 2006) {
                        showMemory = !showMemory;
                    }
                    if (this.digitBuffer == 2007) {
                        System.gc();
                    }
                    // Skipped on the sequence screen and while the current screen's state is 3.
                    if (this.digitBuffer == 2008 && currentScreen != SequenceScreen.instance && currentScreen.getState() != 3) {
                        resultTextId = 138;
                        currentScreen.setState(6667);
                    }
                    if (this.digitBuffer == 2009 && currentScreen instanceof PlayScreen) {
                        ((PlayScreen)currentScreen).setSpriteState(((PlayScreen)currentScreen).hero, 2);
                    }
                    // Codes 3001 to 3020 jump to a level, and only from the sequence screen; 3007
                    // gives level 7, stored zero-based as PlayScreen.currentLevel 6.
                    if (this.digitBuffer > 3000 && (level = this.digitBuffer - 3000) <= 20 && level > 0 && currentScreen == SequenceScreen.instance) {
                        SequenceScreen.sceneActive = false;
                        pendingCommand = 131;
                        pendingStart = true;
                        PlayScreen.currentLevel = --level;
                        GameScreen.setScreen(new PlayScreen(), true);
                    }
                }
            }
        }
    }

    public static void exitGame() {
        ((_24II)midlet).quit();
    }

    private synchronized void updateGame() {
        // A hidden canvas does no work at all, not even the loading steps.
        if (hidden) {
            return;
        }
        if (!this.loaded) {
            // One loading step runs per frame so that the progress bar can repaint between steps;
            // steps without a case only advance the bar.
            switch (this.loadStep) {
                case 0: {
                    // Step 0 must come before step 8, which needs saveFound and languageIndex from
                    // the save.
                    GameScreen.loadGame();
                    break;
                }
                case 2: {
                    // With sound disabled no Config object is made; step 8 and pause check
                    // soundEnabled before they touch soundManager.
                    if (!Config.soundEnabled) break;
                    soundManager = new Config();
                    soundManager.allocate(Config.soundFiles.length);
                    for (int i = 0; i < Config.soundFiles.length; ++i) {
                        soundManager.load(i, Config.soundFiles[i]);
                    }
                    break;
                }
                case 8: {
                    font = new BitmapFont(5, "/test.font");
                    boolean stringsLoaded = false;
                    // On a first run the English strings load before initDefaults, which takes the
                    // default high-score names from strings 144 to 148, and saveGame then writes
                    // the new defaults.
                    if (!saveFound) {
                        font.loadStrings("/en.dat");
                        stringsLoaded = true;
                        GameScreen.initDefaults();
                        GameScreen.saveGame();
                    } else if (Config.soundEnabled) {
                        soundManager.restore(soundOn);
                    }
                    if (!stringsLoaded) {
                        // Index 0 and 1 both select English; a value outside 0 to 5 loads no
                        // strings file here.
                        switch (languageIndex) {
                            case 0: 
                            case 1: {
                                font.loadStrings("/en.dat");
                                break;
                            }
                            case 2: {
                                font.loadStrings("/fr.dat");
                                break;
                            }
                            case 3: {
                                font.loadStrings("/it.dat");
                                break;
                            }
                            case 4: {
                                font.loadStrings("/de.dat");
                                break;
                            }
                            case 5: {
                                font.loadStrings("/es.dat");
                            }
                        }
                    }
                    font.letterSpacing = 1;
                    timeFont = new BitmapFont(12, "/time.font");
                    // Needs the strings loaded above, since the time font's character set comes
                    // from string 150.
                    timeFont.charset = BitmapFont.getString(150);
                    font.icons[3].setLength(0);
                    font.icons[3].append(midletName);
                    font.icons[4].setLength(0);
                    font.icons[4].append(midletVersion);
                    break;
                }
                case 10: {
                    // loadStep still increments below and ends at 11, which the progress bar
                    // treats as full.
                    this.loaded = true;
                    break;
                }
            }
            ++this.loadStep;
            return;
        }
        BaseCanvas.updateKeys();
        // Once exit is pending, keys are still polled but nothing else updates.
        if (this.exitPending) {
            --this.exitCountdown;
            if (this.exitCountdown < 0) {
                GameScreen.exitGame();
            }
            return;
        }
        // When paused without music pending, frames still render but no screen logic runs.
        if (paused && !resumeMusic) {
            return;
        }
        if (showingDialog) {
            // Only the dismiss key leaves the dialog; all other input is swallowed while it shows.
            if (BaseCanvas.isPressed(131088) != 0) {
                showingDialog = false;
                dialogDismissed = true;
                BaseCanvas.resetSoftKeys();
            }
            return;
        }
        if (nextScreen != null) {
            // Either branch ends with the queued screen as current; keepCurrent is only consumed
            // here.
            if (keepCurrent) {
                keepCurrent = false;
            } else {
                currentScreen = null;
            }
            currentScreen = nextScreen;
            nextScreen = null;
        }
        this.handleKeys();
        // A screen queued by handleKeys during this same frame skips this update and becomes
        // current on the next one.
        if (currentScreen != null && nextScreen == null) {
            currentScreen.update();
        }
        this.updateFps();
    }

    public static void setScreen(Screen screen, boolean keep) {
        keepCurrent = keep;
        nextScreen = screen;
        // The collection runs when the screen is queued, before the old screen is dropped by the
        // swap in updateGame.
        System.gc();
    }

    public static int saveGame() {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        int result = 0;
        try {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            // Record layout, which loadGame reads back in the same order: six ints (sound, music,
            // language, unlocked level, total score, continues), five high scores, then five UTF
            // names. A change on one side needs the same change on the other.
            dataStream.writeInt(soundOn ? 1 : 0);
            dataStream.writeInt(musicOn ? 1 : 0);
            dataStream.writeInt(languageIndex);
            dataStream.writeInt(unlockedLevel);
            dataStream.writeInt(totalScore);
            dataStream.writeInt(continuesLeft);
            for (int i = 0; i < 5; ++i) {
                dataStream.writeInt(highScores[i]);
            }
            for (int i = 0; i < 5; ++i) {
                dataStream.writeUTF(highScoreNames[i].toString());
            }
            // The result is writeRecord's code: 0 when record 1 was written, negative otherwise.
            result = GameScreen.writeRecord("save.dat", byteStream);
        }
        catch (IOException e) {
        }
        finally {
            // Each close is guarded on its own, so a failure on one does not skip the other.
            try {
                if (byteStream != null) {
                    byteStream.close();
                    byteStream = null;
                }
            }
            catch (IOException e) {}
            try {
                if (dataStream != null) {
                    dataStream.close();
                    dataStream = null;
                }
            }
            catch (IOException e) {}
        }
        return result;
    }

    private static void loadGame() {
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try {
            byteStream = GameScreen.openSaveStream("save.dat");
            // A null stream means there is no readable record 1, which load step 8 treats as a
            // first run.
            saveFound = byteStream != null;
            if (saveFound) {
                dataStream = new DataInputStream(byteStream);
                soundOn = dataStream.readInt() != 0;
                musicOn = dataStream.readInt() != 0;
                languageIndex = dataStream.readInt();
                unlockedLevel = dataStream.readInt();
                totalScore = dataStream.readInt();
                continuesLeft = dataStream.readInt();
                // Fields read before an IOException keep the values already read; the exception is
                // swallowed.
                for (int i = 0; i < 5; ++i) {
                    highScores[i] = dataStream.readInt();
                }
                for (int i = 0; i < 5; ++i) {
                    highScoreNames[i].setLength(0);
                    highScoreNames[i].append(dataStream.readUTF());
                }
            } else {
                // Without a save only sound, music and language are set here; the remaining fields
                // keep their values until initDefaults runs at load step 8.
                soundOn = false;
                musicOn = false;
                languageIndex = 0;
            }
        }
        catch (IOException e) {
        }
        finally {
            try {
                if (byteStream != null) {
                    byteStream.close();
                    byteStream = null;
                }
            }
            catch (IOException e) {}
            try {
                if (dataStream != null) {
                    dataStream.close();
                    dataStream = null;
                }
            }
            catch (IOException e) {}
        }
    }

    // Looks up the entry's offset in the header table, skips to it and reads the length-prefixed data.
    public static byte[][] loadByteTable(String path, int index) {
        byte[] skipBuffer = new byte[1024];
        byte[] data = null;
        InputStream inputStream = null;
        try {
            inputStream = midlet.getClass().getResourceAsStream(path);
            // Skips a 4-byte lead and index four-byte entries; for index 2 that is 12 bytes, after
            // which the next four bytes hold the big-endian offset of entry 2.
            int headerSkip = 4 + (index << 2);
            int remaining = headerSkip;
            while (remaining > 0) {
                int chunk = remaining < skipBuffer.length ? remaining : skipBuffer.length;
                remaining -= inputStream.read(skipBuffer, 0, chunk);
            }
            int offset = (inputStream.read() & 0xFF) << 24 | (inputStream.read() & 0xFF) << 16 | (inputStream.read() & 0xFF) << 8 | inputStream.read() & 0xFF;
            // The offset counts from just after that table entry, because skipping starts at the
            // current stream position.
            int toSkip = offset;
            while (toSkip > 0) {
                int chunk = toSkip < skipBuffer.length ? toSkip : skipBuffer.length;
                toSkip -= inputStream.read(skipBuffer, 0, chunk);
            }
            toSkip = (inputStream.read() & 0xFF) << 24 | (inputStream.read() & 0xFF) << 16 | (inputStream.read() & 0xFF) << 8 | inputStream.read() & 0xFF;
            data = new byte[toSkip];
            int total = 0;
            int read = 1;
            // Stops once the array is full or read returns no bytes.
            while (total < data.length && read > 0) {
                read = inputStream.read(data, total, data.length - total);
                total += read;
            }
        }
        catch (Exception e) {
            // Any failure on the way, such as a missing resource or a short stream, yields null.
            data = null;
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    System.gc();
                }
            }
            catch (IOException e) {}
        }
        if (data == null) {
            return null;
        }
        // The payload starts with a column count and a row count of one unsigned byte each, then
        // rows times columns bytes in row-major order; 3 columns and 2 rows take bytes 2 to 7.
        int columns = data[0] & 0xFF;
        int rows = data[1] & 0xFF;
        byte[][] table = new byte[rows][columns];
        int pos = 2;
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                table[i][j] = data[pos];
                ++pos;
            }
        }
        return table;
    }

    private static ByteArrayInputStream openSaveStream(String name) {
        RecordStore recordStore = null;
        try {
            // Opening with create set to true makes an empty store on the first run, and reading
            // record 1 from it then fails.
            recordStore = RecordStore.openRecordStore(name, true);
        }
        catch (RecordStoreException e) {}
        catch (Exception e) {}
        ByteArrayInputStream stream = null;
        boolean found = false;
        try {
            // Only record 1 is read; if opening failed above, this line throws as well and is
            // caught like a missing record, so the method returns null.
            stream = new ByteArrayInputStream(recordStore.getRecord(1));
        }
        catch (RecordStoreException e) {}
        catch (Exception e) {}
        finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
                found = stream != null;
            }
            catch (Exception e) {}
        }
        return found ? stream : null;
    }

    private static int writeRecord(String name, ByteArrayOutputStream byteStream) {
        RecordStore recordStore = null;
        // Result codes: 0 written; -1 if the record was added at another id or an unexpected error
        // occurred; -2 if adding failed for another reason; -3 if the store is full.
        int result = 0;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            // Overwrites record 1 when it exists; an InvalidRecordIDException means there is none
            // yet, so the data is added instead.
            recordStore.setRecord(1, byteStream.toByteArray(), 0, byteStream.size());
        }
        catch (InvalidRecordIDException e) {
            try {
                int recordId = recordStore.addRecord(byteStream.toByteArray(), 0, byteStream.size());
                // The save has to land in record 1, since openSaveStream reads only that id.
                if (recordId != 1) {
                    result = -1;
                }
            }
            catch (RecordStoreFullException e2) {
                result = -3;
            }
            catch (Exception e2) {
                result = -2;
            }
        }
        catch (RecordStoreFullException e) {
            result = -3;
        }
        catch (Exception e) {
            result = -1;
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception e) {}
            }
        }
        System.gc();
        // Any failure raises the dialog that renderFrame shows, with soft key 3 set, unless the
        // player has already dismissed one.
        if (result != 0 && !dialogDismissed) {
            BaseCanvas.setSoftKey(3, 0);
            showingDialog = true;
        }
        return result;
    }

    public static short[] loadShortArray(String path, int index) {
        byte[] bytes = GameScreen.loadBytes(path, index);
        // Pairs are little-endian, so bytes 0x34 then 0x12 give 0x1234; an odd trailing byte is
        // ignored.
        short[] values = new short[bytes.length >> 1];
        for (int i = 0; i < values.length; ++i) {
            values[i] = (short)(bytes[i << 1] & 0xFF | (bytes[(i << 1) + 1] & 0xFF) << 8);
        }
        return values;
    }

    public static int[] loadIntArray(String path, int index) {
        byte[] bytes = GameScreen.loadBytes(path, index);
        int[] values = new int[bytes.length >> 2];
        for (int i = 0; i < values.length; ++i) {
            // Four bytes with the least significant first, unlike the big-endian offset and length
            // in the container header; one to three trailing bytes are dropped.
            values[i] = bytes[i << 2] & 0xFF | (bytes[(i << 2) + 1] & 0xFF) << 8 | (bytes[(i << 2) + 2] & 0xFF) << 16 | (bytes[(i << 2) + 3] & 0xFF) << 24;
        }
        return values;
    }

    // Looks up the entry's offset in the header table, skips to it and reads the length-prefixed data.
    private static byte[] loadBytes(String path, int index) {
        byte[] skipBuffer = new byte[4096];
        byte[] data = null;
        InputStream inputStream = null;
        try {
            inputStream = midlet.getClass().getResourceAsStream(path);
            // Same container layout as loadByteTable but with a 4096-byte skip buffer, and the
            // payload is returned raw instead of being split into a table.
            int headerSkip = 4 + (index << 2);
            int remaining = headerSkip;
            while (remaining > 0) {
                int chunk = remaining < skipBuffer.length ? remaining : skipBuffer.length;
                remaining -= inputStream.read(skipBuffer, 0, chunk);
            }
            int offset = (inputStream.read() & 0xFF) << 24 | (inputStream.read() & 0xFF) << 16 | (inputStream.read() & 0xFF) << 8 | inputStream.read() & 0xFF;
            int toSkip = offset;
            while (toSkip > 0) {
                int chunk = toSkip < skipBuffer.length ? toSkip : skipBuffer.length;
                toSkip -= inputStream.read(skipBuffer, 0, chunk);
            }
            offset = (inputStream.read() & 0xFF) << 24 | (inputStream.read() & 0xFF) << 16 | (inputStream.read() & 0xFF) << 8 | inputStream.read() & 0xFF;
            data = new byte[offset];
            int total = 0;
            int read = 1;
            while (total < data.length && read > 0) {
                read = inputStream.read(data, total, data.length - total);
                total += read;
            }
            System.gc();
        }
        catch (Exception e) {
            // Any failure gives null.
            data = null;
            System.gc();
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    System.gc();
                }
            }
            catch (IOException e) {}
        }
        return data;
    }

    public static void resetTimer() {
        // Starts a fresh count from now and empties timeText.
        lastTickTime = System.currentTimeMillis();
        timeText.setLength(0);
        timerPaused = false;
    }

    public static void pauseTimer() {
        // Only the first call takes the snapshot, so a second pause cannot overwrite the carried
        // time with a larger value.
        if (timerPaused) {
            return;
        }
        timerPaused = true;
        pausedElapsed = System.currentTimeMillis() - lastTickTime;
    }

    public static void resumeTimer() {
        if (!timerPaused) {
            return;
        }
        timerPaused = false;
        // For example, if the timer was paused 400 ms after the last tick, resuming sets
        // lastTickTime 400 ms before now, so the next advanceTimer counts those 400 ms but not the
        // paused span.
        lastTickTime = System.currentTimeMillis() - pausedElapsed;
    }

    // Advances clock {hours, minutes, seconds} by the time elapsed since the last call.
    public static int advanceTimer(int[] clock, int stopSecond) {
        int step;
        if (timerPaused) {
            // A paused timer is resumed first, so calling this also ends a pause.
            GameScreen.resumeTimer();
        }
        long now = System.currentTimeMillis();
        int elapsed = (int)(now - lastTickTime);
        lastTickTime = now;
        // With stopSecond at -1 the step is one second; otherwise it is maxStep, the longest gap
        // seen so far.
        step = stopSecond != -1 ? maxStep : 1000;
        // The returned count is taken before the loop; in stop mode it can exceed the single tick
        // actually applied.
        int steps = elapsed / step;
        // With stopSecond -1 and 2350 ms elapsed, two full chunks tick the seconds twice; the last
        // 350 ms is not a full step and is added back through lastTickTime, so it carries to the
        // next call. The method returns 2.
        while (elapsed >= 0) {
            int chunk = Math.min(step, elapsed);
            maxStep = Math.max(elapsed, maxStep);
            elapsed -= chunk;
            if (chunk >= step) {
                // In stop mode the seconds field is held once it equals stopSecond, and the break
                // below applies at most one tick per call.
                if (stopSecond == -1 || clock[2] != stopSecond) {
                    // Seconds and minutes wrap at 60; hours run from 1 to 12 and go from 12 back
                    // to 1.
                    if (++clock[2] >= 60) {
                        clock[2] = 0;
                        if (++clock[1] >= 60) {
                            clock[1] = 0;
                            ++clock[0];
                            if (clock[0] > 12) {
                                clock[0] = 1;
                            }
                        }
                    }
                }
                if (stopSecond == -1) continue;
                break;
            }
            lastTickTime -= chunk;
            if (elapsed == 0) break;
        }
        return steps;
    }

    private static void initDefaults() {
        // Resets progress and the high-score table; unlockedLevel and the settings are left as
        // they are.
        continuesLeft = 3;
        totalScore = 0;
        highScores[0] = 10000;
        highScores[1] = 8000;
        highScores[2] = 5000;
        highScores[3] = 2000;
        highScores[4] = 1000;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 15; ++j) {
                highScoreNames[i].setLength(0);
            }
        }
        // The default names come from the loaded strings, so this must run after font.loadStrings.
        String name = BitmapFont.getString(144);
        highScoreNames[0].append(name);
        name = BitmapFont.getString(145);
        highScoreNames[1].append(name);
        name = BitmapFont.getString(146);
        highScoreNames[2].append(name);
        name = BitmapFont.getString(147);
        highScoreNames[3].append(name);
        name = BitmapFont.getString(148);
        highScoreNames[4].append(name);
    }

    /**
     * Draws the width-by-height region of image that starts at srcX,srcY, placed at x,y and
     * limited to the current clip, then restores the clip; returns false without drawing when the
     * region lies outside the clip.
     */
    public static boolean drawClippedImage(Graphics graphics, Image image, int x, int y, int width, int height, int srcX, int srcY) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipRight = clipX + clipWidth;
        int clipBottom = clipY + clipHeight;
        int drawX = x;
        int drawY = y;
        int drawWidth = x + width > clipRight ? clipRight - drawX : width;
        int drawHeight = y + height > clipBottom ? clipBottom - drawY : height;
        int offsetX = srcX;
        int offsetY = srcY;
        if (drawX + width < clipX || drawX > clipRight || drawY + height < clipY || drawY > clipBottom) {
            return false;
        }
        // For example, with clip 0,0,240,320, x -10, width 30 and srcX 60, the left 10 pixels are
        // cut off: drawWidth becomes 20, offsetX 70 and drawX 0.
        if (drawX < clipX) {
            drawWidth = width - (clipX - drawX);
            offsetX += clipX - drawX;
            drawX = clipX;
        }
        if (drawY < clipY) {
            drawHeight = height - (clipY - drawY);
            offsetY += clipY - drawY;
            drawY = clipY;
        }
        graphics.setClip(drawX, drawY, drawWidth, drawHeight);
        // The whole image is placed so that source pixel offsetX,offsetY lands on drawX,drawY, and
        // the temporary clip keeps only the wanted region; in the example the image goes to x -70.
        int imageY = drawY - offsetY;
        int imageX = drawX - offsetX;
        ClippedDraw.drawImageClipped(graphics, image, imageX, imageY, 20);
        // The caller's clip is restored so that later drawing is unaffected.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return true;
    }

    public static void showText(int style, int x, StringBuffer text, int resultKey) {
        boolean hasArrow = images[10] != null;
        // textWidth is the left x plus the width of image 10 when that is loaded; it is also taken
        // off the wrap width, which leaves the same margin on the right where drawText puts the
        // arrows.
        textWidth = x + (hasArrow ? images[10].getWidth() : 0) - 0;
        textBuffer.setLength(0);
        textBuffer.append(text.toString());
        scrollOffset = 0;
        textLine = 0;
        textResult = resultKey;
        font.wrapWidth = screenWidth - textWidth;
        textStyle = style;
        font.scale = textStyle;
        // Soft keys are left alone while sequenceData[1] is 2.
        if (SequenceScreen.sequenceData[1] != 2) {
            int leftKey;
            // A result of -1 from nextPageStart is treated as no further page: text with one page
            // gets left soft key 3, and longer text gets 91 until its last page.
            boolean hasMore = font.nextPageStart(0 + textWidth, 0, textBuffer, textLine + 1) != -1;
            if (!hasMore) {
                BaseCanvas.resetSoftKeys();
                leftKey = 3;
            } else {
                leftKey = 91;
            }
            BaseCanvas.setSoftKey(leftKey, 0);
            BaseCanvas.setSoftKey(textResult, 1);
        }
        repaintNeeded = true;
    }

    public static void drawText(Graphics graphics, int y) {
        font.wrapWidth = screenWidth - textWidth;
        font.scale = textStyle;
        // Drawing starts at scrollOffset, the start of page textLine.
        font.drawWrapped(graphics, textWidth, y, textBuffer, scrollOffset);
        int textHeight = font.lineHeight * font.scale;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Image 10 at the bottom right marks a further page, and image 11 at the top marks earlier
        // pages; each is skipped when its image is not loaded.
        if (font.nextPageStart(textWidth, y, textBuffer, textLine + 1) != -1 && images[10] != null) {
            Image image = images[10];
            int arrowX = screenWidth - textWidth;
            int arrowY = y + textHeight - images[10].getHeight() + 0;
            ClippedDraw.drawImageClipped(graphics, image, arrowX, arrowY, 20);
        }
        if (textLine > 0 && images[11] != null) {
            Image image = images[11];
            int arrowX = screenWidth - textWidth;
            int arrowY = y + 0;
            ClippedDraw.drawImageClipped(graphics, image, arrowX, arrowY, 20);
        }
    }

    public static boolean updateText() {
        font.wrapWidth = screenWidth - textWidth;
        // Returns true to close the text: on the first key only when the right soft key has been
        // assigned, and on the second key only on the last page.
        if (BaseCanvas.isPressed(262144) != 0 && BaseCanvas.getSoftKey(1) != -1 || BaseCanvas.isPressed(131072) != 0 && font.nextPageStart(textWidth, 0, textBuffer, textLine + 1) == -1) {
            return true;
        }
        if (BaseCanvas.isPressed(131090) != 0) {
            repaintNeeded = true;
            font.scale = textStyle;
            // Paging forward moves textLine and scrollOffset to the next page; on reaching the
            // last page, the left soft key changes to 3.
            int nextIndex = font.nextPageStart(textWidth, 0, textBuffer, textLine + 1);
            if (nextIndex != -1) {
                ++textLine;
                scrollOffset = nextIndex;
                if (font.nextPageStart(textWidth, 0, textBuffer, textLine + 1) == -1) {
                    BaseCanvas.resetSoftKeys();
                    BaseCanvas.setSoftKey(3, 0);
                    BaseCanvas.setSoftKey(textResult, 1);
                }
            } else if (BaseCanvas.isPressed(16) != 0) {
                return true;
            }
        } else if (BaseCanvas.isPressed(1) != 0) {
            repaintNeeded = true;
            font.scale = textStyle;
            if (textLine > 0) {
                --textLine;
                // Paging back recomputes the start of the earlier page by scanning from the
                // beginning of the buffer, and sets left soft key 91 again.
                scrollOffset = font.nextPageStart(textWidth, 0, textBuffer, textLine);
                BaseCanvas.setSoftKey(91, 0);
                BaseCanvas.setSoftKey(textResult, 1);
            }
        }
        return false;
    }

    public static void startImageLoading(short[] ids) {
        // Only records the list; the images load in later loadNextImages calls.
        imageIds = ids;
        imagesLoaded = false;
        loadIndex = 0;
        loadingImages = true;
    }

    public static boolean allImagesLoaded(short[] ids) {
        for (int i = 0; i < ids.length; ++i) {
            // Checks the slots themselves, so an image whose load left null reads as not loaded
            // even after imagesLoaded became true.
            if (images[ids[i]] != null) continue;
            return false;
        }
        return true;
    }

    public static void unloadImages(short[] ids) {
        // Slots are shared across lists, so unloading one list also drops images that another list
        // still names.
        for (int i = 0; i < ids.length; ++i) {
            GameScreen.images[ids[i]] = null;
        }
        System.gc();
    }

    public static void clearImages() {
        for (int i = 0; i < images.length; ++i) {
            GameScreen.images[i] = null;
        }
        System.gc();
    }

    public static void loadNextImages() {
        if (imageIds == null) {
            return;
        }
        if (loadingImages) {
            try {
                if (incrementalLoad) {
                    // Incremental mode loads at most one image per call; slots already filled by
                    // an earlier list are skipped but still count as progress.
                    if (images[imageIds[loadIndex]] == null) {
                        images[imageIds[loadIndex]] = GameScreen.loadImage(imageIds[loadIndex]);
                    }
                    ++loadIndex;
                    if (loadIndex >= imageIds.length) {
                        loadingImages = false;
                        imagesLoaded = true;
                        incrementalLoad = false;
                    }
                } else {
                    for (int i = 0; i < imageIds.length; ++i) {
                        if (images[imageIds[i]] != null) continue;
                        images[imageIds[i]] = GameScreen.loadImage(imageIds[i]);
                    }
                    loadingImages = false;
                    imagesLoaded = true;
                }
            }
            catch (Exception e) {
                // An exception ends loading with imagesLoaded false; loadImage returns null
                // instead of throwing, so this mainly catches an id outside the 24 slots.
                loadingImages = false;
                imagesLoaded = false;
            }
        }
    }

    public static void drawLoadingBar(Graphics graphics) {
        if (!incrementalLoad) {
            return;
        }
        GameScreen.drawProgressBar(graphics, imageIds.length, loadIndex);
    }

    private static void drawProgressBar(Graphics graphics, int total, int done) {
        int barY = screenHeight - 15;
        // The bar is 100 pixels wide and centred; the shift binds after the subtraction, so a
        // 240-pixel screen gives barX 70.
        int barX = screenWidth - 100 >> 1;
        // For example, load step 8 of 11 fills 100 * 8 / 11 = 72 pixels.
        int filled = 100 * done / total;
        graphics.setColor(0);
        graphics.fillRect(0, barY - 20, screenWidth, 50);
        graphics.setColor(barColor);
        graphics.drawRect(barX - 2, barY, 103, 6);
        // Caption string 151 is drawn only once the font and its strings exist.
        if (font != null && BitmapFont.strings != null) {
            font.drawStringById(graphics, (screenWidth >> 1) - (font.getWidthById(151) >> 1), barY - font.lineHeight - 1, 151);
        }
        for (int i = barX; i < barX + filled; ++i) {
            // Each column's colour rises with its x position, capped at 255 per channel, which
            // shades the bar along its length.
            graphics.setColor(Math.min(100 + i, 255), Math.min(21 + i, 255), Math.min(15 + i, 255));
            graphics.drawLine(i, barY + 2, i, barY + 4);
        }
    }

    public static Image loadImage(int index) {
        Image image = null;
        try {
            // Entry index of "/img.bin" holds encoded image bytes for ImageLoader; any failure,
            // including a null entry, yields null.
            byte[] data = GameScreen.loadBytes("/img.bin", index);
            image = ImageLoader.createImage(data, 0, data.length);
        }
        catch (Exception e) {
            image = null;
        }
        return image;
    }

    public final void paint(Graphics graphics) {
        // Painting goes through RepaintSync rather than calling renderFrame directly; renderFrame
        // and updateGame are both synchronized on this canvas, so the two never run at once.
        RepaintSync.safeRender(this, graphics);
    }

    static {
        soundOn = false;
        musicOn = false;
        // loadGame overwrites this with 0 when no save exists and with the saved value otherwise.
        languageIndex = 1;
        timeText = new StringBuffer();
        pausedElapsed = 0L;
        textBuffer = new StringBuffer();
        images = new Image[24];
        loadingImages = false;
        imagesLoaded = false;
        imageIds = null;
        barColor = 13172736;
        incrementalLoad = false;
        // Allocated here so that the constructor can fill the name buffers before any save is
        // loaded.
        highScoreNames = new StringBuffer[5];
        highScores = new int[5];
        directionDeltas = new int[]{0, -1, -1, 0, 0, 1, 1, 0};
        directionOrder = new int[]{0, 1, 2, 3};
    }
}
