/*
 * Starts a classic game of each shape and checks its board size, then checks that the other two
 * modes cannot be chosen yet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void modeAndShapeMenusStartTheBoardOfEachShape() throws Exception {
        Phone.start();
        // Each row holds sides, rows and columns for shape index 0, 1 and 2.
        int[][] boards = { { 3, 4, 7 }, { 4, 4, 4 }, { 6, 4, 4 } };
        for (int shape = 0; shape < 3; shape++) {
            Phone.newGame(0, shape);
            assertEquals(1, RotateItApp.gameMode);
            assertEquals(boards[shape][0], RotateItApp.sides);
            assertEquals(boards[shape][1], RotateItApp.rows);
            assertEquals(boards[shape][2], RotateItApp.columns);
            Phone.quit();
            Phone.press(Phone.YES);
            Phone.waitState(-1);
        }

        // the timed and the draining modes are locked while bonusLevel is 0
        Phone.press(Phone.YES);
        Phone.waitState(-9);
        for (int mode = 1; mode <= 2; mode++) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.YES);
            Thread.sleep(200);
            // The chosen mode is locked, so YES leaves the game in the mode menu.
            assertEquals(-9, Phone.app.state);
        }
    }
}
