import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text, number, array and drawing helpers.
 *
 * Data files are UTF-8 text with CRLF line ends. A section runs from a line `NAME:` (or `NAME`) to
 * a line holding its end marker; keys are lines `key=value`; list values are comma-separated.
 */
public final class TextUtil {

    /** The font drawString uses; nothing sets another one. */
    public static final Font font = Font.getDefaultFont();
    /** Height of one text line. */
    public static final short lineHeight = (short) font.getHeight();

    /** Counts drawTextBox calls; it drives the scrolling of boxes with more lines than rows. */
    private static int boxTick;

    // ── 读取资源 ──────────────────────────────────────────────

    /**
     * Reads a jar resource as UTF-8 text, without a leading byte-order mark. A missing resource
     * gives null.
     */
    public static String readText(String path) {
        InputStream in = TextUtil.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            byte[] data = out.toByteArray();
            int start = 0;
            if (data.length >= 3 && data[0] == (byte) 0xEF && data[1] == (byte) 0xBB && data[2] == (byte) 0xBF) {
                start = 3;
            }
            return new String(data, start, data.length - start, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the lines between the start-marker line and the end-marker line, without the line
     * breaks next to the markers. The start line is `start` or `start` followed by ':'; the end
     * line matches `end` ignoring case. Null if the text or either marker is missing.
     */
    public static String extractSection(String text, String start, String end) {
        if (text == null) {
            return null;
        }
        int bodyStart = -1;
        int pos = 0;
        int len = text.length();
        while (pos < len) {
            int eol = text.indexOf('\n', pos);
            if (eol < 0) {
                eol = len;
            }
            String line = text.substring(pos, eol).trim();
            if (bodyStart < 0) {
                if (line.equals(start) || line.equals(start + ":")) {
                    bodyStart = eol + 1;
                }
            } else if (line.equalsIgnoreCase(end)) {
                // pos - 1 is the '\n' ending the last body line.
                int bodyEnd = pos - 1;
                if (bodyEnd > bodyStart && text.charAt(bodyEnd - 1) == '\r') {
                    bodyEnd--;
                }
                return bodyEnd <= bodyStart ? "" : text.substring(bodyStart, bodyEnd);
            }
            pos = eol + 1;
        }
        return null;
    }

    /** Splits text into lines at '\n', dropping a '\r' before it. Empty text has no lines. */
    private static String[] lines(String text) {
        String[] result = new String[0];
        if (text.length() == 0) {
            return result;
        }
        String[] parts = split(text, "\n");
        for (int i = 0; i < parts.length; i++) {
            String line = parts[i];
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            result = append(result, line);
        }
        return result;
    }

    // ── 键值 ──────────────────────────────────────────────────

    /**
     * The value of the first line `key=value` (leading blanks allowed), trimmed. Null when the
     * text or the key is missing.
     */
    public static String getString(String text, String key) {
        if (text == null) {
            return null;
        }
        String[] rows = lines(text);
        for (int i = 0; i < rows.length; i++) {
            String line = rows[i].trim();
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1).trim();
            }
        }
        return null;
    }

    /** The first item of a key's list value as a number; 0 when the key is missing. */
    public static int getInt(String text, String key) {
        String value = getString(text, key);
        if (value == null) {
            return 0;
        }
        int comma = value.indexOf(',');
        return toInt(comma < 0 ? value : value.substring(0, comma));
    }

    public static short getShort(String text, String key) {
        return (short) getInt(text, key);
    }

    public static byte getByte(String text, String key) {
        return (byte) getInt(text, key);
    }

    /** True for the values "true" and "1"; false otherwise or when the key is missing. */
    public static boolean getBoolean(String text, String key) {
        String value = getString(text, key);
        return "true".equals(value) || "1".equals(value);
    }

    public static String[] getStrings(String text, String key) {
        return split(getString(text, key), ",");
    }

    public static short[] getShorts(String text, String key) {
        return parseShorts(getString(text, key), ",");
    }

    public static int[] getInts(String text, String key) {
        return parseInts(getString(text, key), ",");
    }

    public static byte[] getBytes(String text, String key) {
        return parseBytes(getString(text, key), ",");
    }

    /** The key's list, split on sep, inside the section start..end. */
    public static short[] getShorts(String text, String start, String end, String sep, String key) {
        return parseShorts(getString(extractSection(text, start, end), key), sep);
    }

    // ── 表格与列表 ────────────────────────────────────────────

    /**
     * A string table: every non-empty row of the section split on colSep, keeping empty cells.
     * Rows are split on rowSep, or at line breaks when rowSep is null.
     */
    public static String[][] parseTable(String text, String start, String end, String rowSep, String colSep) {
        String body = extractSection(text, start, end);
        if (body == null) {
            return null;
        }
        String[] rows = rowSep == null ? lines(body) : split(body, rowSep);
        String[][] table = new String[0][];
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].trim().length() > 0) {
                table = append(table, split(rows[i], colSep));
            }
        }
        return table;
    }

    /** Every non-empty item of the section's lines, each line split on sep. */
    public static String[] extractList(String text, String start, String end, String sep) {
        String body = extractSection(text, start, end);
        if (body == null) {
            return null;
        }
        String[] rows = lines(body);
        String[] items = new String[0];
        for (int i = 0; i < rows.length; i++) {
            String[] parts = split(rows[i], sep);
            for (int j = 0; j < parts.length; j++) {
                if (parts[j].trim().length() > 0) {
                    items = append(items, parts[j].trim());
                }
            }
        }
        return items;
    }

    /** One row of numbers split on sep per line of the section; an empty line gives a null row. */
    public static short[][] parseShortTable(String text, String start, String end, String sep) {
        String body = extractSection(text, start, end);
        if (body == null) {
            return null;
        }
        String[] rows = lines(body);
        short[][] table = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].trim().length() > 0) {
                table[i] = parseShorts(rows[i], sep);
            }
        }
        return table;
    }

    /** As parseShortTable, with byte rows. */
    public static byte[][] parseByteTable(String text, String start, String end, String sep) {
        String body = extractSection(text, start, end);
        if (body == null) {
            return null;
        }
        String[] rows = lines(body);
        byte[][] table = new byte[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].trim().length() > 0) {
                table[i] = parseBytes(rows[i], sep);
            }
        }
        return table;
    }

    /** Splits s at every sep, keeping empty parts. Null s gives null. */
    public static String[] split(String s, String sep) {
        if (s == null) {
            return null;
        }
        Vector parts = new Vector();
        int pos = 0;
        int next;
        while ((next = s.indexOf(sep, pos)) >= 0) {
            parts.addElement(s.substring(pos, next));
            pos = next + sep.length();
        }
        parts.addElement(s.substring(pos));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static short[] parseShorts(String s, String sep) {
        String[] parts = split(s, sep);
        if (parts == null) {
            return null;
        }
        short[] result = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = toShort(parts[i]);
        }
        return result;
    }

    public static int[] parseInts(String s, String sep) {
        String[] parts = split(s, sep);
        if (parts == null) {
            return null;
        }
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = toInt(parts[i]);
        }
        return result;
    }

    public static byte[] parseBytes(String s, String sep) {
        String[] parts = split(s, sep);
        if (parts == null) {
            return null;
        }
        byte[] result = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = toByte(parts[i]);
        }
        return result;
    }

    /** Each cell parsed with parseShorts; a null sep means ",". */
    public static short[][] parseGrid(String[] cells, String sep) {
        short[][] grid = new short[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            grid[i] = parseShorts(cells[i], sep == null ? "," : sep);
        }
        return grid;
    }

    /** Each cell parsed with parseBytes; a null sep means ",". */
    public static byte[][] parseByteGrid(String[] cells, String sep) {
        byte[][] grid = new byte[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            grid[i] = parseBytes(cells[i], sep == null ? "," : sep);
        }
        return grid;
    }

    /** Each cell split with split; a null sep means ",". */
    public static String[][] splitEach(String[] cells, String sep) {
        String[][] grid = new String[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            grid[i] = split(cells[i], sep == null ? "," : sep);
        }
        return grid;
    }

    /** A decimal number, blanks trimmed; empty text gives 0. */
    public static int toInt(String s) {
        s = s.trim();
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    public static short toShort(String s) {
        return (short) toInt(s);
    }

    public static byte toByte(String s) {
        return (byte) toInt(s);
    }

    /** Replaces every occurrence of find in s with with. */
    public static String replace(String s, String find, String with) {
        StringBuffer result = new StringBuffer();
        int pos = 0;
        int next;
        while ((next = s.indexOf(find, pos)) >= 0) {
            result.append(s.substring(pos, next)).append(with);
            pos = next + find.length();
        }
        return result.append(s.substring(pos)).toString();
    }

    // ── 数组 ──────────────────────────────────────────────────
    // append on a null array gives a one-element array; removeAt gives null when nothing is left.

    public static String[] append(String[] array, String value) {
        int n = array == null ? 0 : array.length;
        String[] result = new String[n + 1];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = value;
        return result;
    }

    public static int[] append(int[] array, int value) {
        int n = array == null ? 0 : array.length;
        int[] result = new int[n + 1];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = value;
        return result;
    }

    public static short[] append(short[] array, int value) {
        int n = array == null ? 0 : array.length;
        short[] result = new short[n + 1];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = (short) value;
        return result;
    }

    public static byte[] append(byte[] array, int value) {
        int n = array == null ? 0 : array.length;
        byte[] result = new byte[n + 1];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = (byte) value;
        return result;
    }

    public static String[][] append(String[][] array, String[] row) {
        int n = array == null ? 0 : array.length;
        String[][] result = new String[n + 1][];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = row;
        return result;
    }

    public static short[][] append(short[][] array, short[] row) {
        int n = array == null ? 0 : array.length;
        short[][] result = new short[n + 1][];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = row;
        return result;
    }

    public static short[] removeAt(short[] array, int index) {
        if (array.length == 1) {
            return null;
        }
        short[] result = new short[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    public static int[] removeAt(int[] array, int index) {
        if (array.length == 1) {
            return null;
        }
        int[] result = new int[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    public static byte[] removeAt(byte[] array, int index) {
        if (array.length == 1) {
            return null;
        }
        byte[] result = new byte[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    public static short[][] removeAt(short[][] array, int index) {
        if (array.length == 1) {
            return null;
        }
        short[][] result = new short[array.length - 1][];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    /** Removes every entry equal to value; null when nothing is left or array is null. */
    public static short[] removeValue(short[] array, int value) {
        short[] result = null;
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i] != value) {
                result = append(result, array[i]);
            }
        }
        return result;
    }

    public static boolean contains(short[] array, int value) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(byte[] array, int value) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(int[] array, int value) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(String[] array, String value) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i].equals(value)) {
                return true;
            }
        }
        return false;
    }

    public static int max(int[] array) {
        int max = array[0];
        for (int i = 1; i < array.length; i++) {
            if (array[i] > max) {
                max = array[i];
            }
        }
        return max;
    }

    /**
     * Sorts the rows in place by column col: largest first for order 0, smallest first otherwise.
     * Rows with equal values keep their order.
     */
    public static void sortRows(short[][] rows, int col, int order) {
        for (int i = 1; i < rows.length; i++) {
            short[] row = rows[i];
            int j = i - 1;
            while (j >= 0 && (order == 0 ? rows[j][col] < row[col] : rows[j][col] > row[col])) {
                rows[j + 1] = rows[j];
                j--;
            }
            rows[j + 1] = row;
        }
    }

    public static String[] ensureStrings(String[] array, String value) {
        return array != null ? array : new String[] { value };
    }

    public static int[] ensureInts(int[] array, int value) {
        return array != null ? array : new int[] { value };
    }

    public static short[] ensureShorts(short[] array, int value) {
        return array != null ? array : new short[] { (short) value };
    }

    // ── 区域与按键 ────────────────────────────────────────────

    /** Whether the rectangles (x1, y1, w1, h1) and (x2, y2, w2, h2) overlap. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Whether the game action's bit (1 << gameAction) is set in the held-key mask. */
    public static boolean isKeyDown(int keyStates, int gameAction) {
        return (keyStates & (1 << gameAction)) != 0;
    }

    // ── 文字 ──────────────────────────────────────────────────

    /** Draws s in outlineColor at the four 1-px offsets, then in textColor at (x, y). */
    public static void drawOutlined(Graphics g, String s, int x, int y, int textColor, int outlineColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }

    /** Breaks s into lines no wider than width, character by character. */
    public static String[] wrapText(String s, int width) {
        String[] result = new String[0];
        int start = 0;
        for (int i = 1; i < s.length(); i++) {
            if (font.substringWidth(s, start, i + 1 - start) > width) {
                result = append(result, s.substring(start, i));
                start = i;
            }
        }
        return append(result, s.substring(start));
    }

    /** Splits s at sep, then wraps each part to width. */
    public static String[] wrapText(String s, String sep, int width) {
        String[] parts = split(s, sep);
        String[] result = new String[0];
        for (int i = 0; i < parts.length; i++) {
            String[] wrapped = wrapText(parts[i], width);
            for (int j = 0; j < wrapped.length; j++) {
                result = append(result, wrapped[j]);
            }
        }
        return result;
    }

    /** Wraps s to the clip width and draws the lines centred in it from y, in the current colour. */
    public static void drawWrapped(Graphics g, String s, int y) {
        String[] rows = wrapText(s, g.getClipWidth());
        for (int i = 0; i < rows.length; i++) {
            g.drawString(rows[i], g.getClipX() + g.getClipWidth() / 2, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws up to rows lines from (x, y), centred in width w or left-aligned. Each line takes its
     * colour from lineColors, or color when that is null. With more lines than rows the box moves
     * on one line every delay calls and starts over after the last line.
     */
    public static void drawTextBox(Graphics g, String[] lines, int x, int y, int w, int delay, int rows, int color,
            int[] lineColors, boolean centred) {
        int first = 0;
        if (lines.length > rows) {
            first = boxTick / delay % (lines.length - rows + 1);
        }
        boxTick++;
        for (int i = 0; i < rows && first + i < lines.length; i++) {
            g.setColor(lineColors != null ? lineColors[first + i] : color);
            if (centred) {
                g.drawString(lines[first + i], x + w / 2, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(lines[first + i], x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // ── 图片 ──────────────────────────────────────────────────

    /** Draws frame number frame of a sheet of fw x fh frames laid out row by row. */
    public static void drawFrame(Graphics g, Image sheet, int fw, int fh, int frame, int x, int y, int anchor, int transform) {
        int cols = sheet.getWidth() / fw;
        g.drawRegion(sheet, frame % cols * fw, frame / cols * fh, fw, fh, transform, x, y, anchor);
    }

    public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int dw, int dh, int anchor) {
        drawNumber(g, value, x, y, digits, dw, dh, 1, 0, anchor);
    }

    /**
     * Draws value with the digit glyphs of a strip where digit d is the region (d * dw, 0, dw, dh),
     * zero-padded to minDigits and gap pixels apart. The anchor applies to the whole number.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int dw, int dh, int minDigits,
            int gap, int anchor) {
        String s = String.valueOf(value);
        while (s.length() < minDigits) {
            s = "0" + s;
        }
        int width = s.length() * (dw + gap) - gap;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= dh;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= dh / 2;
        }
        for (int i = 0; i < s.length(); i++) {
            g.drawRegion(digits, (s.charAt(i) - '0') * dw, 0, dw, dh, 0, x + i * (dw + gap), y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ── 控件 ──────────────────────────────────────────────────

    /**
     * A vertical scroll bar at (x, y), w x h: a track filled in trackColor and outlined in
     * borderColor, and a thumb in thumbColor inset by inset pixels. thumbPct is the thumb's share
     * of the track and posPct its position, both in percent.
     */
    public static void drawScrollBar(Graphics g, int x, int y, int w, int h, int trackColor, int thumbColor,
            int borderColor, int thumbPct, int posPct, int inset) {
        g.setColor(trackColor);
        g.fillRoundRect(x, y, w, h, 4, 4);
        g.setColor(borderColor);
        g.drawRoundRect(x, y, w, h, 4, 4);
        int room = h - 2 * inset;
        int thumbH = room * thumbPct / 100;
        int thumbY = y + inset + (room - thumbH) * posPct / 100;
        g.setColor(thumbColor);
        g.fillRoundRect(x + inset, thumbY, w - 2 * inset, thumbH, 4, 4);
        g.drawRoundRect(x + inset, thumbY, w - 2 * inset, thumbH, 4, 4);
    }

    /** The scroll bar 5 px wide, for panels that keep it in their last 5 px. */
    public static void drawScrollBar(Graphics g, int x, int y, int h, int trackColor, int thumbColor, int borderColor,
            int thumbPct, int posPct, int inset) {
        drawScrollBar(g, x, y, 5, h, trackColor, thumbColor, borderColor, thumbPct, posPct, inset);
    }

    /**
     * A red frame from (x, y) around a w x h entry placed 3 px right and below; bold draws it
     * 2 px thick.
     */
    public static void drawSelection(Graphics g, int x, int y, int w, int h, boolean bold) {
        g.setColor(0xFF0000);
        g.drawRect(x, y, w + 5, h + 5);
        if (bold) {
            g.drawRect(x + 1, y + 1, w + 3, h + 3);
        }
    }

    /** Fills the clip area with the menu background colour. */
    public static void fillBackground(Graphics g) {
        g.setColor(0xDCD17F);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }
}
