/*
 * Loads resource set /20 and takes a sheet from it, draws frame 4 on a black image and compares
 * two pixels, then measures and wraps a short string with the text font, recording each result.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A sheet and a font from the real packs, read through Game's own loader. */
public class SheetScenario extends Driver {
	public Object call() throws Exception {
		startToMenu();
		StringBuffer sb = new StringBuffer();
		Game.loadResourceSet("/20");
		SpriteSheet sheet = Game.loadSheet(4, 4);
		Game.releaseResources();
		sb.append("frame4=").append(sheet.frameWidth(4)).append('x').append(sheet.frameHeight(4));
		Image img = Image.createImage(300, 200);
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 300, 200);
		sheet.drawFrame(g, 4, 150, 100, 0, 0, 0);
		int[] px = new int[2];
		img.getRGB(px, 0, 1, 150, 100, 1, 1);
		img.getRGB(px, 1, 1, 2, 2, 1, 1);
		sb.append(" centre=").append(px[0] != px[1]).append(" corner=").append(Integer.toHexString(px[1] & 0xffffff));
		SpriteSheet font = Game.textFont;
		font.measureLine("#12 #345", null);
		// measureLine leaves its result in the static stringWidth, so the value is read before the
		// next call overwrites it.
		int width = SpriteSheet.stringWidth;
		font.measureLine("#12", null);
		// The limit is the width of "#12" plus 2, narrower than the whole string measured above.
		short[] lines = font.wrapText("#12 #345", SpriteSheet.stringWidth + 2, false);
		sb.append(" width=").append(width > SpriteSheet.stringWidth).append(" lines=").append(lines[0])
				.append(" second=").append(lines[3]).append('-').append(lines[4]);
		return sb.toString();
	}
}
