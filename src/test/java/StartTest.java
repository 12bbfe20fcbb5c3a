/*
 * Starts the game once for the class, then checks the start-up state and the main menu. The first
 * test checks that the pack holds more than 80 entries, that the three sprite fonts are loaded,
 * that text 1 can be looked up and that the display shows GW's main object. The second moves the
 * menu selection and opens pages 2 and 3 in turn, paging through each one and waiting for the menu
 * to come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// Jobs 1 and 2: GW starts to the main menu, which moves and opens Help and About.
public class StartTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    @Test
    public void startLoadsPackFontsAndTextsAndShowsTheMenu() throws Exception {
        assertTrue((Integer) Game.field(Game.get("Main", "resources"), "count") > 80);
        for (String font : new String[] { "menuSprites", "optionSprites", "helpSprites" }) {
            assertEquals(Boolean.TRUE, Game.field(Game.get("Main", font), "loaded"));
        }
        Object texts = Game.get("Main", "textRenderer");
        assertNotNull(texts.getClass().getMethod("lookup", int.class).invoke(texts, 1));
        // MicroEmulator's MIDletBridge gives the displayable on screen, which must be the very
        // object held in GW.main.
        assertTrue(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == Game.get("GW", "main"));
    }

    @Test
    public void menuMovesAndHelpAndAboutReturnToIt() throws Exception {
        Game.tap(Game.DOWN);
        assertEquals(1, Game.i("GameState", "selected"));
        Game.tap(Game.UP);
        assertEquals(0, Game.i("GameState", "selected"));
        for (int page = 2; page <= 3; page++) {
            Game.menu(page);
            final int mode = page;
            // A page is open once MenuScreen's mode equals its number and its items are built.
            Game.waitUntil("page " + page, () -> Game.i("MenuScreen", "mode") == mode
                    && Game.get("MenuScreen", "items") != null, 5000);
            Game.pageStory();
            // A non-null background shows the menu is drawn again.
            Game.waitUntil("menu again", () -> Game.get("GameState", "background") != null, 5000);
            // After returning, the selection stays on the page that was opened.
            assertEquals(page, Game.i("GameState", "selected"));
        }
    }
}
