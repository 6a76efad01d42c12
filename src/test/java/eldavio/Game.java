/*
 * Test helper that drives MainFrame from outside: it reads and writes private fields, builds
 * private records and invokes private methods by name and argument count, while a shared AWT Robot
 * sends real keys and clicks. world() builds the game state without a window for direct checks.
 * Play starts the full run() loop on its own thread, waits for the first frame, and on close asks
 * the window to shut and rethrows anything the loop threw. Reflection failures become
 * AssertionErrors so the test fails at the call.
 */
package eldavio;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.lwjgl.glfw.GLFW;

/**
 * Reaches MainFrame's private members by reflection, and sets the game up as its run() does.
 */
final class Game {
    private Game() {}

    /** Points the game directory at a folder of the test's. */
    static Path home(Path folder) {
        // GamePaths reads user.home on every call, so settings, logs and saves of anything started
        // afterwards in this JVM go under the folder.
        System.setProperty("user.home", folder.toString());
        return GamePaths.root();
    }

    /** A field of MainFrame, or of the object's own class, such as a dropped item's. */
    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // A null target means a static field of MainFrame; otherwise only fields declared by the
        // object's own class are found, not inherited ones.
        Field field = (target == null ? MainFrame.class : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** One of MainFrame's private records, such as GridPos or ChunkPos. */
    static Object record(String name, Object... values) {
        try {
            // Takes the first declared constructor, which for a record without extra constructors
            // is the canonical one; values must match its components in order.
            Constructor<?> constructor = Class.forName("eldavio.MainFrame$" + name).getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            return constructor.newInstance(values);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    /** Calls the private method of that name that takes as many arguments. */
    static Object call(Object target, String name, Object... args) {
        // The first method with that name and arity wins, so overloads with equal counts are not
        // told apart; invoke unboxes the arguments.
        for (Method method : MainFrame.class.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            method.setAccessible(true);
            try {
                return method.invoke(target, args);
            } catch (java.lang.reflect.InvocationTargetException error) {
                // Rethrows the method's own runtime error so the test sees it rather than
                // reflection's wrapper.
                if (error.getCause() instanceof RuntimeException runtime) throw runtime;
                throw new AssertionError(error.getCause());
            } catch (IllegalAccessException error) {
                throw new AssertionError(error);
            }
        }
        throw new AssertionError("No method " + name);
    }

    static float number(Object target, String name) {
        return ((Number) get(target, name)).floatValue();
    }

    static boolean flag(Object target, String name) {
        return (Boolean) get(target, name);
    }

    static String blockAt(MainFrame game, int x, int y, int z) {
        Object block = call(game, "blockAt", x, y, z);
        // Keeps only the word between type= and the closing bracket, so a toString ending in
        // type=grass] gives grass; text without that pattern comes back unchanged.
        return block == null ? null : block.toString().replaceAll(".*type=(\\w+)\\]", "$1");
    }

    static int terrainHeight(int x, int z) {
        // A null target invokes terrainHeight as a static method.
        return (Integer) call(null, "terrainHeight", x, z);
    }

    /**
     * The state run() builds before its window: the registry, the chests, the hotbar and the
     * world around the spawn.
     */
    static MainFrame world() {
        MainFrame game = new MainFrame();
        ((BlockRegistry) get(game, "blockRegistry")).load(MainFrame.BlockType.BUILT_INS);
        call(game, "loadStorageContainers");
        call(game, "initializeHotbar");
        call(game, "createWorld");
        return game;
    }

    /** Puts the player's eye 1.7 above the ground of a column, looking along yaw and pitch. */
    static void stand(MainFrame game, int x, int z, float yaw, float pitch) {
        set(game, "playerX", (float) x);
        set(game, "playerZ", (float) z);
        set(game, "playerY", 1.7f + (Float) call(game, "surfaceTopAt", (float) x, (float) z));
        set(game, "yaw", yaw);
        set(game, "pitch", pitch);
        set(game, "onGround", true);
    }

    static void await(BooleanSupplier condition, String what) {
        // Thirty seconds of polling every 50 ms; the condition is re-read each time, so it must
        // read live state.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            pause(50);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            throw new AssertionError(error);
        }
    }

    private static Robot robot;

    /**
     * Real key presses and clicks, through the X server. Under Xvfb with no window manager the
     * game's window sits at the screen's top left.
     */
    static synchronized Robot robot() {
        try {
            // One Robot is made on first use and shared; synchronized keeps two threads from
            // making two.
            if (robot == null) robot = new Robot();
            return robot;
        } catch (java.awt.AWTException error) {
            throw new AssertionError(error);
        }
    }

    /** Holds a java.awt.event.KeyEvent key long enough for the frame loop to see it. */
    static void hold(int key, long millis) {
        robot().keyPress(key);
        pause(millis);
        robot().keyRelease(key);
        // The 250 ms after release give the frame loop time to see it before the next input.
        pause(250);
    }

    static void key(int key) {
        hold(key, 100);
    }

    /** Clicks at a point of the 1280x720 window given in the HUD's coordinates, -1 to 1. */
    static void click(float hudX, float hudY) {
        // HUD x from -1 to 1 spans 1280 pixels left to right and y from 1 to -1 spans 720 top to
        // bottom: (0, 0.005) becomes pixel (640, 358).
        point(Math.round((hudX + 1f) / 2f * 1280f), Math.round((1f - hudY) / 2f * 720f));
        press(InputEvent.BUTTON1_DOWN_MASK, 100);
    }

    /** Moves the pointer there from a step away, so the game sees a move even if it was there. */
    static void point(int x, int y) {
        robot().mouseMove(x + 4, y + 4);
        pause(100);
        robot().mouseMove(x, y);
        pause(250);
    }

    static void press(int button, long millis) {
        robot().mousePress(button);
        pause(millis);
        robot().mouseRelease(button);
        pause(250);
    }

    /** The whole game, its run() on a thread of its own, as a player starts it. */
    static final class Play implements AutoCloseable {
        final MainFrame game = new MainFrame();
        private final Thread loop;
        /**
         * Written by the loop thread and read by the test thread, hence volatile.
         */
        private volatile Throwable failure;

        Play() {
            // Keys go to the window under the pointer when no window manager gives focus.
            robot().mouseMove(640, 360);
            loop = new Thread(() -> {
                try {
                    // Reflection turns run()'s errors into the runtime exception or an
                    // AssertionError, both kept here as Throwable.
                    call(game, "run");
                } catch (Throwable error) {
                    failure = error;
                }
            });
            loop.start();
            // Returns on the first frame, or as soon as the loop fails or dies, so the error is
            // reported rather than waiting out the timeout.
            await(() -> failure != null || !loop.isAlive() || (Integer) get(game, "frameCount") > 0, "the first frame");
            if (failure != null) throw new AssertionError(failure);
        }

        boolean running() {
            return loop.isAlive();
        }

        @Override public void close() throws InterruptedException {
            // Setting the window's close flag from this thread asks the loop to end; join then
            // waits up to a minute before the recorded failure is rethrown.
            if (loop.isAlive()) GLFW.glfwSetWindowShouldClose((Long) get(game, "window"), true);
            loop.join(60_000);
            if (failure != null) throw new AssertionError(failure);
        }
    }
}
