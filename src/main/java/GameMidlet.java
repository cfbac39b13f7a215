/*
 * Runs the MIDlet lifecycle over two threads that both enter run. startApp builds the first
 * GameCanvas and starts a main thread, which loads tables, fires app event 0, starts a
 * low-priority event thread and then sets started under the canvas monitor. The event thread first
 * drives GameCanvas.runFrameLoop until GameCanvas.finished, waits for started and installs the
 * first canvas. It then loops until destroyed: it drains a packed FIFO of key, pause and resume
 * events, ticks the current canvas with pause-adjusted time, repaints, and swaps in any canvas
 * passed to setNextCanvas. pauseApp and later startApp calls only post pause and resume events,
 * and canvas callbacks run under the static lock so they do not overlap.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameMidlet extends MIDlet implements Runnable
{
    public static int eventQueueLimit = 1000;
    public int frameRate;
    public int backgroundColor = 16777215;
    public int foregroundColor = 16777215;
    public static String logPath = "guest/log.txt";
    public static String logServerUrl = "http://203.0.113.10/applogger/post.asp";
    /**
     * True from handling a pause event until handling the next resume event; while set, postEvent
     * drops key events.
     */
    public boolean paused = false;
    public int ticks = 0;
    public static GameMidlet instance;
    public static boolean running = true;
    public GameCanvas currentCanvas;
    public static Object lock = new Object();
    /**
     * These flags are read across the main, event and system threads: destroyed ends the event
     * loop, updating gates ticks, and started completes the startup handshake.
     */
    public volatile boolean destroyed = false;
    public volatile boolean updating = true;
    public volatile boolean started = false;
    /**
     * True only while switchCanvas is swapping canvases.
     */
    public volatile boolean repainting = false;
    /**
     * Set on pause. The next key event clears it, and if that event is a release whose previous
     * posted command was not a press, it is dropped so a release without its press is not
     * delivered.
     */
    public boolean pauseRequested = false;
    /**
     * Key events are dropped while false; setNextCanvas clears it and the first tick after the
     * next switch sets it again through refreshPending.
     */
    private static boolean sessionReady;
    /**
     * Type of the last event posted, or re-queued by resetEventQueue.
     */
    private int lastCommand = -1;
    /**
     * Canvas requested by setNextCanvas; the event thread installs it whenever it differs from
     * currentCanvas.
     */
    private GameCanvas nextCanvas;
    private static Random random = new Random();
    /**
     * Stays true until the event thread finishes startup, so pauseApp is ignored until then and
     * startApp creates the threads only once.
     */
    private boolean firstStart = true;
    private Thread eventThread;
    private Thread mainThread;
    /**
     * Origin for getTime; pauseStart is 0 when not paused, otherwise the moment the pause began.
     */
    private long elapsedBase;
    private long pauseStart;
    /**
     * FIFO of packed events, type in the high 32 bits and parameter in the low 32, holding
     * queueSize entries from index 0.
     */
    private long[] eventQueue = new long[8];
    private int queueSize;
    /**
     * exitRequested marks a queued, unhandled pause (type 2) and exitPending a queued, unhandled
     * resume (type 4).
     */
    private boolean exitRequested = false;
    private boolean exitPending = false;
    /**
     * Set by switchCanvas and consumed by the next tick to set sessionReady.
     */
    private static boolean refreshPending;
    private static SoundPlayer resources;
    /**
     * aborted stops the queue drain, after which finished is set.
     */
    public static boolean aborted = false;
    public static boolean finished = false;

    public GameMidlet()
    {
        instance = this;
        GameCanvas.midlet = this;
    }

    /**
     * Creates the shared SoundPlayer on first use and returns that same instance afterwards.
     */
    public static final SoundPlayer getResources()
    {
        if (resources == null)
        {
            resources = new SoundPlayer();
        }

        return resources;
    }

    /**
     * Drops every queued event but puts back a pending pause and then a pending resume, each with
     * parameter -1, so clearing the queue does not lose them.
     */
    public final void resetEventQueue()
    {
        this.queueSize = 0;

        if (this.exitRequested)
        {
            synchronized (this.eventQueue)
            {
                this.eventQueue[this.queueSize++] = 4294967295L | (2L << 32);
            }

            this.lastCommand = 2;
        }

        if (this.exitPending)
        {
            synchronized (this.eventQueue)
            {
                this.eventQueue[this.queueSize++] = 4294967295L | (4L << 32);
            }

            this.lastCommand = 4;
        }
    }

    /**
     * If Version-Tag starts with the character 1 the version comes from the build property instead
     * of MIDlet-Version; the result is null when the chosen property is absent.
     */
    public final String getVersion()
    {
        String tag = this.getAppProperty("Version-Tag");
        String version = (tag != null && String.valueOf(new StringBuffer().append("").append(tag.charAt(0))).equals("1")) ? this.getAppProperty("JAMDAT-BUILD") : this.getAppProperty("MIDlet-Version");
        return version;
    }

    /**
     * Returns false when Browser-Launch-Enabled is not "1", the url is null, or platformRequest
     * throws; otherwise true. platformRequest returning true means the request is served only once
     * the MIDlet exits, so exit is called.
     */
    public boolean openBrowser(String url)
    {
        boolean result = false;
        String enabled = this.getAppProperty("Browser-Launch-Enabled");
        boolean allowed = (enabled != null && enabled.equals("1")) ? true : false;

        if (allowed && url != null)
        {
            try
            {
                if (this.platformRequest(url))
                {
                    this.exit();
                }

                result = true;
            }
            catch (Exception e)
            {
                // Silently ignore
            }
        }

        return result;
    }

    /**
     * Moves elapsedBase forward by the time spent paused so getTime excludes it, e.g. base
     * 1000, paused at 5000, resumed at 8000 gives base 4000.
     */
    public final void resumeTimer()
    {
        if (this.pauseStart != 0L)
        {
            this.elapsedBase = getTimeMillis() - this.pauseStart + this.elapsedBase;
            this.pauseStart = 0L;
        }
        else
        {
            // With no recorded pause the origin moves to now, so getTime starts again near zero.
            this.elapsedBase = getTimeMillis();
        }
    }

    /**
     * A second call while paused keeps the first pause time, so the whole pause is excluded on
     * resume.
     */
    public final void pauseTimer()
    {
        if (this.pauseStart == 0L)
        {
            this.pauseStart = getTimeMillis();
        }
    }

    public final void startApp()
    {
        this.startGame();
    }

    /**
     * The first start creates and shows the canvas with two empty labels and starts the main
     * thread; later calls post a resume event with parameter -1, but only when a pause is queued
     * or the app is paused.
     */
    private final void startGame()
    {
        if (this.mainThread == null && this.firstStart)
        {
            this.elapsedBase = getTimeMillis();
            this.mainThread = new Thread(this);
            GameCanvas.instance = new GameCanvas();
            GameCanvas.instance.setLabel(0, "", null, 0);
            GameCanvas.instance.setLabel(1, "", null, 0);
            Display.getDisplay(this).setCurrent(GameCanvas.instance);
            this.mainThread.start();
        }
        else if (this.exitRequested || this.paused)
        {
            this.postEvent(-1, 4);
        }
    }

    /**
     * Ignored until startup completes, while already paused, and after destroy; the pause itself
     * happens on the event thread when it handles the queued type 2 event.
     */
    public final void pauseApp()
    {
        if (!this.paused && !this.firstStart && !this.destroyed)
        {
            this.pauseRequested = true;
            this.postEvent(-1, 2);
        }
    }

    /**
     * The destroyed check makes app event 4 fire at most once through this path; setting destroyed
     * also ends the event loop.
     */
    public final void destroyApp(boolean force) throws MIDletStateChangeException
    {
        if (!this.destroyed)
        {
            this.destroyed = true;
            this.onAppEvent(4);
        }
    }

    /**
     * Fires app event 4 and requests garbage collection before notifyDestroyed hands the MIDlet
     * back to the platform.
     */
    public void exit()
    {
        this.destroyed = true;
        this.onAppEvent(4);
        System.gc();
        this.notifyDestroyed();
    }

    private final void initialize()
    {
    }

    /**
     * Both threads enter here: the main thread performs startup and returns, while the event
     * thread runs the frame and event loops.
     */
    public final void run()
    {
        int eventParam;

        if (Thread.currentThread() == this.mainThread)
        {
            this.initialize();
            this.eventThread = new Thread(this);
            // Priority 1 is Thread.MIN_PRIORITY.
            this.eventThread.setPriority(1);

            try
            {
                Thread.sleep(5L);
            }
            catch (InterruptedException e)
            {
                // Silently ignore
            }

            GameCanvas.loadBlobTables();
            this.onAppEvent(0);
            GameCanvas.resetClip();
            this.eventThread.start();
            GameCanvas.exitRequested = true;

            // started is set and notified under the canvas monitor, so the event thread's wait
            // cannot miss it.
            synchronized (GameCanvas.instance)
            {
                this.started = true;
                GameCanvas.instance.notify();
            }

            return;
        }

        // Runs GameCanvas.runFrameLoop with the elapsed time until GameCanvas.finished, repainting
        // whenever needsRepaint is set.
        while (!GameCanvas.finished)
        {
            if (GameCanvas.needsRepaint)
            {
                ((Canvas)GameCanvas.instance).repaint();
                ((Canvas)GameCanvas.instance).serviceRepaints();
            }

            synchronized (lock)
            {
                GameCanvas.runFrameLoop(getTimeMillis() - this.elapsedBase);
            }
        }

        synchronized (GameCanvas.instance)
        {
            // Looping on started also covers a notify that came before the wait began.
            while (!this.started)
            {
                try
                {
                    GameCanvas.instance.wait();
                }
                catch (InterruptedException e)
                {
                    // Continue waiting
                }
            }
        }

        // After startup the first canvas is installed, then firstStart and mainThread are cleared
        // so pauseApp takes effect and later startApp calls take the resume path.
        GameCanvas.unloadTables();
        this.onAppEvent(1);
        this.switchCanvas();
        this.firstStart = false;
        this.mainThread = null;

        while (!this.destroyed)
        {
            synchronized (lock)
            {
                // Events are handled under lock so key, pause and resume handling never overlaps a
                // tick or a canvas switch.
                while (this.queueSize > 0 && !aborted)
                {
                    int commandType = Integer.MAX_VALUE;
                    eventParam = Integer.MAX_VALUE;

                    synchronized (this.eventQueue)
                    {
                        // Unpacks the head entry: (0 << 32) | 53 gives type 0 and parameter 53,
                        // and a stored all-ones low word gives parameter -1.
                        long event = this.eventQueue[0];
                        eventParam = (int)(event & 4294967295L);
                        commandType = (int)(event >> 32);
                        long[] queue = this.eventQueue;

                        // Shifts the remaining entries one slot toward the front; slots at or past
                        // queueSize keep stale values that are not read.
                        if (this.queueSize > 1)
                        {
                            queue[0] = queue[1];
                            queue[1] = queue[2];
                            queue[2] = queue[3];
                            queue[3] = queue[4];
                            queue[4] = queue[5];
                            queue[5] = queue[6];
                            queue[6] = queue[7];
                        }

                        --this.queueSize;
                    }

                    switch (commandType)
                    {
                        case 0:
                            this.currentCanvas.onKeyPressed(eventParam);
                            break;
                        case 1:
                            this.currentCanvas.onKeyReleased(eventParam);
                            break;
                        case 2:
                            // Clearing exitRequested lets new events in again, and the timer
                            // freezes the same way pauseTimer does.
                            this.exitRequested = false;
                            this.paused = true;
                            this.updating = false;

                            if (this.pauseStart == 0L)
                            {
                                this.pauseStart = getTimeMillis();
                            }

                            this.onAppEvent(2);
                            getResources().setPaused(2);
                            this.pauseRequested = true;
                            break;
                        case 4:
                            // A resume is acted on only when paused, so a resume that arrives
                            // without a pause just clears exitPending.
                            this.exitPending = false;

                            if (this.paused)
                            {
                                this.onAppEvent(3);
                                getResources().setPaused(3);

                                try
                                {
                                    Thread.sleep(1L);
                                }
                                catch (InterruptedException e)
                                {
                                    // Silently ignore
                                }

                                GameCanvas.resetClip();
                                this.paused = false;
                                this.updating = true;

                                // Re-shows the current canvas when another displayable took the
                                // screen and no switch is waiting.
                                if (this.nextCanvas == this.currentCanvas && 
                                    Display.getDisplay(this).getCurrent() != this.currentCanvas)
                                {
                                    Display.getDisplay(this).setCurrent(this.currentCanvas);
                                }
                            }
                            break;
                    }
                }

                if (aborted)
                {
                    finished = true;
                }
            }

            // The sleep spaces passes about 10 ms apart, which sets the tick rate.
            try
            {
                Thread.sleep(10L);
            }
            catch (Exception e)
            {
                // Silently ignore
            }

            // updating is false while paused, so no ticks, repaints or switches happen then.
            if (this.updating)
            {
                synchronized (lock)
                {
                    // The first tick after a switch re-enables key events.
                    if (refreshPending)
                    {
                        refreshPending = false;
                        sessionReady = true;
                    }

                    this.currentCanvas.onFrameTick(this.getTime());
                }

                // The tick may have destroyed the app, so the loop stops before touching the
                // canvas again.
                if (this.destroyed)
                {
                    return;
                }

                if (GameCanvas.needsRepaint)
                {
                    ((Canvas)this.currentCanvas).repaint();
                    ((Canvas)this.currentCanvas).serviceRepaints();
                }

                // Switching only between ticks, under lock, means the old canvas gets no further
                // ticks once it has lost focus.
                if (this.nextCanvas != this.currentCanvas)
                {
                    synchronized (lock)
                    {
                        this.switchCanvas();
                    }
                }
            }
        }
    }

    /**
     * Filters, then packs and appends an event. After a pause is queued only a resume gets in, and
     * after a resume is queued nothing does until the event thread handles it.
     */
    public void postEvent(int param, int eventType)
    {
        if (this.exitRequested && eventType != 4)
        {
            return;
        }

        if (this.exitPending)
        {
            return;
        }

        if (eventType == 2)
        {
            this.exitRequested = true;
        }

        if (eventType == 4)
        {
            this.exitPending = true;
        }

        // Key events are dropped while paused or before sessionReady; presses stop at 5 queued
        // entries and releases at 6, leaving room for a release after each accepted press and for
        // pause and resume within the 8 slots.
        if (eventType == 0 || eventType == 1)
        {
            if (this.paused || !sessionReady)
            {
                return;
            }

            if (eventType == 0 && this.queueSize >= 5)
            {
                return;
            }

            if (this.queueSize == 6)
            {
                return;
            }

            if (this.pauseRequested)
            {
                this.pauseRequested = false;

                if (eventType == 1 && this.lastCommand != 0)
                {
                    this.lastCommand = eventType;
                    return;
                }
            }
        }

        synchronized (this.eventQueue)
        {
            // The parameter is masked to its low 32 bits, so -1 becomes all ones, and the type
            // goes into the high half.
            this.eventQueue[this.queueSize++] = (long)param & 4294967295L | ((long)eventType << 32);
        }

        this.lastCommand = eventType;
    }

    public static void setSessionReady(boolean ready)
    {
        sessionReady = ready;
    }

    public void onAppEvent(int eventType)
    {
        ;
    }

    /**
     * While paused this returns the value frozen at the pause: base 1000 and a pause at 5000 give
     * 4000 until resumed.
     */
    public long getTime()
    {
        long elapsed;

        if (this.pauseStart != 0L)
        {
            elapsed = this.pauseStart - this.elapsedBase;
        }
        else
        {
            elapsed = getTimeMillis() - this.elapsedBase;
        }

        return elapsed;
    }

    public GameCanvas getCurrentCanvas()
    {
        return this.currentCanvas;
    }

    /**
     * Requesting the current canvas does nothing; otherwise key events are blocked until the new
     * canvas has had one tick.
     */
    public void setNextCanvas(GameCanvas nextCanvas)
    {
        if (this.currentCanvas == nextCanvas)
        {
            return;
        }

        sessionReady = false;
        this.nextCanvas = nextCanvas;
    }

    /**
     * The old canvas loses focus, after the repaint flag and clip are cleared, before the new one
     * gains it; then the new one is shown and refreshPending is set.
     */
    private void switchCanvas()
    {
        this.repainting = true;

        if (this.currentCanvas != null)
        {
            GameCanvas.needsRepaint = false;
            GameCanvas.clipRect[0] = 0;
            GameCanvas.clipRect[1] = 0;
            GameCanvas.clipRect[2] = 0;
            GameCanvas.clipRect[3] = 0;
            this.currentCanvas.onFocusChanged(false);
        }

        this.nextCanvas.onFocusChanged(true);
        this.currentCanvas = this.nextCanvas;
        GameCanvas.resetClip();
        Display.getDisplay(this).setCurrent(this.currentCanvas);
        this.repainting = false;
        refreshPending = true;
    }

    /**
     * Each delimiter character ends a token, so adjacent delimiters yield empty tokens and a
     * trailing one adds none: "a,,b," with "," gives "a", "", "b". Empty text gives one empty
     * token.
     */
    public static final Vector splitString(String text, String delimiters)
    {
        Vector tokens = new Vector();
        int start = 0;
        int pos = 0;
        int length = text.length();

        if (length == 0)
        {
            tokens.addElement("");
            return tokens;
        }

        while (start < length)
        {
            while (pos < length && delimiters.indexOf(text.charAt(pos)) < 0)
            {
                ++pos;
            }

            if (pos < length)
            {
                tokens.addElement(text.substring(start, pos));
            }
            else
            {
                tokens.addElement(text.substring(start));
            }

            start = ++pos;
        }

        return tokens;
    }

    /**
     * Returns a value from min to max inclusive. For min 2, max 5, abs % 4 + 2 spans 2 to 5. For
     * min -2, max 3 the remainder spans 0 to 5, and 4 and 5 map to max minus them, -1 and -2. For
     * min -5, max -2 the magnitudes 2 to 5 are negated.
     */
    public static final int randomInRange(int min, int max)
    {
        int value = random.nextInt();
        int result;

        if (min >= 0)
        {
            result = Math.abs(value) % (max - min + 1) + min;
        }
        else if (max >= 0)
        {
            result = Math.abs(value) % (max - min + 1);

            if (result > max)
            {
                result = max - result;
            }
        }
        else
        {
            int absMin = -min;
            int absMax = -max;
            result = -(Math.abs(value) % (absMin - absMax + 1) + absMax);
        }

        return result;
    }

    /**
     * The leading slash resolves the path from the JAR root; any failure returns null.
     */
    public static final Image loadImage(String path)
    {
        Image image = null;

        try
        {
            image = Image.createImage("/" + path);
        }
        catch (Exception e)
        {
            // Return null on failure
        }

        return image;
    }

    /**
     * Operation 0 replaces the named store with one holding data as its only record; operation 1
     * returns the record with ID getNextRecordID() - 1, the last one added. On a
     * RecordStoreException, or any other operation, the given data comes back unchanged, so a read
     * passed null returns null when nothing is stored.
     */
    public static final byte[] accessRecordStore(byte operation, String recordName, byte[] data)
    {
        RecordStore store = null;

        try
        {
            if (operation == 0)
            {
                try
                {
                    RecordStore.deleteRecordStore(recordName);
                }
                catch (RecordStoreException e)
                {
                    // Ignore deletion errors
                }

                store = RecordStore.openRecordStore(recordName, true);
                store.addRecord(data, 0, data.length);
            }
            else if (operation == 1)
            {
                store = RecordStore.openRecordStore(recordName, false);
                int recordId = store.getNextRecordID() - 1;
                data = store.getRecord(recordId);
            }
        }
        catch (RecordStoreException e)
        {
            // Return the given data on error
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (RecordStoreException ex)
                {
                    // Silently ignore
                }
            }
        }

        return data;
    }

    public static long getTimeMillis()
    {
        return System.currentTimeMillis();
    }

    /**
     * Sets light 0 to level 100 with the Nokia DeviceControl API; IntroScreen calls it every tick.
     */
    public static void setBacklightOn()
    {
        DeviceControl.setLights(0, 100);
    }
}
