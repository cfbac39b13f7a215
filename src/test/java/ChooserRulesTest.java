/*
 * Drives the computer player's category choice and the colour and shared-sequence dice rules
 * directly, without any screen. Each test builds a one-player GameState or a bare DiceGame, writes
 * the five faces (and colours) by hand, then calls the chooser or scoring methods and checks the
 * category or score they return. Tests that depend on chance replace GameMidlet's static random
 * generator with one whose nextInt() returns a fixed value. The @After method puts a fresh
 * generator back, since that static field outlives each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** The computer's choices and the colour and shared-dice rules, on dice set by hand. */
public class ChooserRulesTest {
    /** A one-player game of the given dice mode (0, 1, 2) and computer level (0, 1, 2). */
    static GameState game(int diceMode, int level, int... faces) {
        // Only the dice mode and level are varied by callers; the other constructor arguments are
        // the same for every test here.
        GameState game = new GameState(false, 1, 1, level, diceMode, false);
        game.setup();
        // The player array is replaced after setup, so whatever setup created gives way to a
        // single Record of the same dice mode, which is also made current.
        game.players = new Record[] {new Record(diceMode, 0)};
        game.currentPlayer = game.players[0];
        // Exactly five values are copied: fewer faces make arraycopy throw, and any extra ones are
        // ignored.
        System.arraycopy(faces, 0, game.dice.faces, 0, 5);
        // countFaces runs after the copy, so anything it derives from the faces reflects these
        // hand-set values rather than those left by setup.
        game.dice.countFaces();
        return game;
    }

    /**
     * Only the no-argument nextInt() is fixed; other Random methods still draw from this
     * generator's own seed, so code reading chance any other way stays random.
     */
    static void random(int value) throws ReflectiveOperationException {
        Field random = GameMidlet.class.getDeclaredField("random");
        // setAccessible lets the test write the field whatever its declared access, and set(null,
        // ...) works only because the field is static.
        random.setAccessible(true);
        random.set(null, new Random() {
            @Override
            public int nextInt() {
                return value;
            }
        });
    }

    /**
     * Runs after every test in the class, including those that never fixed the value, so a
     * constant generator cannot leak into later tests.
     */
    @After
    public void realRandom() throws ReflectiveOperationException {
        Field random = GameMidlet.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random());
    }

    /**
     * Only the category and the expected score are set; every other field of the result keeps its
     * default.
     */
    static CategoryResult candidate(int category, int expected) {
        CategoryResult result = new CategoryResult();
        result.categoryId = category;
        result.expectedScore = expected;
        return result;
    }

    @Test
    public void theLevelWeightsWhichRankedCandidateIsRolledFor() throws ReflectiveOperationException {
        // With every draw fixed at 80 and the same four candidates, listed best first, level 0
        // lands on the second candidate (12), while levels 1 and 2 keep the first (9).
        random(80);
        int[] picked = new int[3];
        for (int level = 0; level < 3; level++) {
            GameState game = game(0, level, 1, 2, 3, 5, 6);
            game.chooser.candidates = new CategoryResult[] {candidate(9, 60), candidate(12, 30), candidate(6, 10), candidate(1, 0)};
            picked[level] = game.chooser.rollWeightedCandidate().categoryId;
        }
        assertArrayEquals(new int[] {12, 9, 9}, picked);

        // A low draw of 10 keeps the top candidate even at level 0.
        random(10);
        GameState game = game(0, 0, 1, 2, 3, 5, 6);
        game.chooser.candidates = new CategoryResult[] {candidate(9, 60), candidate(12, 30), candidate(6, 10), candidate(1, 0)};
        assertEquals(9, game.chooser.rollWeightedCandidate().categoryId);

        // When all four expected scores are zero, the third candidate (6) is returned for a draw
        // of 10 and again for 80, so here the draw does not decide the pick.
        game = game(0, 0, 2, 2, 4, 5, 6);
        game.chooser.candidates = new CategoryResult[] {candidate(9, 0), candidate(12, 0), candidate(6, 0), candidate(1, 0)};
        assertEquals(6, game.chooser.rollWeightedCandidate().categoryId);
        // The array is rebuilt before the second call, so the check does not depend on how the
        // first call may have left it.
        random(80);
        game.chooser.candidates = new CategoryResult[] {candidate(9, 0), candidate(12, 0), candidate(6, 0), candidate(1, 0)};
        assertEquals(6, game.chooser.rollWeightedCandidate().categoryId);
    }

    @Test
    public void theFourCandidatesAreWeighedAndSortedBestFirst() {
        GameState game = game(0, 0, 1, 2, 3, 5, 6);
        // Given in rising expected score, the four come back as 9, 6, 12, 1: 6 (10 expected) lands
        // ahead of 12 (30 expected), so for these faces evaluateCandidates ranks on more than the
        // preset values.
        game.chooser.candidates = new CategoryResult[] {candidate(1, 0), candidate(6, 10), candidate(12, 30), candidate(9, 60)};
        game.chooser.evaluateCandidates();
        int[] order = new int[4];
        for (int i = 0; i < 4; i++) {
            order[i] = game.chooser.candidates[i].categoryId;
        }
        assertArrayEquals(new int[] {9, 6, 12, 1}, order);
    }

    @Test
    public void aRandomRangeBelowZeroReachesItsLowEnd() throws ReflectiveOperationException {
        // With nextInt() fixed at 3, the range -2 to 1 yields its lowest value, so a negative
        // lower bound is reachable.
        random(3);
        assertEquals(-2, GameMidlet.randomInRange(-2, 1));
    }

    @Test
    public void sureCategoriesAreTakenAtOnce() {
        GameState game = game(0, 0, 3, 3, 3, 3, 3);
        // pickTargetCategory works from the candidates array, so after each setScore the
        // candidates are rebuilt to reflect the row just filled.
        game.chooser.candidates = game.pickBestScores();
        // Five 3s: row 17 is taken first; once it holds 50 the choice moves to row 3, and once row
        // 3 is filled as well, to row 10.
        assertEquals(17, game.chooser.pickTargetCategory());
        game.getCurrentScoreCard().setScore(17, 50);
        game.chooser.candidates = game.pickBestScores();
        assertEquals(3, game.chooser.pickTargetCategory());
        game.getCurrentScoreCard().setScore(3, 15);
        game.chooser.candidates = game.pickBestScores();
        assertEquals(10, game.chooser.pickTargetCategory());

        // In dice mode 2 the same five 3s, with rows 17 and 3 already filled, lead to row 16
        // instead of the row 10 chosen in mode 0.
        game = game(2, 0, 3, 3, 3, 3, 3);
        game.getCurrentScoreCard().setScore(17, 50);
        game.getCurrentScoreCard().setScore(3, 15);
        game.chooser.candidates = game.pickBestScores();
        assertEquals(16, game.chooser.pickTargetCategory());

        // A run of 1 to 5 is taken as row 10 at once, while 1, 2, 3, 4, 4 gives 0, so nothing is
        // taken at once.
        game = game(0, 0, 1, 2, 3, 4, 5);
        game.chooser.candidates = game.pickBestScores();
        assertEquals(10, game.chooser.pickTargetCategory());
        game = game(0, 0, 1, 2, 3, 4, 4);
        game.chooser.candidates = game.pickBestScores();
        assertEquals(0, game.chooser.pickTargetCategory());
    }

    @Test
    public void afterTheLastRollTheBestCandidateOrAFreeFallbackRowIsTaken() {
        GameState game = game(0, 0, 6, 6, 6, 6, 2);
        // turnCount 3 makes chooseMove name a category; four 6s lead to row 6.
        game.turnCount = 3;
        assertEquals(6, game.chooser.chooseMove());
        game = game(0, 0, 1, 1, 2, 4, 6);
        game.turnCount = 3;
        // 1, 1, 2, 4, 6 leads to row 1; with rows 1 and 2 filled the choice becomes 12, the next
        // row in the fallback order checked below.
        assertEquals(1, game.chooser.chooseMove());
        game.getCurrentScoreCard().setScore(1, 2);
        game.getCurrentScoreCard().setScore(2, 2);
        assertEquals(12, game.chooser.chooseMove());
    }

    @Test
    public void fallbackRowsTakeInTheColourRowsOnlyInTheColourGame() {
        // Each mode walks its whole fallback order. fallbackCategory must name the next row, then
        // a score of 0 fills it, so a zero still counts as taken. Mode 2 places the colour rows 13
        // to 16 among its 17 rows, and mode 0 lists only the other 13.
        for (int mode : new int[] {0, 2}) {
            GameState game = game(mode, 0, 1, 2, 3, 4, 6);
            ScoreCard card = game.getCurrentScoreCard();
            int[] order = mode == 2 ? new int[] {1, 2, 12, 16, 15, 13, 10, 17, 11, 8, 3, 4, 7, 14, 9, 5, 6}
                    : new int[] {1, 2, 12, 10, 17, 11, 8, 3, 4, 7, 9, 5, 6};
            for (int category : order) {
                assertEquals(category, game.chooser.fallbackCategory());
                card.setScore(category, 0);
            }
            // Once every row is filled, 0 is returned.
            assertEquals(0, game.chooser.fallbackCategory());
        }
    }

    /**
     * Builds a bare DiceGame in mode 2, with a colour per die as well as the faces.
     */
    static DiceGame colours(int[] faces, int[] colours) {
        DiceGame dice = new DiceGame();
        dice.mode = 2;
        System.arraycopy(faces, 0, dice.faces, 0, 5);
        System.arraycopy(colours, 0, dice.colors, 0, 5);
        dice.countFaces();
        return dice;
    }

    @Test
    public void colourCategoriesScoreMatchingColours() {
        // One colour over a 2-to-6 run: allColorsSame gives 30, the coloured straight and category
        // 16 both give 75, and the coloured full house gives 0 on these faces.
        DiceGame same = colours(new int[] {2, 3, 4, 5, 6}, new int[] {1, 1, 1, 1, 1});
        assertEquals(30, same.allColorsSame());
        assertEquals(75, same.scoreStraightColor());
        assertEquals(75, same.scoreCategory(16));
        assertEquals(0, same.scoreFullHouseColor());
        DiceGame house = colours(new int[] {2, 2, 5, 5, 5}, new int[] {0, 0, 0, 0, 0});
        assertEquals(40, house.scoreCategory(15));
        // Changing a single die's colour drops both colour scores to 0.
        DiceGame mixed = colours(new int[] {2, 3, 4, 5, 6}, new int[] {1, 1, 1, 1, 2});
        assertEquals(0, mixed.allColorsSame());
        assertEquals(0, mixed.scoreStraightColor());
        // Five 4s score 50 in row 17 with mixed colours and 100 when all five share a colour.
        assertEquals(50, colours(new int[] {4, 4, 4, 4, 4}, new int[] {0, 1, 0, 0, 0}).scoreCategory(17));
        assertEquals(100, colours(new int[] {4, 4, 4, 4, 4}, new int[] {2, 2, 2, 2, 2}).scoreCategory(17));
        // Pairs of 3s and 5s in two different colours give 27 from scoreSpecialCombo; when both
        // pairs share colour 0 it gives 0.
        DiceGame pairs = colours(new int[] {3, 3, 5, 5, 1}, new int[] {0, 0, 2, 2, 1});
        assertEquals(27, pairs.scoreSpecialCombo());
        DiceGame samePairs = colours(new int[] {3, 3, 5, 5, 1}, new int[] {0, 0, 0, 0, 1});
        assertEquals(0, samePairs.scoreSpecialCombo());
    }

    @Test
    public void sharedDiceFollowOneSequenceFromEachPlayersCursor() {
        // Two players draw from one roll sequence, each through its own cursor.
        DiceGame dice = new DiceGame();
        dice.setup(2, 1);
        // The clone keeps a snapshot, so the expected faces do not depend on anything later calls
        // do to the array.
        int[] sequence = dice.rollSequence.clone();
        dice.rollDice(0);
        assertArrayEquals(java.util.Arrays.copyOf(sequence, 5), dice.faces);
        dice.holdDie(0);
        dice.holdDie(1);
        // Dice 0 and 1 are held, so only three dice are rerolled and they take entries 5 to 7;
        // held dice use up no entries.
        dice.rollDice(0);
        assertArrayEquals(new int[] {sequence[0], sequence[1], sequence[5], sequence[6], sequence[7]}, dice.faces);
        dice.clearHeld();
        // clearHeld comes first, so player 0's holds do not carry over; player 1 starts at the
        // beginning of the same sequence and gets the same first five faces.
        dice.rollDice(1);
        assertArrayEquals(java.util.Arrays.copyOf(sequence, 5), dice.faces);
        // The cursors count the entries each player has used: 5 + 3 = 8 for player 0, and 5 for
        // player 1.
        assertArrayEquals(new int[] {8, 5}, dice.cursors);
        // restart(0) sets both cursors back to 0.
        dice.restart(0);
        assertArrayEquals(new int[] {0, 0}, dice.cursors);
    }
}
