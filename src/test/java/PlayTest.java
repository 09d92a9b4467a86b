import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void cursorRotationClearsAndLevelEnd() throws Exception {
        Phone.start();
        Phone.newGame(0, 1);

        // the cursor stops at the board's edges
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        assertEquals(0, RotateItApp.cursorRow);
        assertEquals(0, RotateItApp.cursorCol);
        // Four steps from 0,0 stop at 3,3 on the 4×4 board; three back return to 0,0.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.DOWN);
        }
        assertEquals(3, RotateItApp.cursorRow);
        assertEquals(3, RotateItApp.cursorCol);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.UP);
            Phone.press(Phone.LEFT);
        }

        // select moves the cell's colours one slot on, and the cell to the right shares slot 2
        int[] before = Phone.colours(0);
        Phone.press(Phone.SELECT);
        int[] after = Phone.colours(0);
        // Each slot takes the colour of the one before it, and slot 0 takes slot 3's.
        assertArrayEquals(new int[] { before[3], before[0], before[1], before[2] }, after);
        // Cell 1's slot 0 is cell 0's slot 2, which now holds before[1].
        assertEquals(before[1], Phone.colours(1)[0]);

        // a complete cell clears: its tiles' states run, the matches count and progress rises
        int[] tiles = (int[]) Phone.field("cellTiles");
        int[] states = (int[]) Phone.field("tileStates");
        // Cell 5's tiles sit at cellTiles 20..23; painting waits until they are still, so a new
        // state can be seen.
        Phone.waitUntil(() -> states[tiles[20]] == 0 && states[tiles[21]] == 0, 5000);
        Phone.paint(5, 2);
        Phone.waitUntil(() -> states[tiles[20]] != 0, 2000);
        // One cleared 4-slot cell gives 4 basic matches and at least 4 progress.
        Phone.waitUntil(() -> RotateItApp.basicMatches >= 4 && RotateItApp.progress >= 4, 5000);

        // progress at 100 ends the level; the next one starts with the finished one saved
        RotateItApp.progress = 97;
        Phone.paint(10, 1);
        Phone.waitState(32);
        int score = RotateItApp.score;
        // At least 4 basic matches at 5 points in mode 1 make 20.
        assertTrue(score >= 20);
        Phone.press(Phone.YES);
        Phone.waitUntil(() -> RotateItApp.levelNumber == 2, 5000);
        // The save records level 1 finished, 4 sides, the banked score and mode 1.
        assertArrayEquals(new int[] { 1, 4, score, 1, 0 }, RotateItApp.savedGame);
    }
}
