/*
 * Plays one-player games end to end through the Phone harness calls, which start the app, press
 * keys, wait and read fields by name. Each test leaves any running game, sets the animation flag
 * in the shared settings array and walks the menu into a new game. It gets back the score screen
 * object, then reaches that game's dice and score card through field reads and method calls. Where
 * a test needs particular dice it writes them under Phone.locked and reruns the screen's joker and
 * hint checks, so potentials and hints match those faces. Settings changed for one test are
 * restored in finally, and save records are read and written directly to check what leaving,
 * pausing and loading keep.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** One player plays from the main menu's play row: classic mode, as the trial build starts it. */
public class GameTest {
    @Before
    public void started() {
        // Each test begins from Phone.start, so the app is up before any helper presses keys.
        Phone.start();
    }

    /** Leaves any game, then starts a new one through the play row and the rules screen. */
    static Object newGame(boolean animation) {
        // leaveGame comes first, so each game starts from the menu whatever the previous test
        // left; then index 2 of the shared settings array takes the requested animation choice.
        MenuTest.leaveGame();
        ((boolean[]) Phone.get("Yahtzee2", "settings"))[2] = animation;
        MenuTest.open(1);
        Phone.press('1');
        // Action 11 may come up before action 8; when it does, the right soft key passes it, and
        // the left soft key on action 8 starts the game.
        Phone.waitFor(() -> MenuTest.action() == 11 || MenuTest.action() == 8, 5000);
        if (MenuTest.action() == 11) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        MenuTest.waitForAction(8);
        Phone.press(Phone.LEFT_SOFT);
        // The game counts as started once the screen's class is ScoreScreen, and that screen
        // object is what the tests call the board.
        Phone.waitFor(() -> Phone.screen().getClass().getName().equals("ScoreScreen"), 5000);
        return Phone.screen();
    }

    static Object game(Object board) {
        return Phone.get(board, "game");
    }

    static Object dice(Object board) {
        return Phone.get(game(board), "dice");
    }

    static int[] faces(Object board) {
        // A copy is returned, so later rolls do not change faces a test has captured.
        return ((int[]) Phone.get(dice(board), "faces")).clone();
    }

    static void openCard(Object board) {
        Phone.press('*');
        // Callers that read card fields or press keys on the card rely on this wait for state 6
        // and readiness.
        Phone.waitFor(() -> (Integer) Phone.get(board, "state") == 6 && Phone.ready(), 5000);
    }

    static Object card(Object board) {
        return Phone.call(game(board), "getCurrentScoreCard");
    }

    /** Sets the dice by hand, as after a roll, and lets the screen work out jokers and hints. */
    static void setDice(Object board, int... faces) {
        // All steps run inside one locked block, so the faces and the rechecks happen as one step.
        Phone.locked(() -> {
            System.arraycopy(faces, 0, Phone.get(dice(board), "faces"), 0, 5);
            // checkJoker runs before the hints are cleared and rebuilt, and updateHints is called
            // only when hints are on.
            Phone.call(board, "checkJoker");
            Phone.call(board, "clearHints");
            if ((Boolean) Phone.get(board, "hintsEnabled")) {
                Phone.call(board, "updateHints");
            }
        });
    }

    static int potential(Object board, int category) {
        // A one-element array holds the result because the lambda cannot assign a local variable.
        int[] score = new int[1];
        Phone.locked(() -> score[0] = Phone.call(board, "getPotentialScore", category));
        return score[0];
    }

    @Test
    public void rollAnimatesTheCupThenShowsTheDice() {
        Object rolling = newGame(true);
        // With animation on, the cup's x position falls within half a second, so the cup moves
        // left.
        Phone.waitFor(() -> (Boolean) Phone.get(rolling, "animating"), 3000);
        int cup = Phone.get(rolling, "cupX");
        Phone.pause(500);
        assertTrue((Integer) Phone.get(rolling, "cupX") < cup);
        Object board = rolling;
        long start = System.currentTimeMillis();
        // Phone.board returns once the board is up; with animation that takes over a second, and
        // the first roll is done by then.
        Phone.board();
        assertTrue(System.currentTimeMillis() - start > 1000);
        assertEquals(1, (int) Phone.get(game(board), "turnCount"));
        for (int face : faces(board)) {
            assertTrue(face >= 1 && face <= 6);
        }
        // Two fixed pixels must reach their expected colours within two seconds.
        Phone.waitFor(() -> Phone.pixel(15, 20) == 0xFFFFFF && Phone.pixel(64, 1) == 0x6E0000, 2000);

        // Without animation the first roll is already made once the board is back, and animating
        // is false.
        board = newGame(false);
        Phone.board();
        assertFalse((Boolean) Phone.get(board, "animating"));
        assertEquals(1, (int) Phone.get(game(board), "turnCount"));
    }

    @Test
    public void numberKeysAndTheSelectedDieToggleHolds() {
        Object board = newGame(false);
        Phone.board();
        // Keys '2' and '4' toggle dice 1 and 3, counted from 0, and holdStates mirrors the held
        // flags as 1 and 0.
        Phone.press('2', '4');
        assertArrayEquals(new boolean[] {false, true, false, true, false}, (boolean[]) Phone.get(dice(board), "held"));
        assertArrayEquals(new int[] {0, 1, 0, 1, 0}, (int[]) Phone.get(board, "holdStates"));
        Phone.waitFor(() -> Phone.pixel(29, 18) == 0xFFCC00 && Phone.pixel(5, 18) == 0x000000, 2000);
        // Two RIGHT presses bring the selection to die 0 here, and the left soft key holds it.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.LEFT_SOFT);
        assertEquals(0, (int) Phone.get(board, "selectedDie"));
        assertArrayEquals(new boolean[] {true, true, false, true, false}, (boolean[]) Phone.get(dice(board), "held"));
        // LEFT from die 0 wraps to die 4.
        Phone.press(Phone.LEFT, Phone.LEFT_SOFT);
        assertArrayEquals(new boolean[] {true, true, false, true, true}, (boolean[]) Phone.get(dice(board), "held"));
        // A second '4' releases die 3, so the number keys toggle.
        Phone.press('4');
        assertArrayEquals(new boolean[] {true, true, false, false, true}, (boolean[]) Phone.get(dice(board), "held"));
        assertArrayEquals(new int[] {1, 1, 0, 0, 1}, (int[]) Phone.get(board, "holdStates"));
    }

    @Test
    public void zeroRollsTheFreeDiceThreeTimesAtMost() {
        Object board = newGame(false);
        Phone.board();
        // Die 0 is held, so its face must survive the rolls.
        Phone.press('1');
        int held = faces(board)[0];
        Phone.press('0');
        Phone.board();
        assertEquals(2, (int) Phone.get(game(board), "turnCount"));
        assertEquals(held, faces(board)[0]);
        // The third roll ends die selection, and a fourth '0' leaves turnCount at 3.
        Phone.press('0');
        Phone.board();
        assertEquals(3, (int) Phone.get(game(board), "turnCount"));
        assertFalse((Boolean) Phone.get(board, "selectingDie"));
        Phone.press('0');
        Phone.board();
        assertEquals(3, (int) Phone.get(game(board), "turnCount"));

        board = newGame(false);
        Phone.board();
        // With all five dice held, '0' does not roll and turnCount stays at 1.
        Phone.press('1', '2', '3', '4', '5', '0');
        Phone.board();
        assertEquals(1, (int) Phone.get(game(board), "turnCount"));
    }

    @Test
    public void arrowsChooseACategoryAndTheLeftSoftKeyScoresIt() {
        ((boolean[]) Phone.get("Yahtzee2", "settings"))[4] = false;
        // Index 4 of the shared settings is off for this test only; the finally block restores it
        // so later tests see it on.
        try {
            Object board = newGame(false);
            Phone.board();
            setDice(board, 2, 2, 2, 5, 5);
            // DOWN enters category selection at index 0, row 1; category indices here count from
            // 0.
            Phone.press(Phone.DOWN);
            assertEquals(0, (int) Phone.get(board, "selectedCategory"));
            Phone.press(Phone.RIGHT);
            assertEquals(1, (int) Phone.get(board, "selectedCategory"));
            // UP and DOWN step six indices (10 to 16 and back) while RIGHT steps one, and RIGHT at
            // 16 stays put: from 1, DOWN and three RIGHTs reach 10.
            Phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
            assertEquals(10, (int) Phone.get(board, "selectedCategory"));
            Phone.press(Phone.DOWN);
            assertEquals(16, (int) Phone.get(board, "selectedCategory"));
            Phone.press(Phone.RIGHT);
            assertEquals(16, (int) Phone.get(board, "selectedCategory"));
            Phone.press(Phone.UP);
            assertEquals(10, (int) Phone.get(board, "selectedCategory"));
            // Index 10 is row 11, the full house, which 2, 2, 2, 5, 5 fills for 25.
            assertArrayEquals(new String[] {"Score", "Menu"}, (String[]) Phone.get(board, "labels"));
            Phone.press(Phone.LEFT_SOFT);
            // Phone.board is called again for the next turn's screen: turnCount is back at 1, and
            // categoryStates[10] is 1 for the filled row.
            board = Phone.board();
            assertEquals(25, (int) Phone.call(card(board), "getScore", 11));
            assertEquals(25, (int) Phone.call(Phone.get(game(board), "currentPlayer"), "getTotal"));
            assertEquals(1, (int) Phone.get(game(board), "turnCount"));
            assertEquals(1, ((int[]) Phone.get(board, "categoryStates"))[10]);
        } finally {
            ((boolean[]) Phone.get("Yahtzee2", "settings"))[4] = true;
        }
    }

    @Test
    public void hintsBlinkTheBestOpenCategoriesAndTheLastRollStartsOnTheBest() {
        Object board = newGame(false);
        Phone.board();
        // 3, 4, 5, 6, 6 is a small straight: hint flag 1 marks row 9 at index 8, -1 marks row 1,
        // and bestCategory is 9.
        setDice(board, 3, 4, 5, 6, 6);
        int[] flags = Phone.get(board, "hintFlags");
        assertEquals(1, flags[8]);
        assertEquals(-1, flags[0]);
        assertEquals(9, (int) Phone.get(board, "bestCategory"));
        // '1' to '5' hold every die and the second '5' releases die 4, so this '0' rolls only that
        // die; two more '0's reach the last roll.
        Phone.press('1', '2', '3', '4', '5', '5', '0');
        Phone.board();
        Phone.press('0');
        Phone.board();
        Phone.press('0');
        board = Phone.board();
        assertEquals(3, (int) Phone.get(game(board), "turnCount"));
        // After the last roll the screen is choosing a category, starting on bestCategory shifted
        // to a 0-based index, and no row whose state is not -1 beats its potential.
        assertTrue((Boolean) Phone.get(board, "selectingCategory"));
        int best = Phone.get(board, "bestCategory");
        assertEquals(best - 1, (int) Phone.get(board, "selectedCategory"));
        for (int c = 1; c <= 17; c++) {
            if (((int[]) Phone.get(board, "categoryStates"))[c - 1] != -1) {
                assertTrue(potential(board, c) <= potential(board, best));
            }
        }
    }

    @Test
    public void theScoreCardShowsTheCellsAndScoresTheSelectedOne() {
        Object board = newGame(false);
        Phone.board();
        // 1+1+1+1+3 = 7, the four-of-a-kind sum checked at the end.
        setDice(board, 1, 1, 1, 1, 3);
        openCard(board);
        assertEquals("Score card", Phone.get(board, "cardTitle"));
        // The right soft key closes the card back to the board before it is opened again.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.board();
        openCard(board);
        // Selecting category 0 under the lock gives a known start; DOWN and RIGHT then land on
        // column 1, row 1, which scores row 8.
        Phone.locked(() -> Phone.call(board, "selectCategory", 0));
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(1, (int) Phone.get(board, "cardColumn"));
        assertEquals(1, (int) Phone.get(board, "cardRow"));
        // The mark, right of the value, lies within the selected row's cell as painted.
        int[] origin = ((int[][]) Phone.get(board, "columnOrigins"))[1];
        // x is three pixels right of the value in column 1; top is the upper edge of row 1, one
        // row height below the column origin.
        int x = origin[0] + ((int[]) Phone.get(board, "scoreOffsetX"))[1] + 3;
        int top = origin[1] + (int) Phone.get(board, "rowHeight");
        Phone.waitFor(() -> {
            int first = -1, last = -1;
            // The scan finds the first and last highlighted pixels in the top 160 rows of that
            // column, and both must lie strictly between 4 and 16 pixels below the row's top.
            for (int y = 0; y < 160; y++) {
                if (Phone.pixel(x, y) == 0xFFCC00) {
                    first = first < 0 ? y : first;
                    last = y;
                }
            }
            return first > top + 4 && last < top + 16;
        }, 2000);
        // The left soft key scores the selected cell: row 8 gets 7, which is also the whole total.
        Phone.press(Phone.LEFT_SOFT);
        Object next = Phone.board();
        assertEquals(7, (int) Phone.call(card(next), "getScore", 8));
        assertEquals(7, (int) Phone.call(Phone.get(game(next), "currentPlayer"), "getTotal"));
    }

    @Test
    public void scoringRulesOnTheBoard() {
        Object board = newGame(false);
        Phone.board();
        // 4, 4, 4, 2, 1: row 4 sums the 4s to 12, three of a kind sums all five to 15, and four of
        // a kind gives 0 until a fourth 4 makes it 17.
        setDice(board, 4, 4, 4, 2, 1);
        assertEquals(12, potential(board, 4));
        assertEquals(15, potential(board, 7));
        assertEquals(0, potential(board, 8));
        setDice(board, 4, 4, 4, 4, 1);
        assertEquals(17, potential(board, 8));
        // 3, 3, 5, 5, 5 gives 25 for full house and 21 for chance; 1, 2, 3, 4, 6 is a small but
        // not a large straight, and 2 to 6 in any order is a large one.
        setDice(board, 3, 3, 5, 5, 5);
        assertEquals(25, potential(board, 11));
        assertEquals(21, potential(board, 12));
        setDice(board, 1, 2, 3, 4, 6);
        assertEquals(30, potential(board, 9));
        assertEquals(0, potential(board, 10));
        setDice(board, 6, 2, 3, 4, 5);
        assertEquals(40, potential(board, 10));
        setDice(board, 6, 6, 6, 6, 6);
        assertEquals(50, potential(board, 17));

        Object card = card(board);
        // Three of each face fills the upper rows to 63 for the 35 bonus; 12 in row 6 drops the
        // sum to 57 and the bonus to 0, and row 6 is then cleared to -1.
        for (int face = 1; face <= 6; face++) {
            Phone.call(card, "setScore", face, face * 3);
        }
        assertEquals(35, (int) Phone.call(card, "getUpperBonus"));
        Phone.call(card, "setScore", 6, 12);
        assertEquals(0, (int) Phone.call(card, "getUpperBonus"));
        Phone.call(card, "setScore", 6, -1);

        // With 50 already in row 17, five 6s set yahtzeeBonus. Row 6 is open, so freeChoice is
        // false and the selection sits on row 6 at index 5, with a potential of 130, 100 above the
        // 30 the dice sum to.
        Phone.call(card, "setScore", 17, 50);
        setDice(board, 6, 6, 6, 6, 6);
        assertTrue((Boolean) Phone.get(board, "yahtzeeBonus"));
        assertFalse((Boolean) Phone.get(board, "freeChoice"));
        assertEquals(5, (int) Phone.get(board, "selectedCategory"));
        assertEquals(130, potential(board, 6));
        // Five 2s find row 2 filled, so freeChoice turns true, and full house shows 125, 100 above
        // its plain 25.
        setDice(board, 2, 2, 2, 2, 2);
        assertTrue((Boolean) Phone.get(board, "freeChoice"));
        assertEquals(125, potential(board, 11));

        // With 0 in row 17 there is no bonus: five 3s, whose row is filled, make the joker active
        // and give the fixed 25, 30 and 40 and the sum 15 for chance.
        Phone.call(card, "setScore", 17, 0);
        setDice(board, 3, 3, 3, 3, 3);
        assertFalse((Boolean) Phone.get(board, "yahtzeeBonus"));
        assertTrue((Boolean) Phone.get(board, "jokerActive"));
        assertTrue((Boolean) Phone.get(board, "freeChoice"));
        assertEquals(25, potential(board, 11));
        assertEquals(30, potential(board, 9));
        assertEquals(40, potential(board, 10));
        assertEquals(15, potential(board, 12));
    }

    @Test
    public void aWholeGameEndsOnTheResultsAndLeadsToTheOffer() {
        Object board = newGame(false);
        // Vibrations are cleared so only this game's are counted.
        Phone.VIBRATIONS.clear();
        // Each of the 13 turns scores whatever DOWN selects, enough to fill a mode-0 card.
        for (int turn = 0; turn < 13; turn++) {
            board = Phone.board();
            Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        }
        // end is a final copy of board for the lambda, since board is reassigned in the loop.
        Object end = board;
        Phone.waitFor(() -> (Integer) Phone.get(end, "state") == 5 && Phone.ready(), 10000);
        Object card = card(end);
        assertTrue((Boolean) Phone.call(card, "isComplete", 0));
        String text = "";
        // The first text page's lines are joined with spaces before searching, so a phrase split
        // across lines still matches.
        for (Object line : (Vector<?>) ((Vector<?>) Phone.get(end, "textPages")).elementAt(0)) {
            text += line + " ";
        }
        assertTrue(text + Phone.call(card, "getTotal"), text.contains("Your score: " + Phone.call(card, "getTotal") + " points"));
        assertTrue(text, text.matches(".*(Outstanding!|Great game!|Well played.|Not bad.|Keep practising.).*"));
        // Exactly one vibration, of 500, is expected for the whole game.
        assertEquals(Arrays.asList(500), Phone.VIBRATIONS);
        Phone.press(Phone.LEFT_SOFT);
        // After the results the left soft key leads to action 57, and no single-player save
        // remains.
        MenuTest.waitForAction(57);
        assertFalse((Boolean) Phone.get("Yahtzee2", "singleSaveAvailable"));
    }

    @Test
    public void leavingSavesTheGameAndResumeRestoresIt() {
        Object board = newGame(false);
        Phone.board();
        // One row is scored, then the next turn is rolled again and dice 1 and 4 are held, so the
        // save has a filled row, a second roll and holds to keep.
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        board = Phone.board();
        Phone.press('0');
        board = Phone.board();
        Phone.press('2', '5');
        int[] faces = faces(board);
        int total = Phone.call(Phone.get(game(board), "currentPlayer"), "getTotal");
        // Leaving to the menu (action 2) writes record 100, and a first argument of byte 1 reads
        // it back.
        Phone.press(Phone.RIGHT_SOFT);
        MenuTest.waitForAction(2);
        assertTrue(Phone.call("GameMidlet", "accessRecordStore", (byte) 1, "100", null) != null);
        Phone.press(Phone.LEFT_SOFT);
        // Resuming builds a new board object, which must match the faces, holds, turnCount, total
        // and the one filled row.
        Object resumed = Phone.board();
        assertNotEquals(board, resumed);
        assertArrayEquals(faces, faces(resumed));
        assertArrayEquals(new boolean[] {false, true, false, false, true}, (boolean[]) Phone.get(dice(resumed), "held"));
        assertArrayEquals(new int[] {0, 1, 0, 0, 1}, (int[]) Phone.get(resumed, "holdStates"));
        assertEquals(2, (int) Phone.get(game(resumed), "turnCount"));
        assertEquals(total, (int) Phone.call(Phone.get(game(resumed), "currentPlayer"), "getTotal"));
        assertEquals(1, (int) Phone.call(card(resumed), "countFilled"));
    }

    @Test
    public void aPauseByThePhoneSavesAndReturnsToTheGameMenu() {
        Object board = newGame(false);
        Phone.board();
        int[] faces = faces(board);
        // hideNotify then showNotify brings up the game menu (action 2), and the left soft key
        // resumes with the same faces.
        Phone.call(board, "hideNotify");
        Phone.pause(300);
        Phone.call(board, "showNotify");
        MenuTest.waitForAction(2);
        Phone.press(Phone.LEFT_SOFT);
        board = Phone.board();
        assertArrayEquals(faces, faces(board));

        // Die 0 is held before destroyApp runs under the lock; record 100 then has the first face
        // at byte 10 and 1 at byte 12.
        Phone.press('1');
        Object midlet = Phone.get(board, "midlet");
        Phone.locked(() -> Phone.call(midlet, "destroyApp", true));
        byte[] saved = Phone.call("GameMidlet", "accessRecordStore", (byte) 1, "100", null);
        assertEquals(faces[0], saved[10]);
        assertEquals(1, saved[12]);
    }

    @Test
    public void cheatKeysChangeTheSelectedDieAndTheSaveRecordsThem() {
        Object board = newGame(false);
        Phone.board();
        // cheatsEnabled is set just before the try, and the finally block turns it back off.
        Phone.set("Yahtzee2", "cheatsEnabled", true);
        try {
            Phone.press(Phone.RIGHT);
            int face = faces(board)[1];
            int colour = ((int[]) Phone.get(dice(board), "colors"))[1];
            // '7' steps the selected die's face, wrapping 6 to 1 (face % 6 + 1); '9' steps its
            // colour through 0, 1 and 2, wrapping 2 to 0.
            Phone.press('7');
            assertEquals(face % 6 + 1, faces(board)[1]);
            Phone.press('9');
            assertEquals((colour + 1) % 3, ((int[]) Phone.get(dice(board), "colors"))[1]);
            // Using a cheat sets cheatsUsed, and the saved record's first byte is then 1.
            assertTrue((Boolean) Phone.get("Yahtzee2", "cheatsUsed"));
            Phone.press(Phone.RIGHT_SOFT);
            MenuTest.waitForAction(2);
            byte[] saved = Phone.call("GameMidlet", "accessRecordStore", (byte) 1, "100", null);
            assertEquals(1, saved[0]);
        } finally {
            Phone.set("Yahtzee2", "cheatsEnabled", false);
        }
    }

    @Test
    public void recordsRoundTripTheGameAndAMissingOrShortRecordFallsBack() {
        // Reading a record that was never written gives null; a second write to x replaces the
        // whole record, so the shorter value comes back without the earlier second byte.
        assertEquals(null, Phone.call("GameMidlet", "accessRecordStore", (byte) 1, "nothing", null));
        Phone.call("GameMidlet", "accessRecordStore", (byte) 0, "x", new byte[] {1, 2});
        Phone.call("GameMidlet", "accessRecordStore", (byte) 0, "x", new byte[] {3});
        assertArrayEquals(new byte[] {3}, (byte[]) Phone.call("GameMidlet", "accessRecordStore", (byte) 1, "x", null));

        // The source game has two players, one computer, level 2 and dice mode 1. It is player 1's
        // turn on roll 2 with the computer playing, and player 0 holds 25 in row 11.
        Object game = Phone.newInstance("GameState", true, 2, 1, 2, 1, false);
        Phone.call(game, "setup");
        Object[] players = (Object[]) java.lang.reflect.Array.newInstance(Phone.type("Record"), 2);
        players[0] = Phone.newInstance("Record", 1, 0);
        players[1] = Phone.newInstance("Record", 1, 1);
        Phone.set(game, "players", players);
        Phone.set(game, "currentPlayer", players[1]);
        Phone.set(game, "turnCount", 2);
        Phone.set(game, "computerTurn", true);
        Phone.call(Phone.call(players[0], "getData"), "setScore", 11, 25);
        Phone.call(Phone.get(game, "dice"), "rollDice", 1);
        // saveState returns the bytes in a stream; they are written to record 101, which loadState
        // reads.
        byte[] bytes = ((java.io.ByteArrayOutputStream) Phone.call(game, "saveState")).toByteArray();
        Phone.call("GameMidlet", "accessRecordStore", (byte) 0, "101", bytes);

        // The loading game starts with different counts, level and mode, so each matching value
        // must come from the record.
        Object loaded = Phone.newInstance("GameState", true, 1, 0, 0, 0, true);
        Phone.call(loaded, "setup");
        Phone.call(loaded, "loadState");
        assertEquals(2, (int) Phone.get(loaded, "playerCount"));
        assertEquals(1, (int) Phone.get(loaded, "computerCount"));
        assertEquals(2, (int) Phone.get(loaded, "aiLevel"));
        assertEquals(1, (int) Phone.get(loaded, "diceMode"));
        assertEquals(2, (int) Phone.get(loaded, "turnCount"));
        assertTrue((Boolean) Phone.get(loaded, "computerTurn"));
        assertEquals(1, (int) Phone.call(Phone.get(loaded, "currentPlayer"), "getIndex"));
        assertEquals(25, (int) Phone.call(Phone.call(loaded, "getPlayerScoreCard", 0), "getScore", 11));
        // The dice must match on faces, cursors and the shared sequence.
        Object dice = Phone.get(game, "dice");
        Object loadedDice = Phone.get(loaded, "dice");
        assertArrayEquals((int[]) Phone.get(dice, "faces"), (int[]) Phone.get(loadedDice, "faces"));
        assertArrayEquals((int[]) Phone.get(dice, "cursors"), (int[]) Phone.get(loadedDice, "cursors"));
        assertArrayEquals((int[]) Phone.get(dice, "rollSequence"), (int[]) Phone.get(loadedDice, "rollSequence"));

        // A two-byte record is too short: loadState falls back to one player, dice mode 0 and
        // phase 1 instead of keeping the values just loaded.
        Phone.call("GameMidlet", "accessRecordStore", (byte) 0, "101", new byte[] {0, 3});
        Phone.call(loaded, "loadState");
        assertEquals(1, (int) Phone.get(loaded, "playerCount"));
        assertEquals(0, (int) Phone.get(loaded, "diceMode"));
        assertEquals(1, (int) Phone.get(loaded, "phase"));
    }
}
