package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run through the game's own classes inside the host. */
public class RulesTest {

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        Host.startToMainMenu();
    }

    @Test
    public void queueEntriesPackAnIdWithASignedArgument() throws Exception {
        Class<?> canvas = Host.gameClass("unnamed.BlockGameCanvas");
        int[] queue = new int[2];
        call(canvas, null, "addEntry", queue, 7, -1);
        call(canvas, null, "addEntry", queue, 3, 5);
        call(canvas, null, "addEntry", queue, 4, 4);
        assertArrayEquals(new int[] {0x0007FFFF, 0x00030005}, queue);
        assertEquals(-1, call(canvas, null, "replaceEntry", queue, 7, 9));
        assertEquals(0x00070009, queue[0]);
        assertEquals(0, call(canvas, null, "replaceEntry", queue, 8, 9));
        assertEquals(Boolean.TRUE, call(canvas, null, "containsEntry", queue, 3, 5));
        assertEquals(Boolean.FALSE, call(canvas, null, "hasEntry", queue, 4));
    }

    @Test
    public void keyRingSwapsTheSoftKeysAndAFifthPressOverwritesTheOldest() throws Exception {
        Object canvas = Host.gameClass("unnamed.BlockGameCanvas").newInstance();
        int[] keys = {-7, -66, 50, 52, 54};
        for (int i = 0; i < keys.length; i++) {
            call(canvas.getClass(), canvas, "keyPressed", keys[i]);
        }
        assertArrayEquals(new int[] {54, -7, 50, 52}, (int[]) Host.get(canvas, "keyQueue"));
        assertEquals(1, ((Number) Host.get(canvas, "queueTail")).intValue());
    }

    @Test
    public void unlockCodeRestartsOnAWrongKeyAndChecksItAsTheFirstDigit() throws Exception {
        assertTrue(typeOnMainMenu("84884836316"));
        assertFalse(typeOnMainMenu("84836315"));
    }

    @Test
    public void fontWidthsAddSpacingBetweenGlyphs() throws Exception {
        Object font = font(1);
        assertEquals(11, call(font.getClass(), font, "measureWidth", "AB"));
        assertEquals(-1, call(font.getClass(), font, "measureWidth", ""));
        assertEquals(6, call(font.getClass(), font, "measureWidth", "\u0001A"));
    }

    @Test
    public void wrapTextBreaksLinesAndPages() throws Exception {
        Object font = font(0);
        assertWrap(new String[][] {{"aa bb", "cc"}, {"dd"}}, "aa bb\ncc\fdd", 25, 7, font);
        assertWrap(new String[][] {{"aaaa bbbb", "cccc"}}, "aaaa bbbb cccc", 45, 7, font);
        assertWrap(new String[][] {{"a", "b"}, {"c", "d"}, {"e"}}, "a b c d e", 5, 2, font);
        assertWrap(new String[][] {{"ab-", "cd."}}, "ab-cd.", 15, 7, font);
    }

    @Test
    public void recordsKeepSettingsProgressAndA24BitScore() throws Exception {
        Object game = Host.get("game");
        Object view = Host.canvas;
        set(view, "bestScore", 0x010203);
        set(view, "languageIndex", 3);
        set(view, "maxStage", 7);
        set(view, "maxLevel", 4);
        set(game, "stage", 6);
        set(game, "level", 2);
        call(game.getClass(), game, "saveRecords");
        byte[] record = Host.record();
        assertEquals(16, record.length);
        assertArrayEquals(new byte[] {3, 2, 1}, new byte[] {record[5], record[11], record[12]});
        assertArrayEquals(new byte[] {4, 7, 3, 2, 6}, new byte[] {record[3], record[4], record[8], record[9], record[10]});

        set(view, "codeEntered", Boolean.TRUE);
        set(view, "maxStage", 41);
        call(game.getClass(), game, "saveRecords");
        assertEquals(7, Host.record()[4]);
        set(view, "codeEntered", Boolean.FALSE);

        set(view, "bestScore", 0);
        set(view, "languageIndex", 1);
        call(game.getClass(), game, "loadSave");
        assertEquals(0x010203, Host.getInt("bestScore"));
        assertEquals(3, Host.getInt("languageIndex"));
        assertEquals(7, Host.getInt("maxStage"));
        assertEquals(6, Host.getInt("currentStage"));
    }

    @Test
    public void threeAlikeInALineOrWithATurnBurstAndTwoStay() throws Exception {
        Object game = puzzle();
        board(game, new String[] {"111.22..."});
        settle(game, 0);
        assertEquals("....22...", row(game, 9));
        board(game, new String[] {".3.......", "33......."});
        settle(game, 0);
        assertEquals(".........", row(game, 9));
    }

    @Test
    public void shakesMoveEveryBlockWithRoomOneColumnAndTurnsCountAMove() throws Exception {
        Object game = puzzle();
        board(game, new String[] {".12.3...4"});
        settle(game, 1);
        assertEquals("12.3...4.", row(game, 9));
        settle(game, 3);
        assertEquals(".12.3...4", row(game, 9));
        board(game, new String[] {"........5"});
        settle(game, 7);
        assertEquals("5........", row(game, 9));
        settle(game, 6);
        assertEquals("........5", row(game, 9));
        board(game, new String[] {"....6....", "....5...."});
        settle(game, 5);
        assertEquals("....5....", row(game, 8));
        assertEquals("....6....", row(game, 9));
        assertEquals(1, ((Number) Host.get(game, "shuffleCount")).intValue());
    }

    @Test
    public void midiPlayerSwitchesOnlyAsItsRulesSay() throws Exception {
        final Object player = Host.gameClass("unnamed.MidiPlayer").newInstance();
        call(player.getClass(), player, "loadTracks", (Object) Host.get("SOUND_NAMES"));
        try {
            play(player, 0, true);
            assertEquals(0, playing(player));
            Object music = Host.get(player, "currentPlayer");
            Thread.sleep(3000);
            assertTrue("the music goes on past its two-second track", music == Host.get(player, "currentPlayer"));
            play(player, 9, false);
            assertEquals(9, playing(player));
            Object current = Host.get(player, "currentPlayer");
            play(player, 10, false);
            assertEquals(9, playing(player));
            assertTrue(current == Host.get(player, "currentPlayer"));
            play(player, 10, true);
            assertEquals(10, playing(player));
            call(player.getClass(), player, "stop");
            assertEquals(-1, playing(player));
        } finally {
            call(player.getClass(), player, "shutdown");
        }
    }

    @Test
    public void levelDataGivesEachLevelItsLimitsAndPressure() throws Exception {
        Object game = Host.get("game");
        assertEquals(Boolean.TRUE, call(game.getClass(), game, "loadLevelData"));
        int[][] expected = {{120, 300, 9, 16, 2}, {120, 340, 9, 32, 0}, {93, 1860, 3, 32, 0}};
        int[] levels = {1, 2, 40};
        String[] fields = {"levelTimeLimits", "levelScoreSteps", "levelTimes", "levelModes", "levelParamB"};
        for (int i = 0; i < levels.length; i++) {
            for (int j = 0; j < fields.length; j++) {
                assertEquals(fields[j] + "[" + levels[i] + "]", expected[i][j], ((int[]) Host.get(game, fields[j]))[levels[i]]);
            }
        }
    }

    private static boolean typeOnMainMenu(String digits) throws Exception {
        Object canvas = Host.gameClass("unnamed.BlockGameCanvas").newInstance();
        for (int i = 0; i < digits.length(); i += 3) {
            for (int j = i; j < i + 3 && j < digits.length(); j++) {
                call(canvas.getClass(), canvas, "keyPressed", (int) digits.charAt(j));
            }
            call(canvas.getClass(), canvas, "handleCommand", 1, 1);
        }
        return ((Boolean) Host.get(canvas, "codeEntered")).booleanValue() && ((Number) Host.get(canvas, "maxStage")).intValue() == 41;
    }

    private static Object font(int spacing) throws Exception {
        Object font = Host.gameClass("unnamed.BitmapFont").newInstance();
        short[] widths = new short[224];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = 5;
        }
        set(font, "glyphWidths", widths);
        set(font, "glyphCount", 224);
        set(font, "spacing", spacing);
        return font;
    }

    private static void assertWrap(String[][] expected, String text, int width, int lines, Object font) throws Exception {
        Method wrap = Host.gameClass("unnamed.ResourceUtil").getMethod("wrapText", String.class, int.class, int.class, font.getClass());
        String[][] pages = (String[][]) wrap.invoke(null, text, width, lines, font);
        assertEquals(expected.length, pages.length);
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], pages[i]);
        }
    }

    /** A fresh puzzle game on the running canvas, set up as puzzle mode sets it. */
    private static Object puzzle() throws Exception {
        Object game = Host.gameClass("unnamed.PuzzleGame").getConstructor(Host.canvas.getClass()).newInstance(Host.canvas);
        set(game, "mode", 1);
        set(game, "boardSize", 9);
        set(game, "introFrames", 12);
        return game;
    }

    /** Fills the bottom rows from the last string up; digits are block types, '.' is empty. */
    private static void board(Object game, String[] rows) throws Exception {
        call(game.getClass(), game, "clearGrid");
        call(game.getClass(), game, "resetState");
        Object[][] grid = (Object[][]) Host.get(game, "grid");
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < 9; c++) {
                char cell = rows[rows.length - 1 - r].charAt(c);
                Object rect = grid[9 - r][c + 1];
                set(rect, "left", cell == '.' ? 0 : cell - '0');
                set(rect, "right", 1);
            }
        }
    }

    /** Starts a move (0 for none) and runs the game's update until the board is still. */
    private static void settle(Object game, int move) throws Exception {
        if (move == 0) {
            call(game.getClass(), game, "settleNext");
        } else {
            set(game, "state", move);
        }
        for (int tick = 0; tick < 500; tick++) {
            call(game.getClass(), game, "updateGame");
            if (tick > 2 && ((Number) Host.get(game, "state")).intValue() == 0 && ((Number) Host.get(game, "flags")).intValue() == 0) {
                return;
            }
        }
        throw new AssertionError("the board did not settle");
    }

    private static String row(Object game, int row) throws Exception {
        Object[][] grid = (Object[][]) Host.get(game, "grid");
        StringBuffer text = new StringBuffer();
        for (int c = 1; c < 10; c++) {
            int left = ((Number) Host.get(grid[row][c], "left")).intValue();
            text.append(left == 0 ? '.' : (char) ('0' + left));
        }
        return text.toString();
    }

    /** Asks for a track, then waits for the player's thread to have handled the request. */
    private static void play(final Object player, int track, boolean loop) throws Exception {
        call(player.getClass(), player, "play", track, loop);
        Host.waitFor("the request for track " + track + " to be handled", 10000, new Host.Condition() {
            public boolean holds() throws Exception {
                return ((Number) Host.get(player, "pendingIndex")).intValue() == -1;
            }
        });
    }

    private static int playing(Object player) throws Exception {
        return ((Number) Host.get(player, "playingIndex")).intValue();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Host.field(target.getClass(), name).set(target, value);
    }

    /** Calls a method of the game's by name, whatever its access. */
    private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
        Method[] methods = type.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
