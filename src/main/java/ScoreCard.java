/*
 * One player's 17 scores, where category id n lives in scores[n - 1] and -1 means unfilled. The
 * card derives the upper bonus and the total from them and serializes each score as a short.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ScoreCard
{
    public int categoryCount = 0;
    public int[] scores;

    public ScoreCard()
    {
    }

    /**
     * All 17 slots start at -1, unfilled.
     */
    public ScoreCard(int categoryCount)
    {
        this.categoryCount = 17;
        this.scores = new int[this.categoryCount];

        for (int i = 0; i < this.categoryCount; ++i)
        {
            this.scores[i] = -1;
        }
    }

    /**
     * Gives 35 once categories 1 to 6 are all filled and sum to at least 63, as 3 + 6 + 9 + 12 +
     * 15 + 18 does; any open one gives 0.
     */
    public int getUpperBonus()
    {
        short upperSum = 0;

        for (int i = 0; i < 6; ++i)
        {
            if (this.scores[i] < 0)
            {
                return 0;
            }

            upperSum = (short)(upperSum + this.scores[i]);
        }

        if (upperSum >= 63)
        {
            return 35;
        }

        return 0;
    }

    /**
     * Unfilled slots count as 0.
     */
    public int getTotal()
    {
        int total = 0;

        for (int i = 0; i < this.categoryCount; ++i)
        {
            total += this.scores[i] < 0 ? 0 : this.scores[i];
        }

        return total + this.getUpperBonus();
    }

    /**
     * Modes 0 and 1 need categories 1 to 12 and 17 filled; other modes need all 17.
     */
    public boolean isComplete(int gameMode)
    {
        int limit = this.categoryCount;

        if (gameMode == 0 || gameMode == 1)
        {
            limit = 12;
        }

        for (int i = 0; i < limit; ++i)
        {
            if (this.scores[i] < 0)
            {
                return false;
            }
        }

        if ((gameMode == 0 || gameMode == 1) && this.scores[16] < 0)
        {
            return false;
        }

        return true;
    }

    public int countFilled()
    {
        int count = 0;

        for (int i = 0; i < this.categoryCount; ++i)
        {
            if (this.scores[i] >= 0)
            {
                ++count;
            }
        }

        return count;
    }

    /**
     * Writes one short per slot, so read needs an array of the same length; -1 survives the round
     * trip.
     */
    public void write(DataOutputStream out) throws IOException
    {
        for (int i = 0; i < this.scores.length; ++i)
        {
            out.writeShort(this.scores[i]);
        }
    }

    public void read(DataInputStream in) throws IOException
    {
        for (int i = 0; i < this.scores.length; ++i)
        {
            this.scores[i] = in.readShort();
        }
    }

    /**
     * categoryId runs from 1 to 17; any other value throws ArrayIndexOutOfBoundsException.
     */
    public boolean isFilled(int categoryId)
    {
        return this.scores[categoryId - 1] >= 0;
    }

    public int getScore(int categoryId)
    {
        return this.scores[categoryId - 1];
    }

    public void setScore(int categoryId, int score)
    {
        this.scores[categoryId - 1] = score;
    }
}
