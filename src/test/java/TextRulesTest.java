/*
 * Drives the MIDlet's static text helpers and its TextInput class through Phone's reflection. A
 * single Phone.start in class setup fetches the shared font that wrapping, measuring and input all
 * take. Each input test builds a fresh TextInput, so letters never carry between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text rules the menus rest on: splitting, wrapping into pages and multi-tap name entry. */
public class TextRulesTest {
    static Object font;

    @BeforeClass
    public static void start() {
        // Must come first, since every class lookup goes through the running MIDlet's class
        // loader.
        Phone.start();
        font = Phone.get("Yahtzee2", "font");
    }

    static Vector<?> split(String text, String delimiters) {
        return Phone.call("GameMidlet", "splitString", text, delimiters);
    }

    @Test
    public void splitStringKeepsEmptyTokensButNoTrailingOne() {
        // Two delimiters in a row give an empty token, but a trailing one adds nothing.
        assertEquals(Arrays.asList("a", "", "b"), split("a,,b,", ","));
        assertEquals(Arrays.asList(""), split("", ","));
        // Each character of the delimiter string splits on its own.
        assertEquals(Arrays.asList("a", "b", "c"), split("a|b\nc", "\n|"));
    }

    @Test
    public void wrapTextBreaksAtWordsAndPagesByHeight() {
        int[] bounds = {0, 0, 60, 27}; // three 9-pixel lines a page
        Vector<?> pages = Phone.call("GameCanvas", "wrapText", "one two three four five six seven eight nine", bounds, font, true);
        Vector<?> first = (Vector<?>) pages.elementAt(0);
        assertEquals(3, first.size());
        assertEquals("one two", first.elementAt(0));
        assertTrue(pages.size() > 1);
        for (Object page : pages) {
            for (Object line : (Vector<?>) page) {
                assertTrue(line + " is too wide", (Integer) Phone.call("GameCanvas", "measureText", font, line) < 60);
            }
        }
        // Newline and bar force breaks even where the words would fit.
        Vector<?> lines = (Vector<?>) ((Vector<?>) Phone.call("GameCanvas", "wrapText", "a\nb|c", bounds, font, true)).elementAt(0);
        assertEquals(Arrays.asList("a", "b", "c"), lines);
    }

    static Object input() {
        // The same -9997 is what the deletion test sends as its delete key.
        return Phone.newInstance("TextInput", 8, "", true, -9997, font, 64, 30, 100);
    }

    static String type(Object input, int... keys) {
        for (int key : keys) {
            Phone.call(input, "handleKey", key);
        }
        return Phone.call(input, "getText");
    }

    @Test
    public void multiTapCyclesAKeysLettersAndAnotherKeyCommits() {
        Object input = input();
        assertTrue((Boolean) Phone.call(input, "isEmpty"));
        assertEquals("C", type(input, '2', '2', '2'));
        // The letter stays pending, so more taps on 2 replace it instead of appending.
        assertEquals("A", type(input, '2', '2'));
        assertEquals("AD", type(input, '3'));
        assertEquals("ADG", type(input, '4'));
        assertFalse((Boolean) Phone.call(input, "isEmpty"));
    }

    @Test
    public void aSecondsPauseCommitsSoTheSameKeyAddsALetter() {
        Object input = input();
        type(input, '7');
        Phone.pause(1100);
        // The tick is driven by hand after the pause, which commits the pending P.
        Phone.call(input, "tick", 0L);
        assertEquals("PP", type(input, '7'));
    }

    @Test
    public void deleteRemovesThePendingLetterAndCursorKeysMoveTheInsertPoint() {
        Object input = input();
        type(input, '2', '3', '4');
        // The letters are A and D, then a pending G, and this delete drops the G.
        assertEquals("AD", type(input, -9997));
        // Plain 2 and 5, unlike the characters '2' and '5', match MIDP's LEFT and RIGHT game
        // actions. Here the cursor moves before D and the delete removes A.
        assertEquals("D", type(input, 2, -9997));
        // At the start there is nothing left of the cursor, so the text stays D.
        assertEquals("D", type(input, 2, -9997));
        assertEquals("GD", type(input, '4'));
        // Two moves right put the insert point after D.
        assertEquals("GDT", type(input, 5, 5, '8'));
    }

    @Test
    public void setTextReplacesTheWholeTextAndDropsThePendingLetter() {
        Object input = input();
        type(input, '2');
        Phone.call(input, "setText", "LONGERTHANEIGHT");
        Phone.call(input, "setText", "BOB");
        assertEquals("BOB", Phone.call(input, "getText"));
        Phone.pause(1100);
        Phone.call(input, "tick", 0L);
        // The pending A was dropped, so the 2 appends after BOB.
        assertEquals("BOBA", type(input, '2'));
    }

    @Test
    public void aNameHoldsEightLettersAtMost() {
        Object input = input();
        // The last 2 commits W as the eighth letter, and its A is refused.
        assertEquals("ADGJMPTW", type(input, '2', '3', '4', '5', '6', '7', '8', '9', '2'));
    }
}
