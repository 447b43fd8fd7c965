/*
 * Runs PuzzleScenario in the emulator, and each check must be true with page 1 reached.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PuzzleTest {
	@Test
	public void slidingTheTilesHomeWinsTheRound() throws Exception {
		assertEquals("picture=true solved=true won=true page=1", Emulator.run("PuzzleScenario"));
	}
}
