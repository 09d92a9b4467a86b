/*
 * Exercises the pause menu: resume, the sound toggle, the quit confirmation and going back from
 * it, then a real quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseMenuResumesTogglesSoundAndQuits() throws Exception {
        Phone.start();
        Phone.newGame(0, 1);
        // Kept so it can be compared with the player that resuming creates.
        Player before = RotateItApp.player;
        Phone.press(Phone.BACK);
        Phone.waitState(31);
        Phone.press(Phone.YES);
        Phone.waitState(29);
        // resuming loads the track again, and the player it replaces is closed
        assertNotSame(before, RotateItApp.player);
        assertEquals(Player.CLOSED, before.getState());

        Phone.press(Phone.BACK);
        Phone.waitState(31);
        boolean sound = Phone.app.soundOn;
        // The second pause entry toggles sound and keeps the game paused in state 31.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.YES);
        assertEquals(!sound, Phone.app.soundOn);
        assertEquals(31, Phone.app.state);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.YES);
        Phone.waitState(36);
        // BACK from the quit confirmation (state 36) returns to the pause menu without quitting.
        Phone.press(Phone.BACK);
        Phone.waitState(31);
        Phone.press(Phone.YES);
        Phone.waitState(29);

        // quitting banks the level's points
        Phone.paint(0, 1);
        Phone.waitUntil(() -> RotateItApp.basicMatches >= 4, 5000);
        // The pause lets the clear finish so the counters are settled before quitting.
        Thread.sleep(1000);
        Phone.quit();
        // With 4 basic matches in mode 1 and nothing else, levelPoints gives 4 * 5 * 1 = 20; the
        // score started at 0, so it must equal that.
        assertEquals(Phone.levelPoints(), RotateItApp.score);
    }
}
