/*
 * Starts the game through the splash and loading screens and checks that it stands in the title
 * menu, state -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashAndLoadingLeadToTheTitleMenu() throws Exception {
        Phone.start();
        assertEquals(-1, Phone.app.state);
    }
}
