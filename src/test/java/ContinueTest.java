/*
 * Plays the first triangle level of classic mode to its end, then checks the saved game it leaves,
 * continues it from the title menu and finally replaces it with a new game. The saved-game array
 * is compared whole: the first field is the finished level, then the sides, the score at the
 * level's end and the game mode. Each part returns to the title menu (state -1) before the next,
 * so the same running game carries the save across all three parts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void aSavedGameIsContinuedOrReplacedAfterAsking() throws Exception {
        Phone.start();
        Phone.newGame(0, 0);
        RotateItApp.score = 700;
        RotateItApp.progress = 100;
        Phone.waitState(32);
        // The score is read at the level-end screen (state 32), after the level's points are
        // banked; this is the value the save must hold.
        int saved = RotateItApp.score;
        Phone.press(Phone.YES);
        Phone.waitState(60);
        Phone.press(Phone.YES);
        Phone.waitState(29);
        assertArrayEquals(new int[] { 1, 3, saved, 1, 0 }, RotateItApp.savedGame);
        Phone.paint(0, 0);
        // Painting cell 0 in one colour completes it, so matches count and the quit below banks
        // points beyond the saved score.
        Phone.waitUntil(() -> RotateItApp.basicMatches >= 3, 5000);
        Phone.quit();
        assertTrue(RotateItApp.score > saved);
        Phone.press(Phone.YES);
        Phone.waitState(-1);

        // the play entry offers to continue, which brings back the saved level, shape, score and mode
        RotateItApp.sides = 6;
        // Shape and mode are set to other values so the asserts after continuing prove they came
        // from the save, not from leftovers.
        RotateItApp.gameMode = 2;
        Phone.press(Phone.YES);
        Phone.waitState(-15);
        Phone.press(Phone.YES);
        Phone.waitState(29);
        // The save names level 1 as finished, so continuing opens level 2.
        assertEquals(2, RotateItApp.levelNumber);
        assertEquals(3, RotateItApp.sides);
        assertEquals(7, RotateItApp.columns);
        // The points scored after the save and banked by the quit are gone: continuing restores
        // the saved score.
        assertEquals(saved, RotateItApp.score);
        assertEquals(1, RotateItApp.gameMode);
        Phone.quit();
        Phone.press(Phone.YES);
        Phone.waitState(-1);

        // a new game over the saved one asks first, and confirming drops the save
        Phone.press(Phone.YES);
        Phone.waitState(-15);
        // DOWN picks the new-game entry of the continue prompt (state -15); state -16 is the
        // confirmation that drops the save.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.YES);
        Phone.waitState(-9);
        Phone.press(Phone.YES);
        Phone.waitState(-16);
        Phone.press(Phone.YES);
        Phone.waitState(-10);
        assertArrayEquals(new int[5], RotateItApp.savedGame);
    }
}
