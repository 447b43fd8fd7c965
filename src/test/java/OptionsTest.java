/*
 * Runs OptionsScenario and compares its trace.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void musicSwitchedOffIsSavedAndReadBackAtTheNextStart() throws Exception {
		// The loaded values must undo the scenario's music=true, sound=false override.
		assertEquals("started=1 items=3 cancelled music=true music=false sound=true record=1,0 loaded music=false sound=true",
				Emulator.run("OptionsScenario"));
	}
}
