import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mini1NoughtsTest {
	@Test
	public void roundAgainstTheComputerEndsAsTheBoardSays() throws Exception {
		assertEquals("first=0 taken=true blocked=true result=true page=1", Emulator.run("Mini1NoughtsScenario"));
	}
}
