package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceUtil {

    public static int[] crcTable;

    private static long readUnsigned(byte[] data, int offset, int length) {
        int step = 1;
        if (length < 0) {
            offset += length - 1;
            step = -1;
            length = -length;
        }
        long value = 0;
        do {
            value = (value << 8) | (data[offset] & 0xFF);
            offset += step;
            length--;
        } while (length > 0);
        return value;
    }

    private static void writeUnsigned(byte[] data, int offset, int length, long value) {
        int step = 1;
        if (length > 0) {
            offset += length - 1;
            step = -1;
        } else {
            length = -length;
        }
        do {
            data[offset] = (byte) (value & 0xFF);
            offset += step;
            value >>>= 8;
            length--;
        } while (length > 0);
    }

    public static Image loadImage(String filename) {
        Image image = null;
        try {
            if (filename.indexOf('.') < 0) {
                filename = new StringBuffer().append(filename).append(".png").toString();
            }
            StringBuffer path = new StringBuffer().append("/");
            String suffix = "_01";
            image = Image.createImage(path.append(filename).append(suffix).toString());
        } catch (Exception e) {
        }
        return image;
    }

    // Recomputes the CRC-32 of a PNG chunk and writes it into the chunk's trailing 4 bytes.
    private static void updateChecksum(byte[] data, int start, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                long crc = i;
                for (int j = 0; j < 8; j++) {
                    if ((crc & 1) != 0) {
                        crc = 0xEDB88320L ^ (crc >>> 1);
                    } else {
                        crc = crc >>> 1;
                    }
                }
                crcTable[i] = (int) crc;
            }
        }
        int crc = -1;
        int end = length - 8;
        int ptr = start + 4;
        while (--end >= 0) {
            crc = crcTable[(crc ^ data[ptr++]) & 0xFF] ^ (crc >>> 8);
        }
        writeUnsigned(data, (start + length) - 4, 4, crc ^ 0xFFFFFFFFL);
    }

    // Replaces matching colors in the PNG's PLTE chunk before decoding the image.
    public static Image loadRecoloredImage(String filename, int[] oldColors, int[] newColors) {
        System.gc();
        byte[] data = readResourceBytes(filename);
        int[] paletteInfo = null;
        for (int i = 0; i < data.length - 12; i++) {
            if (data[i] == 'P' && data[i + 1] == 'L' && data[i + 2] == 'T' && data[i + 3] == 'E') {
                paletteInfo = new int[]{i, (int) readUnsigned(data, i - 4, 4) / 3};
            }
        }
        int paletteOffset = paletteInfo[0];
        int paletteSize = paletteInfo[1];
        int idx = paletteSize;
        while (--idx >= 0) {
            int entryOffset = paletteOffset + (idx * 3) + 4;
            int color = (int) readUnsigned(data, entryOffset, 3);
            int matchIdx = newColors.length;
            while (--matchIdx >= 0) {
                if (color == oldColors[matchIdx]) {
                    writeUnsigned(data, entryOffset, 3, newColors[matchIdx]);
                    break;
                }
            }
        }
        updateChecksum(data, paletteOffset - 4, 12 + (paletteSize * 3));
        return Image.createImage(data, 0, data.length);
    }

    public static byte[] readResourceBytes(String filename) {
        try {
            System.gc();
            InputStream in = filename.getClass().getResourceAsStream("/" + filename + "_01");
            byte[] buffer = new byte[512];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                int read = in.read(buffer);
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static DataInputStream openResourceStream(String filename) {
        DataInputStream stream = null;
        try {
            System.gc();
            stream = new DataInputStream(filename.getClass().getResourceAsStream("/" + filename + "_01"));
        } catch (Exception e) {
        }
        return stream;
    }

    public final static String[][] wrapText(String text, int maxWidth, int linesPerPage, BitmapFont font) {
        int wordEnd = 0;
        int wordStart = 0;
        int wordStartPrev = 0;
        int pageIndex = 0;
        int lineIndex = 0;
        // Each line moves on by at least one character, so no text fills more pages than this.
        String[][] pages = new String[text.length() + 1][];
        for (int textPos = 0; textPos <= text.length(); textPos++) {
            char c = textPos == text.length() ? '\u0000' : text.charAt(textPos);
            if (c == ' ' || c == '\n' || c == '\f' || c == '-' || c == '\u0000' || c == '.') {
                boolean lineBreak = c == '\f' || c == '\n' || c == '\u0000';
                boolean addPeriod = c == '-' || c == '.';
                boolean skipPushLine = false;
                if (font.measureWidth(text.substring(wordStart, addPeriod ? textPos + 1 : textPos)) <= maxWidth) {
                    wordEnd = addPeriod ? textPos + 1 : textPos;
                    wordStartPrev = textPos + 1;
                    skipPushLine = true;
                } else {
                    lineBreak = true;
                }
                if (lineBreak) {
                    if (pages[pageIndex] == null) {
                        pages[pageIndex] = new String[linesPerPage];
                    }
                    pages[pageIndex][lineIndex] = text.substring(wordStart, wordEnd > 0 ? wordEnd : addPeriod ? textPos + 1 : textPos);
                    boolean pageFull = false;
                    lineIndex++;
                    if (lineIndex >= linesPerPage) {
                        pageIndex++;
                        lineIndex = 0;
                        pageFull = true;
                    }
                    wordStart = wordStartPrev > 0 ? wordStartPrev : textPos + 1;
                    wordEnd = 0;
                    wordStartPrev = 0;
                    if (!skipPushLine) {
                        // continue scanning at the start of the new line
                        textPos = wordStart - 1;
                    } else if (c == '\f' && !pageFull) {
                        pageIndex++;
                        lineIndex = 0;
                    }
                }
            }
        }

        int pageCount = 0;
        for (int i = 0; i < pages.length && pages[i] != null; i++) {
            pageCount++;
        }

        String[][] trimmedPages = new String[pageCount][];
        for (int i = 0; i < pageCount; i++) {
            int lineCount = 0;
            for (int j = 0; j < pages[i].length && pages[i][j] != null; j++) {
                lineCount++;
            }

            trimmedPages[i] = new String[lineCount];
            for (int j = 0; j < lineCount; j++) {
                trimmedPages[i][j] = pages[i][j];
            }
        }
        return trimmedPages;
    }

    public static final void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ex) {
        }
    }
    
}
