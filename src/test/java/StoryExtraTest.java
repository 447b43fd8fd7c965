/*
 * Screen 12 must ignore down, leave on select and back, and return to menu page 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryExtraTest {
	@Test
	public void extraScreenTakesOnlyAcceptedKeys() throws Exception {
		assertEquals("210 12, down 12, select 4, 198 12, back 4/0", Emulator.run("StoryExtraScenario"));
	}
}
