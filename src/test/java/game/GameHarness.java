package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.Main in MicroEmulator's headless mode, as the host does (its own class loader, so
 * the game's classes are reached by reflection), and drives the canvas with key codes.
 */
public final class GameHarness {
    /**
     * Key codes as the host's canvas receives them; digits and '*' are passed as their character
     * codes instead.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final Object scene;
    private final ClassLoader loader;

    private GameHarness(Object scene) {
        this.scene = scene;
        // The game's classes come from this loader, not the test's, so type() must load through it
        // to get the classes the running game uses.
        this.loader = scene.getClass().getClassLoader();
    }

    public static GameHarness start() throws Exception {
        // A daemon thread, so the test JVM can exit while the host is still running.
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "game.Main"});
            }
        });
        host.setDaemon(true);
        host.start();
        // Polls every 50 ms for up to 30 s. gameScene is static and stays null until the MIDlet
        // has set it, so the MIDlet and the scene must both be present.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                Object scene = field(midlet.getClass(), "gameScene").get(null);
                if (scene != null) {
                    return new GameHarness(scene);
                }
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("game.Main did not start");
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the superclasses are searched in
        // turn; setAccessible reaches private ones.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public Class<?> type(String name) throws Exception {
        // A name without a dot is taken as a class of package unnamed.
        return loader.loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
    }

    /** A field of the scene, or of another object. */
    public Object get(String name) throws Exception {
        return get(scene, name);
    }

    public Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public void set(String name, Object value) throws Exception {
        set(scene, name, value);
    }

    public void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    public Object getStatic(String type, String name) throws Exception {
        return field(type(type), name).get(null);
    }

    public void setStatic(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    public int intOf(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public int intOf(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /** Calls a method by name with the given arguments on target (a Class for a static one). */
    public Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Matches on name and argument count only. With overloads of the same count, whichever
        // getDeclaredMethods lists first is called, and that order is unspecified. Primitive
        // arguments arrive boxed and invoke unboxes them.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public Object call(String name, Object... args) throws Exception {
        return call(scene, name, args);
    }

    /** Presses and releases a key as the host does, leaving the game a few frames for each. */
    public void press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        Thread.sleep(200);
        call("keyReleased", keyCode);
        Thread.sleep(150);
    }

    public int screen() throws Exception {
        return intOf("screenId");
    }

    /** Waits until the loading bar and any fade have finished on the given screen. */
    public void waitForScreen(int id) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (screen() == id && !((Boolean) get("loadingScreen")).booleanValue()
                    && !((Boolean) getStatic("GameScene", "fadeRunning")).booleanValue()) {
                Thread.sleep(100);
                return;
            }
            Thread.sleep(50);
        }
        // The message carries the state that shows where the wait stalled.
        throw new AssertionError("screen " + id + " not reached, on " + screen() + " (next " + get("nextScreenId")
                + ", loading " + get("loadingScreen") + ", progress " + get("progress") + ", paused " + get("paused") + ")");
    }

    /** A new game from the main menu, as the player starts one. */
    public void newGame() throws Exception {
        if (screen() != 4) {
            // Jumps straight to screen 4 from any other screen.
            call("setScreen", 4, 15, null);
            waitForScreen(4);
        }
        // Moves the cursor to the top entry wherever it was left; FIRE there must reach screen 10.
        while (intOf("menuCursor") > 0) {
            press(UP);
        }
        press(FIRE);
        waitForScreen(10);
    }

    public Object player() throws Exception {
        return getStatic("Actor", "player");
    }

    public Object inventory() throws Exception {
        return getStatic("GameScene", "inventory");
    }

    /** A copy of item template id. */
    public Object item(int id) throws Exception {
        return type("Item").getConstructor(int.class).newInstance(id);
    }

    /** From the start: sound off, then the main menu. */
    public void toMainMenu() throws Exception {
        waitForScreen(2);
        // From screen 2 the right soft key leads to screen 4.
        press(RIGHT_SOFT);
        waitForScreen(4);
    }
}
