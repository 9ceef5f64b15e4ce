/*
 * Writes every resource file the game loads into the folder named by the first argument: the
 * packed archive 1.pak, two language tables with an index, eight track files L0 to L7,
 * solid-colour PNGs and header-only model files. main sets the shared out folder before calling
 * any writer, since each one resolves its file name against it. Images are drawn with Java2D and
 * encoded through ImageIO. Binary tables go through DataOutputStream, so every number is
 * big-endian and every string is modified UTF-8 behind a two-byte length.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Makes the game's placeholder resources: blank art, empty MIDI tunes, placeholder models, the
 * bitmap fonts, the text files and the tracks. Run: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {
    /**
     * Null until main sets it; every writer depends on it.
     */
    static File out;

    /**
     * args[0] is required and an empty argument list throws ArrayIndexOutOfBoundsException;
     * mkdirs' result is ignored, so an existing folder is fine and any failure only shows when the
     * first file is opened.
     */
    public static void main(String[] args) throws Exception {
        out = new File(args[0]);
        out.mkdirs();
        writePak();
        writeTexts();
        for (int t = 0; t < 8; t++) write("L" + t, track(t));
        int[] sky = { 0x9FB8D8, 0x7FA8E0, 0xB0C4D8, 0xE0B080, 0x88B0E8, 0xC8D0E0 };
        // One 64x70 image per sky colour, named bg0_0.png through bg5_0.png.
        for (int b = 0; b < sky.length; b++) write("bg" + b + "_0.png", png(64, 70, sky[b]));
        write("brand0.png", png(160, 80, 0x303050));
        write("demo.png", png(64, 32, 0x505030));
        String[] models = { "Subaru", "Cc4", "Bah", "Cli", "Att", "McB", "Mc", "Evx" };
        // The M3G file identifier alone: the model is a placeholder with no scene in it.
        byte[] m3g = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };
        for (int i = 0; i < models.length; i++) write(models[i] + ".m3g", m3g);
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(out, name));
        f.write(data);
        f.close();
    }

    /**
     * Color(int) ignores the top byte and is opaque, so the whole image is one solid colour with
     * full alpha; png(1, 1, 0) gives one opaque black pixel.
     */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return encode(img);
    }

    /** A strip of equal frames, each a plain square of its own colour. */
    static byte[] strip(int size, int[] colors) throws IOException {
        // A new ARGB image starts fully transparent, and each frame is filled one pixel in from
        // its edges, so every frame keeps a transparent border; with size 16, frame 2 covers x 33
        // to 46 and y 1 to 14.
        BufferedImage img = new BufferedImage(size * colors.length, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < colors.length; i++) {
            g.setColor(new Color(colors[i]));
            g.fillRect(i * size + 1, 1, size - 2, size - 2);
        }
        return encode(img);
    }

    static byte[] encode(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** 1.pak: a count, then id hash, offset and size per entry, then the blobs in table order. */
    static void writePak() throws IOException {
        // Every slot starts as the 1x1 dot, so any slot not set below still holds a valid PNG.
        byte[][] blobs = new byte[68][];
        byte[] dot = png(1, 1, 0);
        byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 };
        for (int i = 0; i < blobs.length; i++) blobs[i] = dot;
        // Font slots: images and metrics for fontResources 0x10000-0x10009 (fonts 2, 1, 0, 3, 4).
        int[] sizes = { 13, 11, 13, 11, 18 };
        // Font f fills slots 2f and 2f + 1, so the five fonts take slots 0 to 9.
        for (int f = 0; f < 5; f++) font(sizes[f], blobs, f * 2);
        int[] sounds = { 11, 12, 13, 14, 16, 22, 23 };
        for (int i = 0; i < sounds.length; i++) blobs[sounds[i]] = midi;
        blobs[26] = png(320, 240, 0x203050);
        blobs[32] = png(40, 40, 0x404040);
        // The chained assignment puts one array in two slots; the pak stores its bytes twice, each
        // copy at its own offset.
        blobs[33] = blobs[34] = png(16, 16, 0x4080C0);
        blobs[35] = blobs[36] = png(16, 16, 0xC08040);
        blobs[37] = png(38, 38, 0x303030);
        blobs[38] = strip(16, new int[] { 0xFFFFFF, 0xC0C0C0, 0x808080, 0xC0C0C0 });
        blobs[47] = png(96, 48, 0x603030);
        blobs[48] = png(8, 21, 0x606060);
        blobs[49] = png(24, 24, 0xFFE060);
        blobs[50] = png(16, 16, 0xFFF0B0);
        // Soft keys: 0 confirm, 1 back, 2 pause, 6 skip; the other frames are unused.
        blobs[51] = strip(14, new int[] { 0x40C040, 0xC04040, 0xE0C040, 0x808080, 0x808080, 0x808080, 0x4080E0, 0x808080, 0x808080 });
        blobs[67] = strip(16, new int[] { 0xE0E0E0, 0xE0C040 });

        DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(out, "1.pak")));
        d.writeShort(blobs.length);
        // Data begins after the 2-byte count and the 12-byte entries: 2 + 12 * 68 = 818, so blob 0
        // starts at 818 and blob 1 at 818 plus the length of blob 0.
        int offset = 2 + 12 * blobs.length;
        for (int i = 0; i < blobs.length; i++) {
            d.writeInt(0);
            d.writeInt(offset);
            d.writeInt(blobs[i].length);
            offset += blobs[i].length;
        }
        // The offsets above are right only because the blobs follow straight after the table, in
        // the same order.
        for (int i = 0; i < blobs.length; i++) d.write(blobs[i]);
        d.close();
    }

    /** A white bitmap font: the glyph strip goes in slot at, its metrics blob in slot at + 1. */
    static void font(int size, byte[][] blobs, int at) throws IOException {
        String chars = "!\"%'()*+,-./0123456789:;<=>?ABCDEFGHIJKLMNOPQRSTUVWXYZ[]_abcdefghijklmnopqrstuvwxyz";
        // If no font of this name is installed, Java substitutes a default face, which changes
        // every width and the height below.
        Font font = new Font("DejaVu Sans", Font.BOLD, size);
        // Metrics come from a throwaway 1x1 image, because the strip's size depends on them.
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        int height = fm.getAscent() + fm.getDescent();
        int width = 0;
        // Glyphs sit side by side with no gap, so the strip is as wide as the sum of their advance
        // widths.
        for (int i = 0; i < chars.length(); i++) width += fm.charWidth(chars.charAt(i));
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Antialiasing is off so the white glyphs have hard edges and no partly transparent
        // pixels.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // writeByte keeps only the low 8 bits, so each of these metrics must stay below 256 to
        // survive.
        d.writeByte(1);
        d.writeByte(fm.charWidth('W'));
        d.writeByte(height);
        d.writeByte(fm.getDescent());
        d.writeByte(chars.length());
        d.writeUTF(chars);
        int x = 0;
        // After the string come one advance-width byte per character, then an x offset and a zero
        // short per character, all in the order of chars.
        for (int i = 0; i < chars.length(); i++) d.writeByte(fm.charWidth(chars.charAt(i)));
        for (int i = 0; i < chars.length(); i++) {
            // Drawing at baseline y = ascent puts each glyph's top at row 0 and keeps descenders
            // inside the height; if '!' were 4 wide and '"' 5, their offsets would be 0, 4 and 9.
            g.drawString(String.valueOf(chars.charAt(i)), x, fm.getAscent());
            d.writeShort(x);
            d.writeShort(0);
            x += fm.charWidth(chars.charAt(i));
        }
        blobs[at] = encode(img);
        blobs[at + 1] = b.toByteArray();
    }

    static String[] texts() {
        String[] t = new String[166];
        // Filling with "" keeps unset slots writable, since writeUTF throws NullPointerException
        // on null.
        java.util.Arrays.fill(t, "");
        t[0] = "1";
        t[1] = "Demo";
        t[2] = "Enable sound?";
        t[42] = "Exit";
        t[71] = "Stage ";
        t[72] = "Stage complete";
        t[73] = "Stage failed";
        t[87] = "Pos ";
        t[92] = "Finished";
        t[93] = "1st";
        t[94] = "2nd";
        t[95] = "3rd";
        t[96] = "4th";
        t[108] = "Loading...";
        t[109] = "Sound on";
        t[110] = "Sound off";
        t[111] = "Press any key";
        t[117] = " km/h";
        String[] menus = { "Resume", "Restart", "Quit race", "Retry", "Next", "Menu", "New track unlocked!" };
        System.arraycopy(menus, 0, t, 118, menus.length);
        t[130] = "Notice text placeholder: shown before the title screen.";
        String[] demo = { "DEMO", "Buy the full game", "Play", "Demo message text", "Demo",
            "Exit", "Buy", "Back", "Demo info: press fire to play.", "Get the full game at:" };
        System.arraycopy(demo, 0, t, 131, demo.length);
        String[] front = { "Career", "Challenges", "Single race", "Car", "Sound", "Reset progress", "Exit",
            "on", "off", "Track", "Checkpoint", "Rival", "Elimination", "Mode", "Race", "Win", "Start",
            "Paused", "Career complete", "Every track is won. Well driven!", "Top speed", "Average speed",
            "Time", "Best lap", "Main menu" };
        // These 25 entries fill slots 141 to 165, the last of the 166, so one more entry would
        // throw ArrayIndexOutOfBoundsException.
        System.arraycopy(front, 0, t, 141, front.length);
        return t;
    }

    static void writeTexts() throws IOException {
        String[] t = texts();
        // The French table reuses this array and changes five entries, so lang.dat must be written
        // before those changes.
        textFile("lang.dat", t);
        t[2] = "Activer le son?";
        t[108] = "Chargement...";
        t[109] = "Son actif";
        t[110] = "Son coupe";
        t[111] = "Appuyez sur une touche";
        textFile("fr.dat", t);
        DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(out, "multi.dat")));
        // After the count come all the language names, then the file names in the same order, so
        // the i-th name goes with the i-th file.
        d.writeInt(2);
        d.writeUTF("English");
        d.writeUTF("Francais");
        d.writeUTF("lang.dat");
        d.writeUTF("fr.dat");
        d.close();
    }

    static void textFile(String name, String[] t) throws IOException {
        DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(out, name)));
        // writeUTF throws UTFDataFormatException for a string of more than 65535 encoded bytes.
        d.writeInt(t.length);
        for (int i = 0; i < t.length; i++) d.writeUTF(t[i]);
        d.close();
    }

    /**
     * A closed loop of 200 cross-sections: a count, then per cross-section the left and then the
     * right edge as x, elevation, y. The loop runs clockwise seen from above, so the left edge is
     * the outer one; its radius and hills differ by track.
     */
    static byte[] track(int id) throws IOException {
        int n = 200;
        double radius = 3600 + 150 * id, wobble = 0.12 + 0.03 * (id % 4), hills = 30 + 40 * (id % 3);
        int lobes = 2 + id % 3;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(n);
        for (int k = 0; k < n; k++) {
            double a = 2 * Math.PI * k / n;
            // The radius swings between radius * (1 - wobble) and radius * (1 + wobble), with
            // lobes bumps per lap.
            double r = radius * (1 + wobble * Math.sin(lobes * a));
            double x = r * Math.sin(a), y = -r * Math.cos(a);
            // The direction points at the next cross-section; for k = 199, a2 is 2π, which lands
            // on cross-section 0, so the direction at the seam also follows the closed loop.
            double a2 = 2 * Math.PI * (k + 1) / n, r2 = radius * (1 + wobble * Math.sin(lobes * a2));
            double fx = r2 * Math.sin(a2) - x, fy = -r2 * Math.cos(a2) - y, len = Math.hypot(fx, fy);
            // The first point of a cross-section, the car code's left, lies at (-fy, fx) from the
            // middle, the side a rising heading turns to; the road is 160 wide.
            double lx = -fy / len * 80, ly = fx / len * 80;
            // Both edges share h, so the road is level from side to side; |h| stays within 1.5 *
            // hills, up to 165 for id 5, and the cast cuts toward zero.
            int h = (int) (hills * Math.sin(3 * a) + hills * 0.5 * Math.sin(7 * a));
            // writeShort keeps only the low 16 bits, but the widest track, id 7, reaches about
            // 5626 + 80, well within range.
            d.writeShort((int) (x + lx)); d.writeShort(h); d.writeShort((int) (y + ly));
            d.writeShort((int) (x - lx)); d.writeShort(h); d.writeShort((int) (y - ly));
        }
        return b.toByteArray();
    }
}
