/*
 * Checks the exit offer, which the right soft key opens from the main menu, against two JAD files.
 * The messages that MicroEmulator's Message reports are gathered in one static list that the buy
 * tests search for the purchase URI. When the phone may launch a browser, Buy hands the URI over
 * and the MIDlet is destroyed. When it may not, Buy returns to the main menu.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The exit offer: exit ends the MIDlet; buy hands Buy-URI to the phone, or stays when it may not. */
public class LeaveTest {
    /**
     * A copy-on-write list lets the listener add messages while a test streams over the list. The
     * list is never cleared, so its contents build up across the tests in this class.
     */
    static final List<String> messages = new CopyOnWriteArrayList<>();

    static {
        Message.addListener((level, title, text, error) -> messages.add(String.valueOf(text)));
    }

    /**
     * Starts the MIDlet from the given JAD, then presses the right soft key on the main menu and
     * waits for the offer screen (action 57).
     */
    static MIDlet offer(String jad) {
        MIDlet midlet = Phone.start(jad);
        Phone.press(Phone.RIGHT_SOFT);
        MenuTest.waitForAction(57);
        return midlet;
    }

    @Test
    public void exitEndsTheMidlet() {
        MIDlet midlet = offer("target/dice.jad");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.get(midlet, "destroyed"), 5000);
    }

    @Test
    public void buyHandsTheUriToThePhoneAndEnds() {
        MIDlet midlet = offer("target/dice.jad");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> messages.stream().anyMatch(m -> m.contains("http://localhost/buy")), 5000);
        Phone.waitFor(() -> Phone.get(midlet, "destroyed"), 5000);
    }

    @Test
    public void buyWithoutBrowserLaunchReturnsToTheMainMenu() {
        MIDlet midlet = offer("src/test/resources/no-browser.jad");
        Phone.press(Phone.LEFT_SOFT);
        MenuTest.waitForAction(1);
        assertFalse((Boolean) Phone.get(midlet, "destroyed"));
        // Checks that no reported message mentions buy2, so the URI was never handed to the phone.
        assertTrue(messages.stream().noneMatch(m -> m.contains("buy2")));
        Phone.press(Phone.RIGHT_SOFT);
        MenuTest.waitForAction(57);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.get(midlet, "destroyed"), 5000);
    }
}
