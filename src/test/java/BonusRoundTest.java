import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusRoundTest {
    @Test
    public void levelFiveIsABonusRoundWonByTheRingAndLostOnTime() throws Exception {
        Phone.start();
        Phone.newGame(0, 1);
        RotateItApp.unlockedLevel = 5;
        boolean ring = false, colour = false;
        // Level 4 is replayed into level 5 up to 40 times, until both the ring round (roundType 1)
        // and the colour round (roundType 2) have been played at least once.
        for (int round = 0; round < 40 && !(ring && colour); round++) {
            // a normal level 4 leads to the bonus round of level 5
            RotateItApp.levelNumber = 4;
            // Progress at 100 ends level 4 at once; state 32 is its end screen, and state 44 the
            // bonus round's intro.
            RotateItApp.progress = 100;
            Phone.waitState(32);
            Phone.press(Phone.YES);
            Phone.waitState(44);
            assertEquals(5, RotateItApp.levelNumber);
            Phone.press(Phone.YES);
            Phone.waitState(29);
            if (RotateItApp.roundType == 1 && !ring) {
                // the cursor does not enter the blocked middle
                Phone.press(Phone.RIGHT);
                Phone.press(Phone.DOWN);
                assertEquals(0, RotateItApp.cursorRow);
                assertEquals(1, RotateItApp.cursorCol);
                // one colour all round the middle wins the round and 2000 points
                Phone.press(Phone.BACK);
                Phone.waitState(31);
                // Each pair is {cell, slot}; giving all eight colour 2 rings the middle with one
                // colour.
                int[][] ringSlots = { { 1, 3 }, { 2, 3 }, { 4, 2 }, { 8, 2 }, { 7, 0 }, { 11, 0 }, { 13, 1 }, { 14, 1 } };
                for (int[] slot : ringSlots) {
                    Phone.paint(slot[0], slot[1], 2);
                }
                int score = RotateItApp.score;
                Phone.press(Phone.YES);
                Phone.waitState(35);
                assertEquals(score + 2000, RotateItApp.score);
                ring = true;
            } else if (RotateItApp.roundType == 2 && !colour) {
                // a tile not of the highlighted colour takes progress away
                Phone.press(Phone.BACK);
                Phone.waitState(31);
                RotateItApp.progress = 50;
                // (targetColor + 1) & 3 is always a colour 0..3 other than the target, e.g. target
                // 3 gives 0.
                Phone.paint(0, (RotateItApp.targetColor + 1) & 3);
                Phone.press(Phone.YES);
                Phone.waitUntil(() -> RotateItApp.progress < 50, 5000);
                // running out of time loses the round
                Phone.app.throttleFrames = false;
                Phone.waitState(34);
                Phone.app.throttleFrames = true;
                colour = true;
            } else {
                // A round type already seen is left to end by itself, lost (34) or won (35).
                Phone.app.throttleFrames = false;
                Phone.waitUntil(() -> Phone.app.state == 34 || Phone.app.state == 35, 5000);
                Phone.app.throttleFrames = true;
            }
            // the same level number comes back as a normal round
            Phone.press(Phone.YES);
            // Either outcome returns to play at level 5, now with roundType 0.
            Phone.waitState(29);
            assertEquals(5, RotateItApp.levelNumber);
            assertEquals(0, RotateItApp.roundType);
        }
        assertTrue(ring && colour);
    }
}
