/*
 * Runs FindObjectsScenario in the emulator and matches its returned trace against one pattern.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FindObjectsTest {
	@Test
	public void findingEveryObjectWinsTheRound() throws Exception {
		String r = (String) Emulator.run("FindObjectsScenario");
		// Either 59 or 60 seconds left passes.
		assertTrue(r, r.matches("objects=3 left=3 clock=(59|60) moved=true miss=true left=3 found=true found=true found=true left=0 result=t233 back to menu page 1"));
	}
}
