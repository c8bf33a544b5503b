/*
 * Plays levels on the emulated phone from a fresh main menu, moving the hero with Phone.walk and
 * ending him with code 2009. The tests then check the states a level passes through: won, results,
 * lost, retry, the continue question and name entry, plus a door and hostages inside levels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The levels, played through the started MIDlet; a level is chosen with the game's own code key.
public class PlayTest {
    private Phone phone;

    @Before
    public void startAtTheMainMenu() throws Exception {
        phone = Phone.startAtMainMenu();
    }

    // Level 1: shoot the guard walking away on the first corridor, then reach the informant's room.
    private void winLevelOne() throws Exception {
        phone.code("3001");
        Object play = phone.skipBriefing();
        phone.use();
        // After the first press of 5, the sprite flagged locked is taken as the guard; if several
        // are flagged, the last one wins.
        Object guard = null;
        for (Object sprite : (Object[]) phone.get(play, "sprites")) {
            guard = phone.bool(sprite, "locked") ? sprite : guard;
        }
        Object shot = guard;
        phone.waitFor("the guard down", () -> phone.integer(shot, "left") == 3);
        // Each walk goes along the column first, then the row, ending on tile (18, 12).
        phone.walk(6, 3);
        phone.walk(6, 8);
        phone.walk(18, 8);
        phone.walk(18, 12);
        phone.waitFor("the mission accomplished", () -> phone.integer(play, "state") == 6667);
        assertEquals(93, phone.integer("GameScreen", "resultTextId"));
        phone.press(Phone.FIRE);
        phone.waitFor("the results", () -> phone.integer(play, "state") == 7);
    }

    @Test
    public void aLevelWonShowsItsResultsAndTheNextLevelFollows() throws Exception {
        winLevelOne();
        // Winning the first level unlocks index 1, and the next fire starts that level's
        // countdown, state 8, with currentLevel 1.
        assertEquals(1, phone.integer("GameScreen", "unlockedLevel"));
        assertTrue(phone.integer("GameScreen", "totalScore") > 1000);
        phone.press(Phone.FIRE);
        Object play = phone.screen();
        phone.waitFor("level 2's countdown", () -> phone.integer(play, "state") == 8);
        assertEquals(1, phone.integer("PlayScreen", "currentLevel"));
    }

    @Test
    public void aLostLevelIsRetriedWhileContinuesRemain() throws Exception {
        phone.code("3002");
        Object play = phone.skipBriefing();
        // Code 3002 opens level index 1. A loss with continues left restarts that same level and
        // leaves 2 continues.
        phone.code("2009");
        phone.waitFor("the failure", () -> phone.integer(play, "state") == 6668);
        assertEquals(74, phone.integer("GameScreen", "resultTextId"));
        phone.press(Phone.FIRE);
        phone.waitFor("the retry's countdown", () -> phone.integer(play, "state") == 8);
        assertEquals(2, phone.integer("GameScreen", "continuesLeft"));
        assertEquals(1, phone.integer("PlayScreen", "currentLevel"));
    }

    @Test
    public void noContinueLeftAsksThenEntersTheNameInTheHighScores() throws Exception {
        winLevelOne();
        phone.press(Phone.FIRE);
        Object play = phone.screen();
        // Four losses in a row lead to the continue question, state 9, where the right soft key
        // declines.
        for (int lives = 3; lives >= 0; --lives) {
            phone.skipBriefing();
            phone.code("2009");
            phone.waitFor("the failure", () -> phone.integer(play, "state") == 6668);
            phone.press(Phone.FIRE);
        }
        phone.waitFor("the continue question", () -> phone.integer(play, "state") == 9);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the name entry", () -> phone.integer(play, "state") == 11);
        // The name is read from the slot the entry screen chose, once in memory and again after a
        // restart, which shows it was saved.
        int slot = phone.integer(play, "textSlot");
        // One, two and three presses of 2, each set apart by a second's pause, must enter A, B and
        // C.
        phone.type("2");
        Thread.sleep(1000);
        phone.type("22");
        Thread.sleep(1000);
        phone.type("222");
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the main menu", () -> phone.scene() == 0);
        assertEquals("ABC", phone.get("GameScreen", "highScoreNames").getClass().isArray()
            ? ((Object[]) phone.get("GameScreen", "highScoreNames"))[slot].toString() : "");
        phone.quit();
        Phone again = Phone.start();
        assertEquals("ABC", ((Object[]) again.get("GameScreen", "highScoreNames"))[slot].toString());
        again.quit();
    }

    @Test
    public void theTrainingMissionsRedDoorOpensWithTheKey() throws Exception {
        phone.choose(13);
        phone.waitFor("the practice menu", () -> phone.scene() == 2);
        phone.choose(30);
        Object play = phone.skipBriefing();
        Object hero = phone.get(play, "hero");
        // history[3] is 1 at the start of the training mission and 0 once the door is opened, so
        // using the key spends it.
        assertEquals(1, ((int[]) phone.get(hero, "history"))[3]);
        phone.walk(16, 3);
        phone.walk(16, 5);
        // Tile id 44 in front of the hero is the red door, and use is pressed only then.
        phone.waitFor("the door in front", () -> phone.integer(play, "interactedTileId") == 44);
        phone.use();
        assertEquals(0, ((int[]) phone.get(hero, "history"))[3]);
        assertTrue(((int[]) phone.get(play, "doorOpen"))[0] > 0);
        phone.walk(16, 7);
        // Recomputes the row as walk does: row 7 aims at height 7 * 16 - 6 = 106, and (106 + 12)
        // >> 4 = 7, so the hero stands past the door.
        assertEquals(7, phone.integer(hero, "height") + 12 >> 4);
    }

    @Test
    public void freedHostagesWalkTheirRouteOutAndCompleteTheMission() throws Exception {
        phone.code("3008");
        Object play = phone.skipBriefing();
        phone.walk(19, 4);
        phone.walk(13, 4);
        phone.walk(13, 10);
        Object[] sprites = (Object[]) phone.get(play, "sprites");
        // Each visible sprite is reached on row 10 at the column its width field gives; once tile
        // 57 is in front, use frees it and sets left to 0.
        for (Object hostage : sprites) {
            if (phone.bool(hostage, "visible")) {
                phone.walk(phone.integer(hostage, "width") / 16, 10);
                phone.waitFor("the hostage at hand", () -> phone.integer(play, "interactedTileId") == 57);
                phone.use();
                assertEquals(0, phone.integer(hostage, "left"));
            }
        }
        phone.waitFor("the hostages out", () -> phone.integer(play, "state") == 6667);
        // At the end, every sprite is either hidden or has left set to -1.
        for (Object hostage : sprites) {
            assertTrue(!phone.bool(hostage, "visible") || phone.integer(hostage, "left") == -1);
        }
    }
}
