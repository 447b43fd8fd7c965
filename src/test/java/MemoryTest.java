/*
 * Runs MemoryScenario in the emulator and compares its whole trace.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MemoryTest {
	@Test
	public void matchesEveryPairOfTheSmallestBoard() throws Exception {
		// Seven moves are the one mismatched pair plus the six matches.
		assertEquals("cards 12 lit right of the frame 0 mismatch open 11 turned back after 1s 00 moves 7 pairs 6 dialog #190 #233 #15 time -> list 1",
				Emulator.run("MemoryScenario"));
	}
}
