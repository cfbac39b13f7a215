/*
 * Models five dice, each with a face from 1 to 6 and a color from 0 to 2, plus a hold flag per
 * die, and scores them against categories numbered 1 to 17. A turn runs through rollDice, which
 * rerolls the unheld dice, and then countFaces, which rebuilds faceCounts and colorCounts. Most
 * scoring, rating and hold methods read those tallies rather than the dice, so countFaces must run
 * after every change to faces or colors. scoreCategory gives actual points, expectedScore and
 * potentialScore give ratings per category, and selectCategory sets hold flags before the next
 * roll. Mode 1 deals faces from a shared pre-rolled sequence with one cursor per player, mode 2
 * enables the color categories 13 to 16, and save and load persist the state as bytes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Every field is public, so other classes can read and write the arrays directly; the sizes set in
 * the constructor are the fixed shape that all indexing here assumes.
 */
public class DiceGame {
    /**
     * Face of each die, 1 to 6; countFaces uses face - 1 as an index into faceCounts, so a value
     * outside 1..6 would throw there.
     */
    public int faces[];
    /**
     * Color of each die, 0 to 2, used as an index into colorCounts; it changes only through the
     * random roll outside mode 1, cycleColor and load.
     */
    public int colors[];
    /**
     * Hold flag per die; a held die keeps its face and color through rollDice, and clearHeld,
     * called first by selectCategory, releases all five.
     */
    public boolean held[];
    /**
     * 0 by default; 1 deals faces from rollSequence and leaves colors alone; 2 turns on categories
     * 13 to 16 and raises a five-of-a-kind score when all colors match.
     */
    public int mode = 0;
    /**
     * Dice per face at index face - 1, rebuilt only by countFaces, so it describes the dice as
     * they were at the last countFaces call.
     */
    public int faceCounts[];
    /**
     * Dice per color, rebuilt together with faceCounts in countFaces.
     */
    public int colorCounts[];
    /**
     * Pre-rolled faces shared by every player in mode 1; setup and restart refill entries 0 to 14,
     * while save and load carry all 18.
     */
    public int rollSequence[];
    /**
     * Player count in mode 1; it gives the length of cursors and the number of cursor bytes save
     * writes and load reads.
     */
    public int count;
    /**
     * Start position set to 0 by setup and to the argument of restart, and carried through save
     * and load.
     */
    public int index;
    /**
     * Each player's position in rollSequence; every unheld die rolled for that player advances it
     * by one.
     */
    public int cursors[];

    /**
     * Arrays are sized for five dice, six faces and three colors; cursors stays null until setup
     * runs in mode 1.
     */
    public DiceGame() {
        this.faces = new int[5];
        this.colors = new int[5];
        this.held = new boolean[5];
        this.faceCounts = new int[6];
        this.colorCounts = new int[3];
        this.rollSequence = new int[18];
    }

    /**
     * Stores the player count and mode; only mode 1 creates cursors and draws a sequence, and
     * rollDice reads cursors only in mode 1, so other modes never touch it.
     */
    public void setup(int count, int gameMode) {
        this.count = count;
        this.mode = gameMode;
        if (this.mode == 1) {
            // A fresh array on each call, so a new player count resizes cursors; every player
            // starts at the head of the same sequence.
            this.cursors = new int[this.count];
            int player = 0;
            while (player < this.count) {
                this.cursors[player] = 0;
                ++player;
            }
            this.index = 0;
            int roll = 0;
            while (roll < 15) {
                // The draw is reduced modulo 6 and shifted by one, so a non-negative random value
                // becomes a face from 1 to 6.
                this.rollSequence[roll] = GameMidlet.randomInRange(0, 100) % 6 + 1;
                ++roll;
            }
        }
    }

    /**
     * Mode-1 reset that keeps the existing cursors array and player count, rewinds every cursor to
     * 0, sets index and draws a new sequence; in other modes it does nothing. It relies on setup
     * having created cursors with count entries.
     */
    public void restart(int startIndex) {
        if (this.mode == 1) {
            int player = 0;
            while (player < this.count) {
                this.cursors[player] = 0;
                ++player;
            }
            this.index = startIndex;
            int roll = 0;
            while (roll < 15) {
                this.rollSequence[roll] = GameMidlet.randomInRange(0, 100) % 6 + 1;
                ++roll;
            }
        }
    }

    /**
     * Rerolls each unheld die and then calls the onRoll hook; it does not touch faceCounts or
     * colorCounts, so callers run countFaces before scoring. The player argument only matters in
     * mode 1, where it picks whose cursor advances.
     */
    public void rollDice(int player) {
        int die = 0;
        while (die < 5) {
            if (this.mode == 1) {
                // Mode 1 deals faces from the pre-rolled sequence, one cursor per player
                if (!this.held[die]) {
                    this.faces[die] = this.rollSequence[this.cursors[player]];
                    // Held dice do not advance the cursor, so a player holding two dice consumes
                    // three entries on this roll.
                    ++this.cursors[player];
                }
            }
            else if (!this.held[die]) {
                // Outside mode 1 both face and color are drawn fresh, the color as a draw modulo
                // 3; mode 1 leaves colors as they are.
                this.faces[die] = GameMidlet.randomInRange(0, 100) % 6 + 1;
                this.colors[die] = GameMidlet.randomInRange(0, 100) % 3;
            }
            ++die;
        }
        // Runs after all five dice are set, so the hook sees the finished roll.
        this.onRoll();
    }

    /**
     * Empty hook invoked at the end of every rollDice call.
     */
    public void onRoll() {
    }

    /**
     * Releases all five dice so the next rollDice rerolls every one of them.
     */
    public void clearHeld() {
        int die = 0;
        while (die < 5) {
            this.held[die] = false;
            ++die;
        }
    }

    /**
     * Rebuilds both tallies from scratch; zeroing first keeps counts from an earlier roll from
     * adding up. For faces 2,2,5,6,6 with colors 0,1,1,2,0 the result is faceCounts {0,2,0,0,1,2}
     * and colorCounts {2,2,1}.
     */
    public void countFaces() {
        int face = 0;
        while (face < this.faceCounts.length) {
            this.faceCounts[face] = 0;
            ++face;
        }
        int color = 0;
        while (color < this.colorCounts.length) {
            this.colorCounts[color] = 0;
            ++color;
        }
        int die = 0;
        while (die < 5) {
            // Subtracting one maps faces 1..6 onto indices 0..5.
            ++this.faceCounts[this.faces[die] - 1];
            ++this.colorCounts[this.colors[die]];
            ++die;
        }
    }

    /**
     * The >= comparison sends ties to the higher face: two 3s and two 5s give 5. With all counts
     * zero it returns 6.
     */
    public int mostCommonFace() {
        int best = 0;
        int bestIndex = 0;
        int face = 0;
        while (face < 6) {
            if (this.faceCounts[face] >= best) {
                best = this.faceCounts[face];
                bestIndex = face;
            }
            ++face;
        }
        return bestIndex + 1;
    }

    /**
     * Recounts before reading, so it gives the right answer even straight after a roll.
     */
    public int countOfFace(int face) {
        this.countFaces();
        return this.faceCounts[face - 1];
    }

    /**
     * Actual points for a category, taken from the current tallies, so countFaces must have run
     * first. Categories 13 to 16 score only in mode 2 and give 0 otherwise; numbers outside 1..17
     * also give 0.
     */
    public int scoreCategory(int category) {
        switch (category) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                return this.scoreFace(category);
            }
            case 7: {
                return this.scoreThreeOfKind();
            }
            case 8: {
                return this.scoreFourOfKind();
            }
            case 9: {
                return this.scoreSmallStraight();
            }
            case 10: {
                return this.scoreLargeStraight();
            }
            case 11: {
                return this.scoreFullHouse();
            }
            case 12: {
                return this.scoreChance();
            }
            case 13: {
                if (this.mode == 2) {
                    return this.scoreSpecialCombo();
                }
                return 0;
            }
            case 14: {
                if (this.mode == 2) {
                    return this.allColorsSame();
                }
                return 0;
            }
            case 15: {
                if (this.mode == 2) {
                    return this.scoreFullHouseColor();
                }
                return 0;
            }
            case 16: {
                if (this.mode == 2) {
                    return this.scoreStraightColor();
                }
                return 0;
            }
            case 17: {
                return this.scoreYahtzee();
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Rating of the current dice toward each category, on a scale from 0 to 100, with the same
     * numbering and mode-2 gate as scoreCategory. It reads the tallies without recounting.
     */
    public int expectedScore(int category) {
        switch (category) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                return this.scoreNumberOfKind(category);
            }
            case 7: {
                return this.scoreMaxFace();
            }
            case 8: {
                return this.scoreMaxOfKind();
            }
            case 9: {
                return this.scoreStraightAny();
            }
            case 10: {
                return this.scoreLargeStraightAny();
            }
            case 11: {
                return this.scoreCountPatterns();
            }
            case 12: {
                return this.scoreLowHalf();
            }
            case 13: {
                if (this.mode == 2) {
                    return this.scoreMixedPair();
                }
                return 0;
            }
            case 14: {
                if (this.mode == 2) {
                    return this.colorScore();
                }
                return 0;
            }
            case 15: {
                if (this.mode == 2) {
                    return this.combinedExpectation();
                }
                return 0;
            }
            case 16: {
                if (this.mode == 2) {
                    return this.combinedStraight();
                }
                return 0;
            }
            case 17: {
                return this.scoreHighestCount();
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Sum of the dice showing the face, taken as count times face: three 4s give 3 * 4 = 12.
     */
    public int scoreFace(int face) {
        return this.faceCounts[face - 1] * face;
    }

    /**
     * Any face with three or more dice scores the total of all five dice, so four or five of a
     * kind also qualify.
     */
    public int scoreThreeOfKind() {
        int face = 0;
        while (face < 6) {
            if (this.faceCounts[face] >= 3) {
                return this.sumDice();
            }
            ++face;
        }
        return 0;
    }

    /**
     * Same test with a threshold of four, again scoring the total of all five dice.
     */
    public int scoreFourOfKind() {
        int face = 0;
        while (face < 6) {
            if (this.faceCounts[face] >= 4) {
                return this.sumDice();
            }
            ++face;
        }
        return 0;
    }

    /**
     * Needs one face with exactly three dice and another with exactly two; five of a kind has
     * neither and scores 0 here.
     */
    public int scoreFullHouse() {
        boolean hasPair = false;
        boolean hasThree = false;
        int face = 0;
        while (face < 6) {
            if (this.faceCounts[face] == 3) {
                hasThree = true;
            }
            else if (this.faceCounts[face] == 2) {
                hasPair = true;
            }
            ++face;
        }
        if (hasPair && hasThree) {
            return 25;
        }
        return 0;
    }

    public int scoreSmallStraight() {
        int start = 0;
        while (start < 3) {
            // Start indices 0, 1 and 2 cover the runs 1-4, 2-5 and 3-6; only presence is tested,
            // so 1,2,3,4,4 still scores 30.
            if (this.faceCounts[start] > 0 && this.faceCounts[start + 1] > 0 && this.faceCounts[start + 2] > 0 && this.faceCounts[start + 3] > 0) {
                return 30;
            }
            ++start;
        }
        return 0;
    }

    public int scoreLargeStraight() {
        int start = 0;
        while (start < 2) {
            // Start indices 0 and 1 cover the runs 1-5 and 2-6.
            if (this.faceCounts[start] > 0 && this.faceCounts[start + 1] > 0 && this.faceCounts[start + 2] > 0 && this.faceCounts[start + 3] > 0 && this.faceCounts[start + 4] > 0) {
                return 40;
            }
            ++start;
        }
        return 0;
    }

    /**
     * Five of one face scores 50, raised to 100 in mode 2 when allColorsSame reports that all five
     * share a color.
     */
    public int scoreYahtzee() {
        int face = 0;
        while (face < 6) {
            if (this.faceCounts[face] == 5) {
                if (this.mode == 2 && this.allColorsSame() == 30) {
                    return 100;
                }
                return 50;
            }
            else {
                ++face;
            }
        }
        return 0;
    }

    public int scoreChance() {
        return this.sumDice();
    }

    /**
     * Adds the five faces directly, so it does not depend on faceCounts being current.
     */
    public int sumDice() {
        int i = 0;
        int sum = 0;
        while (i < 5) {
            sum += this.faces[i];
            ++i;
        }
        return sum;
    }

    /**
     * Mode-2 combination that scores the dice total plus 10 when the dice form two groups of two,
     * each group in one color and the two groups in different colors. Three shapes can qualify,
     * each handled on its own branch: four or five of one face, a three-and-two full house, and
     * two pairs of different faces. Any other shape scores 0.
     */
    public int scoreSpecialCombo() {
        int pairCount = 0;
        int firstPairFace = 0;
        int firstColor = -1;
        int secondPairFace = 0;
        int secondColor = -1;
        boolean hasThree = false;
        int threeFace = 0;
        int threeColor = -1;
        boolean hasFourOrMore = false;
        int groupFace = 0;
        int i = 0;
        // First pass notes which faces form pairs, a triple, or a group of four or more; with five
        // dice, a triple and a group of four or more can never occur together.
        while (i < 6) {
            if (this.faceCounts[i] == 2) {
                ++pairCount;
                if (pairCount == 1) {
                    firstPairFace = i + 1;
                }
                else {
                    secondPairFace = i + 1;
                }
            }
            if (this.faceCounts[i] == 3) {
                hasThree = true;
                threeFace = i + 1;
            }
            if (this.faceCounts[i] > 3) {
                hasFourOrMore = true;
                groupFace = i + 1;
            }
            ++i;
        }
        int firstCount = 0;
        int secondCount = 0;
        if (hasFourOrMore) {
            // Four or more of a face must split into two pairs of two colors
            int die = 0;
            // Counts the group face's dice per color: the first color seen feeds firstCount, the
            // first different color feeds secondCount, and a third die in either color ends with
            // 0. For 4,4,4,4,2 colored 0,0,1,1 on the 4s, the counts reach 2 and 2 and the score
            // is 18 + 10 = 28.
            while (die < 5) {
                if (this.faces[die] == groupFace) {
                    if (firstColor != -1 && this.colors[die] == firstColor) {
                        if (++firstCount > 2) {
                            return 0;
                        }
                    }
                    if (secondColor != -1 && this.colors[die] == secondColor) {
                        if (++secondCount > 2) {
                            return 0;
                        }
                    }
                    if (firstColor == -1) {
                        ++firstCount;
                        firstColor = this.colors[die];
                    }
                    if (secondColor == -1 && this.colors[die] != firstColor) {
                        ++secondCount;
                        secondColor = this.colors[die];
                    }
                }
                ++die;
            }
            if (firstCount == 2 && secondCount == 2) {
                return this.sumDice() + 10;
            }
            return 0;
        }
        // Full-house branch: all dice of the pair must share one color, and some color must appear
        // at least twice among the triple's dice. threeColor ends as that repeated color and must
        // differ from the pair's color. A triple colored 0,1,1 with the pair in color 0 scores; a
        // triple colored 0,1,2 never does.
        if (hasThree && pairCount == 1) {
            boolean matched = false;
            int die = 0;
            while (die < 5) {
                if (this.faces[die] == threeFace) {
                    if (threeColor != -1 && this.colors[die] == threeColor) {
                        matched = true;
                    }
                    // When the repeated color matches the second color seen, that color replaces
                    // threeColor, so a triple colored 0,1,1 ends with threeColor 1.
                    if (secondColor != -1 && this.colors[die] == secondColor) {
                        threeColor = secondColor;
                        matched = true;
                    }
                    if (threeColor == -1) {
                        threeColor = this.colors[die];
                    }
                    if (secondColor == -1 && this.colors[die] != threeColor) {
                        secondColor = this.colors[die];
                    }
                }
                if (this.faces[die] == firstPairFace) {
                    if (firstColor != -1) {
                        if (this.colors[die] != firstColor) {
                            return 0;
                        }
                    }
                    else {
                        firstColor = this.colors[die];
                    }
                }
                ++die;
            }
            if (matched && threeColor != firstColor) {
                return this.sumDice() + 10;
            }
            return 0;
        }
        // Two-pair branch: each pair must be single-colored and the two colors must differ, while
        // the fifth die is ignored. Pairs of 2s in color 0 and 5s in color 1 with a 6 give 20 + 10
        // = 30.
        if (pairCount == 2) {
            int die = 0;
            while (die < 5) {
                if (this.faces[die] == firstPairFace) {
                    if (firstColor != -1) {
                        if (this.colors[die] != firstColor) {
                            return 0;
                        }
                        ++firstCount;
                    }
                    else {
                        ++firstCount;
                        firstColor = this.colors[die];
                    }
                }
                else if (this.faces[die] == secondPairFace) {
                    if (secondColor != -1) {
                        if (this.colors[die] != secondColor) {
                            return 0;
                        }
                        ++secondCount;
                    }
                    else {
                        secondColor = this.colors[die];
                        ++secondCount;
                    }
                }
                ++die;
            }
            if (firstColor != secondColor && firstCount == 2 && secondCount == 2) {
                return this.sumDice() + 10;
            }
        }
        return 0;
    }

    /**
     * Compares every die with die 0's color; 30 means all five match, which is why other methods
     * test the result against 30. It reads colors directly, not colorCounts.
     */
    public int allColorsSame() {
        final int firstColor = this.colors[0];
        int die = 1;
        while (die < 5) {
            if (this.colors[die] != firstColor) {
                return 0;
            }
            ++die;
        }
        return 30;
    }

    /**
     * Gives 40 only when the dice form a full house and are all one color.
     */
    public int scoreFullHouseColor() {
        if (this.scoreFullHouse() == 25 && this.allColorsSame() == 30) {
            return 40;
        }
        return 0;
    }

    /**
     * Gives 75 only for a five-face straight in a single color.
     */
    public int scoreStraightColor() {
        if (this.scoreLargeStraight() == 40 && this.allColorsSame() == 30) {
            return 75;
        }
        return 0;
    }

    /**
     * Fixed rating by how many dice show the face: 0, 2, 7, 31 and 100 for zero, one, two, three,
     * and four or more. Two 6s rate 7 for category 6.
     */
    public int scoreNumberOfKind(int face) {
        switch (this.faceCounts[face - 1]) {
            case 0: {
                return 0;
            }
            case 1: {
                return 2;
            }
            case 2: {
                return 7;
            }
            case 3: {
                return 31;
            }
            case 4:
            case 5: {
                return 100;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Rating by the largest count of any face: 13 with no repeats, 31 for a pair, 100 for three or
     * more. It returns 0 only when every count is zero.
     */
    public int scoreMaxFace() {
        int face = 0;
        int maxCount = 0;
        while (face < 6) {
            if (this.faceCounts[face] > maxCount) {
                maxCount = this.faceCounts[face];
            }
            ++face;
        }
        switch (maxCount) {
            case 1: {
                return 13;
            }
            case 2: {
                return 31;
            }
            case 3:
            case 4:
            case 5: {
                return 100;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Same largest-count scan as scoreMaxFace, mapped onto the steps 2, 7, 31 and 100 that
     * scoreNumberOfKind uses.
     */
    public int scoreMaxOfKind() {
        int face = 0;
        int maxCount = 0;
        while (face < 6) {
            if (this.faceCounts[face] > maxCount) {
                maxCount = this.faceCounts[face];
            }
            ++face;
        }
        switch (maxCount) {
            case 1: {
                return 2;
            }
            case 2: {
                return 7;
            }
            case 3: {
                return 31;
            }
            case 4:
            case 5: {
                return 100;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * 100 for a full house, 33 for two pairs, 17 for a triple without a pair; a single pair, four
     * or five of a kind and no repeats all give 0.
     */
    public int scoreCountPatterns() {
        int face = 0;
        int threes = 0;
        int pairs = 0;
        while (face < 6) {
            if (this.faceCounts[face] == 2) {
                ++pairs;
            }
            if (this.faceCounts[face] == 3) {
                ++threes;
            }
            ++face;
        }
        if (pairs == 1 && threes == 1) {
            return 100;
        }
        if (pairs == 2) {
            return 33;
        }
        if (threes == 1) {
            return 17;
        }
        return 0;
    }

    /**
     * Graded checks where the first match wins: any four-face run gives 100; then three-face
     * patterns give 56 for 2-3-4 or 3-4-5 and 31 for the others; then 14 when a 1 or a 6 has a
     * nearby face; and last, 25 when exactly two faces appear within some run of four. For
     * 2,3,4,4,6 no four-face run exists, and the first three-face test to pass is 2-3-4, giving
     * 56.
     */
    public int scoreStraightAny() {
        int start = 0;
        while (start < 3) {
            if (this.faceCounts[start] > 0 && this.faceCounts[start + 1] > 0 && this.faceCounts[start + 2] > 0 && this.faceCounts[start + 3] > 0) {
                return 100;
            }
            ++start;
        }
        if (this.faceCounts[0] > 0 && this.faceCounts[1] > 0 && this.faceCounts[2] > 0) {
            return 31;
        }
        if (this.faceCounts[0] > 0 && this.faceCounts[2] > 0 && this.faceCounts[3] > 0) {
            return 31;
        }
        if (this.faceCounts[1] > 0 && this.faceCounts[2] > 0 && this.faceCounts[3] > 0) {
            return 56;
        }
        if (this.faceCounts[1] > 0 && this.faceCounts[3] > 0 && this.faceCounts[4] > 0) {
            return 31;
        }
        if (this.faceCounts[2] > 0 && this.faceCounts[3] > 0 && this.faceCounts[4] > 0) {
            return 56;
        }
        if (this.faceCounts[2] > 0 && this.faceCounts[4] > 0 && this.faceCounts[5] > 0) {
            return 31;
        }
        if (this.faceCounts[3] > 0 && this.faceCounts[4] > 0 && this.faceCounts[5] > 0) {
            return 31;
        }
        if ((this.faceCounts[0] > 0 && this.faceCounts[1] > 0) || (this.faceCounts[0] > 0 && this.faceCounts[2] > 0) || (this.faceCounts[0] > 0 && this.faceCounts[3] > 0)) {
            return 14;
        }
        if ((this.faceCounts[5] > 0 && this.faceCounts[2] > 0) || (this.faceCounts[5] > 0 && this.faceCounts[3] > 0) || (this.faceCounts[5] > 0 && this.faceCounts[4] > 0)) {
            return 14;
        }
        // Exactly two faces present among four consecutive faces
        int first = 0;
        while (first < 3) {
            int present = 0;
            if (this.faceCounts[first] > 0) {
                ++present;
            }
            if (this.faceCounts[first + 1] > 0) {
                ++present;
            }
            if (this.faceCounts[first + 2] > 0) {
                ++present;
            }
            if (this.faceCounts[first + 3] > 0) {
                ++present;
            }
            if (present == 2) {
                return 25;
            }
            ++first;
        }
        return 0;
    }

    /**
     * 100 for a five-face run, then 33 when 2, 3, 4 and 5 are all present, then 17 when four of
     * the faces 1 to 5 include a 1 or when four of the faces 2 to 6 are present; otherwise 0. For
     * 1,2,3,5,5 the first two tests fail and the 1-2-3-5 clause gives 17.
     */
    public int scoreLargeStraightAny() {
        for (int i = 0; i < 2; ++i) {
            if (this.faceCounts[i] > 0 && this.faceCounts[i + 1] > 0 && this.faceCounts[i + 2] > 0 && this.faceCounts[i + 3] > 0 && this.faceCounts[i + 4] > 0) {
                return 100;
            }
        }
        if (this.faceCounts[1] > 0 && this.faceCounts[2] > 0 && this.faceCounts[3] > 0 && this.faceCounts[4] > 0) {
            return 33;
        }
        if ((this.faceCounts[0] > 0 && this.faceCounts[1] > 0 && this.faceCounts[2] > 0 && this.faceCounts[3] > 0) || (this.faceCounts[0] > 0 && this.faceCounts[1] > 0 && this.faceCounts[2] > 0 && this.faceCounts[4] > 0) || (this.faceCounts[0] > 0 && this.faceCounts[1] > 0 && this.faceCounts[3] > 0 && this.faceCounts[4] > 0) || (this.faceCounts[0] > 0 && this.faceCounts[2] > 0 && this.faceCounts[3] > 0 && this.faceCounts[4] > 0)) {
            return 17;
        }
        if ((this.faceCounts[1] > 0 && this.faceCounts[2] > 0 && this.faceCounts[3] > 0 && this.faceCounts[5] > 0) || (this.faceCounts[1] > 0 && this.faceCounts[2] > 0 && this.faceCounts[4] > 0 && this.faceCounts[5] > 0) || (this.faceCounts[1] > 0 && this.faceCounts[3] > 0 && this.faceCounts[4] > 0 && this.faceCounts[5] > 0) || (this.faceCounts[2] > 0 && this.faceCounts[3] > 0 && this.faceCounts[4] > 0 && this.faceCounts[5] > 0)) {
            return 17;
        }
        return 0;
    }

    /**
     * Rates only three or more of a kind: 3, 17 and 100 for counts of three, four and five.
     */
    public int scoreHighestCount() {
        int face = 0;
        int maxCount = 0;
        while (face < 6) {
            if (this.faceCounts[face] > maxCount) {
                maxCount = this.faceCounts[face];
            }
            ++face;
        }
        switch (maxCount) {
            case 3: {
                return 3;
            }
            case 4: {
                return 17;
            }
            case 5: {
                return 100;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * lowSum adds the faces in dice slots 0 to 2, while lowCount counts dice showing 1 to 3 in any
     * slot. A total of 23 or more rates 100. Otherwise sumDice - lowSum + 3 * lowCount is compared
     * with 23, and when it reaches 23 the rating falls from 50 to 3 as lowCount rises. For
     * 1,1,1,6,6 the total is 15 and the formula gives 15 - 3 + 9 = 21, so the rating is 0.
     */
    public int scoreLowHalf() {
        final int sumDice = this.sumDice();
        int i = 0;
        int lowSum = 0;
        while (i < 3) {
            lowSum += this.faces[i];
            ++i;
        }
        int face = 0;
        int lowCount = 0;
        while (face < 3) {
            lowCount += this.faceCounts[face];
            ++face;
        }
        if (sumDice >= 23) {
            return 100;
        }
        if (sumDice - lowSum + lowCount * 3 >= 23) {
            switch (lowCount) {
                case 1: {
                    return 50;
                }
                case 2: {
                    return 25;
                }
                case 3: {
                    return 13;
                }
                case 4: {
                    return 6;
                }
                case 5: {
                    return 3;
                }
                default: {
                    break;
                }
            }
        }
        return 0;
    }

    /**
     * Classifies faces by count: a pair adds one group, a face with exactly three adds two and
     * becomes both faces, and four or more adds two with both faces set to it, so a full house
     * reaches three groups and rates 0. One group, a lone pair, rates 6 when its two dice share a
     * color. Two groups rate 100 when each face's dice are one color and the colors differ. For a
     * single triple or four of a kind both faces are the same and secondColor stays -1, so one
     * shared color is enough.
     */
    public int scoreMixedPair() {
        int groups = 0;
        int firstFace = 0;
        int firstColor = -1;
        int secondFace = 0;
        int secondColor = -1;
        int hasThree = 0;
        int face = 0;
        while (face < 6) {
            if (this.faceCounts[face] == 2 || this.faceCounts[face] == 3) {
                ++groups;
                if (groups == 1) {
                    firstFace = face + 1;
                }
                else {
                    secondFace = face + 1;
                }
            }
            if (this.faceCounts[face] == 3) {
                hasThree = 1;
                if (++groups == 1) {
                    firstFace = face + 1;
                }
                else {
                    secondFace = face + 1;
                }
            }
            if (this.faceCounts[face] > 3) {
                ++groups;
                ++groups;
                firstFace = (secondFace = face + 1);
            }
            ++face;
        }
        if (groups == 1) {
            int die = 0;
            while (die < 5) {
                if (this.faces[die] == firstFace) {
                    if (firstColor != -1) {
                        if (this.colors[die] == firstColor) {
                            return 6;
                        }
                    }
                    else {
                        firstColor = this.colors[die];
                    }
                }
                ++die;
            }
        }
        if (groups == 2) {
            int die = 0;
            while (die < 5) {
                if (this.faces[die] == firstFace) {
                    if (firstColor != -1) {
                        if (this.colors[die] != firstColor) {
                            return 0;
                        }
                    }
                    else {
                        firstColor = this.colors[die];
                    }
                }
                else if (this.faces[die] == secondFace) {
                    if (secondColor != -1) {
                        if (this.colors[die] != secondColor) {
                            return 0;
                        }
                    }
                    else {
                        secondColor = this.colors[die];
                    }
                }
                ++die;
            }
            if (firstColor != secondColor) {
                return 100;
            }
        }
        return 0;
    }

    /**
     * Rating by the most dice that share one color: 3, 11, 33 and 100 for two, three, four and
     * five; anything else gives 0.
     */
    public int colorScore() {
        int color = 0;
        int maxCount = 0;
        while (color < 3) {
            if (this.colorCounts[color] > maxCount) {
                maxCount = this.colorCounts[color];
            }
            ++color;
        }
        switch (maxCount) {
            case 2: {
                return 3;
            }
            case 3: {
                return 11;
            }
            case 4: {
                return 33;
            }
            case 5: {
                return 100;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Scales scoreCountPatterns by colorScore as a percentage; remainders above 50 round up and
     * exactly 50 rounds down. 33 * 11 = 363 gives 3 with remainder 63, so the result is 4.
     */
    public int combinedExpectation() {
        final int product = this.scoreCountPatterns() * this.colorScore();
        int rounded = product / 100;
        if (product % 100 > 50) {
            ++rounded;
        }
        return rounded;
    }

    /**
     * Same scaling applied to scoreLargeStraightAny: a five-face run rated 100 with three dice of
     * one color rated 11 gives 1100, so 11.
     */
    public int combinedStraight() {
        final int product = this.scoreLargeStraightAny() * this.colorScore();
        int rounded = product / 100;
        if (product % 100 > 50) {
            ++rounded;
        }
        return rounded;
    }

    /**
     * Reference scores per category, some fixed and some derived from the dice; categories 1 to 6
     * give 4, 10, 17, 24, 29 and 35.
     */
    public int potentialScore(int category) {
        switch (category) {
            case 1: {
                return 4 * category;
            }
            case 2: {
                return 4 * category + 2;
            }
            case 3: {
                return 4 * category + 5;
            }
            case 4: {
                return 4 * category + 8;
            }
            case 5: {
                return 4 * category + 9;
            }
            case 6: {
                return 4 * category + 11;
            }
            case 7: {
                // Strict > keeps the lowest face among those tied for the top count: two 3s and
                // two 5s pick 3, giving 3 * 3 + 7 = 16. All-zero counts leave index 0 and give 10.
                int maxCount = 0;
                int maxIndex = 0;
                int face = 0;
                while (face < 6) {
                    if (this.faceCounts[face] > maxCount) {
                        maxCount = this.faceCounts[face];
                        maxIndex = face;
                    }
                    ++face;
                }
                return 3 * (maxIndex + 1) + 7;
            }
            case 8: {
                // Same scan scaled as 4 times the face plus 3, so a top face of 5 gives 23.
                int maxCount = 0;
                int maxIndex = 0;
                int face = 0;
                while (face < 6) {
                    if (this.faceCounts[face] > maxCount) {
                        maxCount = this.faceCounts[face];
                        maxIndex = face;
                    }
                    ++face;
                }
                return 4 * (maxIndex + 1) + 3;
            }
            case 9: {
                return 30;
            }
            case 10: {
                return 40;
            }
            case 11: {
                return 25;
            }
            case 12: {
                // Same slot-based formula as scoreLowHalf, returned without the threshold:
                // 1,1,1,6,6 gives 21.
                final int sumDice = this.sumDice();
                int k = 0;
                int lowSum = 0;
                while (k < 3) {
                    lowSum += this.faces[k];
                    ++k;
                }
                int face = 0;
                int lowCount = 0;
                while (face < 3) {
                    lowCount += this.faceCounts[face];
                    ++face;
                }
                return sumDice - lowSum + lowCount * 3;
            }
            case 13: {
                // Unlike scoreMixedPair, a face with three dice counts as one group here, so a
                // full house makes two groups and a lone triple makes one.
                int groups = 0;
                int firstFace = 0;
                int firstColor = -1;
                int secondFace = 0;
                int secondColor = -1;
                int face = 0;
                while (face < 6) {
                    if (this.faceCounts[face] == 2 || this.faceCounts[face] == 3) {
                        ++groups;
                        if (groups == 1) {
                            firstFace = face + 1;
                        }
                        else {
                            secondFace = face + 1;
                        }
                    }
                    if (this.faceCounts[face] > 3) {
                        ++groups;
                        ++groups;
                        firstFace = (secondFace = face + 1);
                    }
                    ++face;
                }
                if (groups == 1) {
                    int die = 0;
                    while (die < 5) {
                        if (this.faces[die] == firstFace) {
                            if (firstColor != -1) {
                                if (this.colors[die] == firstColor) {
                                    // Once a second die of the group face matches its color, the
                                    // result is twice the group face, plus twice the highest face
                                    // among dice of another color, plus 13. A pair of 5s in color
                                    // 0 with a 6 in color 1 gives 10 + 12 + 13 = 35.
                                    int matched = 0;
                                    int bestOther = 0;
                                    for (int k = 0; k < 5; ++k) {
                                        if (this.faces[k] == firstFace && this.colors[k] == firstColor && matched != 2) {
                                            ++matched;
                                        }
                                        else if (this.faces[k] > bestOther && this.colors[k] != firstColor) {
                                            bestOther = this.faces[k];
                                        }
                                    }
                                    return 2 * firstFace + 2 * bestOther + 3 + 10;
                                }
                            }
                            else {
                                firstColor = this.colors[die];
                            }
                        }
                        ++die;
                    }
                }
                // Two groups give twice each face plus 13 when each face's dice are one color and
                // the colors differ: pairs of 2 and 5 in colors 0 and 1 give 4 + 10 + 13 = 27. For
                // four of a kind both faces are equal, giving four times the face plus 13 when all
                // its dice share a color.
                if (groups == 2) {
                    int die = 0;
                    while (die < 5) {
                        if (this.faces[die] == firstFace) {
                            if (firstColor != -1) {
                                if (this.colors[die] != firstColor) {
                                    return 0;
                                }
                            }
                            else {
                                firstColor = this.colors[die];
                            }
                        }
                        else if (this.faces[die] == secondFace) {
                            if (secondColor != -1) {
                                if (this.colors[die] != secondColor) {
                                    return 0;
                                }
                            }
                            else {
                                secondColor = this.colors[die];
                            }
                        }
                        ++die;
                    }
                    if (firstColor != secondColor) {
                        return 2 * firstFace + 2 * secondFace + 3 + 10;
                    }
                }
                return 0;
            }
            case 14: {
                // Categories 14 to 17 return fixed values equal to the base scores scoreCategory
                // pays for them.
                return 30;
            }
            case 15: {
                return 40;
            }
            case 16: {
                return 75;
            }
            case 17: {
                return 50;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Replaces all holds with the hold pattern for the category; most hold methods read the
     * tallies, so countFaces should be current. Categories 15 and 16 only call the empty hooks
     * onSkip and onReset, and any other number leaves every die released.
     */
    public void selectCategory(int category) {
        this.clearHeld();
        switch (category) {
            case 7: {
                this.holdMostCommon();
                break;
            }
            case 8: {
                this.holdMostCommonAlt();
                break;
            }
            case 9: {
                this.holdSmallStraight();
                break;
            }
            case 10: {
                this.holdLargeStraight();
                break;
            }
            case 11: {
                this.holdPairs();
                break;
            }
            case 12: {
                this.holdHigh();
                break;
            }
            case 17: {
                this.holdHighest();
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                this.holdFace(category);
                break;
            }
            case 13: {
                this.holdBestGroup();
                break;
            }
            case 14: {
                this.holdByColor();
                break;
            }
            case 15: {
                this.onSkip();
                break;
            }
            case 16: {
                this.onReset();
                break;
            }
        }
    }

    /**
     * Holds every die showing the face, so three 4s all stay for category 4.
     */
    public void holdFace(int face) {
        int die = 0;
        while (die < 5) {
            if (this.faces[die] == face) {
                this.holdDie(die);
            }
            ++die;
        }
    }

    /**
     * Holds all dice of the most frequent face, with >= sending ties to the higher face: 2,2,5,5,1
     * holds both 5s.
     */
    public void holdMostCommon() {
        int best = 0;
        int bestFace = 0;
        int face = 0;
        while (face < 6) {
            if (this.faceCounts[face] >= best) {
                best = this.faceCounts[face];
                bestFace = face + 1;
            }
            ++face;
        }
        int die = 0;
        while (die < 5) {
            if (this.faces[die] == bestFace) {
                this.holdDie(die);
            }
            ++die;
        }
    }

    /**
     * Same selection and holds as holdMostCommon, reached through category 8.
     */
    public void holdMostCommonAlt() {
        int best = 0;
        int bestFace = 0;
        int face = 0;
        while (face < 6) {
            if (this.faceCounts[face] >= best) {
                best = this.faceCounts[face];
                bestFace = face + 1;
            }
            ++face;
        }
        int die = 0;
        while (die < 5) {
            if (this.faces[die] == bestFace) {
                this.holdDie(die);
            }
            ++die;
        }
    }

    /**
     * Holds all five dice for a full house, both pairs for two pairs, and for a lone triple the
     * triple plus the first other die by slot. A single pair, four or five of a kind, or no
     * repeats leaves nothing held.
     */
    public void holdPairs() {
        int pairs = 0;
        int firstPairFace = -1;
        int secondPairFace = -1;
        int threes = 0;
        int threeFace = -1;
        int i = 0;
        while (i < 6) {
            if (this.faceCounts[i] == 2) {
                ++pairs;
                if (firstPairFace == -1) {
                    firstPairFace = i + 1;
                }
                else {
                    secondPairFace = i + 1;
                }
            }
            if (this.faceCounts[i] == 3) {
                ++threes;
                threeFace = i + 1;
            }
            ++i;
        }
        if (pairs == 1 && threes == 1) {
            int j = 0;
            while (j < 5) {
                this.holdDie(j);
                ++j;
            }
        }
        else if (pairs == 2) {
            int k = 0;
            while (k < 5) {
                if (this.faces[k] == firstPairFace) {
                    this.holdDie(k);
                }
                if (this.faces[k] == secondPairFace) {
                    this.holdDie(k);
                }
                ++k;
            }
        }
        else {
            if (threes != 1) {
                return;
            }
            // extraHeld allows one die outside the triple: for 3,3,6,3,2 it holds slots 0 to 3 and
            // leaves the 2.
            int l = 0;
            int extraHeld = 0;
            while (l < 5) {
                if (this.faces[l] == threeFace) {
                    this.holdDie(l);
                }
                else if (extraHeld == 0) {
                    this.holdDie(l);
                    extraHeld = 1;
                }
                ++l;
            }
        }
    }

    /**
     * Checks a four-face run first, then three-face patterns in the same order as
     * scoreStraightAny, then two-face pairs. holdValue holds one die per face, so duplicates are
     * rerolled: 2,3,3,4,6 holds the 2, one 3 and the 4.
     */
    public void holdSmallStraight() {
        short start = 0;
        while (start < 3) {
            if (this.faceCounts[start] > 0 && this.faceCounts[start + 1] > 0 && this.faceCounts[start + 2] > 0 && this.faceCounts[start + 3] > 0) {
                // Adding one turns the index back into a face value.
                this.holdValue(start + 1);
                this.holdValue(start + 2);
                this.holdValue(start + 3);
                this.holdValue(start + 4);
                return;
            }
            ++start;
        }
        if (this.faceCounts[0] > 0 && this.faceCounts[1] > 0 && this.faceCounts[2] > 0) {
            this.holdValue(1);
            this.holdValue(2);
            this.holdValue(3);
            return;
        }
        if (this.faceCounts[0] > 0 && this.faceCounts[2] > 0 && this.faceCounts[3] > 0) {
            this.holdValue(1);
            this.holdValue(3);
            this.holdValue(4);
            return;
        }
        if (this.faceCounts[1] > 0 && this.faceCounts[2] > 0 && this.faceCounts[3] > 0) {
            this.holdValue(2);
            this.holdValue(3);
            this.holdValue(4);
            return;
        }
        if (this.faceCounts[1] > 0 && this.faceCounts[3] > 0 && this.faceCounts[4] > 0) {
            this.holdValue(2);
            this.holdValue(4);
            this.holdValue(5);
            return;
        }
        if (this.faceCounts[2] > 0 && this.faceCounts[3] > 0 && this.faceCounts[4] > 0) {
            this.holdValue(3);
            this.holdValue(4);
            this.holdValue(5);
            return;
        }
        if (this.faceCounts[2] > 0 && this.faceCounts[4] > 0 && this.faceCounts[5] > 0) {
            this.holdValue(3);
            this.holdValue(5);
            this.holdValue(6);
            return;
        }
        if (this.faceCounts[3] > 0 && this.faceCounts[4] > 0 && this.faceCounts[5] > 0) {
            this.holdValue(4);
            this.holdValue(5);
            this.holdValue(6);
            return;
        }
        // Two-face fallbacks start from the middle faces, with 3-4 first, and move outward, with
        // 5-6 last.
        if (this.faceCounts[2] > 0 && this.faceCounts[3] > 0) {
            this.holdValue(3);
            this.holdValue(4);
            return;
        }
        if (this.faceCounts[1] > 0 && this.faceCounts[2] > 0) {
            this.holdValue(2);
            this.holdValue(3);
            return;
        }
        if (this.faceCounts[1] > 0 && this.faceCounts[3] > 0) {
            this.holdValue(2);
            this.holdValue(4);
            return;
        }
        if (this.faceCounts[2] > 0 && this.faceCounts[4] > 0) {
            this.holdValue(3);
            this.holdValue(5);
            return;
        }
        if (this.faceCounts[3] > 0 && this.faceCounts[4] > 0) {
            this.holdValue(4);
            this.holdValue(5);
            return;
        }
        if (this.faceCounts[1] > 0 && this.faceCounts[4] > 0) {
            this.holdValue(2);
            this.holdValue(5);
            return;
        }
        if (this.faceCounts[0] > 0 && this.faceCounts[1] > 0) {
            this.holdValue(1);
            this.holdValue(2);
            return;
        }
        if (this.faceCounts[0] > 0 && this.faceCounts[2] > 0) {
            this.holdValue(1);
            this.holdValue(3);
            return;
        }
        if (this.faceCounts[0] > 0 && this.faceCounts[3] > 0) {
            this.holdValue(1);
            this.holdValue(4);
            return;
        }
        if (this.faceCounts[5] > 0 && this.faceCounts[2] > 0) {
            this.holdValue(3);
            this.holdValue(6);
            return;
        }
        if (this.faceCounts[5] > 0 && this.faceCounts[3] > 0) {
            this.holdValue(4);
            this.holdValue(6);
            return;
        }
        if (this.faceCounts[5] > 0 && this.faceCounts[4] > 0) {
            this.holdValue(5);
            this.holdValue(6);
        }
    }

    /**
     * Tries the runs 1-5 and 2-6 first. It then falls back to 2-3-4-5, to 1-2-3-4 when four of the
     * faces 1 to 5 include a 1, or to 2-3-4-5 when four of the faces 2 to 6 are present. holdValue
     * returns false for a face no die shows, so only the faces present are held.
     */
    public void holdLargeStraight() {
        int start = 0;
        while (true) {
            // The loop runs the five-face check for start 0 and 1, and the fallbacks run once
            // start reaches 2.
            if (start >= 2) {
                if (this.faceCounts[1] > 0 && this.faceCounts[2] > 0 && this.faceCounts[3] > 0 && this.faceCounts[4] > 0) {
                    this.holdValue(2);
                    this.holdValue(3);
                    this.holdValue(4);
                    this.holdValue(5);
                    return;
                }
                if ((this.faceCounts[0] > 0 && this.faceCounts[1] > 0 && this.faceCounts[2] > 0 && this.faceCounts[3] > 0) || (this.faceCounts[0] > 0 && this.faceCounts[1] > 0 && this.faceCounts[2] > 0 && this.faceCounts[4] > 0) || (this.faceCounts[0] > 0 && this.faceCounts[1] > 0 && this.faceCounts[3] > 0 && this.faceCounts[4] > 0) || (this.faceCounts[0] > 0 && this.faceCounts[2] > 0 && this.faceCounts[3] > 0 && this.faceCounts[4] > 0)) {
                    this.holdValue(1);
                    this.holdValue(2);
                    this.holdValue(3);
                    this.holdValue(4);
                    return;
                }
                if ((this.faceCounts[1] > 0 && this.faceCounts[2] > 0 && this.faceCounts[3] > 0 && this.faceCounts[5] > 0) || (this.faceCounts[1] > 0 && this.faceCounts[2] > 0 && this.faceCounts[4] > 0 && this.faceCounts[5] > 0) || (this.faceCounts[1] > 0 && this.faceCounts[3] > 0 && this.faceCounts[4] > 0 && this.faceCounts[5] > 0) || (this.faceCounts[2] > 0 && this.faceCounts[3] > 0 && this.faceCounts[4] > 0 && this.faceCounts[5] > 0)) {
                    this.holdValue(2);
                    this.holdValue(3);
                    this.holdValue(4);
                    this.holdValue(5);
                    return;
                }
                return;
            }
            if (this.faceCounts[start] > 0 && this.faceCounts[start + 1] > 0 && this.faceCounts[start + 2] > 0 && this.faceCounts[start + 3] > 0 && this.faceCounts[start + 4] > 0) {
                this.holdValue(start + 1);
                this.holdValue(start + 2);
                this.holdValue(start + 3);
                this.holdValue(start + 4);
                this.holdValue(start + 5);
                return;
            }
            ++start;
        }
    }

    /**
     * Same selection as holdMostCommon, reached through category 17.
     */
    public void holdHighest() {
        int best = 0;
        int bestFace = 0;
        int face = 0;
        while (face < 6) {
            if (this.faceCounts[face] >= best) {
                best = this.faceCounts[face];
                bestFace = face + 1;
            }
            ++face;
        }
        int die = 0;
        while (die < 5) {
            if (this.faces[die] == bestFace) {
                this.holdDie(die);
            }
            ++die;
        }
    }

    /**
     * Keeps dice showing 4, 5 or 6 and rerolls the rest.
     */
    public void holdHigh() {
        int die = 0;
        while (die < 5) {
            if (this.faces[die] > 3) {
                this.holdDie(die);
            }
            ++die;
        }
    }

    /**
     * Finds up to two groups as potentialScore does for category 13, except that four or more of a
     * face fills both slots. It keeps only groups with at least two dice in a matching color and
     * holds those dice. With no usable group nothing is held.
     */
    public void holdBestGroup() {
        int groups = 0;
        int firstFace = 0;
        int firstColor = -1;
        int secondFace = 0;
        int secondColor = -1;
        int hasThree = 0;
        for (int i = 0; i < 6; ++i) {
            if (this.faceCounts[i] == 2) {
                ++groups;
                if (groups == 1) {
                    firstFace = i + 1;
                }
                else {
                    secondFace = i + 1;
                }
            }
            if (this.faceCounts[i] == 3) {
                hasThree = 1;
                ++groups;
                if (groups == 1) {
                    firstFace = i + 1;
                }
                else {
                    secondFace = i + 1;
                }
            }
            if (this.faceCounts[i] > 3) {
                ++groups;
                ++groups;
                firstFace = (secondFace = i + 1);
            }
        }
        int firstCount = 0;
        int secondCount = 0;
        int extraColor = -1;
        // Counts, per group face, the dice in the first color seen. When a triple exists, a die in
        // another color becomes extraColor and later dice in that color also count, so a triple
        // colored 0,1,1 counts 2.
        for (int j = 0; j < 5; ++j) {
            if (this.faces[j] == firstFace) {
                if (firstColor != -1) {
                    if (this.colors[j] != firstColor && this.colors[j] != extraColor) {
                        if (hasThree != 0) {
                            extraColor = this.colors[j];
                        }
                    }
                    else {
                        ++firstCount;
                    }
                }
                else {
                    firstColor = this.colors[j];
                    ++firstCount;
                }
            }
            if (this.faces[j] == secondFace) {
                if (secondColor != -1) {
                    if (this.colors[j] != secondColor && this.colors[j] != extraColor) {
                        if (hasThree != 0) {
                            extraColor = this.colors[j];
                        }
                    }
                    else {
                        ++secondCount;
                    }
                }
                else {
                    secondColor = this.colors[j];
                    ++secondCount;
                }
            }
        }
        // A lone group with fewer than two counted dice is dropped.
        if (groups == 1 && firstCount <= 1) {
            if (groups == 2) {
                int pending = secondCount;
                firstColor = secondColor;
                firstFace = secondFace;
                secondCount = 0;
                secondColor = -2;
                secondFace = 0;
                if (pending <= 1) {
                    --groups;
                }
            }
            --groups;
        }
        // A second group with fewer than two counted dice is dropped.
        if (groups == 2 && secondCount <= 1) {
            --groups;
        }
        // When both groups share one color only the higher face is kept. With no group at all,
        // both colors are -1, so groups drops below zero and nothing is held.
        if (firstColor == secondColor) {
            if (firstFace >= secondFace) {
                --groups;
            }
            else {
                firstFace = secondFace;
                firstColor = secondColor;
                --groups;
            }
        }
        // One group: holds its dice that are in firstColor, then the highest die of another color.
        // Strict > keeps the first slot among equal faces, and slot 0 is held if every die shares
        // firstColor.
        if (groups == 1) {
            for (int k = 0; k < 5; ++k) {
                int counter = 0;
                if (this.faces[k] == firstFace && this.colors[k] == firstColor) {
                    this.holdDie(k);
                    short heldCount = (short)(counter + 1);
                }
            }
            // Also hold the highest die of a different color
            int maxFace = 0;
            int maxIndex = 0;
            for (int l = 0; l < 5; ++l) {
                if (this.faces[l] > maxFace && this.colors[l] != firstColor) {
                    maxFace = this.faces[l];
                    maxIndex = l;
                }
            }
            this.holdDie(maxIndex);
        }
        // Two groups: holds the four dice only when exactly four match their group's color and the
        // two colors differ; otherwise nothing is held.
        if (groups == 2) {
            short matched = 0;
            for (int m = 0; m < 5; ++m) {
                if (this.faces[m] == firstFace) {
                    if (firstColor != -1) {
                        if (this.colors[m] == firstColor) {
                            ++matched;
                        }
                    }
                    else {
                        firstColor = this.colors[m];
                        ++matched;
                    }
                }
                else if (this.faces[m] == secondFace) {
                    if (secondColor != -1) {
                        if (this.colors[m] == secondColor) {
                            ++matched;
                        }
                    }
                    else {
                        secondColor = this.colors[m];
                        ++matched;
                    }
                }
            }
            if (firstColor != secondColor && matched == 4) {
                for (int m = 0; m < 5; ++m) {
                    if ((this.faces[m] == firstFace && this.colors[m] == firstColor) || (this.faces[m] == secondFace && this.colors[m] == secondColor)) {
                        this.holdDie(m);
                    }
                }
                return;
            }
        }
    }

    /**
     * Holds every die of the most common color, with >= sending ties to the higher color index;
     * because best starts at 0, bestColor is never left at -1.
     */
    public void holdByColor() {
        int best = 0;
        int bestColor = -1;
        for (int i = 0; i < 3; ++i) {
            if (this.colorCounts[i] >= best) {
                best = this.colorCounts[i];
                bestColor = i;
            }
        }
        for (int j = 0; j < 5; ++j) {
            if (this.colors[j] == bestColor) {
                this.holdDie(j);
            }
        }
    }

    public void onSkip() {
    }

    public void onReset() {
    }

    /**
     * Coarse score per category. Faces 1 to 6 give the dice total only for the face mostCommonFace
     * picks; 7, 8 and 12 give the total; 13 gives the total plus 10; 17 gives 0; the rest give
     * fixed values.
     */
    public int scoreEstimate(int category) {
        switch (category) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                if (category == this.mostCommonFace()) {
                    return this.sumDice();
                }
                return 0;
            }
            case 7:
            case 8:
            case 12: {
                return this.sumDice();
            }
            case 9: {
                return 30;
            }
            case 10: {
                return 40;
            }
            case 11: {
                return 25;
            }
            case 17: {
                return 0;
            }
            case 13: {
                return this.sumDice() + 10;
            }
            case 14: {
                return 30;
            }
            case 15: {
                return 40;
            }
            case 16: {
                return 75;
            }
            default: {
                return 0;
            }
        }
    }

    public int faceAt(int die) {
        return this.faces[die];
    }

    public int colorAt(int die) {
        return this.colors[die];
    }

    /**
     * Steps the face up by one and wraps 6 back to 1, since (6 + 1) % 7 is 0; the tallies are not
     * updated.
     */
    public void cycleFace(int die) {
        int face;
        if ((face = (this.faces[die] + 1) % 7) == 0) {
            face = 1;
        }
        this.faces[die] = face;
    }

    /**
     * Steps the color through 0, 1, 2 and back to 0; colorCounts is not updated.
     */
    public void cycleColor(int die) {
        this.colors[die] = (this.colors[die] + 1) % 3;
    }

    public boolean isHeld(int die) {
        return this.held[die];
    }

    public void holdDie(int die) {
        this.held[die] = true;
    }

    /**
     * Holds the first die showing the value, even one already held, and reports whether any die
     * showed it; each call holds at most one die.
     */
    public boolean holdValue(int value) {
        for (int i = 0; i < 5; ++i) {
            if (this.faces[i] == value) {
                this.holdDie(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Undoes holdDie for one die, so the next rollDice rerolls it.
     */
    public void releaseDie(int die) {
        this.held[die] = false;
    }

    /**
     * Writes each die's face and color as bytes and its hold flag as a boolean, then the mode
     * byte. Mode 1 adds all 18 sequence entries, the player count, index, and one cursor byte per
     * player. writeByte keeps only the low 8 bits, so values must stay within -128..127 to come
     * back intact.
     */
    public void save(final DataOutputStream dataOutputStream) throws IOException {
        int die = 0;
        while (die < 5) {
            dataOutputStream.writeByte(this.faces[die]);
            dataOutputStream.writeByte(this.colors[die]);
            dataOutputStream.writeBoolean(this.held[die]);
            ++die;
        }
        dataOutputStream.writeByte(this.mode);
        if (this.mode == 1) {
            int roll = 0;
            while (roll < 18) {
                dataOutputStream.writeByte(this.rollSequence[roll]);
                ++roll;
            }
            // The count comes before the cursors so that load knows how many cursor bytes follow.
            dataOutputStream.writeByte(this.count);
            dataOutputStream.writeByte(this.index);
            int player = 0;
            while (player < this.count) {
                dataOutputStream.writeByte(this.cursors[player]);
                ++player;
            }
        }
    }

    /**
     * Reads the fields in exactly the order save writes them. Cursors are filled in place, so in
     * mode 1 the array must already hold at least count entries, for example from setup. The
     * tallies are not rebuilt, so countFaces must run before scoring a loaded game.
     */
    public void load(final DataInputStream dataInputStream) throws IOException {
        int die = 0;
        while (die < 5) {
            this.faces[die] = dataInputStream.readByte();
            this.colors[die] = dataInputStream.readByte();
            this.held[die] = dataInputStream.readBoolean();
            ++die;
        }
        // The stored mode decides whether the mode-1 block follows, which keeps the read in step
        // with what save wrote.
        this.mode = dataInputStream.readByte();
        if (this.mode == 1) {
            int roll = 0;
            while (roll < 18) {
                this.rollSequence[roll] = dataInputStream.readByte();
                ++roll;
            }
            this.count = dataInputStream.readByte();
            this.index = dataInputStream.readByte();
            int player = 0;
            while (player < this.count) {
                this.cursors[player] = dataInputStream.readByte();
                ++player;
            }
        }
    }
}
