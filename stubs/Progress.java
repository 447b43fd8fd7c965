/*
 * Stand-in for an outside service: the progress marks of the extra-menu (promotion) service. It
 * is not part of the game. No entry is ever marked.
 */
public final class Progress
{
	public static boolean isEntryThreeMarked()
	{
		return false;
	}

	public static boolean isEntryFourMarked()
	{
		return false;
	}
}
