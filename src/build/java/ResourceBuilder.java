/*
 * Generates the game's binary data at build time: a block archive of 32 groups, a list of logo
 * rectangles and a standalone PNG icon, all built from constants and drawing calls in this class.
 * Each group is built by chaining Group methods, and each call appends one object whose bytes
 * start with a short 0 and a short type tag. Those objects are written through the group's one Out
 * buffer, which also counts the heads. archive() then places the groups back to back behind a
 * header of absolute offsets. Images are 8-bit indexed pictures painted with fill, box and text
 * from the built-in pixel font, stored either as split PNG chunks inside the archive or as a full
 * PNG file. Groups and objects are located by position, so the order of calls fixes every index.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data files into the directory named by the first argument: the resource
 * archive that GameCanvas reads (block file ".0"), the loading logo's rectangles (jd.blob) and the
 * loading icon (hourglassBtn.png). Every string, size and position is in this file; the art is
 * flat placeholder rectangles and a small pixel font. Run by the build:
 * java src/build/java/ResourceBuilder.java target/classes
 */
public class ResourceBuilder {
    /**
     * Colours as 0xRRGGBB; Img.plte() splits each into three palette bytes, and the order of an
     * image's palette decides which colour each fill or text index paints.
     */
    static final int WHITE = 0xFFFFFF, BLACK = 0x000000, DARK_RED = 0x6E0000, YELLOW = 0xFFCC00,
            GREEN = 0x0B5D1E, GREY = 0xC0C0C0, DARK_GREY = 0x606060, HELD = 0xFFD040, CYAN = 0x80FFFF,
            PINK = 0xFF9090, BLUE = 0x90C0FF, BROWN = 0x8B4513, NAVY = 0x102060;

    /**
     * Each file is built fully in memory and then written in one go: the archive first, then the
     * logo, then the icon.
     */
    public static void main(String[] args) throws IOException {
        // One argument is required; with none, args[0] throws ArrayIndexOutOfBoundsException
        // before anything is written.
        String dir = args[0];
        // mkdirs creates missing parent directories and just returns false if the directory
        // already exists; a directory that cannot be made only shows up later as the
        // FileOutputStream error in write.
        new java.io.File(dir).mkdirs();
        write(dir + "/.0", archive());
        write(dir + "/jd.blob", logo());
        // Palette index 0 is transparent here, so every pixel left unfilled is see-through; the
        // first fill paints a body in index 1 and the second clears its inside back to index 0,
        // leaving a 2-pixel outline before the inner shapes are drawn.
        Img icon = new Img(24, 24, true, WHITE, BLACK, HELD);
        icon.fill(4, 1, 16, 22, 1);
        icon.fill(6, 3, 12, 18, 0);
        icon.fill(7, 4, 10, 5, 3);
        icon.fill(11, 9, 2, 6, 3);
        icon.fill(7, 16, 10, 4, 3);
        // Unlike the images inside the archive, this one is a complete PNG with signature and
        // IEND, so it loads as an ordinary image file.
        write(dir + "/hourglassBtn.png", icon.png());
    }

    static void write(String path, byte[] data) throws IOException {
        // try-with-resources closes the stream even if the write fails; an existing file at path
        // is truncated and replaced.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }

    // ---------------------------------------------------------------- the archive

    static byte[] archive() throws IOException {
        // All 32 slots start as empty groups so every index has bytes; only some are replaced
        // below, and an empty group still costs its 12-byte head (dependency count 0, object count
        // 0, shared count 0).
        Group[] groups = new Group[32];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = new Group();
        }
        groups[0] = shared();
        groups[1] = scrollBar();
        groups[2] = splash();
        groups[4] = menuStrings();
        // after(n) records group n as this group's single dependency; only the index is written,
        // and nothing here checks that group n holds any objects.
        groups[6] = about().after(5);
        groups[28] = modeRules().after(27);
        groups[8] = helpTitles().after(7);
        // Help page i goes to group 18 + i with dependency 9 + i, so the nine pages fill groups 18
        // to 26; a list of more than ten pages would reach group 28 and replace the mode rules
        // assigned above.
        String[] pages = HELP_PAGES;
        for (int i = 0; i < pages.length; i++) {
            groups[18 + i] = new Group().string(pages[i]).after(9 + i);
        }
        groups[31] = gameStrings().after(29);
        // Group 30 depends on group 0, which holds the shared fonts, images and sounds.
        groups[30] = board().after(0);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Header: a 4-byte int, a 4-byte total length, a 2-byte group count and one 4-byte offset
        // per group, so 10 + 4 × 32 = 138 bytes and group 0 starts at offset 138.
        int headerSize = 10 + 4 * groups.length;
        int[] offsets = new int[groups.length];
        for (int i = 0; i < groups.length; i++) {
            // The offset is taken before the group is appended and counts from the start of the
            // file, so group i starts at 138 plus the sizes of groups 0 to i − 1.
            offsets[i] = headerSize + body.size();
            body.write(groups[i].bytes());
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        out.writeInt(0); // one block holds everything
        // The total length includes the header, so it equals the length of the array returned
        // below.
        out.writeInt(headerSize + body.size());
        out.writeShort(groups.length);
        for (int offset : offsets) {
            out.writeInt(offset);
        }
        out.write(body.toByteArray());
        return all.toByteArray();
    }

    /** One group: its dependencies and objects, each read by GameCanvas.readObject(0, true, true). */
    static class Group {
        /**
         * Each finished object's bytes in call order; an object's position in this list is its
         * index within the group.
         */
        List<byte[]> objects = new ArrayList<>();
        /**
         * -1 means no dependency; bytes() then writes a count of 0 and no index.
         */
        int dependency = -1;
        /**
         * One writer serves every object of the group: add() empties its buffer after each object
         * but keeps its shared count, so that count covers the whole group.
         */
        Out out = new Out();

        Group after(int group) {
            dependency = group;
            return this;
        }

        /**
         * Ends the current object: everything written to out since the previous add becomes one
         * entry. Each builder below calls it exactly once; without that call, its bytes would
         * merge into the next object.
         */
        Group add() {
            objects.add(out.take());
            return this;
        }

        Group integer(int value) throws IOException {
            // Every object starts with the 4-byte head from Out.head, a short 0 and the type tag
            // (here 5), followed here by the value as a big-endian int.
            out.head(5).writeInt(value);
            return add();
        }

        Group string(String text) throws IOException {
            // writeUTF writes a 2-byte length and then modified UTF-8, so a string may be at most
            // 65535 encoded bytes; a null string throws NullPointerException.
            out.head(35).writeUTF(text);
            return add();
        }

        Group strings(String... texts) throws IOException {
            // A string list has tag 34, the element tag 35, the count and each string in writeUTF
            // form, with no head of its own per string.
            out.head(34).writeShort(35);
            out.writeShort(texts.length);
            for (String text : texts) {
                out.writeUTF(text);
            }
            return add();
        }

        Group point(int x, int y) throws IOException {
            // A point is two shorts and rect writes four (x, y, width, height); values outside
            // −32768..32767 would be cut to 16 bits.
            out.head(39).writeShort(x);
            out.writeShort(y);
            return add();
        }

        Group rect(int x, int y, int w, int h) throws IOException {
            out.head(40).writeShort(x);
            out.writeShort(y);
            out.writeShort(w);
            out.writeShort(h);
            return add();
        }

        Group image(Img img) throws IOException {
            // head(21) adds one shared head and imageData adds a second for the palette, so each
            // image raises the group's shared count by 2.
            out.head(21);
            out.imageData(img);
            return add();
        }

        /** Frames of equal size in a columns by rows grid of one image. */
        Group grid(Img img, int columns, int rows) throws IOException {
            // The grid writes its frame counts and then a full nested image object. columns × rows
            // must match how frames() laid the frames out, for example 1 by 3 for three stacked
            // frames or 8 by 1 for eight laid across.
            out.head(38).writeShort(columns);
            out.writeShort(rows);
            out.image(img);
            return add();
        }

        Group font(Font font) throws IOException {
            // A font starts with two heads (tag 36 plus one bare shared head), and the sheet image
            // after its tables adds two more, so each font adds 4 to the shared count.
            out.head(36).sharedHead();
            // The line height is written twice, as two separate fields.
            out.writeShort(font.lineHeight);
            out.writeShort(font.lineHeight);
            out.writeShort(font.glyphs.size());
            out.writeByte(0); // every column two bytes wide
            // Character table: the code, the advance (glyph width plus the one-pixel gap, so 6 for
            // a 5-wide letter) and a zero short.
            for (int i = 0; i < font.glyphs.size(); i++) {
                out.writeShort(font.codes.get(i));
                out.writeShort(font.glyphs.get(i)[0].length() + 1);
                out.writeShort(0);
            }
            // The glyph rectangle table has the same count and one eight-short record per glyph: x
            // on the sheet, y 0, width, height 7 and four fixed values.
            out.writeShort(font.glyphs.size());
            out.writeShort(0);
            // x must advance by each glyph's width with no gap, exactly as the Font constructor
            // placed the glyphs. The 3-wide space sits at x 0, the 1-wide '!' at x 3 and '"' at x
            // 4; if the two layouts differ, every later rectangle points at the wrong pixels.
            int x = 0;
            for (String[] rows : font.glyphs) {
                int w = rows[0].length();
                out.writeShort(x);
                out.writeShort(0);
                out.writeShort(w);
                out.writeShort(rows.length);
                out.writeShort(0);
                out.writeShort(1);
                out.writeShort(0);
                out.writeShort(0);
                x += w;
            }
            out.image(font.sheet);
            return add();
        }

        Group sound() throws IOException {
            byte[] wav = wav();
            // Sound object: tag 57, the WAV length as an int, then the whole RIFF file; each call
            // builds a fresh copy of the same tone.
            out.head(57).writeInt(wav.length);
            out.write(wav);
            return add();
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(all);
            // Group head: the dependency count (0 or 1), the dependency index only when there is
            // one, the object count, and the number of shared heads written over all objects.
            data.writeInt(dependency < 0 ? 0 : 1);
            if (dependency >= 0) {
                data.writeShort(dependency);
            }
            data.writeInt(objects.size());
            data.writeInt(out.shared);
            for (byte[] object : objects) {
                data.write(object);
            }
            return all.toByteArray();
        }
    }

    /** Object writer that counts the objects the reader keeps for sharing. */
    static class Out extends DataOutputStream {
        /**
         * Counts sharedHead calls; take() does not reset it, so Group.bytes reads the total for
         * the whole group.
         */
        int shared;

        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] take() {
            // out is FilterOutputStream's field and always the ByteArrayOutputStream passed by the
            // constructor, so the cast holds.
            ByteArrayOutputStream buffer = (ByteArrayOutputStream) out;
            byte[] bytes = buffer.toByteArray();
            // reset empties the buffer for the next object; written is DataOutputStream's byte
            // counter, zeroed so size() counts only the current object.
            buffer.reset();
            written = 0;
            return bytes;
        }

        Out sharedHead() throws IOException {
            // Each shared head is a short 0. head() adds a type tag after it, while the font and
            // the palette use it alone.
            writeShort(0);
            shared++;
            return this;
        }

        Out head(int type) throws IOException {
            sharedHead();
            writeShort(type);
            return this;
        }

        void image(Img img) throws IOException {
            // Nested image: a head with tag 21 and the split PNG data, used inside grid and font
            // objects.
            head(21);
            imageData(img);
        }

        /** An indexed PNG split into its chunks; the reader puts back the signature and headers. */
        void imageData(Img img) throws IOException {
            byte[] ihdr = img.ihdr();
            byte[] idat = img.idat();
            int alpha = img.transparent ? 1 : 0;
            // Byte length of the chunk data after the palette count, alpha flag and boolean. It is
            // IHDR's 13 bytes plus CRC (17), one tRNS byte plus CRC (5) when transparent, then the
            // IDAT length, data and CRC. A 50-byte IDAT gives 17 + 4 + 50 + 4 = 75 opaque, or 80
            // transparent.
            writeInt(17 + (alpha > 0 ? alpha + 4 : 0) + 4 + idat.length + 4);
            // Palette size, then the alpha flag, which is 1 only for a transparent image; the
            // boolean is always false here.
            writeShort(img.palette.length);
            writeShort(alpha);
            writeBoolean(false);
            write(ihdr);
            // Each CRC covers the chunk type and data as in a PNG file, so the stored CRCs stay
            // valid when the chunks are rebuilt.
            writeInt(crc("IHDR", ihdr));
            if (alpha > 0) {
                // tRNS holds one byte, alpha 0 for palette index 0; PNG treats indices past the
                // tRNS entries as opaque, so only index 0 is see-through.
                write(0);
                writeInt(crc("tRNS", new byte[] {0}));
            }
            writeInt(idat.length);
            write(idat);
            writeInt(crc("IDAT", idat));
            byte[] plte = img.plte();
            // The palette follows under its own bare shared head, which is the second head each
            // image adds.
            sharedHead();
            writeShort(img.palette.length);
            write(plte);
            writeInt(crc("PLTE", plte));
        }
    }

    /**
     * CRC-32 over the ASCII chunk type and then the data, as PNG defines it; the int cast keeps
     * the low 32 bits, so large values turn negative, but writeInt still stores the same four
     * bytes.
     */
    static int crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        return (int) crc.getValue();
    }

    /** A tiny 8 kHz, 8-bit mono WAV: a short tone. */
    static byte[] wav() throws IOException {
        // 400 samples at 8000 per second last 50 ms.
        int samples = 400;
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        // RIFF fields are little-endian while DataOutputStream writes big-endian, hence every
        // reverseBytes below.
        out.writeBytes("RIFF");
        // RIFF size counts the bytes after this field: 4 for WAVE, 24 for the fmt chunk with its
        // header, 8 for the data header, plus the samples, so 36 + 400 = 436.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // PCM format 1, one channel, 8000 Hz, byte rate 8000 (rate × channels × 1 byte), block
        // align 1 and 8 bits per sample.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // Unsigned 8-bit samples centre on 128. Switching between 128 + 22 and 128 − 22 every
            // 10 samples gives a square wave with a 20-sample period, 400 Hz at 8 kHz.
            out.writeByte((i / 10) % 2 == 0 ? 150 : 106);
        }
        return all.toByteArray();
    }

    // ---------------------------------------------------------------- images

    /** An 8-bit indexed image; with transparent set, palette index 0 is see-through. */
    static class Img {
        int w, h;
        /**
         * Row-major palette indices, one byte per pixel: pixel (x, y) is pixels[y * w + x], and
         * all start at index 0.
         */
        byte[] pixels;
        /**
         * The varargs array is stored as given, so palette.length is the count written before the
         * PLTE bytes.
         */
        int[] palette;
        boolean transparent;

        Img(int w, int h, boolean transparent, int... palette) {
            this.w = w;
            this.h = h;
            this.transparent = transparent;
            this.palette = palette;
            this.pixels = new byte[w * h];
        }

        Img fill(int x, int y, int fw, int fh, int index) {
            // Clips the rectangle to the image: parts outside are dropped, and a zero or negative
            // width or height paints nothing.
            for (int j = Math.max(0, y); j < Math.min(h, y + fh); j++) {
                for (int i = Math.max(0, x); i < Math.min(w, x + fw); i++) {
                    pixels[j * w + i] = (byte) index;
                }
            }
            return this;
        }

        /** A box with a one-pixel border. */
        Img box(int x, int y, int bw, int bh, int border, int inside) {
            // The border colour fills the whole rectangle first and the inside is refilled one
            // pixel in; at a width or height of 2 or less the inside is empty and only border
            // shows.
            fill(x, y, bw, bh, border);
            return fill(x + 1, y + 1, bw - 2, bh - 2, inside);
        }

        Img text(String text, int x, int y, int index, int scale) {
            for (char c : text.toCharArray()) {
                // Lower case maps to capitals; a character with no glyph gives null here and the
                // loop throws NullPointerException, so text must stay within the font's
                // characters.
                String[] rows = Font.glyph(c);
                for (int j = 0; j < rows.length; j++) {
                    for (int i = 0; i < rows[j].length(); i++) {
                        if (rows[j].charAt(i) == '#') {
                            fill(x + i * scale, y + j * scale, scale, scale, index);
                        }
                    }
                }
                // The advance is the glyph width plus one blank column, times scale: a 5-wide
                // letter at scale 3 moves x by 18.
                x += (rows[0].length() + 1) * scale;
            }
            return this;
        }

        Img centred(String text, int y, int index, int scale) {
            // DICE is 5 + 1 + 3 + 1 + 5 + 1 + 5 = 21 wide, 63 at scale 3, so on a 128-wide image
            // it starts at (128 − 63) / 2 = 32; integer division puts an odd leftover pixel on the
            // right.
            return text(text, (w - Font.width(text) * scale) / 2, y, index, scale);
        }

        byte[] ihdr() throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(all);
            out.writeInt(w);
            out.writeInt(h);
            // Bit depth 8 and colour type 3 (indexed), then default compression, default filter
            // method and no interlace, making 13 bytes with width and height.
            out.write(new byte[] {8, 3, 0, 0, 0});
            return all.toByteArray();
        }

        byte[] idat() {
            // Each row gets a leading filter byte that stays 0, meaning no filter; a 12 by 12
            // image gives 13 × 12 = 156 raw bytes.
            byte[] raw = new byte[(w + 1) * h];
            for (int j = 0; j < h; j++) {
                System.arraycopy(pixels, j * w, raw, j * (w + 1) + 1, w);
            }
            // Deflater defaults to the zlib wrapper that PNG's IDAT requires; level 9 is maximum
            // compression.
            Deflater deflater = new Deflater(9);
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Each deflate call fills at most 4096 bytes, so the loop drains output until
            // finished() turns true after finish().
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            return out.toByteArray();
        }

        byte[] plte() {
            byte[] plte = new byte[palette.length * 3];
            for (int i = 0; i < palette.length; i++) {
                // The shifts pick out red, green and blue, and the byte casts drop the higher
                // bits.
                plte[i * 3] = (byte) (palette[i] >> 16);
                plte[i * 3 + 1] = (byte) (palette[i] >> 8);
                plte[i * 3 + 2] = (byte) palette[i];
            }
            return plte;
        }

        /** The image as a whole PNG file. */
        byte[] png() throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(all);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(out, "IHDR", ihdr());
            // PNG requires PLTE before tRNS and IDAT, and IEND last with no data.
            chunk(out, "PLTE", plte());
            if (transparent) {
                chunk(out, "tRNS", new byte[] {0});
            }
            chunk(out, "IDAT", idat());
            chunk(out, "IEND", new byte[0]);
            return all.toByteArray();
        }

        static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
            out.writeInt(data.length);
            out.writeBytes(type);
            out.write(data);
            out.writeInt(crc(type, data));
        }
    }

    /** Frames stacked top to bottom, each drawn by the painter given its index. */
    interface Painter {
        /**
         * Called once per frame with that frame's top-left corner in the shared image.
         */
        void paint(Img img, int frame, int x, int y);
    }

    static Img frames(int fw, int fh, int count, boolean across, Painter painter, int... palette) {
        // Frames go side by side when across is set, otherwise stacked. The image is always
        // transparent, so palette entry 0 is never visible and unpainted pixels are see-through.
        // For example, three 7 by 6 frames stacked give 7 by 18 with origins at y 0, 6 and 12.
        Img img = new Img(across ? fw * count : fw, across ? fh : fh * count, true, palette);
        for (int i = 0; i < count; i++) {
            painter.paint(img, i, across ? i * fw : 0, across ? 0 : i * fh);
        }
        return img;
    }

    /** Labels in one colour, one frame each, on a transparent background. */
    static Img labels(int colour, String... texts) {
        // Each label is drawn in index 1, one pixel in from its frame's left edge; a two-character
        // label such as 3K takes 11 pixels, so it fits the 16-pixel frame.
        return frames(16, 8, texts.length, false, (img, i, x, y) -> img.text(texts[i], x + 1, y, 1, 1), 0, colour);
    }

    // ---------------------------------------------------------------- the font

    /** A 5 by 7 pixel font; lower case letters are drawn as capitals. */
    static class Font {
        /**
         * Maps each upper-case character and symbol to seven rows, with '#' set and '.' clear.
         */
        static final Map<Character, String[]> GLYPHS = new HashMap<>();
        static {
            String[] defs = {
                "A .###. #...# #...# ##### #...# #...# #...#", "B ####. #...# #...# ####. #...# #...# ####.",
                "C .###. #...# #.... #.... #.... #...# .###.", "D ####. #...# #...# #...# #...# #...# ####.",
                "E ##### #.... #.... ####. #.... #.... #####", "F ##### #.... #.... ####. #.... #.... #....",
                "G .###. #...# #.... #.### #...# #...# .####", "H #...# #...# #...# ##### #...# #...# #...#",
                "I ### .#. .#. .#. .#. .#. ###", "J ..### ...#. ...#. ...#. ...#. #..#. .##..",
                "K #...# #..#. #.#.. ##... #.#.. #..#. #...#", "L #.... #.... #.... #.... #.... #.... #####",
                "M #...# ##.## #.#.# #.#.# #...# #...# #...#", "N #...# #...# ##..# #.#.# #..## #...# #...#",
                "O .###. #...# #...# #...# #...# #...# .###.", "P ####. #...# #...# ####. #.... #.... #....",
                "Q .###. #...# #...# #...# #.#.# #..#. .##.#", "R ####. #...# #...# ####. #.#.. #..#. #...#",
                "S .#### #.... #.... .###. ....# ....# ####.", "T ##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
                "U #...# #...# #...# #...# #...# #...# .###.", "V #...# #...# #...# #...# #...# .#.#. ..#..",
                "W #...# #...# #...# #.#.# #.#.# #.#.# .#.#.", "X #...# #...# .#.#. ..#.. .#.#. #...# #...#",
                "Y #...# #...# .#.#. ..#.. ..#.. ..#.. ..#..", "Z ##### ....# ...#. ..#.. .#... #.... #####",
                "0 .###. #...# #..## #.#.# ##..# #...# .###.", "1 .#. ##. .#. .#. .#. .#. ###",
                "2 .###. #...# ....# ...#. ..#.. .#... #####", "3 ####. ....# ....# .###. ....# ....# ####.",
                "4 ...#. ..##. .#.#. #..#. ##### ...#. ...#.", "5 ##### #.... ####. ....# ....# #...# .###.",
                "6 ..##. .#... #.... ####. #...# #...# .###.", "7 ##### ....# ...#. ..#.. .#... .#... .#...",
                "8 .###. #...# #...# .###. #...# #...# .###.", "9 .###. #...# #...# .#### ....# ...#. .##..",
                "! # # # # # . #", "\" #.# #.# ... ... ... ... ...", "' # # . . . . .",
                "# .#.#. ##### .#.#. .#.#. .#.#. ##### .#.#.", "% ##..# ##.#. ...#. ..#.. .#... .#.## #..##",
                "& .##.. #..#. .##.. .#... #.#.# #..#. .##.#", "( .# #. #. #. #. #. .#", ") #. .# .# .# .# .# #.",
                "* ..... #.#.# .###. ##### .###. #.#.# .....", "+ ..... ..#.. ..#.. ##### ..#.. ..#.. .....",
                ", .. .. .. .. .. .# #.", "- .... .... .... #### .... .... ....", ". . . . . . . #",
                "/ ....# ...#. ...#. ..#.. .#... .#... #....", ": . # . . . # .", "; .. .# .. .. .. .# #.",
                "< ...# ..#. .#.. #... .#.. ..#. ...#", "= .... .... #### .... #### .... ....",
                "> #... .#.. ..#. ...# ..#. .#.. #...", "? .###. #...# ....# ...#. ..#.. ..... ..#..",
                "@ .###. #...# #.### #.#.# #.### #.... .###.", "[ ## #. #. #. #. #. ##", "] ## .# .# .# .# .# ##",
                "\\ #.... .#... .#... ..#.. ...#. ...#. ....#", "^ ..#.. .#.#. #...# ..... ..... ..... .....",
                "_ ..... ..... ..... ..... ..... ..... #####", "` #. .# .. .. .. .. ..", "| # # # # # # #",
                "{ .## .#. .#. #.. .#. .#. .##", "} ##. .#. .#. ..# .#. .#. ##.", "~ ..... ..... .#... #.#.# ...#. ..... .....",
                "$ ..#.. .#### #.#.. .###. ..#.# ####. ..#..", "  ... ... ... ... ... ... ...",
            };
            for (String def : defs) {
                // Each definition is the character, a space, then seven rows separated by spaces;
                // substring(2) skips the first two characters, which also works for the space
                // glyph, whose definition starts with two spaces.
                String[] parts = def.substring(2).split(" ");
                GLYPHS.put(def.charAt(0), parts);
            }
        }

        static String[] glyph(char c) {
            return GLYPHS.get(Character.toUpperCase(c));
        }

        /**
         * Sum of glyph widths plus one gap between neighbours, without a trailing gap; an empty
         * string gives −1.
         */
        static int width(String text) {
            int width = 0;
            for (char c : text.toCharArray()) {
                width += glyph(c)[0].length() + 1;
            }
            return width - 1;
        }

        /**
         * A line height of 9 leaves two blank rows under the 7-row glyphs.
         */
        int lineHeight = 9;
        List<Integer> codes = new ArrayList<>();
        List<String[]> glyphs = new ArrayList<>();
        Img sheet;

        /** Every printable ASCII character, in one colour. */
        Font(int colour) {
            int width = 0;
            // Codes 32 to 126, 95 glyphs; the sheet width is the sum of their widths with no gaps.
            for (char c = 32; c < 127; c++) {
                codes.add((int) c);
                glyphs.add(glyph(c));
                width += glyph(c)[0].length();
            }
            // Sheet palette: transparent 0, then the font colour at index 1, which the text call
            // below paints.
            sheet = new Img(width, 7, true, 0, colour);
            int x = 0;
            for (int i = 0; i < glyphs.size(); i++) {
                // Each glyph is drawn on its own at x, so the gap that text() adds between
                // characters never reaches the sheet.
                sheet.text(String.valueOf((char) (int) codes.get(i)), x, 0, 1, 1);
                x += glyphs.get(i)[0].length();
            }
        }
    }

    // ---------------------------------------------------------------- group 0: shared art

    static Group shared() throws IOException {
        // Objects are looked up by index, so the numbered comments must stay in step with call
        // order; inserting an object shifts every later index. The sizes in points 0 to 4 match
        // the grids below: two 5 by 8 arrow frames stack to 5 by 16, three 7 by 6 frames to 7 by
        // 18, and two 12 by 10 button frames to 12 by 20.
        Group g = new Group();
        g.point(12, 20);           // 0 arrow button {w, 2h}
        g.point(5, 16);            // 1 left arrow sheet {w, 2h}
        g.point(5, 16);            // 2 right arrow sheet
        g.point(7, 18);            // 3 up arrow sheet {w, 3h}
        g.point(7, 18);            // 4 down arrow sheet
        g.point(12, 12);           // 5 title image size
        g.integer(16);             // 6 top panel y
        g.integer(30);             // 7 middle panel y
        g.integer(44);             // 8 low panel y
        g.integer(14);             // 9 header height
        g.integer(12);             // 10 list row height
        g.integer(2);              // 11 side margin
        g.font(new Font(WHITE));   // 12 font
        g.font(new Font(BLACK));   // 13 highlight font
        g.integer(0);              // 14 (unused)
        g.integer(0);              // 15 (unused)
        g.grid(arrow(false), 1, 2);           // 16 left arrow
        g.grid(arrow(true), 1, 2);            // 17 right arrow
        g.grid(upDown(false), 1, 3);          // 18 up arrow
        g.grid(upDown(true), 1, 3);           // 19 down arrow
        // Two 12 by 10 frames with a 2-pixel black border, filled grey in frame 0 and dark red in
        // frame 1 (palette indices 1 and 3).
        g.grid(frames(12, 10, 2, false, (img, i, x, y) -> img.box(x, y, 12, 10, 2, i == 0 ? 1 : 3), 0, GREY, BLACK, DARK_RED), 1, 2); // 20 arrow button
        g.image(new Img(12, 12, false, WHITE, BLACK).fill(5, 5, 2, 2, 1).fill(2, 2, 2, 2, 1).fill(8, 8, 2, 2, 1)); // 21 title image
        // An opaque image of one colour: every pixel is index 0, which shows as green because the
        // image is not transparent.
        g.image(new Img(128, 160, false, GREEN));   // 22 background
        g.point(0, 0);                              // 23 its position
        g.grid(softKey(), 1, 3);                    // 24 left soft key frames
        g.rect(0, 146, 40, 14);                     // 25 left soft key area
        g.grid(softKey(), 1, 3);                    // 26 right soft key frames
        g.rect(88, 146, 40, 14);                    // 27 right soft key area
        // Six identical sound objects, at indices 28 to 33.
        for (int i = 28; i <= 33; i++) {
            g.sound();                              // 28..33 sounds
        }
        return g;
    }

    static Img arrow(boolean right) {
        // Column j runs down from y + j for 8 − 2j pixels, so heights 8, 6, 4 and 2 narrow to a
        // point on the right for right arrows and on the left otherwise. Frame 0 is white and
        // frame 1 yellow.
        return frames(5, 8, 2, false, (img, i, x, y) -> {
            for (int j = 0; j < 4; j++) {
                int column = right ? x + j : x + 4 - j;
                img.fill(column, y + j, 1, 8 - 2 * j, i == 0 ? 1 : 2);
            }
        }, 0, WHITE, YELLOW);
    }

    static Img upDown(boolean down) {
        // Row j is 7 − 2j wide starting j pixels in, so widths 7, 5, 3 and 1 form a triangle,
        // widest at y + 1 for down and at y + 4 for up. Frame i paints palette i + 1: white,
        // yellow, then dark grey.
        return frames(7, 6, 3, false, (img, i, x, y) -> {
            for (int j = 0; j < 4; j++) {
                int row = down ? y + 1 + j : y + 4 - j;
                img.fill(x + j, row, 7 - 2 * j, 1, i + 1);
            }
        }, 0, WHITE, YELLOW, DARK_GREY);
    }

    static Img softKey() {
        // Frames 0 and 1 are white-bordered boxes filled dark red or orange; frame 2 stays fully
        // transparent.
        return frames(40, 14, 3, false, (img, i, x, y) -> {
            if (i < 2) {
                img.box(x, y, 40, 14, 1, i == 0 ? 2 : 3);
            }
        }, 0, WHITE, DARK_RED, 0xC08000);
    }

    static Group scrollBar() throws IOException {
        // The size point, then a 7 by 10 opaque image: a dark grey border around index 0, which is
        // white.
        return new Group().point(7, 10).image(new Img(7, 10, false, WHITE, DARK_GREY).box(0, 0, 7, 10, 1, 0));
    }

    static Group splash() throws IOException {
        // This title screen is added first, so it is object 0 and the green die screen is object
        // 1.
        Img second = new Img(128, 160, false, NAVY, WHITE, YELLOW);
        second.centred("DICE", 50, 2, 3).centred("Five dice,", 90, 1, 1).centred("three rolls a turn", 100, 1, 1);
        Img first = new Img(128, 160, false, GREEN, WHITE, YELLOW);
        // A 40 by 40 white face with a yellow border and three green pips on its diagonal, 11
        // pixels apart.
        first.box(44, 50, 40, 40, 2, 1).fill(50, 56, 6, 6, 0).fill(61, 67, 6, 6, 0).fill(72, 78, 6, 6, 0);
        first.centred("Dice game", 110, 1, 1);
        return new Group().image(second).image(first);
    }

    // ---------------------------------------------------------------- strings

    static Group menuStrings() throws IOException {
        // Strings are placed by index and written in index order, so each text's array index is
        // its object index. All 67 slots are set, which matters because writeUTF throws on null.
        String[] s = new String[67];
        s[0] = "Main menu";
        s[60] = "Play";
        s[1] = "Options";
        s[2] = "Game setup";
        s[3] = "High scores";
        s[4] = "Help";
        s[5] = "About";
        s[6] = "Exit";
        s[7] = "Game menu";
        s[8] = "Resume";
        s[9] = "Help";
        s[10] = "Options";
        s[11] = "High scores";
        s[12] = "Main menu";
        s[13] = "Exit";
        s[14] = "Options";
        s[64] = "Music";
        s[65] = "Sound";
        s[15] = "Animation";
        s[66] = "Vibration";
        s[16] = "Hints";
        s[17] = "Rules";
        s[38] = "On";
        s[39] = "Off";
        s[18] = "Game setup";
        s[19] = "Mode";
        s[20] = "Players";
        s[21] = "Computers";
        s[22] = "Level";
        s[40] = "Classic";
        s[41] = "Shared";
        s[59] = "Colours";
        s[42] = "Easy";
        s[43] = "Normal";
        s[44] = "Hard";
        s[23] = "High scores";
        s[24] = "Well done";
        s[25] = "Player";
        s[26] = "Enter your name";
        s[27] = "Saved game";
        s[28] = "Mode";
        s[29] = "Players";
        s[30] = "Computers";
        s[31] = "Level";
        s[32] = "Resume the saved game?";
        s[33] = "Reset the high scores?";
        s[34] = "Start a new game?";
        s[35] = "Quit to the main menu?";
        s[36] = "Exit the game?";
        s[37] = "Your game is saved.";
        s[61] = "This is locked in the trial. Buy the full game to play it.";
        s[62] = "Thanks for playing! Buy the full game?";
        s[45] = "Exit";
        s[46] = "Back";
        s[47] = "Select";
        s[48] = "Resume";
        s[49] = "OK";
        s[50] = "Cancel";
        s[51] = "Back";
        s[52] = "Start";
        s[53] = "Reset";
        s[54] = "Back";
        s[55] = "No";
        s[56] = "Yes";
        s[57] = "Delete";
        s[58] = "Reset";
        s[63] = "Buy";
        Group g = new Group();
        for (String text : s) {
            g.string(text);
        }
        return g;
    }

    static Group about() throws IOException {
        return new Group().string("About").string("Dice game, version ")
                .string(". Roll five dice up to three times a turn and fill your score card. Alone, against"
                        + " the phone or with friends passing the phone.");
    }

    static Group modeRules() throws IOException {
        // Object order: two titles, the mode heading, the rules text, then one line per mode.
        return new Group().string("Rules").string("Rules").string("Mode")
                .string("Each turn roll the dice up to three times. Keep any dice between rolls with keys"
                        + " 1 to 5, roll again with 0, then score one open row. Upper rows score the"
                        + " dice of their face; 63 or more there earns a bonus of 35. Three and four of"
                        + " a kind score all dice, a full house 25, a small straight 30, a large"
                        + " straight 40, chance all dice and five of a kind 50. The best total wins.")
                .string("Classic: every player rolls their own dice.")
                .string("Shared: within a round every player draws the same faces in the same order.")
                .string("Colours: every die also has a colour, and four colour rows join the card.");
    }

    /**
     * One title per help page; helpTitles writes them after a "Help" heading, so title i becomes
     * object i + 1.
     */
    static final String[] HELP_TITLES = {"Playing", "Holding dice", "Scoring", "Upper rows", "Lower rows",
            "Five of a kind", "Score card", "Colours", "Keys"};
    static final String[] HELP_PAGES = {
        "Each turn you may roll the dice three times. After the last roll, or sooner, choose a row"
                + " to score. The game ends when every row is filled.",
        "Press 1 to 5 to keep or free a die, or move along the dice with left and right and press"
                + " the left soft key. Press 0 to roll the free dice again.",
        "Move over the rows with the arrow keys. The message line shows what the dice would score."
                + " The left soft key scores the row.",
        "Ones to sixes score the total of the dice showing that face. When the six upper rows reach"
                + " 63 points you earn a bonus of 35.",
        "Three or four of a kind score all the dice. A full house, three of one face and two of"
                + " another, scores 25. A small straight, four faces in a row, scores 30. A large"
                + " straight, five faces in a row, scores 40. Chance takes any dice and scores their"
                + " total. A row that the dice do not make scores 0 when you fill it.",
        "Five of a kind scores 50. Each further five of a kind adds 100 and must fill its upper row"
                + " if that row is open; otherwise it scores any row as a joker.",
        "Press * to see the score card. Open cells show what the dice would score. Left and right"
                + " change the player shown when several play.",
        "In the colour game each die has a colour. Colour rows score dice that share colours, and"
                + " five of a kind in one colour scores 100.",
        "Arrow keys move, the left soft key selects, the right soft key goes back or leaves a game."
                + " A game you leave is saved.",
    };

    static Group helpTitles() throws IOException {
        Group g = new Group().string("Help");
        for (String title : HELP_TITLES) {
            g.string(title);
        }
        return g;
    }

    static Group gameStrings() throws IOException {
        // Single strings and string lists are mixed. Each strings call is one object, so the 17
        // row names form object 10 of the group.
        return new Group().string("Player").string("Roll").string("wins").string("Your score:")
                .string("points").string("It is a draw!").string("Player")
                .strings("1-5 hold dice", "0 roll again")
                .strings("Hold", "Score", "Menu", "Skip", "OK", "Back", "Next")
                .strings("Outstanding!", "Great game!", "Well played.", "Not bad.", "Keep practising.")
                .strings("Ones", "Twos", "Threes", "Fours", "Fives", "Sixes", "3 of a kind", "4 of a kind",
                        "Sm straight", "Lg straight", "Full house", "Chance", "Colour pairs", "One colour",
                        "Colour house", "Colour run", "5 of a kind")
                .string("Joker! Score any row").string("Bonus")
                .strings("Score card", "Final scores", "Total");
    }

    // ---------------------------------------------------------------- group 30: the board

    static final int[] DIE_X = {5, 29, 52, 76, 99};

    /**
     * Trailing comments give each object's index, fixed by call order; positions are pixels on the
     * 128 by 160 background of group 0.
     */
    static Group board() throws IOException {
        Group g = new Group();
        g.rect(0, 14, 128, 46);                                  // 0 roll area
        g.rect(0, 0, 128, 12);                                   // 1 header
        g.point(2, 2).point(64, 2).point(126, 2);                // 2..4 player, score, roll texts
        // Five 20-wide dice at x 5, 29, 52, 76 and 99 leave gaps of 4, 3, 4 and 3 pixels.
        for (int x : DIE_X) {
            g.point(x, 18);                                      // 5..9 dice
        }
        // Pip offsets for the 4 by 4 pip sprite in a 20 by 20 die; the outer pips at 3 and 13
        // leave 3 pixels to each edge (13 + 4 = 17).
        int[][] diePips = {{3, 3}, {3, 8}, {13, 3}, {8, 8}, {3, 13}, {13, 8}, {13, 13}};
        for (int[] p : diePips) {
            g.point(p[0], p[1]);                                 // 10..16 pips in a rolled die
        }
        g.point(0, 40);                                          // 17 hold row
        for (int x : DIE_X) {
            g.point(x, 42);                                      // 18..22 hold buttons
        }
        g.rect(0, 128, 128, 14);                                 // 23 message panel
        // The same pattern for 3 by 3 pips in an 18 by 18 box: 12 + 3 = 15 again leaves 3 pixels
        // to the far edge.
        int[][] boxPips = {{3, 3}, {3, 7}, {12, 3}, {7, 7}, {3, 12}, {12, 7}, {12, 12}};
        for (int[] p : boxPips) {
            g.point(p[0], p[1]);                                 // 24..30 pips in a category box
        }
        for (int row = 0; row < 2; row++) {
            for (int c = 0; c < 6; c++) {
                // Six 18-wide boxes per row, 20 apart from x 5 with 2-pixel gaps, in rows at y 58
                // and 82.
                g.point(5 + 20 * c, 58 + 24 * row);              // 31..42 upper and lower boxes
            }
        }
        for (int c = 0; c < 4; c++) {
            g.point(5 + 20 * c, 106);                            // 43..46 colour boxes
        }
        g.point(85, 106);                                        // 47 bonus slot
        for (int c = 0; c < 6; c++) {
            // Each icon sits 3 right and 5 down from its lower box: 63 + 24 = 87 is 82 + 5.
            g.point(8 + 20 * c, 63 + 24);                        // 48..53 lower icons
        }
        for (int c = 0; c < 4; c++) {
            // Colour labels use the same offset from the colour boxes: 111 is 106 + 5.
            g.point(8 + 20 * c, 111);                            // 54..57 colour labels
        }
        g.integer(0);                                            // 58 (unused)
        g.image(new Img(28, 12, false, WHITE, BLACK).box(0, 0, 28, 12, 1, 0)); // 59 selected hold button
        // 60 cursor, drawn 6 pixels above a card row's top or a box's top: its mark, 16 pixels
        // down, sits at the foot of the row's text, or below the pips and labels in the box
        g.image(new Img(5, 20, true, 0, BLACK, YELLOW).box(0, 16, 5, 4, 1, 2));
        // Hold button frames with a black border, filled grey when free and gold when held
        // (palette index i + 2).
        g.grid(frames(20, 10, 2, false, (img, i, x, y) -> img.box(x, y, 20, 10, 1, i + 2), 0, BLACK, GREY, HELD), 1, 2); // 61 hold button
        // 5K is 11 pixels wide and 7 high, so x + 13 and y + 6 place it near the centre of the 38
        // by 18 frame (27 / 2 and 11 / 2 rounded).
        g.grid(frames(38, 18, 3, false, (img, i, x, y) -> img.box(x, y, 38, 18, 1, i + 2).text("5K", x + 13, y + 6, 1, 1),
                0, BLACK, GREY, DARK_GREY, HELD), 1, 3);          // 62 bonus slot
        g.grid(frames(3, 3, 3, false, (img, i, x, y) -> img.fill(x, y, 3, 3, 1), 0, BLACK), 1, 3); // 63 category pips
        // One pip sheet is written three times (objects 64, 71 and 72); each write encodes it in
        // full, so the file holds three separate copies.
        Img pipSprite = frames(4, 4, 3, false, (img, i, x, y) -> img.fill(x, y, 4, 4, 1), 0, BLACK);
        g.grid(pipSprite, 1, 3); // 64 die pips
        g.grid(frames(18, 18, 3, false, (img, i, x, y) -> img.box(x, y, 18, 18, 1, i + 2), 0, BLACK, GREY, DARK_GREY, HELD), 1, 3); // 65 box
        g.grid(die(WHITE), 1, 2);                                // 66 die
        g.grid(labels(BLACK, "3K", "4K", "SS", "LS", "FH", "CH"), 1, 6); // 67 lower icons
        g.grid(labels(BLACK, "CP", "1C", "CF", "CS"), 1, 4);     // 68 colour labels
        g.grid(die(PINK), 1, 2);                                 // 69 second colour die
        g.grid(die(BLUE), 1, 2);                                 // 70 third colour die
        g.grid(pipSprite, 1, 3); // 71 its pips
        g.grid(pipSprite, 1, 3); // 72 its pips
        g.point(85, 33);                                         // 73 card column 2
        g.integer(38).integer(3);                                // 74, 75 score and label x of column 2
        g.image(new Img(40, 30, false, BROWN, BLACK).box(0, 0, 40, 30, 1, 0)); // 76 cup
        // Eight frames laid across, matching the 8 by 1 grid.
        g.grid(smallDice(WHITE), 8, 1);                          // 77 rolling die
        g.grid(smallDice(HELD), 8, 1);                           // 78 landed die
        g.point(16, 20);                                         // 79 {cup y, cup x offset}
        g.point(0, 2);                                           // 80 card title y
        g.point(2, 30);                                          // 81 card background
        g.point(0, 0);                                           // 82 column rect offset
        g.rect(0, 0, 128, 12);                                   // 83 card header
        // Columns at x 1, 43 and 85, 41, 41 and 42 wide, leave one-pixel gaps and end at x 127;
        // each spans 86 rows from y 33 to 118.
        g.rect(1, 33, 41, 86).rect(43, 33, 41, 86).rect(85, 33, 42, 86); // 84..86 card columns
        g.point(64, 121);                                        // 87 total y
        g.point(1, 33).point(43, 33);                            // 88, 89 card columns 0, 1
        g.integer(12).integer(0);                                // 90 row height, 91 upper total label x
        g.integer(40).integer(3).integer(38).integer(3);         // 92..95 score and label x of columns 0, 1
        g.point(41, 12);                                         // 96 cell size
        g.font(new Font(WHITE));                                 // 97 title font
        g.font(new Font(CYAN));                                  // 98 scored font
        g.grid(labels(WHITE, "1s", "2s", "3s", "4s", "5s", "6s"), 1, 6);           // 99 upper labels
        g.grid(labels(WHITE, "3K", "4K", "SS", "LS", "FH", "CH", "5K"), 1, 7);     // 100 lower labels
        g.grid(labels(CYAN, "1s", "2s", "3s", "4s", "5s", "6s"), 1, 6);            // 101 scored upper labels
        g.grid(labels(CYAN, "3K", "4K", "SS", "LS", "FH", "CH", "5K"), 1, 7);      // 102 scored lower labels
        g.grid(labels(CYAN, "CP", "1C", "CF", "CS"), 1, 4);                        // 103 scored colour labels
        // A 124 by 1 opaque white strip.
        g.image(new Img(124, 1, false, WHITE));                                    // 104 card background
        return g;
    }

    /** A 20 by 20 die face: free, then held with a thick yellow border. */
    static Img die(int face) {
        // Frame 0 has a one-pixel black border. Frame 1 draws that border yellow and then a second
        // yellow ring one pixel in, giving a two-pixel border around the face colour.
        return frames(20, 20, 2, false, (img, i, x, y) -> {
            img.box(x, y, 20, 20, i == 0 ? 1 : 3, 2);
            if (i == 1) {
                img.box(x + 1, y + 1, 18, 18, 3, 2);
            }
        }, 0, BLACK, face, YELLOW);
    }

    /** Eight 16 by 16 tumbling dice, faces 1 to 6 and two more. */
    static Img smallDice(int face) {
        // Pip corners for faces 1 to 6 on a 16-pixel die with 4 by 4 pips at 2, 6 or 10.
        int[][][] pips = {{{6, 6}}, {{2, 2}, {10, 10}}, {{2, 2}, {6, 6}, {10, 10}}, {{2, 2}, {10, 2}, {2, 10}, {10, 10}},
            {{2, 2}, {10, 2}, {6, 6}, {2, 10}, {10, 10}}, {{2, 2}, {10, 2}, {2, 6}, {10, 6}, {2, 10}, {10, 10}}};
        return frames(16, 16, 8, true, (img, i, x, y) -> {
            img.box(x, y, 16, 16, 1, 2);
            // i % 6 repeats faces 1 and 2 for frames 6 and 7.
            for (int[] p : pips[i % 6]) {
                img.fill(x + p[0], y + p[1], 4, 4, 1);
            }
        }, 0, BLACK, face);
    }

    // ---------------------------------------------------------------- the loading logo

    /** 71 ring squares, then 7, 10 and 15 rectangles of a die: shadow, face and pips. */
    static byte[] logo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 71; i++) {
            // 71 squares evenly spaced on a circle of radius 46 around (57, −1), so x runs from 11
            // to 103 and y from −47 to 45. Frame i = 0 lands at (103, −1).
            double angle = 2 * Math.PI * i / 71;
            rect(out, 57 + (int) Math.round(46 * Math.cos(angle)), (int) Math.round(46 * Math.sin(angle)) - 1, 3, 3);
        }
        for (int i = 0; i < 7; i++) {
            rect(out, 4 + 6 * i, 55, 6, 4);           // shadow under the die
        }
        for (int i = 0; i < 10; i++) {
            rect(out, 0, 18 + 4 * i, 38, 4);          // the face, in strips
        }
        // Corner and centre pips on the 38-wide face, making a five.
        int[][] pips = {{6, 24}, {26, 24}, {16, 34}, {6, 44}, {26, 44}};
        for (int[] p : pips) {
            for (int j = 0; j < 3; j++) {
                rect(out, p[0], p[1] + 2 * j, 6, 2);  // five pips, three strips each
            }
        }
        // 71 + 7 + 10 + 15 = 103 rectangles of 4 bytes each, 412 bytes with no count or header.
        return out.toByteArray();
    }

    static void rect(ByteArrayOutputStream out, int x, int y, int w, int h) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so a negative y such as −47 is
        // stored as 209 and values above 255 would wrap.
        out.write(x);
        out.write(y);
        out.write(w);
        out.write(h);
    }
}
