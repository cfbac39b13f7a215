/*
 * Drives the main menu and the screens it leads to by key presses, and supplies the waiting
 * helpers that the other test classes share. open calls showAction while holding Phone's lock,
 * then waits. waitForAction polls for up to five seconds until the current screen is a Callback,
 * shows the given action and Phone reports ready. Every @Before starts the phone afresh on the
 * main menu, action 1. The tests check cursor limits, wrapping, soft-key targets, locked rows,
 * resuming and the secret key sequence.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The menus a player reaches from the main menu, driven with the phone's keys. */
public class MenuTest {
    @Before
    public void mainMenu() {
        Phone.start();
        open(1);
    }

    static Object menu() {
        return Phone.screen();
    }

    static int action() {
        return Phone.get(menu(), "currentAction");
    }

    /** Leaves any game for a new main menu, as the end of a game does. */
    static void leaveGame() {
        // A board or any other non-Callback screen is replaced by a new main-menu Callback; when a
        // Callback already shows, nothing changes.
        if (!Phone.screen().getClass().getName().equals("Callback")) {
            Object menu = Phone.newInstance("Callback", (Object) null);
            Phone.locked(() -> Phone.call(Phone.get(Phone.screen(), "midlet"), "setScreen", menu));
            waitForAction(1);
        }
    }

    static void open(int action) {
        Phone.locked(() -> Phone.call(menu(), "showAction", action));
        waitForAction(action);
    }

    static void waitForAction(int action) {
        Phone.waitFor(() -> menu().getClass().getName().equals("Callback") && action() == action && Phone.ready(), 5000);
    }

    @Test
    public void mainMenuCursorStopsAtTheEndsAndNumberKeysRunRows() {
        // UP on the first row keeps the cursor at 0. Nine DOWNs stop at row 6, so the menu has
        // seven rows.
        Phone.press(Phone.UP);
        assertEquals(0, (int) Phone.get(menu(), "cursorRow"));
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(6, (int) Phone.get(menu(), "cursorRow"));
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(4, (int) Phone.get(menu(), "cursorRow"));
        // The left soft key runs the row under the cursor; row 4 opens Help (action 6).
        Phone.press(Phone.LEFT_SOFT);
        waitForAction(6);
        assertEquals("Help", Phone.get(menu(), "title"));
        Phone.press(Phone.RIGHT_SOFT);
        waitForAction(1);
        // A number key runs its row directly: '6' opens action 5.
        Phone.press('6');
        waitForAction(5);
        Phone.press(Phone.RIGHT_SOFT);
        waitForAction(1);
        Phone.press(Phone.RIGHT_SOFT);
        waitForAction(57);
    }

    @Test
    public void helpPagesWrapAndScrollAndBackReturns() {
        Phone.press('5');
        waitForAction(6);
        String[] titles = Phone.get(menu(), "menuLabels");
        assertEquals(9, titles.length);
        assertEquals("Playing", titles[0]);
        // Pages wrap: LEFT from page 0 goes to 8, two RIGHTs go 8, 0, 1, and three more reach page
        // 4.
        Phone.press(Phone.LEFT);
        assertEquals(8, (int) Phone.get(menu(), "menuIndex"));
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, (int) Phone.get(menu(), "menuIndex"));
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(4, (int) Phone.get(menu(), "menuIndex"));
        Vector<?>[] pages = Phone.get(menu(), "menuTexts");
        assertEquals(2, pages[4].size());
        // Keeps the array object itself, so the later reads of thumb[1] only see the moved thumb
        // if the screen updates this same array in place.
        int[] thumb = Phone.get(menu(), "cursorBounds");
        int top = thumb[1];
        Phone.press(Phone.DOWN, Phone.DOWN);
        // Page 4 has two entries, so the second DOWN stays at index 1 while the thumb moves down.
        assertEquals(1, (int) Phone.get(menu(), "itemIndex"));
        assertTrue(thumb[1] > top);
        Phone.press(Phone.UP);
        assertEquals(0, (int) Phone.get(menu(), "itemIndex"));
        assertEquals(top, thumb[1]);
        Phone.press(Phone.RIGHT_SOFT);
        waitForAction(1);
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() {
        Phone.press('6');
        waitForAction(5);
        Vector<?>[] texts = Phone.get(menu(), "menuTexts");
        StringBuilder all = new StringBuilder();
        for (Object page : texts[0]) {
            for (Object line : (Vector<?>) page) {
                all.append(line).append(' ');
            }
        }
        assertTrue(all.toString(), all.toString().contains("1.0.0"));
        Phone.press(Phone.RIGHT_SOFT);
        waitForAction(1);
    }

    @Test
    public void lockedRowsOpenTheBuyScreenAndBackReturns() {
        // Rows 2 to 4 each open the buy screen (action 56), and its Back returns to the main menu.
        for (char row = '2'; row <= '4'; row++) {
            Phone.press(row);
            waitForAction(56);
            assertArrayEquals(new String[] {"Buy", "Back"}, (String[]) Phone.get(menu(), "labels"));
            Phone.press(Phone.RIGHT_SOFT);
            waitForAction(1);
        }
    }

    /** Presses a key and waits for the screen it leads to. */
    static void go(int key, int action) {
        Phone.press(key);
        waitForAction(action);
    }

    @Test
    public void playShowsTheRulesThenStartsAndASavedGameAsksToResumeFirst() {
        // With no saved game, '1' shows the rules screen (action 8). Its left soft key starts a
        // game, and the dice faces are recorded for the resume check.
        go('1', 8);
        assertArrayEquals(new String[] {"Mode", "Rules"}, (String[]) Phone.get(menu(), "menuLabels"));
        Vector<?>[] texts = Phone.get(menu(), "menuTexts");
        assertTrue(((Vector<?>) texts[0].elementAt(0)).elementAt(0).toString().startsWith("Classic"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, (int) Phone.get(menu(), "menuIndex"));
        assertTrue(texts[1].size() > 1);
        Phone.press(Phone.DOWN);
        assertEquals(1, (int) Phone.get(menu(), "itemIndex"));
        Phone.press(Phone.LEFT_SOFT);
        int[] faces = GameTest.faces(Phone.board());
        go(Phone.RIGHT_SOFT, 2);

        open(1);
        // A saved game now exists, so '1' asks first (action 11). Its left soft key leads through
        // the rules to the same faces, while the right soft key leads to a fresh game on turn 1
        // with a total of 0.
        go('1', 11);
        go(Phone.LEFT_SOFT, 8);
        Phone.press(Phone.LEFT_SOFT);
        assertArrayEquals(faces, GameTest.faces(Phone.board()));
        go(Phone.RIGHT_SOFT, 2);

        open(1);
        go('1', 11);
        go(Phone.RIGHT_SOFT, 8);
        Phone.press(Phone.LEFT_SOFT);
        Object board = Phone.board();
        assertEquals(1, (int) Phone.get(GameTest.game(board), "turnCount"));
        assertEquals(0, (int) Phone.call(Phone.get(GameTest.game(board), "currentPlayer"), "getTotal"));
        go(Phone.RIGHT_SOFT, 2);
    }

    @Test
    public void theGameMenuResumesReturnsFromHelpAndAsksBeforeTheMainMenu() {
        Object board = GameTest.newGame(true);
        int[] faces = GameTest.faces(Phone.board());
        go(Phone.RIGHT_SOFT, 2);
        assertEquals("Game menu", Phone.get(menu(), "title"));
        go('2', 6);
        go(Phone.RIGHT_SOFT, 2);
        Phone.press(Phone.RIGHT_SOFT);
        // Resuming builds a new board object that shows the same dice.
        assertArrayEquals(faces, GameTest.faces(Phone.board()));
        assertTrue(Phone.board() != board);
        go(Phone.RIGHT_SOFT, 2);
        go('5', 17);
        go(Phone.RIGHT_SOFT, 2);
        // '5' opens action 17, and its right soft key returns to the game menu. '6' opens the exit
        // offer (57). From action 17, the left soft key goes to the main menu.
        go('6', 57);
        open(2);
        go('5', 17);
        go(Phone.LEFT_SOFT, 1);
    }

    @Test
    public void theKeySequenceTogglesTheCheatFlag() {
        boolean before = Phone.get("Yahtzee2", "cheatsEnabled");
        // The whole sequence, followed by a pause, flips the flag and leaves the main menu
        // showing. The short sequence that follows must leave the flag as it is.
        Phone.press('#', '*', '0', '*', '*', '0', '0', '*', '*', '*', '0', '0', '0');
        Phone.pause(1300);
        assertEquals(!before, Phone.get("Yahtzee2", "cheatsEnabled"));
        assertEquals(1, action());
        Phone.press('#', '*', '0', '1');
        Phone.pause(1300);
        assertEquals(!before, Phone.get("Yahtzee2", "cheatsEnabled"));
        assertEquals(1, action());
    }
}
