/**
 * Mutable holder of four public ints (top, left, bottom, right), each zero until set.
 */
public final class Insets
{
	public int  top,								left,								bottom,								right;
	
}
