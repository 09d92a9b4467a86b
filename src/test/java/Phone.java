import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: starts RotateItApp in MicroEmulator's Headless mode (no window, system class loader,
 * record stores in memory), presses the phone's keys on the game's canvas and reads its fields.
 */
class Phone {
    /**
     * Key codes as the default device sends them; 48 is the code of the 0 key.
     */
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26, YES = -1, BACK = -4, TRACK = 48;

    static RotateItApp app;
    static GameCanvas canvas;

    /** Starts the game and waits until the title menu reads keys. */
    static void start() throws Exception {
        start(null);
    }

    /** As start(), with record 1 of store "aaa" written before the game reads it. */
    static void start(byte[] record) throws Exception {
        Headless headless = new Headless();
        // The emulator is private in Headless, and its parameters must be set before the MIDlet
        // starts.
        Field emulatorField = Headless.class.getDeclaredField("emulator");
        emulatorField.setAccessible(true);
        Common emulator = (Common) emulatorField.get(headless);
        // The system class loader makes RotateItApp the same class the tests read statics from;
        // "--rms memory" keeps record stores off the disk.
        emulator.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory", "RotateItApp")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Written before initMIDlet, so the game finds it when it reads the store at start.
        if (record != null) {
            RecordStore store = RecordStore.openRecordStore("aaa", true);
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        }
        emulator.initMIDlet(true);
        // Both are needed: the canvas is read from the game's "screen" field.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null && field("screen") != null, 5000);
        app = (RotateItApp) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) field("screen");
        waitState(-1);
        // run() waits 4 s after the intro before the menu reads keys
        Thread.sleep(4300);
    }

    /** Record 1 of store "aaa", where the game keeps its settings, scores and saved game. */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("aaa", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** Presses and releases a key, giving the game loop time to read it. */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        // States 29 and up hold the key for 400 ms, others for 60 ms, so the game loop reads it
        // before release.
        Thread.sleep(app.state >= 29 ? 400 : 60);
        canvas.keyReleased(key);
        Thread.sleep(60);
    }

    /** Waits until the game is in the state and its canvas has painted it. */
    static void waitState(int state) throws Exception {
        // Waiting for lastState too means the canvas has painted the state, so the next press
        // lands on it.
        waitUntil(() -> app.state == state && canvas.lastState == state, 20000);
        Thread.sleep(50);
    }

    /**
     * Polls every 5 ms; on timeout it fails the test with the state the game was stuck in.
     */
    static void waitUntil(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + (app == null ? "none" : "" + app.state));
            }
            Thread.sleep(5);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * From the title menu: picks a mode (0 classic, 1 timed, 2 survival) and a shape (0 triangles,
     * 1 squares, 2 hexagons), passes the first level's intro and waits until play reads keys.
     */
    static void newGame(int mode, int shape) throws Exception {
        openIntro(mode, shape);
        press(YES);
        waitState(29);
        // Play only reads keys once trackTimer reaches 20.
        waitUntil(() -> RotateItApp.trackTimer >= 20, 5000);
    }

    /** As newGame, up to the first level's intro. Over a saved game it picks a new game and confirms. */
    static void openIntro(int mode, int shape) throws Exception {
        press(YES);
        // The play entry opens the mode menu (-9), or the continue menu (-15) when a game is
        // saved.
        waitUntil(() -> app.state == -9 || app.state == -15, 5000);
        if (app.state == -15) {
            waitState(-15);
            press(DOWN);
            press(YES);
        }
        waitState(-9);
        for (int i = 0; i < mode; i++) {
            press(DOWN);
        }
        press(YES);
        // Over a saved game, state -16 asks before replacing it.
        waitUntil(() -> app.state == -10 || app.state == -16, 5000);
        if (app.state == -16) {
            waitState(-16);
            press(YES);
        }
        waitState(-10);
        for (int i = 0; i < shape; i++) {
            press(DOWN);
        }
        press(YES);
        waitState(42);
    }

    /** From play: pause, quit and confirm, up to the game-over screen. */
    static void quit() throws Exception {
        press(BACK);
        waitState(31);
        // Quit is the third pause entry; 36 asks to confirm and 33 is game over.
        press(DOWN);
        press(DOWN);
        press(YES);
        waitState(36);
        press(YES);
        waitState(33);
    }

    /** Gives one slot of a cell a plain colour (0..3). */
    static void paint(int cell, int slot, int colour) throws Exception {
        int[] starts = (int[]) field("cellStarts");
        // Plain tile types start at 0 for squares, 56 for triangles and 152 for hexagons; e.g.
        // triangle colour 2 is type 58.
        int base = RotateItApp.sides == 4 ? 0 : RotateItApp.sides == 3 ? 56 : 152;
        // A cell's start is used by its absolute value as the index of its first slot in
        // cellTiles.
        tileTypes()[((int[]) field("cellTiles"))[Math.abs(starts[cell]) + slot]] = base + colour;
    }

    /** Gives every slot of a cell one plain colour, which makes it complete. */
    static void paint(int cell, int colour) throws Exception {
        for (int slot = 0; slot < RotateItApp.sides; slot++) {
            paint(cell, slot, colour);
        }
    }

    /** The colours of a cell's slots. */
    static int[] colours(int cell) throws Exception {
        // Returns stored tile types, which are the colours 0..3 only on the square board (base 0).
        int[] tiles = (int[]) field("cellTiles");
        int[] colours = new int[RotateItApp.sides];
        for (int slot = 0; slot < colours.length; slot++) {
            colours[slot] = tileTypes()[tiles[cell * RotateItApp.sides + slot]];
        }
        return colours;
    }

    static int[] tileTypes() throws Exception {
        return (int[]) field("tileTypes");
    }

    /** The points of the level so far, as the game banks them. */
    static int levelPoints() {
        // 5 per basic match, 10 per bonus, 50 per combo and 250 per power, times gameMode; e.g. 4
        // basic and 1 combo in mode 1 give 70.
        return (RotateItApp.basicMatches * 5 + RotateItApp.bonusMatches * 10 + RotateItApp.comboCount * 50
                + RotateItApp.powerCount * 250) * RotateItApp.gameMode;
    }

    /** Reads a private static field of RotateItApp. */
    static Object field(String name) throws Exception {
        Field field = RotateItApp.class.getDeclaredField(name);
        field.setAccessible(true);
        // Static fields, so no instance is passed.
        return field.get(null);
    }

    /** Calls a private method of RotateItApp on the running game. */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = RotateItApp.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        // Instance methods, so they are called on the running game.
        return method.invoke(app, args);
    }
}
