import javax.microedition.lcdui.Graphics;

//Text label that can be drawn wrapped through the font renderer
public final class ListItem
{

	public Widget2 label;
	private ItemList list;
	public Point position;
	private int maxWidth;
	public int height;
	public boolean focused = false;
	public boolean visible = false;
	public boolean enabled = true;
	public boolean marked;
	
	public static final Vibration 
		colorLight = new Vibration(0xffffff),
		colorMid = new Vibration(0xA4C9F1),
		colorDark = new Vibration(0x3B5F87);

	private SpriteSheet renderer;
	private String text;
	private short[] extents;
	//1 when the text is drawn by the font renderer, 0 when drawn by the item
	private int wrapped;
	
	public ListItem(String text, SpriteSheet renderer, boolean enabled, Point position, int maxWidth, int height, byte alignment, ItemList list)
	{
		this.list = list;
		this.position =  position;
		this.maxWidth =  maxWidth;
		this.height = height;
		this.renderer = renderer;
		this.text = text;
		this.enabled = enabled;	
		label = new Widget2( 8, (short)20, (short)1000, text, renderer, colorMid, false, position, maxWidth, height, alignment, (byte)0);
	}
	

	public final void wrapText()
	{
		int i = 0;
		String text = this.text;
		String[] words = null;
		//Get the number of words
		int count = 0;
		String textLeft = text;
		// Count the spaces; n spaces give n+1 words, and a text with no space leaves words null.
		while( (i = textLeft.indexOf(' ') ) != -1)
		{ 
			textLeft = textLeft.substring(i + 1);
			++count;
		}
		if(count != 0)
		{
			//Split into words
			words = new String[count+1];		
			textLeft = text;
			int wordIndex = 0;
			while( (i = textLeft.indexOf(' ') ) != -1)
			{ 
				words[wordIndex] = textLeft.substring(0, i);
				textLeft = textLeft.substring( i + 1);
				++wordIndex;
			}
			words[wordIndex] = textLeft;
		}
		
		if(words != null )
		{
			int wordIndex = 0;
			String line = words[wordIndex];
			renderer.measureLine( line, null);
			// Keep adding words while SpriteSheet.stringWidth stays below maxWidth, re-measuring the growing
			// line each time.
			while(SpriteSheet.stringWidth < maxWidth &&
				  wordIndex < words.length - 1)
			{
				line += " ";
				++wordIndex;
				line += words[wordIndex];
				renderer.measureLine( line, null);
			}
			line = "";
			for(int j = wordIndex; j < words.length; ++j)
				line += (j == wordIndex ? "" : " ") + words[j];
			renderer.measureLine( line, null);
			// wrapped is decided by the last line measured: once SpriteSheet.stringWidth reaches maxWidth, the
			// item draws the text instead.
			if(SpriteSheet.stringWidth >= maxWidth)
				wrapped = 0;
			else
				wrapped = 1;
		}
		else
			wrapped = 0;
	}


	
	public final void show()
	{
		label.show();
	}

	public final void hide()
	{
		label.hide();
	}

	public final void setText( String text)
	{
	  this.text = text;
	  wrapText();
	  // wrapText must run first, since it sets wrapped, which decides whether the item receives
	  // the text.
	  if(wrapped == 0)
		label.assignText(text);
	}

	public ListItem()
	{
	}

	public final boolean getVisible()
	{
		return visible;
	}

	public final void tick(int dt)
	{
			label.tick(dt);
	}


	public final void paint(TranslatedGraphics g)
	{
		if(wrapped == 1)
		{
			if(focused)
				renderer.setPalette(1);
			else
				renderer.setPalette(0);
			extents = renderer.wrapText( text, maxWidth, false);
			// Adding height >> 1 puts y at mid-height, for example height 20 gives position.y +
			// 10.
			renderer.drawText( Game.currentGraphics, text, extents, 
									position.x + g.translateX, position.y + g.translateY + (height >> 1),
									0,
									2 , 3, -1);
		}
		else
		{
			int color;
			Vibration textColor= label.textColor;
			// The theme colour is chosen by state: focused first, then enabled, else disabled.
			if(focused)
				color = colorLight.getRgb();
			else if (enabled)
				color = colorMid.getRgb();
			else
				color = colorDark.getRgb();

			// Unpack a 0xRRGGBB value, for example 0xA4C9F1 gives red 164, green 201, blue 241.
			textColor.red = (short)((color >>> 16) & 0xFF);
			textColor.green = (short)((color >>> 8) & 0xFF);
			textColor.blue = (short)(color & 0xFF);
			label.paintText(g);
		}
	}

	// Default offsets and spacing an ItemList copies when it is built; no version sets them.
	static int defaultOffsetX, defaultOffsetY, defaultSpacing;
}
