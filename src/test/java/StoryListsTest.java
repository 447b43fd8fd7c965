/*
 * Checks quick play's list pages, that a practice win adds no session rounds, and the demo's pause
 * menu lacking 189.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryListsTest {
	@Test
	public void practiceRoundFromTheListsRecordsNothing() throws Exception {
		assertEquals("1: #156* #2 #3 #4 #5 #6 on\n4: #149* #150 #151 #152 #153 on\nlevel 0 difficulty 2, then page 1 rounds +0\n"
				+ "2: #23* #24 #25 #26 #27 #28 #29 #30 #31 #32 on\nlevel 6, demo level 6: #172* #215 #136 #154 #171 #1 on", Emulator.run("StoryListsScenario"));
	}
}
