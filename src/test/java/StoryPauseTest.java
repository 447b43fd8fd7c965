/*
 * Pause items: 172 and soft-right resume, 215 restarts, 136 and 154 open screens 8 and 7, exit
 * ends the loop.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryPauseTest {
	@Test
	public void everyPauseItemOfAPracticeRound() throws Exception {
		assertEquals("#172* #215 #136 #154 #189 #171 #1 on\n172 6, 19 6, 215 no #172 #215* #136 #154 #189 #171 #1 on 3, "
				+ "215 yes, from 10 6, 136 8, back 3, 154 7, back 3, 189 4/1, 171 4/0, 1: loop ended", Emulator.run("StoryPauseScenario"));
	}
}
