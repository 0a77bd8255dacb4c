import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Build step: java src/data/MakeData.java <srcDir> <outDir>
 * Reads every <srcDir>/*.txt and the text lines of <srcDir>/texts/*.txt and writes, in the formats
 * ResourceManager reads (big-endian): <outDir>/res.bin (s16 283, then entry i = resource id i),
 * r<id>.bin for entries marked ext, g<P>.bin for packs (g0..g3.bin always).
 *
 * Entry:  @<id> <kind> [args...] [ext] [in=<P>]   followed by its body (values) up to the next @ line.
 * Kinds:  bytes|ubytes|shorts|ushorts|ints [W H]    W*H values (without W H: 1 column, any count);
 *                                                    values: decimal, 0x hex, 'c' or '\\uXXXX' char literal
 *         image W H [AA]RRGGBB [CW CH]  PNG;  argb W H AARRGGBB [CW CH]  int[] pixels (type 4);
 *                                       COLOUR,COLOUR,... colours the cells' columns in turn
 *                                       with CW CH each CWxCH cell holds a filled ellipse, else flat colour
 *         pack                          sub-pack index of the entries marked in=<id>
 *         midi                          tiny MIDI clip, body = note numbers (default 60), quarter notes
 *         texts                         text bank of texts/*.txt (lines id|English|Deutsch, \n = line break)
 *         font S [AA]RRGGBB SHEET       BitmapFont glyph data (3x5 pixel font scaled by S), sheet PNG at id SHEET
 * # starts a comment (whole line, or after the values/arguments; '#' is a char literal). Ids 0..282 left undefined become empty byte tables.
 */
public class MakeData {
	/**
	 * Must equal the s16 count written first in res.bin. It also bounds every @<id>, SHEET and the
	 * loop in main.
	 */
	static final int COUNT = 283;
	static final String[] LANGUAGES = { "English", "Deutsch" };
	// 3x5 pixel font: per glyph 5 rows (top first) of 3 bits as an octal digit (4 = left column)
	static final String GLYPHS = "0123456789:!\"#$%&'()*+,-./;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`{|}~"
			+ "\u00c4\u00d6\u00dc\u00df\u2190";
	/**
	 * Glyph g uses characters g*6 to g*6+4, one digit per row, with a space between glyphs. So the
	 * length must be GLYPHS.length()*6 - 1, which glyphData checks.
	 */
	static final String BITS = "75557 26227 71747 71317 55711 74717 74757 71122 75757 75717 02020 "
			+ "22202 55000 57575 36736 51245 66753 22000 12221 42224 52500 02720 00024 00700 00002 11244 "
			+ "02024 12421 07070 42124 71202 25743 "
			+ "25755 65656 34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 57775 25552 "
			+ "65644 25573 65655 34216 72222 55557 55522 55775 55255 55222 71247 "
			+ "64446 44211 31113 25000 00007 42000 32623 22222 62326 03600 52575 52552 50557 35656 24742";
	static final Pattern TOKEN = Pattern.compile("'(\\\\u[0-9a-fA-F]{4}|[^'])'|\\S+");

	/**
	 * One resource as it will be written. type is the u16 kind code. pack -1 means the entry is
	 * not in a pack. payload is null for a pack entry until writePack fills it.
	 */
	static class Entry {
		int type, pack;
		boolean ext;
		byte[] payload; // everything after the u16 flags
		String where;

		Entry(int type, boolean ext, int pack, byte[] payload, String where) {
			this.type = type; this.ext = ext; this.pack = pack; this.payload = payload; this.where = where;
		}
	}

	/**
	 * Indexed by resource id. Slots still null after parsing become empty byte tables in main.
	 */
	static final Entry[] entries = new Entry[COUNT];
	static Path srcDir;

	public static void main(String[] args) throws IOException {
		if (args.length != 2) fail("usage: java MakeData.java <srcDir> <outDir>");
		srcDir = Paths.get(args[0]);
		Path out = Paths.get(args[1]);
		// Files are read in sorted path order, so a duplicate-id error names the earlier file as
		// the first definition.
		for (Path file : txtFiles(srcDir)) parseFile(file);
		Files.createDirectories(out);
		// Packs 0..3 are written even when nothing is in them. Other ids are added only when
		// defined with kind pack.
		List<Integer> packs = new ArrayList<>(List.of(0, 1, 2, 3));
		for (int id = 0; id < COUNT; id++) {
			Entry e = entries[id];
			// Undefined id: a type 2 table with 0x0 dims, so the count in res.bin still covers
			// every id.
			if (e == null) entries[id] = e = new Entry(2, false, -1, table(0, 0, new long[0], 1), "dummy " + id);
			if (e.type == 12 && !packs.contains(id)) packs.add(id);
			// Runs after all files are parsed. An in=<P> whose P is not kind pack fails, whether P
			// comes before this id (and was just filled with a dummy) or after it (still null).
			if (e.pack >= 0 && (entries[e.pack] == null || entries[e.pack].type != 12))
				fail(e.where + ": in=" + e.pack + " is not a pack");
		}
		// Packs are written before res.bin because writePack gives each kind-pack entry its index
		// as payload. A pack entry is inline in res.bin, and a null payload there would fail.
		for (int p : packs) writePack(out, p);
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(res);
		d.writeShort(COUNT);
		for (int id = 0; id < COUNT; id++) {
			Entry e = entries[id];
			if (e.ext) {
				// Flag word: 0x80|type means the data is in r<id>.bin, which repeats the type
				// first. 0x40|P means the data is in g<P>.bin. A plain type means the payload
				// follows inline. in= is limited to 0..31 so P stays in the low bits.
				d.writeShort(0x80 | e.type);
				ByteArrayOutputStream r = new ByteArrayOutputStream();
				new DataOutputStream(r).writeShort(e.type);
				r.write(e.payload);
				Files.write(out.resolve("r" + id + ".bin"), r.toByteArray());
			} else if (e.pack >= 0) {
				d.writeShort(0x40 | e.pack);
			} else {
				d.writeShort(e.type);
				d.write(e.payload);
			}
		}
		Files.write(out.resolve("res.bin"), res.toByteArray());
		System.out.println("MakeData: wrote " + out.resolve("res.bin") + " (" + res.size() + " bytes)");
	}

	static List<Path> txtFiles(Path dir) throws IOException {
		// A missing directory gives no files rather than an error, so texts/ is optional.
		if (!Files.isDirectory(dir)) return new ArrayList<>();
		try (Stream<Path> s = Files.list(dir)) {
			return s.filter(p -> p.toString().endsWith(".txt") && Files.isRegularFile(p)).sorted().collect(Collectors.toList());
		}
	}

	static void parseFile(Path file) throws IOException {
		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		String header = null, where = null;
		List<String> body = new ArrayList<>();
		// Runs one step past the end with a synthetic "@" line, so the last entry is flushed by
		// the same define call as the others.
		for (int i = 0; i <= lines.size(); i++) {
			String line = i < lines.size() ? lines.get(i).trim() : "@";
			// Checked after trim, so indented comment lines are skipped too. Trailing comments are
			// handled per token below.
			if (line.startsWith("#")) continue;
			if (line.startsWith("@")) {
				if (header != null) define(header, body, where);
				header = line.substring(1);
				where = file.getFileName() + ":" + (i + 1);
				body.clear();
			} else if (!line.isEmpty()) {
				if (header == null) fail(file.getFileName() + ":" + (i + 1) + ": value outside an entry");
				Matcher m = TOKEN.matcher(line);
				while (m.find() && !m.group().startsWith("#")) body.add(m.group()); // # starts a trailing comment
			}
		}
	}

	static void define(String header, List<String> body, String where) throws IOException {
		List<String> args = new ArrayList<>();
		boolean ext = false;
		int pack = -1;
		// ext and in=<P> may appear anywhere among the header words. Every other word is a
		// positional argument: id, kind, then kind parameters.
		for (String t : header.trim().split("\\s+")) {
			if (t.startsWith("#")) break; // trailing comment
			if (t.equals("ext")) ext = true;
			else if (t.startsWith("in=")) pack = (int)number(t.substring(3), where, 0, 31);
			else args.add(t);
		}
		if (args.size() < 2) fail(where + ": expected @<id> <kind>");
		if (ext && pack >= 0) fail(where + ": an entry cannot be both ext and in a pack");
		int id = (int)number(args.get(0), where, 0, COUNT - 1);
		String kind = args.get(1);
		List<String> params = args.subList(2, args.size());
		long[] v = new long[body.size()];
		// Values may range from Integer.MIN_VALUE up to 0xFFFFFFFF, so unsigned hex such as
		// 0xFF00FF00 is accepted for ints. table() keeps the low 32 bits.
		for (int i = 0; i < v.length; i++) v[i] = number(body.get(i), where, Integer.MIN_VALUE, 0xFFFFFFFFL);
		switch (kind) {
		case "bytes": case "ubytes": case "shorts": case "ushorts": case "ints": {
			// Kind codes as stored: bytes 2, ubytes 8, shorts 3, ushorts 13, ints 4.
			int type = kind.equals("bytes") ? 2 : kind.equals("ubytes") ? 8 : kind.equals("shorts") ? 3 : kind.equals("ushorts") ? 13 : 4;
			int size = type == 2 || type == 8 ? 1 : type == 4 ? 4 : 2;
			if (params.size() != 0 && params.size() != 2) fail(where + ": " + kind + " takes W H or nothing");
			// W is written as an s16, so at most 32767. Without W H the entry is one column of any
			// length, and table() switches to the length escape above 65535.
			int w = params.isEmpty() ? 1 : (int)number(params.get(0), where, 0, 32767);
			int h = params.isEmpty() ? v.length : (int)number(params.get(1), where, 0, 65535);
			if ((long)w * h != v.length) fail(where + ": " + kind + " " + w + "x" + h + " needs " + (long)w * h + " values, found " + v.length);
			// Each narrow kind accepts both signed and unsigned spellings. For example, bytes take
			// -128..255 and shorts take -32768..65535. ints rely only on number()'s range.
			for (long x : v)
				if (size < 4 && (x < -(1L << (8 * size - 1)) || x >= 1L << 8 * size)) fail(where + ": value " + x + " does not fit " + kind);
			put(id, new Entry(type, ext, pack, table(w, h, v, size), where));
			break;
		}
		case "image": case "argb": {
			if (params.size() != 3 && params.size() != 5) fail(where + ": " + kind + " takes W H COLOUR [CW CH]");
			noBody(v, where);
			// W and H must be at least 1. The optional CW and CH are clamped by number() to 1..W
			// and 1..H.
			int w = (int)number(params.get(0), where, 1, 32767), h = (int)number(params.get(1), where, 1, 32767);
			String[] colours = params.get(2).split(",");
			int[] argb = new int[colours.length];
			for (int i = 0; i < colours.length; i++) argb[i] = colour(colours[i], where);
			// Cell size 0 means no ellipses: the whole image is filled with the first colour.
			int[] px = pixels(w, h, argb, params.size() == 5 ? (int)number(params.get(3), where, 1, w) : 0,
					params.size() == 5 ? (int)number(params.get(4), where, 1, h) : 0);
			if (kind.equals("image")) {
				put(id, new Entry(1, ext, pack, image(w, h, px), where));
			} else {
				long[] l = new long[px.length];
				for (int i = 0; i < l.length; i++) l[i] = px[i];
				put(id, new Entry(4, ext, pack, table(w, h, l, 4), where));
			}
			break;
		}
		case "pack":
			noBody(v, where);
			// A pack is never ext and never inside another pack. Its payload is set by writePack.
			put(id, new Entry(12, false, -1, null, where));
			break;
		case "midi":
			// An empty body gives a single note 60.
			put(id, new Entry(2, ext, pack, blob(midi(v.length == 0 ? new long[] { 60 } : v)), where));
			break;
		case "texts":
			noBody(v, where);
			put(id, new Entry(2, ext, pack, blob(textBank()), where));
			break;
		case "font": {
			if (params.size() != 3) fail(where + ": font takes S COLOUR SHEET");
			noBody(v, where);
			int scale = (int)number(params.get(0), where, 1, 3);
			// Writes two ids: glyph data at this id and the sheet PNG at SHEET, both with this
			// entry's ext/in flags. SHEET equal to the id, or already used, fails in put.
			int sheet = (int)number(params.get(2), where, 0, COUNT - 1);
			int[] wh = new int[2];
			int[] px = fontSheet(scale, colour(params.get(1), where), wh);
			put(id, new Entry(2, ext, pack, blob(glyphData(scale)), where));
			put(sheet, new Entry(1, ext, pack, image(wh[0], wh[1], px), where));
			break;
		}
		default:
			fail(where + ": unknown kind " + kind);
		}
	}

	static void put(int id, Entry e) {
		// Duplicate ids stop the build and name both source locations.
		if (entries[id] != null) fail(e.where + ": id " + id + " already defined at " + entries[id].where);
		entries[id] = e;
	}

	static void noBody(long[] v, String where) {
		if (v.length != 0) fail(where + ": this kind takes no values");
	}

	static long number(String t, String where, long min, long max) {
		long v = 0;
		try {
			if (t.startsWith("'")) {
				String s = t.substring(1, t.length() - 1);
				v = s.startsWith("\\u") ? Integer.parseInt(s.substring(2), 16) : s.charAt(0);
			} else {
				boolean neg = t.startsWith("-");
				String u = neg ? t.substring(1) : t;
				// The sign is stripped before the 0x test, so "-0x10" gives -16.
				v = u.startsWith("0x") || u.startsWith("0X") ? Long.parseLong(u.substring(2), 16) : Long.parseLong(u);
				if (neg) v = -v;
			}
		} catch (RuntimeException e) {
			fail(where + ": bad number '" + t + "'");
		}
		if (v < min || v > max) fail(where + ": " + t + " is out of range " + min + ".." + max);
		return v;
	}

	static int colour(String t, String where) {
		try {
			long c = Long.parseLong(t, 16);
			// Six digits or fewer get full alpha: "FF8000" becomes 0xFFFF8000. Seven or eight
			// digits are taken as given, so "00FF8000" is fully transparent.
			return (int)(t.length() <= 6 ? c | 0xFF000000L : c);
		} catch (NumberFormatException e) {
			fail(where + ": bad colour " + t);
			return 0;
		}
	}

	/** dims (s16 w, s16 h) and w*h elements of the given byte size; one column above 65535 values takes the 32-bit length escape of blob */
	static byte[] table(int w, int h, long[] v, int size) {
		// When h exceeds 0xFFFF (only a one-column table), the first short is 0x8000 | h>>16 and
		// the second holds the low half. For example, 70000 values give 0x8001, 0x1170.
		ByteBuffer b = ByteBuffer.allocate(4 + v.length * size).putShort((short)(h > 0xFFFF ? 0x8000 | h >> 16 : w)).putShort((short)h);
		for (long x : v) {
			if (size == 1) b.put((byte)x);
			else if (size == 2) b.putShort((short)x);
			else b.putInt((int)x);
		}
		return b.array();
	}

	/** a byte[] resource of any length: 1 x n, or the 32-bit length escape above 65535 bytes */
	static byte[] blob(byte[] data) {
		// Same escape as table with width 1. For example, 100000 bytes give 0x8001, 0x86A0.
		return ByteBuffer.allocate(4 + data.length).putShort((short)(data.length > 0xFFFF ? 0x8000 | data.length >> 16 : 1))
				.putShort((short)data.length).put(data).array();
	}

	static int[] pixels(int w, int h, int[] argb, int cw, int ch) {
		int[] px = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// dx and dy are twice the pixel's offset from the cell centre. For CW=4, x%4 =
				// 0..3 gives dx = -3,-1,1,3.
				long dx = 2 * (x % Math.max(cw, 1)) + 1 - cw, dy = 2 * (y % Math.max(ch, 1)) + 1 - ch;
				// Integer form of (dx/CW)^2 + (dy/CH)^2 <= 1. Outside the ellipse pixels stay 0
				// (transparent). Cell column x/CW picks the colour, cycling through the list.
				px[y * w + x] = cw == 0 || dx * dx * ch * ch + dy * dy * cw * cw <= (long)cw * cw * ch * ch ? argb[cw == 0 ? 0 : x / cw % argb.length] : 0;
			}
		return px;
	}

	/** type 1 payload: s32 length, then an RGBA PNG */
	static byte[] image(int w, int h, int[] px) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
		for (int i = 0; i < w * h; i++) {
			if (i % w == 0) raw.write(0); // filter type of the row
			// Pixels are stored ARGB; a PNG RGBA scanline wants R, G, B, then A.
			raw.write(new byte[] { (byte)(px[i] >> 16), (byte)(px[i] >> 8), (byte)px[i], (byte)(px[i] >>> 24) });
		}
		// Closing the deflater stream finishes the zlib data. z must not be read before this block
		// ends.
		try (DeflaterOutputStream dz = new DeflaterOutputStream(z, new Deflater(9))) {
			dz.write(raw.toByteArray());
		}
		DataOutputStream d = new DataOutputStream(png);
		d.write(new byte[] { (byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(d, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 6, 0, 0, 0 }).array()); // 8 bit RGBA
		chunk(d, "IDAT", z.toByteArray());
		chunk(d, "IEND", new byte[0]);
		// The payload is the PNG prefixed by its s32 length.
		return ByteBuffer.allocate(4 + png.size()).putInt(png.size()).put(png.toByteArray()).array();
	}

	static void chunk(DataOutputStream d, String name, byte[] data) throws IOException {
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		// The CRC covers the chunk type and data, not the length field.
		CRC32 crc = new CRC32();
		crc.update(n);
		crc.update(data);
		d.writeInt(data.length);
		d.write(n);
		d.write(data);
		d.writeInt((int)crc.getValue());
	}

	/** standard MIDI file, format 0, 96 ticks a quarter: one quarter note per value */
	static byte[] midi(long[] notes) throws IOException {
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		for (long n : notes) {
			if (n < 0 || n > 127) fail("midi note " + n + " out of range 0..127");
			// Per note: delta 0, note on at velocity 100, delta 0x60 (96 ticks, one quarter), note
			// off at velocity 64. 0x60 fits a one-byte variable-length delta.
			t.write(new byte[] { 0, (byte)0x90, (byte)n, 100, 0x60, (byte)0x80, (byte)n, 64 });
		}
		t.write(new byte[] { 0, (byte)0xFF, 0x2F, 0 }); // end of track
		// 22 = 14-byte MThd chunk + 8-byte MTrk header. Format 0, one track, 96 ticks per quarter.
		return ByteBuffer.allocate(22 + t.size()).put("MThd".getBytes()).putInt(6).putShort((short)0).putShort((short)1)
				.putShort((short)96).put("MTrk".getBytes()).putInt(t.size()).put(t.toByteArray()).array();
	}

	/** u8 language count, names (UTF), u16 text count, then per language all texts (UTF) */
	static byte[] textBank() throws IOException {
		TreeMap<Integer, String[]> texts = new TreeMap<>();
		for (Path file : txtFiles(srcDir.resolve("texts"))) {
			List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i), where = "texts/" + file.getFileName() + ":" + (i + 1);
				if (line.trim().isEmpty() || line.startsWith("#")) continue;
				// The -1 limit keeps empty trailing fields, so "5|Hi|" gives an empty Deutsch text
				// instead of falling back to English.
				String[] fields = line.split("\\|", -1);
				if (fields.length < 2 || fields.length > 1 + LANGUAGES.length) fail(where + ": expected id|English|Deutsch");
				// Ids stop at 0xFFFE so the count (highest id + 1) fits the u16.
				int id = (int)number(fields[0].trim(), where, 0, 0xFFFE);
				String[] t = new String[LANGUAGES.length];
				// A missing language field falls back to the English one. A literal backslash-n
				// becomes a line break.
				for (int l = 0; l < t.length; l++) t[l] = (l + 1 < fields.length ? fields[l + 1] : fields[1]).replace("\\n", "\n");
				if (texts.put(id, t) != null) fail(where + ": text id " + id + " defined twice");
			}
		}
		// Ids index the bank directly: the count is the highest id + 1, and gaps are written as
		// empty strings.
		int count = texts.isEmpty() ? 0 : texts.lastKey() + 1;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(LANGUAGES.length);
		for (String name : LANGUAGES) d.writeUTF(name);
		d.writeShort(count);
		// writeUTF limits each text to 65535 encoded bytes and fails above that.
		for (int l = 0; l < LANGUAGES.length; l++)
			for (int id = 0; id < count; id++) d.writeUTF(texts.containsKey(id) ? texts.get(id)[l] : "");
		return b.toByteArray();
	}

	/** glyph sheet: 16 cells of 4S x 6S a row, glyph g at cell g, its 3x5 pixels scaled by S; wh gets the size */
	static int[] fontSheet(int s, int argb, int[] wh) {
		// The sheet is always 16 cells (64*S px) wide, with ceil(n/16) rows of 6*S px. For
		// example, 70 glyphs at S=2 give 128x60.
		int n = GLYPHS.length(), w = wh[0] = 16 * 4 * s, h = wh[1] = (n + 15) / 16 * 6 * s;
		int[] px = new int[w * h];
		for (int g = 0; g < n; g++)
			for (int y = 0; y < 5 * s; y++)
				for (int x = 0; x < 3 * s; x++)
					if (bit(g, x / s, y / s)) px[(g / 16 * 6 * s + y) * w + g % 16 * 4 * s + x] = argb;
		return px;
	}

	static boolean bit(int glyph, int col, int row) {
		// Binary minus binds before &, and >> before &, so this is (digit) & (4 >> col). Column 0
		// tests bit 4, the left pixel.
		return (BITS.charAt(glyph * 6 + row) - '0' & 4 >> col) != 0;
	}

	/** BitmapFont data: 12-byte header, sorted char codes, offsets, then per glyph advance, 1 rect (6 bytes) */
	static byte[] glyphData(int s) throws IOException {
		if (BITS.length() != GLYPHS.length() * 6 - 1) fail("GLYPHS and BITS differ in length");
		TreeMap<Character, Integer> chars = new TreeMap<>();
		for (int g = 0; g < GLYPHS.length(); g++) {
			char c = GLYPHS.charAt(g);
			chars.put(c, g);
			// Lower-case letters reuse the upper-case glyph. The TreeMap keeps char codes
			// ascending, as the sorted code table needs.
			if (Character.toLowerCase(c) != c) chars.put(Character.toLowerCase(c), g);
		}
		int n = chars.size();
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		int[] offset = new int[GLYPHS.length()];
		for (int g = 0; g < GLYPHS.length(); g++) {
			int lo = 3, hi = -1;
			for (int x = 0; x < 3; x++)
				for (int y = 0; y < 5; y++)
					if (bit(g, x, y)) { lo = Math.min(lo, x); hi = Math.max(hi, x); }
			offset[g] = info.size();
			int w = (hi - lo + 1) * s;
			// 8 bytes per glyph: advance, rect count 1, then rect x, y on the sheet, two zero
			// bytes, width, height. Width is trimmed to the lit columns.
			info.write(new byte[] { (byte)w, 1, (byte)(g % 16 * 4 * s + lo * s), (byte)(g / 16 * 6 * s), 0, 0, (byte)w, (byte)(5 * s) });
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// [0] 6-byte rects, [3] 0, [4] ascent (rows above the baseline), [5] gap below, [6] space width, [7] spacing
		d.write(new byte[] { 0, 0, 0, 0, (byte)(5 * s), (byte)s, (byte)(3 * s), (byte)s });
		d.writeShort(n);
		d.writeShort(0);
		for (char c : chars.keySet()) d.writeShort(c);
		// Offsets follow the sorted char codes, so an alias and its upper-case glyph point at the
		// same info record.
		for (int g : chars.values()) d.writeShort(offset[g]);
		d.write(info.toByteArray());
		return b.toByteArray();
	}

	static void writePack(Path out, int p) throws IOException {
		List<Integer> ids = new ArrayList<>();
		for (int id = 0; id < COUNT; id++)
			if (entries[id].pack == p) ids.add(id);
		ByteArrayOutputStream index = new ByteArrayOutputStream(), g = new ByteArrayOutputStream();
		DataOutputStream di = new DataOutputStream(index), dg = new DataOutputStream(g);
		// Pack file layout: u16 count, the u16 ids, then for each id in the same order its u16
		// type and payload.
		di.writeShort(ids.size());
		for (int id : ids) di.writeShort(id);
		dg.write(index.toByteArray());
		for (int id : ids) {
			dg.writeShort(entries[id].type);
			dg.write(entries[id].payload);
		}
		// Only real pack entries take the index. Packs 0..3 that were never declared keep their
		// empty byte table in res.bin.
		if (entries[p].type == 12) entries[p].payload = index.toByteArray();
		Files.write(out.resolve("g" + p + ".bin"), g.toByteArray());
	}

	/**
	 * Exits with status 1, so callers never continue after a failure. Code following a fail call
	 * only satisfies the compiler.
	 */
	static void fail(String message) {
		System.err.println("MakeData: " + message);
		System.exit(1);
	}
}
