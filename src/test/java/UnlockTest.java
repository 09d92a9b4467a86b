/*
 * Checks that finishing a classic level with more than 4000 points raises bonusLevel from 0 to 2,
 * passing through states 60 and 45 before play resumes in state 29.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnlockTest {
    @Test
    public void over4000PointsAtAClassicLevelOpenTheOtherModes() throws Exception {
        Phone.start();
        Phone.newGame(0, 1);
        RotateItApp.unlockedLevel = 5;
        RotateItApp.score = 4001;
        RotateItApp.progress = 100;
        Phone.waitState(32);
        assertEquals(0, RotateItApp.bonusLevel);
        Phone.press(Phone.YES);
        Phone.waitState(60);
        Phone.press(Phone.YES);
        Phone.waitState(45);
        assertEquals(2, RotateItApp.bonusLevel);
        Phone.press(Phone.YES);
        Phone.waitState(29);
    }
}
