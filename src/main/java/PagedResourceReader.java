/*
 * Reads numbered byte entries from a paged resource on the classpath, and holds font metrics and
 * static game tables. All state is static, so only one resource and one stream are open at a time.
 * open() reads the main resource's little-endian header: entry count, page count, then each page's
 * first entry index. It then loads page 0's offset table. locate() finds the page that holds an
 * entry, switching stream and offset table when the page changes, then seeks to the entry and
 * returns its length; readBytes() reads it. streamPos counts the bytes consumed, so skipTo can
 * move forward by reading and backward by reopening.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PagedResourceReader {
    private static String resourceName;
    private static InputStream stream;
    private static int streamPos;
    private static short entryCount;
    private static int[] offsets;
    private static short pageCount;
    private static short[] pageStarts;
    private static int currentPage;
    private static byte[] skipBuffer;

    /**
     * Standard MIDP font constants: proportional face, plain style, small size.
     */
    public static Font font = Font.getFont(64, 0, 8);
    public static short lineHeight = (short)font.getHeight();
    /**
     * Width of one wide glyph plus a pixel of spacing.
     */
    public static short cjkCharWidth = (short)(font.stringWidth("\u662f") + 1);
    public static short questionMarkWidth;
    public static short digitWidth = (short)font.stringWidth("9");

    // Header: index end, page count, then the first entry index of each page.
    public static void open(String resource) throws Exception {
        // Opening the name already open returns at once, keeping the current page and stream
        // position.
        if (resourceName != null && resource
                .compareTo(resourceName) == 0) {
            return;
        }
        else {
            if (stream != null) {
                close();
            }
            resourceName = resource;
            // Looked up through the String class, so a name such as "/3" resolves as an absolute
            // classpath path.
            stream = resourceName.getClass().getResourceAsStream(resourceName);
            entryCount = (short)readShort();
            pageCount = (short)readShort();
            pageStarts = new short[pageCount];
            int i = 0;
            for (; i < pageCount; i++) {
                pageStarts[i] = (short)readShort();
            }
            currentPage = 0;
            // In the main resource, page 0's offset table follows the header directly.
            readPageIndex();
        }
    }

    private static void readPageIndex() throws Exception {
        // Entry count of the current page: the next page's first index, or entryCount for the last
        // page, minus this page's first index.
        int i = (currentPage == pageCount - 1? entryCount: pageStarts[currentPage + 1]) - pageStarts[currentPage];
        // A page with n entries stores n+1 offsets, so the last entry's end is known. Example:
        // pageStarts {0, 40} with entryCount 70 gives 41 offsets for page 0 and 31 for page 1.
        offsets = new int[i + 1];
        i = 0;
        for (; i < offsets.length; i++) {
            offsets[i] = readInt();
        }
    }

    public static void close() throws Exception {
        if (stream != null) {
            stream.close();
            stream = null;
        }
        // The next stream is read from its first byte, so the position count restarts at 0.
        streamPos = 0;
        System.gc();
    }

    // Positions the stream at the given entry and returns its length; pages after the first live in "<name>.<page>".
    public static int locate(int entryIndex) throws Exception {
        int page;
        // Scans down from the last page to the first whose start is not above the entry. With {0,
        // 40}, entry 45 maps to page 1 and entry 12 to page 0.
        for (page = pageCount - 1; page >= 0 && pageStarts[page] > entryIndex; page--);
        if (currentPage != page) {
            currentPage = page;
            close();
            // Reopening the main resource means reading past the header to reach page 0's offset
            // table; other page files start with their own table.
            if (currentPage == 0) {
                stream = resourceName.getClass().getResourceAsStream(resourceName);
                readShort();
                readShort();
                int j = 0;
                for (; j < pageCount; j++) {
                    readShort();
                }
            }
            else {
                stream = resourceName.getClass().getResourceAsStream(resourceName + "." + currentPage);
            }
            readPageIndex();
        }
        else if (stream == null) {
            stream = currentPage == 0? resourceName.getClass().getResourceAsStream(resourceName): resourceName
                    .getClass().getResourceAsStream(resourceName + "." + currentPage);
        }
        // Offsets are indexed within the page, and they are byte positions from the start of that
        // page's stream.
        entryIndex -= pageStarts[currentPage];
        // Each entry starts with one byte that is not counted. Example: offsets 10 and 25 give 25
        // - 10 - 1 = 14 bytes after the byte at 10.
        int len = offsets[entryIndex + 1] - offsets[entryIndex] - 1;
        skipTo(offsets[entryIndex]);
        // Consumes that leading byte so the stream rests on the entry's data.
        readByte();
        return len;
    }

    public static byte[] readBytes(int entryIndex) throws Exception {
        int len = locate(entryIndex);
        // Equal consecutive offsets give -1, which is returned as null.
        if (len < 0) {
            return null;
        }
        else {
            byte[] bytes = new byte[len];
            readFully(bytes, 0, bytes.length);
            return bytes;
        }
    }

    // Seeking backwards reopens the current page and skips from its start.
    private static void skipTo(int pos) throws Exception {
        if (streamPos == pos) {
            return;
        }
        int len;
        // A backward target reopens the stream; close() has reset streamPos to 0, so the whole
        // target distance is skipped.
        if (streamPos > pos) {
            close();
            stream = currentPage == 0? resourceName.getClass().getResourceAsStream(resourceName): resourceName
                    .getClass().getResourceAsStream(resourceName + "." + currentPage);
            len = pos;
        }
        else {
            len = pos - streamPos;
        }
        skipBytes(len);
    }

    /**
     * Skips by reading into a shared 256-byte scratch buffer. Example: 600 bytes means two full
     * reads, then one read of 88.
     */
    private static void skipBytes(int amount) throws Exception {
        if (amount == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; amount > 256; amount -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (amount > 0) {
            readFully(skipBuffer, 0, amount);
        }
    }

    private static int readByte() throws Exception {
        int i = stream.read();
        // At end of stream read() returns -1 and the position is not advanced.
        if (i >= 0) {
            streamPos = streamPos + 1;
        }
        return i;
    }

    public static int readShort() throws Exception {
        // Java evaluates operands left to right, so the first byte is the low one: bytes 0x34,
        // 0x12 give 0x1234.
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    public static int readInt() throws Exception {
        // Same little-endian order over four bytes; a top byte of 0x80 or more yields a negative
        // int.
        return readByte() & 255 | (readByte() & 255) << 8 | (readByte() & 255) << 16 | (readByte() & 255) << 24;
    }

    /**
     * Repeats reads until len bytes are filled, then advances streamPos by len.
     */
    private static int readFully(byte[] bytes, int off, int len) throws Exception {
        int done = 0;
        int n = 0;
        for (; done < len; done = done + n) {
            n = stream.read(bytes, off + done, len - done);
        }
        streamPos = streamPos + len;
        return len;
    }

    /**
     * Fills the 176 by 204 area with black after resetting the clip to cover it.
     */
    public static void clearScreen(Graphics g) {
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
    }

    /**
     * The tables below are assigned once in the static block. final fixes the array references but
     * not their contents.
     */
    public final static String[] levelPackPaths;
    public final static String[] topLayerPackPaths;
    public final static byte[] tilesetSpriteIds;
    public final static int[] kindSpriteIds;
    public final static int[] worldTypes;
    public final static int[] worldDialogLines;
    public final static int[] levelGroupStarts;
    public final static byte[] verticalReach;
    public final static short[] weaponDamage;
    public final static String[] areaNames;

    static {
        // Set here because field initializers run in textual order, so font already exists when
        // this block runs.
        questionMarkWidth = (short)font.stringWidth("?");
        font.stringWidth(" ");
        levelPackPaths = new String[]
                {
                        "/3","/4","/5","/6","/7","/8","/9","/10",
                };
        // Holds the same entries as levelPackPaths.
        topLayerPackPaths = new String[]
                {
                        "/3","/4","/5","/6","/7","/8","/9","/10",
                };
        tilesetSpriteIds = new byte[]
                {
                        0,1,0,1,4,5,4,5, 8,9,8,9,12,13,12,13,
                };
        kindSpriteIds = new int[]
                {
                        0,-1,2,3,4,2,5,-1,7,-1,9,-1,-1,12,13,-1,-1,-1,-1,-1,-1,-1,23,-1,-1,-1,
                        -1,-1,-1,-1,-1,-1,-1,-1,-1,32,-1,-1,33,-1,37,38,39,40,-1,42,43,44,-1,
                };
        worldTypes = new int[]
                {
                        4,4,4,4, 4,4,4,4,
                };
        worldDialogLines = new int[]
                {
                        0,0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,11,11,12,12,13,13,14,
                        14,15,15,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
                };
        levelGroupStarts = new int[]
                {
                        0,1,2,3,13,
                };
        verticalReach = new byte[]
                {
                        96,
                };
        weaponDamage = new short[]
                {
                        70,50,100,
                };
        areaNames = new String[]
                {
                        "\u98d8\u6e3a\u5c71\u811a","\u7136\u4ead\u6751","\u98d8\u6e3a\u540e\u5c71",
                        "\u5fa1\u4ed9\u6d1e","\u4e09\u9014\u6cb3","\u79e6\u738b\u5730\u5bab","\u79e6\u738b\u5c38\u5730",
                        "\u8f6e\u56de\u6bbf","\u79e6\u738b\u51a2",
                };
    }
}
