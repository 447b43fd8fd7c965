import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the placeholder resource packs /0 to /21 (blank art, silent sounds, strings that are
 * their own ids) in the formats Game's readers parse. Sheets follow the layout documented at the
 * top of src/main/java/SpriteSheet.java.
 *
 * Run from the repository root: java tools/PackGen.java src/main/resources
 */
public class PackGen
{
	static String dir;

	public static void main(String[] args) throws IOException
	{
		dir = args.length > 0 ? args[0] : "src/main/resources";
		byte[] ui = entry(0, sheet(24, true));
		byte[] level = entry(0, sheet(48, false));
		write("0", new byte[] { 0 });
		write("1", pack(new byte[][] { entry(0, sineTable()), entry(0, new byte[] { 0, 1, 0 }), entry(0, new byte[] { 0, 1, 0 }) }));
		write("2", pack(new byte[][] { ui, ui, entry(0, charMap()) }));
		byte[][] sounds = new byte[35][];
		for(int i = 0; i < 35; i++)
		{
			sounds[i] = entry(0, silentWav());
		}
		write("3", pack(sounds));
		write("4", pack(new byte[][] { ui, ui }));
		for(int i = 5; i <= 14; i++)
		{
			write("" + i, pack(new byte[][] { ui }));
		}
		byte[][] pictures = new byte[11][];
		ByteArrayOutputStream ids = new ByteArrayOutputStream();
		for(int i = 0; i < 10; i++)
		{
			pictures[i] = entry(0, png(240, 240, 0x404040 + i * 0x101010));
			// One plain list per scene: 8 ids, frames 40 to 47 of the scene's level sheet.
			ids.write(8);
			for(int id = 40; id < 48; id++)
			{
				ids.write(id);
			}
		}
		pictures[10] = entry(0, ids.toByteArray());
		write("15", pack(pictures));
		write("16", pack(new byte[][] { level, level, level }));
		write("17", pack(new byte[][] { level, level }));
		write("18", pack(new byte[][] { level, level, level, level, level }));
		write("19", pack(new byte[][] { ui, ui, ui, ui, ui, ui, ui, ui, ui, ui, ui, ui }));
		write("20", pack(new byte[][] { ui, ui, ui, ui, ui, ui, ui }));
		write("21", pack(new byte[][] { entry(0, strings(2071)) }));
	}

	static void write(String name, byte[] data) throws IOException
	{
		FileOutputStream out = new FileOutputStream(dir + "/" + name);
		out.write(data);
		out.close();
	}

	static void u16(ByteArrayOutputStream out, int v)
	{
		out.write(v);
		out.write(v >> 8);
	}

	static void u32(ByteArrayOutputStream out, int v)
	{
		u16(out, v);
		u16(out, v >> 16);
	}

	static byte[] entry(int tag, byte[] data)
	{
		byte[] e = new byte[data.length + 1];
		e[0] = (byte) tag;
		System.arraycopy(data, 0, e, 1, data.length);
		return e;
	}

	/**
	 * One chunk: u16 entry count, u16 chunk count 1, u16 first id 0, then (n + 1) u32 offsets from
	 * the start of the file, then the entries.
	 */
	static byte[] pack(byte[][] entries)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		u16(out, entries.length);
		u16(out, 1);
		u16(out, 0);
		int offset = 6 + 4 * (entries.length + 1);
		for(int i = 0; i <= entries.length; i++)
		{
			u32(out, offset);
			if(i < entries.length)
			{
				offset += entries[i].length;
			}
		}
		for(int i = 0; i < entries.length; i++)
		{
			out.write(entries[i], 0, entries[i].length);
		}
		return out.toByteArray();
	}

	/**
	 * readObject record int[360]: header 0x2A (32-bit elements, u16 count, type 2), sin of each
	 * degree in 16.16 fixed point.
	 */
	static byte[] sineTable()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x2A);
		u16(out, 360);
		for(int d = 0; d < 360; d++)
		{
			u32(out, (int) Math.round(Math.sin(Math.toRadians(d)) * 65536));
		}
		return out.toByteArray();
	}

	/**
	 * readObject record short[256]: header 0x19 (16-bit elements, u16 count, type 1). Chars 33 to
	 * 126 map to glyph frames 64 to 157; the rest to -1 (drawn as a space).
	 */
	static byte[] charMap()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x19);
		u16(out, 256);
		for(int c = 0; c < 256; c++)
		{
			u16(out, c >= 33 && c <= 126 ? 64 + c - 33 : -1);
		}
		return out.toByteArray();
	}

	/**
	 * A sheet: 2 palettes of 3 colours (clear, fill, border); 64 plain frames of size x size (with
	 * panels, frames 4, 8, 9 and 12 are 200 x 120, centred on the draw point), each with 10 parts
	 * of 8 x 8 tagged 0 to 5 in turn; 94 glyph frames of 8 x 12; 12 animations of two 4-tick
	 * steps; line height 12, spacing 2, space width 4.
	 */
	static byte[] sheet(int size, boolean panels)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] colours = { 0x00000000, 0xFFC0C0C0, 0xFF404040, 0x00000000, 0xFFFFD040, 0xFF805000 };
		out.write(2);
		out.write(3);
		for(int i = 0; i < colours.length; i++)
		{
			u32(out, colours[i]);
		}
		u16(out, 64 + 94);
		for(int f = 0; f < 64; f++)
		{
			boolean panel = panels && (f == 4 || f == 8 || f == 9 || f == 12);
			int w = panel ? 200 : size;
			int h = panel ? 120 : size;
			u16(out, w);
			u16(out, h);
			u16(out, panel ? -100 : 0);
			u16(out, 0);
			out.write(10);
			for(int k = 0; k < 10; k++)
			{
				u16(out, k * (w - 8) / 9);
				u16(out, k * (h - 8) / 9);
				u16(out, 8);
				u16(out, 8);
				out.write(k % 6);
			}
			for(int y = 0; y < h; y++)
			{
				if(y == 0 || y == h - 1)
				{
					run(out, w, 2);
				}
				else
				{
					run(out, 1, 2);
					run(out, w - 2, 1);
					run(out, 1, 2);
				}
			}
		}
		for(int f = 0; f < 94; f++)
		{
			u16(out, 8);
			u16(out, 12);
			u16(out, 0);
			u16(out, 0);
			out.write(0);
			for(int y = 0; y < 12; y++)
			{
				run(out, 7, 1);
				run(out, 1, 0);
			}
		}
		out.write(12);
		for(int a = 0; a < 12; a++)
		{
			out.write(2);
			u16(out, a);
			out.write(4);
			u16(out, a + 1);
			out.write(4);
		}
		out.write(12);
		out.write(2);
		out.write(4);
		return out.toByteArray();
	}

	static void run(ByteArrayOutputStream out, int count, int index)
	{
		for(; count > 0; count -= 255)
		{
			out.write(count > 255 ? 255 : count);
			out.write(index);
		}
	}

	/**
	 * 0.1 s of silence: PCM WAV, mono, 8000 Hz, 8 bits.
	 */
	static byte[] silentWav()
	{
		int n = 800;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('R'); out.write('I'); out.write('F'); out.write('F');
		u32(out, 36 + n);
		out.write('W'); out.write('A'); out.write('V'); out.write('E');
		out.write('f'); out.write('m'); out.write('t'); out.write(' ');
		u32(out, 16);
		u16(out, 1);
		u16(out, 1);
		u32(out, 8000);
		u32(out, 8000);
		u16(out, 1);
		u16(out, 8);
		out.write('d'); out.write('a'); out.write('t'); out.write('a');
		u32(out, n);
		for(int i = 0; i < n; i++)
		{
			out.write(0x80);
		}
		return out.toByteArray();
	}

	/**
	 * A plain w x h PNG (8-bit RGB) of one colour.
	 */
	static byte[] png(int w, int h, int rgb) throws IOException
	{
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for(int y = 0; y < h; y++)
		{
			raw.write(0);
			for(int x = 0; x < w; x++)
			{
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while(!deflater.finished())
		{
			z.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		be32(ihdr, w);
		be32(ihdr, h);
		ihdr.write(8);
		ihdr.write(2);
		ihdr.write(0);
		ihdr.write(0);
		ihdr.write(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void be32(ByteArrayOutputStream out, int v)
	{
		out.write(v >> 24);
		out.write(v >> 16);
		out.write(v >> 8);
		out.write(v);
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data)
	{
		be32(out, data.length);
		byte[] t = type.getBytes();
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		be32(out, (int) crc.getValue());
	}

	/**
	 * The string table: s32 count, count s32 end offsets, UTF-8 bytes. String i is "#i", except
	 * that 8 keeps the tokens \q and \ that the level intro in GameState fills in, and 1024 keeps <number>.
	 */
	static byte[] strings(int count) throws IOException
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		u32(out, count);
		for(int i = 0; i < count; i++)
		{
			String s = "#" + i;
			if(i == 8)
			{
				s = "#8 \\q \\";
			}
			if(i == 1024)
			{
				s = "#1024 <number>";
			}
			text.write(s.getBytes("UTF-8"));
			u32(out, text.size());
		}
		out.write(text.toByteArray());
		return out.toByteArray();
	}
}
