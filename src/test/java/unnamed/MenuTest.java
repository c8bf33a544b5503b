/*
 * Checks the menus end to end on the emulated phone. Each test starts the MIDlet, moves through
 * scenes by choosing entries by their string-id labels, and reads the game's fields by reflection.
 * Several tests quit and start again to show that a setting survives in the saved record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

// The menus' jobs, each through the started MIDlet.
public class MenuTest {
    /**
     * Wiping the saves makes every test begin as a first start, which opens on the language list.
     */
    @Before
    public void clean() {
        Phone.wipeSaves();
    }

    @Test
    public void languageChosenChangesTheTextsAndIsKeptAfterARestart() throws Exception {
        Phone phone = Phone.start();
        phone.waitFor("the language list", () -> phone.scene() == 4);
        phone.choose(8);
        phone.waitFor("the sound question", () -> phone.scene() == 3);
        assertEquals("Neues Spiel", phone.text(11));
        phone.quit();

        Phone again = Phone.start();
        // Accepting either scene lets a wrongly shown language list fail the assert below instead
        // of timing out.
        again.waitFor("the sound question, without the language list", () -> again.scene() == 3 || again.scene() == 4);
        assertEquals(3, again.scene());
        assertEquals(4, again.integer("GameScreen", "languageIndex"));
        again.toMainMenu();
        assertEquals("Neues Spiel", again.text(11));
        again.quit();
    }

    @Test
    public void soundToggledInTheOptionsIsSavedAndReadBack() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        Object sound = phone.get("GameScreen", "soundManager");
        assertTrue(phone.bool(sound, "on"));
        phone.choose(14);
        phone.waitFor("the options", () -> phone.scene() == 1);
        phone.choose(2);
        phone.waitFor("sound off", () -> !phone.bool(sound, "on"));
        // Entry labels sit at sequenceData[7 + 4 * i], so this is the first entry's label, which
        // the toggle sets to 1.
        assertEquals(1, ((short[]) phone.get("SequenceScreen", "sequenceData"))[7]);
        phone.quit();

        Phone again = Phone.start();
        // After the restart, both the stored flag and the sound manager read the saved setting
        // back.
        assertFalse(again.bool("GameScreen", "soundOn"));
        assertFalse(again.bool(again.get("GameScreen", "soundManager"), "on"));
        again.quit();
    }

    @Test
    public void helpIsPagedToItsEndAndBack() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        phone.choose(16);
        phone.waitFor("the help page", () -> phone.scene() == 9);
        int pages = -1;
        // DOWN is pressed until textLine stops changing, so pages ends as the last page's line
        // index, and the last press confirms the end.
        while (phone.integer("GameScreen", "textLine") != pages) {
            pages = phone.integer("GameScreen", "textLine");
            phone.press(Phone.DOWN);
        }
        assertTrue("the help holds several pages", pages > 1);
        assertEquals(9, phone.scene());
        // Soft key 3 on the last page and 91 back on the first show that the keys follow the page.
        assertEquals(3, phone.integer("BaseCanvas", "leftSoftKey"));
        for (int i = 0; i < pages; ++i) {
            phone.press(Phone.UP);
        }
        assertEquals(0, phone.integer("GameScreen", "textLine"));
        assertEquals(91, phone.integer("BaseCanvas", "leftSoftKey"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the main menu", () -> phone.scene() == 0);
        phone.quit();
    }

    @Test
    public void keypadPracticeIsWonAndReturnsToTheMenu() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        phone.choose(13);
        phone.waitFor("the practice menu", () -> phone.scene() == 2);
        phone.choose(31);
        phone.waitFor("the keypad help", () -> phone.integer("SequenceScreen", "state") == 79);
        assertEquals(phone.text(130), phone.get("GameScreen", "textBuffer").toString());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the keypad game", () -> phone.screenName().equals("SequenceScreen2") && !phone.bool(phone.screen(), "loading"));
        Object keypad = phone.screen();
        int[] sequence = (int[]) phone.get(keypad, "sequence");
        for (int i = 0; i < 5; ++i) {
            // Each digit of the game's own sequence is pressed as its keypad character, '0' plus
            // the digit.
            phone.press('0' + sequence[i]);
        }
        assertEquals(6667, phone.integer(keypad, "state"));
        // FIRE is pressed only once the OK soft key is shown, so the press reaches the result
        // screen.
        phone.waitFor("the OK key", () -> phone.integer("BaseCanvas", "leftSoftKey") == 3);
        phone.press(Phone.FIRE);
        phone.waitFor("the main menu", () -> phone.scene() == 0);
        phone.quit();
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        phone.choose(25);
        phone.waitFor("the question", () -> phone.scene() == 6);
        // The right soft key declines, and the later left soft key confirms; ending clears
        // GameScreen.thread and the emulator moves off this MIDlet.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the main menu", () -> phone.scene() == 0);
        phone.choose(25);
        phone.waitFor("the question", () -> phone.scene() == 6);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the game thread to end", () -> phone.get("GameScreen", "thread") == null);
        assertNotEquals(phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void moreGamesIsOfferedOnlyWithACatalogueLinkAndAsksThePlatformToOpenIt() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        assertFalse(phone.offers(20));
        phone.quit();

        String url = "http://localhost/games";
        // Adds the catalogue attribute to a copy of the game's JAD, since entry 20 appears only
        // when it is present.
        Files.write(Paths.get("target/catalogue.jad"), (new String(Files.readAllBytes(Paths.get("24II.jad")), "UTF-8")
            + "UNITYGAMECATALOGURL: " + url + "\n").getBytes("UTF-8"));
        List<String> requests = new Vector<String>();
        // The test relies on the emulator reporting the platform request through its Message
        // listeners, whose texts are collected here.
        Message.addListener((level, title, text, error) -> requests.add(text));
        Phone again = Phone.start("target/catalogue.jad");
        again.toMainMenu();
        again.choose(20);
        again.waitFor("the platform request", () -> requests.toString().contains(url));
        // Opening the catalogue leaves the game on the main menu.
        assertEquals(0, again.scene());
        again.quit();
    }
}
