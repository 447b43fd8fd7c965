import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrophiesTest {
	/** A scene won in under 30 s without a miss checks trophies 0, 2 and 13; a locked one shows its hint. */
	@Test
	public void checksTrophiesWonInARound() throws Exception {
		assertEquals("entries=18 checked=0,2,13, detail=1:0won detail=1:1hint back=4", Emulator.run("TrophiesScenario"));
	}
}
