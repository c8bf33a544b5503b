/*
 * Runs the front-end of the game: a logo, a splash, an animated intro driven by a timing table, a
 * title loop, menus built from records of "/seq.bin", a story transition and text pages that lead
 * to other screens. update() moves the current state forward once per tick and paint() draws it.
 * setState() runs the entry actions for a state, and loadScene() swaps in a menu record that
 * handleInput() and runCommand() act on. Most state is held in static fields shared with
 * GameScreen, BaseCanvas and PlayScreen, so the pause overlay (resume, drawSelectMenu) works on
 * the same menu data. While dirty is set, images load a few at a time and only a loading bar is
 * drawn; high-score insertion and multi-tap text entry are also kept here.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SequenceScreen implements Screen {
    /**
     * Set by the constructor; runCommand command 5 uses it to make this screen current again when
     * leaving an active scene.
     */
    public static SequenceScreen instance;
    /**
     * Set when state 2 is entered and cleared by the first paint of that state, so the intro sound
     * starts exactly once.
     */
    private boolean justEntered = false;
    public boolean initialized = false;
    /**
     * While true, update() only advances image loading and paint() only draws the loading bar.
     */
    public static boolean dirty = true;
    /**
     * Static, so only the first begin() of the process picks the language or main scene; later
     * instances go through reloadAssets().
     */
    public static boolean firstRun = true;
    /**
     * Start time of the running timeout in states 1, 3 and 69; update() restarts it on the first
     * tick after timerRunning is cleared.
     */
    private long startTime = 0L;
    private boolean timerRunning = false;
    /**
     * Index of the highlighted entry in sequenceData; scrollTop is the first visible row, and at
     * most 8 rows show at once.
     */
    public static int selectedIndex;
    public static int scrollTop;
    /**
     * Current menu record: [0] scene id, [1] type (0 or 4 list, 1 text page, 2 message, 3 high
     * scores), [2] title string id, [3] and [4] soft keys, [5] entry count, [6] initial selection,
     * then 4 shorts per entry from offset 7: label id, command, parameter, condition.
     */
    public static short[] sequenceData;
    /**
     * Holds the record's title string id (element 2); drawScrollList skips the heading when it is
     * -1.
     */
    public static int itemCount;
    /**
     * Cleared by loadScene so that the next handleInput applies the scene's soft keys once and
     * then sets it again.
     */
    public static boolean textMode = false;
    /**
     * Parent scene ids for the back action; stackDepth -1 means empty, and each push stores
     * sequenceData[0] at the new top.
     */
    public static int[] menuStack = new int[5];
    public static int stackDepth = -1;
    /**
     * Pairs of (icon mask, ticks to hold) for the intro; pair i sits at [2i] and [2i+1].
     */
    public static int[] timings;
    /**
     * Set when gameplay is launched from a text page or from state 75; it changes how pause
     * commands 4 and 5 and states 21 and 79 behave.
     */
    public static boolean sceneActive = false;
    public static int timingIndex = 0;
    public static int frameCounter = 0;
    public static int state;
    /**
     * Soft keys saved when the pause overlay opens; command 4 restores them on resume.
     */
    private static int savedKeyA = -1;
    private static int savedKeyB = -1;
    /**
     * Triples of (image index, x, y) read by drawIcons, one triple per mask bit.
     */
    public static short[] spriteData;
    /**
     * redrawAll asks paint to redraw the screen contents; redrawBackground also repaints the
     * patterned backdrop. drawScrollList clears both after drawing.
     */
    public static boolean redrawAll = true;
    public static boolean redrawBackground = false;
    public static StringBuffer keyBuffer = new StringBuffer(5);
    /**
     * Digit of the previous key press for multi-tap; -1 makes the next press start a new
     * character.
     */
    public static int lastKey = -1;
    /**
     * Character columns indexed by digit 0 to 9; appendKeyChar cycles through a column on repeated
     * presses.
     */
    private static final char[][] accentedKeyMap;
    private static final char[][] plainKeyMap;
    public static boolean cheatEnabled;
    /**
     * Toggled every 6 drawMenuList calls to blink the edit cursor and the highlighted row outline.
     */
    private static boolean blinkOn;
    private static int blinkCounter;
    /**
     * True while a command 6 text dialog is open over the pause overlay; resume() closes it.
     */
    private static boolean showingDialog;
    /**
     * Read by filterEntries: 21 rewrites condition-9 entries to parameter 22, any other value to
     * 14.
     */
    public static int pendingCode;
    /**
     * While true, handleInput and handleKeys ignore most key presses.
     */
    public static boolean inputLocked;

    public SequenceScreen() {
        new StringBuffer();
        // Publishes this object through the static instance field.
        instance = this;
    }

    public int getState() { return state; }

    /**
     * States that draw their own full screen (logo, splash, intro, transition, text page) are left
     * alone; all others get a full redraw with the background.
     */
    public final void refresh() {
        if (state != 2 && state != 69 && state != 1 && state != 12 && state != 79) {
            redrawAll = true;
            redrawBackground = true;
        }
    }

    public final void setState(int newState) {
        // Any previous scene ends on a state change; each case below then runs the entry actions
        // for its state.
        state = newState;
        sceneActive = false;
        // Music is paused by default, and most cases clear this again; states 73 to 78 keep it
        // paused.
        GameScreen.pauseMusic = true;
        BaseCanvas.resetSoftKeys();
        short[] data;
        switch (newState) {
            case 1:
                timerRunning = false;
                GameScreen.pauseMusic = false;
                this.startTime = System.currentTimeMillis();
                break;
            case 2:
                GameScreen.pauseMusic = false;
                // Record 15 lists the intro images; if any is missing, the cache is cleared and
                // loading restarts, and dirty shows the loading bar until it finishes.
                data = GameScreen.loadShortArray("/seq.bin", 15);
                if (!GameScreen.allImagesLoaded(data)) {
                    GameScreen.clearImages();
                    GameScreen.startImageLoading(data);
                    dirty = true;
                }
                // The intro reads sprite triples from record 14 and (mask, hold) pairs from record
                // 13.
                spriteData = GameScreen.loadShortArray("/seq.bin", 14);
                timings = GameScreen.loadIntArray("/seq.bin", 13);
                justEntered = true;
                break;
            case 3:
                GameScreen.pauseMusic = false;
                timerRunning = false;
                this.startTime = System.currentTimeMillis();
                if (Config.soundEnabled) GameScreen.soundManager.play(1);
                break;
            case 4:
                GameScreen.pauseMusic = false;
                // Entering the menu clears the intro sprites and the back stack, then loads the
                // root scene 0.
                spriteData = null;
                stackDepth = -1;
                loadScene(0);
                break;
            case 6:
                GameScreen.pauseMusic = false;
                GameScreen.exitGame();
                break;
            case 12:
                frameCounter = 0;
                GameScreen.pauseMusic = false;
                redrawAll = false;
                break;
            case 33:
                // New game: resets continues to 3, level, unlocked level and score to 0, saves,
                // then starts gameplay at level 0.
                GameScreen.continuesLeft = 3;
                PlayScreen.currentLevel = 0;
                GameScreen.unlockedLevel = 0;
                GameScreen.totalScore = 0;
                GameScreen.continuesLeft = 3;
                GameScreen.saveGame();
                PlayScreen demo = new PlayScreen();
                GameScreen.setScreen(demo, true);
                GameScreen.unpause();
                break;
            case 52:
                GameScreen.pauseMusic = false;
                sceneActive = false;
                GameScreen.pendingStart = false;
                // Continue: gameplay starts at the highest unlocked level.
                PlayScreen.currentLevel = GameScreen.unlockedLevel;
                PlayScreen game = new PlayScreen();
                GameScreen.setScreen(game, true);
                GameScreen.unpause();
                break;
            case 69:
                timerRunning = false;
                this.startTime = System.currentTimeMillis();
                GameScreen.pauseMusic = false;
                // Logo state: loads the record 16 images if they are not all cached.
                data = GameScreen.loadShortArray("/seq.bin", 16);
                if (!GameScreen.allImagesLoaded(data)) {
                    GameScreen.clearImages();
                    GameScreen.startImageLoading(data);
                    dirty = true;
                }
                break;
            case 70:
                GameScreen.pauseMusic = false;
                // The selected entry's label id tells the choice: 23 turns sound on and plays
                // sound 5, any other value turns it off; the flow then moves to the logo state.
                int soundBase = 7 + selectedIndex * 4;
                int soundAction = sequenceData[soundBase + 0];
                if (Config.soundEnabled) {
                    GameScreen.soundManager.setOn(soundAction == 23);
                    if (soundAction == 23) GameScreen.soundManager.play(5);
                }
                this.setState(69);
                redrawAll = true;
                break;
            case 71:
                GameScreen.pauseMusic = false;
                // Language choice: label ids 5 to 9 load the English, French, Italian, German or
                // Spanish strings and set languageIndex to 1 to 5. Any other id leaves the
                // language as it was but still saves.
                int langBase = 7 + selectedIndex * 4 + 0;
                switch (sequenceData[langBase]) {
                    case 5:
                        GameScreen.font.loadStrings("/en.dat");
                        GameScreen.languageIndex = 1;
                        break;
                    case 6:
                        GameScreen.font.loadStrings("/fr.dat");
                        GameScreen.languageIndex = 2;
                        break;
                    case 7:
                        GameScreen.font.loadStrings("/it.dat");
                        GameScreen.languageIndex = 3;
                        break;
                    case 8:
                        GameScreen.font.loadStrings("/de.dat");
                        GameScreen.languageIndex = 4;
                        break;
                    case 9:
                        GameScreen.font.loadStrings("/es.dat");
                        GameScreen.languageIndex = 5;
                        break;
                }
                // state is assigned directly rather than through setState(4), which would reload
                // root scene 0; the parent scene is popped instead, or scene 3 is used when the
                // stack is empty.
                state = 4;
                GameScreen.saveGame();
                if (stackDepth >= 0) {
                    loadScene(menuStack[stackDepth]);
                    --stackDepth;
                } else {
                    loadScene(3);
                }
                break;
            case 73:
                break;
            case 74:
                // Commands 74 and 76 pick a string id for the text page in state 79; on leaving
                // it, update() maps 129 to LockGame and 130 to SequenceScreen2.
                if (Config.soundEnabled) GameScreen.soundManager.stop();
                GameScreen.pendingCommand = 129;
                setState(79);
                break;
            case 75:
                if (Config.soundEnabled) GameScreen.soundManager.stop();
                // Starts gameplay at level 0 at once, with sceneActive and pendingStart set.
                sceneActive = true;
                GameScreen.pendingCommand = 131;
                GameScreen.pendingStart = true;
                PlayScreen.currentLevel = 0;
                PlayScreen gameplay = new PlayScreen();
                GameScreen.setScreen(gameplay, true);
                break;
            case 76:
                if (Config.soundEnabled) GameScreen.soundManager.stop();
                GameScreen.pendingCommand = 130;
                setState(79);
                break;
            case 77:
                break;
            case 78:
                break;
            case 79:
                GameScreen.pauseMusic = false;
                // Loads the string for pendingCommand into the shared textBuffer and starts its
                // display; update() in state 79 waits for it to finish.
                textBuffer.setLength(0);
                textBuffer.append(BitmapFont.getString(GameScreen.pendingCommand));
                GameScreen.showText(10, GameScreen.screenWidth >> 3, textBuffer, 46);
        }
    }

    /**
     * Runs on the first update(). It starts incremental loading of the record 16 images and enters
     * menu state 4, which loads scene 0. On the first run it then replaces that with scene 4 when
     * no language is set (languageIndex 0), or scene 3 otherwise; later runs go through
     * reloadAssets().
     */
    private void begin() {
        short[] data = GameScreen.loadShortArray("/seq.bin", 16);
        GameScreen.startImageLoading(data);
        GameScreen.incrementalLoad = true;
        setState(4);
        if (firstRun) {
            firstRun = false;
            if (GameScreen.languageIndex == 0) {
                loadScene(4);
            } else {
                loadScene(3);
            }
        } else {
            reloadAssets();
        }
    }

    // Entries are 4 shorts each starting at offset 7; conditional entries are cleared
    // or dropped depending on the current game state.
    private static short[] filterEntries(short[] source) {
        int keepCount;
        short total;
        short[] result;
        // total and keepCount start at the entry count in [5]; a record with no entries is
        // returned unchanged.
        if ((keepCount = total = source[5]) != 0) {
            result = source;
            int srcOffset = 7;
            int i;
            for (i = 0; i < total; ++i) {
                // Only conditional entries (element 3 non-zero) are checked. A met condition is
                // cleared to 0 so the entry counts as plain; an unmet one stays non-zero and
                // lowers keepCount.
                if (source[srcOffset + 3] != 0) {
                    short action = source[srcOffset + 3];
                    boolean remove = false;
                    // Condition 9 is always kept, and its parameter (element 2) is rewritten to 22
                    // when pendingCode is 21, otherwise to 14.
                    if (action == 9) {
                        result = source;
                        int idx = srcOffset + 2;
                        short target = (short)(pendingCode == 21 ? 22 : 14);
                        result[idx] = target;
                        remove = true;
                    }
                    // Condition 1 is kept once a level is unlocked, and condition 10 is always
                    // kept.
                    if (action == 1 && GameScreen.unlockedLevel != 0) remove = true;
                    if (action == 10) remove = true;
                    // && binds tighter than ||: condition 2 is kept only when no level is
                    // unlocked, and condition 7 only when catalogUrl is non-null.
                    if (action == 2 && GameScreen.unlockedLevel == 0 || action == 7 && GameScreen.catalogUrl != null) remove = true;
                    if (remove) {
                        source[srcOffset + 3] = 0;
                    } else {
                        --keepCount;
                    }
                }
                srcOffset += 4;
            }
            // Entries are dropped by copying the 7-short header and every entry whose condition is
            // now 0 into a shorter array. Example: 4 entries with one unmet condition gives
            // keepCount 3 and a new length of 7 + 3*4 = 19.
            if (keepCount != total) {
                int newLen = 7 + keepCount * 4;
                short[] trimmed = new short[newLen];
                System.arraycopy(source, 0, trimmed, 0, 7);
                trimmed[5] = (short)keepCount;
                int src = 7;
                int dst = 7;
                for (i = 0; i < total; ++i) {
                    if (source[src + 3] == 0) {
                        System.arraycopy(source, src, trimmed, dst, 4);
                        dst += 4;
                    }
                    src += 4;
                }
                result = trimmed;
            } else {
                result = source;
            }
        } else {
            result = source;
        }
        return result;
    }

    /**
     * Loads record id, drops entries whose conditions fail, sets the sound toggle label, resets
     * selection and scroll, and starts any text display that the record type needs.
     */
    private static void loadScene(int id) {
        short[] data = GameScreen.loadShortArray("/seq.bin", id);
        sequenceData = filterEntries(data);
        if (Config.soundEnabled) {
            int count;
            // The count - 1 >= 0 check skips records with no entries. Entries are then walked from
            // last to first, and a label of 2 becomes 2 when sound is on or 1 when it is off,
            // matching the labels that command 2 writes.
            if ((count = sequenceData[5]) - 1 >= 0) {
                while (true) {
                    int as = 7 + (count - 1) * 4 + 0;
                    if (sequenceData[as] == 2) {
                        sequenceData[as] = (short)(GameScreen.soundManager.on ? 2 : 1);
                    }
                    if (--count <= 0) break;
                }
            }
        }
        // Selection starts at the record's default [6], and the list scrolls back to the top.
        selectedIndex = sequenceData[6];
        scrollTop = 0;
        itemCount = sequenceData[2];
        BaseCanvas.resetSoftKeys();
        textMode = false;
        redrawBackground = true;
        redrawAll = true;
        // Type 4 scenes use font scale 6 for their large heading.
        if (sequenceData[1] == 4) GameScreen.font.scale = 6;
        // A type 1 text page shows the string whose id is in the first entry slot [7]; handleInput
        // pops back to the parent scene when it ends.
        if (sequenceData[1] == 1) {
            textMode = true;
            textBuffer.setLength(0);
            textBuffer.append(BitmapFont.getString(sequenceData[7]));
            GameScreen.showText(8, 14, textBuffer, 0);
        } else if (sequenceData[1] == 2) {
            // A type 2 message starts showing its title string, with soft key [4] passed along.
            textBuffer.setLength(0);
            textBuffer.append(BitmapFont.getString(itemCount));
            GameScreen.showText(8, 10, textBuffer, sequenceData[4]);
        }
    }

    public final void update() {
        // Initialization is done lazily on the first tick, not in the constructor.
        if (!this.initialized) {
            this.begin();
            this.initialized = true;
        }
        // Each tick asks for a cleared frame unless a state below turns that off.
        GameScreen.clearNeeded = true;
        Screen nextScreen;
        if (dirty) {
            // Loads more images each tick; if loading has stopped without every image loaded, the
            // game exits.
            GameScreen.loadNextImages();
            if (!GameScreen.loadingImages) {
                if (!GameScreen.imagesLoaded) {
                    GameScreen.exitGame();
                    return;
                }
                dirty = false;
                // For most states, textMode is cleared so handleInput re-applies the soft keys
                // that loading reset; the animated states 2, 69, 12 and 45 are left as they are.
                if (state != 2 && state != 69 && state != 12 && state != 45) {
                    textMode = false;
                    return;
                }
            }
        } else {
            // While paused, input goes to resume(), which drives the pause overlay.
            if (GameScreen.paused) {
                resume(this);
                return;
            }
            switch (state) {
                case 1:
                    if (!this.timerRunning) {
                        this.timerRunning = true;
                        this.startTime = System.currentTimeMillis();
                    }
                    // The splash stays for 2000 ms unless fire (key 16) is pressed, then the intro
                    // starts.
                    if (BaseCanvas.isPressed(16) == 0 && System.currentTimeMillis() - this.startTime < 2000L) {
                        return;
                    }
                    setState(2);
                    break;
                case 2:
                    // Without fire, the current pair is held for its tick count; when that runs
                    // out, timingIndex moves on and loads the next hold. Past the last pair
                    // (length >> 1 pairs, e.g. 3 for length 6) the title loop starts.
                    if (BaseCanvas.isPressed(16) == 0) {
                        if (frameCounter > 0) {
                            --frameCounter;
                        } else {
                            ++timingIndex;
                            if (timingIndex >= timings.length >> 1) {
                                timings = null;
                                this.setState(3);
                            } else {
                                frameCounter = timings[(timingIndex << 1) + 1];
                            }
                        }
                    } else {
                        // Fire skips the rest of the intro, stopping its sound.
                        if (Config.soundEnabled) GameScreen.soundManager.stop();
                        timings = null;
                        this.setState(3);
                    }
                    GameScreen.clearNeeded = true;
                    return;
                case 3:
                    if (!this.timerRunning) {
                        this.timerRunning = true;
                        this.startTime = System.currentTimeMillis();
                    }
                    // The title loop goes to the menu after 8000 ms, or at once on fire.
                    if (System.currentTimeMillis() - this.startTime >= 8000L) {
                        this.reloadAssets();
                    }
                    if (frameCounter > 0) {
                        --frameCounter;
                    } else {
                        // Because + binds tighter than &, this is (timingIndex + 1) & 1, which
                        // toggles between 0 and 1; frameCounter 5 counting down makes each phase
                        // last 6 ticks.
                        timingIndex = timingIndex + 1 & 1;
                        frameCounter = 5;
                    }
                    if (BaseCanvas.isPressed(16) == 0) {
                        return;
                    }
                    this.reloadAssets();
                    break;
                case 4:
                    this.handleInput();
                    return;
                case 12:
                    // The transition plays for 100 ticks with frame clearing off, then the menu
                    // starts; fire skips it.
                    if (frameCounter < 100) {
                        ++frameCounter;
                        GameScreen.clearNeeded = false;
                    } else {
                        this.setState(4);
                    }
                    if (BaseCanvas.isPressed(16) == 0) {
                        return;
                    }
                    this.setState(4);
                    break;
                case 21:
                    // On returning to this state, sound stops, and if a scene was running, menu
                    // scene 6 is shown.
                    if (Config.soundEnabled && GameScreen.soundManager != null) GameScreen.soundManager.stop();
                    if (sceneActive) {
                        state = 4;
                        loadScene(6);
                        redrawAll = true;
                    }
                    break;
                case 69:
                    if (!this.timerRunning) {
                        this.timerRunning = true;
                        this.startTime = System.currentTimeMillis();
                    }
                    // The logo stays for 2000 ms unless fire is pressed, then the splash follows.
                    if (BaseCanvas.isPressed(16) == 0 && System.currentTimeMillis() - this.startTime < 2000L) {
                        return;
                    }
                    setState(1);
                    break;
                case 73:
                case 74:
                case 75:
                case 76:
                    // States 73 to 76 all move on to the text page.
                    this.setState(79);
                    return;
                case 79:
                    boolean done = GameScreen.updateText();
                    // Ends when the text finishes or key 262144 is pressed. Command 130 opens
                    // SequenceScreen2 and 129 opens LockGame; any other command stays on this
                    // page, with the flags already set.
                    if (BaseCanvas.isPressed(262144) != 0 || done) {
                        GameScreen.pauseMusic = true;
                        sceneActive = true;
                        GameScreen.pendingStart = true;
                        nextScreen = null;
                        switch (GameScreen.pendingCommand) {
                            case 130:
                                nextScreen = new SequenceScreen2();
                                break;
                            case 129:
                                nextScreen = new LockGame();
                                break;
                            default:
                                return;
                        }
                        GameScreen.setScreen(nextScreen, true);
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Runs a menu entry's command id with its parameter from the entry data.
     */
    private void runCommand(int itemId, int param) {
        switch (itemId) {
            case 0:
                // Opening a sub-scene pushes the current scene id so it can be returned to; from a
                // message (type 2) the top parent is popped instead, so the message is not kept in
                // the back path.
                if (sequenceData[1] != 2) {
                    ++stackDepth;
                    menuStack[stackDepth] = sequenceData[0];
                } else {
                    --stackDepth;
                }
                loadScene(param);
                return;
            case 1:
                this.setState(param);
                return;
            case 2:
                // Toggles sound and rewrites the selected entry's label to 1 (off) or 2 (on), the
                // same ids loadScene uses, then saves the setting.
                if (Config.soundEnabled && GameScreen.soundManager != null) {
                    if (GameScreen.soundManager.on) {
                        GameScreen.soundManager.stop();
                        GameScreen.soundManager.setOn(false);
                        sequenceData[7 + selectedIndex * 4 + 0] = 1;
                    } else {
                        GameScreen.soundManager.setOn(true);
                        GameScreen.soundManager.play(5);
                        sequenceData[7 + selectedIndex * 4 + 0] = 2;
                    }
                    GameScreen.soundOn = GameScreen.soundManager.on;
                    GameScreen.saveGame();
                    redrawBackground = true;
                    redrawAll = true;
                }
                return;
            case 3:
                ((PlayScreen)GameScreen.currentScreen).openItemMenu();
                return;
            case 4:
                // Resume from pause: unpauses, calls pauseTimer for PlayScreen states 5 and 15,
                // and restores the soft keys saved when the overlay opened.
                GameScreen.unpause();
                if (GameScreen.currentScreen instanceof PlayScreen) {
                    switch (((PlayScreen)GameScreen.currentScreen).state) {
                        case 5:
                        case 15:
                            GameScreen.pauseTimer();
                        default:
                            break;
                    }
                }
                BaseCanvas.setSoftKey(savedKeyA, 0);
                BaseCanvas.setSoftKey(savedKeyB, 1);
                // Outside gameplay, the pause overlay's parent scene is restored, or
                // reloadAssets() is used when stackDepth is 0 or less.
                if (!(GameScreen.currentScreen instanceof PlayScreen) && !sceneActive) {
                    if (stackDepth > 0) {
                        loadScene(menuStack[stackDepth]);
                        --stackDepth;
                    } else {
                        this.reloadAssets();
                    }
                }
                GameScreen.currentScreen.refresh();
                return;
            case 5:
                // Quit to menu. Outside gameplay the current scene is pushed and the menu
                // reloaded; with sceneActive the record 17 images are also reloaded and this
                // screen made current; otherwise the PlayScreen saves its state in resumeState and
                // moves to its state 12.
                if (!(GameScreen.currentScreen instanceof PlayScreen) && !sceneActive) {
                    setState(4);
                    ++stackDepth;
                    menuStack[stackDepth] = sequenceData[0];
                    this.reloadAssets();
                    GameScreen.unpause();
                    return;
                }
                if (sceneActive) {
                    setState(4);
                    ++stackDepth;
                    menuStack[stackDepth] = sequenceData[0];
                    this.reloadAssets();
                    GameScreen.unpause();
                    GameScreen.clearImages();
                    BaseCanvas.resetSoftKeys();
                    short[] loadIds = GameScreen.loadShortArray("/seq.bin", 17);
                    GameScreen.startImageLoading(loadIds);
                    dirty = true;
                    GameScreen.setScreen(instance, false);
                    return;
                }
                PlayScreen scr = (PlayScreen)GameScreen.currentScreen;
                scr.resumeState = scr.state;
                scr.setState(12);
                return;
            case 6:
                // Opens a text dialog for pendingCommand; drawSelectMenu draws it and resume()
                // closes it.
                showingDialog = true;
                textBuffer.setLength(0);
                textBuffer.append(BitmapFont.getString(GameScreen.pendingCommand));
                GameScreen.showText(10, GameScreen.screenWidth >> 3, textBuffer, 0);
                return;
            case 7:
                PlayScreen scrPlay = (PlayScreen)GameScreen.currentScreen;
                // Stores the game's state in resumeState before it switches to its state 6.
                scrPlay.resumeState = scrPlay.state;
                scrPlay.setState(6);
                return;
            case 16:
                return;
            case 20:
                int httpResult;
                // Opens catalogUrl; when the call returns 2, scene 12 is opened as a sub-scene.
                if ((httpResult = BaseCanvas.openUrl(GameScreen.catalogUrl)) == 2) {
                    this.runCommand(0, 12);
                }
                return;
            case 21:
                // Back: pops the parent scene when stackDepth is above 0, otherwise returns to the
                // main menu.
                if (stackDepth > 0) {
                    loadScene(menuStack[stackDepth]);
                    --stackDepth;
                } else {
                    this.reloadAssets();
                }
                return;
            case 22:
                int base = 7 + selectedIndex * 4 + 0;
                // Music toggle: the label becomes -119 when music is turned off and -120 when it
                // is turned on; sound 5 plays only when it is enabled, and the new setting is
                // saved.
                if (GameScreen.musicOn) {
                    sequenceData[base] = (short)-119;
                } else {
                    GameScreen.soundManager.play(5);
                    sequenceData[base] = (short)-120;
                }
                GameScreen.musicOn = !GameScreen.musicOn;
                GameScreen.saveGame();
                redrawBackground = true;
                redrawAll = true;
                return;
            default:
        }
    }

    /**
     * Menu input for state 4, called each tick from update() and from resume() while paused.
     */
    private void handleInput() {
        // Applies the scene's soft keys ([3] left, [4] right) only on the first call after a scene
        // load.
        if (!textMode) {
            textMode = true;
            BaseCanvas.resetSoftKeys();
            BaseCanvas.setSoftKey(sequenceData[3], 0);
            BaseCanvas.setSoftKey(sequenceData[4], 1);
        }
        GameScreen.clearNeeded = false;
        short type;
        // Text pages only wait for the text to finish, then pop the parent scene.
        if ((type = sequenceData[1]) == 1) {
            if (GameScreen.updateText()) {
                loadScene(menuStack[stackDepth]);
                --stackDepth;
            }
            return;
        }
        // Keys 1 and 2 move the cursor up and down in list scenes (types 0 and 4) only.
        if (BaseCanvas.isPressed(1) != 0 && !inputLocked && (type == 0 || type == 4)) {
            moveCursor(1);
        }
        if (BaseCanvas.isPressed(2) != 0 && !inputLocked && (type == 0 || type == 4)) {
            moveCursor(2);
        }
        if (BaseCanvas.isPressed(131072) != 0 && !inputLocked) {
            // Soft key value -117 on key 131072 returns to the main menu; in a message scene the
            // key instead runs the second entry's command and parameter ([12], [13]).
            if (BaseCanvas.getSoftKey(0) == -117) {
                this.reloadAssets();
            } else if (type == 2) {
                this.runCommand(sequenceData[0xC], sequenceData[0xD]);
                return;
            }
        }
        // Fire, or key 131072 when soft key 0 is 3, runs the selected entry's command with its
        // parameter.
        if ((BaseCanvas.isPressed(16) != 0 && !inputLocked) || (BaseCanvas.isPressed(131072) != 0 && !inputLocked && BaseCanvas.getSoftKey(0) == 3)) {
            if (BaseCanvas.getSoftKey(0) == -117) {
                this.reloadAssets();
            } else {
                int base = 7 + selectedIndex * 4 + 0;
                this.runCommand(sequenceData[base + 1], sequenceData[base + 2]);
            }
        }
        if (BaseCanvas.isPressed(262144) != 0 && !inputLocked) {
            // With soft key 1 set to 24, a message runs its first entry ([8], [9]); with 0 the
            // parent scene is popped; any other value does nothing.
            switch (BaseCanvas.getSoftKey(1)) {
                case 24:
                    if (type == 2) {
                        this.runCommand(sequenceData[8], sequenceData[9]);
                    }
                    break;
                case 0:
                    if (stackDepth >= 0) {
                        loadScene(menuStack[stackDepth]);
                        --stackDepth;
                        return;
                    }
                    break;
                default:
                    return;
            }
        }
    }

    public final boolean isExitRequested() {
        return false;
    }

    /**
     * Finds where score belongs in a table sorted high to low. The downward scan ends on the
     * lowest index whose score is strictly below it, so ties are not displaced; e.g. [50, 30, 10]
     * with 40 gives index 1. Lower entries shift down, the last drops off, and the new row gets an
     * empty name. The table is saved and the index returned, or -1 when the score beats nothing.
     */
    public static int insertRecord(int score) {
        int insertIndex;
        insertIndex = GameScreen.highScores.length;
        int i;
        for (i = GameScreen.highScores.length - 1; i >= 0; --i) {
            if (score > GameScreen.highScores[i]) {
                insertIndex = i;
            }
        }
        if (insertIndex <= GameScreen.highScores.length - 1) {
            i = GameScreen.highScores.length - 1;
            while (i > insertIndex) {
                GameScreen.highScores[i] = GameScreen.highScores[i - 1];
                GameScreen.highScoreNames[i].setLength(0);
                GameScreen.highScoreNames[i].append(GameScreen.highScoreNames[i - 1].toString());
                --i;
            }
            GameScreen.highScores[insertIndex] = score;
            GameScreen.highScoreNames[insertIndex].setLength(0);
            GameScreen.saveGame();
            return insertIndex;
        }
        return -1;
    }

    public final void paint(Graphics g) {
        // While images load, only the loading bar is drawn.
        if (dirty) {
            GameScreen.drawLoadingBar(g);
            return;
        }
        // drawBackground paints only when redrawBackground is also set.
        if (redrawAll) {
            drawBackground(g);
        }
        switch (state) {
            case 1:
                // Splash: white screen, image 7 centered (anchor 20 is TOP|LEFT), and string 33
                // centered on a black strip one line up from the bottom.
                g.setColor(16777215);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                Image splash = GameScreen.images[7];
                int sx = GameScreen.screenWidth - splash.getWidth() >> 1;
                int sy = GameScreen.screenHeight - splash.getHeight() >> 1;
                ClippedDraw.drawImageClipped(g, splash, sx, sy, 20);
                int tw = GameScreen.font.getWidthById(33);
                g.setColor(0);
                g.fillRect(0, GameScreen.screenHeight - GameScreen.font.lineHeight - 2, GameScreen.screenWidth, GameScreen.font.lineHeight);
                GameScreen.font.drawStringById(g, GameScreen.screenWidth - tw >> 1, GameScreen.screenHeight - GameScreen.font.lineHeight - 2, 33);
                break;
            case 2:
                // The intro draws the current pair's icon mask with strings 33 and 153 on the two
                // bottom lines, and plays sound 0 on its first paint.
                drawIcons(g, timings[timingIndex << 1]);
                int tw1 = GameScreen.font.getWidthById(33);
                GameScreen.font.drawStringById(g, GameScreen.screenWidth - tw1 >> 1, GameScreen.screenHeight - (GameScreen.font.lineHeight << 1), 33);
                tw1 = GameScreen.font.getWidthById(153);
                GameScreen.font.drawStringById(g, GameScreen.screenWidth - tw1 >> 1, GameScreen.screenHeight - GameScreen.font.lineHeight, 153);
                if (this.justEntered) {
                    this.justEntered = false;
                    if (Config.soundEnabled) GameScreen.soundManager.play(0);
                }
                break;
            case 3:
                g.setColor(0);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // The title loop draws a fixed icon mask over black, string 15 at scale 2, then
                // the same two bottom lines.
                drawIcons(g, 536876893);
                g.setColor(0);
                g.fillRect(0, GameScreen.screenHeight - (GameScreen.font.lineHeight << 1), GameScreen.screenWidth, GameScreen.font.lineHeight);
                GameScreen.font.getWidthById(15);
                GameScreen.font.scale = 2;
                GameScreen.font.drawStringById(g, GameScreen.screenWidth >> 3, GameScreen.screenHeight - (GameScreen.font.lineHeight << 2), 15);
                int tw0 = GameScreen.font.getWidthById(33);
                GameScreen.font.drawStringById(g, GameScreen.screenWidth - tw0 >> 1, GameScreen.screenHeight - (GameScreen.font.lineHeight << 1), 33);
                tw0 = GameScreen.font.getWidthById(153);
                GameScreen.font.drawStringById(g, GameScreen.screenWidth - tw0 >> 1, GameScreen.screenHeight - GameScreen.font.lineHeight, 153);
                break;
            case 4:
                int type;
                switch (type = sequenceData[1]) {
                    case 1:
                        drawFrame(g, 10, 25, GameScreen.screenWidth - 20, GameScreen.font.lineHeight * (GameScreen.font.scale + 2));
                        GameScreen.drawText(g, 33);
                        break;
                    case 2:
                        int w;
                        // A message title that fits the screen width is centered; (screenHeight -
                        // lineHeight) >> 1 centers it vertically, e.g. (208 - 16) >> 1 = 96. A
                        // wider one is drawn as wrapped text.
                        if ((w = GameScreen.font.getWidthById(itemCount)) > GameScreen.screenWidth) {
                            GameScreen.drawText(g, 33);
                            break;
                        } else {
                            GameScreen.font.drawStringById(g, GameScreen.screenWidth - w >> 1, GameScreen.screenHeight - GameScreen.font.lineHeight >> 1, itemCount);
                            break;
                        }
                    case 3:
                        drawMenuList(g, false, toStrings(GameScreen.highScoreNames), GameScreen.highScores, -1, null);
                        break;
                    default:
                        drawScrollList(g, GameScreen.font.lineHeight);
                }
                break;
            case 12:
                drawTransition(g);
                break;
            case 69:
                // Logo: white fill only on a full redraw. Image 6 is centered horizontally (anchor
                // 17 is TOP|HCENTER) with image 13 just below it, and the pair is centered
                // vertically in the area above the bottom line.
                if (redrawAll) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                }
                Image img = GameScreen.images[6];
                int contentHeight = GameScreen.screenHeight - GameScreen.font.lineHeight;
                int y = (contentHeight - img.getHeight()) / 2;
                int halfScreenWidth = GameScreen.screenWidth / 2;
                ClippedDraw.drawImageClipped(g, img, halfScreenWidth, y, 17);
                ClippedDraw.drawImageClipped(g, GameScreen.images[13], halfScreenWidth, y + img.getHeight(), 17);
                int tw2 = GameScreen.font.getWidthById(33);
                g.setColor(0);
                g.fillRect(0, GameScreen.screenHeight - GameScreen.font.lineHeight - 2, GameScreen.screenWidth, GameScreen.font.lineHeight);
                GameScreen.font.drawStringById(g, GameScreen.screenWidth - tw2 >> 1, GameScreen.screenHeight - GameScreen.font.lineHeight - 2, 33);
                break;
            case 79:
                // Text page: a frame with margins of 12 and 10, heading string 44, and the running
                // text.
                drawFrame(g, 12, 10, GameScreen.screenWidth - 24, GameScreen.screenHeight - 20 - GameScreen.font.lineHeight);
                GameScreen.font.drawStringById(g, GameScreen.screenWidth - GameScreen.font.getWidthById(44) >> 1, 20, 44);
                GameScreen.drawText(g, 35);
        }
    }

    /**
     * Draws the menu backdrop only when redrawBackground is set: a two-color split, a grid, black
     * top and bottom bars, and thin accent lines.
     */
    public static void drawBackground(Graphics g) {
        int x;
        if (redrawBackground) {
            g.setColor(3041239);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight / 2);
            g.setColor(927350);
            // The bottom half gets (h + 1) / 2 rows so odd heights are covered: h = 207 gives 103
            // + 104.
            g.fillRect(0, GameScreen.screenHeight / 2, GameScreen.screenWidth, (GameScreen.screenHeight + 1) / 2);
            g.setColor(3178190);
            // Grid lines every 18 px starting at 9; the bound uses the larger screen side so lines
            // are drawn across the full width and height.
            for (x = 9; x < Math.max(GameScreen.screenWidth, GameScreen.screenHeight); x += 18) {
                g.fillRect(0, x, GameScreen.screenWidth, 1);
                g.fillRect(x, 0, 1, GameScreen.screenHeight);
            }
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.screenWidth, 10);
            g.fillRect(0, GameScreen.screenHeight - GameScreen.font.lineHeight, GameScreen.screenWidth, GameScreen.font.lineHeight);
            g.setColor(9043968);
            g.fillRect(0, 4, GameScreen.screenWidth, 1);
            g.fillRect(0, GameScreen.screenHeight - 4, GameScreen.screenWidth, 1);
        }
    }

    /**
     * Shared result buffer; every computeFrameRect call overwrites and returns this same array.
     */
    private static final int[] frameRect = new int[4];

    /**
     * Fills the area 1 px outside the box with black, then draws outlines at 2, 3 and 4 px outside
     * it. The -1 on sizes is there because drawRect covers w + 1 pixels.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0);
        g.fillRect(x - 1, y - 1, w + 2, h + 2);
        g.setColor(10066329);
        g.drawRect(x - 4, y - 4, w + 8 - 1, h + 8 - 1);
        g.drawRect(x - 2, y - 2, w + 4 - 1, h + 4 - 1);
        g.setColor(12303291);
        g.drawRect(x - 3, y - 3, w + 6 - 1, h + 6 - 1);
    }

    /**
     * Returns the outer bounds of drawFrame's largest outline: 4 px out on each side, so size w +
     * 8 by h + 8.
     */
    public static int[] computeFrameRect(int x, int y, int w, int h) {
        frameRect[0] = x - 4;
        frameRect[1] = y - 4;
        frameRect[2] = w + 8;
        frameRect[3] = h + 8;
        return frameRect;
    }

    /**
     * Every element must be non-null, since toString() is called on each one.
     */
    public static String[] toStrings(Object[] input) {
        int ii = 0;
        String[] output = new String[input.length];
        while (ii < input.length) {
            output[ii] = input[ii].toString();
            ++ii;
        }
        return output;
    }

    /**
     * Draws the high-score panel. Rows are ranked on the left with name and score aligned to the
     * right. When editing, the row at editIndex shows newName with a blinking cursor; when not
     * editing, with newName and editIndex given, that entry is repeated below the list.
     */
    public static void drawMenuList(Graphics g, boolean editing, String[] labels, int[] values, int editIndex, String newName) {
        int fontH = GameScreen.font.lineHeight;
        int panelGap = 10;
        int bottom = GameScreen.screenHeight - GameScreen.font.lineHeight;
        int listX = 8;
        int listY = 12;
        // The panel is 8 px in from each side, starts at y 12, and ends 12 px above the bottom
        // soft-key line.
        int panelW = GameScreen.screenWidth - 8 - 8;
        int panelH = bottom - listY - 12;
        g.setColor(0);
        g.fillRect(listX, listY, panelW, panelH);
        g.setColor(10066329);
        g.drawRect(listX - 1, listY - 1, panelW + 1, panelH + 1);
        // With no scores, text is drawn in place of the table.
        if (values == null || values.length == 0) {
            GameScreen.drawText(g, listY + fontH);
        } else {
            int fillGap;
            int n = labels.length;
            // two extra rows for the separate entry shown below the list
            if (!editing && newName != null && editIndex != -1) {
                n += 2;
            }
            // fillGap is the room left after two heading lines and n rows, clamped to 0..10, and
            // rows split what remains. Example: panelH 168, fontH 16, n 5: 168 - 32 - 80 = 56, so
            // the gap is 10, the header 42, and each row (168 - 42 - 10) / 5 = 23.
            int headerH = (fillGap = Math.max(0, Math.min(panelGap, panelH - fontH * 2 - fontH * n))) + (fontH * 2);
            int topY = listY + headerH;
            int rh = (panelH - headerH - fillGap) / n;
            int rx = listX + 10;
            int rw = panelW - 10;
            g.setColor(4473924);
            int stripe = 0;
            // Every other row, starting with the first, gets a grey stripe.
            while (stripe < labels.length) {
                g.fillRect(rx, topY + rh * stripe, rw, rh);
                stripe += 2;
            }
            StringBuffer numBuf = new StringBuffer();
            StringBuffer nameBuf = new StringBuffer();
            StringBuffer scoreBuf = new StringBuffer();
            // Counts calls to this method, so the blink rate follows the paint rate: it toggles
            // every 6 calls.
            ++blinkCounter;
            if (blinkCounter == 6) {
                blinkCounter = 0;
                blinkOn = !blinkOn;
            }
            int rowY = topY + (rh - fontH) / 2;
            int ri = 0;
            // Rows follow values.length, and labels must be at least that long.
            while (ri < values.length) {
                nameBuf.setLength(0);
                if (ri == editIndex && blinkOn) {
                    g.setColor(9043968);
                    g.drawRect(rx, rowY - (rh - fontH) / 2, rw - 1, rh - 1);
                }
                if (editing && ri == editIndex) {
                    nameBuf.append(newName);
                } else {
                    nameBuf.append(labels[ri]);
                }
                // Names longer than 6 characters are cut to 6 and end in "...".
                if (nameBuf.length() > 6) {
                    nameBuf.setLength(6);
                    nameBuf.append("...");
                }
                scoreBuf.setLength(0);
                scoreBuf.append(" - ");
                scoreBuf.append(values[ri]);
                numBuf.setLength(0);
                numBuf.append(ri + 1);
                GameScreen.font.drawBuffer(g, rx, rowY, numBuf);
                int scW = GameScreen.font.measureWidth(scoreBuf);
                if (editing && ri == editIndex && blinkOn) {
                    g.setColor(9043968);
                    // The cursor block is as wide as the last typed character, or a space when the
                    // name is empty, and sits just left of the score.
                    int idx = nameBuf.length() == 0 ? 32 : nameBuf.charAt(nameBuf.length() - 1);
                    int cursorW = GameScreen.font.measureWidth(new StringBuffer().append((char)idx));
                    g.fillRect(rx + rw - 10 - scW - cursorW, rowY, cursorW, GameScreen.font.lineHeight);
                }
                // Name and score are right-aligned 10 px in from the row's right edge, with the
                // name ending where the score begins.
                int nameX = rx + rw - 10 - scW - GameScreen.font.measureWidth(nameBuf);
                GameScreen.font.drawBuffer(g, nameX, rowY, nameBuf);
                GameScreen.font.drawBuffer(g, rx + rw - 10 - scW, rowY, scoreBuf);
                ++ri;
                rowY += rh;
            }
            // The extra two rows, added to n above, show heading string -112 and then the rank,
            // name and score of editIndex.
            if (n != labels.length) {
                nameBuf.setLength(0);
                nameBuf.append(labels[editIndex]);
                if (nameBuf.length() > 6) {
                    nameBuf.setLength(6);
                    nameBuf.append("...");
                }
                scoreBuf.setLength(0);
                scoreBuf.append(" - ");
                scoreBuf.append(values[editIndex]);
                numBuf.setLength(0);
                numBuf.append(editIndex + 1);
                GameScreen.font.drawStringById(g, rx, rowY, -112);
                int y2 = rowY + fontH;
                int sw = GameScreen.font.measureWidth(scoreBuf);
                GameScreen.font.drawBuffer(g, rx, y2, numBuf);
                GameScreen.font.drawBuffer(g, rx + rw - 10 - sw - GameScreen.font.measureWidth(nameBuf), y2, nameBuf);
                GameScreen.font.drawBuffer(g, rx + rw - 10 - sw, y2, scoreBuf);
            }
        }
        // Title 28 is used while editing or when no new name is given, 154 otherwise; hint 85
        // appears only while editing.
        int titleId = editing || newName == null ? 28 : 154;
        GameScreen.font.drawStringById(g, GameScreen.screenWidth - GameScreen.font.getWidthById(titleId) >> 1, listY, titleId);
        if (editing) {
            int hintW = GameScreen.font.getWidthById(85);
            GameScreen.font.drawStringById(g, GameScreen.screenWidth - hintW >> 1, listY + fontH, 85);
        }
    }

    /**
     * Draws a list scene's heading and up to 8 entries, with scroll arrows; it does nothing unless
     * redrawAll is set, and clears both redraw flags after drawing.
     */
    private static void drawScrollList(Graphics g, int lineHeight) {
        if (redrawAll) {
            GameScreen.font.wrapWidth = GameScreen.screenWidth;
            int x = 32;
            int y = 22;
            // The heading is drawn at scale 2, or at scale 6 lowered by two lines for type 4
            // scenes, and the list starts 2 or 6 lines below it.
            if (itemCount != -1) {
                if (sequenceData[1] != 4) {
                    GameScreen.font.scale = 2;
                } else {
                    GameScreen.font.scale = 6;
                    y += lineHeight * 2;
                }
                GameScreen.font.drawStringById(g, x, y, itemCount);
                y = sequenceData[1] == 4 ? y + lineHeight * 6 : y + lineHeight * 2;
            }
            GameScreen.font.scale = 1;
            short totalItems = sequenceData[5];
            int row = scrollTop;
            // at most 8 rows are visible at once
            while (row < totalItems && row < scrollTop + 8) {
                int base = 7 + row * 4 + 0;
                GameScreen.font.getWidthById(sequenceData[base]);
                // The selected row gets a black bar with an outline, running from 4 px left of the
                // text to the right edge.
                if (row == selectedIndex) {
                    g.setColor(0);
                    g.fillRect(x - 4, y, GameScreen.screenWidth - (x - 4), GameScreen.font.lineHeight + 1);
                    g.setColor(13172736);
                    g.drawRect(x - 4, y, GameScreen.screenWidth - (x - 4), GameScreen.font.lineHeight);
                }
                GameScreen.font.drawStringById(g, x, y, sequenceData[base]);
                y += lineHeight;
                ++row;
            }
            // Arrows sit in a column left of the text, image 11's width plus 10 px in from x 32,
            // when image 11 is loaded.
            int arrowX = 32;
            if (GameScreen.images[11] != null) {
                arrowX = 32 - (GameScreen.images[11].getWidth() + 10);
            }
            // When the list can scroll either way, an outlined panel 8 lines tall backs the
            // arrows; image 11 marks rows above and image 10 marks rows below.
            if (scrollTop > 0 || totalItems > scrollTop + 8) {
                int panelTop = 22 + lineHeight * 2 - 2;
                int panelH = lineHeight * 8 + 4;
                g.setColor(0);
                g.fillRect(arrowX - 1, panelTop, GameScreen.images[11].getWidth() + 1, panelH);
                g.setColor(16777215);
                g.drawRect(arrowX - 1, panelTop, GameScreen.images[11].getWidth() + 1, panelH);
            }
            if (scrollTop > 0) {
                ClippedDraw.drawImageClipped(g, GameScreen.images[11], arrowX, 22 + lineHeight * 2, 20);
            }
            if (totalItems > scrollTop + 8) {
                int arrowY = 22 + lineHeight * 2 + lineHeight * 8 - GameScreen.images[10].getHeight();
                ClippedDraw.drawImageClipped(g, GameScreen.images[10], arrowX, arrowY, 20);
            }
            redrawAll = false;
            redrawBackground = false;
        }
    }

    /**
     * Direction 1 moves up and direction 2 moves down, wrapping at both ends and scrolling one row
     * at a time so the selection stays among the 8 visible rows.
     */
    private static void moveCursor(int dir) {
        short totalItems = sequenceData[5];
        if (dir == 1) {
            --selectedIndex;
            if (selectedIndex < 0) {
                // Wrapping up to the last entry scrolls so it is the bottom visible row: 12
                // entries give selectedIndex 11 and scrollTop 4.
                selectedIndex = totalItems - 1;
                if (selectedIndex >= 8) {
                    scrollTop = selectedIndex - 7;
                }
            } else if (selectedIndex < scrollTop) {
                --scrollTop;
            }
        } else if (dir == 2) {
            ++selectedIndex;
            if (selectedIndex >= totalItems) {
                // Wrapping down returns both selection and scroll to the top.
                selectedIndex = 0;
                scrollTop = selectedIndex;
            }
            if (selectedIndex >= scrollTop + 8) {
                ++scrollTop;
            }
        }
        redrawBackground = true;
        redrawAll = true;
        GameScreen.repaintNeeded = true;
    }

    /**
     * Draws a centered two-line box: title 18 for code 6667 or 19 otherwise, then hintCode. The
     * box is as wide as the wider line plus 16 and two lines plus 16 tall, moved up by
     * Device.yOffset.
     */
    public static void drawMessage(Graphics g, int code, int hintCode) {
        int titleId = code == 6667 ? 18 : 19;
        int tw = GameScreen.font.getWidthById(titleId);
        int tw2 = GameScreen.font.getWidthById(hintCode);
        int boxW = Math.max(tw, tw2) + 16;
        int x = (GameScreen.screenWidth - boxW) / 2;
        int boxH = (GameScreen.font.lineHeight << 1) + 16;
        int y = ((GameScreen.screenHeight - boxH) / 2) - Device.yOffset;
        drawFrame(g, x, y, boxW, boxH);
        GameScreen.font.drawStringById(g, (GameScreen.screenWidth - tw) / 2, y + 8, titleId);
        GameScreen.font.drawStringById(g, (GameScreen.screenWidth - tw2) / 2, y + 8 + GameScreen.font.lineHeight, hintCode);
    }

    /**
     * Enters the main menu: frees the intro images (record 15) and, if the menu images (record 17)
     * are not all cached, starts loading them behind the loading bar.
     */
    private void reloadAssets() {
        short[] oldIds = GameScreen.loadShortArray("/seq.bin", 15);
        short[] newIds = GameScreen.loadShortArray("/seq.bin", 17);
        GameScreen.unloadImages(oldIds);
        // setState(4) loads root scene 0 before the image check.
        this.setState(4);
        if (!GameScreen.allImagesLoaded(newIds)) {
            GameScreen.clearImages();
            BaseCanvas.resetSoftKeys();
            GameScreen.startImageLoading(newIds);
            GameScreen.incrementalLoad = true;
            dirty = true;
        }
        if (Config.soundEnabled) {
            GameScreen.soundManager.play(1);
        }
    }

    // Each of the low 29 bits selects a sprite (image, x, y triple); bit 29 adds a text label.
    private static void drawIcons(Graphics g, int mask) {
        int offset = 0;
        int bit = 0;
        while (bit <= 28) {
            int bitVal = 1 << bit;
            if ((mask & bitVal) == bitVal) {
                ClippedDraw.drawImageClipped(g, GameScreen.images[spriteData[offset]], spriteData[offset + 1] + 0, spriteData[offset + 2] + 38, 20);
            }
            offset += 3;
            ++bit;
        }
        // Bit 29 draws string 0x23 at a fixed position.
        if ((mask & 0x20000000) == 536870912) {
            GameScreen.font.drawStringById(g, 100, 63, 0x23);
        }
    }

    /**
     * Draws the pause overlay above the game background. It is skipped while an interruption has
     * not yet been handled by resume(), and a command 6 dialog replaces the menu while it is open.
     */
    public static void drawSelectMenu(Graphics g) {
        if (GameScreen.wasInterrupted) {
            return;
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        PlayScreen.drawBackground(g);
        if (showingDialog) {
            drawFrame(g, 12, 10, GameScreen.screenWidth - 24, GameScreen.screenHeight - 20 - GameScreen.font.lineHeight);
            GameScreen.font.drawStringById(g, GameScreen.screenWidth - GameScreen.font.getWidthById(44) >> 1, 20, 44);
            GameScreen.drawText(g, 35);
            return;
        }
        short total = sequenceData[5];
        // The block of title, time line and entries is centered vertically: total + 2 lines,
        // halved from the remaining height.
        int startY = GameScreen.screenHeight - GameScreen.font.lineHeight * (total + 2) >> 1;
        GameScreen.font.drawStringById(g, GameScreen.screenWidth - GameScreen.font.getWidthById(42) >> 1, startY, 42);
        // The time text line is left out while a scene is active, but the space for it is still
        // kept.
        if (!sceneActive) {
            GameScreen.font.drawBuffer(g, GameScreen.screenWidth - GameScreen.font.measureWidth(GameScreen.timeText) >> 1, startY + GameScreen.font.lineHeight, GameScreen.timeText);
        }
        g.setColor(10354688);
        // A 100 px bar behind the selected row; entries start two lines below the title.
        g.fillRect(GameScreen.screenWidth - 100 >> 1, startY + GameScreen.font.lineHeight * (selectedIndex + 2), 100, GameScreen.font.lineHeight - 1);
        int i = 0;
        while (i < total) {
            int base = 7 + i * 4 + 0;
            GameScreen.font.drawStringById(g, GameScreen.screenWidth - GameScreen.font.getWidthById(sequenceData[base]) >> 1, startY + GameScreen.font.lineHeight * (i + 2), sequenceData[base]);
            ++i;
        }
    }

    static {
        blinkOn = false;
        blinkCounter = 0;
        showingDialog = false;
        inputLocked = false;
    }

    /**
     * Handles paused input each tick. The first call after an interruption saves the soft keys and
     * loads the pause scene: 7 when the caller is this screen or a PlayScreen not in state 3,
     * otherwise 8. Clearing wasInterrupted lets the next calls go on to handle the dialog or menu
     * input.
     */
    public final void resume(Screen caller) {
        if (GameScreen.wasInterrupted) {
            savedKeyA = BaseCanvas.getSoftKey(0);
            savedKeyB = BaseCanvas.getSoftKey(1);
            BaseCanvas.resetSoftKeys();
            GameScreen.currentScreen.refresh();
            int target = caller instanceof SequenceScreen ? 7 : (caller instanceof PlayScreen && caller.getState() != 3 ? 7 : 8);
            loadScene(target);
            GameScreen.wasInterrupted = false;
            GameScreen.repaintNeeded = true;
            return;
        }
        // An open dialog takes all input until its text ends or key 262144 is pressed, then the
        // scene's soft keys come back.
        if (showingDialog) {
            boolean done = GameScreen.updateText();
            if (BaseCanvas.isPressed(262144) != 0 || done) {
                showingDialog = false;
                BaseCanvas.resetSoftKeys();
                BaseCanvas.setSoftKey(sequenceData[3], 0);
                BaseCanvas.setSoftKey(sequenceData[4], 1);
                GameScreen.repaintNeeded = true;
            }
            return;
        }
        this.handleInput();
    }

    /**
     * Draws frame frameCounter (0..100, advanced by update() in state 12) of the story transition:
     * a scanline fade, a growing outline, then a framed box whose lines appear one by one.
     */
    private static void drawTransition(Graphics g) {
        switch (frameCounter) {
            case 0:
                GameScreen.clearNeeded = true;
                break;
            // Frames 3 and 6 darken every 2nd and then every 4th row; frame 9 shows the plain
            // backdrop; other frames up to 10 draw nothing.
            case 3:
                drawBackground(g);
                g.setColor(0);
                int yy = 0;
                while (yy < GameScreen.screenHeight) {
                    g.fillRect(0, yy, GameScreen.screenWidth, 1);
                    yy += 2;
                }
                break;
            case 6:
                drawBackground(g);
                g.setColor(0);
                int lineY = 0;
                while (lineY < GameScreen.screenHeight) {
                    g.fillRect(0, lineY, GameScreen.screenWidth, 1);
                    lineY += 4;
                }
                break;
            case 9:
                drawBackground(g);
                break;
            default:
                if (frameCounter <= 10) break;
                if (frameCounter <= 18) {
                    // growing outline before the text box appears
                    drawBackground(g);
                    // Frames 11 to 18 grow an outline from the right margin. With width 176 the
                    // span is 176 - 5 - 11 = 160, so at frame 18 the width is 8 * 160 >> 4 = 80 at
                    // x 91, and the height is the full lineHeight * 7 - 30.
                    int width = (frameCounter - 10) * (GameScreen.screenWidth - (GameScreen.screenWidth >> 5) - (GameScreen.screenWidth >> 4)) >> 4;
                    int x = GameScreen.screenWidth - (GameScreen.screenWidth >> 5) - width;
                    int height = (GameScreen.font.lineHeight * 7 - 30) * (frameCounter - 10) >> 3;
                    g.setColor(16767592);
                    g.drawRect(x, 30, width, height);
                    break;
                }
                drawBackground(g);
                // From frame 19 the full frame is drawn; strings -90 to -93 appear after frames
                // 20, 30, 40 and 50.
                int x = GameScreen.screenWidth >> 5;
                int y = 30;
                int width = GameScreen.screenWidth - (GameScreen.screenWidth >> 4);
                int height = 8 * GameScreen.font.lineHeight;
                drawFrame(g, x, y, width, height);
                int tx = (GameScreen.screenWidth >> 5) + 2;
                int y2 = 38;
                if (frameCounter > 20) {
                    GameScreen.font.drawStringById(g, tx, y2, -90);
                }
                if (frameCounter > 30) {
                    y2 += GameScreen.font.lineHeight;
                    GameScreen.font.drawStringById(g, tx, y2, -91);
                }
                if (frameCounter > 40) {
                    y2 += GameScreen.font.lineHeight;
                    GameScreen.font.drawStringById(g, tx, y2, -92);
                }
                if (frameCounter > 50) {
                    y2 += GameScreen.font.lineHeight;
                    GameScreen.font.drawStringById(g, tx, y2, -93);
                }
                // String -94 blinks after frame 60: it shows while frameCounter % 10 is 6 to 9 (66
                // to 69, 76 to 79), not at exactly 80, and stays on after that.
                if (frameCounter > 60 && (frameCounter < 80 && frameCounter % 10 > 5 || frameCounter > 80)) {
                    y2 += GameScreen.font.lineHeight;
                    GameScreen.font.drawStringById(g, tx, y2, -94);
                }
                if (frameCounter > 80) {
                    y2 += GameScreen.font.lineHeight;
                    GameScreen.font.drawStringById(g, tx, y2, -95);
                }
                if (frameCounter > 90) {
                    y2 += GameScreen.font.lineHeight;
                    GameScreen.font.drawStringById(g, tx, y2, -96);
                }
        }
    }

    /**
     * Edits tally from keypad input: erase and confirm keys first, then a digit press goes through
     * multi-tap.
     */
    public static void handleKeys(StringBuffer tally) {
        // Key 4194304, or key 262144 outside state 83, deletes the last character and ends
        // multi-tap cycling.
        if (BaseCanvas.isPressed(4194304) != 0 && !inputLocked || state != 83 && BaseCanvas.isPressed(262144) != 0 && !inputLocked) {
            if (tally.length() >= 1) {
                tally.setLength(tally.length() - 1);
            }
            lastKey = -1;
        }
        // Key 8388608 commits the current character, so the next press of the same digit starts a
        // new one.
        if (BaseCanvas.isPressed(8388608) != 0) {
            lastKey = -1;
        }
        int digit;
        if ((digit = BaseCanvas.getPressedDigit()) != -1) {
            boolean repeating = false;
            // In keyMode 1 presses are never repeats and lastKey is not updated; in the other
            // modes the same digit twice in a row cycles the last character.
            if (keyMode != 1) {
                if (digit == lastKey) {
                    repeating = true;
                }
                keyTimer = 10;
                System.currentTimeMillis();
                lastKey = digit;
            }
            appendKeyChar(tally, digit, repeating);
        }
    }

    // Multi-tap text entry: repeated presses of the same key cycle through its characters.
    private static void appendKeyChar(StringBuffer tally, int digit, boolean repeating) {
        // keyMode 2 uses the plain letters and other modes the accented set. keyMode 1 always
        // takes the column's last character, which is the digit itself (or '0' on key 0).
        char[] column = (keyMode == 2 ? plainKeyMap : accentedKeyMap)[digit];
        if (keyMode == 1) {
            keyIndex = column.length - 1;
        } else if (repeating) {
            // A repeat moves to the next character and wraps: plain key 2 pressed three times
            // gives A, then B, then C, each replacing the last.
            ++keyIndex;
            if (keyIndex >= column.length) {
                keyIndex = 0;
            }
        } else {
            keyIndex = 0;
        }
        char ch = column[keyIndex];
        // A repeat overwrites the last character instead of appending, so length does not grow.
        if (repeating && tally.length() >= 1) {
            tally.setCharAt(tally.length() - 1, ch);
            return;
        }
        // New characters are added only below maxTextLength; at the limit the press is dropped and
        // lastKey reset, so the next press does not count as a repeat.
        if (tally.length() < maxTextLength) {
            tally.append(ch);
            return;
        }
        lastKey = -1;
    }

    static {
        lastKey = -1;
        new StringBuffer(10);
        // Each column lists uppercase, lowercase, then accented Latin-1 letters, and ends with its
        // digit; key 0 starts with '_'.
        accentedKeyMap = new char[][]{
            {'_', '0'},
            {'1'},
            {'A', 'B', 'C', 'a', 'b', 'c', '\u00c0', '\u00c1', '\u00c2', '\u00c4', '\u00c7', '\u00e0', '\u00e1', '\u00e2', '\u00e4', '\u00e7', '2'},
            {'D', 'E', 'F', 'd', 'e', 'f', '\u00c8', '\u00c9', '\u00ca', '\u00cb', '\u00e8', '\u00e9', '\u00ea', '\u00eb', '3'},
            {'G', 'H', 'I', 'g', 'h', 'i', '\u00cc', '\u00cd', '\u00ce', '\u00cf', '\u00ec', '\u00ed', '\u00ee', '\u00ef', '4'},
            {'J', 'K', 'L', 'j', 'k', 'l', '5'},
            {'M', 'N', 'O', 'm', 'n', 'o', '\u00d1', '\u00d2', '\u00d3', '\u00d4', '\u00d6', '\u00f1', '\u00f2', '\u00f3', '\u00f4', '\u00f6', '6'},
            {'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '\u00df', '7'},
            {'T', 'U', 'V', 't', 'u', 'v', '\u00d9', '\u00da', '\u00db', '\u00dc', '\u00f9', '\u00fa', '\u00fb', '\u00fc', '8'},
            {'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'}
        };
        plainKeyMap = new char[][]{
            {'_', '0'},
            {'1'},
            {'A', 'B', 'C', 'a', 'b', 'c', '2'},
            {'D', 'E', 'F', 'd', 'e', 'f', '3'},
            {'G', 'H', 'I', 'g', 'h', 'i', '4'},
            {'J', 'K', 'L', 'j', 'k', 'l', '5'},
            {'M', 'N', 'O', 'm', 'n', 'o', '6'},
            {'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'},
            {'T', 'U', 'V', 't', 'u', 'v', '8'},
            {'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'}
        };
    }

    public static int visibleRows = 8;
    /**
     * Shared buffer for strings passed to GameScreen.showText by loadScene, setState and
     * runCommand.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    /**
     * Set to 10 on each digit press outside keyMode 1.
     */
    public static int keyTimer = -1;
    /**
     * Position in the current key's character column, reset to 0 when a new key starts.
     */
    public static int keyIndex = -1;
    /**
     * Cap on characters handleKeys lets into tally.
     */
    public static int maxTextLength = 3;
    /**
     * Text entry mode: 1 enters digits only, 2 multi-tap without accents, any other value
     * multi-tap with accents.
     */
    public static int keyMode = 0;
}
