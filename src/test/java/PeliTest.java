/*
 * Plays the Peli MIDlet end to end inside MicroEmulator's headless host, feeding it key presses
 * and soft-key commands through the emulator's DisplayAccess. The host is started once for the
 * class, and before each test the game canvas is put back on screen. The board is read from
 * pixels: the current screen is painted on the event thread, and each cell's centre is sampled
 * into a 10 by 10 colour grid. A flood fill over that grid picks the groups to fire on and works
 * out what must remain afterwards. Tests run in name order and share one running MIDlet, so each
 * job starts from whatever the previous job left behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Plays Peli as the phone does: started by MicroEmulator's Headless host, driven by keys and commands. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PeliTest {
    //======================================================
    //      T H E   S I X   C U B E   C O L O U R S
    private static final int[] COLOURS = {0xff0000, 0x00ff00, 0x0000ff, 0xff00ff, 0xffff00, 0x00ffff};

    /**
     * Starts the emulator once for the whole class and polls until a GameCanvas is current. The
     * casts to Peli, GameCanvas and the other game classes below need the MIDlet to be loaded by
     * the system class loader.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "Peli"});
        waitFor(() -> da() != null && da().getCurrent() instanceof GameCanvas);
    }

    /**
     * Runs before each test, because an earlier test may have left help, the score list or the
     * name form on screen.
     */
    @Before
    public void showGame() throws Exception {
        ((Peli) MIDletBridge.getMIDletAccess().midlet).setCurrent(GameBoard.getCanvas());
        waitFor(() -> da().getCurrent() == GameBoard.getCanvas());
    }

    //======================================================
    //      J O B S
    @Test
    public void job1StartShowsTheStartScreenThenATwoColourBoard() throws Exception {
        // In a fresh store, record 1 holds four score digits followed by ten spaces for the name.
        assertEquals("0000          ", record(1));
        // The start screen is expected to be white at all 100 sampled cell centres.
        assertEquals(100, count(grid(), 0xffffff));
        // GAME_A leaves the start screen. The first board must then be full and hold only the
        // first two colours, with both of them present.
        press(Canvas.GAME_A, 1);
        int[][] board = grid();
        assertEquals(100, cubes(board, 2));
        assertTrue(count(board, COLOURS[0]) > 0 && count(board, COLOURS[1]) > 0);
        assertEquals(0, GameBoard.getScore(board()));
    }

    @Test
    public void job2CursorMovesOneCellAndStopsAtTheEdges() throws Exception {
        // The cursor is read as x * 10 + y. From (0,0), LEFT and UP cannot move it, and one RIGHT
        // plus one DOWN reaches (1,1), which is 11.
        moveTo(0, 0);
        press(Canvas.LEFT, 1);
        press(Canvas.UP, 1);
        assertEquals(0, cursor());
        press(Canvas.RIGHT, 1);
        press(Canvas.DOWN, 1);
        assertEquals(11, cursor());
        // Nine more presses each way would pass column and row 9. Reading 99 shows that the cursor
        // stops at the edge.
        press(Canvas.RIGHT, 9);
        press(Canvas.DOWN, 9);
        assertEquals(99, cursor());
        press(Canvas.LEFT, 1);
        press(Canvas.UP, 1);
        assertEquals(88, cursor());
    }

    @Test
    public void job3FireRemovesATouchingGroupAndNotALoneCube() throws Exception {
        command("Restart");
        // Right after a restart the score of one group equals its size, so level one gives one
        // point per cube.
        assertEquals(removeAGroup(), GameBoard.getScore(board()));

        int at;
        // Restarts until the board holds a cube with no touching cube of its colour. A deal may
        // need several tries.
        while ((at = find(grid(), true)) < 0) {
            command("Restart");
        }
        moveTo(at / 10, at % 10);
        // Firing on a lone cube must leave every pixel as it was, so nothing on the screen
        // changes.
        int[] screen = pixels();
        press(Canvas.FIRE, 1);
        assertArrayEquals(screen, pixels());
    }

    @Test
    public void job4And5TenTriesEndInGameOverAndAStoredHighScore() throws Exception {
        command("Restart");
        // The expected score adds the group size times the level for each move. The restarts
        // counter counts lost boards and stops after ten.
        int level = 1, score = 0, restarts = 0;
        while (restarts < 10) {
            // Empty cells read 0, so this is the number of cubes left before the move.
            int cubes = 100 - count(grid(), 0);
            int size = removeAGroup();
            score += size * level;
            int state = GameBoard.getState(board());
            if (state == GameBoard.STATE_GAME) {
                continue;
            }
            // Removing every cube still on the board completes the level. Otherwise the board has
            // no moves left and one try is used; the tenth lost try must end in game over with a
            // high score.
            if (size == cubes) {
                assertEquals("Level N", GameBoard.STATE_LEVEL_COMPLETE, state);
                level++;
            } else {
                restarts++;
                assertEquals(restarts < 10 ? GameBoard.STATE_TRY_AGAIN : GameBoard.STATE_GAME_OVER_HIGH_SCORE, state);
            }
            if (restarts < 10) {
                waitFor(() -> GameBoard.getState(board()) == GameBoard.STATE_GAME);
                // After a level or a try ends, the game deals a new board by itself. Level N uses
                // the first min(N + 1, 6) colours, so level 3 uses three colours and level 7 uses
                // all six.
                assertEquals("a full board in the level's colours", 100, cubes(grid(), Math.min(level + 1, 6)));
            }
        }
        waitFor(() -> da().getCurrent() instanceof HighScoreForm);
        ((TextField) ((Form) da().getCurrent()).get(0)).setString("Ann");
        // Ok on the name form stores the entry and leads to the score list.
        ScoreCanvas list = (ScoreCanvas) command("Ok");
        // The score is padded to four digits and the name to ten characters. A score of 37 gives
        // "0037Ann       ".
        assertEquals(String.format("%04dAnn       ", score), record(1));

        // Enters a second name with a score of 1. "Mäkinen" has seven characters, so it is padded
        // with three spaces, and it is expected in record 2 while record 8 stays empty.
        GameBoard.getCanvas().showHighScoreForm(1);
        waitFor(() -> da().getCurrent() instanceof HighScoreForm);
        ((TextField) ((Form) da().getCurrent()).get(0)).setString("Mäkinen");
        command("Ok");
        assertEquals("0001Mäkinen   ", record(2));
        assertEquals("0000          ", record(8));

        Image shown = Image.createImage(list.getWidth(), list.getHeight());
        list.paint(shown.getGraphics());
        Image reread = Image.createImage(list.getWidth(), list.getHeight());
        // A ScoreCanvas built from scratch has only the record store to draw from. Equal pixels
        // therefore show that the list shown came from the store.
        new ScoreCanvas((Peli) MIDletBridge.getMIDletAccess().midlet, GameBoard.getCanvas()).paint(reread.getGraphics());
        assertArrayEquals("the list is read back from the store", rgb(shown), rgb(reread));
        // Returns to a new game so the tests after this one start from level one.
        showGame();
        command("Restart");
    }

    @Test
    public void job6ScoreListLeadsBackToTheGameToANewGameAndToHelp() throws Exception {
        assertTrue(command("High score") instanceof ScoreCanvas);
        // The helper ends back on the score list, so Help is picked from that screen.
        assertBackAndRestartLeadToTheGame("High score");
        assertTrue(command("Help") instanceof HelpForm);
    }

    @Test
    public void job7HelpLeadsBackToTheGameToANewGameAndToTheScores() throws Exception {
        Form help = (Form) command("Help");
        assertEquals("Help", help.getTitle());
        assertTrue(((StringItem) help.get(0)).getText().startsWith("Aim of the game"));
        assertBackAndRestartLeadToTheGame("Help");
        assertTrue(command("High score") instanceof ScoreCanvas);

        // Pausing and resuming while the score list is up must show the game canvas again with the
        // same GameBoard object, not a new game.
        GameBoard game = board();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        waitFor(() -> da().getCurrent() == GameBoard.getCanvas());
        assertSame("paused and resumed on the score list, the game goes on", game, board());
    }

    @Test
    public void job8GameScreenCommands() throws Exception {
        assertTrue(command("Help") instanceof HelpForm);
        showGame();
        assertTrue(command("High score") instanceof ScoreCanvas);
        showGame();
        // Removing a group first means Restart's zero score and full two-colour board prove a
        // reset, not an untouched board.
        removeAGroup();
        assertNewGame(command("Restart"));
    }

    @Test
    public void levelSixAndOnHoldOnlyTheSixColours() throws Exception {
        // Sets the private level field to 6, then regenerates the board ten times. Each new board
        // must be full and hold only the six colours.
        Field level = GameBoard.class.getDeclaredField("level");
        level.setAccessible(true);
        level.setInt(board(), 6);
        for (int i = 0; i < 10; i++) {
            GameBoard.regenerate(board());
            assertEquals(100, cubes(grid(), 6));
        }
    }

    //======================================================
    //      H O S T   A C C E S S
    static DisplayAccess da() {
        // Returns null until the MIDlet is running, so startHost can poll it safely before the
        // host is up.
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static GameBoard board() {
        try {
            // The board is a private field of the canvas. Tests compare its score and state, and
            // check its identity across pause and resume.
            Field board = GameCanvas.class.getDeclaredField("board");
            board.setAccessible(true);
            return (GameBoard) board.get(GameBoard.getCanvas());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about ten seconds. The final assert turns a timeout
        // into a test failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Presses the key of a game action, then waits until the queued events are handled. */
    static void press(int action, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // Maps the game action to the canvas's own key code, the same way a phone key arrives.
            da().keyPressed(GameBoard.getCanvas().getKeyCode(action));
        }
        // The empty task only waits until the key events queued above have been handled.
        settle(() -> { });
    }

    /** Runs the task on the event thread, after the events queued before it. */
    static void settle(Runnable task) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the task after the events queued before it. The latch lets the test
        // thread wait up to five seconds for it.
        da().getDisplay().callSerially(() -> {
            task.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Picks the current screen's command by its label, as a soft key does; returns the screen it leads to. */
    static Displayable command(String label) throws Exception {
        Displayable before = da().getCurrent();
        // Takes the first command on the current screen whose label matches.
        for (Object ui : da().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                da().commandAction(command, before);
                // Restart on the game canvas keeps the same screen, so waiting for the screen to
                // change would time out. Every other command is expected to switch screens.
                if (!(before instanceof GameCanvas && label.equals("Restart"))) {
                    waitFor(() -> da().getCurrent() != before);
                }
                settle(() -> { });
                return da().getCurrent();
            }
        }
        throw new AssertionError("no command " + label);
    }

    static String record(int id) throws Exception {
        // Opens the "Peli" store without creating it and requires exactly eight records. Record
        // ids start at 1.
        RecordStore store = RecordStore.openRecordStore("Peli", false);
        assertEquals(8, store.getNumRecords());
        String record = new String(store.getRecord(id));
        store.closeRecordStore();
        return record;
    }

    //======================================================
    //      T H E   S C R E E N
    static int[] rgb(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** Paints the current screen on the event thread, where the game paints it too. */
    static int[] pixels() throws Exception {
        Image screen = Image.createImage(GameBoard.getCanvas().getWidth(), GameBoard.getCanvas().getHeight());
        settle(() -> da().paint(screen.getGraphics()));
        return rgb(screen);
    }

    static int cellSize() {
        // The board is a square fitting the width and the height less one pixel, split into ten
        // cells. For example, 240 by 320 gives min(240, 319) / 10 = 24.
        return Math.min(GameBoard.getCanvas().getWidth(), GameBoard.getCanvas().getHeight() - 1) / 10;
    }

    /** The colour at each cell's centre, 0 where the cell is empty. */
    static int[][] grid() throws Exception {
        int[] screen = pixels();
        int[][] grid = new int[10][10];
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                // The pixel index is row times width plus column, and the mask drops alpha. With
                // cells of 24 and a width of 240, cell (1,2) has its centre at row 60 and column
                // 36, so the index is 60 * 240 + 36 = 14436.
                grid[x][y] = screen[(y * cellSize() + cellSize() / 2) * GameBoard.getCanvas().getWidth() + x * cellSize() + cellSize() / 2] & 0xffffff;
            }
        }
        return grid;
    }

    /** The cell under the white cursor frame, as x * 10 + y. */
    static int cursor() throws Exception {
        int[] screen = pixels();
        for (int at = 0; at < 100; at++) {
            // Samples each cell's top-left corner: at % 10 is the row and at / 10 is the column.
            // The first white corner found, scanning column by column, is taken as the cursor.
            if ((screen[(at % 10) * cellSize() * GameBoard.getCanvas().getWidth() + (at / 10) * cellSize()] & 0xffffff) == 0xffffff) {
                return at;
            }
        }
        throw new AssertionError("no cursor");
    }

    static int count(int[][] grid, int colour) {
        int count = 0;
        for (int[] column : grid) {
            for (int c : column) {
                count += c == colour ? 1 : 0;
            }
        }
        return count;
    }

    /** The cubes on the board in the first colours of the six. */
    static int cubes(int[][] grid, int colours) {
        int cubes = 0;
        for (int i = 0; i < colours; i++) {
            // With colours = 2, only red and green cubes are counted.
            cubes += count(grid, COLOURS[i]);
        }
        return cubes;
    }

    /** Marks the group of touching cubes of one colour around (x, y); returns its size. */
    static int group(int[][] grid, boolean[][] marked, int x, int y, int colour) {
        // Stops at the edge, at a cell already marked, or at another colour. Marking a cell before
        // recursing keeps each cell from being counted twice.
        if (x < 0 || y < 0 || x > 9 || y > 9 || marked[x][y] || grid[x][y] != colour) {
            return 0;
        }
        marked[x][y] = true;
        return 1 + group(grid, marked, x - 1, y, colour) + group(grid, marked, x + 1, y, colour)
                + group(grid, marked, x, y - 1, colour) + group(grid, marked, x, y + 1, colour);
    }

    /** The first lone cube, or the first cube with a touching cube of its colour, as x * 10 + y; -1 if none. */
    static int find(int[][] grid, boolean lone) {
        for (int at = 0; at < 100; at++) {
            int colour = grid[at / 10][at % 10];
            // A fresh marked array is used for each cell. A group size of 1 means a lone cube,
            // which is compared against the lone flag; empty cells are skipped.
            if (colour != 0 && (group(grid, new boolean[10][10], at / 10, at % 10, colour) == 1) == lone) {
                return at;
            }
        }
        return -1;
    }

    //======================================================
    //      P L A Y E R
    static void moveTo(int x, int y) throws Exception {
        int at = cursor();
        // Moves along the column first and then along the row. A distance of 0 presses nothing and
        // only settles.
        press(x < at / 10 ? Canvas.LEFT : Canvas.RIGHT, Math.abs(x - at / 10));
        press(y < at % 10 ? Canvas.UP : Canvas.DOWN, Math.abs(y - at % 10));
    }

    /** FIRE on the first group on the board; checks what the screen shows after it; returns the cubes removed. */
    static int removeAGroup() throws Exception {
        int[][] before = grid();
        int at = find(before, false);
        int colour = before[at / 10][at % 10];
        int size = group(before, new boolean[10][10], at / 10, at % 10, colour);
        moveTo(at / 10, at % 10);
        press(Canvas.FIRE, 1);
        // If the move ended the board (a level complete, a lost try or game over), the screen
        // checks below are skipped.
        if (GameBoard.getState(board()) != GameBoard.STATE_GAME) {
            return size;
        }
        int[][] after = grid();
        for (int c : COLOURS) {
            // Only the fired colour loses cubes, exactly as many as the group held.
            assertEquals("only the group is gone", count(before, c) - (c == colour ? size : 0), count(after, c));
        }
        for (int x = 0; x < 10; x++) {
            for (int y = 1; y < 10; y++) {
                // Rows grow downward, so any cube must have a cube directly beneath it.
                assertTrue("no hole under a cube", after[x][y - 1] == 0 || after[x][y] != 0);
            }
            // An empty bottom cell means the whole column is empty, since holes are ruled out
            // above. In that case the next column toward the nearer edge must be empty too: if
            // column 3 is empty, so is column 2. Columns 0 and 9 have no such neighbour.
            int toEdge = x < 5 ? x - 1 : x + 1;
            if (toEdge >= 0 && toEdge < 10 && after[x][9] == 0) {
                assertEquals("no empty column nearer the middle", 0, after[toEdge][9]);
            }
        }
        return size;
    }

    /** On the screen that the game's command opens: Back returns to the game, Restart starts a new one; ends there again. */
    static void assertBackAndRestartLeadToTheGame(String screen) throws Exception {
        assertSame(GameBoard.getCanvas(), command("Back"));
        // Removing a group before Restart lets assertNewGame tell a real reset apart from an
        // untouched board.
        removeAGroup();
        command(screen);
        assertNewGame(command("Restart"));
        // Ends on the given screen again, so callers go on from there.
        command(screen);
    }

    /**
     * A new game shows the same canvas, a zero score, the playing state and a full board in the
     * first two colours.
     */
    static void assertNewGame(Displayable shown) throws Exception {
        assertSame(GameBoard.getCanvas(), shown);
        assertEquals(0, GameBoard.getScore(board()));
        assertEquals(GameBoard.STATE_GAME, GameBoard.getState(board()));
        assertEquals(100, cubes(grid(), 2));
    }
}
