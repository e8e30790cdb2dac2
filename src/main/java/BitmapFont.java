import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawn with a system font, wrapped to a width.
 */
public class BitmapFont {
    
    // Font the wrapped text is measured with, set by the canvas
    static Font font;
    
    /**
     * Draws text from (x, y), one line every lineHeight px, breaking at spaces so each line fits
     * width. A word wider than width stands on a line of its own.
     */
    static void drawWrappedText(String text, Graphics g, int x, int y, int width, int lineHeight) {
        int start = 0;
        while (start < text.length()) {
            int end = text.length();
            while (font.substringWidth(text, start, end - start) > width) {
                int space = text.lastIndexOf(' ', end - 1);
                if (space <= start) {
                    break;
                }
                end = space;
            }
            g.drawString(text.substring(start, end), x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
            start = end + 1;
        }
    }
}
