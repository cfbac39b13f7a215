import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, once per test JVM, and presses keys on
 * its canvas. The MIDlet's classes come from MicroEmulator's own class loader, so its objects are
 * reached by reflection.
 */
public class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static MIDlet midlet;
    /** The lengths of the vibrations the MIDlet asked the phone for, in order. */
    public static final List<Integer> VIBRATIONS = new CopyOnWriteArrayList<>();

    /** Starts the MIDlet, unless it runs already, and waits for the main menu. */
    public static MIDlet start() {
        return start("target/dice.jad");
    }

    /** Starts the MIDlet with the properties of a JAD; a new start brings fresh statics. */
    public static synchronized MIDlet start(String jad) {
        if (midlet == null || (Boolean) get(midlet, "destroyed")) {
            System.setProperty("java.awt.headless", "true");
            MIDlet old = midlet;
            Headless.main(new String[] {"--resizableDevice", "128", "160", "Yahtzee2", "--propertiesjad", jad});
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != old
                    && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Yahtzee2"), 10000);
            midlet = MIDletBridge.getCurrentMIDlet();
            Device device = DeviceFactory.getDevice();
            DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("vibrate")) {
                            VIBRATIONS.add((Integer) args[0]);
                        }
                        return method.invoke(device, args);
                    }));
            waitFor(() -> screen().getClass().getName().equals("Callback") && (Integer) get(screen(), "currentAction") == 1, 20000);
        }
        return midlet;
    }

    /** A pixel of the phone's screen, as MicroEmulator last painted it, in 0xRRGGBB. */
    public static int pixel(int x, int y) {
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        EmulatorContext context = get(display, "context");
        int[] rgb = new int[1];
        context.getDisplayComponent().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }


    public static Object screen() {
        return get(midlet, "currentCanvas");
    }

    /** True when the screen has settled and takes keys again. */
    public static boolean ready() {
        boolean[] ready = new boolean[1];
        locked(() -> ready[0] = (Boolean) get("GameMidlet", "sessionReady") && !(Boolean) get("Yahtzee2", "loading"));
        return ready[0];
    }

    /** Waits until the game screen takes keys in state 3 (hold or score), no roll running. */
    public static Object board() {
        waitFor(() -> screen().getClass().getName().equals("ScoreScreen") && (Integer) get(screen(), "state") == 3
                && !(Boolean) get(screen(), "animating") && ready(), 15000);
        return screen();
    }

    /** Presses and releases a key, then gives the event thread time to act on it. */
    public static void press(int... keys) {
        for (int key : keys) {
            call(screen(), "keyPressed", key);
            pause(60);
            call(screen(), "keyReleased", key);
            pause(120);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            pause(20);
        }
    }

    public static Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A field of an object, or a static field when the target is a class name. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) {
        try {
            return target instanceof String ? (T) field(type((String) target), name).get(null)
                    : (T) field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            if (target instanceof String) {
                field(type((String) target), name).set(null, value);
            } else {
                field(target.getClass(), name).set(target, value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method of an object, or a static one when the target is a class name. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Object target, String name, Object... args) {
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return (T) m.invoke(target instanceof String ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Creates one of the MIDlet's objects with the constructor that takes these arguments. */
    public static Object newInstance(String className, Object... args) {
        for (java.lang.reflect.Constructor<?> c : type(className).getConstructors()) {
            if (c.getParameterCount() == args.length) {
                try {
                    return c.newInstance(args);
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    // try the next constructor
                }
            }
        }
        throw new IllegalArgumentException(className);
    }

    /** Runs code while the MIDlet's event thread is held off, as its own handlers are. */
    public static void locked(Runnable code) {
        synchronized (get("GameMidlet", "lock")) {
            code.run();
        }
    }
}
