/*
 * Splits text into display lines by measuring with the given font, starting a new line whenever
 * the next character would push the current one past width, and at every breakChar. The lines come
 * back in order as an array.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/** Splits text into lines no wider than width; breakChar forces a new line. */
public final class TextWrap {
    public static String[] wrap(String text, Font font, int width, char breakChar) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == breakChar) {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            // The length check keeps a character wider than width on its own line rather than an
            // empty one. With 6-pixel characters and width 20, "abcd" gives "abc" (18) and "d",
            // since 18+6=24 exceeds 20.
            if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
