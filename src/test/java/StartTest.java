/*
 * Checks StartScenario's log: states seen, sound settings after "yes", and a moved selection.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void reachesTheMainMenuWithKeys() throws Exception {
		assertEquals("1 10 0 2 sound=true music=true 4 moved=true", Emulator.run("StartScenario"));
	}
}
