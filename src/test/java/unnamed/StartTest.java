package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class StartTest {
    @Before
    public void clean() {
        Phone.wipeSaves();
    }

    @Test
    public void firstStartGoesFromLanguageAndSoundToTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        phone.waitFor("the language list", () -> phone.scene() == 4);
        assertEquals(132, phone.integer("GameScreen", "screenWidth"));
        phone.press(Phone.FIRE);
        phone.waitFor("the sound question", () -> phone.scene() == 3);
        phone.press(Phone.FIRE);
        phone.waitFor("the logo", () -> phone.integer("SequenceScreen", "state") == 69);
        phone.press('5');
        phone.waitFor("the splash", () -> phone.integer("SequenceScreen", "state") == 1);
        phone.press('5');
        phone.waitFor("the intro", () -> phone.integer("SequenceScreen", "state") == 2);
        phone.press('5');
        phone.waitFor("the title", () -> phone.integer("SequenceScreen", "state") == 3);
        phone.press('5');
        phone.waitFor("the main menu", () -> phone.scene() == 0);
        assertEquals("New game", phone.text(((short[]) phone.get("SequenceScreen", "sequenceData"))[7]));
        phone.quit();
    }
}
