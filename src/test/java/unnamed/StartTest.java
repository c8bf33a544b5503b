/*
 * Starts the game with no saves, goes through the language list, the sound question and the logo,
 * splash, intro and title steps, and then checks the main menu's first entry. A second test
 * compares a resource read by ResourceUtil with the built file and checks the game font's width
 * measure on text with characters the font has no glyph for.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

public class StartTest {
    /**
     * Wiping the saves makes Phone.start go through the first-start screens, which start at the
     * language list, scene 4.
     */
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
        // Each '5' press moves SequenceScreen one state on: 69, then 1, 2, 3, and then the main
        // menu.
        phone.press('5');
        phone.waitFor("the splash", () -> phone.integer("SequenceScreen", "state") == 1);
        phone.press('5');
        phone.waitFor("the intro", () -> phone.integer("SequenceScreen", "state") == 2);
        phone.press('5');
        phone.waitFor("the title", () -> phone.integer("SequenceScreen", "state") == 3);
        phone.press('5');
        phone.waitFor("the main menu", () -> phone.scene() == 0);
        // Element 7 of sequenceData holds a string index, and text turns that index into the
        // string in the current language.
        assertEquals("New game", phone.text(((short[]) phone.get("SequenceScreen", "sequenceData"))[7]));
        phone.quit();
    }

    @Test
    public void resourcesAreReadFromTheSuiteAndASoftHyphenOrAMissingGlyphMeasuresNothing() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        // read here by the class as a plain JVM loads it: the emulator rewrites the game's resource lookups
        assertArrayEquals(Files.readAllBytes(Paths.get("target/classes/seq.bin")), ResourceUtil.readResource("/seq.bin"));
        Object font = phone.get("GameScreen", "font");
        Method measure = font.getClass().getMethod("measureWidth", StringBuffer.class);
        int plain = (Integer) measure.invoke(font, new StringBuffer("Briefing"));
        // U+00AD and U+4E00 are not in the generated font's character set, which skips 173 and
        // stops at 255. The assert expects both to add no width, so the two strings measure the
        // same.
        assertEquals(plain, measure.invoke(font, new StringBuffer("Brief\u00ADing\u4E00")));
        phone.quit();
    }
}
