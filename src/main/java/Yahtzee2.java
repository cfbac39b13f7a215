import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game midlet that keeps all shared resource state in statics. initResources fills them and event
 * 4 of onAppEvent clears them.
 */
public class Yahtzee2 extends GameMidlet {
    public static int onesSlot = 0;
    public static int twosSlot = 1;
    public static int modeRulesSlot = 2;
    public static int language = 3;
    public static int helpTitlesSlot = 4;
    public static int helpPage1Slot = 5;
    public static int helpPage2Slot = 6;
    public static int helpPage3Slot = 7;
    public static int helpPage4Slot = 8;
    public static int helpPage5Slot = 9;
    public static int helpPage6Slot = 10;
    public static int helpPage7Slot = 11;
    public static int helpPage8Slot = 12;
    public static int helpPage9Slot = 13;
    private static GameCanvas gameScreen;
    public static int[] rowSizes;
    public static Object[] leftArrow;
    public static Object[] rightArrow;
    public static Object[] upArrow;
    public static Object[] downArrow;
    public static int[][] rowRanges;
    public static int[][] rowCounts;
    public static Object[] firstDiceImages;
    public static Object[] secondDiceImages;
    public static int[] firstDiceBounds;
    public static int[] secondDiceBounds;
    public static Object[] iconSet;
    public static boolean[] enabledActions;
    public static Object[] scoreLabels;
    public static int[] scorePositions;
    public static int[] rollPositions;
    public static Object[] buttonLabels;
    public static int[] buttonBounds;
    public static Object[] dieImages;
    public static Object[] dieImagesAlt;
    public static int firstSprite = -1;
    public static int secondSprite = -1;
    public static boolean started = false;
    public static boolean gameOver = false;
    public static short[] spriteFrames;
    public static short[] spriteFramesB;
    public static Image background;
    public static int[] backgroundOffset;
    public static boolean loaded;
    public static boolean ready;
    public static int headerImage;
    public static int footerImage;
    public static int menuTheme;
    public static int helpImage;
    public static int mainTheme;
    public static int effectSound;
    public static boolean soundOn = false;
    public static boolean musicOn = false;
    public static int sideMargin;

    public Yahtzee2() {
        super.frameRate = 0;
        super.foregroundColor = 16777215;
        loaded = false;
        ready = false;
        soundOn = false;
        musicOn = false;
    }

    /**
     * Releases the B group before the main one, in reverse of loadSpriteFrame, because the B group
     * is loaded with the main group as its dependency.
     */
    public static void releaseSpriteFrames(int slot) {
        GameCanvas.unloadResource(spriteFramesB[slot]);
        GameCanvas.unloadResource(spriteFrames[slot]);
    }

    /**
     * The main group loads first with no dependencies. The B group then names it as a dependency,
     * so swapping these two calls breaks the dependency.
     */
    public static void loadSpriteFrame(int slot) {
        short[] dependencies = new short[1];
        dependencies[0] = spriteFrames[slot];
        GameCanvas.loadGroup(spriteFrames[slot], null);
        GameCanvas.loadGroup(spriteFramesB[slot], dependencies);
    }

    /**
     * The static copy lets paintSlots read the label flags of the current screen.
     */
    public void setScreen(GameCanvas canvas) {
        super.setNextCanvas(canvas);
        gameScreen = canvas;
    }

    /**
     * Staged set-up in which each step relies on the earlier ones. Step 0 only fills the two id
     * tables, indexed by the slot constants 0 to 13. Step 1 selects group 0, which steps 2 to 4
     * then read from.
     */
    public static void initResources(int step) {
        switch (step) {
            case 0:
                spriteFrames = new short[14];
                spriteFramesB = new short[14];
                spriteFrames[onesSlot] = 3;
                spriteFrames[twosSlot] = 5;
                spriteFrames[modeRulesSlot] = 27;
                spriteFrames[language] = 29;
                spriteFrames[helpTitlesSlot] = 7;
                spriteFrames[helpPage1Slot] = 9;
                spriteFrames[helpPage2Slot] = 10;
                spriteFrames[helpPage3Slot] = 11;
                spriteFrames[helpPage4Slot] = 12;
                spriteFrames[helpPage5Slot] = 13;
                spriteFrames[helpPage6Slot] = 14;
                spriteFrames[helpPage7Slot] = 15;
                spriteFrames[helpPage8Slot] = 16;
                spriteFrames[helpPage9Slot] = 17;
                spriteFramesB[onesSlot] = 4;
                spriteFramesB[twosSlot] = 6;
                spriteFramesB[modeRulesSlot] = 28;
                spriteFramesB[language] = 31;
                spriteFramesB[helpTitlesSlot] = 8;
                spriteFramesB[helpPage1Slot] = 18;
                spriteFramesB[helpPage2Slot] = 19;
                spriteFramesB[helpPage3Slot] = 20;
                spriteFramesB[helpPage4Slot] = 21;
                spriteFramesB[helpPage5Slot] = 22;
                spriteFramesB[helpPage6Slot] = 23;
                spriteFramesB[helpPage7Slot] = 24;
                spriteFramesB[helpPage8Slot] = 25;
                spriteFramesB[helpPage9Slot] = 26;
                break;
            case 1:
                // Group 0 must be loaded and selected before any of the getters below read from
                // it.
                GameCanvas.loadGroup((short) 0, null);
                GameCanvas.selectGroup((short) 0);
                firstDiceBounds = GameCanvas.getPoint((short) 25);
                secondDiceBounds = GameCanvas.getPoint((short) 27);
                firstDiceImages = GameCanvas.createFrame((short) 24);
                secondDiceImages = GameCanvas.createFrame((short) 26);
                dieImages = GameCanvas.getFrameSet((short) 12);
                dieImagesAlt = GameCanvas.getFrameSet((short) 13);
                // These counts come from the frame sets fetched just above, so they must stay
                // after those lines.
                firstSprite = GameCanvas.getSequenceLength(dieImages);
                secondSprite = GameCanvas.getSequenceLength(dieImagesAlt);
                sideMargin = ((Integer) GameCanvas.getResource((short) 11)).intValue();
                break;
            case 2:
                rowSizes = new int[4];
                rowSizes[0] = 2;
                rowSizes[1] = 2;
                rowSizes[2] = 2;
                rowSizes[3] = 2;
                rowRanges = new int[4][2];
                rowRanges[0] = GameCanvas.getIntTable((short) 1);
                // The second entry of each row table is scaled down, halved for rows 0 and 1 and
                // divided by three for rows 2 and 3. For example, 60 becomes 30 or 20.
                rowRanges[0][1] = rowRanges[0][1] / 2;
                rowRanges[1] = GameCanvas.getIntTable((short) 2);
                rowRanges[1][1] = rowRanges[1][1] / 2;
                rowRanges[2] = GameCanvas.getIntTable((short) 3);
                rowRanges[2][1] = rowRanges[2][1] / 3;
                rowRanges[3] = GameCanvas.getIntTable((short) 4);
                rowRanges[3][1] = rowRanges[3][1] / 3;
                rowCounts = new int[4][2];
                scoreLabels = GameCanvas.createFrame((short) 21);
                rollPositions = new int[2];
                rollPositions[0] = 0;
                rollPositions[1] = 0;
                scorePositions = GameCanvas.getIntTable((short) 5);
                buttonLabels = GameCanvas.createFrame((short) 20);
                buttonBounds = GameCanvas.getIntTable((short) 0);
                // The second button entry is halved the same way, so 40 becomes 20.
                buttonBounds[1] = buttonBounds[1] / 2;
                break;
            case 3:
                Object[] headerEntry = GameCanvas.getArray((short) 31);
                // Each entry is registered as bytes plus mime type, and the returned handle is
                // kept for later playback.
                headerImage = GameMidlet.getResources().addSound(GameCanvas.getImageBytes(headerEntry), GameCanvas.getMimeType(headerEntry));
                Object[] footerEntry = GameCanvas.getArray((short) 32);
                footerImage = GameMidlet.getResources().addSound(GameCanvas.getImageBytes(footerEntry), GameCanvas.getMimeType(footerEntry));
                Object[] menuEntry = GameCanvas.getArray((short) 33);
                menuTheme = GameMidlet.getResources().addSound(GameCanvas.getImageBytes(menuEntry), GameCanvas.getMimeType(menuEntry));
                Object[] helpEntry = GameCanvas.getArray((short) 30);
                helpImage = GameMidlet.getResources().addSound(GameCanvas.getImageBytes(helpEntry), GameCanvas.getMimeType(helpEntry));
                Object[] exitEntry = GameCanvas.getArray((short) 29);
                mainTheme = GameMidlet.getResources().addSound(GameCanvas.getImageBytes(exitEntry), GameCanvas.getMimeType(exitEntry));
                Object[] soundEntry = GameCanvas.getArray((short) 28);
                effectSound = GameMidlet.getResources().addSound(GameCanvas.getImageBytes(soundEntry), GameCanvas.getMimeType(soundEntry));
                break;
            case 4:
                iconSet = GameCanvas.cloneFrame((short) 22, (short) 23);
                gameOver = false;
                started = false;
                // All six flags end up true. Options 0 and 1 are also switched on in the resource
                // manager, next to flags 1 and 3.
                enabledActions = new boolean[6];
                enabledActions[2] = true;
                enabledActions[4] = true;
                enabledActions[5] = true;
                enabledActions[0] = true;
                enabledActions[1] = true;
                GameMidlet.getResources().setOption(0, true);
                enabledActions[3] = true;
                GameMidlet.getResources().setOption(1, true);
        }
    }

    public void onAppEvent(int event) {
        switch (event) {
            case 0:
                // The background and its offset are set before the timer resumes, so the first
                // frame already has them.
                background = GameCanvas.hourglassImage;
                backgroundOffset = new int[2];
                backgroundOffset[0] = 52;
                backgroundOffset[1] = 68;
                super.resumeTimer();
                break;
            case 1:
                this.setScreen(new IntroScreen());
                break;
            case 2:
                // The timer stops first so nothing repaints while the labels are reset and sound
                // stops.
                super.pauseTimer();
                GameCanvas canvas = super.getCurrentCanvas();
                // A label with both bit 1 and bit 2 set is reset to its slot's bounds with the
                // value 5.
                if (canvas != null && (canvas.labelFlags[0] & 1) == 1 && (canvas.labelFlags[0] & 2) == 2) {
                    canvas.setLabel(0, canvas.labels[0], firstDiceBounds, 5);
                }

                if (canvas != null && (canvas.labelFlags[1] & 1) == 1 && (canvas.labelFlags[1] & 2) == 2) {
                    canvas.setLabel(1, canvas.labels[1], secondDiceBounds, 5);
                }

                GameMidlet.getResources().stopAll();
                if (canvas != null && canvas instanceof ScoreScreen) {
                    ((ScoreScreen) canvas).onDialogResult(2);
                }
                break;
            case 3:
                super.resumeTimer();
                GameCanvas resumedCanvas = super.getCurrentCanvas();
                if (resumedCanvas != null && resumedCanvas instanceof ScoreScreen) {
                    ((ScoreScreen) resumedCanvas).onDialogResult(3);
                }
                break;
            case 4:
                GameCanvas closingCanvas = super.getCurrentCanvas();
                // The saving flag keeps saveGame from running twice when a save is already
                // under way.
                if (closingCanvas != null && closingCanvas instanceof ScoreScreen && !ScoreScreen.saving) {
                    ((ScoreScreen) closingCanvas).saveGame();
                }

                GameMidlet.getResources().stopAll();
                GameMidlet.getResources().releaseAll();
                // Dropping every static reference lets the data be collected. A later start has to
                // run initResources again before these are read.
                gameScreen = null;
                spriteFrames = null;
                spriteFramesB = null;
                firstDiceBounds = null;
                secondDiceBounds = null;
                firstDiceImages = null;
                secondDiceImages = null;
                dieImages = null;
                dieImagesAlt = null;
                enabledActions = null;
                background = null;
                rowCounts = (int[][]) null;
                rowSizes = null;
                rowRanges = (int[][]) null;
                backgroundOffset = null;
                scoreLabels = null;
                rollPositions = null;
                scorePositions = null;
                buttonLabels = null;
                buttonBounds = null;
                iconSet = null;
                // Group 0 is unloaded only after all references into it are cleared.
                GameCanvas.unloadResource((short) 0);
                GameCanvas.releaseAll();
        }

    }

    public static void onPause() {
    }

    public static void onEvent(Callback callback) {
    }

    public static void paintSlots(Graphics graphics) {
        // Nothing is drawn while neither slot has any flag bit set.
        if (gameScreen.labelFlags[0] != 0 || gameScreen.labelFlags[1] != 0) {
            Object[] frames = null;
            int[] bounds = null;
            int frameIndex = -1;

            // frameIndex is reset in the loop update and slot advances at the bottom, so each pass
            // handles one slot.
            for (int slot = 0; slot < 2; frameIndex = -1) {
                if ((gameScreen.labelFlags[slot] & 1) == 1) {
                    if (slot == 0) {
                        frames = firstDiceImages;
                        bounds = firstDiceBounds;
                    } else if (slot == 1) {
                        frames = secondDiceImages;
                        bounds = secondDiceBounds;
                    }

                    // Bit 4 takes precedence over bit 2: bit 4 gives frame 0, bit 2 gives frame 1,
                    // and neither gives frame 2.
                    if ((gameScreen.labelFlags[slot] & 4) == 4) {
                        frameIndex = 0;
                    } else if ((gameScreen.labelFlags[slot] & 2) == 2) {
                        frameIndex = 1;
                    } else {
                        frameIndex = 2;
                    }

                    GameCanvas.drawFrameAt(graphics, frames, bounds[0], bounds[1], frameIndex);
                    // The text is centred in the slot's bounds and lifted 2 pixels. For example, y
                    // 10 and height 20 give 18.
                    GameCanvas.drawText(graphics, dieImages, gameScreen.labels[slot], bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2 - 2, 1);
                }

                ++slot;
            }

        }
    }

    /**
     * With respectSetting false the vibration happens whatever flag 3 says. The 750 ms pause runs
     * only when pauseAfter and flag 0 are both set.
     */
    public void showResult(boolean respectSetting, boolean pauseAfter) {
        if (!respectSetting || enabledActions[3]) {
            GameMidlet.getResources().stopAll();
            GameMidlet.getResources().vibrate2(100, 500, this);
            if (pauseAfter && enabledActions[0]) {
                try {
                    Thread.sleep(750L);
                } catch (InterruptedException e) {
                    // An interrupt only ends the pause early.
                    ;
                }
            }
        }

    }

    public static void pressAt(int x, int y) {
        // Playback on press needs flag 1, while playback on release in releaseAt needs flag 0.
        if (enabledActions[1]) {
            GameMidlet.getResources().play(x, y, 2);
        }

    }

    public static void releaseAt(int x, int y) {
        if (enabledActions[0]) {
            GameMidlet.getResources().play(x, y, 1);
        }

    }

    public static void onResume() {
    }
}
