/*
 * Plays the lock mini-game on the emulated phone. Each test opens it from a fresh first start
 * through the practice menu and its help page, presses fire at pin heights read by reflection, and
 * checks the resulting state and message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

// The lock-picking mini-game, started from the practice menu.
public class LockGameTest {
    private Phone phone;
    private Object lock;

    @Before
    public void startLockPractice() throws Exception {
        phone = Phone.startAtMainMenu();
    }

    /**
     * Entries are chosen by string-id labels 13 and 29; SequenceScreen state 79 is the help page,
     * which the right soft key skips.
     */
    private void openLock() throws Exception {
        phone.choose(13);
        phone.waitFor("the practice menu", () -> phone.scene() == 2);
        phone.choose(29);
        phone.waitFor("the lock help", () -> phone.integer("SequenceScreen", "state") == 79);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the lock game", () -> phone.screenName().equals("LockGame") && !phone.bool(phone.screen(), "loading"));
        lock = phone.screen();
    }

    /**
     * Height 16 lies inside the window of 2 around the shear line at 18, and 4 lies outside it.
     */
    private void firePinAt(int height) throws Exception {
        phone.waitFor("the pin at " + height, () -> phone.integer(lock, "pinHeight") == height);
        phone.press(Phone.FIRE);
    }

    @Test
    public void everyPinSetAtTheShearLineOpensTheLockAndReturnsToTheMenu() throws Exception {
        openLock();
        // Each start loads the classes anew, so difficulty is 0 and the lock has 3 pins.
        assertEquals(3, phone.integer(lock, "pinCount"));
        for (int pin = 1; pin <= 3; ++pin) {
            firePinAt(16);
            int set = pin;
            phone.waitFor("pin " + pin + " set", () -> phone.integer(lock, "pinsSet") == set);
        }
        assertEquals(6667, phone.integer(lock, "state"));
        assertEquals(56, phone.integer("GameScreen", "resultTextId"));
        phone.press(Phone.FIRE);
        phone.waitFor("the main menu", () -> phone.scene() == 0);
    }

    @Test
    public void aPressAwayFromTheLineDropsThePinsSet() throws Exception {
        openLock();
        firePinAt(16);
        phone.waitFor("a pin set", () -> phone.integer(lock, "pinsSet") == 1);
        firePinAt(4);
        phone.waitFor("the pins dropped", () -> phone.integer(lock, "pinsSet") == 0);
        assertEquals(6666, phone.integer(lock, "state"));
    }

    @Test
    public void theTimeLimitEndsTheGameAsLost() throws Exception {
        // Set before opening, since updateTimer reads this static every frame; a 1-second limit is
        // passed at the second elapsed second.
        phone.set("LockGame", "timeLimit", 1);
        openLock();
        phone.waitFor("the time to run out", () -> phone.integer(lock, "state") == 6668);
        assertEquals(22, phone.integer("GameScreen", "resultTextId"));
        phone.press(Phone.FIRE);
        phone.waitFor("the main menu", () -> phone.scene() == 0);
    }
}
