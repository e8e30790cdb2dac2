import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the game art on its own thread, hands it to the canvas and starts the first level.
 */
public class LevelLoader implements Runnable {
    
    private GoldMinerCanvas canvas;
    
    public LevelLoader(GoldMinerCanvas canvas) {
        this.canvas = canvas;
    }
    
    public void run() {
        try {
            // Piece images are indexed by the board's piece codes 0..5
            Image[] pieces = new Image[6];
            for (int i = 0; i < pieces.length; i++) {
                pieces[i] = load("piece" + i);
            }
            GoldMinerCanvas.setPieceImages(pieces);
            // Crash strips are indexed by cartDirection: 0 down, 1 left, 2 right, 3 up
            GoldMinerCanvas.setCartFrames(new Image[] {load("crashdown"), load("crashleft"), load("crashright"), load("crashup")});
            GoldMinerCanvas.setCellBackground(load("cell"));
            GoldMinerCanvas.setBackgroundTileHeight(GoldMinerCanvas.setBackgroundImage(load("background")).getHeight());
            GoldMinerCanvas.setTopBorderImage(load("top"));
            GoldMinerCanvas.setBottomBorderImage(load("bottom"));
            GoldMinerCanvas.setRailImage(load("rail"));
            GoldMinerCanvas.setEndCapImage(load("endcap"));
            GoldMinerCanvas.setWheelImage(load("wheel"));
            GoldMinerCanvas.setCartImage(load("cart"));
            GoldMinerCanvas.setTitleImage(load("title"));
            GoldMinerCanvas.setFailImage(load("fail"));
            GoldMinerCanvas.setLevelClearImage(load("clear"));
            // Normal and highlighted: Retry on the left, Menu on the right
            GoldMinerCanvas.setLeftButtonImages(new Image[] {load("retry0"), load("retry1")});
            GoldMinerCanvas.setRightButtonImages(new Image[] {load("menu0"), load("menu1")});
            canvas.pauseScreen = load("pause");
            canvas.introScreen = load("intro");
            
            // Deal the first level and start play
            GoldMinerCanvas.startLoading(canvas, (byte) 0);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    private static Image load(String name) throws IOException {
        return Image.createImage("/res/goldminer/" + name + ".png");
    }
}
