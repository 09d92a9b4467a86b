/*
 * Checks that the timed mode's clock shrinks with the level and that survival mode ends with the
 * bar empty, driving the game through the Phone harness. After the unlock fields are set, each
 * level is finished by forcing the progress bar to 100 and confirming. The clock is then read
 * against the expected budget. endGame scores a few points and runs the game unthrottled until it
 * reaches state 33, so the points still on the level can be checked as banked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimedAndSurvivalTest {
    @Test
    public void theClockAndTheDrainEndTheGameWithThePointsBanked() throws Exception {
        Phone.start();
        RotateItApp.bonusLevel = 2;
        RotateItApp.unlockedLevel = 5;
        Phone.newGame(1, 1);

        // 300 s for levels 1..5, 15 s less a level up to 10, then 200 s; in fifths of a second
        assertClock(1500);
        // Level 8 gets 300 − 15·3 = 255 s, or 1275 fifths. Level 11 is past 10, so it gets 200 s,
        // or 1000.
        int[] levels = { 8, 11 };
        int[] clocks = { 1275, 1000 };
        for (int i = 0; i < 2; i++) {
            // The level is set one below the target and the bar to full, so confirming in state 32
            // moves on to the target level.
            RotateItApp.levelNumber = levels[i] - 1;
            RotateItApp.progress = 100;
            Phone.waitState(32);
            Phone.press(Phone.YES);
            Phone.waitState(29);
            assertEquals(levels[i], RotateItApp.levelNumber);
            assertClock(clocks[i]);
        }
        int banked = RotateItApp.score;
        endGame();
        assertEquals(banked + Phone.levelPoints(), RotateItApp.score);
        Phone.press(Phone.YES);
        Phone.waitState(-1);

        // in survival the bar drains from 50
        Phone.newGame(2, 1);
        assertEquals(4, RotateItApp.gameMode);
        assertTrue(RotateItApp.progress < 50);
        endGame();
        assertEquals(0, RotateItApp.progress);
        assertEquals(Phone.levelPoints(), RotateItApp.score);
    }

    /**
     * The clock starts ticking before the read, so up to 39 fifths (just under 8 s) below the full
     * budget is accepted.
     */
    private static void assertClock(int full) {
        long time = RotateItApp.timeRemaining;
        assertTrue(time + " of " + full, time <= full && time > full - 40);
    }

    /** Clears a cell for some points, then lets the game run fast up to game over. */
    private static void endGame() throws Exception {
        Phone.paint(5, 0);
        Phone.waitUntil(() -> RotateItApp.basicMatches >= 4, 5000);
        // The game runs unthrottled so the clock or the drain reaches game over quickly.
        Phone.app.throttleFrames = false;
        while (Phone.app.state != 33) {
            // Prompts in states 47 to 55 are confirmed so the run can go on.
            if (Phone.app.state >= 47 && Phone.app.state <= 55) {
                Phone.press(Phone.YES);
            }
            Thread.sleep(5);
        }
        Phone.waitState(33);
        // Throttling is restored so later tests run at normal speed.
        Phone.app.throttleFrames = true;
    }
}
