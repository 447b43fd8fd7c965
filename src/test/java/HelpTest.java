import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
	/** Topic:page/pages per topic (3 text pages, 5 pictures wrapping left, 6 pages); back to the menu or the pause menu. */
	@Test
	public void pagesTopicsAndReturnsWhereItCameFrom() throws Exception {
		assertEquals("topics=3 1:2/3 2:5/5 3:1/6 menu pause", Emulator.run("HelpScenario"));
	}
}
