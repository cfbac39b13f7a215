/*
 * Holds one game's settings and turn state and fronts the DiceGame for the screens: rolling,
 * toggling held dice, writing scores into the current player's ScoreCard, and ranking categories.
 * updateCategoryScores fills 17 CategoryResults from the dice after countFaces, and pickBestScores
 * and getSortedScores rank them against the current player's unfilled categories. saveState and
 * loadState use the same field order, followed by the dice and then each player's Record, and
 * loadState reads the record store named by recordId. setup must run before play so the chooser
 * and dice know the game, the player count and the mode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GameState
{
    public int playerCount;
    public int computerCount;
    public int aiLevel;
    public boolean hasSavedGame;
    public int diceMode;
    /**
     * Name of the record store, 100 or 101 as a string, that loadState reads.
     */
    public int recordId;
    public boolean computerTurn = false;
    /**
     * Set to 1 by the constructor, 2 by roll and 5 by recordScore.
     */
    public int phase;
    public int turnCount;
    public DiceGame dice;
    public MoveChooser chooser;
    public boolean gameOver;
    public int aiCategory;
    public boolean waitingForRoll;
    public boolean rollInProgress;
    /**
     * Index i holds category i + 1; after pickBestScores, bestScores entries point into this
     * array, so a later refresh changes them too.
     */
    public CategoryResult[] categoryScores;
    public CategoryResult[] bestScores;
    public Record[] players;
    public Record currentPlayer;

    /**
     * recordFlag picks store 101 over 100.
     */
    public GameState(boolean recordFlag, int playerCount, int computerCount, int aiLevel, int diceMode, boolean hasSavedGame)
    {
        this.recordId = recordFlag ? 101 : 100;
        this.playerCount = playerCount;
        this.computerCount = computerCount;
        this.aiLevel = aiLevel;
        this.diceMode = diceMode;
        this.hasSavedGame = hasSavedGame;
        this.phase = 0;
        this.turnCount = 0;
        this.chooser = new MoveChooser();
        this.gameOver = false;
        this.aiCategory = 0;
        this.waitingForRoll = false;
        this.rollInProgress = false;
        this.dice = new DiceGame();
        this.gameOver = false;
        this.phase = 1;
    }

    /**
     * Allocates the 17 results once and refreshes them in place; the expected score truncates, so
     * a potential of 25 at 40 percent gives 10.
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
            this.categoryScores[i - 1].expectedScore = (this.dice.potentialScore(i) * this.categoryScores[i - 1].percentChance) / 100;
        }
    }

    /**
     * Keeps four candidates in bestScores[0..3]: each unfilled category replaces the lowest slot
     * when its expected score is strictly higher. Slots start as defaults with expected score 0,
     * so a category expected to score 0 never enters, and entries 4 to 16 stay defaults.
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
            if (!this.currentPlayer.getData().isFilled(i + 1))
            {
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
                    this.bestScores[lowIndex] = this.categoryScores[i];
                }
            }
        }

        // Selection sort of the four slots, highest expected score first.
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
     * Builds a new array each call; filled categories score 0, and unfilled ones get only their
     * dice score, leaving chance and expected score at 0.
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

        // Selection sort by diceCount, highest first; swaps can reorder equal scores.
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

    public int getJokerScore(int category)
    {
        return this.dice.scoreEstimate(category);
    }

    public void roll()
    {
        // Counts the rolls of this turn, 0 to 3; ScoreScreen sets it back to 0 at each new turn.
        ++this.turnCount;
        // The dice roll is given the current player's index.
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

    /**
     * index is a 1-based category id, since ScoreCard.setScore subtracts one.
     */
    public void recordScore(int index, int score)
    {
        this.currentPlayer.getData().setScore(index, score);
        this.phase = 5;
    }

    /**
     * Returns the highest face showing whose upper category, with the same id, is still open, or
     * else 0: dice 2, 2, 5, 5, 6 with category 6 filled give 5. faceAt must return 1 to 6.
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

    public void countFaces()
    {
        this.dice.countFaces();
    }

    /**
     * Links the chooser to this game and sizes the dice for the player count and mode.
     */
    public void setup()
    {
        this.chooser.setGame(this);
        this.dice.setup(this.playerCount, this.diceMode);
    }

    public boolean isGameOver()
    {
        return this.gameOver;
    }

    public DiceGame getDice()
    {
        return this.dice;
    }

    public int getAiLevel()
    {
        return this.aiLevel;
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

    public int getMostCommonFace()
    {
        return this.dice.mostCommonFace();
    }

    public int getDiceFaceCount(int face)
    {
        return this.dice.countOfFace(face);
    }

    public boolean isComputerTurn()
    {
        return this.computerTurn;
    }

    public int getAiCategory()
    {
        return this.aiCategory;
    }

    public int getDiceMode()
    {
        return this.diceMode;
    }

    public void cycleDieFace(int index)
    {
        this.dice.cycleFace(index);
    }

    public void cycleDieColor(int index)
    {
        this.dice.cycleColor(index);
    }

    public void holdForCategory(int category)
    {
        this.dice.selectCategory(category);
    }

    /**
     * Writes fields in the order loadState reads them, each numeric field as one byte, then the
     * dice, then each player's record. An exception leaves whatever was already written in the
     * returned stream.
     */
    public final ByteArrayOutputStream saveState()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(Yahtzee2.cheatsUsed);
            dos.writeByte(this.phase);
            dos.writeByte(this.diceMode);
            dos.writeByte(this.playerCount);
            dos.writeByte(this.computerCount);
            dos.writeByte(this.aiLevel);
            dos.writeBoolean(this.computerTurn);
            dos.writeByte(this.turnCount);
            dos.writeBoolean(this.gameOver);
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
            // Reads the latest record; when nothing is stored, data stays null and the state is
            // left as it was.
            byte[] data = GameMidlet.accessRecordStore((byte)1, Integer.toString(this.recordId), null);

            if (data != null)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                boolean cheats = dis.readBoolean();

                // A stored cheat mark can only set cheatsUsed, never clear it when it is already
                // set.
                if (!Yahtzee2.cheatsUsed)
                {
                    Yahtzee2.cheatsUsed = cheats;
                }

                this.phase = dis.readByte();
                this.diceMode = dis.readByte();
                this.playerCount = dis.readByte();
                this.computerCount = dis.readByte();
                this.aiLevel = dis.readByte();
                this.computerTurn = dis.readBoolean();
                this.turnCount = dis.readByte();
                this.gameOver = dis.readBoolean();

                // currentPlayer is set only when this stored index matches a loaded player.
                byte currentIndex = dis.readByte();
                // DiceGame.load fills cursors in place, so they are sized for the loaded players.
                this.dice.setup(this.playerCount, this.diceMode);
                this.dice.load(dis);
                // Players are rebuilt with the loaded dice mode and their index before their data
                // is read.
                this.players = new Record[this.playerCount];

                for (int i = 0; i < this.playerCount; ++i)
                {
                    this.players[i] = new Record(this.diceMode, i);
                    this.players[i].readFrom(dis);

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
            // Only these fields return to defaults; players, dice and currentPlayer keep whatever
            // was loaded before the failure.
            this.computerCount = 0;
            this.aiLevel = 0;
            this.diceMode = 0;
            this.hasSavedGame = false;
            this.phase = 1;
            this.turnCount = 0;
        }
    }
}
