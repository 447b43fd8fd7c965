import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest {
	/** The MIDlet-Version (1.0.0 in the manifest) replaces <number>; 2 px a frame, 4 while key 2 is held. */
	@Test
	public void showsTheVersionAndScrolls() throws Exception {
		assertEquals("compact=true text=#1024 <number> -> #1024 1.0.0 speed=2 held=4 back=4", Emulator.run("AboutScenario"));
	}
}
