/*
 * Drives the menu's rarer screens (options, setup, high scores, name entry, saved-game summary)
 * with simulated key presses, and checks one SoundPlayer case with a proxy Player. Each test
 * starts from the main menu. It opens a screen by its action number through MenuTest.open, presses
 * keys with Phone.press, and then reads the screen's fields. After any key that changes screens,
 * MenuTest.waitForAction must run before those reads, or they may still see the previous screen.
 * The settings array belongs to Yahtzee2, so a test that changes it puts the values back before it
 * ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** Screens that no row of this trial build leads to: the tests open their actions directly. */
public class GatedScreensTest {
    @Before
    public void mainMenu() {
        Phone.start();
        MenuTest.open(1);
    }

    static Object menu() {
        return Phone.screen();
    }

    /**
     * Joins one entry of a page array into a single string so tests can match it with startsWith
     * or contains. Each page is a Vector of lines, and every line gets a trailing newline, so
     * pages holding ACE and DICE give "ACE\nDICE\n".
     */
    static String text(Vector<?>[] texts, int index) {
        StringBuilder all = new StringBuilder();
        for (Object page : texts[index]) {
            for (Object line : (Vector<?>) page) {
                all.append(line).append('\n');
            }
        }
        return all.toString();
    }

    @Test
    public void optionsToggleWithLeftRightAndApplyOnlyOnOk() {
        MenuTest.open(3);
        assertArrayEquals(new String[] {"Music", "Sound", "Animation", "Vibration", "Hints", "Rules"},
                (String[]) Phone.get(menu(), "itemLabels"));
        // Clears the recorded vibrations so that the later check sees only the calls made by this
        // test.
        Phone.VIBRATIONS.clear();
        // RIGHT flips Music, three DOWNs reach Vibration, and LEFT flips it. Only the shown values
        // change; Yahtzee2's settings stay as they were until the choice is confirmed.
        Phone.press(Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT);
        assertArrayEquals(new String[] {"Off", "On", "On", "Off", "On", "On"}, (String[]) Phone.get(menu(), "valueStrings"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        // The three presses on the Vibration row (off, on, off) record 0, 500, 0.
        assertEquals(Arrays.asList(0, 500, 0), Phone.VIBRATIONS);
        // The right soft key leaves without applying anything, so every stored setting is still
        // true.
        Phone.press(Phone.RIGHT_SOFT);
        MenuTest.waitForAction(1);
        assertArrayEquals(new boolean[] {true, true, true, true, true, true}, (boolean[]) Phone.get("Yahtzee2", "settings"));

        MenuTest.open(3);
        // Flips Animation (index 2) and then Rules (index 5). The left soft key confirms, so those
        // two entries become false.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT);
        Phone.press(Phone.LEFT_SOFT);
        MenuTest.waitForAction(1);
        boolean[] settings = Phone.get("Yahtzee2", "settings");
        assertArrayEquals(new boolean[] {true, true, false, true, true, false}, settings);
        // Puts both flags back, because the array outlives this test and would carry Animation and
        // Rules switched off into later tests.
        settings[2] = true;
        settings[5] = true;
    }

    @Test
    public void aSoundSwitchedOffWhilePlayingIsStillStopped() {
        SoundPlayer sounds = new SoundPlayer();
        int slot = sounds.addSound(new byte[0], "audio/midi");
        int[] stops = new int[1];
        // Puts a proxy in the new slot that reports STARTED from getState and counts calls to
        // stop.
        SoundPlayer.players.setElementAt(Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("stop")) {
                        stops[0]++;
                    }
                    return method.getName().equals("getState") ? Player.STARTED : null;
                }), slot);
        // Switches option 0 off while the sound still reports that it is playing. Across this call
        // and stopAll, stop must be called exactly once.
        sounds.setOption(0, false);
        sounds.stopAll();
        assertEquals(1, stops[0]);
    }

    @Test
    public void setupKeepsItsRulesAndHandsTheValuesToTheNewGame() {
        MenuTest.open(4);
        // Only two rows show at first. Once the mode moves to Shared, itemCount rises to 3.
        assertEquals(2, (int) Phone.get(menu(), "visibleCount"));
        Phone.press(Phone.RIGHT);
        assertArrayEquals(new String[] {"Shared", "2", "0", "Easy"}, (String[]) Phone.get(menu(), "valueStrings"));
        assertEquals(3, (int) Phone.get(menu(), "itemCount"));
        // LEFT on the players row turns 2 into 4.
        Phone.press(Phone.DOWN, Phone.LEFT);
        assertEquals("4", ((String[]) Phone.get(menu(), "valueStrings"))[1]);
        // LEFT on the computers row turns 0 into 3, and a fourth row (the level) appears.
        Phone.press(Phone.DOWN, Phone.LEFT);
        assertEquals("3", ((String[]) Phone.get(menu(), "valueStrings"))[2]);
        assertEquals(4, (int) Phone.get(menu(), "itemCount"));
        // RIGHT from 4 players gives 2, and the computers value falls from 3 to 1 to match.
        Phone.press(Phone.UP, Phone.RIGHT);
        assertArrayEquals(new String[] {"Shared", "2", "1", "Easy"}, (String[]) Phone.get(menu(), "valueStrings"));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.LEFT);
        // Two RIGHTs move the level from Easy to Hard, and LEFT on the mode row moves Shared back
        // to Classic.
        assertArrayEquals(new String[] {"Classic", "2", "1", "Hard"}, (String[]) Phone.get(menu(), "valueStrings"));
        Phone.press(Phone.LEFT_SOFT);
        // The left soft key leads to action 8, and pressing it again starts the game with the
        // chosen values.
        MenuTest.waitForAction(8);
        Phone.press(Phone.LEFT_SOFT);
        Object game = Phone.get(Phone.board(), "game");
        // The chosen 2 players, 1 computer, Hard and Classic reach the game as playerCount 2,
        // computerCount 1, aiLevel 2 and diceMode 0.
        assertEquals(2, (int) Phone.get(game, "playerCount"));
        assertEquals(1, (int) Phone.get(game, "computerCount"));
        assertEquals(2, (int) Phone.get(game, "aiLevel"));
        assertEquals(0, (int) Phone.get(game, "diceMode"));
        assertEquals(101, (int) Phone.get(game, "recordId"));
        Phone.press(Phone.RIGHT_SOFT);
        MenuTest.waitForAction(2);
    }

    @Test
    public void highScoresShowATableAModeAndResetRestoresTheDefaults() {
        // Resets the tables, raises the first entry of table 0 to 999 and saves, so the reset
        // further on has something to undo.
        Phone.call(menu(), "initDefaults");
        int[][] scores = Phone.get(menu(), "scores");
        scores[0][0] = 999;
        Phone.call(menu(), "saveScores");
        MenuTest.open(7);
        Vector<?>[] names = Phone.get(menu(), "menuTexts");
        Vector<?>[] points = Phone.get(menu(), "detailVectors");
        assertTrue(text(names, 0).startsWith("ACE\nDICE\n"));
        assertTrue(text(points, 0).startsWith("999\n240\n"));
        // RIGHT moves to table 1, whose names start with CHANCE.
        Phone.press(Phone.RIGHT);
        assertEquals(1, (int) Phone.get(menu(), "menuIndex"));
        assertTrue(text(names, 1).startsWith("CHANCE\n"));
        // The first left soft key opens action 15. The second confirms the reset and returns to
        // action 7, where the first score is back to 270.
        Phone.press(Phone.LEFT_SOFT);
        MenuTest.waitForAction(15);
        Phone.press(Phone.LEFT_SOFT);
        MenuTest.waitForAction(7);
        assertTrue(text((Vector<?>[]) Phone.get(menu(), "detailVectors"), 0).startsWith("270\n"));
        byte[] saved = Phone.call("GameMidlet", "accessRecordStore", (byte) 1, "H", null);
        // The stored record begins with the top score as two big-endian bytes: bytes 1 and 14 give
        // 1·256 + 14 = 270.
        assertEquals(270, ((saved[0] & 255) << 8) | (saved[1] & 255));
    }

    @Test
    public void nameEntryInsertsAtTheRankSavesAndAsksTheNextPlayer() {
        Phone.call(menu(), "initDefaults");
        // Builds a name-entry screen with two pending results, 250 and 210.
        Object entry = Phone.newInstance("Callback", 0, new int[] {2, 1}, new int[] {250, 210});
        Phone.locked(() -> Phone.call(Phone.get(menu(), "midlet"), "setScreen", entry));
        MenuTest.waitForAction(57);
        // findSlot ranks 250 against the default table 270, 240, 200, 170, … and gives slot 1.
        Phone.set(entry, "nextSlot", Phone.call(entry, "findSlot", 0));
        MenuTest.open(9);
        assertEquals(1, (int) Phone.get(entry, "nextSlot"));
        // The key groups, with a pause between them, spell LNI in the first popup.
        Phone.press('5', '5', '5', '6', '6');
        Phone.pause(1100);
        Phone.press('4', '4', '4');
        assertEquals("LNI", Phone.call(((Object[]) Phone.get(entry, "popups"))[0], "getText"));
        assertArrayEquals(new String[] {"OK", "Delete"}, (String[]) Phone.get(entry, "labels"));
        Phone.press(Phone.LEFT_SOFT);
        MenuTest.waitForAction(9);
        int[][] scores = Phone.get(entry, "scores");
        String[][] names = Phone.get(entry, "names");
        // Saving inserts 250 at slot 1, shifts DICE down to rank 2 and drops the last score. The
        // next result, 210, falls between 240 and 200, so nextSlot becomes 3, and the soft labels
        // stay blank until a key is typed.
        assertArrayEquals(new int[] {270, 250, 240, 200, 170}, scores[0]);
        assertEquals("LNI", names[0][1]);
        assertEquals("DICE", names[0][2]);
        assertEquals(3, (int) Phone.get(entry, "nextSlot"));
        assertArrayEquals(new String[] {"", ""}, (String[]) Phone.get(entry, "labels"));
        Phone.press('2');
        Phone.press(Phone.LEFT_SOFT);
        MenuTest.waitForAction(1);
        assertArrayEquals(new int[] {270, 250, 240, 210, 200}, scores[0]);

        // A new screen built with null loads the saved table, which shows the name typed for 210
        // ("A") stored at rank 3.
        Object fresh = Phone.newInstance("Callback", (Object) null);
        Phone.locked(() -> Phone.call(Phone.get(menu(), "midlet"), "setScreen", fresh));
        MenuTest.waitForAction(1);
        assertEquals("A", ((String[][]) Phone.get(fresh, "names"))[0][3]);
    }

    @Test
    public void savedGameSummaryListsTheSetupAndLeadsToSetupOrPlay() {
        // Puts in a saved setup that the summary must show as Colours, 3 players, 1 computer and
        // Hard.
        Phone.set(menu(), "savedIndex", 2);
        Phone.set(menu(), "savedValue", 3);
        Phone.set(menu(), "savedCount", 1);
        Phone.set(menu(), "savedSub", 2);
        MenuTest.open(10);
        String text = text((Vector<?>[]) Phone.get(menu(), "menuTexts"), 0);
        assertTrue(text, text.contains("Mode : Colours"));
        assertTrue(text, text.contains("Players : 3"));
        assertTrue(text, text.contains("Computers : 1"));
        assertTrue(text, text.contains("Level : Hard"));
        Phone.press(Phone.RIGHT_SOFT);
        // The right soft key leads to setup (action 4). From a fresh summary, the left soft key
        // leads to the rules screen (action 8).
        MenuTest.waitForAction(4);
        MenuTest.open(10);
        Phone.press(Phone.LEFT_SOFT);
        MenuTest.waitForAction(8);
        assertFalse(text((Vector<?>[]) Phone.get(menu(), "menuTexts"), 0).isEmpty());
    }
}
