/*
 * Runs NoughtsScenario in the emulator, and every check in its trace must hold.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoughtsTest {
	@Test
	public void roundAgainstTheComputerEndsAsTheBoardSays() throws Exception {
		assertEquals("first=0 taken=true blocked=true result=true page=1", Emulator.run("NoughtsScenario"));
	}
}
