/**
 * Holds red, green and blue as shorts, converts to and from a packed 0xRRGGBB int, and scale
 * writes adjusted channels into a target.
 */
public final class Vibration
{
	public Vibration()
	{
		this(0);
	}
	
	public Vibration(int argb)
	{
		// Bits above 23 are dropped: 0xFF336699 gives 0x33, 0x66 and 0x99.
		red = (short)((argb >>> 16) & 255);
		green = (short)((argb >>> 8) & 255);
		blue = (short)((argb) & 255);
	}
	
	public Vibration(Vibration color)
	{
		this.red = color.red;
		this.green = color.green;
		this.blue = color.blue;
	}
	
	public final int getRgb()
	{
		return (red << 16) | (green << 8) | blue;
	}
	
	public final void set(int r, int g, int b)
	{
		red = (short)r;
		green = (short)g;
		blue = (short)b;
	}
	
	public final Vibration scale(Vibration target, int amount)
	{
		// All three arguments are read before set runs, so target may be this same object.
		int avg = (red + green + blue) / 3;
		target.set(
			Game.clamp(Game.lerpInt(avg, red, amount), 0, 255),
			Game.clamp(Game.lerpInt(avg, green, amount), 0, 255),
			Game.clamp(Game.lerpInt(avg, blue, amount), 0, 255)
		);
		return target;
	}
	
	public short red;
	public short green;
	public short blue;
}
