/*
 * Runs one game of dice rounds on a 128-by-160 canvas. It loads language strings and sprites, then
 * moves through a numbered state machine in setState. It animates a cup sweeping across the dice
 * and paints either the roll-and-hold board or a full score card. The constructor and onFocusChanged(true)
 * must run first; onFocusChanged(true) ends by entering state 1, and onFocusChanged(false) releases everything, so
 * nothing may be called after it. onFrameTick drives the timers on every tick (message rotation, hint
 * blinking, computer turns, roll animation), while onKeyPressed and onKeyReleased turn keys into
 * hold toggles, cursor moves and state changes. The categoryStates, hintFlags and holdStates
 * arrays are shared by painting, hints, scoring and input, so each change to them shows on the
 * next repaint.
 */
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ScoreScreen extends GameCanvas {
    // Pip position indices for each die face (1 to 6)
    public static final int[][] DIE_PIPS = {{3}, {2, 4}, {2, 4, 3}, {6, 0, 4, 2}, {6, 3, 4, 2, 0}, {6, 0, 4, 2, 1, 5}};
    /**
     * Indexed by pip position 0 to 6, not by face, to pick the pip sprite frame. For example,
     * position 3, which DIE_PIPS uses alone for a face of one, is drawn with frame 1.
     */
    public static final int[] PIP_FRAMES = {0, 1, 2, 1, 0, 1, 2};
    /**
     * Shared game model that every state reads and writes. onFocusChanged(false) sets it to null, so the
     * screen cannot be used after that call.
     */
    public GameState game;
    public boolean selectingDie = false;
    public int selectedDie = 0;
    public boolean selectingCategory = false;
    public int selectedCategory = 0;
    /**
     * Highest potential score found in the latest updateHints scan. Another open category with the
     * same score adds itself to hintFlags instead of replacing the earlier ones.
     */
    public int bestHintScore = 0;
    /**
     * Set when updateHints finds an open category worth more than zero, or when a joker forces a
     * category. startRoll and commitScore clear it. It decides whether the cursor jumps to
     * bestCategory or to the computer player's suggestion.
     */
    public boolean hintActive = false;
    /**
     * Phase used by toggleBlink: true writes 2 into the flagged categories and false writes 0, and
     * the value flips on every call.
     */
    public boolean blinkOn;
    /**
     * This, jokerActive and freeChoice are recomputed together by checkJoker after every roll or
     * die change. commitScore resets all three.
     */
    public boolean yahtzeeBonus = false;
    public boolean jokerActive = false;
    /**
     * Cleared by checkJoker when the joker category is still open and must be used. Cursor moves
     * across the grid and the card then stop working, and hints point only at that category.
     */
    public boolean freeChoice = true;   // allow free cursor movement between sections
    public Object[] holdButtonFrames;
    public Object[] holdButtonSelectedFrames;
    public Object[] cursorFrames;
    public Object[] bonusSlotFrames;
    public Object[] categoryBoxFrames;
    public Object[] pipFrames;
    public Object[] dieFrames;
    public Object[] diePipFrames;
    public Object[] thirdDiePipFrames;
    public Object[] secondDieFrames;
    public Object[] secondDiePipFrames;
    public Object[] thirdDieFrames;
    public Object[] cupFrames;
    public Object[] rollingDieFrames;
    public Object[] landedDieFrames;
    public Object[] lowerIconFrames;
    public Object[] extraLabelFrames;
    public Object[] scoredExtraLabelFrames;
    public Object[] scoredFont;
    public Object[] titleFont;
    public Object[] lowerLabelFrames;
    public Object[] scoredLowerLabelFrames;
    public Object[] upperLabelFrames;
    public Object[] scoredUpperLabelFrames;
    public Object[] cardBackground;
    /**
     * 1 sets up or resumes a game, 2 rolls, 3 lets the player hold dice or pick a category, 4
     * records the score and moves to the next player, 5 shows the final results text, 6 shows the
     * score card, 7 saves and leaves, 8 leaves for the high scores, 9 saves after a dialog.
     */
    public int state = 0;   // current screen state
    /**
     * setState stores the outgoing state here before switching. State 7 saves this value, so a
     * resumed game reopens the state that was active before leaving.
     */
    public int previousState = 0;
    // 0 = empty, 1 = scored, 2 = hinted, -1 = not available in this game mode
    public int[] categoryStates = new int[17];
    /**
     * -1 means not flagged. 1 marks one of the best-scoring open categories, and only flagged
     * entries are flipped by toggleBlink.
     */
    public int[] hintFlags = new int[17];
    /**
     * One-based category number, where 0 means none. The repeated expression hintCategory > 0 ?
     * hintCategory - 1 : hintCategory turns it into a zero-based index that falls back to 0.
     */
    public int hintCategory = 0;
    public int bestCategory = 0;
    /**
     * Cursor map of the board's category area, holding zero-based category indices. The last row
     * repeats 16 in columns 4 and 5, so both cells select the same category, and only column 5
     * draws the bonus slot.
     */
    public static final int[][] CATEGORY_GRID = {{0, 1, 2, 3, 4, 5}, {6, 7, 8, 9, 10, 11}, {12, 13, 14, 15, 16, 16}};
    public int gridColumn = 0;
    public int gridRow = 0;
    /**
     * One entry per die, 0 for free and 1 for held, mirroring game.getDice().held. Each value is
     * also used directly as the frame index for the die box and the hold button.
     */
    public int[] holdStates = new int[5];
    public boolean[] holdButtonVisible = new boolean[5];
    public boolean[] dieVisible = new boolean[5];
    /**
     * Filled in state 1 only when animations are on. It is the region repainted on each cup and
     * die animation step.
     */
    public int[] rollArea;
    public boolean animating = false;
    public boolean rollSoundPlayed = false;
    /**
     * onFrameTick recomputes rollElapsed from this on every tick. The roll animation ends once 2100 ms
     * have passed.
     */
    public long rollStartTime;
    public long lastCupUpdate = 0L;
    public long lastDieUpdate = 0L;
    /**
     * Time of the last computer step. Setting it to 0 lets the next onFrameTick pass its 1000 ms wait
     * at once, which is how a skip takes effect immediately.
     */
    public long lastAiStep = 0L;
    public long lastMessageSwitch = 0L;
    /**
     * Set when the left soft key is pressed during a computer turn. The computer then rolls with
     * no animation until it picks a category, and the flag is cleared once that choice is made.
     */
    public boolean aiSkip = false;
    public long rollElapsed = 0L;
    public long lastBlink = 0L;
    public int cupBaseY = 0;
    public int cupOffsetX = 0;
    /**
     * The field initializers run while cupBaseY and cupOffsetX are still 0. onFocusChanged(true) therefore
     * recomputes cupY and cupTravel after loading point 79.
     */
    public int cupX = 128;
    public int cupY = cupBaseY;
    /**
     * Total distance the cup moves over 2100 ms, from 128 + cupOffsetX down to -100. For example,
     * with an offset of 20 the travel is 248, and at 1050 ms the cup's x is 148 - 124 = 24.
     */
    public int cupTravel = 128 + cupOffsetX + 100;
    /**
     * 0 means the die has not been launched yet. Launching sets it to 1, and each 60 ms step adds
     * one until it passes 4 and the die switches to the landed sprite.
     */
    public int[] dieBounces = new int[5];
    public boolean[] dieFlying = new boolean[5];
    public int[][] diePositions = new int[5][2];
    /**
     * Sprite set drawn for each flying die. It starts as rollingDieFrames and is replaced by
     * landedDieFrames once the die has bounced enough.
     */
    public Object[][] dieSprites = new Object[5][1];
    public int[] dieSpriteFrames = new int[5];
    /**
     * Five die x positions at 3, 22, 41, 60 and 79 percent of the width between the margins, using
     * integer division. For example, with a margin of 4 the usable width is 120, and the first die
     * sits at 3*120/100+4 = 7.
     */
    public static final int[] DIE_X = {3 * (128 - Yahtzee2.sideMargin * 2) / 100 + Yahtzee2.sideMargin,
            22 * (128 - Yahtzee2.sideMargin * 2) / 100 + Yahtzee2.sideMargin, 41 * (128 - Yahtzee2.sideMargin * 2) / 100 + Yahtzee2.sideMargin,
            60 * (128 - Yahtzee2.sideMargin * 2) / 100 + Yahtzee2.sideMargin, 79 * (128 - Yahtzee2.sideMargin * 2) / 100 + Yahtzee2.sideMargin};
    public int textPage = 0;
    /**
     * Pages produced by wrapText, each a Vector of lines. State 5 paints the page chosen by
     * textPage.
     */
    public Vector textPages = new Vector<>();
    public boolean animationsEnabled = false;
    public boolean hintsEnabled = true;
    public boolean gameOver = false;
    public String playerLabel;
    public String rollLabel;
    public String upperTotalLabel;
    public String[] cardTitles;
    public String jokerMessage;
    public String[] categoryNames;
    public String[] ratingMessages;
    public String[] commandLabels;
    public String scoreIntro;
    public String pointsLabel;
    public String resultsLabel;
    public String drawMessage;
    public String playerWord;
    public String winsLabel;
    public String[] hintMessages;
    public int hintMessageIndex = 0;
    public String cardTitle;
    /**
     * Score card columns, read as CARD_LAYOUT[cardColumn][cardRow] and holding zero-based
     * categories. Column 0 paints 6 rows, and its seventh entry sits where the upper total is
     * drawn, which cannot be scored. Column 1 ends with category 16 at row 6, and column 2 is
     * painted only in mode 2.
     */
    public static final int[][] CARD_LAYOUT = {{0, 1, 2, 3, 4, 5, 0}, {6, 7, 8, 9, 10, 11, 16}, {12, 13, 14, 15}};
    /**
     * Screen origin of each card column, loaded when state 6 is entered. Painting adds row *
     * rowHeight to the y value.
     */
    public int[][] columnOrigins = new int[3][2];
    public int[] cellSize;
    public int rowHeight = 0;
    public int totalLabelX = 0;
    public int[] scoreOffsetX = new int[3];
    public int[] labelOffsetX = new int[3];
    /**
     * On the card, focus is either in the player selector (selectingPlayer) or on a cell
     * (cursorInCard). Key handlers set the two as a pair.
     */
    public boolean cursorInCard = false;
    public boolean selectingPlayer = true;
    public long lastCardBlink = 0L;
    public int[] playerSelectorRect = new int[4];
    public int cardColumn = 0;
    public int cardRow = 0;
    /**
     * Zero-based index of the player whose card is shown. It can differ from the current player,
     * who alone can score from the card.
     */
    public int viewedPlayer;
    /**
     * Filled by buildResults. It holds the one-based numbers of human players only, best first,
     * and rankingScores holds their totals in the same order.
     */
    public int[] ranking;
    public int[] rankingScores;
    public int[] screenArea;
    public int[] textArea = new int[4];
    public int[] workRect;
    public int messageY;
    /**
     * Point ids used to place the five rolled dice.
     */
    public static short[] DIE_POSITIONS = {5, 6, 7, 8, 9};
    /**
     * Point ids of the top row of category boxes. The cursor uses 31 + selectedCategory for every
     * category, so ids 31 to 47 cover categories 0 to 16, which matches the 37, 43 and 47 bases
     * used when painting.
     */
    public static short[] UPPER_CATEGORY_POSITIONS = {31, 32, 33, 34, 35, 36};
    public static short[] HOLD_BUTTON_POSITIONS = {18, 19, 20, 21, 22};
    public boolean showHighScores = false;
    /**
     * Both this and saveFinished must be true before onFrameTick leaves the screen. onAppEvent sets
     * this one with event 3, and state 9 sets saveFinished.
     */
    private boolean resumed = false;
    private boolean saveFinished = false;
    /**
     * Static, so other classes can see it. It stays true while saveGame serializes and writes the
     * record.
     */
    public static boolean saving = false;

    /**
     * Reads setting 2 as the animation switch and setting 4 as the hint switch, then calls
     * game.setup. onFocusChanged(true) must still be called before the screen is used.
     */
    public ScoreScreen(GameState game) {
        animationsEnabled = Yahtzee2.settings[2];
        hintsEnabled = Yahtzee2.settings[4];
        this.game = game;
        this.game.setup();
    }

    /**
     * With load true, reads all strings from the current language resource, unloads it, loads the
     * shared sprite resources, computes the layout and enters state 1. With load false, clears the
     * soft keys, drops every reference and unloads resource 30.
     */
    public void onFocusChanged(boolean load) {
        if (load) {
            // Every language string must be read between loadLanguage and unloadLanguage. The
            // fields keep their own references, so they stay usable after the unload.
            Yahtzee2.loadLanguage(Yahtzee2.language);
            GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.language]);
            playerLabel = GameCanvas.getString((short) 0);
            rollLabel = GameCanvas.getString((short) 1);
            upperTotalLabel = GameCanvas.getString((short) 12);
            cardTitles = (String[]) GameCanvas.getResource((short) 13);
            categoryNames = (String[]) GameCanvas.getResource((short) 10);
            ratingMessages = (String[]) GameCanvas.getResource((short) 9);
            commandLabels = (String[]) GameCanvas.getResource((short) 8);
            hintMessages = (String[]) GameCanvas.getResource((short) 7);
            // A newline is added so that the total, which buildResults appends next, starts on its
            // own line.
            scoreIntro = new StringBuffer().append(GameCanvas.getString((short) 3)).append("\n").toString();
            pointsLabel = GameCanvas.getString((short) 4);
            resultsLabel = commandLabels[1];
            drawMessage = GameCanvas.getString((short) 5);
            playerWord = GameCanvas.getString((short) 6);
            winsLabel = GameCanvas.getString((short) 2);
            jokerMessage = GameCanvas.getString((short) 11);
            Yahtzee2.unloadLanguage(Yahtzee2.language);
            GameCanvas.selectGroup((short) 0);
            Yahtzee2.leftArrow = GameCanvas.createFrame((short) 16);
            Yahtzee2.rightArrow = GameCanvas.createFrame((short) 17);
            // The text box is inset on both sides by the same amount and ends above the soft-key
            // bar with half a bar's height to spare. For example, with a bar 16 high, 24 pixels
            // are kept free at the bottom.
            textArea[0] = 1 + Yahtzee2.sideMargin * 4 / 3;
            textArea[1] = (Integer) GameCanvas.getResource((short) 6);
            textArea[2] = 128 - textArea[0] * 2;
            textArea[3] = 160 - textArea[1] - (Yahtzee2.leftSoftKeyArea[3] + Yahtzee2.leftSoftKeyArea[3] / 2);
            // Measured with the number 4 so the selector fits the label for any player number up
            // to 4, the largest count the arrays in buildResults allow.
            int labelWidth = GameCanvas.measureText(Yahtzee2.font,
                    new StringBuffer().append(playerLabel).append(" ").append(4).toString());
            // Centres a box of width labelWidth + 12 plus one arrow on each side. For example,
            // with labelWidth 40 and arrows 10 wide, x = 38 - 10 = 28 and width = 90 - 28 + 10 =
            // 72.
            playerSelectorRect[0] = (128 - labelWidth - 12) / 2 - Yahtzee2.arrowSize[0];
            playerSelectorRect[1] = (Integer) GameCanvas.getResource((short) 6);
            playerSelectorRect[2] = (128 + labelWidth + 12) / 2 - playerSelectorRect[0] + Yahtzee2.arrowSize[0];
            playerSelectorRect[3] = 12;
            // Both arrows sit 1 pixel inside the selector box: the left one at its left edge and
            // the right one flush with its right edge.
            Yahtzee2.arrowPositions[0][0] = playerSelectorRect[0] + 1;
            Yahtzee2.arrowPositions[0][1] = playerSelectorRect[1] + 1;
            Yahtzee2.arrowPositions[1][0] = playerSelectorRect[0] + playerSelectorRect[2] - Yahtzee2.arrowSize[0] - 1;
            Yahtzee2.arrowPositions[1][1] = playerSelectorRect[1] + 1;
            short[] resourceIds = new short[1];
            resourceIds[0] = 0;
            GameCanvas.loadGroup((short) 30, resourceIds);
            // Every createFrame, getPoint and getFrameSet call below reads from resource 30, which
            // onFocusChanged(false) unloads at the end.
            GameCanvas.selectGroup((short) 30);
            holdButtonFrames = GameCanvas.createFrame((short) 61);
            holdButtonSelectedFrames = GameCanvas.createFrame((short) 59);
            cursorFrames = GameCanvas.createFrame((short) 60);
            categoryBoxFrames = GameCanvas.createFrame((short) 65);
            dieFrames = GameCanvas.createFrame((short) 66);
            pipFrames = GameCanvas.createFrame((short) 63);
            diePipFrames = GameCanvas.createFrame((short) 64);
            secondDieFrames = GameCanvas.createFrame((short) 69);
            secondDiePipFrames = GameCanvas.createFrame((short) 71);
            thirdDieFrames = GameCanvas.createFrame((short) 70);
            thirdDiePipFrames = GameCanvas.createFrame((short) 72);
            lowerIconFrames = GameCanvas.createFrame((short) 67);
            bonusSlotFrames = GameCanvas.createFrame((short) 62);
            cupFrames = GameCanvas.createFrame((short) 76);
            rollingDieFrames = GameCanvas.createFrame((short) 77);
            landedDieFrames = GameCanvas.createFrame((short) 78);
            cupBaseY = GameCanvas.getPoint((short) 79)[0];
            cupOffsetX = GameCanvas.getPoint((short) 79)[1];
            // Recomputed here because the field initializers used the zero values from before
            // point 79 was loaded.
            cupY = cupBaseY;
            cupTravel = 128 + cupOffsetX + 100;
            scoredFont = GameCanvas.getFrameSet((short) 98);
            titleFont = GameCanvas.getFrameSet((short) 97);
            upperLabelFrames = GameCanvas.createFrame((short) 99);
            scoredUpperLabelFrames = GameCanvas.createFrame((short) 101);
            lowerLabelFrames = GameCanvas.createFrame((short) 100);
            scoredLowerLabelFrames = GameCanvas.createFrame((short) 102);
            scoredExtraLabelFrames = GameCanvas.createFrame((short) 103);
            cardBackground = GameCanvas.cloneFrame((short) 104, (short) 81);
            extraLabelFrames = GameCanvas.createFrame((short) 68);
            // Whole screen width, and the height above the soft-key bar. Most state changes
            // repaint this area.
            screenArea = new int[]{0, 0, 128, 160 - Yahtzee2.leftSoftKeyArea[3]};
            workRect = GameCanvas.getIntTable((short) 23);
            // Vertically centres one line of text in rect 23. For example, with y 100, height 20
            // and font height 12, the message line starts at 104.
            messageY = workRect[1] + (workRect[3] - Yahtzee2.fontHeight) / 2;
            setLabel(0, commandLabels[0], Yahtzee2.leftSoftKeyArea, 5);
            setLabel(1, commandLabels[2], Yahtzee2.rightSoftKeyArea, 5);
            setState(1);
        } else {
            // Only for discarding the screen: after this branch game and the arrays are null, so
            // any later setState, onFrameTick or paint call would hit them.
            setLabel(0, "", Yahtzee2.leftSoftKeyArea, 5);
            setLabel(1, "", Yahtzee2.rightSoftKeyArea, 5);
            game = null;
            Yahtzee2.leftArrow = null;
            Yahtzee2.rightArrow = null;
            Yahtzee2.loading = false;
            Yahtzee2.loadingShown = false;
            playerLabel = null;
            rollLabel = null;
            upperTotalLabel = null;
            cardTitles = null;
            categoryNames = null;
            ratingMessages = null;
            commandLabels = null;
            hintMessages = null;
            scoreIntro = null;
            pointsLabel = null;
            resultsLabel = null;
            drawMessage = null;
            playerWord = null;
            winsLabel = null;
            ranking = null;
            rankingScores = null;
            holdButtonFrames = null;
            holdButtonSelectedFrames = null;
            cursorFrames = null;
            categoryBoxFrames = null;
            dieFrames = null;
            pipFrames = null;
            diePipFrames = null;
            secondDieFrames = null;
            secondDiePipFrames = null;
            thirdDieFrames = null;
            thirdDiePipFrames = null;
            extraLabelFrames = null;
            scoredExtraLabelFrames = null;
            bonusSlotFrames = null;
            cupFrames = null;
            rollingDieFrames = null;
            landedDieFrames = null;
            dieBounces = null;
            dieFlying = null;
            diePositions = null;
            dieSprites = null;
            dieSpriteFrames = null;
            scoredFont = null;
            titleFont = null;
            lowerLabelFrames = null;
            scoredLowerLabelFrames = null;
            upperLabelFrames = null;
            scoredUpperLabelFrames = null;
            cardBackground = null;
            cellSize = null;
            columnOrigins = null;
            cardTitle = null;
            playerSelectorRect = null;
            rollArea = null;
            holdButtonVisible = null;
            dieVisible = null;
            categoryStates = null;
            hintFlags = null;
            holdButtonFrames = null;
            holdButtonSelectedFrames = null;
            cursorFrames = null;
            categoryBoxFrames = null;
            pipFrames = null;
            dieFrames = null;
            diePipFrames = null;
            lowerIconFrames = null;
            screenArea = null;
            workRect = null;
            textPages = null;
            textArea = null;
            GameCanvas.unloadResource((short) 30);
        }
    }

    /**
     * Heavy states are entered in two passes. The first pass records the state, raises
     * Yahtzee2.loading and repaints the icon area. paintContent then draws the icon and sets
     * loadingShown, and onFrameTick calls setState(state) again, which runs the switch below.
     */
    public void setState(int newState) {
        if (!Yahtzee2.loading) {
            previousState = state;
            state = newState;
            // heavy states first show the loading icon and continue on the next tick
            if (newState == 7 || newState == 6 || newState == 8 || newState == 5 || newState == 9) {
                Yahtzee2.loading = true;
                GameCanvas.resetArea(Yahtzee2.loadingIconPosition[0], Yahtzee2.loadingIconPosition[1], 24, 24);
                return;
            }
        } else if (Yahtzee2.loadingShown) {
            Yahtzee2.loading = false;
            Yahtzee2.loadingShown = false;
        }
        // Drops any key input gathered before the switch, so a key pressed before the change is
        // not acted on in the new state.
        GameCanvas.midlet.resetEventQueue();
        switch (state) {
            case 1:
                if (animationsEnabled) {
                    // The roll area starts from rect 0 but is moved to the origin and widened and
                    // lengthened by rect 23, so one repaint covers both the dice and the message
                    // panel.
                    rollArea = GameCanvas.getIntTable((short) 0);
                    rollArea[0] = 0;
                    rollArea[1] = 0;
                    rollArea[2] = workRect[2] + Yahtzee2.sideMargin * 2;
                    rollArea[3] += workRect[3];
                }
                // Every seat gets a new Record before any saved game is loaded, so both the
                // new-game and the resume path start from the same objects.
                game.players = null;
                game.players = new Record[game.playerCount];
                for (int i = 0; i < game.playerCount; i++) {
                    game.players[i] = new Record(game.diceMode, i);
                }
                game.turnCount = 0;
                game.currentPlayer = game.players[0];
                game.dice.clearHeld();
                if (!game.hasSavedGame) {
                    // Outside mode 2, categories 12 to 15 are set to -1 so hints, cursor moves and
                    // painting skip them. The first roll then starts through state 2.
                    if (game.diceMode != 2) {
                        categoryStates[12] = -1;
                        categoryStates[13] = -1;
                        categoryStates[14] = -1;
                        categoryStates[15] = -1;
                    }
                    state = 2;
                } else {
                    game.loadState();
                    state = game.phase;
                    gameOver = game.gameOver;
                    // A game saved in the rolling state resumes in state 3, so the dice are shown
                    // as saved and not rolled again.
                    if (state == 2) {
                        state = 3;
                    }
                    for (int i = 0; i < 5; i++) {
                        // Rebuilds the hold buttons from the held flags of the restored dice.
                        holdStates[i] = game.getDice().held[i] ? 1 : 0;
                    }
                    if (game.diceMode != 2) {
                        categoryStates[12] = -1;
                        categoryStates[13] = -1;
                        categoryStates[14] = -1;
                        categoryStates[15] = -1;
                    }
                    // Categories are one-based here and stored at category - 1. Entries set to -1
                    // above are left alone.
                    for (int category = 1; category <= 17; category++) {
                        if (categoryStates[category - 1] != -1) {
                            if (game.getCurrentScoreCard().isFilled(category)) {
                                categoryStates[category - 1] = 1;
                            } else {
                                categoryStates[category - 1] = 0;
                            }
                        }
                    }
                    // After a resume, the joker rule and hints are worked out again from the
                    // restored dice. On a computer turn, the computer decides its move now so
                    // onFrameTick can continue it.
                    checkJoker();
                    resetHintFlags();
                    clearHints();
                    if (hintsEnabled && !game.isComputerTurn()) {
                        updateHints();
                    } else if (game.isComputerTurn()) {
                        game.aiCategory = game.chooser.chooseMove();
                    }
                }
                // Enters the restored or first state through the normal path, so a heavy state
                // still shows the loading icon first.
                setState(state);
                return;
            case 2:
                // startRoll runs only while rolls remain, so returning here after the third roll
                // does not change the dice.
                if (game.getTurnCount() < 3) {
                    startRoll();
                }
                // With animations, onFrameTick ends the roll after 2100 ms and calls setState(3).
                // Without them, state 3 follows at once.
                if (animationsEnabled) {
                    animating = true;
                    try {
                        // Blocks the calling thread for 600 ms before the roll sound. An interrupt
                        // is ignored.
                        Thread.sleep(600L);
                    } catch (Exception e) {}
                    rollSoundPlayed = true;
                    Yahtzee2.playSound(Yahtzee2.rollSound, 1);
                    rollStartTime = GameCanvas.midlet.getTime();
                    rollElapsed = 0L;
                    selectingCategory = false;
                    if (game.isComputerTurn()) {
                        // On a computer turn, the left soft key shows command 3 so the player can
                        // skip the animation. On a human turn it is blanked with style 1.
                        setLabel(0, commandLabels[3], Yahtzee2.leftSoftKeyArea, 5);
                    } else {
                        setLabel(0, "", Yahtzee2.leftSoftKeyArea, 1);
                    }
                    setLabel(1, commandLabels[2], Yahtzee2.rightSoftKeyArea, 5);
                    return;
                }
                setState(3);
                return;
            case 3:
                // While the roll is still animating, onFrameTick will call setState(3) again once it
                // ends.
                if (animating) {
                    return;
                }
                for (int i = 0; i < 5; i++) {
                    dieVisible[i] = true;
                }
                // After the third roll only a category can be chosen: holds are cleared and the
                // cursor goes to the hinted category, or to 0 when there is none.
                if (game.getTurnCount() >= 3) {
                    selectingDie = false;
                    selectingCategory = true;
                    selectedDie = 0;
                    holdStates[0] = 0;
                    holdStates[1] = 0;
                    holdStates[2] = 0;
                    holdStates[3] = 0;
                    holdStates[4] = 0;
                    if (!game.isComputerTurn() && hintsEnabled) {
                        updateHints();
                    }
                    selectedCategory = hintCategory > 0 ? hintCategory - 1 : hintCategory;
                    selectCategory(selectedCategory);
                } else {
                    selectingDie = true;
                    selectingCategory = false;
                }
                if (!game.isComputerTurn()) {
                    if (game.getTurnCount() < 3) {
                        for (int i = 0; i < holdButtonVisible.length; i++) {
                            holdButtonVisible[i] = true;
                        }
                    }
                    // Left soft key label: the hold command while on the dice, the score command
                    // when the selected category is still empty (-1), otherwise blank.
                    if (selectingDie) {
                        setLabel(0, commandLabels[0], Yahtzee2.leftSoftKeyArea, 5);
                    } else if (game.getCurrentScoreCard().getScore(selectedCategory + 1) == -1) {
                        setLabel(0, commandLabels[1], Yahtzee2.leftSoftKeyArea, 5);
                    } else {
                        setLabel(0, "", Yahtzee2.leftSoftKeyArea, 1);
                    }
                } else if (game.isComputerTurn()) {
                    // Without animations the computer decides here and its holds are copied into
                    // holdStates. With animations the decision was already made when the animation
                    // ended, so it only waits. Either way onFrameTick takes the next step after 1000
                    // ms.
                    if (!aiSkip && !animationsEnabled) {
                        game.aiCategory = game.chooser.chooseMove();
                        for (int i = 0; i < 5; i++) {
                            holdStates[i] = 0;
                            if (game.getDice().held[i]) {
                                holdStates[i] = 1;
                            }
                        }
                        game.waitingForRoll = true;
                        lastAiStep = GameCanvas.midlet.getTime();
                    } else if (!aiSkip && animationsEnabled) {
                        game.waitingForRoll = true;
                        lastAiStep = GameCanvas.midlet.getTime();
                    }
                    // A nonzero computer category means the computer is done rolling. Selection
                    // switches to that category, waiting and skipping stop, and the left soft key
                    // (command 4) confirms it.
                    if (game.getAiCategory() != 0) {
                        selectingDie = false;
                        selectingCategory = true;
                        game.waitingForRoll = false;
                        aiSkip = false;
                        holdStates[0] = 0;
                        holdStates[1] = 0;
                        holdStates[2] = 0;
                        holdStates[3] = 0;
                        holdStates[4] = 0;
                        selectedCategory = game.getAiCategory() - 1;
                        Yahtzee2.playSound(Yahtzee2.scoreSound, 1);
                    }
                    if (game.getAiCategory() == 0) {
                        setLabel(0, commandLabels[3], Yahtzee2.leftSoftKeyArea, 5);
                    } else {
                        setLabel(0, commandLabels[4], Yahtzee2.leftSoftKeyArea, 5);
                    }
                }
                setLabel(1, commandLabels[2], Yahtzee2.rightSoftKeyArea, 5);
                // Hints are shown only to a human player with hints on. Otherwise any hint markers
                // left on the board are removed.
                if (!game.isComputerTurn() && hintsEnabled) {
                    updateHints();
                    break;
                }
                clearHints();
                break;
            case 4:
                // commitScore writes the score for selectedCategory before any move to another
                // player.
                commitScore();
                // Once the last seat has scored, a card full for the game's mode ends the game
                // through state 5.
                if (game.currentPlayer.getIndex() == game.playerCount - 1
                        && game.currentPlayer.getData().isComplete(game.diceMode)) {
                    setState(5);
                    return;
                }
                if (game.currentPlayer.getIndex() == game.playerCount - 1) {
                    game.rollInProgress = true;
                }
                // Moves to the next seat, wrapping with the modulo. The following check sends any
                // out-of-range index back to player 0.
                game.currentPlayer = game.players[(game.getCurrentPlayer().getIndex() + 1) % game.playerCount];
                if (game.currentPlayer.getIndex() > game.players[game.playerCount - 1].getIndex()) {
                    game.currentPlayer = game.players[0];
                }
                // The computer players are always the last computerCount seats. For example, with
                // 3 players and 1 computer, index 2 gives 3 > 2, so it is a computer turn.
                if (game.getCurrentPlayer().getIndex() + 1 > game.playerCount - game.computerCount) {
                    game.computerTurn = true;
                } else {
                    game.computerTurn = false;
                }
                game.turnCount = 0;
                // dice.restart starts a new round only after the last seat has played, which is
                // flagged above.
                if (game.rollInProgress) {
                    game.dice.restart(game.currentPlayer.getIndex());
                    game.rollInProgress = false;
                }
                game.dice.clearHeld();
                holdStates[0] = 0;
                holdStates[1] = 0;
                holdStates[2] = 0;
                holdStates[3] = 0;
                holdStates[4] = 0;
                // The board shows only the current player's card, so the filled marks are rebuilt
                // for the next player before it rolls.
                for (int category = 1; category <= 17; category++) {
                    if (categoryStates[category - 1] != -1) {
                        categoryStates[category - 1] = game.getCurrentScoreCard().isFilled(category) ? 1 : 0;
                    }
                }
                setState(2);
                break;
            case 5:
                {
                    // Records the game-over state in the game model so a later save resumes on the
                    // results.
                    game.phase = state;
                    game.gameOver = gameOver;
                    try {
                        Thread.sleep(400L);
                    } catch (Exception e) {}
                    // Centres the title horizontally at the top before it is shown.
                    Yahtzee2.titlePosition[0] = (128 - Yahtzee2.titleSize[0]) / 2;
                    Yahtzee2.titlePosition[1] = 0;
                    ((Yahtzee2) GameCanvas.midlet).vibrate(true, true);
                    Yahtzee2.playMusic(Yahtzee2.gameOverMusic, 1);
                    setLabel(0, commandLabels[4], Yahtzee2.leftSoftKeyArea, 5);
                    setLabel(1, "", Yahtzee2.rightSoftKeyArea, 1);
                    gameOver = true;
                    String text = buildResults();
                    textPage = 0;
                    textPages = GameCanvas.wrapText(text, textArea, Yahtzee2.font, true);
                    // center the text block vertically
                    textArea[1] = textArea[1]
                            + (textArea[3] - Yahtzee2.fontHeight * ((Vector) textPages.elementAt(textPage)).size()) / 2;
                    break;
                }
            case 6:
                {
                    Yahtzee2.arrowStates[0] = 0;
                    Yahtzee2.arrowStates[1] = 0;
                    // Card layout values are loaded every time the card opens and stay loaded
                    // until onFocusChanged(false).
                    cellSize = GameCanvas.getPoint((short) 96);
                    rowHeight = (Integer) GameCanvas.getResource((short) 90);
                    columnOrigins[0] = GameCanvas.getPoint((short) 88);
                    columnOrigins[1] = GameCanvas.getPoint((short) 89);
                    columnOrigins[2] = GameCanvas.getPoint((short) 73);
                    totalLabelX = (Integer) GameCanvas.getResource((short) 91);
                    scoreOffsetX[0] = (Integer) GameCanvas.getResource((short) 92);
                    labelOffsetX[0] = (Integer) GameCanvas.getResource((short) 93);
                    scoreOffsetX[1] = (Integer) GameCanvas.getResource((short) 94);
                    labelOffsetX[1] = (Integer) GameCanvas.getResource((short) 95);
                    scoreOffsetX[2] = (Integer) GameCanvas.getResource((short) 74);
                    labelOffsetX[2] = (Integer) GameCanvas.getResource((short) 75);
                    viewedPlayer = game.getCurrentPlayer().getIndex();
                    selectingPlayer = false;
                    cursorInCard = false;
                    // The player selector is offered only when more than one player is seated.
                    if (game.playerCount > 1) {
                        selectingPlayer = true;
                    }
                    // After the game ends the card is read-only: the game is saved, the ranking
                    // built and the top human's card shown first, since ranking holds one-based
                    // numbers.
                    if (gameOver) {
                        game.phase = state;
                        game.gameOver = gameOver;
                        saveGame();
                        buildResults();
                        viewedPlayer = ranking[0] - 1;
                        cardTitle = cardTitles[1];
                        setLabel(0, commandLabels[6], Yahtzee2.leftSoftKeyArea, 5);
                        setLabel(1, "", Yahtzee2.rightSoftKeyArea, 1);
                        break;
                    }
                    cardTitle = cardTitles[0];
                    if (hintsEnabled) {
                        lastCardBlink = GameCanvas.midlet.getTime();
                    }
                    if (game.playerCount < 2) {
                        cursorInCard = true;
                        selectingPlayer = false;
                    }
                    // The cursor starts on the hinted category. With hints on but no active hint,
                    // it starts on the computer's suggestion instead.
                    int category = hintCategory > 0 ? hintCategory - 1 : hintCategory;
                    if (hintsEnabled && !hintActive) {
                        category = game.chooser.fallbackCategory() - 1;
                    }
                    selectCategory(category);
                    // The score command appears only when the cursor is on the card and the chosen
                    // category is still empty.
                    if (game.getCurrentScoreCard().getScore(category + 1) == -1 && cursorInCard) {
                        setLabel(0, commandLabels[1], Yahtzee2.leftSoftKeyArea, 5);
                    } else {
                        setLabel(0, "", Yahtzee2.leftSoftKeyArea, 1);
                    }
                    setLabel(1, commandLabels[5], Yahtzee2.rightSoftKeyArea, 5);
                    break;
                }
            case 7:
                // Saves previousState, not 7, so a resumed game reopens the board or card the
                // player left from.
                game.phase = previousState;
                game.gameOver = gameOver;
                saveGame();
                GameMidlet.setSessionReady(false);
                ((Yahtzee2) GameCanvas.midlet).setScreen(new Callback(game));
                return;
            case 8:
                // Marks the saved game as unavailable before the high scores are shown, since this
                // game is over.
                setSavedGameAvailable(false);
                GameMidlet.setSessionReady(false);
                showHighScores = true;
                ((Yahtzee2) GameCanvas.midlet).setScreen(new Callback(game.diceMode, ranking, rankingScores));
                return;
            case 9:
                // Saving here is only half of leaving: onFrameTick switches screens once onAppEvent
                // has also reported event 3.
                saveGame();
                saveFinished = true;
                return;
            default:
                break;
        }
        // States that reach this point need a full repaint, while the early returns above have
        // already repainted or switched screens.
        GameCanvas.applyClip(screenArea);
    }

    /**
     * Does nothing while a roll is animating. Otherwise it resets the per-die animation data,
     * rolls through the game model and prepares every die to fly from its slot.
     */
    public void startRoll() {
        if (animating) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            dieBounces[i] = 0;
            dieFlying[i] = false;
            diePositions[i][0] = 0;
            diePositions[i][1] = 0;
            dieSpriteFrames[i] = 0;
        }
        dieSprites = new Object[5][1];
        cupX = 128;
        cupY = cupBaseY;
        game.roll();
        for (int i = 0; i < 5; i++) {
            // Dice that are not held are hidden until state 3 shows them again, so only their
            // flying sprites appear during the roll. Hold buttons are hidden for the whole roll.
            if (dieVisible[i] && holdStates[i] == 0) {
                dieVisible[i] = false;
            }
            holdButtonVisible[i] = false;
        }
        // New dice can start or end a joker case, so the joker flags are recomputed and any old
        // hints dropped before painting.
        checkJoker();
        clearHints();
        resetHintFlags();
        hintActive = false;
        // Every die gets the rolling sprite at its slot, 10 pixels from the top. Painting draws
        // only the ones marked as flying.
        for (int i = 0; i < 5; i++) {
            dieSprites[i] = rollingDieFrames;
            diePositions[i][0] = DIE_X[i];
            diePositions[i][1] = 10;
        }
    }

    /**
     * The steps run in a fixed order: the pending loading pass, the roll clock, a pending screen
     * exit, timed hints and blinking, computer steps, then the animation timers. Blinking returns
     * early on the ticks when it fires.
     */
    public void onFrameTick(long time) {
        GameMidlet.setBacklightOn();
        // The loading icon has been painted, so this continues the heavy state that setState put
        // off.
        if (Yahtzee2.loadingShown) {
            setState(state);
        }
        rollElapsed = GameCanvas.midlet.getTime() - rollStartTime;
        // Leaves only after both the save and the dialog have finished, to the high scores when
        // state 8 set showHighScores, otherwise to the plain results screen.
        if (resumed && saveFinished) {
            resumed = false;
            saveFinished = false;
            GameMidlet.setSessionReady(false);
            if (showHighScores) {
                ((Yahtzee2) GameCanvas.midlet).setScreen(new Callback(game.diceMode, ranking, rankingScores));
            } else {
                ((Yahtzee2) GameCanvas.midlet).setScreen(new Callback(game));
            }
        }
        // Every 3000 ms the hint message alternates between entries 0 and 1, but only while a
        // human player is choosing dice.
        if (state == 3 && GameCanvas.midlet.getTime() - lastMessageSwitch >= 3000L) {
            lastMessageSwitch = GameCanvas.midlet.getTime();
            if (!game.isComputerTurn() && selectingDie) {
                hintMessageIndex = (hintMessageIndex + 1) % 2;
                GameCanvas.applyClip(screenArea);
            }
        }
        // On the card before the game ends, flagged categories blink every 500 ms. On that tick
        // the method returns, so nothing below runs in the same call.
        if (state == 6 && !gameOver && GameCanvas.midlet.getTime() - lastCardBlink >= 500L) {
            lastCardBlink = GameCanvas.midlet.getTime();
            if (!game.isComputerTurn() && hintsEnabled) {
                toggleBlink();
                GameCanvas.applyClip(screenArea);
            }
            return;
        }
        if (state == 3 && GameCanvas.midlet.getTime() - lastBlink >= 500L) {
            lastBlink = GameCanvas.midlet.getTime();
            if (!game.isComputerTurn() && hintsEnabled) {
                toggleBlink();
                GameCanvas.applyClip(screenArea);
            } else if (game.isComputerTurn() && !game.waitingForRoll) {
                // On a computer turn that is no longer waiting, the chosen category flashes
                // between filled (1) and empty (0) to show the pick.
                if (categoryStates[selectedCategory] == 1) {
                    categoryStates[selectedCategory] = 0;
                } else {
                    categoryStates[selectedCategory] = 1;
                }
                GameCanvas.applyClip(screenArea);
            }
            return;
        }
        // One computer step per second. With rolls left it either rolls with animation through
        // state 2 or, when skipping, rolls and decides until it picks a category. After the third
        // roll it decides and moves to state 3.
        if (game.isComputerTurn() && game.waitingForRoll && GameCanvas.midlet.getTime() - lastAiStep >= 1000L) {
            lastAiStep = GameCanvas.midlet.getTime();
            if (game.getTurnCount() < 3 && !animating) {
                game.waitingForRoll = false;
                if (!aiSkip) {
                    setState(2);
                } else {
                    // skipping: roll until the computer picks a category
                    do {
                        startRoll();
                        game.aiCategory = game.chooser.chooseMove();
                    } while (game.getAiCategory() == 0);
                    setState(3);
                }
            } else if (game.getTurnCount() == 3 && !animating) {
                game.aiCategory = game.chooser.chooseMove();
                setState(3);
            }
        }
        // Ends the roll after 2100 ms. The clock is restarted, a computer player decides and its
        // holds are shown, then state 3 takes over.
        if (animating && rollElapsed >= 2100L) {
            animating = false;
            rollSoundPlayed = false;
            rollElapsed = 0L;
            rollStartTime = GameCanvas.midlet.getTime();
            if (game.isComputerTurn() && !aiSkip) {
                game.aiCategory = game.chooser.chooseMove();
                holdStates[0] = 0;
                holdStates[1] = 0;
                holdStates[2] = 0;
                holdStates[3] = 0;
                holdStates[4] = 0;
                for (int i = 0; i < 5; i++) {
                    if (game.getDice().held[i]) {
                        holdStates[i] = 1;
                    }
                }
            }
            setState(3);
        }
        // Every 90 ms the cup moves. Dice are checked from right to left, and an unheld die is
        // launched once the cup's x plus 38 is less than the die's x.
        if (animating && GameCanvas.midlet.getTime() - lastCupUpdate >= 90L) {
            lastCupUpdate = GameCanvas.midlet.getTime();
            for (int n = 0; n < 5; n++) {
                int die = 4 - n;
                // a die starts flying once the cup has passed it
                if (dieBounces[die] == 0 && !game.getDice().held[die] && cupX + 38 < DIE_X[die]) {
                    dieFlying[die] = true;
                    dieBounces[die]++;
                }
            }
            // The cup moves in a straight line over time. For example, with an offset of 20 and
            // travel 248, at 700 ms x = 148 - 82 = 66.
            cupX = 128 + cupOffsetX - (int) (rollElapsed * cupTravel / 2100L);
            GameCanvas.applyClip(rollArea);
        }
        // Every 60 ms each flying die gets a random sprite frame. Launch leaves the count at 1,
        // the next four steps hold it at y 20 while the count rises to 5, and from then on each
        // step uses the landed sprite at a random height.
        if (animating && GameCanvas.midlet.getTime() - lastDieUpdate >= 60L) {
            lastDieUpdate = GameCanvas.midlet.getTime();
            for (int i = 0; i < 5; i++) {
                if (dieFlying[i]) {
                    diePositions[i][0] = DIE_X[i];
                    dieSpriteFrames[i] = GameMidlet.randomInRange(0, 7);
                    if (dieBounces[i] > 4) {
                        diePositions[i][1] = GameMidlet.randomInRange(10, 20);
                        dieSprites[i] = landedDieFrames;
                    } else {
                        diePositions[i][1] = 20;
                        dieBounces[i]++;
                    }
                }
            }
            GameCanvas.applyClip(rollArea);
        }
        // The flag makes the roll sound play at most once per roll, when the cup first enters the
        // screen.
        if (animating && cupX < 128 && !rollSoundPlayed) {
            rollSoundPlayed = true;
            Yahtzee2.playSound(Yahtzee2.rollSound, 1);
        }
    }

    /**
     * Press phase: gives visual feedback only. Soft keys are redrawn with style 3 and the selector
     * arrows set to their pressed frame. onKeyReleased carries out the action and restores the
     * normal look.
     */
    public void onKeyPressed(int key) {
        if (Yahtzee2.loading) {
            return;
        }
        if (animating) {
            // During a roll, only the computer's skip key and the exit key in state 2 give
            // feedback, and every other key is ignored.
            if (game.isComputerTurn() && key == -9996) {
                setLabel(0, labels[0], Yahtzee2.leftSoftKeyArea, 3);
                GameCanvas.applyClip(screenArea);
                GameMidlet.aborted = true;
            } else if (state == 2 && key == -9997) {
                setLabel(1, labels[1], Yahtzee2.rightSoftKeyArea, 3);
                GameCanvas.applyClip(screenArea);
                GameMidlet.aborted = true;
            }
            return;
        }
        // A blank soft key, with an empty label, gives no feedback and lets the key fall through.
        if (labels[0].length() != 0 && key == -9996) {
            setLabel(0, labels[0], Yahtzee2.leftSoftKeyArea, 3);
            GameCanvas.applyClip(screenArea);
            GameMidlet.aborted = true;
            return;
        }
        if (labels[1].length() != 0 && key == -9997) {
            setLabel(1, labels[1], Yahtzee2.rightSoftKeyArea, 3);
            GameCanvas.applyClip(screenArea);
            GameMidlet.aborted = true;
            return;
        }
        // Key 2 is left and key 5 is right here. Each sets its arrow to frame 1 until onKeyReleased
        // resets it to 0.
        if (state == 6 && selectingPlayer) {
            if (key == 2) {
                Yahtzee2.arrowStates[0] = 1;
            } else if (key == 5) {
                Yahtzee2.arrowStates[1] = 1;
            }
            GameCanvas.applyClip(screenArea);
            GameMidlet.aborted = true;
        }
    }

    /**
     * Action phase. During a roll it handles only exit and skip. In state 3 on a human turn it
     * handles holds, rerolls, cursor moves and scoring on the board. Otherwise it handles the
     * computer controls, the results page and the card.
     */
    public void onKeyReleased(int key) {
        if (Yahtzee2.loading) {
            return;
        }
        if (animating) {
            if (state == 2 && key == -9997) {
                setLabel(1, labels[1], Yahtzee2.rightSoftKeyArea, 5);
                setState(7);
            } else if (game.isComputerTurn() && key == -9996) {
                // Skipping stops the animation at once and clears lastAiStep so the next onFrameTick
                // begins the rolls without animation immediately.
                animating = false;
                rollSoundPlayed = false;
                game.waitingForRoll = true;
                aiSkip = true;
                lastAiStep = 0L;
            }
            return;
        }
        // Puts the pressed soft key back to style 5 before the action runs.
        if (labels[0].length() != 0 && key == -9996) {
            setLabel(0, labels[0], Yahtzee2.leftSoftKeyArea, 5);
        } else if (labels[1].length() != 0 && key == -9997) {
            setLabel(1, labels[1], Yahtzee2.rightSoftKeyArea, 5);
        }
        // The right soft key on the board saves and leaves through state 7.
        if (state == 3 && key == -9997) {
            setState(7);
            return;
        }
        if (state == 3 && !game.isComputerTurn()) {
            // keys 1 to 5 toggle holding the matching die
            if (key >= 49 && key <= 53 || key == -9996 && selectingDie) {
                if (game.getTurnCount() < 3) {
                    if (key >= 49 && key <= 53) {
                        selectingDie = true;
                        selectingCategory = false;
                        selectedDie = key - 49;
                        game.toggleDieHeld(selectedDie);
                        // Adding one modulo 2 flips the hold state between 0 and 1, matching the
                        // toggle just made in the game model.
                        holdStates[selectedDie] = (holdStates[selectedDie] + 1) % 2;
                    } else if (key == -9996 && selectingDie) {
                        game.toggleDieHeld(selectedDie);
                        holdStates[selectedDie] = (holdStates[selectedDie] + 1) % 2;
                    }
                }
                if (hintsEnabled) {
                    // When every die is kept and a hint is active, there is nothing left to roll,
                    // so the cursor jumps to the best category.
                    int allKept = 1;
                    for (int die = 0; die < 5; die++) {
                        if (!game.getDice().isHeld(die)) {
                            allKept = 0;
                        }
                    }
                    if (allKept != 0 && hintActive) {
                        selectingDie = false;
                        selectingCategory = true;
                        if (!game.isComputerTurn() && hintsEnabled) {
                            updateHints();
                        }
                        selectedCategory = hintCategory > 0 ? hintCategory - 1 : hintCategory;
                        selectCategory(selectedCategory);
                        GameCanvas.applyClip(screenArea);
                    }
                }
            } else if (key == -9996 && labels[0].length() != 0) {
                // With a category selected, the left soft key scores it through state 4.
                if (selectingCategory) {
                    if (!game.isComputerTurn()) {
                        Yahtzee2.playSound(Yahtzee2.scoreSound, 1);
                    }
                    setState(4);
                    return;
                }
            } else {
                // Key 48 ('0') rolls again, but only when at least one die is not kept and fewer
                // than three rolls have been used.
                if (key == 48 && game.getTurnCount() < 3) {
                    int allKept = 1;
                    for (int die = 0; die < 5; die++) {
                        if (!game.getDice().isHeld(die)) {
                            allKept = 0;
                        }
                    }
                    if (allKept == 0) {
                        setState(2);
                    }
                    GameCanvas.applyClip(screenArea);
                    return;
                }
                // Key 42 ('*') opens the score card.
                if (key == 42) {
                    setState(6);
                    return;
                }
                // Keys 55 and 57 change a die only when cheats are enabled and a die is selected.
                // Every other key moves the cursor.
                if (key != 55 && key != 57 || !Yahtzee2.cheatsEnabled || !selectingDie) {
                    if (key == 2) {
                        if (selectingDie) {
                            // Adding 4 and taking modulo 5 steps left with wraparound, so die 0
                            // goes to die 4.
                            selectedDie = (selectedDie + 5 - 1) % 5;
                        } else if (selectingCategory && freeChoice) {
                            do {
                                // Adding length - 1 moves left with wraparound, for example column
                                // 0 of 6 to column 5. The loop skips cells set to -1, such as
                                // categories 12 to 15 outside mode 2.
                                gridColumn = (gridColumn + CATEGORY_GRID[gridRow].length - 1) % CATEGORY_GRID[gridRow].length;
                            } while (categoryStates[CATEGORY_GRID[gridRow][gridColumn]] == -1);
                            selectedCategory = CATEGORY_GRID[gridRow][gridColumn];
                        } else if (game.getTurnCount() < 3) {
                            selectingDie = true;
                            selectingCategory = !selectingDie;
                        }
                    } else if (key == 5) {
                        if (selectingDie) {
                            selectedDie = (selectedDie + 1) % 5;
                        } else if (selectingCategory && freeChoice) {
                            do {
                                gridColumn = (gridColumn + 1) % CATEGORY_GRID[gridRow].length;
                            } while (categoryStates[CATEGORY_GRID[gridRow][gridColumn]] == -1);
                            selectedCategory = CATEGORY_GRID[gridRow][gridColumn];
                        } else if (game.getTurnCount() < 3) {
                            selectingDie = true;
                            selectingCategory = !selectingDie;
                        }
                    } else if (key == 1 && !selectingDie) {
                        // Moving up from the top row of categories goes back to the dice while
                        // rolls remain.
                        if (gridRow == 0) {
                            selectingDie = game.getTurnCount() < 3;
                            selectingCategory = !selectingDie;
                        } else if (freeChoice) {
                            do {
                                // Adding 2 modulo 3 is one row up with wraparound. Row 0 is
                                // handled above, so in practice this goes from 2 to 1 or from 1 to
                                // 0.
                                gridRow = (gridRow + 2) % 3;
                            } while (categoryStates[CATEGORY_GRID[gridRow][gridColumn]] == -1);
                            selectedCategory = CATEGORY_GRID[gridRow][gridColumn];
                        } else if (game.getTurnCount() < 3) {
                            selectingDie = true;
                            selectingCategory = !selectingDie;
                        }
                    } else if (key == 6 && !selectingDie) {
                        // Moving down goes to the next row when its cell in the same column is
                        // available. Otherwise, or from the bottom row, focus returns to the dice
                        // while rolls remain.
                        if (gridRow != 2 && categoryStates[CATEGORY_GRID[gridRow + 1][gridColumn]] != -1) {
                            if (freeChoice) {
                                gridRow++;
                                selectedCategory = CATEGORY_GRID[gridRow][gridColumn];
                            } else if (game.getTurnCount() < 3) {
                                selectingDie = true;
                                selectingCategory = !selectingDie;
                            }
                        } else {
                            selectingDie = game.getTurnCount() < 3;
                            selectingCategory = !selectingDie;
                        }
                    } else if (key == 1 || key == 6 && selectingDie) {
                        selectingDie = false;
                        selectingCategory = true;
                        if (jokerActive && !freeChoice) {
                            setLabel(0, commandLabels[1], Yahtzee2.leftSoftKeyArea, 5);
                            GameCanvas.applyClip(screenArea);
                            return;
                        }
                        if (key == 1) {
                            gridRow = 2;
                            if (!hintsEnabled) {
                                while (categoryStates[CATEGORY_GRID[gridRow][gridColumn]] == -1) {
                                    gridRow = (gridRow - 1) % 3;
                                    selectedCategory = CATEGORY_GRID[gridRow][gridColumn];
                                }
                            }
                        } else {
                            gridRow = 0;
                            if (!hintsEnabled) {
                                while (categoryStates[CATEGORY_GRID[gridRow][gridColumn]] == -1) {
                                    gridRow = (gridRow + 1) % 3;
                                    selectedCategory = CATEGORY_GRID[gridRow][gridColumn];
                                }
                            }
                        }
                        // With hints on and no forced joker, the new selection is replaced by the
                        // best hinted category, or by the computer's suggestion when no hint is
                        // active.
                        if (hintsEnabled && freeChoice) {
                            if (hintActive) {
                                if (bestCategory > 0) {
                                    selectedCategory = bestCategory - 1;
                                } else {
                                    bestCategory = 0;
                                    selectedCategory = 0;
                                }
                            } else {
                                selectedCategory = game.chooser.fallbackCategory() - 1;
                            }
                        }
                        selectCategory(selectedCategory);
                    }
                } else {
                    // key 7 steps the selected die's face and key 9 its colour
                    Yahtzee2.cheatsUsed = true;
                    if (key == 55) {
                        game.cycleDieFace(selectedDie);
                    } else if (key == 57) {
                        game.cycleDieColor(selectedDie);
                    }
                    checkJoker();
                    clearHints();
                    if (hintsEnabled) {
                        updateHints();
                    } else {
                        GameCanvas.applyClip(screenArea);
                    }
                }
            }
            // Cell 5 of the bottom row repeats category 16 from cell 4, so the cursor is moved
            // back to cell 4. In mode 2, pressing right wraps it to cell 0 so the extra categories
            // stay reachable.
            if (gridColumn == 5 && gridRow == 2 && !selectingDie) {
                gridColumn = 4;
                if (game.diceMode == 2 && key == 5) {
                    gridColumn = 0;
                }
                selectedCategory = CATEGORY_GRID[gridRow][gridColumn];
            }
            // The left soft key shows hold on the dice, blank on a category that is already
            // scored, and score otherwise.
            if (selectingDie) {
                setLabel(0, commandLabels[0], Yahtzee2.leftSoftKeyArea, 5);
            } else if (game.getCurrentScoreCard().getScore(selectedCategory + 1) != -1 && !animating) {
                setLabel(0, "", Yahtzee2.leftSoftKeyArea, 1);
            } else {
                setLabel(0, commandLabels[1], Yahtzee2.leftSoftKeyArea, 5);
            }
            GameCanvas.applyClip(screenArea);
        } else {
            // During a computer turn the left soft key first asks for a skip. Once a category is
            // chosen, in state 3 it confirms the choice through state 4.
            if (game.isComputerTurn() && state != 5 && state != 6) {
                if (key == -9996 && game.getAiCategory() == 0 && !aiSkip) {
                    aiSkip = true;
                    lastAiStep = 0L;
                } else if (key == -9996 && game.getAiCategory() != 0 && state == 3) {
                    if (!game.isComputerTurn()) {
                        Yahtzee2.playSound(Yahtzee2.scoreSound, 1);
                    }
                    setState(4);
                }
                return;
            }
            // The left soft key on the results text opens the high scores.
            if (state == 5 && key == -9996) {
                setState(8);
            } else if (state == 6) {
                if (key == -9996 && gameOver) {
                    setState(8);
                }
                if (!gameOver) {
                    // Scoring from the card always uses the current player's card, and only for a
                    // cell that is still empty.
                    if (key == -9996 && labels[0].length() != 0) {
                        if (game.getPlayerScoreCard(game.getCurrentPlayer().getIndex())
                                .getScore(CARD_LAYOUT[cardColumn][cardRow] + 1) == -1) {
                            selectedCategory = CARD_LAYOUT[cardColumn][cardRow];
                            if (!game.isComputerTurn()) {
                                Yahtzee2.playSound(Yahtzee2.scoreSound, 1);
                            }
                            setState(4);
                            return;
                        }
                    } else {
                        // The right soft key returns from the card to the board.
                        if (key == -9997) {
                            setState(3);
                            return;
                        }
                        if (key == 1) {
                            // When a joker is forced in a game with several players, up and down
                            // switch between the player selector and the joker's cell. The cell is
                            // only reachable while the current player's card is shown.
                            if (game.playerCount > 1 && !freeChoice) {
                                if (selectingPlayer && game.getCurrentPlayer().getIndex() == viewedPlayer) {
                                    selectingPlayer = false;
                                    cursorInCard = true;
                                    selectCategory(game.getMostCommonFace() - 1);
                                } else {
                                    selectingPlayer = true;
                                    cursorInCard = false;
                                }
                            } else if (cardRow == 0) {
                                if (game.playerCount > 1) {
                                    selectingPlayer = true;
                                    cursorInCard = false;
                                }
                            } else if (freeChoice) {
                                cardRow--;
                            } else if (game.playerCount > 1) {
                                selectingPlayer = true;
                                cursorInCard = false;
                            }
                        } else if (key == 6) {
                            if (game.playerCount > 1 && !freeChoice) {
                                if (selectingPlayer && game.getCurrentPlayer().getIndex() == viewedPlayer) {
                                    selectingPlayer = false;
                                    cursorInCard = true;
                                    selectCategory(game.getMostCommonFace() - 1);
                                } else {
                                    selectingPlayer = true;
                                    cursorInCard = false;
                                }
                            } else {
                                // Moving down into the card is allowed only on the current
                                // player's own card.
                                if (game.getCurrentPlayer().getIndex() != viewedPlayer) {
                                    return;
                                }
                                if (selectingPlayer) {
                                    selectingPlayer = false;
                                    cursorInCard = true;
                                    int category;
                                    if (hintCategory > 0) {
                                        category = hintCategory - 1;
                                    } else {
                                        category = hintCategory;
                                    }
                                    if (hintsEnabled && !hintActive) {
                                        category = game.chooser.fallbackCategory() - 1;
                                    }
                                    selectCategory(category);
                                } else if (cardRow < 6 && (cardRow < 3 || cardColumn < 2)) {
                                    if (freeChoice) {
                                        cardRow++;
                                    } else if (game.playerCount > 1) {
                                        selectingPlayer = true;
                                        cursorInCard = false;
                                    }
                                }
                            }
                        } else if (key == 2) {
                            if (cursorInCard) {
                                if (!freeChoice) {
                                    return;
                                }
                                if (cardColumn > 0) {
                                    cardColumn--;
                                }
                            } else if (selectingPlayer) {
                                Yahtzee2.arrowStates[0] = 0;
                                if (viewedPlayer > 0) {
                                    viewedPlayer--;
                                } else {
                                    viewedPlayer = game.playerCount - 1;
                                }
                            }
                        } else if (key == 5) {
                            if (cursorInCard) {
                                if (!freeChoice) {
                                    return;
                                }
                                // The colour game allows a third column, reached from rows 0 to
                                // 3 of column 1 or from column 0. Other games stop at column 1.
                                if (game.getDiceMode() == 2) {
                                    if (cardColumn < 2 && (cardRow < 4 || cardColumn == 0)) {
                                        cardColumn++;
                                    }
                                } else if (cardColumn < 1) {
                                    cardColumn++;
                                }
                            } else if (selectingPlayer) {
                                Yahtzee2.arrowStates[1] = 0;
                                if (viewedPlayer < game.playerCount - 1) {
                                    viewedPlayer++;
                                } else {
                                    viewedPlayer = 0;
                                }
                            }
                        }
                    }
                } else if (gameOver) {
                    // After the game ends, left and right only change which player's final card is
                    // shown.
                    if (key == 2) {
                        if (selectingPlayer) {
                            Yahtzee2.arrowStates[0] = 0;
                            if (viewedPlayer > 0) {
                                viewedPlayer--;
                            } else {
                                viewedPlayer = game.playerCount - 1;
                            }
                        }
                    } else if (key == 5) {
                        Yahtzee2.arrowStates[1] = 0;
                        if (viewedPlayer < game.playerCount - 1) {
                            viewedPlayer++;
                        } else {
                            viewedPlayer = 0;
                        }
                    }
                }
                if (!gameOver) {
                    // The score command shows only when focus is on a card cell that is not scored
                    // and is not the upper-total cell at column 0, row 6.
                    if (categoryStates[CARD_LAYOUT[cardColumn][cardRow]] != 1 && (cardColumn != 0 || cardRow != 6)
                            && !selectingPlayer) {
                        setLabel(0, commandLabels[1], Yahtzee2.leftSoftKeyArea, 5);
                    } else {
                        setLabel(0, "", Yahtzee2.leftSoftKeyArea, 1);
                    }
                }
                GameCanvas.resetClip();
            }
        }
    }

    public void paintOverlay(Graphics graphics) {
        // The shared overlay is drawn by Yahtzee2.drawSoftKeys.
        Yahtzee2.drawSoftKeys(graphics);
    }

    /**
     * Renders the current screen state.
     */
    public void paintContent(Graphics graphics) {
        // While a heavy state is pending, only the loading icon is drawn, centred on the
        // 128-by-160 screen. Setting loadingShown tells onFrameTick that the icon is visible and the
        // state can continue.
        if (Yahtzee2.loading) {
            graphics.drawImage(Yahtzee2.loadingImage, 64, 80, 3);
            Yahtzee2.loadingShown = true;
            return;
        }
        // States 7, 8 and 9 are about to switch screens or are saving, so nothing is drawn for
        // them.
        if (state != 7 && state != 8 && state != 9) {
            GameCanvas.drawFrame(graphics, Yahtzee2.background);
            if (state != 2 && state != 3 && state != 4) {
                if (state == 5) {
                    GameCanvas.drawFrameAt(graphics, Yahtzee2.titleFrames, Yahtzee2.titlePosition[0], Yahtzee2.titlePosition[1], 0);
                    GameCanvas.drawLines(graphics, (Vector) textPages.elementAt(textPage), textArea, 17, Yahtzee2.font);
                } else if (state == 6) {
                    // workRect is reused as scratch while painting, which is why the board branch
                    // reloads rect 23 before using it.
                    workRect = GameCanvas.getIntTable((short) 83);
                    graphics.setColor(7208960);
                    graphics.fillRect(workRect[0] + Yahtzee2.sideMargin, workRect[1], workRect[2] - Yahtzee2.sideMargin * 2, workRect[3]);
                    GameCanvas.drawFrameAt(graphics, Yahtzee2.titleFrames, Yahtzee2.sideMargin / 3 * 2, 0, 0);
                    for (int i = 0; i < 3; i++) {
                        workRect = GameCanvas.getIntTable((short) (84 + i));
                        graphics.fillRect(workRect[0] + GameCanvas.getPoint((short) 82)[0],
                                workRect[1] + GameCanvas.getPoint((short) 82)[1], workRect[2], workRect[3]);
                    }
                    GameCanvas.drawFrame(graphics, cardBackground);
                    // The card title is right-aligned, ending 3 pixels plus the margin from the
                    // right edge.
                    GameCanvas.drawText(graphics, Yahtzee2.font, cardTitle,
                            128 - GameCanvas.measureText(Yahtzee2.font, cardTitle) - 3 - Yahtzee2.sideMargin,
                            GameCanvas.getPoint((short) 80)[1], 4);
                    Object[] playerFont = Yahtzee2.font;
                    if (game.playerCount > 1) {
                        // The selector is highlighted and drawn in the highlight font while it has
                        // focus.
                        if (selectingPlayer) {
                            playerFont = Yahtzee2.highlightFont;
                            graphics.setColor(16763904);
                            graphics.fillRect(playerSelectorRect[0], playerSelectorRect[1], playerSelectorRect[2], playerSelectorRect[3]);
                        }
                        GameCanvas.drawFrameAt(graphics, Yahtzee2.arrowButtonFrames, Yahtzee2.arrowPositions[0][0],
                                Yahtzee2.arrowPositions[0][1], 1);
                        // The left arrow is drawn at the right end of its button. The frame given
                        // by arrowStates shows the pressed look while the key is down.
                        GameCanvas.drawFrameAt(graphics, Yahtzee2.leftArrow,
                                Yahtzee2.arrowPositions[0][0] + Yahtzee2.arrowSize[0] - Yahtzee2.arrowFrameSizes[0][0] - 3,
                                Yahtzee2.arrowPositions[0][1] + 1, Yahtzee2.arrowStates[0]);
                        GameCanvas.drawFrameAt(graphics, Yahtzee2.arrowButtonFrames, Yahtzee2.arrowPositions[1][0],
                                Yahtzee2.arrowPositions[1][1], 1);
                        GameCanvas.drawFrameAt(graphics, Yahtzee2.rightArrow, Yahtzee2.arrowPositions[1][0] + 3,
                                Yahtzee2.arrowPositions[1][1] + 1, Yahtzee2.arrowStates[1]);
                    }
                    GameCanvas.drawText(graphics, playerFont,
                            new StringBuffer().append(playerLabel).append(" ").append(viewedPlayer + 1).toString(), 64,
                            playerSelectorRect[1], 1);
                    int rows = 0;
                    Object[] labelFrames = this.upperLabelFrames;
                    // Column 0 paints 6 rows, column 1 paints 7, and column 2 paints 4, but only
                    // in mode 2.
                    for (int column = 0; column < 3; column++) {
                        if (column == 0) {
                            rows = 6;
                        } else if (column == 1) {
                            rows = 7;
                        } else if (column == 2) {
                            if (game.diceMode != 2) {
                                break;
                            }
                            rows = 4;
                        }
                        for (int row = 0; row < rows; row++) {
                            Object[] valueFont = Yahtzee2.font;
                            if (column == 0) {
                                labelFrames = this.upperLabelFrames;
                            } else if (column == 1) {
                                labelFrames = lowerLabelFrames;
                            } else if (column == 2) {
                                labelFrames = extraLabelFrames;
                            }
                            String value;
                            // After the game ends, every cell shows the stored score. On the
                            // current player's card an open cell shows what the current dice would
                            // score, and a filled cell shows the stored score in the scored style.
                            // On other players' cards an empty cell (-1) shows "-".
                            if (gameOver) {
                                value = String.valueOf(game.getPlayerScoreCard(viewedPlayer).getScore(CARD_LAYOUT[column][row] + 1));
                            } else if (viewedPlayer == game.getCurrentPlayer().getIndex()) {
                                value = String.valueOf(getPotentialScore(CARD_LAYOUT[column][row] + 1));
                                if (categoryStates[CARD_LAYOUT[column][row]] == 1) {
                                    value = String.valueOf(game.getCurrentPlayer().getData().getScore(CARD_LAYOUT[column][row] + 1));
                                    valueFont = scoredFont;
                                    if (column == 0) {
                                        labelFrames = scoredUpperLabelFrames;
                                    } else if (column == 1) {
                                        labelFrames = scoredLowerLabelFrames;
                                    } else if (column == 2) {
                                        labelFrames = scoredExtraLabelFrames;
                                    }
                                }
                            } else {
                                int score = game.getPlayerScoreCard(viewedPlayer).getScore(CARD_LAYOUT[column][row] + 1);
                                if (score == -1) {
                                    value = "-";
                                } else {
                                    value = String.valueOf(score);
                                    valueFont = scoredFont;
                                    if (column == 0) {
                                        labelFrames = scoredUpperLabelFrames;
                                    } else if (column == 1) {
                                        labelFrames = scoredLowerLabelFrames;
                                    } else if (column == 2) {
                                        labelFrames = scoredExtraLabelFrames;
                                    }
                                }
                            }
                            // The label sits 6 pixels below the row top and the value 4 pixels
                            // below it.
                            GameCanvas.drawFrameAt(graphics, labelFrames, columnOrigins[column][0] + labelOffsetX[column],
                                    columnOrigins[column][1] + row * rowHeight + 6, row);
                            GameCanvas.drawText(graphics, valueFont, value, columnOrigins[column][0] + scoreOffsetX[column],
                                    columnOrigins[column][1] + row * rowHeight + 4, 8);
                            // Hinted cells (state 2) get an outline, but only on the current
                            // player's card. Blinking switches flagged cells between 2 and 0,
                            // which makes the outline flash.
                            if (categoryStates[CARD_LAYOUT[column][row]] == 2 && hintsEnabled
                                    && viewedPlayer == game.getCurrentPlayer().getIndex()) {
                                graphics.setColor(16763904);
                                graphics.drawRect(columnOrigins[column][0] + labelOffsetX[column] - 3,
                                        columnOrigins[column][1] + row * rowHeight + 5, cellSize[0] - 1, cellSize[1] - 1);
                            }
                        }
                        // The upper total is painted in the row after column 0's six categories.
                        if (column == 0) {
                            Object[] totalFont = gameOver ? Yahtzee2.font : scoredFont;
                            GameCanvas.drawText(graphics, totalFont, upperTotalLabel, columnOrigins[0][0] + totalLabelX,
                                    columnOrigins[0][1] + 6 * rowHeight + 4, 4);
                            GameCanvas.drawText(graphics, totalFont, String.valueOf(game.getPlayerScoreCard(viewedPlayer).getUpperBonus()),
                                    columnOrigins[0][0] + scoreOffsetX[column], columnOrigins[0][1] + 6 * rowHeight + 4, 8);
                        }
                    }
                    if (cursorInCard) {
                        // The card cursor is drawn half a row above the selected row's top.
                        GameCanvas.drawFrameAt(graphics, cursorFrames, columnOrigins[cardColumn][0] + scoreOffsetX[cardColumn],
                                columnOrigins[cardColumn][1] + cardRow * rowHeight - rowHeight / 2, 0);
                    }
                    GameCanvas.drawText(graphics, titleFont,
                            new StringBuffer().append(cardTitles[2]).append(" : ")
                            .append(String.valueOf(game.getPlayerScoreCard(viewedPlayer).getTotal())).toString(), 64,
                            GameCanvas.getPoint((short) 87)[1], 1);
                    return;
                }
            } else {
                // The board header shows the current player's one-based number, the running score,
                // and the roll count out of three.
                workRect = GameCanvas.getIntTable((short) 1);
                graphics.setColor(7208960);
                graphics.fillRect(workRect[0], workRect[1], workRect[2], workRect[3]);
                GameCanvas.drawText(graphics, Yahtzee2.font,
                        new StringBuffer().append(playerLabel).append(" ")
                        .append(String.valueOf(game.getCurrentPlayer().getIndex() + 1)).toString(),
                        GameCanvas.getPoint((short) 2)[0], GameCanvas.getPoint((short) 2)[1], 20);
                GameCanvas.drawText(graphics, Yahtzee2.font, String.valueOf(game.getCurrentPlayer().getTotal()), 64,
                        GameCanvas.getPoint((short) 3)[1], 1);
                GameCanvas.drawText(graphics, Yahtzee2.font,
                        new StringBuffer().append(this.rollLabel).append(" ").append(String.valueOf(game.getTurnCount()))
                        .append("/3").toString(), GameCanvas.getPoint((short) 4)[0], GameCanvas.getPoint((short) 4)[1], 24);
                for (int i = 0; i < 5; i++) {
                    if (dieVisible[i]) {
                        // Dice values are one-based, and drawDie expects a face index starting at
                        // 0.
                        drawDie(graphics, game.getDice().colorAt(i), game.getDice().faceAt(i) - 1, i, 1, DIE_POSITIONS[i]);
                    }
                }
                // The cup and flying dice are drawn over the still dice so they cover them during
                // the roll.
                if (animating) {
                    GameCanvas.drawFrameAt(graphics, cupFrames, cupX, cupY, 0);
                    for (int i = 0; i < 5; i++) {
                        if (dieFlying[i]) {
                            GameCanvas.drawFrameAt(graphics, dieSprites[i], this.diePositions[i][0], this.diePositions[i][1],
                                    dieSpriteFrames[i]);
                        }
                    }
                }
                workRect = GameCanvas.getIntTable((short) 23);
                graphics.setColor(7208960);
                graphics.fillRect(workRect[0], workRect[1], workRect[2], workRect[3]);
                for (int i = 0; i < 5; i++) {
                    if (holdButtonVisible[i]) {
                        // The die under the cursor uses a separate selected sprite. Other hold
                        // buttons use holdStates as the frame, so held and free buttons look
                        // different.
                        if (selectingDie && selectedDie == i) {
                            GameCanvas.drawFrameAt(graphics, holdButtonSelectedFrames,
                                    GameCanvas.getPoint(HOLD_BUTTON_POSITIONS[i])[0] - 4, GameCanvas.getPoint((short) 17)[1] + 2, 0);
                        } else {
                            GameCanvas.drawFrameFromTable(graphics, holdButtonFrames, HOLD_BUTTON_POSITIONS[i], holdStates[i]);
                        }
                        GameCanvas.drawText(graphics, Yahtzee2.highlightFont, String.valueOf(i + 1),
                                GameCanvas.getPoint(HOLD_BUTTON_POSITIONS[i])[0] + 3,
                                GameCanvas.getPoint(HOLD_BUTTON_POSITIONS[i])[1] - 1, 20);
                    }
                }
                for (int row = 0; row < CATEGORY_GRID.length; row++) {
                    for (int column = 0; column < CATEGORY_GRID[row].length; column++) {
                        if (categoryStates[CATEGORY_GRID[row][column]] != -1) {
                            // The top row of categories is drawn as dice faces: column n shows
                            // face n, so category 0 shows one pip. The bottom row draws its four
                            // extras only in mode 2. Its last cell draws the bonus slot, so the
                            // repeated cell 4 draws nothing.
                            if (row == 0) {
                                drawDie(graphics, 0, column, column, 0, UPPER_CATEGORY_POSITIONS[column]);
                            } else if (row == 1) {
                                GameCanvas.drawFrameFromTable(graphics, categoryBoxFrames, (short) (37 + column),
                                        categoryStates[CATEGORY_GRID[row][column]]);
                                GameCanvas.drawFrameAt(graphics, lowerIconFrames, GameCanvas.getPoint((short) (48 + column))[0],
                                        GameCanvas.getPoint((short) (48 + column))[1], column);
                            } else if (row == 2) {
                                if (game.diceMode == 2 && column < 4) {
                                    GameCanvas.drawFrameFromTable(graphics, categoryBoxFrames, (short) (43 + column),
                                            categoryStates[CATEGORY_GRID[row][column]]);
                                    GameCanvas.drawFrameAt(graphics, extraLabelFrames, GameCanvas.getPoint((short) (54 + column))[0],
                                            GameCanvas.getPoint((short) (54 + column))[1], column);
                                }
                                if (column == CATEGORY_GRID[row].length - 1) {
                                    GameCanvas.drawFrameFromTable(graphics, bonusSlotFrames, (short) 47,
                                            categoryStates[CATEGORY_GRID[row][column]]);
                                }
                            }
                        }
                    }
                }
                if (selectingCategory) {
                    // For an open category the message shows what it would score: the dice score,
                    // the joker score, or the joker score plus "+100" when the bonus applies. For
                    // a filled category it shows the stored score.
                    if (game.getCurrentScoreCard().getScore(selectedCategory + 1) == -1) {
                        String value = String.valueOf(getDiceScore(selectedCategory + 1));
                        if (yahtzeeBonus) {
                            value = new StringBuffer().append(String.valueOf(game.getJokerScore(selectedCategory + 1)))
                                    .append("+100").toString();
                        } else if (jokerActive) {
                            value = String.valueOf(game.getJokerScore(selectedCategory + 1));
                        }
                        GameCanvas.drawText(graphics, Yahtzee2.font,
                                new StringBuffer().append(categoryNames[selectedCategory]).append(": ").append(value).toString(),
                                64, messageY, 1);
                    } else {
                        GameCanvas.drawText(graphics, Yahtzee2.font,
                                new StringBuffer().append(categoryNames[selectedCategory]).append(": ")
                                .append(game.getCurrentPlayer().getData().getScore(selectedCategory + 1)).toString(), 64,
                                messageY, 1);
                    }
                    // The cursor is drawn at the selected category's point, offset 7 right and 6
                    // up.
                    GameCanvas.drawFrameAt(graphics, cursorFrames, GameCanvas.getPoint((short) (31 + selectedCategory))[0] + 7,
                            GameCanvas.getPoint((short) (31 + selectedCategory))[1] - 6, 0);
                } else if (!game.isComputerTurn() && !animating) {
                    // With no category selected, a human player sees the joker message when the
                    // joker's category is already filled, otherwise the current rotating hint.
                    if (jokerActive && game.getCurrentScoreCard().getScore(game.getMostCommonFace()) != -1) {
                        GameCanvas.drawText(graphics, Yahtzee2.font, jokerMessage, 64, messageY, 1);
                    } else {
                        GameCanvas.drawText(graphics, Yahtzee2.font, hintMessages[hintMessageIndex], 64, messageY, 1);
                    }
                }
            }
            return;
        }
    }

    /**
     * Draws a die face: kind 0 is an upper category box, kind 1 a rolled die.
     */
    public void drawDie(Graphics graphics, int style, int face, int slot, int kind, short position) {
        // Each pip is drawn at the box's point plus the offset stored at point pipBase + position.
        // For example, value 2 is face 1 with positions 2 and 4, so a rolled die (pipBase 10)
        // draws pips from points 12 and 14 with frames 2 and 0.
        Object[] boxFrames = this.categoryBoxFrames;
        Object[] pips = this.pipFrames;
        int pipBase = 0;
        int frame = 0;
        if (kind == 0) {
            pipBase = 24;
            frame = categoryStates[slot];
        } else if (kind == 1) {
            pipBase = 10;
            frame = holdStates[slot];
            // In mode 2 the die's style 0, 1 or 2 chooses one of three sprite sets. Any other
            // style keeps the category box sprites. Outside mode 2 the standard die sprites are
            // always used.
            if (game.diceMode == 2) {
                if (style == 0) {
                    boxFrames = dieFrames;
                    pips = diePipFrames;
                } else if (style == 1) {
                    boxFrames = secondDieFrames;
                    pips = secondDiePipFrames;
                } else if (style == 2) {
                    boxFrames = thirdDieFrames;
                    pips = thirdDiePipFrames;
                }
            } else {
                boxFrames = dieFrames;
                pips = diePipFrames;
            }
        }
        GameCanvas.drawFrameFromTable(graphics, boxFrames, position, frame);
        for (int pip = 0; pip < DIE_PIPS[face].length; pip++) {
            GameCanvas.drawFrameAt(graphics, pips, GameCanvas.getPoint(position)[0] + GameCanvas.getPoint((short) (pipBase + DIE_PIPS[face][pip]))[0],
                    GameCanvas.getPoint(position)[1] + GameCanvas.getPoint((short) (pipBase + DIE_PIPS[face][pip]))[1],
                    PIP_FRAMES[DIE_PIPS[face][pip]]);
        }
    }

    public void clearHints() {
        // Only hinted entries (2) go back to empty. Scored and unavailable entries are left as
        // they are.
        for (int i = 0; i < 17; i++) {
            if (categoryStates[i] == 2) {
                categoryStates[i] = 0;
            }
        }
    }

    public void updateHints() {
        // When a joker is forced, only the joker's category is flagged and selected, and only if
        // it is still empty. The method returns here either way, without scanning.
        if (!freeChoice && jokerActive) {
            int category = game.getMostCommonFace();
            if (game.getCurrentScoreCard().getScore(category) == -1) {
                resetHintFlags();
                hintActive = true;
                blinkOn = true;
                hintCategory = category;
                bestCategory = category;
                hintFlags[hintCategory - 1] = 1;
                categoryStates[hintCategory - 1] = 2;
                selectedCategory = hintCategory - 1;
                toggleBlink();
            }
            return;
        }
        bestCategory = 0;
        bestHintScore = 0;
        // Every available category is marked filled (1), worth points (2) or empty (0). Among the
        // open ones scoring above zero, the highest score clears and sets the flags, and an equal
        // score adds a flag. For example, scores 8, 12 and 12 in categories 3, 9 and 11 flag 9 and
        // 11, and bestCategory ends as 11.
        for (int category = 1; category <= 17; category++) {
            if (categoryStates[category - 1] != -1) {
                int score = getPotentialScore(category);
                hintCategory = category;
                if (game.getCurrentScoreCard().isFilled(category)) {
                    categoryStates[category - 1] = 1;
                } else if (score > 0) {
                    categoryStates[category - 1] = 2;
                } else {
                    categoryStates[category - 1] = 0;
                }
                if (score > 0 && game.getCurrentScoreCard().getScore(category) == -1) {
                    hintActive = true;
                    if (score == bestHintScore) {
                        bestCategory = hintCategory;
                        hintFlags[hintCategory - 1] = 1;
                    }
                    if (score > bestHintScore) {
                        bestHintScore = score;
                        resetHintFlags();
                        if (score != 0) {
                            bestCategory = hintCategory;
                            hintFlags[hintCategory - 1] = 1;
                        }
                    }
                }
            }
        }
        // Starting the blink with blinkOn true paints the flagged cells as hinted first. Other
        // cells worth points keep their steady 2 from the scan.
        blinkOn = true;
        hintCategory = bestCategory;
        // The selection is converted to zero-based, and falls back to category 0 when no category
        // scored above zero.
        selectedCategory = hintCategory > 0 ? hintCategory - 1 : hintCategory;
        toggleBlink();
    }

    public void toggleBlink() {
        if (!hintsEnabled) {
            return;
        }
        for (int i = 0; i < 17; i++) {
            // Only flagged categories blink, so scored and unavailable cells are never overwritten
            // here.
            if (hintFlags[i] != -1) {
                categoryStates[i] = blinkOn ? 2 : 0;
            }
        }
        blinkOn = !blinkOn;
    }

    public int getPotentialScore(int category) {
        // The bonus comes first, then the joker, then the plain dice score. The bonus adds 100 to
        // the dice's bonus score for the category.
        if (yahtzeeBonus) {
            return game.getDice().scoreEstimate(category) + 100;
        }
        if (jokerActive) {
            return game.getJokerScore(category);
        }
        return getDiceScore(category);
    }

    public int getDiceScore(int category) {
        // The dice are evaluated again before every lookup, so the result always matches the
        // current values.
        game.countFaces();
        return game.getDice().scoreCategory(category);
    }

    public void resetHintFlags() {
        for (int i = 0; i < 17; i++) {
            hintFlags[i] = -1;
        }
    }

    public void checkJoker() {
        game.countFaces();
        // The joker cases depend on the current dice scoring in category 17. With a positive score
        // already on the card there, the bonus applies as well. With a stored 0, only the joker
        // applies. While category 17 is still empty, neither applies.
        int yahtzeeScore = getDiceScore(17);
        int jokerCategory = game.getMostCommonFace();
        yahtzeeBonus = false;
        jokerActive = false;
        freeChoice = true;
        if (yahtzeeScore > 0) {
            if (game.getCurrentScoreCard().getScore(17) > 0) {
                yahtzeeBonus = true;
                jokerActive = true;
                if (!game.getCurrentScoreCard().isFilled(jokerCategory)) {
                    // The player is forced to the joker's category only while it is still open.
                    // The check uses isFilled in the bonus case and a score of -1 in the plain
                    // joker case.
                    freeChoice = false;
                }
            } else if (game.getCurrentScoreCard().getScore(17) == 0) {
                yahtzeeBonus = false;
                jokerActive = true;
                if (game.getCurrentScoreCard().getScore(jokerCategory) == -1) {
                    freeChoice = false;
                }
            }
        }
        // On the last roll with the joker's category open, dice selection ends and the hint points
        // at that category.
        if (jokerActive && 3 == game.getTurnCount() && game.getCurrentScoreCard().getScore(jokerCategory) == -1) {
            selectingDie = false;
            hintCategory = jokerCategory;
        }
        // Without hints, nothing else would move the cursor, so a forced joker selects its
        // category directly.
        if (!hintsEnabled && !freeChoice && jokerActive) {
            hintCategory = game.getMostCommonFace();
            if (game.getCurrentScoreCard().getScore(hintCategory) == -1) {
                selectedCategory = hintCategory > 0 ? hintCategory - 1 : hintCategory;
                selectCategory(selectedCategory);
            }
        }
    }

    public void commitScore() {
        // Scoring is skipped when a human's selection is already filled. A computer player always
        // scores its chosen category.
        if (categoryStates[selectedCategory] != 1 || game.isComputerTurn()) {
            holdStates[0] = 0;
            holdStates[1] = 0;
            holdStates[2] = 0;
            holdStates[3] = 0;
            holdStates[4] = 0;
            categoryStates[selectedCategory] = 1;
            if (hintsEnabled && hintActive) {
                hintActive = false;
                resetHintFlags();
                clearHints();
            }
            // The stored value comes from getPotentialScore, so bonus and joker scoring apply. The
            // joker flags and the selection are reset afterwards for the next player.
            game.recordScore(selectedCategory + 1, getPotentialScore(selectedCategory + 1));
            freeChoice = true;
            yahtzeeBonus = false;
            jokerActive = false;
            selectedCategory = 0;
        }
    }

    public String buildResults() {
        // ranking and rankingScores cover human players only, while the text lists every seat.
        ranking = new int[game.playerCount - game.computerCount];
        rankingScores = new int[game.playerCount - game.computerCount];
        if (game.playerCount == 1) {
            int total = game.getPlayerScoreCard(0).getTotal();
            ranking[0] = 1;
            rankingScores[0] = total;
            String text = new StringBuffer().append(scoreIntro).append(total).append(" ").append(pointsLabel).append("\n").append("\n")
                    .toString();
            // A single player gets one of five rating messages, with thresholds that depend on the
            // mode. For example, a total of 300 gives message 2 in mode 2 (above 290) but message
            // 1 otherwise (above 280).
            if (game.diceMode == 2) {
                if (total > 360) {
                    return new StringBuffer().append(text).append(ratingMessages[0]).toString();
                }
                if (total > 330) {
                    return new StringBuffer().append(text).append(ratingMessages[1]).toString();
                }
                if (total > 290) {
                    return new StringBuffer().append(text).append(ratingMessages[2]).toString();
                }
                if (total > 240) {
                    return new StringBuffer().append(text).append(ratingMessages[3]).toString();
                }
                return new StringBuffer().append(text).append(ratingMessages[4]).toString();
            }
            if (total > 310) {
                return new StringBuffer().append(text).append(ratingMessages[0]).toString();
            }
            if (total > 280) {
                return new StringBuffer().append(text).append(ratingMessages[1]).toString();
            }
            if (total > 240) {
                return new StringBuffer().append(text).append(ratingMessages[2]).toString();
            }
            if (total > 190) {
                return new StringBuffer().append(text).append(ratingMessages[3]).toString();
            }
            return new StringBuffer().append(text).append(ratingMessages[4]).toString();
        }
        int best = 0;
        int bestIndex = 0;
        // Sized for at most four players.
        int[] totals = new int[4];
        int[] order = new int[4];
        int tied = 0;
        for (int player = 0; player < game.playerCount; player++) {
            totals[player] = game.getPlayerScoreCard(player).getTotal();
        }
        // sort players by total, highest first
        for (int place = 0; place < game.playerCount; place++) {
            for (int player = 0; player < game.playerCount; player++) {
                if (totals[player] > best) {
                    best = totals[player];
                    bestIndex = player;
                }
            }
            order[place] = bestIndex;
            // Counts the players whose total equals the winner's, including the winner, so two or
            // more means a draw.
            if (place == 0) {
                for (int player = 0; player < game.playerCount; player++) {
                    if (totals[order[0]] == totals[player]) {
                        tied++;
                    }
                }
            }
            totals[bestIndex] = 0;
            bestIndex = 0;
            best = 0;
        }
        String text;
        if (tied >= 2) {
            text = new StringBuffer().append(drawMessage).append("\n").append("\n").append(resultsLabel).append(" :").append("\n").toString();
        } else {
            text = new StringBuffer().append(playerWord).append(" ").append(order[0] + 1).append(" ").append(winsLabel).append("!")
                    .append("\n").append("\n").append(resultsLabel).append(" :").append("\n").toString();
        }
        for (int place = 0; place < game.playerCount; place++) {
            text = new StringBuffer().append(text).append(playerWord).append(" ").append(order[place] + 1).append(" : ")
                    .append(game.getPlayerScoreCard(order[place]).getTotal()).append("\n").toString();
        }
        int rank = 0;
        // Keeps only human seats, in finishing order, as one-based numbers. For example, totals
        // 150, 210 and 180 with one computer give order 1, 2, 0 and ranking 2, 1 with scores 210
        // and 150.
        for (int place = 0; place < game.playerCount; place++) {
            if (order[place] < game.playerCount - game.computerCount) {
                ranking[rank] = order[place] + 1;
                rankingScores[rank] = game.getPlayerScoreCard(order[place]).getTotal();
                rank++;
            }
        }
        return text;
    }

    /**
     * Sets both the board position (gridRow, gridColumn) and the card position (cardColumn,
     * cardRow) for a zero-based category. Category 16 becomes grid cell 4 of the last row and card
     * row 6 of column 1. Any other value, such as -1, leaves all four unchanged.
     */
    public void selectCategory(int category) {
        if (category == 0) {
            gridRow = 0;
            cardColumn = 0;
            gridColumn = 0;
            cardRow = 0;
        } else if (category == 1) {
            gridRow = 0;
            cardColumn = 0;
            gridColumn = 1;
            cardRow = 1;
        } else if (category == 2) {
            gridRow = 0;
            cardColumn = 0;
            gridColumn = 2;
            cardRow = 2;
        } else if (category == 3) {
            gridRow = 0;
            cardColumn = 0;
            gridColumn = 3;
            cardRow = 3;
        } else if (category == 4) {
            gridRow = 0;
            cardColumn = 0;
            gridColumn = 4;
            cardRow = 4;
        } else if (category == 5) {
            gridRow = 0;
            cardColumn = 0;
            gridColumn = 5;
            cardRow = 5;
        } else if (category == 6) {
            gridRow = 1;
            cardColumn = 1;
            gridColumn = 0;
            cardRow = 0;
        } else if (category == 7) {
            gridRow = 1;
            cardColumn = 1;
            gridColumn = 1;
            cardRow = 1;
        } else if (category == 8) {
            gridRow = 1;
            cardColumn = 1;
            gridColumn = 2;
            cardRow = 2;
        } else if (category == 9) {
            gridRow = 1;
            cardColumn = 1;
            gridColumn = 3;
            cardRow = 3;
        } else if (category == 10) {
            gridRow = 1;
            cardColumn = 1;
            gridColumn = 4;
            cardRow = 4;
        } else if (category == 11) {
            gridRow = 1;
            cardColumn = 1;
            gridColumn = 5;
            cardRow = 5;
        } else if (category == 16) {
            cardColumn = 1;
            cardRow = 6;
            gridColumn = 4;
            gridRow = 2;
        } else if (category == 12) {
            gridRow = 2;
            cardColumn = 2;
            gridColumn = 0;
            cardRow = 0;
        } else if (category == 13) {
            gridRow = 2;
            cardColumn = 2;
            gridColumn = 1;
            cardRow = 1;
        } else if (category == 14) {
            gridRow = 2;
            cardColumn = 2;
            gridColumn = 2;
            cardRow = 2;
        } else if (category == 15) {
            gridRow = 2;
            cardColumn = 2;
            gridColumn = 3;
            cardRow = 3;
        }
    }

    public void onAppEvent(int event) {
        // Event 2 (pause) saves through state 9, which shows the loading icon first. Event 3
        // (resume) records that the game has resumed, and onFrameTick leaves the screen once both
        // flags are set.
        if (event == 2) {
            setState(9);
        } else if (event == 3) {
            resumed = true;
        }
    }

    public void setSavedGameAvailable(boolean available) {
        // Record id 100 sets the single-player flag and 101 the multiplayer one. saveSettings runs in
        // both cases and updateMenu only for 101; both hooks are empty in this build.
        if (game.recordId == 100) {
            Yahtzee2.singleSaveAvailable = available;
        } else if (game.recordId == 101) {
            Yahtzee2.multiSaveAvailable = available;
        }
        Yahtzee2.saveSettings();
        if (game.recordId == 101) {
            Yahtzee2.updateMenu();
        }
    }

    public void saveGame() {
        saving = true;
        // The game is serialized first. The saved game is marked unavailable while the record is
        // written and available again afterwards. If the write throws, the later lines are
        // skipped, so the flag stays false and saving stays true.
        ByteArrayOutputStream stream = game.saveState();
        setSavedGameAvailable(false);
        GameMidlet.accessRecordStore((byte) 0, Integer.toString(game.recordId), stream.toByteArray());
        setSavedGameAvailable(true);
        saving = false;
    }
}
