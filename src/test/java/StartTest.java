/*
 * Starts the MIDlet through Phone and checks, by reflection on the canvas it shows, the main
 * menu's title, its seven item labels and its two soft-key labels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletLoadsItsDataAndShowsTheMainMenu() {
        Phone.start();
        Object menu = Phone.screen();
        assertEquals("Main menu", Phone.get(menu, "title"));
        assertArrayEquals(new String[] {"Play", "Options", "Game setup", "High scores", "Help", "About", "Exit"},
                (String[]) Phone.get(menu, "itemLabels"));
        assertArrayEquals(new String[] {"Select", "Exit"}, (String[]) Phone.get(menu, "labels"));
    }
}
