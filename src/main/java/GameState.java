import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GameState
{
    public int playerCount;
    public int rounds;
    public int gameMode;
    public boolean humanPlayer;
    public int aiLevel;
    public int recordId;
    public boolean hintsOn = false;
    public int phase;
    public int turnCount;
    public DiceGame dice;
    public MoveChooser history;
    public boolean gameOver;
    public int undoCount;
    public boolean waitingForRoll;
    public boolean rollInProgress;
    public CategoryResult[] categoryScores;
    public CategoryResult[] bestScores;
    public Record[] players;
    public Record currentPlayer;

    /**
     * Record key is the string form of 101 or 100, so the flag picks which of two stored slots
     * loadState reads.
     */
    public GameState(boolean recordFlag, int playerCount, int rounds, int gameMode, int aiLevel, boolean humanPlayer)
    {
        this.recordId = recordFlag ? 101 : 100;
        this.playerCount = playerCount;
        this.rounds = rounds;
        this.gameMode = gameMode;
        this.aiLevel = aiLevel;
        this.humanPlayer = humanPlayer;
        this.phase = 0;
        this.turnCount = 0;
        this.history = new MoveChooser();
        this.gameOver = false;
        this.undoCount = 0;
        this.waitingForRoll = false;
        this.rollInProgress = false;
        this.dice = new DiceGame();
        this.gameOver = false;
        // Phase is set to 0 above and then to 1 here, so a new game always starts in phase 1.
        this.phase = 1;
    }

    /**
     * Fills one CategoryResult per category 1..17, reusing the array once built. Entry i-1 holds
     * category i.
     */
    public void updateCategoryScores()
    {
        int count = 17;

        if (this.categoryScores == null)
        {
            this.categoryScores = new CategoryResult[count];

            for (int i = 0; i < this.categoryScores.length; ++i)
            {
                this.categoryScores[i] = new CategoryResult();
            }
        }

        this.dice.countFaces();

        for (int i = 1; i <= count; ++i)
        {
            this.categoryScores[i - 1].categoryId = i;
            this.categoryScores[i - 1].diceCount = this.dice.scoreCategory(i);
            this.categoryScores[i - 1].percentChance = this.dice.expectedScore(i);
            // Integer percent scaling truncates, e.g. a potential of 25 at 30 percent gives
            // 750/100 = 7.
            this.categoryScores[i - 1].expectedScore = (this.dice.potentialScore(i) * this.categoryScores[i - 1].percentChance) / 100;
        }
    }

    /**
     * Keeps the four open categories with the highest expectedScore, sorted high to low. Only
     * slots 0..3 are ever filled; slots 4..16 stay default entries with categoryId 17 and zero
     * scores.
     */
    public CategoryResult[] pickBestScores()
    {
        int count = 17;
        CategoryResult worst = new CategoryResult();
        this.bestScores = new CategoryResult[count];

        for (int i = 0; i < this.bestScores.length; ++i)
        {
            this.bestScores[i] = new CategoryResult();
        }

        this.updateCategoryScores();

        for (int i = 0; i < count; ++i)
        {
            // Category ids are 1-based, so index i checks category i+1.
            if (!this.currentPlayer.getData().isFilled(i + 1))
            {
                // Finds the lowest of the four kept slots and replaces it only if this category
                // beats it strictly, so ties keep the earlier entry.
                int lowIndex = 0;
                worst = this.bestScores[0];

                for (int j = 1; j < 4; ++j)
                {
                    if (bestScores[j].expectedScore < worst.expectedScore)
                    {
                        worst = this.bestScores[j];
                        lowIndex = j;
                    }
                }

                if (this.categoryScores[i].expectedScore > this.bestScores[lowIndex].expectedScore)
                {
                    // Stores a reference into categoryScores, not a copy, so a later
                    // updateCategoryScores changes these entries too.
                    this.bestScores[lowIndex] = this.categoryScores[i];
                }
            }
        }

        // Selection sort over the four kept slots, highest expectedScore first.
        for (int i = 0; i < 4; ++i)
        {
            int best = i;

            for (int j = i + 1; j < 4; ++j)
            {
                if (bestScores[j].expectedScore > bestScores[best].expectedScore)
                {
                    best = j;
                }
            }

            if (best != i)
            {
                CategoryResult temp = this.bestScores[i];
                this.bestScores[i] = this.bestScores[best];
                this.bestScores[best] = temp;
            }
        }

        return this.bestScores;
    }

    /**
     * Rebuilds all 17 entries each call and sorts them by diceCount, highest first. Filled
     * categories get diceCount 0, so they sink to the end.
     */
    public CategoryResult[] getSortedScores()
    {
        int count = 17;
        this.categoryScores = new CategoryResult[count];

        for (int i = 0; i < this.categoryScores.length; ++i)
        {
            this.categoryScores[i] = new CategoryResult();
        }

        this.dice.countFaces();

        for (int i = 1; i <= count; ++i)
        {
            if (!this.currentPlayer.getData().isFilled(i))
            {
                // Open categories leave percentChance and expectedScore at 0 because the array is
                // freshly built.
                this.categoryScores[i - 1].categoryId = i;
                this.categoryScores[i - 1].diceCount = this.dice.scoreCategory(i);
            }
            else
            {
                this.categoryScores[i - 1].categoryId = i;
                this.categoryScores[i - 1].diceCount = 0;
                this.categoryScores[i - 1].percentChance = 0;
                this.categoryScores[i - 1].expectedScore = 0;
            }
        }

        CategoryResult temp = new CategoryResult();

        for (int i = 0; i < count; ++i)
        {
            int best = i;

            for (int j = i + 1; j < count; ++j)
            {
                if (categoryScores[j].diceCount > categoryScores[best].diceCount)
                {
                    best = j;
                }
            }

            if (best != i)
            {
                temp = this.categoryScores[i];
                this.categoryScores[i] = this.categoryScores[best];
                this.categoryScores[best] = temp;
            }
        }

        return this.categoryScores;
    }

    public int getDieValue(int index)
    {
        return this.dice.scoreEstimate(index);
    }

    public void roll()
    {
        // Counts every roll, and saveState writes it as one byte, so values above 127 come back
        // negative.
        ++this.turnCount;
        this.dice.rollDice(this.currentPlayer.getIndex());
        this.phase = 2;
    }

    public void toggleDieHeld(int index)
    {
        if (this.dice.isHeld(index))
        {
            this.dice.releaseDie(index);
        }
        else 
        {
            this.dice.holdDie(index);
        }
    }

    public void recordScore(int index, int score)
    {
        this.currentPlayer.getData().setScore(index, score);
        this.phase = 5;
    }

    /**
     * Returns the highest face shown on the five dice whose category (face value as id) is still
     * open, or 0 if none is. Faces must be 1..6 or the counts index goes out of range.
     */
    public int getBestOfAKind()
    {
        int[] counts = new int[6];
        int index = 0;

        for (int i = 0; i < 5; ++i)
        {
            counts[this.dice.faceAt(i) - 1]++;
        }

        for (int i = 5; i >= 0; --i)
        {
            if (counts[i] <= 0 || this.getCurrentPlayer().getData().isFilled(i + 1))
            {
                continue;
            }

            return i + 1;
        }

        return 0;
    }

    public void resetDice()
    {
        this.dice.countFaces();
    }

    public void saveGame()
    {
        this.history.setGame(this);
        this.dice.setup(this.playerCount, this.aiLevel);
    }

    public boolean isGameOver()
    {
        return this.gameOver;
    }

    public DiceGame getDice()
    {
        return this.dice;
    }

    public int getGameMode()
    {
        return this.gameMode;
    }

    public ScoreCard getCurrentScoreCard()
    {
        return this.currentPlayer.getData();
    }

    public ScoreCard getPlayerScoreCard(int index)
    {
        return this.players[index].getData();
    }

    public Record getCurrentPlayer()
    {
        return this.currentPlayer;
    }

    public int getTurnCount()
    {
        return this.turnCount;
    }

    public int getRollCount()
    {
        return this.dice.mostCommonFace();
    }

    public int getDiceFaceCount(int face)
    {
        return this.dice.countOfFace(face);
    }

    public boolean isComputerTurn()
    {
        return this.hintsOn;
    }

    public int getUndoCount()
    {
        return this.undoCount;
    }

    public int getAiLevel()
    {
        return this.aiLevel;
    }

    public void lockDie(int index)
    {
        this.dice.cycleFace(index);
    }

    public void unlockDie(int index)
    {
        this.dice.cycleColor(index);
    }

    public void setDiceFaces(int diceCount)
    {
        this.dice.selectCategory(diceCount);
    }

    /**
     * Writes fields in a fixed order that loadState reads back in the same order; any change must
     * be made to both. Write errors are swallowed, so a partial stream may be returned.
     */
    public final ByteArrayOutputStream saveState()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(Yahtzee2.cheatsUsed);
            dos.writeByte(this.phase);
            dos.writeByte(this.aiLevel);
            dos.writeByte(this.playerCount);
            dos.writeByte(this.rounds);
            dos.writeByte(this.gameMode);
            dos.writeBoolean(this.hintsOn);
            dos.writeByte(this.turnCount);
            dos.writeBoolean(this.gameOver);
            // Only the current player's value is stored; loadState matches it against the loop
            // index to pick currentPlayer again.
            dos.writeByte(this.currentPlayer.getIndex());
            this.dice.save(dos);

            for (int i = 0; i < this.playerCount; ++i)
            {
                this.players[i].writeTo(dos);
            }

            dos.close();
            baos.close();
        }
        catch (Exception e)
        {
            // Ignore write errors
        }

        return baos;
    }

    public final void loadState()
    {
        try
        {
            // Operation 1 reads the newest record in the store named by recordId.
            byte[] data = GameMidlet.accessRecordStore((byte)1, Integer.toString(this.recordId), null);

            if (data != null)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                boolean music = dis.readBoolean();

                // A stored music setting can only switch music on, never off, when it is already
                // on.
                if (!Yahtzee2.cheatsUsed)
                {
                    Yahtzee2.cheatsUsed = music;
                }

                this.phase = dis.readByte();
                this.aiLevel = dis.readByte();
                this.playerCount = dis.readByte();
                this.rounds = dis.readByte();
                this.gameMode = dis.readByte();
                this.hintsOn = dis.readBoolean();
                this.turnCount = dis.readByte();
                this.gameOver = dis.readBoolean();

                byte currentIndex = dis.readByte();
                // DiceGame.load fills cursors in place, so they are sized for the loaded players.
                this.dice.setup(this.playerCount, this.aiLevel);
                this.dice.load(dis);
                // The players array is rebuilt with the loaded count, so playerCount must match
                // what was saved.
                this.players = new Record[this.playerCount];

                for (int i = 0; i < this.playerCount; ++i)
                {
                    this.players[i] = new Record(this.aiLevel, i);
                    this.players[i].readFrom(dis);

                    // If no index matches, currentPlayer keeps its earlier value.
                    if (currentIndex == i)
                    {
                        this.currentPlayer = this.players[i];
                    }
                }

                bais.close();
                dis.close();
            }
        }
        catch (Exception e)
        {
            // Fall back to defaults when the saved data cannot be read
            this.playerCount = 1;
            this.rounds = 0;
            this.gameMode = 0;
            this.aiLevel = 0;
            this.humanPlayer = false;
            this.phase = 1;
            this.turnCount = 0;
        }
    }
}
