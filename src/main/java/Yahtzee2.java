/*
 * Sets up and tears down the shared resources of the game's screens and answers the application's
 * lifecycle events. initResources is called step by step: step 0 fills the language group tables,
 * step 1 loads and selects group 0 and reads soft-key and font data, step 2 arrow and title data,
 * step 3 the sounds and step 4 the background and default settings. Steps 2 to 4 load no group of
 * their own and read resource ids after step 1 selected group 0. The public static fields are
 * shared with the screens, and drawSoftKeys, vibrate, playSound and playMusic read them, so they
 * need the matching steps done first. The last event saves an open score screen, stops and
 * releases sounds and clears the static references.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Yahtzee2 extends GameMidlet {
    /**
     * Slot numbers index languageBaseGroups and languageGroups, both sized 14 for slots 0 to 13;
     * the field named language is slot 3.
     */
    public static int menuSlot = 0;
    public static int aboutSlot = 1;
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
    /**
     * Each of the four entries is set to 2 in initResources step 2.
     */
    public static int[] arrowStates;
    public static Object[] leftArrow;
    public static Object[] rightArrow;
    public static Object[] upArrow;
    public static Object[] downArrow;
    /**
     * One row per arrow; step 2 divides each row's second value by 2 for arrows 0 and 1 and by 3
     * for arrows 2 and 3.
     */
    public static int[][] arrowFrameSizes;
    public static int[][] arrowPositions;
    public static Object[] leftSoftKeyFrames;
    public static Object[] rightSoftKeyFrames;
    public static int[] leftSoftKeyArea;
    public static int[] rightSoftKeyArea;
    public static Object[] background;
    /**
     * Index 0 gates music and the pause after vibrating, index 1 gates sound effects and index 3
     * gates vibration; step 4 sets all six entries to true.
     */
    public static boolean[] settings;
    public static Object[] titleFrames;
    public static int[] titleSize;
    public static int[] titlePosition;
    public static Object[] arrowButtonFrames;
    public static int[] arrowSize;
    public static Object[] font;
    public static Object[] highlightFont;
    /**
     * Both heights stay -1 until step 1 reads them from the font sequences.
     */
    public static int fontHeight = -1;
    public static int highlightFontHeight = -1;
    public static boolean singleSaveAvailable = false;
    public static boolean multiSaveAvailable = false;
    public static short[] languageBaseGroups;
    public static short[] languageGroups;
    public static Image loadingImage;
    public static int[] loadingIconPosition;
    public static boolean loading;
    public static boolean loadingShown;
    public static int backSound;
    public static int selectSound;
    public static int menuTheme;
    public static int scoreSound;
    public static int gameOverMusic;
    public static int rollSound;
    public static boolean cheatsEnabled = false;
    public static boolean cheatsUsed = false;
    public static int sideMargin;

    /**
     * 16777215 is 0xFFFFFF, white in RGB.
     */
    public Yahtzee2() {
        super.frameRate = 0;
        super.foregroundColor = 16777215;
        loading = false;
        loadingShown = false;
        cheatsEnabled = false;
        cheatsUsed = false;
    }

    /**
     * Releases the B group before the main one, in reverse of loadLanguage, because the B group
     * is loaded with the main group as its dependency.
     */
    public static void unloadLanguage(int slot) {
        GameCanvas.unloadResource(languageGroups[slot]);
        GameCanvas.unloadResource(languageBaseGroups[slot]);
    }

    /**
     * Slot must be 0 to 13. The base group is loaded first with no dependencies, then the second
     * group is loaded naming the base group as its one dependency.
     */
    public static void loadLanguage(int slot) {
        short[] dependencies = new short[1];
        dependencies[0] = languageBaseGroups[slot];
        GameCanvas.loadGroup(languageBaseGroups[slot], null);
        GameCanvas.loadGroup(languageGroups[slot], dependencies);
    }

    /**
     * The static copy lets drawSoftKeys read the label flags of the current screen.
     */
    public void setScreen(GameCanvas canvas) {
        super.setNextCanvas(canvas);
        gameScreen = canvas;
    }

    /**
     * Step 0 pairs each slot with a base group and a second group, e.g. the menu slot uses groups
     * 3 and 4.
     */
    public static void initResources(int step) {
        switch (step) {
            case 0:
                languageBaseGroups = new short[14];
                languageGroups = new short[14];
                languageBaseGroups[menuSlot] = 3;
                languageBaseGroups[aboutSlot] = 5;
                languageBaseGroups[modeRulesSlot] = 27;
                languageBaseGroups[language] = 29;
                languageBaseGroups[helpTitlesSlot] = 7;
                languageBaseGroups[helpPage1Slot] = 9;
                languageBaseGroups[helpPage2Slot] = 10;
                languageBaseGroups[helpPage3Slot] = 11;
                languageBaseGroups[helpPage4Slot] = 12;
                languageBaseGroups[helpPage5Slot] = 13;
                languageBaseGroups[helpPage6Slot] = 14;
                languageBaseGroups[helpPage7Slot] = 15;
                languageBaseGroups[helpPage8Slot] = 16;
                languageBaseGroups[helpPage9Slot] = 17;
                languageGroups[menuSlot] = 4;
                languageGroups[aboutSlot] = 6;
                languageGroups[modeRulesSlot] = 28;
                languageGroups[language] = 31;
                languageGroups[helpTitlesSlot] = 8;
                languageGroups[helpPage1Slot] = 18;
                languageGroups[helpPage2Slot] = 19;
                languageGroups[helpPage3Slot] = 20;
                languageGroups[helpPage4Slot] = 21;
                languageGroups[helpPage5Slot] = 22;
                languageGroups[helpPage6Slot] = 23;
                languageGroups[helpPage7Slot] = 24;
                languageGroups[helpPage8Slot] = 25;
                languageGroups[helpPage9Slot] = 26;
                break;
            case 1:
                GameCanvas.loadGroup((short) 0, null);
                GameCanvas.selectGroup((short) 0);
                // The soft-key areas are read as x, y, width and height by drawSoftKeys.
                leftSoftKeyArea = GameCanvas.getPoint((short) 25);
                rightSoftKeyArea = GameCanvas.getPoint((short) 27);
                leftSoftKeyFrames = GameCanvas.createFrame((short) 24);
                rightSoftKeyFrames = GameCanvas.createFrame((short) 26);
                font = GameCanvas.getFrameSet((short) 12);
                highlightFont = GameCanvas.getFrameSet((short) 13);
                fontHeight = GameCanvas.getSequenceLength(font);
                highlightFontHeight = GameCanvas.getSequenceLength(highlightFont);
                // The cast needs resource 11 to be an Integer, or a ClassCastException is thrown.
                sideMargin = ((Integer) GameCanvas.getResource((short) 11)).intValue();
                break;
            case 2:
                arrowStates = new int[4];
                arrowStates[0] = 2;
                arrowStates[1] = 2;
                arrowStates[2] = 2;
                arrowStates[3] = 2;
                arrowFrameSizes = new int[4][2];
                arrowFrameSizes[0] = GameCanvas.getIntTable((short) 1);
                arrowFrameSizes[0][1] = arrowFrameSizes[0][1] / 2;
                arrowFrameSizes[1] = GameCanvas.getIntTable((short) 2);
                arrowFrameSizes[1][1] = arrowFrameSizes[1][1] / 2;
                arrowFrameSizes[2] = GameCanvas.getIntTable((short) 3);
                arrowFrameSizes[2][1] = arrowFrameSizes[2][1] / 3;
                arrowFrameSizes[3] = GameCanvas.getIntTable((short) 4);
                arrowFrameSizes[3][1] = arrowFrameSizes[3][1] / 3;
                // Both arrays start at zero: arrowPositions has no values set here and the title
                // sits at the origin.
                arrowPositions = new int[4][2];
                titleFrames = GameCanvas.createFrame((short) 21);
                titlePosition = new int[2];
                titlePosition[0] = 0;
                titlePosition[1] = 0;
                titleSize = GameCanvas.getIntTable((short) 5);
                arrowButtonFrames = GameCanvas.createFrame((short) 20);
                arrowSize = GameCanvas.getIntTable((short) 0);
                arrowSize[1] = arrowSize[1] / 2;
                break;
            case 3:
                // Each sound entry gives its bytes and MIME type to addSound, and the returned id
                // is kept for playSound or playMusic.
                Object[] backEntry = GameCanvas.getArray((short) 31);
                backSound = GameMidlet.getResources().addSound(GameCanvas.getImageBytes(backEntry), GameCanvas.getMimeType(backEntry));
                Object[] selectEntry = GameCanvas.getArray((short) 32);
                selectSound = GameMidlet.getResources().addSound(GameCanvas.getImageBytes(selectEntry), GameCanvas.getMimeType(selectEntry));
                Object[] menuEntry = GameCanvas.getArray((short) 33);
                menuTheme = GameMidlet.getResources().addSound(GameCanvas.getImageBytes(menuEntry), GameCanvas.getMimeType(menuEntry));
                Object[] scoreEntry = GameCanvas.getArray((short) 30);
                scoreSound = GameMidlet.getResources().addSound(GameCanvas.getImageBytes(scoreEntry), GameCanvas.getMimeType(scoreEntry));
                Object[] gameOverEntry = GameCanvas.getArray((short) 29);
                gameOverMusic = GameMidlet.getResources().addSound(GameCanvas.getImageBytes(gameOverEntry), GameCanvas.getMimeType(gameOverEntry));
                Object[] rollEntry = GameCanvas.getArray((short) 28);
                rollSound = GameMidlet.getResources().addSound(GameCanvas.getImageBytes(rollEntry), GameCanvas.getMimeType(rollEntry));
                break;
            case 4:
                // Both save flags are cleared here and the defaults turn every setting on; options
                // 0 and 1 are set on the shared resources as well.
                background = GameCanvas.cloneFrame((short) 22, (short) 23);
                multiSaveAvailable = false;
                singleSaveAvailable = false;
                settings = new boolean[6];
                settings[2] = true;
                settings[4] = true;
                settings[5] = true;
                settings[0] = true;
                settings[1] = true;
                GameMidlet.getResources().setOption(0, true);
                settings[3] = true;
                GameMidlet.getResources().setOption(1, true);
        }
    }

    /**
     * Event 0 starts the timer with a loading image, 1 shows the intro screen, 2 stops the timer
     * and all sounds, 3 restarts the timer and 4 saves and releases everything.
     */
    public void onAppEvent(int event) {
        switch (event) {
            case 0:
                // The loading image and its position are set before the timer resumes, so the first
                // frame already has them.
                loadingImage = GameCanvas.hourglassImage;
                loadingIconPosition = new int[2];
                loadingIconPosition[0] = 52;
                loadingIconPosition[1] = 68;
                super.resumeTimer();
                break;
            case 1:
                this.setScreen(new IntroScreen());
                break;
            case 2:
                super.pauseTimer();
                GameCanvas canvas = super.getCurrentCanvas();
                // For each soft key whose flags have both bit 1 and bit 2 set, the label is set
                // again at its soft-key area with mode 5 while paused.
                if (canvas != null && (canvas.labelFlags[0] & 1) == 1 && (canvas.labelFlags[0] & 2) == 2) {
                    canvas.setLabel(0, canvas.labels[0], leftSoftKeyArea, 5);
                }

                if (canvas != null && (canvas.labelFlags[1] & 1) == 1 && (canvas.labelFlags[1] & 2) == 2) {
                    canvas.setLabel(1, canvas.labels[1], rightSoftKeyArea, 5);
                }

                GameMidlet.getResources().stopAll();
                // A score screen is told of the pause and of the resume with the same event
                // numbers.
                if (canvas != null && canvas instanceof ScoreScreen) {
                    ((ScoreScreen) canvas).onAppEvent(2);
                }
                break;
            case 3:
                super.resumeTimer();
                GameCanvas resumedCanvas = super.getCurrentCanvas();
                if (resumedCanvas != null && resumedCanvas instanceof ScoreScreen) {
                    ((ScoreScreen) resumedCanvas).onAppEvent(3);
                }
                break;
            case 4:
                GameCanvas closingCanvas = super.getCurrentCanvas();
                // The saving flag keeps saveGame from running twice when a save is already
                // under way.
                if (closingCanvas != null && closingCanvas instanceof ScoreScreen && !ScoreScreen.saving) {
                    ((ScoreScreen) closingCanvas).saveGame();
                }

                // Sounds are stopped before they are released, and the statics are cleared before
                // group 0, loaded in step 1, is unloaded.
                GameMidlet.getResources().stopAll();
                GameMidlet.getResources().releaseAll();
                gameScreen = null;
                languageBaseGroups = null;
                languageGroups = null;
                leftSoftKeyArea = null;
                rightSoftKeyArea = null;
                leftSoftKeyFrames = null;
                rightSoftKeyFrames = null;
                font = null;
                highlightFont = null;
                settings = null;
                loadingImage = null;
                arrowPositions = null;
                arrowStates = null;
                arrowFrameSizes = null;
                loadingIconPosition = null;
                titleFrames = null;
                titlePosition = null;
                titleSize = null;
                arrowButtonFrames = null;
                arrowSize = null;
                background = null;
                GameCanvas.unloadResource((short) 0);
                GameCanvas.releaseAll();
        }

    }

    public static void saveSettings() {
    }

    public static void onEvent(Callback callback) {
    }

    /**
     * gameScreen must have been set through setScreen first. A key is drawn when flag bit 1 is
     * set; bit 4 picks frame 0, else bit 2 picks frame 1, else frame 2, so flags 3 draw frame 1
     * and flags 7 draw frame 0.
     */
    public static void drawSoftKeys(Graphics graphics) {
        if (gameScreen.labelFlags[0] != 0 || gameScreen.labelFlags[1] != 0) {
            Object[] frames = null;
            int[] bounds = null;
            int frameIndex = -1;

            // The update clause only resets frameIndex; slot is advanced at the end of the body.
            for (int slot = 0; slot < 2; frameIndex = -1) {
                if ((gameScreen.labelFlags[slot] & 1) == 1) {
                    if (slot == 0) {
                        frames = leftSoftKeyFrames;
                        bounds = leftSoftKeyArea;
                    } else if (slot == 1) {
                        frames = rightSoftKeyFrames;
                        bounds = rightSoftKeyArea;
                    }

                    if ((gameScreen.labelFlags[slot] & 4) == 4) {
                        frameIndex = 0;
                    } else if ((gameScreen.labelFlags[slot] & 2) == 2) {
                        frameIndex = 1;
                    } else {
                        frameIndex = 2;
                    }

                    GameCanvas.drawFrameAt(graphics, frames, bounds[0], bounds[1], frameIndex);
                    // The label is centred in the key area, drawn 2 pixels above the middle.
                    GameCanvas.drawText(graphics, font, gameScreen.labels[slot], bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2 - 2, 1);
                }

                ++slot;
            }

        }
    }

    /**
     * With respectSetting false the device vibrates regardless of settings[3]; any playing sound
     * is stopped first.
     */
    public void vibrate(boolean respectSetting, boolean pauseAfter) {
        if (!respectSetting || settings[3]) {
            GameMidlet.getResources().stopAll();
            GameMidlet.getResources().vibrate(100, 500, this);
            // The 750 ms sleep blocks the calling thread, and an interrupt just ends it early.
            if (pauseAfter && settings[0]) {
                try {
                    Thread.sleep(750L);
                } catch (InterruptedException e) {
                    ;
                }
            }
        }

    }

    public static void playSound(int sound, int loops) {
        // Sound effects need flag 1, while music in playMusic needs flag 0.
        if (settings[1]) {
            GameMidlet.getResources().play(sound, loops, 2);
        }

    }

    public static void playMusic(int music, int loops) {
        if (settings[0]) {
            GameMidlet.getResources().play(music, loops, 1);
        }

    }

    public static void updateMenu() {
    }
}
