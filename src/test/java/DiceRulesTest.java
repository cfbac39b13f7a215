/*
 * Checks the scoring, holding, score-card and save rules on DiceGame and ScoreCard objects built
 * directly, with no game or screen around them. The helpers write five faces into a fresh DiceGame
 * and call countFaces, so each assertion reads a score, an estimate or the held flags for exactly
 * the dice given. The last test writes dice through save into a byte buffer and reads them back
 * with load into a second object, then compares the fields that must carry over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The scoring and holding rules of DiceGame and ScoreCard, on dice set by hand. */
public class DiceRulesTest {
    /**
     * Any mode can be passed, but the score and held helpers always use mode 0.
     */
    static DiceGame dice(int mode, int... faces) {
        DiceGame dice = new DiceGame();
        dice.mode = mode;
        // Callers must give at least five faces; only the first five are used, and countFaces runs
        // after the copy so it sees them.
        System.arraycopy(faces, 0, dice.faces, 0, 5);
        dice.countFaces();
        return dice;
    }

    static int score(int category, int... faces) {
        return dice(0, faces).scoreCategory(category);
    }

    /**
     * Returns the DiceGame's own held array as selectCategory left it, not a copy.
     */
    static boolean[] held(int category, int... faces) {
        DiceGame dice = dice(0, faces);
        dice.selectCategory(category);
        return dice.held;
    }

    @Test
    public void everyCategoryScoresByTheRules() {
        // Upper rows sum the matching faces: three 1s give 3, two 4s give 8, and no 6s give 0.
        assertEquals(3, score(1, 1, 1, 1, 4, 5));
        assertEquals(8, score(4, 4, 4, 1, 2, 3));
        assertEquals(0, score(6, 1, 2, 3, 4, 5));
        // Rows 7 and 8 sum all five dice when enough faces match (3+3+3+2+6 = 17, 5+5+5+5+1 = 21)
        // and give 0 otherwise.
        assertEquals(17, score(7, 3, 3, 3, 2, 6));
        assertEquals(0, score(7, 3, 3, 2, 2, 6));
        assertEquals(21, score(8, 5, 5, 5, 5, 1));
        assertEquals(0, score(8, 5, 5, 5, 1, 1));
        // Row 9 accepts four in a row in any order (2, 1, 4, 3, 1) but not 1, 2, 3, 5, 6; row 10
        // needs all five.
        assertEquals(30, score(9, 3, 4, 5, 6, 6));
        assertEquals(30, score(9, 2, 1, 4, 3, 1));
        assertEquals(0, score(9, 1, 2, 3, 5, 6));
        assertEquals(40, score(10, 2, 3, 4, 5, 6));
        assertEquals(0, score(10, 1, 2, 3, 4, 6));
        // Full house wants exactly three and two: five 6s, and a three with two odd dice, both
        // give 0.
        assertEquals(25, score(11, 2, 2, 6, 6, 6));
        assertEquals(0, score(11, 6, 6, 6, 6, 6));
        assertEquals(0, score(11, 2, 2, 6, 6, 5));
        // Chance is the plain sum, 6+6+6+4+1 = 23.
        assertEquals(23, score(12, 6, 6, 6, 4, 1));
        assertEquals(50, score(17, 4, 4, 4, 4, 4));
        assertEquals(0, score(17, 4, 4, 4, 4, 3));
        // In mode 0 the colour rows 13 to 16 score 0 even for five of a kind, and row 18 lies
        // outside the card and gives 0.
        for (int colour = 13; colour <= 16; colour++) {
            assertEquals(0, score(colour, 4, 4, 4, 4, 4));
        }
        assertEquals(0, score(18, 1, 2, 3, 4, 5));
    }

    @Test
    public void theJokerScoresFixedValuesAndTheUpperRowOfItsFace() {
        // With five 5s, scoreEstimate gives their own upper row the sum of 25 and another upper
        // row 0. Rows 7, 8, 11 and 12 give 25, the straights their fixed 30 and 40, and row 17
        // gives 0.
        DiceGame dice = dice(0, 5, 5, 5, 5, 5);
        assertEquals(25, dice.scoreEstimate(5));
        assertEquals(0, dice.scoreEstimate(4));
        assertEquals(25, dice.scoreEstimate(7));
        assertEquals(25, dice.scoreEstimate(8));
        assertEquals(30, dice.scoreEstimate(9));
        assertEquals(40, dice.scoreEstimate(10));
        assertEquals(25, dice.scoreEstimate(11));
        assertEquals(25, dice.scoreEstimate(12));
        assertEquals(0, dice.scoreEstimate(17));
        assertEquals(5, dice.mostCommonFace());
    }

    @Test
    public void choosingACategoryHoldsTheDiceThatServeIt() {
        // The 3s are kept from 1, 3, 2, 3, 6; for three of a kind with pairs of 2s and 6s, the 6s
        // are kept.
        assertArrayEquals(new boolean[] {false, true, false, true, false}, held(3, 1, 3, 2, 3, 6));
        assertArrayEquals(new boolean[] {false, false, true, false, true}, held(7, 2, 2, 6, 3, 6));
        // Full house keeps a finished house whole and both pairs of a two-pair hand, and keeps the
        // three 5s with the 2 while letting the 6 go.
        assertArrayEquals(new boolean[] {true, true, true, true, true}, held(11, 4, 1, 4, 1, 4));
        assertArrayEquals(new boolean[] {true, true, true, true, false}, held(11, 4, 1, 4, 1, 6));
        assertArrayEquals(new boolean[] {true, true, true, false, true}, held(11, 2, 5, 5, 6, 5));
        // Straights keep one die per value of the run: the second 4 of 3, 4, 5, 4, 6 is released,
        // and for 6, 2, 3, 4, 4 only the 2, the 3 and the first 4 stay.
        assertArrayEquals(new boolean[] {true, true, true, false, true}, held(9, 3, 4, 5, 4, 6));
        assertArrayEquals(new boolean[] {true, true, true, true, true}, held(10, 6, 5, 4, 3, 2));
        assertArrayEquals(new boolean[] {false, true, true, true, false}, held(10, 6, 2, 3, 4, 4));
        // With no pair at all, choosing full house holds nothing.
        assertArrayEquals(new boolean[] {false, false, false, false, false}, held(11, 1, 2, 3, 4, 6));
        // Colour row 13 holds dice 0, 1 and 4 here: the colour-0 pair of 3s and the 6.
        DiceGame pair = ChooserRulesTest.colours(new int[] {3, 3, 1, 5, 6}, new int[] {0, 0, 1, 2, 1});
        pair.selectCategory(13);
        assertArrayEquals(new boolean[] {true, true, false, false, true}, pair.held);
    }

    @Test
    public void theScoreCardAddsTheUpperBonusAndKnowsWhenItIsFull() {
        // A new card totals 0.
        ScoreCard card = new ScoreCard(0);
        assertEquals(0, card.getTotal());
        // Three of each face sums to 63 in the upper rows, enough for the 35 bonus and a total of
        // 98.
        for (int face = 1; face <= 6; face++) {
            card.setScore(face, face * 3);
        }
        assertEquals(35, card.getUpperBonus());
        assertEquals(63 + 35, card.getTotal());
        // 17 in row 6 drops the upper sum to 62 and the bonus with it.
        card.setScore(6, 17);
        assertEquals(0, card.getUpperBonus());
        // Row 6 is reset to -1; even with row 1 at 60, so that the other five upper rows hold 102,
        // no bonus is given.
        card.setScore(6, -1);
        card.setScore(1, 60);
        assertEquals(0, card.getUpperBonus());
        // Rows 6 to 12 are filled with zeros. The card is not complete until row 17 is set; after
        // that it counts as complete for modes 0 and 1 but not for mode 2, which also needs rows
        // 13 to 16.
        for (int c = 6; c <= 12; c++) {
            card.setScore(c, 0);
        }
        assertFalse(card.isComplete(0));
        card.setScore(17, 0);
        assertTrue(card.isComplete(0));
        assertTrue(card.isComplete(1));
        assertFalse(card.isComplete(2));
        for (int c = 13; c <= 16; c++) {
            card.setScore(c, 10);
        }
        assertTrue(card.isComplete(2));
        // All 17 rows now hold a value.
        assertEquals(17, card.countFilled());
    }

    @Test
    public void diceSaveAndLoadKeepFacesHoldsAndTheSharedSequence() throws IOException {
        DiceGame dice = dice(0, 1, 2, 3, 4, 5);
        // A colour and a hold are set besides the faces, so the round trip covers all three
        // arrays.
        dice.colors[2] = 2;
        dice.holdDie(3);
        DiceGame copy = roundTrip(dice, new DiceGame());
        assertArrayEquals(dice.faces, copy.faces);
        assertArrayEquals(dice.colors, copy.colors);
        assertArrayEquals(dice.held, copy.held);

        DiceGame shared = new DiceGame();
        shared.setup(3, 1);
        shared.rollDice(1);
        // The target runs its own setup, so equal sequences after load show that the saved one
        // replaced it.
        DiceGame other = new DiceGame();
        other.setup(3, 1);
        copy = roundTrip(shared, other);
        assertArrayEquals(shared.rollSequence, copy.rollSequence);
        // Only player 1 rolled, so only its cursor moved, to 5.
        assertArrayEquals(new int[] {0, 5, 0}, copy.cursors);
        assertEquals(1, copy.mode);
    }

    /**
     * Both streams live in memory, and load reads from the first byte that save wrote.
     */
    static DiceGame roundTrip(DiceGame dice, DiceGame into) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        dice.save(new DataOutputStream(bytes));
        into.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return into;
    }
}
