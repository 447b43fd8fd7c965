/*
 * Runs ScenesScenario and compares its trace: 8 objects and one deliberate miss, so no no-miss
 * bonus.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScenesTest {
	@Test
	public void playsASceneToTheEndAndRecordsTheTime() throws Exception {
		assertEquals("setting160=false level=5 objects=8 miss=true checklist=1/8 won time=true best=true wins=1 noMissBonus=false",
				Emulator.run("ScenesScenario"));
	}
}
