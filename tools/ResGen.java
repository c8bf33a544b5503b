import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources (src/main/resources) from the readable sources in src/res:
 * strings/*.txt and levels/strings-*.txt (one string a line), seq.txt (menu scenes and tables),
 * levels/*.txt (ASCII maps and level properties). Fonts are drawn from a font the JDK has;
 * images are flat-coloured placeholders; sounds are silent. Run: java -Djava.awt.headless=true tools/ResGen.java
 */
public class ResGen {
    static final Path RES = Paths.get("src/res");
    static final Path OUT = Paths.get("src/main/resources");
    static final String[] LANGS = {"en", "fr", "it", "de", "es"};
    static final int FONT_SHEET_WIDTH = 256;

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        String charset = charset();
        Map<Integer, byte[]> images = new TreeMap<>();
        for (String lang : LANGS) {
            writeStrings(lang, charset);
        }
        images.put(5, font(new Font("SansSerif", Font.PLAIN, 10), charset, Color.WHITE, 0, "test.font"));
        images.put(12, font(new Font("SansSerif", Font.BOLD, 20), "0123456789:", new Color(255, 204, 0), 2, "time.font"));
        placeholders(images);
        List<byte[]> img = new ArrayList<>();
        for (int i = 0; i < 24; ++i) {
            img.add(images.getOrDefault(i, new byte[0]));
        }
        container("img.bin", img);
        Map<Integer, byte[]> seq = table(RES.resolve("seq.txt"));
        Map<Integer, byte[]> maps = new TreeMap<>();
        levels(seq, maps);
        container("seq.bin", list(seq, 44));
        container("levels.bin", list(maps, 34));
        animations();
        for (String name : new String[] {"intro", "menu", "beep1", "beep2", "explosion", "alert"}) {
            Files.write(OUT.resolve(name + ".wav"), silentWave());
        }
    }

    // ---------- strings and fonts ----------

    // Every printable Latin-1 character: all that the five languages and the name entry use.
    static String charset() {
        StringBuilder s = new StringBuilder();
        for (char c = 33; c < 256; ++c) {
            if (c < 127 || c > 160 && c != 173) {
                s.append(c);
            }
        }
        return s.toString();
    }

    static void writeStrings(String lang, String charset) throws IOException {
        TreeMap<Integer, String> strings = new TreeMap<>();
        readStrings(RES.resolve("strings/" + lang + ".txt"), strings);
        Path levels = RES.resolve("levels/strings-" + lang + ".txt");
        if (Files.exists(levels)) {
            readStrings(levels, strings);
        }
        strings.put(149, charset);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int count = strings.lastKey() + 1;
        out.writeShort(count);
        for (int i = 0; i < count; ++i) {
            String s = strings.getOrDefault(i, "");
            for (char c : s.toCharArray()) {
                if (c > 31 && c != ' ' && charset.indexOf(c) < 0) {
                    throw new IllegalStateException(lang + " string " + i + " has a character outside the font: " + c);
                }
            }
            out.writeUTF(s);
        }
        Files.write(OUT.resolve(lang + ".dat"), bytes.toByteArray());
    }

    static void readStrings(Path file, Map<Integer, String> strings) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String text = space < 0 ? "" : line.substring(space + 1);
            text = text.replace("\\n", "\n").replaceAll("\\{(\\d)\\}", "\u0001$1");
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < text.length(); ++i) {
                char c = text.charAt(i);
                s.append(c);
                if (c == 1) {
                    s.append((char) (text.charAt(++i) - '0'));
                }
            }
            strings.put(Integer.parseInt(space < 0 ? line : line.substring(0, space)), s.toString());
        }
    }

    // Draws the glyphs, each cut to its own pixels, in a sheet (rows of FONT_SHEET_WIDTH)
    // and writes the metrics file BitmapFont reads.
    static byte[] font(Font font, String chars, Color color, int spacing, String metricsName) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int lineHeight = fm.getAscent() + fm.getDescent();
        BufferedImage[] glyphs = new BufferedImage[chars.length()];
        int[] x = new int[chars.length()];
        int pos = 0;
        for (int i = 0; i < chars.length(); ++i) {
            BufferedImage cell = new BufferedImage(fm.charWidth(chars.charAt(i)) + 4, lineHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = cell.createGraphics();
            g.setFont(font);
            g.setColor(color);
            g.drawString(String.valueOf(chars.charAt(i)), 2, fm.getAscent());
            int left = cell.getWidth();
            int right = -1;
            for (int px = 0; px < cell.getWidth(); ++px) {
                for (int py = 0; py < lineHeight; ++py) {
                    if ((cell.getRGB(px, py) >>> 24) != 0) {
                        left = Math.min(left, px);
                        right = Math.max(right, px);
                    }
                }
            }
            glyphs[i] = right < 0 ? new BufferedImage(1, lineHeight, BufferedImage.TYPE_INT_ARGB) : cell.getSubimage(left, 0, right - left + 1, lineHeight);
            if (pos % FONT_SHEET_WIDTH + glyphs[i].getWidth() > FONT_SHEET_WIDTH) {
                pos += FONT_SHEET_WIDTH - pos % FONT_SHEET_WIDTH;
            }
            x[i] = pos;
            pos += glyphs[i].getWidth();
        }
        BufferedImage sheet = new BufferedImage(FONT_SHEET_WIDTH, (pos / FONT_SHEET_WIDTH + 1) * lineHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(chars.length());
        out.writeByte(lineHeight);
        out.writeByte(fm.charWidth(' '));
        out.writeByte(spacing);
        for (int i = 0; i < chars.length(); ++i) {
            g.drawImage(glyphs[i], x[i] % FONT_SHEET_WIDTH, x[i] / FONT_SHEET_WIDTH * lineHeight, null);
            out.writeByte(glyphs[i].getWidth());
            out.writeShort(x[i]);
        }
        Files.write(OUT.resolve(metricsName), bytes.toByteArray());
        return png(sheet);
    }

    // ---------- placeholder images ----------

    static void placeholders(Map<Integer, byte[]> images) throws IOException {
        Font label = new Font("SansSerif", Font.BOLD, 12);
        // intro pieces 0-4: skyline, agent, helicopter, title plate, tower
        images.put(0, png(block(132, 50, new Color(20, 30, 70), null, null)));
        images.put(1, png(block(24, 48, new Color(10, 10, 10), new Color(200, 200, 200), null)));
        images.put(2, png(block(40, 14, new Color(60, 60, 60), null, null)));
        images.put(3, png(block(64, 28, new Color(180, 0, 0), Color.WHITE, "24 II", label)));
        images.put(4, png(block(30, 70, new Color(40, 50, 90), new Color(230, 200, 80), null)));
        images.put(6, png(block(100, 40, new Color(200, 0, 0), Color.WHITE, "I-PLAY", label)));
        images.put(13, png(block(100, 16, new Color(60, 60, 60), Color.WHITE, "presents", new Font("SansSerif", Font.PLAIN, 10))));
        images.put(7, png(block(120, 100, new Color(30, 60, 120), Color.WHITE, "24 II", new Font("SansSerif", Font.BOLD, 24))));
        images.put(10, png(arrow(false)));
        images.put(11, png(arrow(true)));
        images.put(14, png(block(7, 7, new Color(220, 0, 0), null, null)));
        images.put(17, png(scopeCorner(32)));
        images.put(18, png(icons()));
        images.put(8, png(sprites()));
        images.put(9, png(tiles()));
        images.put(19, png(block(12, 30, new Color(200, 170, 60), new Color(90, 70, 20), null)));
        images.put(20, png(block(112, 40, new Color(120, 120, 130), new Color(60, 60, 70), null)));
        images.put(23, png(digits()));
    }

    static BufferedImage block(int w, int h, Color fill, Color edge, String text, Font... font) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        if (edge != null) {
            g.setColor(edge);
            g.drawRect(0, 0, w - 1, h - 1);
        }
        if (text != null) {
            g.setFont(font[0]);
            g.setColor(Color.WHITE);
            FontMetrics fm = g.getFontMetrics();
            g.drawString(text, (w - fm.stringWidth(text)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
        }
        return image;
    }

    static BufferedImage arrow(boolean up) {
        BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(255, 204, 0));
        for (int row = 0; row < 4; ++row) {
            int y = up ? 4 - row : row;
            g.fillRect(row, y, 7 - 2 * row, 1);
        }
        return image;
    }

    static BufferedImage scopeCorner(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, size, size);
        g.setComposite(java.awt.AlphaComposite.Clear);
        g.fillOval(0, 0, size, size);
        return image;
    }

    // Item icons stacked vertically: 0 medkit, 1 keycard, 3 key, 5 scope, 6 gun, 7 bomb, 8 hands, 9 "use".
    static BufferedImage icons() {
        Color[] colors = {new Color(220, 0, 0), new Color(240, 220, 0), Color.GRAY, new Color(255, 160, 0), Color.GRAY,
            new Color(0, 200, 220), new Color(160, 160, 160), new Color(60, 60, 255), new Color(230, 180, 140), Color.WHITE};
        String letters = "MC K SGBH!";
        BufferedImage image = new BufferedImage(10, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setFont(new Font("SansSerif", Font.BOLD, 9));
        for (int i = 0; i < 10; ++i) {
            g.setColor(colors[i]);
            g.fillRect(1, i * 10 + 1, 8, 8);
            g.setColor(Color.BLACK);
            g.drawString(letters.substring(i, i + 1), 2, i * 10 + 9);
        }
        return image;
    }

    static BufferedImage tiles() {
        BufferedImage image = new BufferedImage(128, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int v = 1; v < 16; ++v) {
            int x = (v & 7) * 16;
            int y = (v >> 3) * 16;
            boolean wall = v > 5;
            g.setColor(wall ? new Color(110, 80, 50) : new Color(70, 75, 80));
            g.fillRect(x, y, 16, 16);
            g.setColor(wall ? new Color(150, 115, 75) : new Color(85, 90, 95));
            g.drawRect(x, y, 15, 15);
        }
        return image;
    }

    static BufferedImage digits() {
        BufferedImage image = new BufferedImage(10, 120, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setFont(new Font("SansSerif", Font.BOLD, 12));
        g.setColor(Color.WHITE);
        for (int i = 0; i < 10; ++i) {
            g.drawString(String.valueOf(i), 1, i * 12 + 11);
        }
        return image;
    }

    // ---------- sprites and animations ----------

    // Frames are 16x16 cells of image 8; a row of 12 cells a kind of figure.
    static final Color HERO = new Color(40, 120, 255);
    static final Color GUARD = new Color(220, 40, 40);
    static final Color SHOOTER = new Color(255, 140, 0);
    static final Color IDLE = new Color(200, 200, 200);
    static final Color FALLEN = new Color(120, 120, 120);
    static final Color CARRIED = new Color(150, 210, 150);
    static final Color GRAB = new Color(255, 255, 255);

    static BufferedImage sprites() {
        BufferedImage image = new BufferedImage(192, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Color[] rows = {HERO, GUARD, SHOOTER, HERO, CARRIED};
        for (int row = 0; row < rows.length; ++row) {
            for (int cell = 0; cell < 12; ++cell) {
                figure(g, cell * 16, row * 16, rows[row], cell / 3, cell % 3);
            }
        }
        // row 5: idle, dying (3), fallen, grab (3)
        figure(g, 0, 80, IDLE, 2, 0);
        for (int i = 0; i < 3; ++i) {
            g.setColor(FALLEN);
            g.fillRect(16 + i * 16 + 2, 80 + 4 + i * 3, 12, 12 - i * 3);
            figure(g, 112 + i * 16, 80, GRAB, 2, i);
        }
        g.setColor(FALLEN);
        g.fillRect(66, 90, 12, 5);
        return image;
    }

    // A figure facing dir (0 up, 1 left, 2 down, 3 right), step = walking phase.
    static void figure(Graphics2D g, int x, int y, Color color, int dir, int step) {
        g.setColor(color);
        g.fillOval(x + 5, y + 1, 6, 6);
        g.fillRect(x + 4, y + 7, 8, 6);
        g.fillRect(x + 4 + (step == 1 ? 1 : 0), y + 13, 3, 3);
        g.fillRect(x + 9 - (step == 2 ? 1 : 0), y + 13, 3, 3);
        g.setColor(Color.BLACK);
        int[][] eye = {{7, 1}, {5, 3}, {7, 5}, {10, 3}};
        g.fillRect(x + eye[dir][0], y + eye[dir][1], 2, 2);
    }

    static int cell(int row, int column) {
        return (row * 12 + column) * 4;
    }

    static void animations() throws IOException {
        short[] frames = new short[6 * 12 * 4];
        for (int row = 0; row < 6; ++row) {
            for (int column = 0; column < 12; ++column) {
                int at = cell(row, column);
                frames[at] = (short) (column * 16);
                frames[at + 1] = (short) (row * 16);
                frames[at + 2] = 16;
                frames[at + 3] = 16;
            }
        }
        short[] anims = new short[212];
        for (int dir = 0; dir < 4; ++dir) {
            anim(anims, dir * 9, 2, cell(0, dir * 3), cell(0, dir * 3 + 1), cell(0, dir * 3 + 2));           // hero walking / chasing
            anim(anims, 36 + dir * 9, 1, cell(2, dir * 3), cell(2, dir * 3 + 1), cell(2, dir * 3 + 2));      // firing
            anim(anims, 91 + dir * 9, 2, cell(1, dir * 3), cell(1, dir * 3 + 1), cell(1, dir * 3 + 2));      // guards walking
            anim(anims, 127 + dir * 5, 4, cell(3, dir * 3));                                                 // hero holding a body
            anim(anims, 147 + dir * 9, 2, cell(3, dir * 3), cell(3, dir * 3 + 1), cell(3, dir * 3 + 2));     // hero dragging
            anim(anims, 183 + dir * 5, 4, cell(4, dir * 3));                                                 // body dragged
        }
        anim(anims, 72, 4, cell(5, 0));                               // standing
        anim(anims, 77, 2, cell(5, 1), cell(5, 2), cell(5, 3));       // falling
        anim(anims, 86, 4, cell(5, 4));                               // down
        anim(anims, 203, 1, cell(5, 7), cell(5, 8), cell(5, 9));      // grabbing
        container("anim.bin", java.util.Arrays.asList(shorts(frames), shorts(anims)));
    }

    static void anim(short[] anims, int id, int delay, int... frameIds) {
        anims[id] = (short) frameIds.length;
        anims[id + 1] = (short) delay;
        for (int i = 0; i < frameIds.length; ++i) {
            anims[id + 3 + 2 * i] = (short) frameIds[i];
            anims[id + 4 + 2 * i] = (short) ((127 << 8 | 127) - 32767);
        }
    }

    // ---------- tables and levels ----------

    // seq.txt: "entry N shorts" or "entry N ints", then the numbers; '#' starts a comment.
    static Map<Integer, byte[]> table(Path file) throws IOException {
        Map<Integer, byte[]> entries = new TreeMap<>();
        int id = -1;
        boolean ints = false;
        List<Integer> values = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            if (words[0].equals("entry")) {
                if (id >= 0) {
                    entries.put(id, ints ? intBytes(values) : shorts(values));
                }
                id = Integer.parseInt(words[1]);
                ints = words[2].equals("ints");
                values = new ArrayList<>();
                continue;
            }
            for (String word : words) {
                values.add(Integer.parseInt(word));
            }
        }
        entries.put(id, ints ? intBytes(values) : shorts(values));
        return entries;
    }

    static void levels(Map<Integer, byte[]> seq, Map<Integer, byte[]> maps) throws IOException {
        File[] files = RES.resolve("levels").toFile().listFiles((dir, name) -> name.startsWith("level-") || name.equals("training.txt") || name.equals("ending.txt"));
        java.util.Arrays.sort(files);
        for (File file : files) {
            Level level = new Level(file.toPath());
            if (file.getName().equals("ending.txt")) {
                seq.put(42, shorts(level.briefing()));
                continue;
            }
            seq.put(level.props, shorts(level.properties()));
            byte[] floor = level.map(level.floor, true);
            if (maps.containsKey(level.floorEntry) && !java.util.Arrays.equals(maps.get(level.floorEntry), floor)) {
                throw new IllegalStateException(file + ": floor " + level.floorEntry + " differs from another level's");
            }
            maps.put(level.floorEntry, floor);
            maps.put(level.objectEntry, level.map(level.objects, false));
        }
    }

    static class Level {
        int floorEntry;
        int objectEntry;
        int props;
        List<Integer> pages = new ArrayList<>();
        List<Integer> rest = new ArrayList<>();
        List<int[]> objectives = new ArrayList<>();
        List<int[]> triggers = new ArrayList<>();
        List<int[]> items = new ArrayList<>();
        Map<Character, Integer> legend = new TreeMap<>();
        Map<Character, Integer> floorLegend = new TreeMap<>();
        List<String> floor = new ArrayList<>();
        List<String> objects = new ArrayList<>();
        Path file;

        Level(Path file) throws IOException {
            this.file = file;
            floorLegend.put('#', 8);
            floorLegend.put('.', 1);
            floorLegend.put(' ', 0);
            legend.put('.', -152);
            legend.put(' ', -152);
            List<String> grid = null;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (grid != null && !line.trim().isEmpty()) {
                    if (line.trim().equals("objectmap")) {
                        grid = objects;
                    } else {
                        grid.add(line);
                    }
                    continue;
                }
                String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
                switch (w[0]) {
                    case "floor": floorEntry = Integer.parseInt(w[1]); break;
                    case "objects": objectEntry = Integer.parseInt(w[1]); break;
                    case "props": props = Integer.parseInt(w[1]); break;
                    case "briefing": pages.add(Integer.parseInt(w[1])); pages.add(Integer.parseInt(w[2])); break;
                    case "par": case "hour": rest.add(Integer.parseInt(w[1])); break;
                    case "objective": objectives.add(ints(w, 4)); break;
                    case "trigger": triggers.add(new int[] {Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), 0}); break;
                    case "item": items.add(ints(w, 2)); break;
                    case "legend": legend.put(line.trim().charAt(7), last(line)); break;
                    case "floorlegend": floorLegend.put(line.trim().charAt(12), last(line)); break;
                    case "floormap": grid = floor; break;
                    case "objectmap": grid = objects; break;
                    default: break;
                }
            }
        }

        static int last(String line) {
            String[] w = line.trim().split("\\s+");
            return Integer.parseInt(w[w.length - 1]);
        }

        static int[] ints(String[] w, int n) {
            int[] v = new int[n];
            for (int i = 0; i < n; ++i) {
                v[i] = Integer.parseInt(w[i + 1]);
            }
            return v;
        }

        List<Integer> briefing() {
            List<Integer> v = new ArrayList<>();
            v.add(pages.size() / 2);
            v.addAll(pages);
            return v;
        }

        List<Integer> properties() {
            List<Integer> v = briefing();
            v.addAll(rest);
            for (List<int[]> group : java.util.Arrays.asList(objectives, triggers, items)) {
                v.add(group.size());
                for (int[] row : group) {
                    for (int x : row) {
                        v.add(x);
                    }
                }
            }
            return v;
        }

        byte[] map(List<String> rows, boolean isFloor) {
            int columns = floor.get(0).length();
            byte[] table = new byte[2 + columns * rows.size()];
            table[0] = (byte) columns;
            table[1] = (byte) rows.size();
            for (int r = 0; r < rows.size(); ++r) {
                String row = rows.get(r);
                if (row.length() != columns) {
                    throw new IllegalStateException(file + ": row " + r + " is not " + columns + " wide");
                }
                for (int c = 0; c < columns; ++c) {
                    Integer value = (isFloor ? floorLegend : legend).get(row.charAt(c));
                    if (value == null) {
                        throw new IllegalStateException(file + ": no legend for '" + row.charAt(c) + "'");
                    }
                    table[2 + r * columns + c] = (byte) (isFloor ? value : 152 + value);
                }
            }
            return table;
        }
    }

    // ---------- containers and encodings ----------

    static List<byte[]> list(Map<Integer, byte[]> entries, int count) {
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            list.add(entries.getOrDefault(i, new byte[0]));
        }
        return list;
    }

    // Count, a table of offsets (from the end of each offset to its block), then length-prefixed blocks.
    static void container(String name, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(entries.size());
        int block = 4 + 4 * entries.size();
        for (int i = 0; i < entries.size(); ++i) {
            out.writeInt(block - (4 + 4 * (i + 1)));
            block += 4 + entries.get(i).length;
        }
        for (byte[] entry : entries) {
            out.writeInt(entry.length);
            out.write(entry);
        }
        Files.write(OUT.resolve(name), bytes.toByteArray());
    }

    static byte[] shorts(List<Integer> values) {
        short[] v = new short[values.size()];
        for (int i = 0; i < v.length; ++i) {
            v[i] = (short) (int) values.get(i);
        }
        return shorts(v);
    }

    static byte[] shorts(short[] values) {
        byte[] b = new byte[values.length * 2];
        for (int i = 0; i < values.length; ++i) {
            b[2 * i] = (byte) values[i];
            b[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return b;
    }

    static byte[] intBytes(List<Integer> values) {
        byte[] b = new byte[values.size() * 4];
        for (int i = 0; i < values.size(); ++i) {
            for (int k = 0; k < 4; ++k) {
                b[4 * i + k] = (byte) (values.get(i) >> (8 * k));
            }
        }
        return b;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // 0.1 s of silence, 8 kHz 8-bit mono PCM.
    static byte[] silentWave() throws IOException {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; ++i) {
            out.writeByte(128);
        }
        return bytes.toByteArray();
    }
}
