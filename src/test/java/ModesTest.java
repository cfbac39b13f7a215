/*
 * Plays games in the modes that the setup screen offers: computers, several seats, shared dice and
 * colours. newGame writes the setup values into the main-menu screen's fields and runs action 18,
 * then waits for a ScoreScreen. The other helpers read the game, the player on turn and score
 * cards from that board. humanScores and computerScores each end a turn, so tests call them in
 * seat order and wait for the next seat before touching the board again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Games with computers, several players, shared dice and colours. No row of the trial build leads
 * to setup, so each game starts as Callback's action 18 does after setup.
 */
public class ModesTest {
    @Before
    public void started() {
        Phone.start();
    }

    /** Starts a game through action 18 with the setup screen's values. */
    static Object newGame(int mode, int players, int computers, int level, boolean animation) {
        MenuTest.leaveGame();
        ((boolean[]) Phone.get("Yahtzee2", "settings"))[2] = animation;
        Object menu = Phone.screen();
        Phone.set(menu, "optionIndex", mode);
        Phone.set(menu, "subValue", players);
        Phone.set(menu, "subCount", computers);
        Phone.set(menu, "optionSub", level);
        // Sets demoMode so that action 18 builds the game from the values just written.
        Phone.set(menu, "demoMode", true);
        Phone.locked(() -> Phone.call(menu, "showAction", 18));
        Phone.waitFor(() -> Phone.screen().getClass().getName().equals("ScoreScreen"), 5000);
        return Phone.screen();
    }

    static Object game(Object board) {
        return Phone.get(board, "game");
    }

    static int player(Object board) {
        return Phone.call(Phone.get(game(board), "currentPlayer"), "getIndex");
    }

    static Object card(Object board, int player) {
        return Phone.call(game(board), "getPlayerScoreCard", player);
    }

    /** The human on turn scores the category the cursor jumps to. */
    static void humanScores() {
        Phone.board();
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
    }

    /** Waits for the computer's choice, then confirms it with the left soft key. */
    static int computerScores(Object board) {
        // Waits up to 15 seconds for the board to reach state 3 on a computer's turn with a
        // category chosen and the phone ready.
        Phone.waitFor(() -> (Integer) Phone.get(board, "state") == 3 && (Boolean) Phone.get(game(board), "computerTurn")
                && (Integer) Phone.get(game(board), "aiCategory") != 0 && Phone.ready(), 15000);
        int category = Phone.get(game(board), "aiCategory");
        // aiCategory counts from 1 while selectedCategory counts from 0, so category 5 is row 4.
        assertEquals(category - 1, (int) Phone.get(board, "selectedCategory"));
        assertEquals("OK", ((String[]) Phone.get(board, "labels"))[0]);
        int shown = ((int[]) Phone.get(board, "categoryStates"))[category - 1];
        // Waits up to 1.5 seconds for the chosen row's shown state to change before confirming, so
        // the key press lands after the board has marked the choice.
        Phone.waitFor(() -> ((int[]) Phone.get(board, "categoryStates"))[category - 1] != shown, 1500);
        Phone.press(Phone.LEFT_SOFT);
        return category;
    }

    @Test
    public void aComputerRollsHoldsChoosesAndTheLeftSoftKeyConfirms() {
        // Classic game with two seats, where seat 1 is a computer at level 2 and animation is off.
        Object board = newGame(0, 2, 1, 2, false);
        humanScores();
        Phone.waitFor(() -> player(board) == 1, 5000);
        assertTrue((Boolean) Phone.get(game(board), "computerTurn"));
        long end = System.currentTimeMillis() + 10000;
        // Until the computer picks, or for at most 10 seconds, each pause for a roll must show
        // every die's held flag as hold state 1 or 0.
        while ((Integer) Phone.get(game(board), "aiCategory") == 0 && System.currentTimeMillis() < end) {
            if ((Boolean) Phone.get(game(board), "waitingForRoll")) {
                boolean[] held = ((boolean[]) Phone.get(Phone.get(game(board), "dice"), "held")).clone();
                int[] shown = ((int[]) Phone.get(board, "holdStates")).clone();
                for (int i = 0; i < 5; i++) {
                    assertEquals(held[i] ? 1 : 0, shown[i]);
                }
            }
            Phone.pause(50);
        }
        int turns = Phone.get(game(board), "turnCount");
        // The computer rolls between one and three times before choosing.
        assertTrue(turns >= 1 && turns <= 3);
        int category = computerScores(board);
        Phone.board();
        assertEquals(0, player(board));
        assertTrue((Boolean) Phone.call(card(board, 1), "isFilled", category));
        assertFalse((Boolean) Phone.get(game(board), "computerTurn"));
    }

    @Test
    public void theLeftSoftKeySkipsTheComputersRoll() {
        // Animation is on here, so seat 1's roll is still animating when the left soft key is
        // pressed. The key ends the animation and the computer goes on to choose.
        Object board = newGame(0, 2, 1, 0, true);
        Phone.board();
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitFor(() -> player(board) == 1 && (Boolean) Phone.get(board, "animating"), 10000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> (Integer) Phone.get(game(board), "aiCategory") != 0, 5000);
        assertFalse((Boolean) Phone.get(board, "animating"));
        computerScores(board);
        Phone.board();
        assertEquals(0, player(board));
    }

    @Test
    public void severalPlayersTakeTurnsInSeatOrderAndTheCardShowsAnyPlayer() {
        Object board = newGame(0, 3, 0, 0, false);
        // Three human seats score in order 0, 1, 2, and then seat 0 is on turn again.
        for (int seat = 0; seat < 3; seat++) {
            Phone.board();
            assertEquals(seat, player(board));
            humanScores();
        }
        Phone.board();
        assertEquals(0, player(board));
        GameTest.openCard(board);
        assertTrue((Boolean) Phone.get(board, "selectingPlayer"));
        // On the card, RIGHT views player 1. LEFT twice goes 1, 0, 2, wrapping to the last seat.
        Phone.press(Phone.RIGHT);
        assertEquals(1, (int) Phone.get(board, "viewedPlayer"));
        Phone.press(Phone.DOWN);
        assertFalse((Boolean) Phone.get(board, "cursorInCard"));
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(2, (int) Phone.get(board, "viewedPlayer"));
        Phone.press(Phone.RIGHT, Phone.DOWN);
        assertTrue((Boolean) Phone.get(board, "cursorInCard"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.board();
    }

    @Test
    public void resultsNameTheWinnerOrADrawAndRankOnlyHumans() {
        Object board = newGame(0, 3, 1, 0, false);
        Phone.board();
        // Seat 2 is the computer, so the results list all three totals in order but ranking keeps
        // only the humans: player numbers 2 and 1 with 210 and 150.
        int[] totals = {150, 210, 180};
        Phone.locked(() -> {
            for (int p = 0; p < 3; p++) {
                Phone.call(card(board, p), "setScore", 12, totals[p]);
            }
        });
        String[] text = new String[1];
        Phone.locked(() -> text[0] = Phone.call(board, "buildResults"));
        assertTrue(text[0], text[0].startsWith("Player 2 wins!"));
        assertTrue(text[0], text[0].contains("Player 2 : 210\nPlayer 3 : 180\nPlayer 1 : 150\n"));
        assertArrayEquals(new int[] {2, 1}, (int[]) Phone.get(board, "ranking"));
        assertArrayEquals(new int[] {210, 150}, (int[]) Phone.get(board, "rankingScores"));
        Phone.locked(() -> {
            // Raising seat 0 to 210 ties the top, so the text announces a draw.
            Phone.call(card(board, 0), "setScore", 12, 210);
            text[0] = Phone.call(board, "buildResults");
        });
        assertTrue(text[0], text[0].startsWith("It is a draw!"));
    }

    @Test
    public void sharedDiceDealEveryPlayerTheSameFacesWithinARound() {
        Object board = newGame(1, 2, 0, 0, false);
        Object dice = Phone.get(game(board), "dice");
        Phone.board();
        int[] sequence = ((int[]) Phone.get(dice, "rollSequence")).clone();
        int[] first = ((int[]) Phone.get(dice, "faces")).clone();
        // The first five faces come straight from the shared sequence.
        assertArrayEquals(java.util.Arrays.copyOf(sequence, 5), first);
        humanScores();
        Phone.waitFor(() -> player(board) == 1, 5000);
        Phone.board();
        assertArrayEquals(first, (int[]) Phone.get(dice, "faces"));
        // Both seats have used five values. After the keys, seat 1's cursor moves from 5 to 8 and
        // die 2 takes sequence[5].
        assertArrayEquals(new int[] {5, 5}, (int[]) Phone.get(dice, "cursors"));
        Phone.press('1', '2', '0');
        Phone.board();
        assertArrayEquals(new int[] {5, 8}, (int[]) Phone.get(dice, "cursors"));
        assertEquals(sequence[5], ((int[]) Phone.get(dice, "faces"))[2]);
        humanScores();
        Phone.waitFor(() -> player(board) == 0, 5000);
        Phone.board();
        // A new round resets the sequence: seat 0 has taken the first five values again and seat 1
        // is back at 0.
        assertArrayEquals(new int[] {5, 0}, (int[]) Phone.get(dice, "cursors"));
        assertArrayEquals(java.util.Arrays.copyOf((int[]) Phone.get(dice, "rollSequence"), 5), (int[]) Phone.get(dice, "faces"));
    }

    @Test
    public void coloursOpenTheColourRowAndFiveOfAKindInOneColourScoresDouble() {
        Object board = newGame(2, 1, 0, 0, false);
        Phone.board();
        int[] states = Phone.get(board, "categoryStates");
        // In colour mode, categories 12 to 15 are open (not -1).
        for (int c = 12; c < 16; c++) {
            assertNotEquals(-1, states[c]);
        }
        Phone.locked(() -> {
            Object dice = Phone.get(game(board), "dice");
            // Sets five 4s all in colour 1 and runs the joker check. Category 17 then scores 100
            // and category 14 scores 30.
            System.arraycopy(new int[] {4, 4, 4, 4, 4}, 0, Phone.get(dice, "faces"), 0, 5);
            System.arraycopy(new int[] {1, 1, 1, 1, 1}, 0, Phone.get(dice, "colors"), 0, 5);
            Phone.call(board, "checkJoker");
        });
        int[] score = new int[1];
        Phone.locked(() -> score[0] = Phone.call(board, "getPotentialScore", 17));
        assertEquals(100, score[0]);
        Phone.locked(() -> score[0] = Phone.call(board, "getPotentialScore", 14));
        assertEquals(30, score[0]);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(2, (int) Phone.get(board, "gridRow"));
        Phone.press(Phone.LEFT);
        assertTrue((Integer) Phone.get(board, "selectedCategory") >= 12);
        GameTest.openCard(board);
        Phone.locked(() -> Phone.call(board, "selectCategory", 3));
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, (int) Phone.get(board, "cardColumn"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.board();
        Object card = card(board, 0);
        // Filling categories 1 to 12 and 17 still leaves the card incomplete for column 2.
        for (int c = 1; c <= 12; c++) {
            Phone.call(card, "setScore", c, 0);
        }
        Phone.call(card, "setScore", 17, 0);
        assertFalse((Boolean) Phone.call(card, "isComplete", 2));
    }

    @Test
    public void aColourGameOfSeveralPlayersEndsOnlyAfterTheLastSeatHasScored() {
        Object board = newGame(2, 2, 0, 0, false);
        Phone.board();
        Phone.locked(() -> {
            int[] states = Phone.get(board, "categoryStates");
            // Fills 16 categories (all except 12) with 1 for seat 0 and 2 for seat 1, so they hold
            // 16 and 32.
            for (int c = 1; c <= 17; c++) {
                if (c != 12) {
                    Phone.call(card(board, 0), "setScore", c, 1);
                    Phone.call(card(board, 1), "setScore", c, 2);
                    states[c - 1] = 1;
                }
            }
        });
        // Each seat's last turn puts dice 1, 2, 3, 4, 6 into category 12. The totals become 16 +
        // 16 = 32 and 32 + 16 = 48, and the game reaches state 5 only after seat 1 scores.
        GameTest.setDice(board, 1, 2, 3, 4, 6);
        humanScores();
        Phone.waitFor(() -> player(board) == 1, 5000);
        GameTest.setDice(board, 1, 2, 3, 4, 6);
        humanScores();
        Phone.waitFor(() -> (Integer) Phone.get(board, "state") == 5 && Phone.ready(), 10000);
        String[] text = new String[1];
        Phone.locked(() -> text[0] = Phone.call(board, "buildResults"));
        assertTrue(text[0], text[0].contains("Player 2 : 48\nPlayer 1 : 32\n"));
    }

    @Test
    public void resumingKeepsTheSetupThePlayerOnTurnAndTheSharedSequence() {
        // Shared dice, three seats with one computer at level 1. After seat 0 scores, seat 1 is on
        // turn when the game is left.
        Object board = newGame(1, 3, 1, 1, false);
        humanScores();
        Phone.waitFor(() -> player(board) == 1, 5000);
        Phone.board();
        Object dice = Phone.get(game(board), "dice");
        int[] sequence = ((int[]) Phone.get(dice, "rollSequence")).clone();
        int[] cursors = ((int[]) Phone.get(dice, "cursors")).clone();
        // The right soft key leaves for the game menu, and there the right soft key resumes. The
        // resumed game must keep the setup, the seat on turn, the sequence and the cursors.
        Phone.press(Phone.RIGHT_SOFT);
        MenuTest.waitForAction(2);
        Phone.press(Phone.RIGHT_SOFT);
        Object resumed = Phone.board();
        Object game = game(resumed);
        assertEquals(1, (int) Phone.get(game, "diceMode"));
        assertEquals(3, (int) Phone.get(game, "playerCount"));
        assertEquals(1, (int) Phone.get(game, "computerCount"));
        assertEquals(1, (int) Phone.get(game, "aiLevel"));
        assertEquals(1, player(resumed));
        Object resumedDice = Phone.get(game, "dice");
        assertArrayEquals(sequence, (int[]) Phone.get(resumedDice, "rollSequence"));
        assertArrayEquals(cursors, (int[]) Phone.get(resumedDice, "cursors"));
    }
}
