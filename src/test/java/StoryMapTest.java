/*
 * Stage 0's route must start level 5, whose win shows three bonuses and opens and saves node 1;
 * 232 and back keys leave to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryMapTest {
	@Test
	public void walksTheMapToANodeAndBack() throws Exception {
		assertEquals("map, right 11 view 0 stage 0 node 0, route 11 view 1 stage 0 node 0, level 5, bonus x3, "
				+ "won 11 view 1 stage 0 node 1, saved 0/1\nlevel 0 difficulty 1, #172* #215 #232 #136 #154 #171 #1 on\n"
				+ "232 11 view 1 stage 0 node 1, 19 11 view 0 stage 0 node 1, 19, 234 4 view 2 stage 0 node 1, ",
				Emulator.run("StoryMapScenario"));
	}
}
