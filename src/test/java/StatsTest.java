import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatsTest {
	/** Overall view pages 1 then 2 (up on page 1 stays); ten scenes; scene 0 counts the won round. */
	@Test
	public void countsAWonRound() throws Exception {
		assertEquals("entries=7 overall=1 page=1,2 scenes=3/10 scene0=4true plays=1 back=4", Emulator.run("StatsScenario"));
	}
}
