/*
 * A win at stage 8 node 3 must reach stage 9, level 14, screen 9, then state 7.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryEndingTest {
	@Test
	public void lastStagesLeadToTheEnding() throws Exception {
		assertEquals("stage 8 node 3: level 2, map 0 stage 9, level 14, screen 9 mode 2 node 2, then 7 compact true", Emulator.run("StoryEndingScenario"));
	}
}
