/*
 * A text cut into lines no wider than width in the given font, where '\n' always breaks a line,
 * and into pages of as many lines as fit in height. Pages are numbered from 1 to pageCount.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextBlock {
    public int pageCount;
    private String[] lines;
    private int linesPerPage;

    public TextBlock(String text, int width, int height, Font font) {
        Vector cut = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                cut.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int charWidth = font.charWidth(c);
            if (lineWidth + charWidth > width && i > start) {
                cut.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += charWidth;
        }
        cut.addElement(text.substring(start));
        lines = new String[cut.size()];
        cut.copyInto(lines);
        linesPerPage = Math.max(1, height / font.getHeight());
        pageCount = (lines.length + linesPerPage - 1) / linesPerPage;
    }

    public String[] getPage(int page) {
        int from = (page - 1) * linesPerPage;
        String[] result = new String[Math.min(linesPerPage, lines.length - from)];
        System.arraycopy(lines, from, result, 0, result.length);
        return result;
    }
}
