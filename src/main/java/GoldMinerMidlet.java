import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the one game canvas.
 */
public class GoldMinerMidlet extends MIDlet {
    
    // Display of this MIDlet, also used by the canvas to vibrate
    Display display;
    
    private GoldMinerCanvas canvas;
    
    protected void startApp() {
        display = Display.getDisplay(this);
        // A later startApp, after a pause, shows the same canvas again
        if (canvas == null) {
            canvas = new GoldMinerCanvas(this);
        }
        display.setCurrent(canvas);
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(boolean unconditional) {
    }
    
    /**
     * Ends the MIDlet
     */
    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
