import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, once per test JVM, and presses keys on
 * its canvas. The MIDlet's classes come from MicroEmulator's own class loader, so its objects are
 * reached by reflection.
 */
public class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static MIDlet midlet;

    /** Starts the MIDlet (first call only) and waits for the main menu. */
    public static synchronized MIDlet start() {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"Yahtzee2", "--propertiesjad", "target/dice.jad"});
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
            midlet = MIDletBridge.getCurrentMIDlet();
            waitFor(() -> screen().getClass().getName().equals("Callback") && (Integer) get(screen(), "currentAction") == 1, 20000);
        }
        return midlet;
    }

    public static Object screen() {
        return get(midlet, "currentCanvas");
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

    /** Runs code while the MIDlet's event thread is held off, as its own handlers are. */
    public static void locked(Runnable code) {
        synchronized (get("GameMidlet", "lock")) {
            code.run();
        }
    }
}
