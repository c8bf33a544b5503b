/*
 * Drives the running game through a Phone helper that presses keys, picks menu items and reads the
 * game's fields by class and field name. Each step waits with waitFor for a scene, state or flag
 * value before it goes on, because the game answers keys on its own schedule and reading at once
 * would see the old value. The seconds helper turns the play object's clock into seconds, so tests
 * can check that the level clock stands still while the game is paused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

// Pause, saving and the code keys, through the running game.
public class RunningGameTest {
    private Phone phone;

    @Before
    public void startAtTheMainMenu() throws Exception {
        phone = Phone.startAtMainMenu();
    }

    /**
     * Uses only elements 1 and 2 of elapsedParts, as minutes and seconds: {0, 1, 5} gives 65.
     * Element 0 plays no part in the result.
     */
    private int seconds(Object play) throws Exception {
        int[] clock = (int[]) phone.get(play, "elapsedParts");
        return clock[1] * 60 + clock[2];
    }

    @Test
    public void aLevelPausedByItsKeyOrByACallKeepsItsClockUntilContinued() throws Exception {
        phone.code("3001");
        Object play = phone.skipBriefing();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the pause menu", () -> phone.pauseMenu() == 7);
        int paused = seconds(play);
        // If the clock ran during the pause, 2.5 s of sleep would move it by at least two seconds
        // and the assert would fail.
        Thread.sleep(2500);
        assertEquals(paused, seconds(play));
        phone.choose(12);
        phone.waitFor("the level again", () -> !phone.bool("GameScreen", "paused"));
        Thread.sleep(1200);
        // After continuing, 1.2 s of play may show as one or two seconds, depending on where the
        // second boundary falls, so the bound is paused + 2.
        assertTrue(seconds(play) <= paused + 2);

        Display display = Display.getDisplay(phone.midlet);
        // Showing another screen hides the game canvas, and the test expects the game to pause on
        // its own.
        display.setCurrent(new Form("Incoming call"));
        phone.waitFor("the pause on hiding", () -> phone.bool("GameScreen", "paused"));
        int hidden = seconds(play);
        Thread.sleep(2000);
        // Bringing the canvas back must show the pause menu, not resume play, so the clock still
        // matches the value taken while hidden.
        display.setCurrent(phone.canvas);
        phone.waitFor("the pause menu", () -> phone.pauseMenu() == 7);
        assertEquals(hidden, seconds(play));
        phone.choose(38);
        phone.waitFor("the question to leave", () -> phone.integer(play, "state") == 12);
        // The left soft key answers the leave question, and the main menu is scene 0.
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the main menu", () -> phone.scene() == 0);
    }

    @Test
    public void thePauseMenuTakesAnotherItemAndShowsTheBriefingAgain() throws Exception {
        phone.code("3001");
        Object play = phone.skipBriefing();
        int held = phone.integer("PlayScreen", "levelReloadFlag");
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the pause menu", () -> phone.pauseMenu() == 7);
        phone.choose(67);
        phone.waitFor("the item menu", () -> phone.integer(play, "state") == 2);
        phone.press(Phone.DOWN);
        int chosen = phone.integer("PlayScreen", "selectedSlot");
        // The DOWN press must move the selection away from the held item, or the check below would
        // pass without any change.
        assertNotEquals(held, chosen);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the pause menu", () -> phone.pauseMenu() == 7);
        phone.choose(12);
        phone.level();
        assertEquals(chosen, phone.integer("PlayScreen", "levelReloadFlag"));

        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the pause menu", () -> phone.pauseMenu() == 7);
        int paused = seconds(play);
        phone.choose(39);
        phone.waitFor("the briefing", () -> phone.integer(play, "state") == 6);
        // Presses the right soft key until state leaves 6, however many briefing pages there are.
        while (phone.integer(play, "state") == 6) {
            phone.press(Phone.RIGHT_SOFT);
        }
        phone.waitFor("the pause menu", () -> phone.pauseMenu() == 7);
        assertEquals(paused, seconds(play));
    }

    @Test
    public void progressIsKeptAcrossARestartAndContinueStartsThere() throws Exception {
        phone.code("3001");
        Object play = phone.skipBriefing();
        phone.code("2008");
        phone.waitFor("the level won", () -> phone.integer(play, "state") == 6667);
        phone.press(Phone.FIRE);
        phone.waitFor("the results", () -> phone.integer(play, "state") == 7);
        int score = phone.integer("GameScreen", "totalScore");
        // The saves stay in place when this phone quits, because the @Before method wipes nothing,
        // so the new Phone reads the progress just stored.
        phone.quit();

        Phone again = Phone.start();
        again.toMainMenu();
        assertEquals(1, again.integer("GameScreen", "unlockedLevel"));
        assertEquals(score, again.integer("GameScreen", "totalScore"));
        again.choose(12);
        again.waitFor("level 2", () -> again.screenName().equals("PlayScreen"));
        // currentLevel counts from zero, so 1 is the second level.
        assertEquals(1, again.integer("PlayScreen", "currentLevel"));
        again.quit();
    }

    @Test
    public void aSaveThatFailsShowsTheDialogUntilOk() throws Exception {
        File saves = new File(System.getProperty("user.home"), ".microemulator");
        Phone.wipeSaves();
        // createNewFile returns true only because the wipe left the path free; this empty file
        // then stands in the way of the save chosen next, which must make the error dialog appear.
        assertTrue(saves.createNewFile());
        phone.choose(14);
        phone.waitFor("the options", () -> phone.scene() == 1);
        phone.choose(2);
        phone.waitFor("the save error", () -> phone.bool("GameScreen", "showingDialog"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the dialog gone", () -> !phone.bool("GameScreen", "showingDialog"));
        assertEquals(1, phone.scene());
        // Removes the blocking file so that later starts can save again.
        saves.delete();
    }

    @Test
    public void aCodeKeyStartsItsLevelFromTheMenu() throws Exception {
        phone.code("3005");
        phone.waitFor("level 5", () -> phone.screenName().equals("PlayScreen"));
        // The code ending in 5 gives currentLevel 4, which counts from zero.
        assertEquals(4, phone.integer("PlayScreen", "currentLevel"));
        phone.skipBriefing();
        assertFalse(phone.bool("SequenceScreen", "sceneActive"));
    }
}
