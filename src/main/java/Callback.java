/*
 * Runs the menu screens on a 128-pixel-wide canvas: main menu, in-game menu, settings, new-game
 * options, paged help and about texts, high score tables, name entry for a new score and several
 * confirmation messages. showAction builds a screen from an action id by filling per-screen fields
 * and an actionTable that maps soft keys and list rows to further action ids. onKeyPressed and
 * onKeyReleased move the cursor, edit values and follow that table, and paintContent draws from
 * the same fields. Work that has to wait, such as saving settings, resetting or inserting scores
 * and showing the loading image, goes through pendingTransition and the loading flags to
 * onFrameTick, which then calls showAction again. Every screen reads columnPositions, panelRects
 * and the score tables, which onFocusChanged(true) creates.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Callback extends GameCanvas {
	/**
	 * Second index into the rows of columnPositions and panelRects. In columnPositions slot
	 * FIELD_X holds a left x and FIELD_WIDTH a width; panelRects reuses the same two slots for a
	 * top y and a height.
	 */
	private static int FIELD_X = 0;
	private static int FIELD_WIDTH = 1;
	/**
	 * Row indexes: columnPositions has three rows (TOP, MID, LOW) and panelRects five (all of
	 * these), both filled in onFocusChanged.
	 */
	private static int PANEL_TOP = 0;
	private static int PANEL_MID = 1;
	private static int PANEL_LOW = 2;
	private static int PANEL_FOOT = 3;
	private static int PANEL_EXTRA = 4;
	/**
	 * Time of the last key of the secret sequence; onFrameTick compares it once a second has
	 * passed.
	 */
	private long lastTouchTime;
	/**
	 * Characters collected while cheatArmed is set, only '0' and '*'.
	 */
	private String keyBuffer = "";
	private boolean cheatArmed = false;
	/**
	 * Set by onKeyPressed so that onKeyReleased drops exactly one release.
	 */
	private boolean suppressInput = false;
	/**
	 * previousAction is the screen shown before the current one; it gives the back target of
	 * screens 20 and 56 and tells onFrameTick which deferred job to run. currentAction 0 means the
	 * menu has handed over to the game screen and paints nothing.
	 */
	private int previousAction = -1;
	private int currentAction = -1;
	/**
	 * 0 is a list whose rows start actions, 1 a list whose rows hold values changed with left and
	 * right, 2 paged text; -1 until a screen is built.
	 */
	private int layoutMode = -1;
	/**
	 * cursorRow is an absolute row index and scrollOffset the first visible row; the key handlers
	 * keep scrollOffset <= cursorRow < scrollOffset + visibleCount.
	 */
	private int cursorRow = 0;
	/**
	 * itemCount is the number of list rows, or -1 on text screens, which makes layoutRows always
	 * add a scroll bar. visibleRows is how many rows fit in the panel and visibleCount how many
	 * are drawn.
	 */
	private int itemCount = -1;
	private int visibleRows = -1;
	private int visibleCount = -1;
	private int scrollOffset = 0;
	private String title = "";
	private String[] itemLabels;
	/**
	 * Content rectangle {x, y, width, height} set by layoutRows.
	 */
	private int bounds[];
	/**
	 * headerHeight and rowHeight come from resources 9 and 10 in onFocusChanged.
	 */
	private int headerHeight;
	private int rowHeight;
	private boolean hasHeader;
	private boolean showBackground;
	private int columnPositions[][];
	private int panelRects[][];
	/**
	 * Targets for showAction: index 0 for the left soft key, 1 for the right one and, on layout 0
	 * screens, 2 + row for each list row. An entry of -1 disables that soft key.
	 */
	private int actionTable[];
	private String[] toggleLabels;
	private boolean toggleStates[];
	private String subLabelsA[];
	private String subLabelsB[];
	/**
	 * Options edited on screen 4: subValue from 1 to 4 (at least 2 when optionIndex is 1),
	 * subCount from 0 to subValue - 1, optionIndex and optionSub from 0 to 2. Case 18 passes them
	 * to a new GameState.
	 */
	private int subValue = -1;
	private int subCount = -1;
	private int optionIndex = -1;
	private int optionSub = -1;
	/**
	 * Copies of the options set in onFocusChanged and on screen 11; screens 8, 10 and action 19
	 * read them.
	 */
	public int savedValue = -1;
	public int savedCount = -1;
	public int savedIndex = -1;
	public int savedSub = -1;
	/**
	 * Per-row value text and width on layout 1 screens; the width decides where each row's left
	 * arrow goes.
	 */
	private String[] valueStrings;
	private int valueWidths[];
	/**
	 * On layout 2 screens menuTexts[menuIndex] holds the pages of one text, each page a Vector of
	 * lines, and itemIndex is the page shown. menuLabels, when set, titles each text and left or
	 * right switches between them.
	 */
	private String[] menuLabels;
	private Vector[] menuTexts;
	private int menuIndex = -1;
	private int itemIndex = -1;
	/**
	 * lineWrap turns on vertical centering in paintContent; alignment is passed to
	 * GameCanvas.drawLines.
	 */
	private boolean lineWrap;
	private int alignment;
	/**
	 * Scroll bar parts: cursorBounds is the thumb's x and y, highlightBox the track rectangle,
	 * cursorIcon the thumb frame and metrics a table whose [0] is the bar width and whose [1]
	 * shortens the thumb's travel.
	 */
	private int cursorBounds[];
	private int highlightBox[];
	private Object[] cursorIcon;
	private int metrics[];
	/**
	 * Box behind the text title on screens with menuLabels; set by layoutHighlight.
	 */
	private int highlightRect[];
	/**
	 * High score tables: three rows, one per option value of optionIndex, of five entries kept in
	 * descending order by the insertion in onFrameTick.
	 */
	private int[][] scores;
	private String[][] names;
	/**
	 * Score columns of screen 7, drawn over the same bounds as the names in menuTexts.
	 */
	private Vector detailVectors[];
	/**
	 * Set only by the score constructor: playerScores[rankIndex] is shown on screen 9 and
	 * scoreTargets[rankIndex] is inserted into the table. nextSlot is its table position, or -1
	 * when it does not qualify.
	 */
	private int playerScores[];
	private int scoreTargets[];
	private int rankIndex = -1;
	private int nextSlot = -1;
	/**
	 * Set from the GameState record id in the constructor, true after screens 4 and 10, false
	 * after screens 1 and 11. Case 18 keeps the edited options only when it is true, and case 19
	 * uses it to choose which save flag to pass.
	 */
	private boolean demoMode;
	/**
	 * True only right after the left soft key on screen 10 or 11; screen 8 then describes
	 * savedIndex and continues with action 19.
	 */
	private boolean canUndo;
	/**
	 * Picks the first screen in onFocusChanged; clearScreen turns it off.
	 */
	private boolean active;
	/**
	 * Text fields for name entry on screen 9; popupIndex selects the one that gets keys and ticks.
	 */
	private TextInput[] popups;
	private int popupIndex = 0;
	/**
	 * When true, building screen 1 restarts the menu theme; set for a null GameState and after
	 * confirming a name on screen 9.
	 */
	private boolean pendingReset = false;
	private String buyUri = "";
	/**
	 * Set by onKeyReleased to defer saving or score work to onFrameTick; while it is set
	 * showAction only records the target action.
	 */
	private boolean pendingTransition = false;

	public Callback(GameState state) {
		// With a state the first screen is 2; without one it is the main menu and pendingReset
		// starts the menu theme there.
		if (state != null) {
			active = true;
			demoMode = state.recordId == 101;

			if (demoMode) {
				Yahtzee2.updateMenu();
			}
		} else {
			active = false;
			demoMode = false;
			pendingReset = true;
		}

		optionIndex = 0;
	}

	/**
	 * Keeps the score arrays for screen 9 and selectedIndex as the table row used by findSlot;
	 * nextSlot starts at -1.
	 */
	public Callback(int selectedIndex, int[] values, int[] targets) {
		active = true;
		playerScores = values;
		scoreTargets = targets;
		rankIndex = 0;
		nextSlot = -1;
		optionIndex = selectedIndex;
	}

	/**
	 * Builds the screen for an action id. Ids 5, 6, 8, 18 and 19 run in two passes. The first pass
	 * sets Yahtzee2.loading and asks for a repaint. paintContent then draws the loading image and
	 * sets Yahtzee2.loadingShown. onFrameTick sees loadingShown and calls back with currentAction. On that
	 * second pass the else branch clears both flags and the screen is built.
	 */
	private void showAction(int action) {
		// First pass, or a direct call. A loading action stops after asking for a redraw of the
		// loading icon area, leaving the build to the second pass.
		if (!Yahtzee2.loading) {
			previousAction = currentAction;
			currentAction = action;
			Yahtzee2.loading = isTerminalKey(action);

			if (Yahtzee2.loading) {
				// setSessionReady(false) here and true at the end of each build bracket the work;
				// a loading action stays not ready until its second pass.
				GameMidlet.setSessionReady(false);
				GameCanvas.resetArea(Yahtzee2.loadingIconPosition[0], Yahtzee2.loadingIconPosition[1], 24, 24);
				return;
			}

			// A key handler has queued work for onFrameTick; the target already sits in
			// currentAction, and onFrameTick calls back here after that work.
			if (pendingTransition) {
				return;
			}
		} else if (Yahtzee2.loadingShown) {
			currentAction = action;
			Yahtzee2.loading = false;
			Yahtzee2.loadingShown = false;
		}

		// clearScreen(false) keeps the layout and score tables, which every case below reads.
		clearScreen(false);
		String leftLabel = "";
		String rightLabel = "";
		// Every screen opens with the cursor on its first row, scrolled to the top.
		cursorRow = 0;
		scrollOffset = 0;

		int i;
		switch (action) {
			case 1:
				if (pendingReset) {
					pendingReset = false;
					// The theme restarts only after a cold start or after name entry; other
					// returns to the main menu leave the music as it is.
					Yahtzee2.playMusic(Yahtzee2.menuTheme, 1);
				}

				// Nine minus two gives seven rows, matching the seven labels and the seven row
				// targets at actionTable[2..8].
				itemCount = 9;
				--itemCount;
				--itemCount;

				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
				title = GameCanvas.getString((short)0);
				itemLabels = new String[itemCount];
				i = 0;
				itemLabels[i++] = GameCanvas.getString((short)60);
				itemLabels[i++] = GameCanvas.getString((short)1);
				itemLabels[i++] = GameCanvas.getString((short)2);
				itemLabels[i++] = GameCanvas.getString((short)3);
				itemLabels[i++] = GameCanvas.getString((short)4);
				itemLabels[i++] = GameCanvas.getString((short)5);
				itemLabels[i++] = GameCanvas.getString((short)6);
				leftLabel = GameCanvas.getString((short)47);
				rightLabel = GameCanvas.getString((short)45);
				// Centers the number column plus the widest label. Example: widest label 60 and
				// arrow width 10 give x = (128 - 60 - 3 - 10) / 2 = 27 and width 101.
				columnPositions[PANEL_TOP][FIELD_X] = (128 - this.maxWidth(this.itemLabels, Yahtzee2.font) - 3 - Yahtzee2.arrowSize[0]) / 2;
				this.columnPositions[PANEL_TOP][FIELD_WIDTH] = 128 - this.columnPositions[PANEL_TOP][FIELD_X];
				// itemCount must be set before layoutRows, which decides from it whether a scroll
				// bar is needed.
				layoutMode = 0;
				this.layoutRows(PANEL_TOP, PANEL_TOP);
				hasHeader = true;
				showBackground = true;
				demoMode = false;
				// actionTable[0] is -2 rather than -1 so the left soft key passes the enabled
				// check; on layout 0 it then runs the entry at 2 + cursorRow instead.
				actionTable = new int[this.itemCount + 2];
				this.actionTable[1] = 57;
				this.actionTable[0] = -2;
				i = 2;
				// Row 1 resumes a saved game when there is one. Otherwise it goes through the
				// setup screen (8) or straight into play (18), depending on settings[5].
				if (Yahtzee2.singleSaveAvailable) {
					demoMode = false;
					actionTable[i++] = 11;
				} else if (Yahtzee2.settings[5]) {
					actionTable[i++] = 8;
				} else {
					actionTable[i++] = 18;
				}

				// The second to fourth rows go to screen 56, the fifth to help (6), the sixth to
				// the version text (5) and the seventh to screen 57.
				actionTable[i++] = 56;
				actionTable[i++] = 56;
				actionTable[i++] = 56;
				actionTable[i++] = 6;
				actionTable[i++] = 5;
				actionTable[i++] = 57;
				break;
			case 2:
				if (Yahtzee2.multiSaveAvailable) {
					Yahtzee2.onEvent(this);
				}

				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
				title = GameCanvas.getString((short)7);
				itemCount = 6;
				itemLabels = new String[itemCount];
				itemLabels[0] = GameCanvas.getString((short)8);
				itemLabels[1] = GameCanvas.getString((short)9);
				itemLabels[2] = GameCanvas.getString((short)10);
				itemLabels[3] = GameCanvas.getString((short)11);
				itemLabels[4] = GameCanvas.getString((short)12);
				itemLabels[5] = GameCanvas.getString((short)13);
				leftLabel = GameCanvas.getString((short)47);
				rightLabel = GameCanvas.getString((short)48);
				columnPositions[PANEL_TOP][FIELD_X] = (128 - this.maxWidth(this.itemLabels, Yahtzee2.font) - 3 - Yahtzee2.arrowSize[0]) / 2;
				this.columnPositions[PANEL_TOP][FIELD_WIDTH] = 128 - this.columnPositions[PANEL_TOP][FIELD_X];
				layoutMode = 0;
				this.layoutRows(PANEL_TOP, PANEL_TOP);
				hasHeader = true;
				showBackground = true;
				actionTable = new int[this.itemCount + 2];
				// The right soft key and the first row both resume through action 19 with the
				// saved values; the second row opens help, the third and fourth go to 56, the
				// fifth to confirmation 17 and the last to 57.
				this.actionTable[1] = 19;
				this.actionTable[0] = -2;
				this.actionTable[2] = 19;
				this.actionTable[3] = 6;
				this.actionTable[4] = 56;
				this.actionTable[5] = 56;
				this.actionTable[6] = 17;
				this.actionTable[7] = 57;
				break;
			case 3:
				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
				// toggleLabels[0] is shown for a setting that is on and [1] for one that is off.
				toggleLabels = new String[2];
				toggleLabels[0] = GameCanvas.getString((short)38);
				toggleLabels[1] = GameCanvas.getString((short)39);
				title = GameCanvas.getString((short)14);
				itemCount = 6;
				itemLabels = new String[this.itemCount];
				itemLabels[0] = GameCanvas.getString((short)64);
				itemLabels[1] = GameCanvas.getString((short)65);
				itemLabels[2] = GameCanvas.getString((short)15);
				itemLabels[3] = GameCanvas.getString((short)66);
				itemLabels[4] = GameCanvas.getString((short)16);
				itemLabels[5] = GameCanvas.getString((short)17);
				leftLabel = GameCanvas.getString((short)49);
				rightLabel = GameCanvas.getString((short)50);
				// Layout 1 uses the MID column, so the right arrow sits at its right edge: x =
				// bounds[0] + bounds[2] - arrow width. Only the y of the left arrow is set here;
				// paintContent sets its x per row from valueWidths.
				layoutMode = 1;
				this.layoutRows(PANEL_MID, PANEL_MID);
				hasHeader = true;
				showBackground = true;
				GameCanvas.selectGroup((short)0);
				Yahtzee2.leftArrow = GameCanvas.createFrame((short)16);
				Yahtzee2.rightArrow = GameCanvas.createFrame((short)17);
				Yahtzee2.arrowPositions[1][0] = this.bounds[2] + this.bounds[0] - Yahtzee2.arrowSize[0];
				Yahtzee2.arrowPositions[1][1] = this.bounds[1] + (this.rowHeight - Yahtzee2.arrowSize[1]) / 2;
				Yahtzee2.arrowPositions[0][1] = this.bounds[1] + (this.rowHeight - Yahtzee2.arrowSize[1]) / 2;
				// Edits go to this copy; Yahtzee2.settings is written only when the left soft key
				// confirms, so the right soft key discards them.
				toggleStates = new boolean[Yahtzee2.settings.length];
				toggleStates[0] = Yahtzee2.settings[0];
				toggleStates[1] = Yahtzee2.settings[1];
				toggleStates[2] = Yahtzee2.settings[2];
				toggleStates[3] = Yahtzee2.settings[3];
				toggleStates[4] = Yahtzee2.settings[4];
				toggleStates[5] = Yahtzee2.settings[5];
				valueStrings = new String[Yahtzee2.settings.length];
				valueStrings[0] = toggleStates[0] ? toggleLabels[0] : toggleLabels[1];
				valueStrings[1] = toggleStates[1] ? toggleLabels[0] : toggleLabels[1];
				valueStrings[2] = toggleStates[2] ? toggleLabels[0] : toggleLabels[1];
				valueStrings[3] = toggleStates[3] ? toggleLabels[0] : toggleLabels[1];
				valueStrings[4] = toggleStates[4] ? toggleLabels[0] : toggleLabels[1];
				valueStrings[5] = toggleStates[5] ? toggleLabels[0] : toggleLabels[1];
				valueWidths = new int[Yahtzee2.settings.length];
				// One width for every row: the wider of the two on/off labels plus 12.
				valueWidths[0] = 12 + this.maxWidth(this.toggleLabels, Yahtzee2.font);

				for (i = 1; i < Yahtzee2.settings.length; ++i) {
					valueWidths[i] = valueWidths[0];
				}

				actionTable = new int[2];
				// Both soft keys lead back to where this screen was opened from: screen 2 if it
				// came from there, otherwise the main menu.
				if (this.previousAction != 2) {
					this.actionTable[1] = 1;
					this.actionTable[0] = 1;
				} else {
					this.actionTable[1] = 2;
					this.actionTable[0] = 2;
				}
				break;
			case 4:
				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
				subLabelsA = new String[3];
				subLabelsA[0] = GameCanvas.getString((short)40);
				subLabelsA[1] = GameCanvas.getString((short)41);
				subLabelsA[2] = GameCanvas.getString((short)59);
				subLabelsB = new String[3];
				subLabelsB[0] = GameCanvas.getString((short)42);
				subLabelsB[1] = GameCanvas.getString((short)43);
				subLabelsB[2] = GameCanvas.getString((short)44);
				title = GameCanvas.getString((short)18);
				itemCount = 4;
				itemLabels = new String[this.itemCount];
				itemLabels[0] = GameCanvas.getString((short)19);
				itemLabels[1] = GameCanvas.getString((short)20);
				itemLabels[2] = GameCanvas.getString((short)21);
				itemLabels[3] = GameCanvas.getString((short)22);
				leftLabel = GameCanvas.getString((short)52);
				rightLabel = GameCanvas.getString((short)51);
				layoutMode = 1;
				this.layoutRows(PANEL_MID, PANEL_MID);
				hasHeader = true;
				showBackground = true;
				// Only the first two rows show until the options make more rows meaningful;
				// onKeyReleased recomputes itemCount and visibleCount.
				visibleCount = 2;
				// Defaults: first option, subValue 1, subCount 0 and the first subLabelsB entry.
				subValue = 1;
				subCount = 0;
				optionIndex = 0;
				optionSub = 0;
				// Tells case 18 to keep these values instead of resetting them.
				demoMode = true;
				GameCanvas.selectGroup((short)0);
				Yahtzee2.leftArrow = GameCanvas.createFrame((short)16);
				Yahtzee2.rightArrow = GameCanvas.createFrame((short)17);
				Yahtzee2.arrowPositions[1][0] = this.bounds[2] + this.bounds[0] - Yahtzee2.arrowSize[0];
				Yahtzee2.arrowPositions[1][1] = this.bounds[1] + (this.rowHeight - Yahtzee2.arrowSize[1]) / 2;
				Yahtzee2.arrowPositions[0][1] = this.bounds[1] + (this.rowHeight - Yahtzee2.arrowSize[1]) / 2;
				// Row order here is 0 optionIndex, 1 subValue, 2 subCount, 3 optionSub;
				// onKeyReleased edits the row under the cursor.
				valueStrings = new String[4];
				valueStrings[0] = subLabelsA[optionIndex];
				valueStrings[1] = "" + subValue;
				valueStrings[2] = "" + subCount;
				valueStrings[3] = subLabelsB[optionSub];
				valueWidths = new int[4];
				valueWidths[0] = 8 + this.maxWidth(this.subLabelsA, Yahtzee2.font);
				// Each value column is sized for its widest single digit: "4" is the largest
				// subValue and "3" the largest subCount.
				valueWidths[1] = 12 + GameCanvas.measureText(Yahtzee2.font, "4");
				valueWidths[2] = 12 + GameCanvas.measureText(Yahtzee2.font, "3");
				valueWidths[3] = 6 + this.maxWidth(this.subLabelsB, Yahtzee2.font);
				actionTable = new int[2];
				this.actionTable[1] = 1;
				// The left soft key starts the game, through the rules screen 8 when settings[5]
				// is on.
				if (Yahtzee2.settings[5]) {
					this.actionTable[0] = 8;
				} else {
					this.actionTable[0] = 18;
				}
				break;
			case 5:
				// The text uses the LOW columns inside the MID panel.
				layoutMode = 2;
				this.layoutRows(PANEL_LOW, PANEL_MID);
				hasHeader = true;
				showBackground = false;
				// These strings are loaded only while the text is built and unloaded at the end of
				// this case; the version comes from the MIDlet.
				Yahtzee2.loadLanguage(Yahtzee2.aboutSlot);
				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.aboutSlot]);
				String namePart = GameCanvas.getString((short)1);
				String nameLine = namePart + GameCanvas.midlet.getVersion();
				String fullText = nameLine + GameCanvas.getString((short)2);
				title = GameCanvas.getString((short)0);
				menuTexts = new Vector[1];
				menuTexts[0] = GameCanvas.wrapText(fullText, this.bounds, Yahtzee2.font, true);
				GameCanvas.selectGroup((short)4);
				rightLabel = GameCanvas.getString((short)46);
				menuIndex = 0;
				itemIndex = 0;
				lineWrap = false;
				alignment = 4;
				actionTable = new int[2];
				this.actionTable[1] = 1;
				// -1 disables the left soft key; only the right one, back to the main menu, works.
				this.actionTable[0] = -1;
				Yahtzee2.unloadLanguage(Yahtzee2.aboutSlot);
				break;
			case 6:
				layoutMode = 2;
				this.layoutRows(PANEL_LOW, PANEL_LOW);
				hasHeader = true;
				showBackground = false;
				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
				rightLabel = GameCanvas.getString((short)46);
				// Only the page titles are loaded here; refreshTexts loads the nine pages one
				// language slot at a time.
				Yahtzee2.loadLanguage(Yahtzee2.helpTitlesSlot);
				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.helpTitlesSlot]);
				menuTexts = new Vector[9];
				menuLabels = new String[9];
				title = GameCanvas.getString((short)0);

				for (i = 0; i <= 8; ++i) {
					menuLabels[i] = GameCanvas.getString((short)(1 + i));
				}

				Yahtzee2.unloadLanguage(Yahtzee2.helpTitlesSlot);
				// Needs menuLabels already set, since it sizes the box from the widest title.
				this.layoutHighlight(PANEL_TOP);
				menuIndex = 0;
				itemIndex = 0;
				lineWrap = false;
				alignment = 4;
				actionTable = new int[2];
				this.actionTable[0] = -1;
				if (this.previousAction != 2) {
					this.actionTable[1] = 1;
				} else {
					this.actionTable[1] = 2;
				}

				// Runs last because it wraps the pages with the bounds from layoutRows.
				this.refreshTexts();
				break;
			case 7:
				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
				hasHeader = true;
				showBackground = true;
				// The three table titles reuse the option names of screen 4, so table i belongs to
				// optionIndex i.
				menuLabels = new String[3];
				menuLabels[0] = GameCanvas.getString((short)40);
				menuLabels[1] = GameCanvas.getString((short)41);
				menuLabels[2] = GameCanvas.getString((short)59);
				title = GameCanvas.getString((short)23);
				rightLabel = GameCanvas.getString((short)54);
				leftLabel = GameCanvas.getString((short)53);
				layoutMode = 2;
				// Score rows start at y 60 (PANEL_FOOT), below the title box that layoutHighlight
				// puts at y 32 (PANEL_EXTRA).
				this.layoutRows(PANEL_LOW, PANEL_FOOT);
				menuTexts = new Vector[3];
				String[] nameLines = new String[3];
				String[] scoreLines = new String[3];
				this.detailVectors = new Vector[3];

				for (i = 0; i < 3; ++i) {
					if (this.scores.length > 0) {
						nameLines[i] = "";
						scoreLines[i] = "";

						for (int j = 0; j < 5; ++j) {
							nameLines[i] = nameLines[i] + this.names[i][j] + "\n";
							scoreLines[i] = scoreLines[i] + this.scores[i][j] + "\n";
						}
					}
				}

				menuTexts[0] = GameCanvas.wrapText(nameLines[0], this.bounds, Yahtzee2.font, true);
				this.detailVectors[0] = GameCanvas.wrapText(scoreLines[0], this.bounds, Yahtzee2.font, true);
				menuTexts[1] = GameCanvas.wrapText(nameLines[1], this.bounds, Yahtzee2.font, true);
				this.detailVectors[1] = GameCanvas.wrapText(scoreLines[1], this.bounds, Yahtzee2.font, true);
				menuTexts[2] = GameCanvas.wrapText(nameLines[2], this.bounds, Yahtzee2.font, true);
				this.detailVectors[2] = GameCanvas.wrapText(scoreLines[2], this.bounds, Yahtzee2.font, true);
				this.layoutHighlight(PANEL_EXTRA);
				menuIndex = 0;
				itemIndex = 0;
				lineWrap = false;
				alignment = 4;
				actionTable = new int[2];
				this.actionTable[1] = 1;
				// Left asks to reset the tables (15); right goes back to the main menu.
				this.actionTable[0] = 15;
				break;
			case 8:
				layoutMode = 2;
				this.layoutRows(PANEL_LOW, PANEL_LOW);
				hasHeader = true;
				showBackground = false;
				Yahtzee2.loadLanguage(Yahtzee2.modeRulesSlot);
				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.modeRulesSlot]);
				menuLabels = new String[2];
				menuLabels[0] = GameCanvas.getString((short)2);
				menuLabels[1] = GameCanvas.getString((short)1);
				title = GameCanvas.getString((short)0);
				menuTexts = new Vector[2];
				// The first page is string 4, 5 or 6 for option 0, 1 or 2, taken from savedIndex
				// when arriving with canUndo from screen 10 or 11, otherwise from optionIndex.
				if (!this.canUndo && this.optionIndex == 0 || this.canUndo && this.savedIndex == 0) {
					menuTexts[0] = GameCanvas.wrapText(GameCanvas.getString((short)4), this.bounds, Yahtzee2.font, true);
				} else if (!this.canUndo && this.optionIndex == 1 || this.canUndo && this.savedIndex == 1) {
					menuTexts[0] = GameCanvas.wrapText(GameCanvas.getString((short)5), this.bounds, Yahtzee2.font, true);
				} else if (!this.canUndo && this.optionIndex == 2 || this.canUndo && this.savedIndex == 2) {
					menuTexts[0] = GameCanvas.wrapText(GameCanvas.getString((short)6), this.bounds, Yahtzee2.font, true);
				}

				// The second page, string 3, is the same for every option.
				menuTexts[1] = GameCanvas.wrapText(GameCanvas.getString((short)3), this.bounds, Yahtzee2.font, true);
				Yahtzee2.unloadLanguage(Yahtzee2.modeRulesSlot);
				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
				leftLabel = GameCanvas.getString((short)52);
				rightLabel = GameCanvas.getString((short)46);
				this.layoutHighlight(PANEL_TOP);
				menuIndex = 0;
				itemIndex = 0;
				lineWrap = false;
				alignment = 4;
				actionTable = new int[2];
				this.actionTable[1] = 1;
				// Continuing uses the saved values (19) when arriving from 10 or 11, otherwise the
				// edited ones (18).
				if (this.canUndo) {
					this.actionTable[0] = 19;
				} else {
					this.actionTable[0] = 18;
				}
				break;
			case 9:
				Yahtzee2.playMusic(Yahtzee2.gameOverMusic, 1);
				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
				title = GameCanvas.getString((short)24);
				layoutMode = 2;
				this.layoutRows(PANEL_MID, PANEL_MID);
				hasHeader = true;
				showBackground = false;
				// A single text field takes the name; onKeyReleased passes it every key and
				// onFrameTick ticks it.
				popups = new TextInput[1];
				popups[0] = new TextInput(8, "", true, -9997, Yahtzee2.font, 64, this.bounds[1], this.bounds[3] - Yahtzee2.fontHeight);
				popups[0].blinkOn = true;
				menuIndex = 0;
				itemIndex = 0;
				lineWrap = false;
				alignment = 1;
				popupIndex = 0;
				menuTexts = new Vector[1];
				GameCanvas.selectGroup((short)4);
				String headline = GameCanvas.getString((short)25);
				// The message shows the score at rankIndex; the entered name is later stored with
				// scoreTargets[rankIndex].
				String withScore = headline + " " + this.playerScores[this.rankIndex] + "\n";
				String messageText = withScore + GameCanvas.getString((short)26) + "\n";
				menuTexts[0] = GameCanvas.wrapText(messageText, this.bounds, Yahtzee2.font, true);
				// actionTable[0] stays 0 until onFrameTick sets it to 9 or 1, and the right soft
				// key is disabled, so leaving needs a confirmed name.
				actionTable = new int[2];
				this.actionTable[1] = -1;
				break;
			case 10:
				if (Yahtzee2.multiSaveAvailable) {
					Yahtzee2.onEvent(this);
				}

				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
				subLabelsA = new String[3];
				subLabelsA[0] = GameCanvas.getString((short)40);
				subLabelsA[1] = GameCanvas.getString((short)41);
				subLabelsA[2] = GameCanvas.getString((short)59);
				subLabelsB = new String[3];
				subLabelsB[0] = GameCanvas.getString((short)42);
				subLabelsB[1] = GameCanvas.getString((short)43);
				subLabelsB[2] = GameCanvas.getString((short)44);
				leftLabel = GameCanvas.getString((short)56);
				rightLabel = GameCanvas.getString((short)55);
				// Summary of the saved options: option name and value, plus the count and second
				// option only when the saved count is above 0.
				String header = GameCanvas.getString((short)27) + "\n";
				String withOption = header + GameCanvas.getString((short)28) + " : " + subLabelsA[this.savedIndex] + "\n";
				String withSaved = withOption + GameCanvas.getString((short)29) + " : " + this.savedValue + "\n";
				if (this.savedCount > 0) {
					String withCount = withSaved + GameCanvas.getString((short)30) + " : " + this.savedCount + "\n";
					withSaved = withCount + GameCanvas.getString((short)31) + " : " + this.subLabelsB[this.savedSub];
				}

				// The label arrays are dropped once the text is built; no input on this screen
				// reads them.
				this.subLabelsA = null;
				this.subLabelsB = null;
				layoutMode = 2;
				this.layoutRows(PANEL_MID, PANEL_LOW);
				hasHeader = true;
				showBackground = true;
				menuTexts = new Vector[1];
				menuTexts[0] = GameCanvas.wrapText(withSaved, this.bounds, Yahtzee2.font, true);
				menuIndex = 0;
				itemIndex = 0;
				lineWrap = false;
				alignment = 1;
				demoMode = true;
				actionTable = new int[2];
				// Right goes to the new-game options (4); left continues with the saved values,
				// through the rules screen when settings[5] is on.
				this.actionTable[1] = 4;
				if (Yahtzee2.settings[5]) {
					this.actionTable[0] = 8;
				} else {
					this.actionTable[0] = 19;
				}
				break;
			case 11:
				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
				leftLabel = GameCanvas.getString((short)56);
				rightLabel = GameCanvas.getString((short)55);
				this.showText(GameCanvas.getString((short)32), 1, true);
				demoMode = false;
				// Resets the options and their saved copies to defaults before going on with 18 or
				// 19.
				subValue = 1;
				subCount = 0;
				optionSub = 0;
				optionIndex = 0;
				savedValue = subValue;
				savedCount = subCount;
				savedIndex = optionIndex;
				savedSub = optionSub;
				actionTable = new int[2];
				if (Yahtzee2.settings[5]) {
					this.actionTable[0] = 8;
					this.actionTable[1] = 8;
				} else {
					this.actionTable[0] = 19;
					this.actionTable[1] = 18;
				}
				break;
			case 15:
				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
				leftLabel = GameCanvas.getString((short)58);
				rightLabel = GameCanvas.getString((short)50);
				this.showText(GameCanvas.getString((short)33), 1, true);
				actionTable = new int[2];
				// Both keys return to the tables; only the left one sets pendingTransition, which
				// makes onFrameTick restore and save the default scores first.
				this.actionTable[0] = 7;
				this.actionTable[1] = 7;
				break;
			case 16:
				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
				leftLabel = GameCanvas.getString((short)56);
				rightLabel = GameCanvas.getString((short)55);
				this.showText(GameCanvas.getString((short)34), 1, true);
				actionTable = new int[2];
				this.actionTable[0] = 4;
				this.actionTable[1] = 2;
				break;
			case 17:
				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
				leftLabel = GameCanvas.getString((short)56);
				rightLabel = GameCanvas.getString((short)55);
				String prefix = GameCanvas.getString((short)35);
				this.showText(prefix + "\n" + GameCanvas.getString((short)37), 1, true);
				actionTable = new int[2];
				// Left quits to the main menu; right returns to screen 2.
				this.actionTable[0] = 1;
				this.actionTable[1] = 2;
				break;
			case 18:
				Yahtzee2.cheatsUsed = false;
				// Options are reset unless they came from screen 4 or 10, which set demoMode.
				if (!demoMode) {
					subValue = 1;
					subCount = 0;
					optionSub = 0;
					optionIndex = 0;
				}

				GameMidlet.setSessionReady(true);
				// currentAction 0 stops paintContent from drawing the menu once the new screen
				// takes over.
				currentAction = 0;
				((Yahtzee2)GameCanvas.midlet).setScreen(new ScoreScreen(new GameState(demoMode, subValue, subCount, optionSub, optionIndex, false)));
				return;
			case 19:
				GameMidlet.setSessionReady(true);
				currentAction = 0;
				((Yahtzee2)GameCanvas.midlet).setScreen(new ScoreScreen(new GameState(demoMode, this.savedValue, this.savedCount, this.savedSub, this.savedIndex, demoMode ? Yahtzee2.multiSaveAvailable : Yahtzee2.singleSaveAvailable)));
				return;
			case 20:
				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
				leftLabel = GameCanvas.getString((short)56);
				rightLabel = GameCanvas.getString((short)55);
				String message = GameCanvas.getString((short)36);
				// Coming from screen 2 adds string 37 to the message, as screen 17 does.
				if (this.previousAction == 2) {
					message = message + "\n" + GameCanvas.getString((short)37);
				}

				this.showText(message, 1, true);
				actionTable = new int[2];
				this.actionTable[0] = 21;
				// Left (21) exits; right returns to the screen that opened this one.
				this.actionTable[1] = this.previousAction;
				break;
			case 21:
				GameCanvas.midlet.exit();
				return;
			case 56:
				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
				leftLabel = GameCanvas.getString((short)63);
				rightLabel = GameCanvas.getString((short)46);
				this.showText(GameCanvas.getString((short)61), 1, true);
				actionTable = new int[2];
				this.actionTable[0] = 58;
				// Left opens the purchase link (58); right returns to the screen that opened this
				// one.
				this.actionTable[1] = this.previousAction;
				break;
			case 57:
				GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
				leftLabel = GameCanvas.getString((short)63);
				rightLabel = GameCanvas.getString((short)45);
				this.showText(GameCanvas.getString((short)62), 1, true);
				actionTable = new int[2];
				this.actionTable[0] = 58;
				// Left opens the link; right exits.
				this.actionTable[1] = 21;
				break;
			case 58:
				// Reads the Buy-URI attribute of the application; the MIDlet exits when
				// openBrowser returns true, and the main menu is rebuilt in any case.
				buyUri = ((MIDlet)GameCanvas.midlet).getAppProperty("Buy-URI");
				if (GameCanvas.midlet.openBrowser(buyUri)) {
					GameCanvas.midlet.exit();
				}
				showAction(1);
				buyUri = "";
				return;
			default:
				break;
		}

		// A missing arrow frame gets state 2; an existing one starts at 0 (released). onKeyPressed
		// and onKeyReleased set 1 or 0 while a key is held.
		Yahtzee2.arrowStates[0] = Yahtzee2.leftArrow != null ? 0 : 2;
		Yahtzee2.arrowStates[1] = Yahtzee2.rightArrow != null ? 0 : 2;
		Yahtzee2.arrowStates[2] = Yahtzee2.upArrow != null ? 0 : 2;
		Yahtzee2.arrowStates[3] = Yahtzee2.downArrow != null ? 0 : 2;
		// Style 5 is used for a label with text and 1 for an empty one; onKeyPressed switches to 3
		// while the soft key is held.
		this.setLabel(0, leftLabel, Yahtzee2.leftSoftKeyArea, leftLabel.length() != 0 ? 5 : 1);
		this.setLabel(1, rightLabel, Yahtzee2.rightSoftKeyArea, rightLabel.length() != 0 ? 5 : 1);
		GameMidlet.setSessionReady(true);
		GameCanvas.resetClip();
	}

	/**
	 * Drops everything one screen built so the next starts from defaults. fullReset, used when
	 * focus is lost, also frees the layout and score tables, resource group 1 and the menu
	 * language, so showAction needs onFocusChanged(true) to rebuild them before it runs again.
	 */
	private void clearScreen(boolean fullReset) {
		this.setLabel(0, "", Yahtzee2.leftSoftKeyArea, 0);
		this.setLabel(1, "", Yahtzee2.rightSoftKeyArea, 0);
		GameCanvas.midlet.resetEventQueue();
		subLabelsA = null;
		subLabelsB = null;
		valueWidths = null;
		toggleLabels = null;
		toggleStates = null;
		valueStrings = null;
		cursorBounds = null;
		highlightBox = null;
		cursorIcon = null;
		metrics = null;
		itemLabels = null;
		bounds = null;
		title = "";
		actionTable = null;
		itemCount = -1;
		cursorRow = 0;
		hasHeader = false;
		showBackground = false;
		lineWrap = false;
		alignment = 4;
		highlightRect = null;
		menuLabels = null;
		menuIndex = -1;
		itemIndex = -1;
		menuTexts = null;
		detailVectors = null;
		active = false;
		Yahtzee2.leftArrow = null;
		Yahtzee2.rightArrow = null;
		Yahtzee2.upArrow = null;
		Yahtzee2.downArrow = null;
		// The title frame goes back to its default place; showText recenters it. Example:
		// sideMargin 9 gives x 6.
		Yahtzee2.titlePosition[0] = Yahtzee2.sideMargin / 3 * 2;
		Yahtzee2.titlePosition[1] = 0;
		Yahtzee2.loading = false;
		keyBuffer = "";
		if (fullReset) {
			this.scores = null;
			this.names = null;
			rankIndex = -1;
			playerScores = null;
			scoreTargets = null;
			lastTouchTime = 0L;
			columnPositions = null;
			panelRects = null;
			GameCanvas.unloadResource((short)1);
			Yahtzee2.unloadLanguage(Yahtzee2.menuSlot);
		}
	}

	/**
	 * Steps value by one within [min, max], wrapping at both ends: stepIndex(2, 0, 2, true) is 0
	 * and stepIndex(1, 1, 4, false) is 4. A value outside the range still moves one step or wraps,
	 * which is why screen 4 checks its values after each change.
	 */
	private int stepIndex(int value, int min, int max, boolean forward) {
		int result = value;
		if (forward) {
			if (value < max) {
				result = value + 1;
			} else {
				result = min;
			}
		} else if (value > min) {
			result = value - 1;
		} else {
			result = max;
		}

		return result;
	}

	/**
	 * Builds the nine help pages, each string 0 of its own language slot, loading and unloading
	 * one slot per page so only one page's strings are loaded at a time. Needs menuTexts with nine
	 * entries and bounds already set.
	 */
	private void refreshTexts() {
		int index;
		for (index = 0; index < this.menuTexts.length; ++index) {
			menuTexts[index] = null;
		}

		Yahtzee2.loadLanguage(Yahtzee2.helpPage1Slot);
		GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.helpPage1Slot]);
		menuTexts[0] = GameCanvas.wrapText(GameCanvas.getString((short)0), this.bounds, Yahtzee2.font, true);
		Yahtzee2.unloadLanguage(Yahtzee2.helpPage1Slot);
		Yahtzee2.loadLanguage(Yahtzee2.helpPage2Slot);
		GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.helpPage2Slot]);
		menuTexts[1] = GameCanvas.wrapText(GameCanvas.getString((short)0), this.bounds, Yahtzee2.font, true);
		Yahtzee2.unloadLanguage(Yahtzee2.helpPage2Slot);
		Yahtzee2.loadLanguage(Yahtzee2.helpPage3Slot);
		GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.helpPage3Slot]);
		menuTexts[2] = GameCanvas.wrapText(GameCanvas.getString((short)0), this.bounds, Yahtzee2.font, true);
		Yahtzee2.unloadLanguage(Yahtzee2.helpPage3Slot);
		Yahtzee2.loadLanguage(Yahtzee2.helpPage4Slot);
		GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.helpPage4Slot]);
		menuTexts[3] = GameCanvas.wrapText(GameCanvas.getString((short)0), this.bounds, Yahtzee2.font, true);
		Yahtzee2.unloadLanguage(Yahtzee2.helpPage4Slot);
		Yahtzee2.loadLanguage(Yahtzee2.helpPage5Slot);
		GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.helpPage5Slot]);
		menuTexts[4] = GameCanvas.wrapText(GameCanvas.getString((short)0), this.bounds, Yahtzee2.font, true);
		Yahtzee2.unloadLanguage(Yahtzee2.helpPage5Slot);
		Yahtzee2.loadLanguage(Yahtzee2.helpPage6Slot);
		GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.helpPage6Slot]);
		menuTexts[5] = GameCanvas.wrapText(GameCanvas.getString((short)0), this.bounds, Yahtzee2.font, true);
		Yahtzee2.unloadLanguage(Yahtzee2.helpPage6Slot);
		Yahtzee2.loadLanguage(Yahtzee2.helpPage7Slot);
		GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.helpPage7Slot]);
		menuTexts[6] = GameCanvas.wrapText(GameCanvas.getString((short)0), this.bounds, Yahtzee2.font, true);
		Yahtzee2.unloadLanguage(Yahtzee2.helpPage7Slot);
		Yahtzee2.loadLanguage(Yahtzee2.helpPage8Slot);
		GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.helpPage8Slot]);
		menuTexts[7] = GameCanvas.wrapText(GameCanvas.getString((short)0), this.bounds, Yahtzee2.font, true);
		Yahtzee2.unloadLanguage(Yahtzee2.helpPage8Slot);
		Yahtzee2.loadLanguage(Yahtzee2.helpPage9Slot);
		GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.helpPage9Slot]);
		menuTexts[8] = GameCanvas.wrapText(GameCanvas.getString((short)0), this.bounds, Yahtzee2.font, true);
		Yahtzee2.unloadLanguage(Yahtzee2.helpPage9Slot);
		// Clears the loading flags if they are still set and redraws the top panel.
		if (Yahtzee2.loadingShown) {
			Yahtzee2.loading = false;
			Yahtzee2.loadingShown = false;
			GameCanvas.resetArea(0, this.panelRects[PANEL_TOP][FIELD_X], 128, this.panelRects[PANEL_TOP][FIELD_WIDTH]);
		}

		GameMidlet.setSessionReady(true);
	}

	// Default high score table, one row per game mode.
	private void initDefaults() {
		// Writes into arrays that must already exist; onFocusChanged creates them just before
		// calling this.
		scores[0][0] = 270;
		scores[0][1] = 240;
		scores[0][2] = 200;
		scores[0][3] = 170;
		scores[0][4] = 150;
		names[0][0] = "ACE";
		names[0][1] = "DICE";
		names[0][2] = "ROLLER";
		names[0][3] = "LUCKY";
		names[0][4] = "BONUS";
		scores[1][0] = 270;
		scores[1][1] = 240;
		scores[1][2] = 200;
		scores[1][3] = 170;
		scores[1][4] = 150;
		names[1][0] = "CHANCE";
		names[1][1] = "STREAK";
		names[1][2] = "JOKER";
		names[1][3] = "TOSSER";
		names[1][4] = "GAMBLER";
		scores[2][0] = 330;
		scores[2][1] = 300;
		scores[2][2] = 270;
		scores[2][3] = 240;
		scores[2][4] = 230;
		names[2][0] = "WINNER";
		names[2][1] = "CHANCE";
		names[2][2] = "CHAMP";
		names[2][3] = "HERO";
		names[2][4] = "STAR";
	}

	// Writes the high score table to the "H" record.
	private void saveScores() {
		try {
			// Record layout: for each of the 3 rows and 5 columns in order, a short score then a
			// UTF name; onFocusChanged reads the same order. Scores are stored as 16-bit shorts,
			// so only values from -32768 to 32767 read back unchanged.
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			for (int row = 0; row < scores.length; ++row) {
				for (int col = 0; col < scores[row].length; ++col) {
					dataStream.writeShort(scores[row][col]);
					dataStream.writeUTF(names[row][col]);
				}
			}
			dataStream.close();
			byteStream.close();
			// Mode byte 0 is the write call; any exception is dropped and the table then lives
			// only in memory.
			GameMidlet.accessRecordStore((byte)0, "H", byteStream.toByteArray());
		} catch (Exception e) {
		}
	}

	// First table slot beaten by the given score, or -1 if none.
	private int findSlot(int index) {
		// Strictly greater, so a score equal to a stored one goes below it. Example: against 270,
		// 240, 200, 170, 150 a score of 200 gets slot 3. The row comes from optionIndex.
		for (int slot = 0; slot < 5; ++slot) {
			if (scoreTargets[index] > scores[optionIndex][slot]) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Centers a box wide enough for the widest label plus 12 pixels and an arrow on each side, at
	 * the top y of panelRects[panel] and one row tall, and puts the two arrows just inside its
	 * edges. Example: label width 50 and arrow width 10 give x = (128 - 62) / 2 - 10 = 23 and
	 * width (128 + 62) / 2 - 23 + 10 = 82.
	 */
	private void layoutHighlight(int panel) {
		GameCanvas.selectGroup((short)0);
		int width = this.maxWidth(this.menuLabels, Yahtzee2.font);
		this.highlightRect = new int[4];
		this.highlightRect[0] = (128 - width - 12) / 2 - Yahtzee2.arrowSize[0];
		this.highlightRect[1] = this.panelRects[panel][FIELD_X];
		this.highlightRect[2] = (128 + width + 12) / 2 - this.highlightRect[0] + Yahtzee2.arrowSize[0];
		this.highlightRect[3] = this.rowHeight;
		Yahtzee2.leftArrow = GameCanvas.createFrame((short)16);
		Yahtzee2.rightArrow = GameCanvas.createFrame((short)17);
		Yahtzee2.arrowPositions[0][0] = this.highlightRect[0] + 1;
		Yahtzee2.arrowPositions[0][1] = this.highlightRect[1] + 1;
		Yahtzee2.arrowPositions[1][0] = this.highlightRect[0] + this.highlightRect[2] - Yahtzee2.arrowSize[0] - 1;
		Yahtzee2.arrowPositions[1][1] = this.highlightRect[1] + 1;
	}

	/**
	 * Common setup for one-message screens: MID columns in the TOP panel, title frame centered, no
	 * header or stripes. Because itemCount is -1 here, layoutRows also adds a scroll bar, which
	 * paintContent shows only when the text has more than one page.
	 */
	private void showText(String text, int align, boolean wrap) {
		GameCanvas.selectGroup(Yahtzee2.languageGroups[Yahtzee2.menuSlot]);
		layoutMode = 2;
		this.layoutRows(PANEL_MID, PANEL_TOP);
		Yahtzee2.titlePosition[0] = (128 - Yahtzee2.titleSize[0]) / 2;
		Yahtzee2.titlePosition[1] = 0;
		menuTexts = new Vector[1];
		menuTexts[0] = GameCanvas.wrapText(text, this.bounds, Yahtzee2.font, true);
		menuIndex = 0;
		itemIndex = 0;
		lineWrap = wrap;
		alignment = align;
		hasHeader = false;
		showBackground = false;
	}

	/**
	 * bounds is {x, y, width, height}. x and width come from columnPositions[layoutIndex], and y
	 * and height from panelRects[panelIndex]. Rows are rowHeight tall in list layouts and
	 * fontHeight tall in text layout 2.
	 */
	private void layoutRows(int layoutIndex, int panelIndex) {
		this.bounds = new int[4];
		this.bounds[0] = this.columnPositions[layoutIndex][FIELD_X];
		this.bounds[1] = this.panelRects[panelIndex][FIELD_X];
		this.bounds[2] = this.columnPositions[layoutIndex][FIELD_WIDTH];
		this.bounds[3] = this.panelRects[panelIndex][FIELD_WIDTH];
		// Example: a panel 104 high with 15-pixel rows gives 6 rows; text layout divides by the
		// font height instead.
		visibleRows = this.bounds[3] / (layoutMode != 2 ? rowHeight : Yahtzee2.fontHeight);
		if (itemCount > visibleRows || itemCount == -1) {
			// Content does not fit: reserve room for the scroll bar.
			visibleCount = visibleRows;
			GameCanvas.selectGroup((short)0);
			Yahtzee2.upArrow = GameCanvas.createFrame((short)18);
			Yahtzee2.downArrow = GameCanvas.createFrame((short)19);
			GameCanvas.selectGroup((short)1);
			cursorIcon = GameCanvas.createFrame((short)1);
			metrics = GameCanvas.getIntTable((short)0);
			// Makes room for the scroll bar on the right: the width shrinks by the bar width plus
			// 5, and x moves left by that amount divided by 128 / x. Example: x 32 and a bar 6
			// wide give 11 / 4 = 2.
			this.bounds[2] -= 5 + metrics[0];
			this.bounds[0] -= (5 + metrics[0]) / (128 / this.columnPositions[layoutIndex][FIELD_X]);
			// The track hugs the right margin and spans the content height; the down arrow sits at
			// its bottom and the up arrow one pixel above its top.
			highlightBox = new int[4];
			highlightBox[0] = 128 - metrics[0] - Yahtzee2.sideMargin;
			highlightBox[1] = this.bounds[1];
			highlightBox[2] = metrics[0];
			highlightBox[3] = this.bounds[3];
			Yahtzee2.arrowPositions[3][0] = highlightBox[0];
			Yahtzee2.arrowPositions[3][1] = highlightBox[1] + highlightBox[3] - Yahtzee2.arrowFrameSizes[3][1] + 1;
			Yahtzee2.arrowPositions[2][0] = highlightBox[0];
			Yahtzee2.arrowPositions[2][1] = highlightBox[1] - 1;
			// The thumb starts just below the up arrow.
			cursorBounds = new int[2];
			cursorBounds[0] = highlightBox[0];
			cursorBounds[1] = Yahtzee2.arrowPositions[2][1] + Yahtzee2.arrowFrameSizes[2][1];
		} else {
			// Everything fits, so no scroll bar parts are made and highlightBox stays null from
			// clearScreen.
			visibleCount = itemCount;
		}
	}

	/**
	 * Width of the widest label in the given font; -1 for an empty array.
	 */
	private int maxWidth(String[] labels, Object[] font) {
		int max = -1;

		for (int index = 0; index < labels.length; ++index) {
			int width = GameCanvas.measureText(font, labels[index]);
			if (width > max) {
				max = width;
			}
		}

		return max;
	}

	// Actions that show the loading screen before they run.
	private boolean isTerminalKey(int key) {
		boolean allowed = true;
		if (key != 18 && key != 19) {
			if (key == 6) {
				allowed = true;
			} else if (key == 8) {
				allowed = true;
			} else {
				allowed = key == 5;
			}
		}

		return allowed;
	}

	/**
	 * Gaining focus builds the shared layout, loads the score record and opens the first screen;
	 * losing it frees them through clearScreen(true).
	 */
	public void onFocusChanged(boolean focused) {
		if (focused) {
			subValue = 1;
			subCount = 0;
			optionSub = 0;
			// savedIndex takes optionIndex, which the score constructor sets and the other
			// constructor sets to 0.
			savedValue = subValue;
			savedCount = subCount;
			savedIndex = optionIndex;
			savedSub = optionSub;
			GameCanvas.selectGroup((short)0);
			columnPositions = new int[3][2];
			panelRects = new int[5][2];
			// TOP starts at x 32; MID and LOW are centered with margins of 1 and 7 pixels beyond
			// sideMargin. Example: sideMargin 4 gives MID x 5 and width 118.
			columnPositions[PANEL_TOP][FIELD_X] = 32;
			columnPositions[PANEL_TOP][FIELD_WIDTH] = 128 - columnPositions[PANEL_TOP][FIELD_X];
			columnPositions[PANEL_MID][FIELD_X] = 1 + Yahtzee2.sideMargin;
			columnPositions[PANEL_MID][FIELD_WIDTH] = 128 - columnPositions[PANEL_MID][FIELD_X] * 2;
			columnPositions[PANEL_LOW][FIELD_X] = 7 + Yahtzee2.sideMargin;
			columnPositions[PANEL_LOW][FIELD_WIDTH] = 128 - columnPositions[PANEL_LOW][FIELD_X] * 2;
			// Each panel runs from its top y down to 5 pixels above one and a half soft key
			// heights from the 160 bottom. Example: top 30 and soft key height 14 give 160 - 30 -
			// 21 - 5 = 104.
			panelRects[PANEL_TOP][FIELD_X] = (Integer)GameCanvas.getResource((short)6);
			panelRects[PANEL_TOP][FIELD_WIDTH] = 160 - panelRects[PANEL_TOP][FIELD_X] - (Yahtzee2.leftSoftKeyArea[3] + Yahtzee2.leftSoftKeyArea[3] / 2) - 5;
			panelRects[PANEL_MID][FIELD_X] = (Integer)GameCanvas.getResource((short)7);
			panelRects[PANEL_MID][FIELD_WIDTH] = 160 - panelRects[PANEL_MID][FIELD_X] - (Yahtzee2.leftSoftKeyArea[3] + Yahtzee2.leftSoftKeyArea[3] / 2) - 5;
			panelRects[PANEL_LOW][FIELD_X] = (Integer)GameCanvas.getResource((short)8);
			panelRects[PANEL_LOW][FIELD_WIDTH] = 160 - panelRects[PANEL_LOW][FIELD_X] - (Yahtzee2.leftSoftKeyArea[3] + Yahtzee2.leftSoftKeyArea[3] / 2) - 5;
			panelRects[PANEL_FOOT][FIELD_X] = 60;
			panelRects[PANEL_FOOT][FIELD_WIDTH] = 160 - panelRects[PANEL_FOOT][FIELD_X] - (Yahtzee2.leftSoftKeyArea[3] + Yahtzee2.leftSoftKeyArea[3] / 2) - 5;
			panelRects[PANEL_EXTRA][FIELD_X] = 32;
			panelRects[PANEL_EXTRA][FIELD_WIDTH] = 160 - panelRects[PANEL_EXTRA][FIELD_X] - (Yahtzee2.leftSoftKeyArea[3] + Yahtzee2.leftSoftKeyArea[3] / 2) - 5;
			headerHeight = (Integer)GameCanvas.getResource((short)9);
			rowHeight = (Integer)GameCanvas.getResource((short)10);
			scores = new int[3][5];
			names = new String[3][5];
			// Defaults are filled first, so any entry the record does not supply keeps its
			// default.
			this.initDefaults();

			try {
				Object stream = null;
				// Mode byte 1 reads the "H" record; null means none exists yet, so the defaults
				// are written as the first record.
				byte[] data = GameMidlet.accessRecordStore((byte)1, "H", null);
				if (data != null) {
					ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
					DataInputStream dataStream = new DataInputStream(byteStream);

					// Same order as saveScores writes.
					for (int row = 0; row < scores.length; ++row) {
						for (int col = 0; col < scores[row].length; ++col) {
							scores[row][col] = dataStream.readShort();
							names[row][col] = dataStream.readUTF();
						}
					}

					byteStream.close();
					dataStream.close();
				} else {
					saveScores();
				}
			} catch (Exception e) {
			}

			GameCanvas.loadGroup((short)1, null);
			GameCanvas.selectGroup((short)1);
			Yahtzee2.loadLanguage(Yahtzee2.menuSlot);
			// First screen: 57 when score arrays were passed, 2 when a game state was, the main
			// menu otherwise.
			if (active && playerScores != null) {
				showAction(57);
			} else if (active) {
				showAction(2);
			} else {
				showAction(1);
			}
		} else {
			this.clearScreen(true);
		}
	}

	public void onFrameTick(long frameTime) {
		GameMidlet.setBacklightOn();
		// A key sequence entered on the main menus toggles cheats.
		if ((currentAction == 1 || currentAction == 2) && GameCanvas.midlet.getTime() - lastTouchTime >= 1000L) {
			// Checked only after a second with no sequence key; the buffer is compared once and
			// the sequence disarmed either way.
			if (cheatArmed) {
				cheatArmed = false;
				if (keyBuffer.equals("*0**00***000")) {
					Yahtzee2.cheatsEnabled = !Yahtzee2.cheatsEnabled;
					Yahtzee2.playSound(Yahtzee2.scoreSound, 1);
				}
			}
		}

		int newIndex;
		// Deferred work queued by onKeyReleased. previousAction names the screen that queued it,
		// because the showAction call that followed moved that screen there.
		if (pendingTransition) {
			if (previousAction == 3) {
				Yahtzee2.saveSettings();
			} else if (previousAction == 15) {
				this.initDefaults();
				this.saveScores();
			} else if (previousAction == 9) {
				// Inserts scoreTargets[rankIndex] and the entered name at nextSlot, moving each
				// displaced entry one place down; the last one falls off. Example: inserting 210
				// at slot 2 of 270, 240, 200, 170, 150 gives 270, 240, 210, 200, 170.
				newIndex = this.scoreTargets[this.rankIndex];
				String name = popups[popupIndex].getText();

				for (int slot = this.nextSlot; slot < 5; ++slot) {
					int oldScore = this.scores[optionIndex][slot];
					String oldName = this.names[optionIndex][slot];
					this.scores[optionIndex][slot] = newIndex;
					this.names[optionIndex][slot] = name;
					newIndex = oldScore;
					name = oldName;
				}

				this.saveScores();
				// Moves to the next score; if it also qualifies screen 9 is rebuilt for it,
				// otherwise the options reset and the main menu follows.
				++rankIndex;
				this.nextSlot = rankIndex < this.scoreTargets.length ? this.findSlot(rankIndex) : -1;
				this.actionTable[0] = this.nextSlot != -1 ? 9 : 1;
				if (this.actionTable[0] == 1) {
					optionIndex = 0;
					subValue = 1;
					subCount = 0;
					optionSub = 0;
					popupIndex = -1;
					popups = null;
				}
			}
		}

		// Runs the second pass of a loading action, or the target a deferred job held back; after
		// screen 9 that target is the actionTable[0] just chosen.
		if (Yahtzee2.loadingShown || pendingTransition) {
			pendingTransition = false;
			this.showAction(previousAction == 9 ? this.actionTable[0] : this.currentAction);
		}

		// Ticks the active text field every frame.
		if (popups != null) {
			popups[popupIndex].tick(frameTime);
		}

	}

	/**
	 * Key press handler; onKeyReleased handles the release. -9996 and -9997 are the left and right
	 * soft keys. A soft key pressed during the secret sequence or while input is suppressed sets
	 * suppressInput, so the matching release is ignored once.
	 */
	public void onKeyPressed(int key) {
		// Soft keys are swallowed while the secret sequence is armed or a release is still to be
		// dropped; any other key goes through.
		if (!cheatArmed && !suppressInput || key != -9996 && key != -9997) {
			if (!Yahtzee2.loading) {
				// Up (1) and down (6) move the list cursor; the old and new rows are marked for
				// redraw.
				if ((key == 6 || key == 1) && (layoutMode == 0 || layoutMode == 1)) {
					GameCanvas.resetArea(0, this.bounds[1] + (cursorRow - scrollOffset) * rowHeight, 128, rowHeight);
					if (key == 6) {
						// Down at the last visible row scrolls only while rows remain; at the last
						// row nothing moves. Example: 7 rows, 5 visible, cursor 4 at offset 0
						// moves to row 5 with offset 1.
						if (cursorRow + 1 - scrollOffset >= visibleCount) {
							if (cursorRow + 1 < itemCount) {
								++cursorRow;
								++scrollOffset;
							}
						} else {
							++cursorRow;
						}
					} else if (key == 1) {
						// Up at the top visible row scrolls only when the list is scrolled; at row
						// 0 nothing moves.
						if (cursorRow - scrollOffset == 0) {
							if (cursorRow > 0 && scrollOffset > 0) {
								--cursorRow;
								--scrollOffset;
							}
						} else {
							--cursorRow;
						}
					}

					GameCanvas.resetArea(0, this.bounds[1] + (cursorRow - scrollOffset) * rowHeight, 128, rowHeight);
				}

				// Moves the thumb in proportion to the cursor row. Example: start 40, travel 60, 7
				// rows and row 3 give 40 + 180 / 6 = 70.
				if (highlightBox != null && layoutMode != 2) {
					GameCanvas.resetArea(highlightBox[0], highlightBox[1], highlightBox[2], highlightBox[3]);
					int start = Yahtzee2.arrowPositions[2][1] + Yahtzee2.arrowFrameSizes[2][1];
					int end = highlightBox[3] - Yahtzee2.arrowFrameSizes[2][1] * 2 - metrics[1] + 2;
					cursorBounds[1] = start + cursorRow * end / (itemCount - 1);
				}

				// Left (2) and right (5) show the matching arrow pressed; on layout 1 the left
				// arrow's x depends on the value width of the cursor row, so its area comes from
				// valueWidths.
				if (Yahtzee2.rightArrow != null && Yahtzee2.leftArrow != null && (key == 2 || key == 5)) {
					if (layoutMode == 1) {
						GameCanvas.resetArea(this.bounds[2] - Yahtzee2.arrowSize[0] * 2 - valueWidths[cursorRow - scrollOffset], Yahtzee2.arrowPositions[0][1] + rowHeight * (cursorRow - scrollOffset), Yahtzee2.arrowSize[0], Yahtzee2.arrowSize[1]);
					} else {
						GameCanvas.resetArea(Yahtzee2.arrowPositions[0][0], Yahtzee2.arrowPositions[0][1] + rowHeight * (cursorRow - scrollOffset), Yahtzee2.arrowSize[0], Yahtzee2.arrowSize[1]);
					}

					GameCanvas.resetArea(Yahtzee2.arrowPositions[1][0], Yahtzee2.arrowPositions[1][1] + rowHeight * (cursorRow - scrollOffset), Yahtzee2.arrowSize[0], Yahtzee2.arrowSize[1]);
					Yahtzee2.arrowStates[key == 2 ? 0 : 1] = 1;
				} else if (Yahtzee2.downArrow != null && Yahtzee2.upArrow != null && (key == 1 || key == 6) && (highlightBox != null && menuTexts == null || highlightBox != null && menuTexts != null && menuTexts[menuIndex].size() > 1)) {
					GameCanvas.resetArea(Yahtzee2.arrowPositions[2][0], Yahtzee2.arrowPositions[2][1], Yahtzee2.arrowFrameSizes[2][0], Yahtzee2.arrowFrameSizes[2][1]);
					GameCanvas.resetArea(Yahtzee2.arrowPositions[3][0], Yahtzee2.arrowPositions[3][1], Yahtzee2.arrowFrameSizes[3][0], Yahtzee2.arrowFrameSizes[3][1]);
					Yahtzee2.arrowStates[key == 1 ? 2 : 3] = 1;
				}

				// Style 3 is the pressed look of a soft key label.
				if (this.labels[0].length() != 0 && key == -9996) {
					this.setLabel(0, super.labels[0], Yahtzee2.leftSoftKeyArea, 3);
					// Marks the soft key as pressed. The action itself runs on release in
					// onKeyReleased.
					GameMidlet.aborted = true;
				} else if (super.labels[1].length() != 0 && key == -9997) {
					this.setLabel(1, super.labels[1], Yahtzee2.rightSoftKeyArea, 3);
					GameMidlet.aborted = true;
				}

			}
		} else {
			// Swallowed soft key press; its release is dropped too.
			suppressInput = true;
		}
	}

	/**
	 * Does the work of each key: the secret sequence on screens 1 and 2, arrow and label looks,
	 * choosing rows by number key, value edits on layout 1, pages and the text field on layout 2,
	 * and last the soft key actions through actionTable. Nothing runs while loading.
	 */
	public void onKeyReleased(int key) {
		if (!Yahtzee2.loading) {
			// Drops the release whose press was swallowed.
			if (suppressInput) {
				suppressInput = false;
			} else {
				int allowed = 1;
				if (currentAction == 1 || currentAction == 2) {
					// '#' (key code 35) arms the sequence and clears the buffer; while armed, '0'
					// (48) and '*' (42) are appended, any key restarts the one-second wait, and
					// nothing else is handled.
					if (key == 35 && !cheatArmed) {
						cheatArmed = true;
						keyBuffer = "";
						lastTouchTime = GameCanvas.midlet.getTime();
						return;
					}

					if (cheatArmed) {
						if (key == 48) {
							keyBuffer = keyBuffer + "0";
						} else if (key == 42) {
							keyBuffer = keyBuffer + "*";
						}

						lastTouchTime = GameCanvas.midlet.getTime();
						return;
					}
				}

				// Returns the arrows drawn pressed by onKeyPressed to normal.
				if (Yahtzee2.rightArrow != null && Yahtzee2.leftArrow != null && (key == 2 || key == 5)) {
					if (layoutMode == 1) {
						GameCanvas.resetArea(this.bounds[2] - Yahtzee2.arrowSize[0] * 2 - valueWidths[cursorRow - scrollOffset], Yahtzee2.arrowPositions[0][1] + rowHeight * (cursorRow - scrollOffset), Yahtzee2.arrowSize[0], Yahtzee2.arrowSize[1]);
					} else {
						GameCanvas.resetArea(Yahtzee2.arrowPositions[0][0], Yahtzee2.arrowPositions[0][1] + rowHeight * (cursorRow - scrollOffset), Yahtzee2.arrowSize[0], Yahtzee2.arrowSize[1]);
					}

					GameCanvas.resetArea(Yahtzee2.arrowPositions[1][0], Yahtzee2.arrowPositions[1][1] + rowHeight * (cursorRow - scrollOffset), Yahtzee2.arrowSize[0], Yahtzee2.arrowSize[1]);
					Yahtzee2.arrowStates[key == 2 ? 0 : 1] = 0;
				} else if (Yahtzee2.downArrow != null && Yahtzee2.upArrow != null && (key == 1 || key == 6) && (highlightBox != null && menuTexts == null || highlightBox != null && menuTexts != null && menuTexts[menuIndex].size() > 1)) {
					GameCanvas.resetArea(Yahtzee2.arrowPositions[2][0], Yahtzee2.arrowPositions[2][1], Yahtzee2.arrowFrameSizes[2][0], Yahtzee2.arrowFrameSizes[2][1]);
					GameCanvas.resetArea(Yahtzee2.arrowPositions[3][0], Yahtzee2.arrowPositions[3][1], Yahtzee2.arrowFrameSizes[3][0], Yahtzee2.arrowFrameSizes[3][1]);
					Yahtzee2.arrowStates[key == 1 ? 2 : 3] = 0;
				}

				// Style 5 restores the released look before the action below runs.
				if (this.labels[0].length() != 0 && key == -9996) {
					this.setLabel(0, super.labels[0], Yahtzee2.leftSoftKeyArea, 5);
				} else if (super.labels[1].length() != 0 && key == -9997) {
					this.setLabel(1, super.labels[1], Yahtzee2.rightSoftKeyArea, 5);
				}

				// '1' is key code 49, so key - 49 is the row. On text screens itemCount is -1 and
				// no number key matches.
				if (key >= 49 && key < 49 + itemCount) {
					// Number keys select a row directly.
					if (layoutMode == 0) {
						Yahtzee2.playSound(Yahtzee2.selectSound, 1);
						// Example: '3' runs actionTable[4], the third row's target.
						this.showAction(actionTable[2 + key - 49]);
					} else if (layoutMode == 1) {
						// On screen 4 only visible rows can be chosen; on screen 3 the click plays
						// only if the sound toggle being edited is on.
						if (currentAction != 4 || key - 49 < visibleCount) {
							if (this.currentAction != 3) {
								Yahtzee2.playSound(Yahtzee2.selectSound, 1);
							} else if (toggleStates[1]) {
								GameMidlet.getResources().play(Yahtzee2.selectSound, 1, 2);
							}

							GameCanvas.resetArea(0, this.bounds[1] + cursorRow * rowHeight, 128, rowHeight);
							cursorRow = key - 49;
							GameCanvas.resetArea(0, this.bounds[1] + cursorRow * rowHeight, 128, rowHeight);
							// Keeps the chosen row in view. Example: 4 visible rows and '6' give
							// row 5 and offset 2.
							if (cursorRow > visibleCount - 1) {
								scrollOffset = cursorRow - visibleCount + 1;
							} else if (cursorRow < scrollOffset) {
								scrollOffset = 0;
							}
						}

						if (highlightBox != null) {
							GameCanvas.resetArea(highlightBox[0], highlightBox[1], highlightBox[2], highlightBox[3]);
							int start = Yahtzee2.arrowPositions[2][1] + Yahtzee2.arrowFrameSizes[2][1];
							int end = highlightBox[3] - Yahtzee2.arrowFrameSizes[2][1] * 2 - metrics[1] + 2;
							cursorBounds[1] = start + cursorRow * end / (itemCount - 1);
						}
					}

				} else {
					if (layoutMode == 1) {
						if (currentAction == 4) {
							// Left steps the value on the cursor row down and right steps it up,
							// with wrap.
							if (key == 2 || key == 5) {
								if (cursorRow == 0) {
									optionIndex = this.stepIndex(optionIndex, 0, 2, key == 5);
									this.valueStrings[cursorRow] = this.subLabelsA[optionIndex];
								} else if (cursorRow == 1) {
									subValue = this.stepIndex(subValue, optionIndex == 1 ? 2 : 1, 4, key == 5);
									this.valueStrings[cursorRow] = "" + subValue;
								} else if (cursorRow == 2) {
									subCount = this.stepIndex(subCount, 0, subValue - 1, key == 5);
									this.valueStrings[cursorRow] = "" + subCount;
								} else if (cursorRow == 3) {
									optionSub = this.stepIndex(optionSub, 0, 2, key == 5);
									this.valueStrings[cursorRow] = this.subLabelsB[optionSub];
								}

								// Keeps the options consistent: option 1 needs subValue of at
								// least 2, subCount stays below subValue, and a zero subCount puts
								// optionSub back to the first entry. Example: subValue 3 and
								// subCount 2, then subValue lowered to 2, leaves subCount 1.
								if (optionIndex == 1 && subValue == 1) {
									subValue = 2;
									this.valueStrings[1] = "2";
								}

								if (subCount >= subValue) {
									subCount = subValue - 1;
									this.valueStrings[2] = "" + subCount;
								}

								if (subCount == 0) {
									optionSub = 0;
									this.valueStrings[3] = this.subLabelsB[optionSub];
								}
							}

							// Rows shown depend on the chosen options.
							itemCount = 2;
							// The third row appears for option 1 or a subValue above 1, the fourth
							// once subCount is above 0; this runs on every key release on this
							// screen, not only left and right.
							if (optionIndex == 1 || subValue > 1) {
								itemCount = 3;
							}

							if (subCount > 0) {
								itemCount = 4;
							}

							// When rows disappear the offset steps back so the window does not run
							// past the end; then the whole panel is redrawn.
							if (scrollOffset + visibleCount > itemCount && scrollOffset > 0) {
								--scrollOffset;
							}

							visibleCount = itemCount < visibleRows ? itemCount : visibleRows;
							GameCanvas.resetArea(0, this.panelRects[PANEL_TOP][FIELD_X], 128, this.panelRects[PANEL_TOP][FIELD_WIDTH]);
						} else if (currentAction == 3) {
							if (key != 2 && key != 5) {
								// The left soft key commits all six toggles to Yahtzee2.settings
								// and defers saving to onFrameTick.
								if (super.labels[0].length() != 0 && key == -9996 && this.actionTable[0] != -1) {
									Yahtzee2.settings[0] = toggleStates[0];
									Yahtzee2.settings[1] = toggleStates[1];
									Yahtzee2.settings[2] = toggleStates[2];
									Yahtzee2.settings[3] = toggleStates[3];
									Yahtzee2.settings[4] = toggleStates[4];
									Yahtzee2.settings[5] = toggleStates[5];
									pendingTransition = true;
								}
							} else {
								// Left or right flips the cursor row and gives feedback at once:
								// row 0 plays or stops music, row 1 plays or stops sounds, row 3
								// vibrates; other rows give none.
								toggleStates[cursorRow] = !toggleStates[cursorRow];
								this.valueStrings[cursorRow] = toggleStates[cursorRow] ? toggleLabels[0] : toggleLabels[1];
								if (toggleStates[cursorRow]) {
									if (cursorRow == 0) {
										GameMidlet.getResources().play(Yahtzee2.gameOverMusic, 1, 1);
									} else if (cursorRow == 1) {
										GameMidlet.getResources().play(Yahtzee2.scoreSound, 1, 2);
									} else if (cursorRow == 3) {
										((Yahtzee2)GameCanvas.midlet).vibrate(false, false);
									}
								} else if (cursorRow == 0) {
									GameMidlet.getResources().stop(Yahtzee2.gameOverMusic);
									GameMidlet.getResources().stop(Yahtzee2.menuTheme);
								} else if (cursorRow == 1) {
									GameMidlet.getResources().stop(Yahtzee2.scoreSound);
									GameMidlet.getResources().stop(Yahtzee2.rollSound);
									GameMidlet.getResources().stop(Yahtzee2.backSound);
									GameMidlet.getResources().stop(Yahtzee2.selectSound);
								} else if (cursorRow == 3) {
									GameMidlet.getResources().stopEffects();
								}
							}
						}
					} else if (layoutMode == 2) {
						boolean needsRedraw = false;
						int targetSize;
						int key1;
						// Left and right switch between the titled texts, wrapping, and return to
						// their first page with the thumb at the top.
						if (menuLabels != null && (key == 2 || key == 5)) {
							needsRedraw = true;
							menuIndex = this.stepIndex(menuIndex, 0, menuLabels.length - 1, key == 5);
							itemIndex = 0;
							if (menuTexts[menuIndex].size() > 1) {
								cursorBounds[1] = Yahtzee2.arrowPositions[2][1] + Yahtzee2.arrowFrameSizes[2][1];
							}
						}

						// Up and down turn the pages of a text with more than one page; the thumb
						// moves in proportion. Example: start 40, travel 60, 4 pages, page 2 gives
						// 40 + 120 / 3 = 80.
						if (menuTexts[menuIndex].size() > 1) {
							needsRedraw = true;
							targetSize = itemIndex;
							if (key == 1 && itemIndex > 0) {
								--itemIndex;
							} else if (key == 6 && itemIndex < menuTexts[menuIndex].size() - 1) {
								++itemIndex;
							}

							if (targetSize != itemIndex) {
								key1 = Yahtzee2.arrowPositions[2][1] + Yahtzee2.arrowFrameSizes[2][1];
								targetSize = highlightBox[3] - Yahtzee2.arrowFrameSizes[2][1] * 2 - metrics[1];
								cursorBounds[1] = key1 + itemIndex * targetSize / (menuTexts[menuIndex].size() - 1);
							}
						}

						// One redraw of the whole top panel covers the title, text and scroll bar.
						if (needsRedraw) {
							GameCanvas.resetArea(0, this.panelRects[PANEL_TOP][FIELD_X], 128, this.panelRects[PANEL_TOP][FIELD_WIDTH]);
						}

						// The field takes every key; the soft key labels appear only while it
						// holds text, so an empty name cannot be confirmed.
						if (popups != null) {
							popups[popupIndex].handleKey(key);
							if (!popups[popupIndex].isEmpty()) {
								GameCanvas.selectGroup((short)4);
								this.setLabel(0, GameCanvas.getString((short)49), Yahtzee2.leftSoftKeyArea, 5);
								this.setLabel(1, GameCanvas.getString((short)57), Yahtzee2.rightSoftKeyArea, 5);
							} else {
								this.setLabel(0, "", Yahtzee2.leftSoftKeyArea, 1);
								this.setLabel(1, "", Yahtzee2.rightSoftKeyArea, 1);
							}

							// Confirming a name that qualifies queues the score insertion in
							// onFrameTick.
							if (currentAction == 9 && key == -9996 && !popups[popupIndex].isEmpty() && nextSlot != -1) {
								pendingTransition = true;
							}
						}

						// Confirming screen 15 queues the reset of the score tables.
						if (currentAction == 15 && super.labels[0].length() != 0 && key == -9996 && this.actionTable[0] != -1) {
							pendingTransition = true;
						}

						// Any other key release on a text screen clears canUndo, so it only
						// carries into the screen built straight after confirming 10 or 11.
						if (super.labels[0].length() != 0 && key == -9996 && this.actionTable[0] != -1 && (currentAction == 11 || currentAction == 10)) {
							canUndo = true;
						} else {
							canUndo = false;
						}
					}

					// Leaving name entry this way restarts the menu theme at the next main menu.
					if (super.labels[0].length() != 0 && key == -9996 && currentAction == 9) {
						pendingReset = true;
					}

					// Soft key actions run last, after any state above is set. On layout 0 the
					// left soft key runs the cursor row's target.
					if (super.labels[0].length() != 0 && key == -9996 && this.actionTable[0] != -1) {
						Yahtzee2.playSound(Yahtzee2.selectSound, 1);
						if (layoutMode == 0) {
							this.showAction(actionTable[2 + cursorRow]);
						} else {
							this.showAction(actionTable[0]);
						}
					} else if (super.labels[1].length() != 0 && key == -9997 && this.actionTable[1] != -1 && allowed != 0) {
						Yahtzee2.playSound(Yahtzee2.backSound, 1);
						this.showAction(actionTable[1]);
					}

				}
			}
		}
	}

	/**
	 * Draws the soft key labels over the content.
	 */
	public void paintOverlay(Graphics graphics) {
		Yahtzee2.drawSoftKeys(graphics);
	}

	/**
	 * Draws from the fields set by showAction and the key handlers, back to front: background,
	 * header bar, title, stripes, list rows or text pages, text field, scroll bar, and the loading
	 * image on top while loading.
	 */
	public void paintContent(Graphics graphics) {
		int rowY;
		int rowCount;
		int row;
		// Nothing of the menu is drawn after handing over to the game (currentAction 0) or while
		// loading.
		if (currentAction != 0 && !Yahtzee2.loading) {
			GameCanvas.drawFrame(graphics, Yahtzee2.background);
			int r;
			if (hasHeader) {
				// 0x6E0000 is the color of the header and the stripes.
				graphics.setColor(7208960);
				graphics.fillRect(Yahtzee2.sideMargin, 0, 128 - Yahtzee2.sideMargin * 2, headerHeight);
			}

			if (title.length() != 0) {
				// x is chosen so a title of the measured width ends 4 pixels inside the right
				// margin.
				GameCanvas.drawText(graphics, Yahtzee2.font, title, 124 - Yahtzee2.sideMargin - GameCanvas.measureText(Yahtzee2.font, title), 0, 20);
			}

			GameCanvas.drawFrameAt(graphics, Yahtzee2.titleFrames, Yahtzee2.titlePosition[0], Yahtzee2.titlePosition[1], 0);
			if (showBackground) {
				// Alternating row stripes.
				rowY = this.bounds[1];
				// Half the rows rounded up: 7 visible rows give 4 stripes, on rows 0, 2, 4 and 6.
				rowCount = visibleRows / 2;
				if (visibleRows % 2 != 0) {
					++rowCount;
				}

				for (r = 0; r < rowCount; ++r) {
					graphics.setColor(7208960);
					graphics.fillRect(Yahtzee2.sideMargin, rowY, 128 - Yahtzee2.sideMargin * 2, layoutMode != 2 ? rowHeight : Yahtzee2.fontHeight);
					rowY += (layoutMode != 2 ? rowHeight : Yahtzee2.fontHeight) * 2;
				}
			}

			if (layoutMode == 0 || layoutMode == 1) {
				Object[] font = Yahtzee2.font;
				// Row numbers start at 1 to match the number keys; rowCount is reused here as the
				// y of each row.
				int numberX = this.bounds[0] + Yahtzee2.arrowSize[0] / 2 - 2;
				rowCount = this.bounds[1];

				for (row = scrollOffset; row < scrollOffset + visibleCount; ++row) {
					if (layoutMode == 1) {
						// Each row's left arrow sits just left of its value, so a row with a wider
						// value has it further left.
						Yahtzee2.arrowPositions[0][0] = this.bounds[2] + Yahtzee2.sideMargin - Yahtzee2.arrowSize[0] * 2 - this.valueWidths[row];
					}

					Object[] rowFont = row == this.cursorRow ? Yahtzee2.highlightFont : Yahtzee2.font;
					// The cursor row gets a 0xFFCC00 bar, the highlight font, its arrow buttons
					// and the pressed states of its arrows.
					if (row == this.cursorRow) {
						graphics.setColor(16763904);
						graphics.fillRect(Yahtzee2.sideMargin, rowCount, 128 - Yahtzee2.sideMargin * 2, rowHeight);
						GameCanvas.drawFrameAt(graphics, Yahtzee2.arrowButtonFrames, this.bounds[0], rowCount + 1, 1);
						if (layoutMode == 1) {
							GameCanvas.drawFrameAt(graphics, Yahtzee2.arrowButtonFrames, Yahtzee2.arrowPositions[0][0], rowCount + 1, 1);
							GameCanvas.drawFrameAt(graphics, Yahtzee2.arrowButtonFrames, Yahtzee2.arrowPositions[1][0], rowCount + 1, 1);
						}
					}

					GameCanvas.drawText(graphics, Yahtzee2.font, "" + (row + 1), numberX, rowCount, 20);
					GameCanvas.drawText(graphics, rowFont, this.itemLabels[row], this.bounds[0] + Yahtzee2.arrowSize[0] + 3, rowCount, 20);
					if (layoutMode == 1) {
						GameCanvas.drawFrameAt(graphics, Yahtzee2.leftArrow, Yahtzee2.arrowPositions[0][0] + Yahtzee2.arrowSize[0] - Yahtzee2.arrowFrameSizes[0][0] - 3, rowCount + 2, row == this.cursorRow ? Yahtzee2.arrowStates[0] : 0);
						// The value is centered across the span from the left arrow button to the
						// end of the right one.
						GameCanvas.drawText(graphics, rowFont, valueStrings[row], Yahtzee2.arrowPositions[0][0] + (Yahtzee2.arrowPositions[1][0] - Yahtzee2.arrowPositions[0][0] + Yahtzee2.arrowSize[0]) / 2, rowCount, 1);
						GameCanvas.drawFrameAt(graphics, Yahtzee2.rightArrow, Yahtzee2.arrowPositions[1][0] + 3, rowCount + 2, row == this.cursorRow ? Yahtzee2.arrowStates[1] : 0);
					}

					rowCount += rowHeight;
				}
			} else if (layoutMode == 2) {
				// Titled texts show the current title in the box from layoutHighlight; its arrows
				// use the pressed states set by the key handlers.
				if (this.menuLabels != null) {
					if (this.highlightRect != null) {
						graphics.setColor(16763904);
						graphics.fillRect(this.highlightRect[0], this.highlightRect[1], this.highlightRect[2], this.highlightRect[3]);
						GameCanvas.drawFrameAt(graphics, Yahtzee2.arrowButtonFrames, Yahtzee2.arrowPositions[0][0], Yahtzee2.arrowPositions[0][1], 1);
						GameCanvas.drawFrameAt(graphics, Yahtzee2.leftArrow, Yahtzee2.arrowPositions[0][0] + Yahtzee2.arrowSize[0] - Yahtzee2.arrowFrameSizes[0][0] - 3, Yahtzee2.arrowPositions[0][1] + 1, Yahtzee2.arrowStates[0]);
						GameCanvas.drawFrameAt(graphics, Yahtzee2.arrowButtonFrames, Yahtzee2.arrowPositions[1][0], Yahtzee2.arrowPositions[1][1], 1);
						GameCanvas.drawFrameAt(graphics, Yahtzee2.rightArrow, Yahtzee2.arrowPositions[1][0] + 3, Yahtzee2.arrowPositions[1][1] + 1, Yahtzee2.arrowStates[1]);
					}

					GameCanvas.drawText(graphics, Yahtzee2.highlightFont, this.menuLabels[this.menuIndex], this.highlightRect[0] + this.highlightRect[2] / 2, this.highlightRect[1], 1);
				}

				// Drawing works on a copy so bounds keeps its value.
				int[] textBounds = GameCanvas.copyRect(this.bounds);
				if (this.lineWrap) {
					// Center the text block vertically.
					textBounds[1] = (textBounds[3] + 5) / 2 + textBounds[1] - ((Vector)this.menuTexts[this.menuIndex].elementAt(this.itemIndex)).size() * Yahtzee2.fontHeight / 2;
				}

				// A one-page text has no scroll bar, so the text moves right by half of the 5 +
				// bar width that layoutRows took for it.
				if (this.menuTexts[this.menuIndex].size() == 1) {
					textBounds[0] += (5 + this.metrics[0]) / 2;
				} else if (this.menuTexts[this.menuIndex].size() > 1 && this.menuIndex - 1 > 0 && this.menuTexts[this.menuIndex].size() == 1) {
					textBounds[0] -= (5 + this.metrics[0]) / 2;
				}

				// Screen 9 puts dark bars behind three lines of message and behind the text field.
				if (currentAction == 9) {
					graphics.setColor(7208960);
					graphics.fillRect(Yahtzee2.sideMargin, textBounds[1], 128 - Yahtzee2.sideMargin * 2, Yahtzee2.fontHeight * 3);
					graphics.fillRect(Yahtzee2.sideMargin, this.popups[popupIndex].bounds[1], 128 - Yahtzee2.sideMargin * 2, this.popups[popupIndex].bounds[3]);
				}

				GameCanvas.drawLines(graphics, (Vector)this.menuTexts[this.menuIndex].elementAt(this.itemIndex), textBounds, this.alignment, Yahtzee2.font);
				// Screen 7 draws the score column over the same bounds as the names, with
				// alignment 8.
				if (currentAction == 7) {
					GameCanvas.drawLines(graphics, (Vector)this.detailVectors[this.menuIndex].elementAt(this.itemIndex), textBounds, 8, Yahtzee2.font);
				}
			}

			if (popups != null) {
				popups[popupIndex].draw(graphics);
			}

			// The scroll bar shows for overflowing lists (menuTexts null) and for texts of more
			// than one page.
			if (highlightBox != null && menuTexts == null || highlightBox != null && menuTexts != null && menuTexts[menuIndex].size() > 1) {
				graphics.setColor(0);
				graphics.fillRect(highlightBox[0], highlightBox[1], highlightBox[2], highlightBox[3]);
				GameCanvas.drawFrameAt(graphics, cursorIcon, cursorBounds[0], cursorBounds[1], 0);
				GameCanvas.drawFrameAt(graphics, Yahtzee2.upArrow, Yahtzee2.arrowPositions[2][0], Yahtzee2.arrowPositions[2][1], Yahtzee2.arrowStates[2]);
				GameCanvas.drawFrameAt(graphics, Yahtzee2.downArrow, Yahtzee2.arrowPositions[3][0], Yahtzee2.arrowPositions[3][1], Yahtzee2.arrowStates[3]);
			}
		}

		if (Yahtzee2.loading) {
			// Draws the loading image centered (anchor 3 = HCENTER | VCENTER). loadingShown tells
			// onFrameTick that it has been shown, so the second pass of showAction can run.
			graphics.drawImage(Yahtzee2.loadingImage, 64, 80, 3);
			Yahtzee2.loadingShown = true;
		}

	}
}
