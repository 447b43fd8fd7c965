/*
 * Compares Emulator.run's report for SheetScenario with fixed frame, measure and wrap results.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SheetTest {
	@Test
	public void loadsDrawsMeasuresAndWraps() throws Exception {
		assertEquals("frame4=200x120 centre=true corner=0 width=true lines=2 second=4-8", Emulator.run("SheetScenario"));
	}
}
