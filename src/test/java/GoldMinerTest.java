import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode and drives its canvas as a player would.
 */
public class GoldMinerTest {
    
    // Game states, as GoldMinerCanvas numbers them
    static final int GAME = 2, COMPLETE = 5, FAILED = 6, ABOUT = 7, MENU = 8, OPTIONS = 9, HELP = 10, ABOUT_DETAILS = 11;
    // MicroEmulator's soft key codes: left is select, right is back
    static final int SELECT_SOFT_KEY = -6, BACK_SOFT_KEY = -7;
    
    GoldMinerMidlet midlet;
    GoldMinerCanvas canvas;
    
    @Before
    public void start() throws Exception {
        start(240, 320);
    }
    
    /**
     * Starts a fresh MIDlet on a phone of the given screen size, as a new JVM would see it
     */
    void start(int width, int height) throws Exception {
        System.setProperty("java.awt.headless", "true");
        set("stateTicks", 0);
        set("pieceImages", null);
        Headless.main(new String[] {"--resizableDevice", "" + width, "" + height, "--appclassloader", "system", "GoldMinerMidlet"});
        midlet = (GoldMinerMidlet) MIDletBridge.getCurrentMIDlet();
        await(() -> Display.getDisplay(midlet).getCurrent() != null);
        canvas = (GoldMinerCanvas) Display.getDisplay(midlet).getCurrent();
    }
    
    /**
     * Ends the canvas's game loop, so the next MIDlet has the static state to itself
     */
    @After
    public void stop() throws Exception {
        Thread thread = (Thread) get("gameThread");
        set("gameThread", null);
        thread.join();
        // Later paints of this canvas draw nothing, and one under way has time to end
        set("gameState", (byte) 3);
        Thread.sleep(100);
    }
    
    Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }
    
    static Field field(String name) {
        try {
            Field field = GoldMinerCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    Object call(String name, Object... args) throws Exception {
        for (Method method : GoldMinerCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
    
    int state() {
        return (Byte) get("gameState");
    }
    
    byte[][] board() {
        return (byte[][]) get("board");
    }
    
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
    
    /**
     * Waits until the game is in state and done setting it up
     */
    void awaitState(int state) throws Exception {
        await(() -> state() == state && !(Boolean) get("transitioning"));
    }
    
    /**
     * Presses a key and waits for the game thread to act on it
     */
    void key(int code) throws Exception {
        canvas.keyPressed(code);
        await(() -> (Byte) get("pendingKey") == 0);
    }
    
    void touch(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }
    
    /**
     * Taps a board cell and waits for the game thread to take the tap
     */
    void tap(int row, int col) throws Exception {
        touch(col * 48 + 24, 44 + row * 48 + 24);
        await(() -> (Byte) get("pendingTouch") == 0);
    }
    
    /**
     * Colour at (x, y) of a frame painted now
     */
    int pixel(int x, int y) throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
    
    /**
     * Lets the logo time run out, to the main menu
     */
    void toMenu() throws Exception {
        set("stateTicks", 61);
        awaitState(MENU);
    }
    
    /**
     * From the main menu's New Game to a dealt level under its intro
     */
    void newGame() throws Exception {
        toMenu();
        key(53);
        awaitState(GAME);
        assertTrue((Boolean) get("introShowing"));
    }
    
    /**
     * Gives the cart an unjoined start piece, clears the intro and waits for the derail
     */
    void derail() throws Exception {
        board()[0][(Integer) get("currentCol")] = 1;
        set("cartY", 40);
        canvas.pointerPressed(1, 1);
        awaitState(FAILED);
        await(() -> (Integer) get("stateTicks") > 30);
    }
    
    @Test
    public void startShowsTheLogoThenTheMenu() throws Exception {
        assertEquals(ABOUT, state());
        assertEquals(0xc08030, pixel(120, 160));
        awaitState(MENU);
    }
    
    @Test
    public void menuKeysMoveTheHighlightAndATouchSelects() throws Exception {
        toMenu();
        assertEquals(1, get("menuSelection"));
        key(50);
        assertEquals(4, get("menuSelection"));
        key(56);
        assertEquals(1, get("menuSelection"));
        // With a game paused, Continue (0) joins the cycle
        set("paused", true);
        key(50);
        assertEquals(0, get("menuSelection"));
        key(50);
        assertEquals(4, get("menuSelection"));
        key(56);
        assertEquals(0, get("menuSelection"));
        set("paused", false);
        
        // Help is the third button, at y 167
        canvas.pointerPressed(120, 180);
        assertEquals(3, get("menuSelection"));
        assertEquals(1, ((MenuButton) get("helpButton")).state);
        canvas.pointerReleased(120, 180);
        assertEquals(HELP, state());
    }
    
    @Test
    public void newGameDealsABoardUnderTheIntro() throws Exception {
        newGame();
        byte[][] board = board();
        assertEquals(5, board.length);
        for (byte[] row : board) {
            assertEquals(5, row.length);
            for (byte piece : row) {
                assertTrue(piece >= 0 && piece <= 5);
            }
        }
        int start = board[0][(Integer) get("currentCol")];
        assertTrue(start == 0 || start == 3 || start == 4);
        assertEquals(4, get("targetRow"));
        assertEquals(0x008080, pixel(120, 160));
        
        // The cart waits above the board until a press clears the intro
        int cartY = (Integer) get("cartY");
        Thread.sleep(300);
        assertEquals(cartY, get("cartY"));
        canvas.pointerPressed(1, 1);
        assertFalse((Boolean) get("introShowing"));
        await(() -> (Integer) get("cartY") > cartY);
    }
    
    @Test
    public void tapsMovePiecesAlongARowOrAColumn() throws Exception {
        newGame();
        // Keeps the cart far above the board while the pieces move
        set("cartY", -10000);
        canvas.pointerPressed(1, 1);
        byte[][] board = board();
        byte[] row = board[1].clone();
        tap(1, 0);
        tap(1, 3);
        await(() -> !(Boolean) get("rowSliding"));
        assertArrayEquals(new byte[] {row[1], row[2], row[3], row[0], row[4]}, board[1]);
        
        byte[] column = {board[1][2], board[2][2], board[3][2]};
        tap(3, 2);
        tap(1, 2);
        await(() -> !(Boolean) get("columnSliding"));
        assertArrayEquals(new byte[] {column[2], column[0], column[1]}, new byte[] {board[1][2], board[2][2], board[3][2]});
        
        // A second tap in neither the row nor the column cancels
        byte[][] before = copy(board);
        tap(1, 1);
        tap(2, 2);
        assertEquals(-1, get("firstRow"));
        
        // A move across the cart's cell is refused
        set("trackRow", 2);
        set("trackCol", 2);
        tap(2, 0);
        tap(2, 4);
        assertFalse((Boolean) get("rowSliding"));
        assertEquals(-1, get("firstRow"));
        assertArrayEquals(before, board);
    }
    
    @Test
    public void theCartOnAJoinedTrackClearsTheLevelAndAPressDealsTheNext() throws Exception {
        newGame();
        // A straight track down the start column, with the goal below it
        int column = (Integer) get("currentCol");
        for (byte[] row : board()) {
            row[column] = 0;
        }
        set("targetCol", column);
        set("cartY", 40);
        int pathLength = (Integer) get("pathLength");
        canvas.pointerPressed(1, 1);
        awaitState(COMPLETE);
        await(() -> (Integer) get("stateTicks") > 29);
        assertEquals(0x008000, pixel(120, 120));
        
        canvas.pointerPressed(1, 1);
        awaitState(GAME);
        assertTrue((Boolean) get("introShowing"));
        assertTrue(pathLength != (Integer) get("pathLength"));
    }
    
    @Test
    public void theCartOnAnUnjoinedPieceFailsAndRetryOrMenuFollow() throws Exception {
        newGame();
        byte[][] dealt = copy(board());
        derail();
        // Retry, on the left
        touch(70, 230);
        awaitState(GAME);
        assertArrayEquals(dealt, board());
        assertTrue((Boolean) get("introShowing"));
        
        derail();
        // Menu, on the right
        touch(150, 230);
        awaitState(MENU);
        assertFalse((Boolean) get("paused"));
    }
    
    @Test
    public void theBackSoftKeyPausesAndContinueResumes() throws Exception {
        // Hidden, as by a call, before any game: the menu offers no Continue
        toMenu();
        canvas.hideNotify();
        assertFalse((Boolean) get("paused"));
        newGame();
        canvas.pointerPressed(1, 1);
        key(BACK_SOFT_KEY);
        awaitState(MENU);
        // Continue stands on top, at y 79
        assertEquals(0x406080, pixel(120, 90));
        key(50);
        key(53);
        awaitState(GAME);
        assertTrue((Boolean) get("paused"));
        canvas.pointerPressed(1, 1);
        assertFalse((Boolean) get("paused"));
    }
    
    @Test
    public void optionsFlipSoundAndVibration() throws Exception {
        toMenu();
        key(56);
        key(53);
        awaitState(OPTIONS);
        SoundManager sound = (SoundManager) get("sound");
        key(53);
        assertEquals(0, sound.toggles[0]);
        // The highlighted sound-off button
        assertEquals(0xa03030, pixel(120, 130));
        // A touch on the vibration button, at y 172
        touch(120, 185);
        assertEquals(0, sound.toggles[1]);
        assertEquals(0xa0a030, pixel(120, 185));
    }
    
    @Test
    public void helpOpensAndHomeReturns() throws Exception {
        toMenu();
        touch(120, 180);
        awaitState(HELP);
        touch(220, 310);
        awaitState(MENU);
    }
    
    @Test
    public void aboutOpensAndHomeReturns() throws Exception {
        toMenu();
        touch(120, 215);
        awaitState(ABOUT_DETAILS);
        touch(220, 310);
        awaitState(MENU);
    }
    
    @Test
    public void exitButtonAndBackSoftKeyOnTheMenuEndTheMidlet() throws Exception {
        toMenu();
        touch(215, 305);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        
        stop();
        start();
        toMenu();
        key(BACK_SOFT_KEY);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
    
    @Test
    public void aLandscapeScreenShowsTheNoticeAndIgnoresKeys() throws Exception {
        stop();
        start(320, 240);
        Image image = Image.createImage(320, 240);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[320 * 30];
        image.getRGB(rgb, 0, 320, 0, 110, 320, 30);
        boolean text = false;
        for (int colour : rgb) {
            text |= (colour & 0xffffff) == 0;
        }
        assertTrue(text);
        canvas.keyPressed(53);
        assertEquals((byte) 0, get("pendingKey"));
    }
    
    @Test
    public void theSelectSoftKeySelectsOnTheMenuAndRetriesAfterAFail() throws Exception {
        toMenu();
        key(SELECT_SOFT_KEY);
        awaitState(GAME);
        
        byte[][] dealt = copy(board());
        derail();
        key(SELECT_SOFT_KEY);
        awaitState(GAME);
        assertArrayEquals(dealt, board());
    }
    
    @Test
    public void walksRunTenToTwentyCellsAndDifferFromTheLastLevel() throws Exception {
        newGame();
        int last = (Integer) get("pathLength");
        for (int i = 0; i < 50; i++) {
            call("generateLevel");
            int length = (Integer) get("pathLength");
            assertTrue(length >= 10 && length <= 20);
            assertTrue(length != last);
            last = length;
        }
    }
    
    @Test
    public void swapCellsMovesAPieceEitherWayAlongARowOrAColumn() throws Exception {
        newGame();
        byte[][] board = board();
        board[2] = new byte[] {0, 1, 2, 3, 4};
        call("swapCells", 2, 1, 2, 3);
        assertArrayEquals(new byte[] {0, 2, 3, 1, 4}, board[2]);
        call("swapCells", 2, 3, 2, 1);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, board[2]);
        
        for (int row = 0; row < 5; row++) {
            board[row][4] = (byte) row;
        }
        call("swapCells", 0, 4, 3, 4);
        assertArrayEquals(new byte[] {1, 2, 3, 0, 4}, new byte[] {board[0][4], board[1][4], board[2][4], board[3][4], board[4][4]});
        call("swapCells", 4, 4, 1, 4);
        assertArrayEquals(new byte[] {1, 4, 2, 3, 0}, new byte[] {board[0][4], board[1][4], board[2][4], board[3][4], board[4][4]});
    }
    
    @Test
    public void setTrackPieceDerailsOnPiecesWithoutTheEntryEdge() throws Exception {
        newGame();
        // Run direction for each entry (down, left, up, right) and piece; -1 derails
        int[][] runs = {
            {1, -1, -1, 0, 1, -1},
            {-1, 1, -1, -1, 0, 1},
            {0, -1, 1, -1, -1, 0},
            {-1, 0, 0, 1, -1, -1},
        };
        for (int entry = 0; entry < 4; entry++) {
            for (int piece = 0; piece < 6; piece++) {
                board()[2][2] = (byte) piece;
                set("derailed", false);
                set("trackDir", -1);
                call("setTrackPiece", 2, 2, entry);
                int run = runs[entry][piece];
                assertEquals(run == -1, get("derailed"));
                if (run != -1) {
                    assertEquals(run, get("trackDir"));
                    assertEquals(piece, get("trackPiece"));
                }
            }
        }
    }
    
    @Test
    public void onlyLeavingTheGoalThroughItsBottomEdgeWins() throws Exception {
        newGame();
        set("targetRow", 4);
        set("targetCol", 0);
        // Piece, run direction, column and whether leaving it wins: the three ways out through
        // the goal's bottom edge, then the bottom edge of another column and the goal's left edge
        int[][] exits = {{0, 1, 0, 1}, {5, 1, 0, 1}, {2, 0, 0, 1}, {0, 1, 1, 0}, {1, 1, 0, 0}};
        for (int[] exit : exits) {
            set("derailed", false);
            set("atTrackEnd", false);
            set("moveStep", 46);
            call("animateCart", 4, exit[2], exit[0], exit[1]);
            assertTrue((Boolean) get("derailed"));
            assertEquals(exit[3] == 1, get("atTrackEnd"));
        }
    }
    
    @Test
    public void lookupSinFoldsNegativeAndLargeAngles() throws Exception {
        assertEquals(-16384, call("lookupSin", -90));
        assertEquals(8192, call("lookupSin", -330));
        assertEquals(0, call("lookupSin", -360));
        assertEquals(16384, call("lookupSin", 450));
        assertEquals(-8192, call("lookupSin", 570));
    }
    
    static byte[][] copy(byte[][] board) {
        byte[][] copy = new byte[board.length][];
        for (int i = 0; i < board.length; i++) {
            copy[i] = board[i].clone();
        }
        return copy;
    }
}
