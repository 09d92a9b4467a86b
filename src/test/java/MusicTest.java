/*
 * Checks that the track key cycles only through unlocked tracks, and that reaching 3000 points
 * unlocks more of them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicTest {
    @Test
    public void theTrackKeyStepsThroughUnlockedTracks() throws Exception {
        Phone.start();
        Phone.newGame(0, 1);
        Phone.press(Phone.TRACK);
        // With one track unlocked the key leaves the track at 0, yet it still starts the hint
        // cooldown.
        assertTrue(RotateItApp.hintCooldown > 0);
        assertEquals(0, RotateItApp.currentTrack);

        // 3000 points unlock two tracks
        RotateItApp.score = 3000;
        Phone.waitState(41);
        assertEquals(2, RotateItApp.unlockedLevel);
        Phone.press(Phone.YES);
        Phone.waitState(29);
        for (int track : new int[] { 1, 2, 0 }) {
            // Each press waits for trackTimer to reach 20 first; the order 1, 2, 0 shows the cycle
            // wrapping after the last unlocked track.
            Phone.waitUntil(() -> RotateItApp.trackTimer >= 20, 5000);
            Phone.press(Phone.TRACK);
            assertEquals(track, RotateItApp.currentTrack);
        }
    }
}
