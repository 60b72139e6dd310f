import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet jar in MicroEmulator, as the phone does, and reaches the running game.
 * The game's classes come from the emulator's MIDlet class loader, so they are used by reflection.
 */
final class Phone {
    private static boolean started;

    /**
     * Starts the MIDlet afresh; records in the emulator's memory store are kept. The game also
     * finds the test track and splash sound in src/test/data.
     */
    static synchronized Object start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--rms", "memory", "--appclasspath", "src/test/data", System.getProperty("midlet.jar")});
        } else {
            Field instance = Common.class.getDeclaredField("instance");
            instance.setAccessible(true);
            ((Common)instance.get(null)).initMIDlet(true);
        }
        await(() -> midlet() != null && get(midlet(), "gameCanvas") != null);
        return midlet();
    }

    /** Starts the MIDlet, waits for the splash to finish loading and opens the main menu. */
    static Object startToMenu() throws Exception {
        start();
        await(() -> (Boolean)get(canvas(), "loaded"));
        // The press alone leaves the splash: MicroEmulator's keyReleased checks for a canvas and
        // then casts the current screen, which fails if the menu replaces the canvas in between.
        display().keyPressed('0');
        await(() -> current() instanceof List && current() == get(canvas(), "mainMenu"));
        return midlet();
    }

    static Object midlet() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m != null && m.getClass().getName().equals("MainMidlet") ? m : null;
    }

    static Object canvas() {
        return get(midlet(), "gameCanvas");
    }

    static Class<?> game(String name) throws ClassNotFoundException {
        return midlet().getClass().getClassLoader().loadClass(name);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** Selects a row of the current list as the player does, and waits for the screen to change. */
    static void select(int index) throws Exception {
        List list = (List)current();
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
        await(() -> current() != list);
    }

    static void command(String label) {
        Displayable d = current();
        Vector<?> commands = (Vector<?>)call(d, "getCommands");
        for (Object c : commands) {
            Command command = (Command)c;
            if (command.getLabel().equals(label)) {
                display().commandAction(command, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    static String string(int index) {
        return (String)call(midlet(), "getString", index);
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new AssertionError("no field " + name);
    }

    /** Reads a field; a Class target reads a static one. */
    static Object get(Object target, String name) {
        try {
            Class<?> c = target instanceof Class ? (Class<?>)target : target.getClass();
            return field(c, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Class<?> c = target instanceof Class ? (Class<?>)target : target.getClass();
            field(c, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the method of that name and argument count; a Class target calls a static one. */
    static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof Class ? (Class<?>)target : target.getClass();
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
        throw new AssertionError("no method " + name);
    }
}
