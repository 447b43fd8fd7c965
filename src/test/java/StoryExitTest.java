/*
 * Checks that "no" to the exit question restores the menu's keys and "yes" ends the game loop.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryExitTest {
	@Test
	public void exitAsksAndEndsTheMidlet() throws Exception {
		String menu = "#195 #196 #189 #198 #210 #136 #92 #97 #154 #91 #1* ";
		assertEquals(menu + "off, no: " + menu + "on, yes: loop ended", Emulator.run("StoryExitScenario"));
	}
}
