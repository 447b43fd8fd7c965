/*
 * Hide and show keep the main menu at 4 but pause level 1 into state 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryInterruptTest {
	@Test
	public void hidingAndShowingPausesALevelOnly() throws Exception {
		assertEquals("menu 4, level 1: 3 #172* #215 #136 #154 #189 #171 #1 on, resumed 6", Emulator.run("StoryInterruptScenario"));
	}
}
