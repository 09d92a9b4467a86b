/*
 * Starts the game once for the whole class and leaves it on the first level's intro (state 42),
 * then calls the game's board, event, score and drawing methods directly and reads its private
 * fields through Phone. All tests share that one game, so each test that needs a board builds its
 * own with board() and does not rely on what another test left behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on the running game while it waits on the first level's intro. */
public class RulesTest {
    /**
     * Runs once for the class, so every test works on the same running game.
     */
    @BeforeClass
    public static void startAndWaitOnTheIntro() throws Exception {
        Phone.start();
        Phone.openIntro(0, 1);
    }

    /**
     * Sets all shape fields, cellCount included, before setupBoard reads them; roundType 0 asks
     * for a normal round rather than a bonus layout.
     */
    private static void board(int sides, int rows, int columns) {
        RotateItApp.sides = sides;
        RotateItApp.rows = rows;
        RotateItApp.columns = columns;
        RotateItApp.cellCount = rows * columns;
        RotateItApp.roundType = 0;
        Phone.app.setupBoard();
    }

    @Test
    public void aNewBoardOfEachShapeHoldsNoCompleteCell() throws Exception {
        int[][] shapes = { { 3, 4, 7 }, { 4, 4, 4 }, { 6, 4, 4 } };
        for (int[] shape : shapes) {
            // Fifty builds per shape cover many colourings rather than one.
            for (int n = 0; n < 50; n++) {
                board(shape[0], shape[1], shape[2]);
                for (int cell = 0; cell < RotateItApp.cellCount; cell++) {
                    int[] colours = Phone.colours(cell);
                    int same = 0;
                    for (int colour : colours) {
                        same += colour == colours[0] ? 1 : 0;
                    }
                    // same equals the number of sides only when every slot matches slot 0, which
                    // is a complete cell.
                    assertNotEquals("cell " + cell + " of sides " + shape[0], shape[0], same);
                }
            }
        }
    }

    @Test
    public void propagateColorClearsTheTouchingTilesOfItsColour() throws Exception {
        // cell 5 of one colour, the top edge of cell 4 beside it and the top edge of cell 15 too
        board(4, 4, 4);
        for (int cell = 0; cell < 16; cell++) {
            Phone.paint(cell, 0);
        }
        Phone.paint(5, 1);
        Phone.paint(4, 1, 1);
        Phone.paint(15, 1, 1);
        // Index 20 is cell 5's first slot (5 * 4), given colour 1.
        Phone.call("propagateColor", new Class<?>[] { int.class, int.class }, 20, 1);
        int[] tiles = (int[]) Phone.field("cellTiles");
        int[] states = (int[]) Phone.field("tileStates");
        Set<Integer> cleared = new HashSet<>();
        for (int tile = 0; tile < states.length; tile++) {
            if (states[tile] != 0) {
                cleared.add(tile);
            }
        }
        // Cell 5's four tiles and tiles[17], slot 1 of cell 4 (4 * 4 + 1), clear; slot 1 of cell
        // 15 shares the colour but does not touch, so it stays.
        assertEquals(new HashSet<>(Arrays.asList(tiles[20], tiles[21], tiles[22], tiles[23], tiles[17])),
                cleared);
    }

    @Test
    public void aTriangleBoardCountsTheSlotsOfItsOwnCells() throws Exception {
        board(3, 4, 7);
        int slots = 0;
        for (int colour = 0; colour < 4; colour++) {
            slots += Phone.app.countTilesOfType(colour);
        }
        // 28 cells of 3 slots: the four plain colours together count 84.
        assertEquals(3 * 28, slots);
    }

    @Test
    public void aSpriteThatFailsToDrawLeavesTheGraphicsWhereItWas() {
        // the flipped form is drawn from flippedImage, here never loaded
        BoardView view = new BoardView(Phone.app, (short) 132, (short) 176);
        view.frames = new Image[] { Image.createImage(20, 10) };
        view.graphics = Image.createImage(132, 176).getGraphics();
        // Form 6 draws from an unloaded image, yet the translation must come back to 0, 0.
        view.drawSprite(60, 60, 0, 0, 6);
        assertEquals(0, view.graphics.getTranslateX());
        assertEquals(0, view.graphics.getTranslateY());
    }

    @Test
    public void addEventDropsTypesByModeAndCapsTheTable() throws Exception {
        board(4, 4, 4);
        // Every achievement is set, so only the mode decides what addEvent drops.
        Arrays.fill(Phone.app.achievements, 1);
        // Each row gives the mode and the counts expected for types 3, 9 and 2: mode 1 keeps none,
        // mode 2 drops type 3, mode 4 keeps only type 2.
        int[][] kept = { { 1, 0, 0, 0 }, { 2, 0, 1, 1 }, { 4, 0, 0, 1 } };
        for (int[] mode : kept) {
            Phone.call("resetEvents", new Class<?>[0]);
            RotateItApp.gameMode = mode[0];
            Phone.app.addEvent(3, 0, 0);
            Phone.app.addEvent(9, 0, 1);
            Phone.app.addEvent(2, 0, 2);
            assertArrayEquals("mode " + mode[0], new int[] { mode[1], mode[2], mode[3] },
                    new int[] { count(3), count(9), count(2) });
        }
        for (int i = 0; i < 7; i++) {
            Phone.app.addEvent(5, 1, i % 4);
        }
        // Seven type-5 events are offered but only five are kept.
        assertEquals(5, count(5));
        for (int i = 0; i < 40; i++) {
            Phone.app.addEvent(10, 2, i % 4);
        }
        // The table has 32 slots: five type-5 events and the one type-2 event left by mode 4 take
        // 6, so 26 type-10 events fit.
        assertEquals(32 - 6, count(10));
    }

    private static int count(int type) throws Exception {
        int count = 0;
        // Slot field 0 holds the event type.
        for (int[] slot : (int[][]) Phone.field("eventSlots")) {
            count += slot[0] == type ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aScoreOfZeroDoesNotEnterTheTable() {
        RotateItApp.score = 0;
        // Zero returns 0 and leaves the default table and the selection untouched.
        assertEquals(0, Phone.app.insertHighScore());
        assertArrayEquals(new int[] { 10000, 6000, 4500, 3000, 1500 }, RotateItApp.highScores);
        assertEquals(-1, RotateItApp.selectedSlot);
    }

    @Test
    public void inTheColourRoundAPlainTileTakesProgressAway() throws Exception {
        board(4, 4, 4);
        // Counters are reset first so earlier tests cannot change the progress result.
        Phone.call("resetMatchCounters", new Class<?>[0]);
        RotateItApp.roundType = 2;
        RotateItApp.targetColor = 0;
        RotateItApp.progress = 50;
        int[] types = Phone.tileTypes();
        int[] states = (int[]) Phone.field("tileStates");
        int tile = 0;
        // Finds the first tile whose type is below 4, a plain colour.
        while (types[tile] >= 4) {
            tile++;
        }
        states[tile] = 1;
        // updateBoard steps the tile's state until it returns to 0, after which progress has
        // dropped from 50 to 49.
        while (states[tile] != 0) {
            Phone.app.updateBoard();
        }
        assertEquals(49, RotateItApp.progress);
    }

    @Test
    public void stringsPastTheTableShowTheirIndex() {
        // An index beyond the string table yields a question mark followed by the index.
        assertEquals("?78", Phone.canvas.getString(78));
    }
}
