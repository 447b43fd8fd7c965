/*
 * Runs ResetProgressScenario and compares its trace.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResetProgressTest {
	@Test
	public void resetProgressAsksFirstThenClearsTheSavedStatistics() throws Exception {
		// Items drop from 4 to 3 once reset goes, and every loaded value is back to 0.
		assertEquals("items=4 no: stars=2 yes: dialog=#227 items=3 counter=0 story=#196 loaded: stars=0 time=0 bonus=0 stage=0 progress=false",
				Emulator.run("ResetProgressScenario"));
	}
}
