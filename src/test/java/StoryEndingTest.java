import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryEndingTest {
	@Test
	public void lastStageWonLeadsToTheEnding() throws Exception {
		assertEquals("map stage 9, level 14, screen 9 mode 2 node 2, then 7 compact true", Emulator.run("StoryEndingScenario"));
	}
}
