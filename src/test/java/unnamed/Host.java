package unnamed;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's Headless host, sends keys as the phone does and reads the
 * game's fields. The game's classes come from the emulator's loader, so they are read by
 * reflection. Every wait is bounded.
 */
final class Host {

    /**
     * These are the emulator's codes for the game keys. Digits are sent as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

    /** Arguments that start the game on the counting device. */
    static final String[] COUNTING_DEVICE = {"--device", "org/microemu/device/resizable/counting.xml"};

    /** Arguments that add the test descriptor's properties: MIDlet-Version 2.3.4 and Cheat: true. */
    static final String[] TEST_JAD = {"--propertiesjad", Host.class.getResource("/test.jad").getPath()};

    private static PipedOutputStream accelerometer;
    /**
     * This is set once the game's canvas is current. Every get path starts from it.
     */
    static Object canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet with memory record stores and a 240x320 screen, plus any extra arguments. */
    static void start(String... extra) throws Exception {
        PipedInputStream in = new PipedInputStream();
        accelerometer = new PipedOutputStream(in);
        // System.in is replaced before the host starts, so the game reads from the pipe.
        System.setIn(in);
        final List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320"));
        args.addAll(Arrays.asList(extra));
        args.add("unnamed.MIDletBasic_01");
        Thread host = new Thread() {
            public void run() {
                Headless.main(args.toArray(new String[args.size()]));
            }
        };
        // The thread is a daemon, so the running host does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        waitFor("the game's canvas", 30000, new Condition() {
            public boolean holds() {
                // The bridge fills in while the MIDlet starts. Until then the condition is false
                // rather than throwing.
                if (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null) {
                    return false;
                }
                Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
                // Other displayables, such as the splash, can be current first. Only the game's
                // canvas is kept, and once found it stays.
                if (current != null && current.getClass().getName().equals("unnamed.BlockGameCanvas")) {
                    canvas = current;
                }
                return canvas != null;
            }
        });
    }

    /** Starts the game and waits for the splash sequence to reach the language menu. */
    static void startToLanguageMenu(String... extra) throws Exception {
        start(extra);
        // The splash sequence is long, hence the 40 second bound.
        waitForUpdate(1, 3, 40000);
    }

    /** Starts the game, chooses English and answers no (the default) to the three first-run prompts. */
    static void startToMainMenu(String... extra) throws Exception {
        startToLanguageMenu(extra);
        press(FIRE);
        // Each prompt is answered only after its update shows; otherwise FIRE could land on the
        // screen before it.
        answer(3, 1, FIRE);
        answer(3, 2, FIRE);
        answer(3, 6, FIRE);
        waitForUpdate(1, 1, 10000);
    }

    /** Waits for the update entry of the screen the keys are meant for, then presses them. */
    static void answer(int id, int state, int... keys) throws Exception {
        waitForUpdate(id, state, 10000);
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked at least once even with a zero bound. A timeout reports the
        // update queue and game fields through describe.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " " + describe());
            }
            Thread.sleep(20);
        }
    }

    private static String describe() {
        try {
            StringBuffer text = new StringBuffer("updates");
            int[] queue = (int[]) get("updateQueue");
            for (int i = 0; i < queue.length; i++) {
                // Each entry packs the id in the high 16 bits and a signed argument in the low 16,
                // so 0x0007FFFF prints as 7/-1.
                text.append(' ').append(queue[i] >> 16).append('/').append((short) queue[i]);
            }
            String[] fields = {"screen", "state", "flags", "overlay", "stage", "shuffleCount"};
            for (int i = 0; i < fields.length; i++) {
                text.append(' ').append(fields[i]).append('=').append(get("game." + fields[i]));
            }
            return text.toString();
        } catch (Exception e) {
            // describe only adds detail to a failure. A read error gives an empty text so it
            // cannot hide the timeout itself.
            return "";
        }
    }

    /**
     * Sends a key as the phone does, waits for the game loop to take it from its key ring, then for
     * the frame that took it to end, so whatever the key started has been done.
     */
    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(250);
        waitFor("key " + keyCode + " to be read", 5000, new Condition() {
            public boolean holds() throws Exception {
                // Head equals tail once the loop has taken every queued key.
                return getInt("queueHead") == getInt("queueTail");
            }
        });
        // The frame that read the key may still be running. Waiting for the counter to change
        // means its effects are done. An exit request ends the wait because frames may stop.
        final int frame = getInt("frameCounter");
        waitFor("the frame that read key " + keyCode + " to end", 5000, new Condition() {
            public boolean holds() throws Exception {
                return getInt("frameCounter") != frame || getBoolean("exitRequested");
            }
        });
    }

    /** From the main menu: Play, then fire on the mode select's puzzle row. */
    static void startStage() throws Exception {
        press(FIRE);
        waitForUpdate(6, 0, 5000);
        // The second FIRE lands on the mode select's first row.
        press(FIRE);
    }

    /** In a game: the pause menu's main menu row, answered yes, back to the main menu. */
    static void leaveGame() throws Exception {
        press(SOFT_RIGHT);
        waitForUpdate(1, 5, 5000);
        // Two UPs wrap from the first of the five pause rows to the fourth. On the confirmation,
        // LEFT flips the default no to yes.
        press(UP);
        press(UP);
        press(FIRE);
        waitForUpdate(3, 4, 5000);
        press(LEFT);
        press(FIRE);
        waitForUpdate(1, 1, 5000);
    }

    /** Waits for a stage or level to be in play with the board still for a fifth of a second. */
    static void waitForPlay() throws Exception {
        // The timestamp is held in an array so the condition can update it. Any failed check
        // resets it, so the 200 ms must be unbroken.
        final long[] since = {0};
        waitFor("the board in play", 15000, new Condition() {
            public boolean holds() throws Exception {
                if (update(7) == NONE || getInt("game.screen") != 7 || getInt("game.state") != 0) {
                    since[0] = 0;
                } else if (since[0] == 0) {
                    since[0] = System.currentTimeMillis();
                }
                return since[0] != 0 && System.currentTimeMillis() - since[0] > 200;
            }
        });
    }

    /** Makes one move in a running stage or level and waits until the board is still again. */
    static void move(int keyCode) throws Exception {
        // Waiting for shuffleCount to change keeps this from returning before the move begins.
        // State and flags at 0 then mean the board is still.
        final int moves = getInt("game.shuffleCount");
        press(keyCode);
        waitFor("the move to settle", 15000, new Condition() {
            public boolean holds() throws Exception {
                return getInt("game.shuffleCount") != moves && getInt("game.state") == 0 && getInt("game.flags") == 0;
            }
        });
    }

    /** Types digits as the phone's number keys send them. */
    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // The char is passed as its code; '8' is sent as 56.
            press(digits.charAt(i));
        }
    }

    /** The game's saved record, read from its record store. */
    static byte[] record() throws Exception {
        // false means the store is not created. Opening fails until the game has saved once.
        // Record 1 is the first record added.
        RecordStore store = RecordStore.openRecordStore("RS_GAMEDATA", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Hands one X-axis reading to the accelerometer stand-in. */
    static void tilt(int x) throws Exception {
        accelerometer.write((x + "\n").getBytes());
        accelerometer.flush();
    }

    /**
     * No real argument can equal this, since arguments are 16-bit signed values.
     */
    static final int NONE = Integer.MIN_VALUE;

    /** The argument of the update queue entry with this id, or NONE when there is none. */
    static int update(int id) throws Exception {
        int[] queue = (int[]) get("updateQueue");
        for (int i = 0; i < queue.length; i++) {
            // A zero entry is a free slot. The first entry with the id wins.
            if (queue[i] != 0 && queue[i] >> 16 == id) {
                // The short cast sign-extends the low half, so 0xFFFF becomes -1.
                return (short) (queue[i] & 0xffff);
            }
        }
        return NONE;
    }

    static void waitForUpdate(final int id, final int state, long millis) throws Exception {
        waitFor("update " + id + " in state " + state, millis, new Condition() {
            public boolean holds() throws Exception {
                return update(id) == state;
            }
        });
    }

    static boolean drawn(int id) throws Exception {
        int[] queue = (int[]) get("drawQueue");
        for (int i = 0; i < queue.length; i++) {
            if (queue[i] != 0 && queue[i] >> 16 == id) {
                return true;
            }
        }
        return false;
    }

    /** Reads a field of the canvas; a dotted path follows fields of fields, e.g. "game.score". */
    static Object get(String path) throws Exception {
        return get(canvas, path);
    }

    static Object get(Object from, String path) throws Exception {
        Object value = from;
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length; i++) {
            // Each name is looked up on the runtime class of the current value. A null along the
            // path throws.
            value = field(value.getClass(), names[i]).get(value);
        }
        return value;
    }

    static int getInt(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    static boolean getBoolean(String path) throws Exception {
        return ((Boolean) get(path)).booleanValue();
    }

    static String text(int index) throws Exception {
        return ((String[]) get("texts"))[index];
    }

    static Class<?> gameClass(String name) throws Exception {
        // The game's classes come from the canvas's loader. The test's own loader would give
        // different classes.
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    static Field field(Class<?> type, String name) throws Exception {
        // Superclasses are searched so inherited private fields are found too.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private Host() {
    }
}
