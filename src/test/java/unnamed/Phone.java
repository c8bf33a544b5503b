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

    MIDlet midlet;
    Canvas canvas;

    static void wipeSaves() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; ++i) {
            delete(children[i]);
        }
        file.delete();
    }

    static Phone start() throws Exception {
        Phone phone = new Phone();
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "132", "176", "--propertiesjad", "24II.jad",
            "--appclasspath", "target/classes", "com.iplay._24II._24II"});
        long end = System.currentTimeMillis() + 20000;
        while (phone.canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            if (now != null && now != before && now.getClass().getName().startsWith("com.iplay")) {
                phone.midlet = now;
                phone.canvas = (Canvas) Display.getDisplay(now).getCurrent();
            }
        }
        phone.waitFor("the load steps", () -> phone.bool(phone.canvas, "loaded"));
        return phone;
    }

    void quit() throws Exception {
        midlet.getClass().getMethod("quit").invoke(midlet);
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
            press(keys.charAt(i));
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    Class<?> game(String className) throws ClassNotFoundException {
        return midlet.getClass().getClassLoader().loadClass("unnamed." + className);
    }

    // A field of an object, or a static field when owner is a class name.
    Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof String ? game((String) owner) : owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner instanceof String ? null : owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    void set(String className, String name, Object value) throws Exception {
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
        boolean ready = screenName().equals("SequenceScreen") && !bool("SequenceScreen", "dirty") && integer("SequenceScreen", "state") == 4;
        return ready && data != null ? data[0] : -1;
    }

    // Presses fire on the entry of the current menu whose label is the given string id.
    void choose(int label) throws Exception {
        short[] data = (short[]) get("SequenceScreen", "sequenceData");
        int target = -1;
        for (int i = 0; i < data[5]; ++i) {
            if (data[7 + i * 4] == label) {
                target = i;
            }
        }
        if (target < 0) {
            throw new AssertionError("no entry " + label + " in scene " + data[0]);
        }
        while (integer("SequenceScreen", "selectedIndex") != target) {
            press(DOWN);
        }
        press(FIRE);
    }

    // From the first start's language list through the sound question and the intro to the main menu.
    void toMainMenu() throws Exception {
        waitFor("the language list or the sound question", () -> scene() == 4 || scene() == 3);
        if (scene() == 4) {
            press(FIRE);
        }
        waitFor("the sound question", () -> scene() == 3);
        press(FIRE);
        waitFor("the main menu", () -> {
            int state = integer("SequenceScreen", "state");
            if (!bool("SequenceScreen", "dirty") && (state == 69 || state == 1 || state == 2 || state == 3)) {
                press('5');
            }
            return scene() == 0;
        });
    }

    String text(int id) throws Exception {
        return ((String[]) get("BitmapFont", "strings"))[id];
    }
}
