/*
 * Runs FindObjectsTimeoutScenario and matches its trace of the timed-out round and the retry.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FindObjectsTimeoutTest {
	@Test
	public void runningOutOfTimeFailsAndTheRetryStartsAFreshRound() throws Exception {
		String r = (String) Emulator.run("FindObjectsTimeoutScenario");
		// The failed round's clock reads 0, and each fresh round reads 59 or 60.
		assertTrue(r, r.matches("objects=4 clock=(59|60) left=3 clock=0 result=t162, retry: new scene=true objects=4 left=4 clock=(59|60)"));
	}
}
