/**
 * Four static rows of five shorts; the first column steps by 6000.
 */
public final class FrameTable
{
	public static short[][] timeline = 
	{
		{ 0, -1, 25, 25, 0x14 },
		{ 6000, -1, 25, 25, 0x14 },
		{ 12000, -1, 25, 25, 0x14 },
		{ 18000, -1, 25, 25, 0x14 }
	};
}
