package unnamed;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator's headless host, in this JVM, and presses its keys.
// Each start loads the game's classes anew (as a phone does), so its state is read by reflection;
// the record store is kept in files under target/home, so that it outlives a restart.
final class Phone {
    // the key codes of the Siemens phones that BaseCanvas reads
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, LEFT_SOFT = -1, RIGHT_SOFT = -4;

    /**
     * The MIDlet of this start, found in start().
     */
    MIDlet midlet;
    Canvas canvas;

    static void wipeSaves() {
        // This directory holds the file record stores, so deleting it wipes every save.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles() gives null for a plain file or a missing path, which ends the recursion
        // there.
        for (int i = 0; children != null && i < children.length; ++i) {
            delete(children[i]);
        }
        // Children go first, because a directory must be empty to be deleted.
        file.delete();
    }

    static Phone start() throws Exception {
        return start("24II.jad");
    }

    // A first start with no saves, taken through the language list, the sound question and the intro.
    static Phone startAtMainMenu() throws Exception {
        wipeSaves();
        Phone phone = start();
        phone.toMainMenu();
        return phone;
    }

    static Phone start(String jad) throws Exception {
        Phone phone = new Phone();
        // Remembered so that a MIDlet left from an earlier start in this JVM is not taken for the
        // new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // File record stores let saves outlive a restart. The screen is 132 by 176.
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "132", "176", "--propertiesjad", jad,
            "--appclasspath", "target/classes", "com.iplay._24II._24II"});
        long end = System.currentTimeMillis() + 20000;
        while (phone.canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            // Only the game's own MIDlet is accepted, and its canvas is whatever it shows first.
            if (now != null && now != before && now.getClass().getName().startsWith("com.iplay")) {
                phone.midlet = now;
                phone.canvas = (Canvas) Display.getDisplay(now).getCurrent();
            }
        }
        // The canvas sets loaded once its load steps are done, and keys are pressed only after
        // that.
        phone.waitFor("the load steps", () -> phone.bool(phone.canvas, "loaded"));
        return phone;
    }

    void quit() throws Exception {
        midlet.getClass().getMethod("quit").invoke(midlet);
        // Leaves time for the MIDlet to finish ending before the next start.
        Thread.sleep(300);
    }

    // Holds the key for two frames, then lets it go for two frames.
    void press(int keyCode) throws Exception {
        hold(keyCode, 150);
    }

    // Presses the key through the emulator's display, as its keypad does.
    void hold(int keyCode, long ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(ms);
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }

    void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); ++i) {
            // A character is used as its own key code, so '#' and digits match MIDP's KEY_POUND
            // and KEY_NUM codes.
            press(keys.charAt(i));
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition) throws Exception {
        // Polls every 20 ms and gives up after 20 seconds with the waited-for state in the
        // message.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    Class<?> game(String className) throws ClassNotFoundException {
        // Loaded through the MIDlet's own loader, so these are the classes of this start and not a
        // copy from the test's class path.
        return midlet.getClass().getClassLoader().loadClass("unnamed." + className);
    }

    // A field of an object, or a static field when owner is a class name.
    Object get(Object owner, String name) throws Exception {
        // A String owner means a static field, which is read with a null instance.
        Class<?> type = owner instanceof String ? game((String) owner) : owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner instanceof String ? null : owner);
            } catch (NoSuchFieldException e) {
                // Inherited fields are found by walking up to the superclasses.
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    void set(String className, String name, Object value) throws Exception {
        // Only fields declared in the named class itself can be set, and always as statics.
        Field field = game(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    int integer(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    boolean bool(Object owner, String name) throws Exception {
        return (Boolean) get(owner, name);
    }

    Object screen() throws Exception {
        return get("GameScreen", "currentScreen");
    }

    String screenName() throws Exception {
        Object screen = screen();
        return screen == null ? "" : screen.getClass().getSimpleName();
    }

    // The menu scene taking keys now: its id, or -1 outside the menus or while they load.
    int scene() throws Exception {
        short[] data = (short[]) get("SequenceScreen", "sequenceData");
        // A scene counts only while SequenceScreen is current, settled (not dirty) and in state 4.
        boolean ready = screenName().equals("SequenceScreen") && !bool("SequenceScreen", "dirty") && integer("SequenceScreen", "state") == 4;
        return ready && data != null ? data[0] : -1;
    }

    // The pause menu's scene over a level or a mini-game, or -1 while not paused.
    int pauseMenu() throws Exception {
        short[] data = (short[]) get("SequenceScreen", "sequenceData");
        // A pause from hiding the canvas sets wasInterrupted, and is not taken as the menu.
        return bool("GameScreen", "paused") && !bool("GameScreen", "wasInterrupted") ? data[0] : -1;
    }

    // Whether the current menu shows an entry with this label.
    boolean offers(int label) throws Exception {
        short[] data = (short[]) get("SequenceScreen", "sequenceData");
        // sequenceData[5] holds the entry count. Each entry takes 4 shorts, with its label at 7 +
        // 4 × index.
        for (int i = 0; i < data[5]; ++i) {
            if (data[7 + i * 4] == label) {
                return true;
            }
        }
        return false;
    }

    // Presses fire on the entry of the current menu whose label is the given string id.
    void choose(int label) throws Exception {
        short[] data = (short[]) get("SequenceScreen", "sequenceData");
        int target = -1;
        // Without a break, the last entry with the label wins.
        for (int i = 0; i < data[5]; ++i) {
            if (data[7 + i * 4] == label) {
                target = i;
            }
        }
        if (target < 0) {
            throw new AssertionError("no entry " + label + " in scene " + data[0]);
        }
        // Moves down until the selection reaches the entry, relying on DOWN to cycle through every
        // entry.
        while (integer("SequenceScreen", "selectedIndex") != target) {
            press(DOWN);
        }
        press(FIRE);
    }

    // From the first start's language list through the sound question and the intro to the main menu.
    void toMainMenu() throws Exception {
        waitFor("the language list or the sound question", () -> scene() == 4 || scene() == 3);
        if (scene() == 4) {
            // Fire on the language list keeps its first selection.
            press(FIRE);
        }
        waitFor("the sound question", () -> scene() == 3);
        press(FIRE);
        waitFor("the main menu", () -> {
            int state = integer("SequenceScreen", "state");
            // Presses 5 only while an intro state is settled, so that no key is lost during a
            // redraw.
            if (!bool("SequenceScreen", "dirty") && (state == 69 || state == 1 || state == 2 || state == 3)) {
                press('5');
            }
            return scene() == 0;
        });
    }

    // Types # and a code: 3001-3020 start a level from the main menu, 2009 ends the hero.
    void code(String digits) throws Exception {
        type("#" + digits);
    }

    // The running level, once it takes the hero's keys (state 0, or 1 through the scope; the view settled).
    Object level() throws Exception {
        waitFor("the level to take keys", () -> {
            Object play = screen();
            // The view has settled once the camera has caught up with the scroll target on both
            // axes.
            int[] camera = (int[]) get("PlayScreen", "camera");
            int[] scroll = (int[]) get("PlayScreen", "scrollA");
            return play.getClass().getSimpleName().equals("PlayScreen") && integer(play, "state") <= 1
                && !bool("GameScreen", "loadingImages") && camera[0] == scroll[0] && camera[1] == scroll[1];
        });
        return screen();
    }

    // Skips the briefing pages (after the countdown, if any) up to the level's first playing frame.
    Object skipBriefing() throws Exception {
        waitFor("the briefing", () -> screenName().equals("PlayScreen") && integer(screen(), "state") == 6);
        Object play = screen();
        while (integer(play, "state") == 6) {
            press(RIGHT_SOFT);
        }
        return level();
    }

    // Presses 5 for the hero's item or the thing in front of him, once the level takes keys.
    void use() throws Exception {
        level();
        press('5');
    }

    // Walks the hero to the tile, along the columns first, then the rows; text triggers met on the way
    // are skipped. It stops early where the level leaves play (an objective met, the hero hit).
    void walk(int column, int row) throws Exception {
        Object play = level();
        // Tiles are 16 pixels. Rows sit 6 pixels higher in the hero's height, so row 8 is 122.
        step(play, "width", column * 16, LEFT, RIGHT);
        step(play, "height", row * 16 - 6, UP, DOWN);
    }

    private void step(Object play, String axis, int target, int less, int more) throws Exception {
        Object hero = get(play, "hero");
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        long end = System.currentTimeMillis() + 30000;
        // Within 2 pixels of the target counts as arrived.
        while (Math.abs(integer(hero, axis) - target) > 2) {
            int state = integer(play, "state");
            // State 5 is a text trigger met on the way; the right soft key skips it, and walking
            // goes on.
            if (state == 5) {
                press(RIGHT_SOFT);
                continue;
            }
            int before = integer(hero, axis);
            if (state != 0 || System.currentTimeMillis() > end) {
                break;
            }
            int key = before < target ? more : less;
            display.keyPressed(key);
            long stop = System.currentTimeMillis() + 1000;
            // The key is held until the hero passes the target, the level leaves play, or 1 second
            // passes.
            while (System.currentTimeMillis() < stop && integer(play, "state") == 0
                && (key == more ? integer(hero, axis) < target : integer(hero, axis) > target)) {
                Thread.sleep(2);
            }
            display.keyReleased(key);
            Thread.sleep(150);
            // The hero did not move but is already on the target's tile, so he is blocked there.
            // For example, width 250 gives (250 + 8) >> 4 = 16, the same tile as target 256.
            if (integer(hero, axis) == before && (integer(hero, axis) + (axis.equals("width") ? 8 : 12) >> 4) == (target + 8 >> 4)) {
                break;
            }
        }
    }

    String text(int id) throws Exception {
        return ((String[]) get("BitmapFont", "strings"))[id];
    }
}
