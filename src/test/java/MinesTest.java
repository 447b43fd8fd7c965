/*
 * Runs MinesScenario in the emulator and compares its whole trace.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MinesTest {
	@Test
	public void firstRevealIsSafeAndAMineEndsTheRound() throws Exception {
		// The mine count stays 4 while the first revealed cell turns safe.
		assertEquals("25 cells 4 mines none open, 4 left | first reveal on a mine: state 5, cell safe, 25 cells 4 mines some open"
				+ " | mine: dialog #190 #162 | prompt #213 -> list 1", Emulator.run("MinesScenario"));
	}
}
