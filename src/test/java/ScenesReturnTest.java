/*
 * Runs ScenesReturnScenario in the emulator and compares its trace, which must end on screen 8.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScenesReturnTest {
	@Test
	public void aFindWithSetting160OnReturnsToAWorkingMainMenu() throws Exception {
		assertEquals("setting160=true found=true 12, menu moved=true, options 8 running=true", Emulator.run("ScenesReturnScenario"));
	}
}
