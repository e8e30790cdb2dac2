import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen button drawn with one image for each state, or an image-less panel that holds text.
 */
public class MenuButton {
    
    // Position and size
    int x;
    int y;
    int width;
    int height;
    /**
     * 1 while pressed (or drawn highlighted), 0 otherwise. It picks the image draw uses.
     */
    int state;
    
    // Panel text and where it starts
    String text;
    int textX;
    int textY;
    
    // Images indexed by state
    private Image[] images;
    
    /**
     * Button with the art for state 1 and for state 0; its size is the images' size
     */
    public MenuButton(int x, int y, String image1, String image0) {
        this.x = x;
        this.y = y;
        images = new Image[2];
        try {
            images[1] = Image.createImage(image1);
            images[0] = Image.createImage(image0);
            width = images[0].getWidth();
            height = images[0].getHeight();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Panel without images, with its text position (-1 when set later)
     */
    public MenuButton(int x, int y, int width, int height, int textX, int textY) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.textX = textX;
        this.textY = textY;
    }
    
    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    void draw(Graphics g) {
        g.drawImage(images[state], x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * True when (px, py) lies inside; the button is then pressed
     */
    boolean isPressed(int px, int py) {
        if (contains(px, py)) {
            state = 1;
            return true;
        }
        return false;
    }
    
    /**
     * True when (px, py) lies inside a pressed button. Any release clears the press.
     */
    boolean isReleased(int px, int py) {
        boolean released = state == 1 && contains(px, py);
        state = 0;
        return released;
    }
    
    private boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
