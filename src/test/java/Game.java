import java.io.File;
import java.io.FileWriter;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * One run of the game, started the way MicroEmulator starts it: org.microemu.app.Common (set up
 * by MicroEmulator's own Headless front end, with the memory record store) creates the MIDlet
 * class loader, which rewrites the game's classes and serves its resource files. The MIDlet is
 * constructed in a MIDlet context and the canvas is made as startApp makes it; frames are run by
 * calling paint on an off-screen 176x204 Graphics, as the game thread's run() does, and keys
 * go through keyPressed/keyReleased.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    /** MIDlet-Version of the descriptor the tests start the MIDlet with. */
    static final String VERSION = "9.8.7";
    private static Object common;

    static {
        // MicroEmulator, Java Sound and java.util.prefs keep files under user.home: use target/.
        String home = new File("target/test-home").getAbsolutePath();
        new File(home).mkdirs();
        System.setProperty("user.home", home);
        System.setProperty("java.util.prefs.userRoot", home);
    }

    final ClassLoader loader;
    final Object midlet, canvas;
    final Graphics g;
    private final MethodHandle paint;

    /** A first start: the record store is emptied. */
    static Game start() {
        return new Game(true);
    }

    /** Starts the MIDlet again in new class loader, keeping the record store. */
    static Game restart() {
        return new Game(false);
    }

    private Game(boolean freshStore) {
        try {
            Object c = emulator();
            Method create = c.getClass().getDeclaredMethod("createMIDletClassLoader", boolean.class);
            create.setAccessible(true);
            loader = (ClassLoader) create.invoke(c, false);
            loader.getClass().getMethod("addClassURL", String.class).invoke(loader, "JJSeedTHero");
            if (freshStore) {
                MIDletBridge.getRecordStoreManager().deleteStores();
            }
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            midlet = loader.loadClass("JJSeedTHero").getConstructor().newInstance();
            canvas = cls("GameCanvas").getConstructor().newInstance();
            set("JJSeedTHero.canvas", canvas);
            paint = MethodHandles.lookup().unreflect(cls("GameCanvas").getMethod("paint", Graphics.class));
            g = Image.createImage(176, 204).getGraphics();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized Object emulator() throws Exception {
        if (common == null) {
            Object headless = Class.forName("org.microemu.app.Headless").getConstructor().newInstance();
            Field f = headless.getClass().getDeclaredField("emulator");
            f.setAccessible(true);
            Object c = f.get(headless);
            URL classes = ClassLoader.getSystemResource("JJSeedTHero.class");
            String dir = new File(classes.toURI()).getParent();
            Class<?> entry = Class.forName("org.microemu.app.util.DeviceEntry");
            c.getClass().getMethod("initParams", java.util.List.class, entry, Class.class).invoke(c,
                    new ArrayList<>(Arrays.asList("--rms", "memory", "--appclasspath", dir, "JJSeedTHero")),
                    entry.getConstructor(String.class, String.class, String.class, boolean.class, boolean.class)
                            .newInstance("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    Class.forName("org.microemu.device.j2se.J2SEDevice"));
            // The descriptor, as the pom writes it beside the jar, read the way --propertiesjad does.
            File jad = File.createTempFile("jjseedthero", ".jad");
            jad.deleteOnExit();
            try (FileWriter w = new FileWriter(jad)) {
                w.write("MIDlet-1: JJSeedTHero,,JJSeedTHero\nMIDlet-Name: JJSeedTHero\nMIDlet-Vendor: JJSeedTHero\n"
                        + "MIDlet-Version: " + VERSION + "\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
            }
            Method load = c.getClass().getDeclaredMethod("loadJadProperties", String.class);
            load.setAccessible(true);
            Field jadField = c.getClass().getDeclaredField("jad");
            jadField.setAccessible(true);
            jadField.set(c, load.invoke(null, jad.toURI().toString()));
            common = c;
        }
        return common;
    }

    Class<?> cls(String name) {
        try {
            return loader.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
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

    private Field staticField(String path) {
        int dot = path.indexOf('.');
        return dot < 0 ? field(cls("GameCanvas"), path) : field(cls(path.substring(0, dot)), path.substring(dot + 1));
    }

    /** A static field: "Class.field", or a GameCanvas field by its name alone. */
    Object get(String path) {
        try {
            return staticField(path).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    int i(String path) {
        return ((Number) get(path)).intValue();
    }

    void set(String path, Object value) {
        try {
            Field f = staticField(path);
            f.set(null, coerce(value, f.getType()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int i(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            Field f = field(target.getClass(), name);
            f.set(target, coerce(value, f.getType()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A static method: "Class.method", or a GameCanvas method by its name alone. */
    Object call(String path, Object... args) {
        int dot = path.indexOf('.');
        return dot < 0 ? invoke(cls("GameCanvas"), null, path, args)
                : invoke(cls(path.substring(0, dot)), null, path.substring(dot + 1), args);
    }

    static Object on(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    Object make(String className) {
        try {
            return MethodHandles.lookup().unreflectConstructor(cls(className).getConstructor()).invoke();
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invoke(Class<?> c, Object target, String name, Object[] args) {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                Object[] a = new Object[args.length];
                for (int k = 0; k < args.length; k++) {
                    a[k] = coerce(args[k], m.getParameterTypes()[k]);
                }
                // Method handles, not Method.invoke: after a few calls Method.invoke generates an
                // accessor class, which the MIDlet class loader cannot define.
                try {
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    return target == null ? h.invokeWithArguments(a) : h.bindTo(target).invokeWithArguments(a);
                } catch (Throwable e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Object coerce(Object v, Class<?> t) {
        if (v instanceof Number) {
            Number n = (Number) v;
            if (t == byte.class || t == Byte.class) return n.byteValue();
            if (t == short.class || t == Short.class) return n.shortValue();
            if (t == int.class || t == Integer.class) return n.intValue();
        }
        return v;
    }

    int state() {
        return i("_state");
    }

    /** One frame of the game loop: run() clears _bRepaintDone, then paint() draws the frame. */
    void frame() {
        set("_bRepaintDone", false);
        try {
            paint.invoke(canvas, g);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    void frames(int n) {
        for (int k = 0; k < n; k++) {
            frame();
        }
    }

    /** Runs frames until the condition holds, at most max of them; returns the condition. */
    boolean until(BooleanSupplier condition, int max) {
        for (int k = 0; k < max && !condition.getAsBoolean(); k++) {
            frame();
        }
        return condition.getAsBoolean();
    }

    boolean untilState(int state, int max) {
        return until(() -> state() == state, max);
    }

    /** A short press: the key is seen as pressed by the second frame, which acts on it. */
    void press(int key) {
        on(canvas, "keyPressed", key);
        on(canvas, "keyReleased", key);
        frames(2);
    }

    /** Holds a key down for n frames. */
    void hold(int key, int n) {
        on(canvas, "keyPressed", key);
        frames(n);
        on(canvas, "keyReleased", key);
        frame();
    }

    /** From the MIDlet's start to the main menu, answering the sound prompt with the given key. */
    Game boot(int soundKey) {
        if (!untilState(23, 400)) throw new AssertionError("no sound prompt, state " + state());
        press(soundKey);
        press(FIRE);
        if (state() != 2) throw new AssertionError("no main menu, state " + state());
        return this;
    }

    /** From the main menu into play of a world, through level loading and the intro dialog. */
    Game enter(int world) {
        set("_currentWorld", world);
        call("changeState", 9);
        frames(62);
        press(FIRE);
        for (int k = 0; k < 20 && state() == 21; k++) press(FIRE);
        if (state() != 8) throw new AssertionError("not playing, state " + state());
        return this;
    }

    /** Moves the menu cursor down n entries and selects. */
    void choose(int n) {
        for (int k = 0; k < n; k++) press(DOWN);
        press(FIRE);
    }

    /** A save in the record store, as a finished level leaves it. */
    static void seed(int world, int difficulty, int health) throws Exception {
        byte[] save = new byte[512];
        save[14] = (byte) world;
        save[8] = (byte) difficulty;
        save[40] = (byte) health;
        save[42] = 70;
        RecordStore store = RecordStore.openRecordStore("/TombHero.sav", true);
        store.addRecord(save, 0, 512);
        store.closeRecordStore();
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("/TombHero.sav", false);
        byte[] save = store.getRecord(1);
        store.closeRecordStore();
        return save;
    }

    Object hero() {
        return get("_player");
    }

    /** Puts an actor at x, y, as a cutscene's moveTo does. */
    static void place(Object actor, int x, int y) {
        on(actor, "moveTo", x, y);
    }

    String string(int table, int index) {
        return (String) call("getString", table, index);
    }
}
