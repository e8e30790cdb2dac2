import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas class for the Gold Miner game.
 * Handles rendering, game logic, input processing, and the main game loop.
 */
public final class GoldMinerCanvas extends Canvas implements Runnable {
    
    // Sound manager instance
    private SoundManager sound;
    
    // Game thread
    private Thread gameThread;
    
    // Timing
    private static long frameStartTime;
    private static long frameDuration;
    
    // Reference to the midlet
    private GoldMinerMidlet midlet;
    
    private boolean levelReady;
    
    // Graphics of the frame being painted
    private static Graphics graphics;
    
    // Key and touch input handling
    /**
     * pendingKey holds a digit key code (49..56) or 6 and 7 for the soft keys. pendingTouch is 5
     * while a board tap waits for finishSwap. Each is a single slot, so a second input before the
     * next tick replaces the first.
     */
    private byte pendingKey = 0;
    private byte pendingTouch = 0;
    
    // Screen dimensions
    private static int canvasWidth;
    private static int canvasHeight;
    private static int gameWidth;
    private static int gameHeight;
    
    // Game states
    private static final byte STATE_SPLASH = 0;
    private static final byte STATE_LOADING = 1;
    private static final byte STATE_GAME = 2;
    private static final byte STATE_NONE = 3;
    private static final byte STATE_COMPLETE = 5;
    private static final byte STATE_FAILED = 6;
    /**
     * States 7 and above are the screens outside play. The input handlers route them with one
     * gameState >= STATE_ABOUT test.
     */
    private static final byte STATE_ABOUT = 7;
    private static final byte STATE_MENU = 8;
    private static final byte STATE_OPTIONS = 9;
    private static final byte STATE_HELP = 10;
    private static final byte STATE_ABOUT_DETAILS = 11;
    private static final byte STATE_IDLE = 12;
    
    /**
     * Written by the game thread and the input callbacks, and read by paint.
     */
    private static byte gameState;
    private static int scrollOffset;
    private static int boardTop;
    private int menuSelection;
    private int previousMenuSelection;
    /**
     * Counts loop ticks since the last reset, at about 50 ms per tick.
     */
    private static int stateTicks;
    
    /**
     * Walk position while a level is built. Afterwards they hold the start cell, which drawGame
     * and restartLevel use as the start column.
     */
    private int currentRow;
    private int currentCol;
    /**
     * The goal cell, always on the bottom row.
     */
    private int targetRow;
    private int targetCol;
    
    // Level dimensions
    private int rows;
    private int cols;
    
    // Start and goal positions
    private int startRow;
    private int startCol;
    private int goalRow;
    private int goalCol;
    
    // Tile size
    private int tileWidth;
    private int tileHeight;
    
    /**
     * Set when the cart runs off a piece or the board. Together with atTrackEnd it means the cart
     * left through the goal.
     */
    private boolean derailed;
    
    // Track piece the cart is currently on
    /**
     * The cell the cart is on. Taps on it are ignored, and moves that pass through it are
     * cancelled.
     */
    private int trackRow;
    private int trackCol;
    /**
     * trackPiece uses the board piece codes. trackDir is 1 for a forward run and 0 for a reverse
     * run, and -1 until the cart lands.
     */
    private int trackPiece;
    private int trackDir;
    
    /**
     * The last board cell hit by a press, handed to finishSwap.
     */
    private int selRow;
    private int selCol;
    
    // Column/row swap tracking
    /**
     * A row and column pair of -1 means no selection; drawing and hit tests check for values of 0
     * and above.
     */
    private static int firstRow;
    private static int firstCol;
    private static int secondRow;
    private static int secondCol;
    /**
     * Keypad cursor, kept within 0..rows-1 and 0..cols-1 by the direction keys.
     */
    private static int cursorRow;
    private static int cursorCol;
    /**
     * Piece code lifted from the first cell and drawn sliding towards the second cell until the
     * slide ends.
     */
    private static byte draggedPiece;
    
    private static int backgroundTileHeight;
    private static int wheelOffset;
    private static int platformY;
    
    // Level data
    private int pathLength = 0;
    /**
     * Flat rows * cols array indexed row * cols + col. -1 means unvisited; any other value is the
     * step number along the walk.
     */
    private int[] pathMarks;
    /**
     * -1 means empty, and 1..n is walk order while a level is built. During play the values are
     * piece codes that index pieceImages: 0 vertical, 1 horizontal, and 2..5 curves around the
     * bottom-left, top-left, top-right and bottom-right corners.
     */
    private byte[][] board;
    /**
     * The scrambled layout as first dealt, restored by restartLevel.
     */
    private byte[][] savedBoard;
    /**
     * Each entry is -1, 0 or 1: the cell is drawn shiftStep px up or left, in place, or down or
     * right while a move animates.
     */
    private byte[][] shiftY;           // Track Y movement for each cell
    private byte[][] shiftX;           // Track X movement for each cell
    
    // Board animation parameters
    private static boolean hasFirstSelection;
    private static boolean columnSliding;
    private static boolean rowSliding;
    /**
     * shiftDone turns true once swapCells has committed the move. slideFinished turns true once
     * the dragged piece arrives, and that clears the selection.
     */
    private static boolean shiftDone;
    private static boolean slideFinished;
    private static int shiftStep;      // Growing indicator - amount of piece shift in an iteration
    private static int slideProgress;
    
    // Cart animation
    /**
     * Centre of the cart in screen pixels.
     */
    private static int cartX;
    private static int cartY;
    
    /**
     * Path length of the previous level; a new level must have a different one.
     */
    private int lastPathLength;
    
    // Random generator
    private Random random;
    private int randomValue;
    
    // Images
    private static Image aboutLogoFront;
    private static Image aboutLogoBack;
    private static Image splashImage;
    private static Image screenOverlay;
    private static Image[] pieceImages;
    private static Image railImage;
    private static Image backgroundImage;
    private static Image topBorderImage;
    private static Image bottomBorderImage;
    private static Image endCapImage;
    private static Image wheelImage;
    private static Image cellBackground;
    private static Image cartImage;
    private static Image homeButtonImage;
    private static Image homeButtonPressed;
    private static Image[] cartFrames;
    private static Image titleImage;
    private static Image levelClearImage;
    private static Image failImage;
    private static Image[] leftButtonImages;
    private static Image[] rightButtonImages;
    
    /**
     * True while the cart drops onto the start cell, false once it is on the track.
     */
    private static boolean cartMoving;
    
    // Menu entities
    private MenuButton continueButton;
    private MenuButton newGameButton;
    private MenuButton optionButton;
    private MenuButton helpButton;
    private MenuButton aboutButton;
    private MenuButton exitButton;
    private MenuButton soundOnButton;
    private MenuButton soundOffButton;
    private MenuButton vibrateOnButton;
    private MenuButton vibrateOffButton;
    private MenuButton helpPanel;
    
    /**
     * Ticks spent on the current piece, reset to 0 on entering the next one.
     */
    private static int moveStep;
    /**
     * True only when the cart leaves the goal cell through the bottom edge. It tells updateCart
     * that a derail is a win.
     */
    private static boolean atTrackEnd;
    
    // Animation state
    private byte animStep = 0;
    private byte frameIndex = 0;
    /**
     * 0 down, 1 left, 2 right, 3 up. It picks the crash strip in cartFrames.
     */
    private byte cartDirection = 0;
    
    // Game state flags
    private boolean newGame = true;
    private boolean paused = false;
    private boolean fallPlaying = false;
    /**
     * Shown at the start of each level. The cart stays still until a press clears it.
     */
    private boolean introShowing = false;
    
    // Menu overlay images
    Image pauseScreen;
    Image introScreen;
    
    private Image[] fontImages;
    private boolean transitioning; // flag for state change
    
    // Font glyph widths mapping for text rendering
    private static byte[][] glyphWidths = {
        {3,7,8,8,16,12,3,5,5,6,9,3,5,3,5,9,6,9,9,9,9,9,9,9,9,3,3,9,9,9,9,16,12,11,11,11,11,10,11,11,3,9,11,9,12,
         11,11,10,11,12,11,11,11,12,16,10,11,10,5,5,5,9,10,4,9,9,8,9,8,7,9,9,3,5,8,3,13,9,9,9,9,6,8,6,9,8,14,8,
         10,8,7,3,7,9,0,0}
    };
    
    // Glyph cell width and height in the font image
    private byte[] fontSizes;
    
    // Sine table for 0..90 degrees, scaled by 16384
    private static short[] sinTable = {
        0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 
        4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 
        8682, 8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 
        11786, 11982, 12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044,
        14189, 14330, 14466, 14598, 14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 
        15749, 15826, 15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 
        16374, 16382, 16384
    };
    
    /**
     * Constructor - initializes the canvas and loads essential resources
     */
    public GoldMinerCanvas(GoldMinerMidlet midlet) {
        // Initialize font
        BitmapFont.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Width and height of one glyph cell in font0.png. Glyphs run 16 to a column, so glyph g
        // sits at column g >> 4, row g & 15.
        fontSizes = new byte[] {16, 19};
        
        // Set full screen mode
        setFullScreenMode(true);
        
        try {
            this.midlet = midlet;
            
            // Set game screen dimensions
            gameWidth = 240;
            gameHeight = 320;
            canvasWidth = getWidth();
            canvasHeight = getHeight();
            
            // Initialize random generator
            random = new Random();
            // -1 lets the first level accept any path length.
            lastPathLength = -1;
            
            // Load essential splash and about images
            splashImage = Image.createImage("/res/splash.png");
            aboutLogoFront = Image.createImage("/res/aboutLogo2.png");
            
            // Initialize sound manager
            sound = new SoundManager(this);
            sound.load("/res/sound/trollyMove.wav", 4);
            sound.load("/res/sound/trollyFall.amr", 5);
            
            // Load font image
            fontImages = new Image[1];
            fontImages[0] = Image.createImage("/res/font0.png");
            
            // Set initial game state
            gameState = STATE_ABOUT;
            levelReady = false;
            
            // Start game thread
            gameThread = new Thread(this);
            // Started last, because run reads these fields at once.
            gameThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Draws text with line wrapping
     */
    private void drawWrappedText(String text, Graphics gfx, int x, int y, int reserved, int maxWidth, int alignment) {
        // Draws text with the bitmap font, wrapping at spaces to fit maxWidth and stopping once a
        // line would start below the clip. Widths come from glyphWidths, indexed by character
        // minus 33, so '!' is entry 0. A space counts 5 pixels, and any other control or non-ASCII
        // character counts 3. alignment 0 draws from x, 1 centres within maxWidth, and any other
        // value ends each line at x.
        char[] chars = text.toCharArray();
        int lineEnd = 0; // index where the current line stops
        int clipX = gfx.getClipX();
        int clipY = gfx.getClipY();
        int clipW = gfx.getClipWidth();
        int clipH = gfx.getClipHeight();
        boolean lineBreak = false; // line was broken inside an overlong word
        int lineStart = 0;
        // Each pass measures and draws one line, then breaks back here for the next line or
        // returns.
        while (lineStart < chars.length) {
            int lineWidth = 0;
            int wordWidth = 0;
            int charIndex = lineStart;
            int drawFrom = lineStart;
            while (true) {
                // Find the longest string fragment that fits on a single line
                if (lineWidth + wordWidth <= maxWidth) {
                    // The end of the text and '\n' both end the line at charIndex.
                    if (charIndex != chars.length && chars[charIndex] != '\n') {
                        if (chars[charIndex] == ' ' || chars[charIndex] == '\u00A0') {
                            // for a simple space or non-breaking space
                            lineWidth += wordWidth;
                            lineEnd = charIndex;
                            // The space width is carried with the following word, so a trailing
                            // space never pushes a line past maxWidth.
                            wordWidth = 5;
                            charIndex++;
                            continue;
                        }
                        
                        if (chars[charIndex] <= ' ' || chars[charIndex] > '\u007f') {
                            // generic width for other characters
                            lineWidth += wordWidth;
                            lineEnd = charIndex;
                            wordWidth = 3;
                            charIndex++;
                            continue;
                        }
                        
                        // For regular ASCII characters, add width of the glyph (table starts at '!')
                        wordWidth += glyphWidths[0][chars[charIndex] - 33];
                        // Keep growing the word while the line already has content, since the
                        // width test above catches the overflow, or while the word alone still
                        // fits. Otherwise one word is wider than maxWidth and is split here.
                        if (lineWidth != 0 || wordWidth <= maxWidth) {
                            charIndex++;
                            continue;
                        }
                        
                        // A single word wider than the line is broken here
                        lineWidth += wordWidth;
                        lineEnd = charIndex;
                        // lineEnd now points at a glyph still to be drawn, not at a space, so the
                        // next line must start on it.
                        lineBreak = true;
                    } else {
                        // end of string or explicit line break
                        lineWidth += wordWidth;
                        lineEnd = charIndex;
                    }
                }
                
                // Determine drawing position based on alignment
                int drawX;
                // Reached at the end of the text or a line, on overflow, or at a split. On
                // overflow lineEnd still holds the last space seen, so the overflowing word moves
                // to the next line. Centring example: maxWidth 240 and lineWidth 100 give x + 70.
                if (alignment == 0) {
                    // Left align
                    drawX = x;
                } else if (alignment == 1) {
                    // Center align
                    drawX = x + (maxWidth - lineWidth >> 1);
                } else {
                    drawX = x - lineWidth;
                }
                
                // Draw the line if it's within the clip area
                if (y >= clipY - fontSizes[1]) {
                    // Lines wholly above the clip are measured but not drawn. Each glyph is drawn
                    // by clipping to its width plus one pixel and offsetting the whole font image.
                    // For 'A' (65) the glyph index is 32, so the image is shifted 32 px left
                    // (column 2 of 16 px cells) and 0 px up.
                    for (int glyphIndex = drawFrom; glyphIndex < lineEnd; glyphIndex++) {
                        int glyph = chars[glyphIndex] - 33;
                        
                        if (chars[glyphIndex] > ' ' && chars[glyphIndex] != '\u00A0') {
                            if (chars[glyphIndex] <= '\u007f') {
                                // Handle regular ASCII characters
                                gfx.clipRect(drawX, y, glyphWidths[0][glyph] + 1, fontSizes[1]);
                                gfx.drawImage(fontImages[0], 
                                    drawX - (glyph >> 4) * fontSizes[0], 
                                    y - (glyph & 15) * fontSizes[1], 
                                    Graphics.TOP | Graphics.LEFT);
                                drawX += glyphWidths[0][glyph];
                            } else if (chars[glyphIndex] != '\u2019' && chars[glyphIndex] != '\u2018' && chars[glyphIndex] != '\u201b') {
                                // For other characters, just advance position
                                drawX += 3;
                            } else {
                                // Handle special quote characters
                                chars[glyphIndex] = '\'';
                                // Curly single quotes use the apostrophe glyph. toCharArray
                                // returned a fresh array, so the caller's string is not changed.
                                int quoteGlyph = chars[glyphIndex] - 33;
                                gfx.clipRect(drawX, y, glyphWidths[0][quoteGlyph] + 1, fontSizes[1]);
                                gfx.drawImage(fontImages[0], 
                                    drawX - (quoteGlyph >> 4) * fontSizes[0], 
                                    y - (quoteGlyph & 15) * fontSizes[1], 
                                    Graphics.TOP | Graphics.LEFT);
                                drawX += glyphWidths[0][quoteGlyph];
                            }
                        } else {
                            // For spaces and non-breaking spaces
                            drawX += 5;
                        }
                        
                        // Reset clip
                        gfx.setClip(clipX, clipY, clipW, clipH);
                    }
                }
                
                // Reset clip
                gfx.setClip(clipX, clipY, clipW, clipH);
                
                // Move to next line
                y += fontSizes[1] + 2; // new line offset
                // After a split, lineEnd is backed off by one so the increment below lands on the
                // split glyph. Otherwise the increment skips the space or '\n' that ended the
                // line.
                lineStart = lineEnd - (lineBreak ? 1 : 0);
                lineBreak = false;
                
                // Continue until the clip area is filled
                if (y <= clipY + clipH) {
                    lineStart++;
                    break;
                }
                // Once the next line would start below the clip bottom, the rest of the text is
                // dropped.
                return;
            }
        }
    }
    
    /**
     * Sets the current game state and performs state-specific initialization
     */
    private void setGameState(byte newState) {
        // Set transition flag to prevent drawing during state change
        transitioning = true;
        
        // transitioning makes paint return early while the state and its resources change. Each
        // case runs on the caller's thread, so entering STATE_LOADING generates the level before
        // this returns.
        gameState = newState;
        
        switch (newState) {
            case STATE_SPLASH:
                // If resources aren't loaded, start loading
                if (pieceImages == null) {
                    // Game images are loaded on a separate thread the first time. Later new games
                    // go straight to loading.
                    new Thread(new LevelLoader(this)).start();
                    break;
                }
                // Otherwise start the level
                setGameState(STATE_LOADING);
                break;
                
            case STATE_LOADING:
                animStep = 0;
                // generateLevel clears paused and ends by switching to STATE_GAME, so this case
                // ends in play when newGame is set.
                paused = true;
                
                // Generate new level if needed
                if (newGame) {
                    generateLevel();
                }
                break;
                
            case STATE_MENU:
                // initialize the menu buttons
                if (optionButton == null) {
                    // Load common menu resources
                    continueButton = new MenuButton(0, 0, "/res/continue1.png", "/res/continue0.png");
                    newGameButton = new MenuButton(0, 0, "/res/new1.png", "/res/new0.png");
                    optionButton = new MenuButton(0, 0, "/res/option1.png", "/res/option0.png");
                    helpButton = new MenuButton(0, 0, "/res/help1.png", "/res/help0.png");
                    aboutButton = new MenuButton(0, 0, "/res/about1.png", "/res/about0.png");
                    exitButton = new MenuButton(gameWidth - 50, 292, "/res/exit1.png", "/res/exit0.png");

                    try {
                        homeButtonImage = Image.createImage("/res/goldminer/home0.png");
                        homeButtonPressed = Image.createImage("/res/goldminer/home2.png");
                        screenOverlay = Image.createImage("/res/goldminer/screen.png");
                        aboutLogoBack = Image.createImage("/res/aboutLogo1.png");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                
                // Reset button states
                continueButton.state = 0;
                newGameButton.state = 0;
                optionButton.state = 0;
                helpButton.state = 0;
                aboutButton.state = 0;
                
                // Position buttons based on game state (paused or new game)
                if (paused) {
                    // With a game paused, Continue sits on top. (240 - 100) >> 1 = 70 and (320 -
                    // 162) >> 1 = 79, and 35 px steps give y 79, 114, 149, 184 and 219.
                    continueButton.setPosition(gameWidth - 100 >> 1, gameHeight - 162 >> 1);
                    newGameButton.setPosition(continueButton.x, continueButton.y + 35);
                    optionButton.setPosition(continueButton.x, newGameButton.y + 35);
                    helpButton.setPosition(continueButton.x, optionButton.y + 35);
                    aboutButton.setPosition(continueButton.x, helpButton.y + 35);
                    break;
                }
                // Without Continue the four buttons start lower, at (320 - 126) >> 1 = 97.
                newGameButton.setPosition(gameWidth - 100 >> 1, gameHeight - 126 >> 1);
                optionButton.setPosition(newGameButton.x, newGameButton.y + 35);
                helpButton.setPosition(newGameButton.x, optionButton.y + 35);
                aboutButton.setPosition(newGameButton.x, helpButton.y + 35);
                
                // Continue (0) is not shown without a paused game, so the highlight moves to New
                // Game.
                if (menuSelection == 0) {
                    menuSelection = 1;
                }
                break;
                
            case STATE_OPTIONS:
                if (soundOnButton == null) {
                    soundOnButton = new MenuButton(gameWidth - 102 >> 1, 122, "/res/soundon0.png", "/res/soundon1.png");
                    soundOffButton = new MenuButton(gameWidth - 110 >> 1, 122, "/res/soundoff0.png", "/res/soundoff1.png");
                    vibrateOnButton = new MenuButton(gameWidth - 142 >> 1, 172, "/res/vibrateon0.png", "/res/vibrateon1.png");
                    vibrateOffButton = new MenuButton(gameWidth - 147 >> 1, 172, "/res/vibrateoff0.png", "/res/vibrateoff1.png");
                }
                
                menuSelection = 0;
                break;
                
            case STATE_HELP:
                if (helpPanel == null) {
                    helpPanel = new MenuButton(15, 80, canvasWidth - 50, 200, -1, -1);
                    helpPanel.textX = 15;
                    helpPanel.textY = 80;
                    helpPanel.text = "INSTRUCTION\n\nHELP THE 'MINECART' CARRYING GOLD TO REACH ITS DESTINATION BY SWAPPING THE JUMBLED SQUARES TO FORM A TRACK. ";
                }
                break;
                
            default:
                break;
        }
        
        // Clear transition flag to allow drawing with new state
        transitioning = false;
    }
    
    /**
     * Generates a new level with track paths
     */
    private void generateLevel() {
        // Builds a new 5 by 5 level. A random walk runs from a random column in the top row to a
        // random column in the bottom row and is turned into track. The other cells are then
        // filled at random, and rows and columns are scrambled. The method ends by switching to
        // STATE_GAME.
        try {
            gameState = STATE_LOADING;
            
            // Reset position and animation variables
            selRow = 0;
            selCol = 0;
            cartDirection = 0;
            firstRow = -1;
            firstCol = -1;
            secondRow = -1;
            secondCol = -1;
            animStep = 0;
            
            pathLength = 0;
            hasFirstSelection = false;
            columnSliding = false;
            rowSliding = false;
            introShowing = true;
            paused = false;
            platformY = 20;
            wheelOffset = 0;
            // -1 means the cart is not on any piece yet.
            trackRow = trackCol = trackPiece = trackDir = -1;
            tileWidth = tileHeight = 48;
            rows = cols = 5;
            scrollOffset = 0;
            boardTop = 44;
            startRow = 0;
            goalRow = rows - 1;
            
            // Random start and goal columns
            startCol = Math.abs(random.nextInt() % cols);
            goalCol = Math.abs(random.nextInt() % cols);
            
            // Initialize current and target positions
            currentRow = startRow;
            currentCol = startCol;
            targetRow = goalRow;
            targetCol = goalCol;
            derailed = false;
            randomValue = 0;
            
            // Initialize board if needed
            if (board == null) {
                board = new byte[rows][cols];
                savedBoard = new byte[rows][cols];
                shiftY = new byte[rows][cols];
                shiftX = new byte[rows][cols];
            }
            
            // Initialize all board tiles
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // Only path cells should carry numbers when solvePath runs, so every cell
                    // starts at -1.
                    board[i][j] = -1;
                    shiftY[i][j] = 0;
                    shiftX[i][j] = 0;
                }
            }
            
            // Generate path solution
            if (pathMarks == null) {
                // Allocated once and reused, since rows and cols are always 5.
                pathMarks = new int[rows * cols];
            }
            
            // Try to generate a valid path from start to goal
            try {
                // This encoding is used only by the walk. solvePath and setTrackPiece use a
                // different one, where 1 is left, 2 up and 3 right, plus 0 for down.
                int[] possibleMoves = new int[4]; // Possible move directions (1=right, 2=up, 3=left, 4=down)
                int validMoves = 0;
                
                // Initialize path marks
                for (int i = 0; i < rows * cols; i++) {
                    pathMarks[i] = -1;
                }
                
                // Continue until reaching target
                while (currentRow != targetRow || currentCol != targetCol) {
                    if (pathMarks[(currentRow * cols) + currentCol] == -1) {
                        // Current cell not yet visited in this path attempt
                        
                        // Check if we can move up
                        boolean canMoveUp = currentRow != 0 && pathMarks[((currentRow - 1) * cols) + currentCol] == -1;
                        
                        // Check if we can move down
                        boolean canMoveDown = currentRow != rows - 1 && pathMarks[((currentRow + 1) * cols) + currentCol] == -1;
                        
                        // Check if we can move left
                        boolean canMoveLeft = currentCol != 0 && pathMarks[(currentRow * cols) + currentCol - 1] == -1;
                        
                        // Check if we can move right
                        boolean canMoveRight = currentCol != cols - 1 && pathMarks[(currentRow * cols) + currentCol + 1] == -1;
                        
                        // Collect available move directions
                        if (canMoveRight) {
                            possibleMoves[0] = 1; // 1 = RIGHT
                            validMoves++;
                        }
                        
                        if (canMoveUp) {
                            possibleMoves[validMoves] = 2; // 2 = UP
                            validMoves++;
                        }
                        
                        if (canMoveLeft) {
                            possibleMoves[validMoves] = 3; // 3 = LEFT
                            validMoves++;
                        }
                        
                        if (canMoveDown) {
                            possibleMoves[validMoves] = 4; // 4 = DOWN
                            validMoves++;
                        }
                        
                        // Choose a random move from available options
                        Random localRandom = new Random();
                        int nextMove;
                        
                        if (validMoves > 0) {
                            nextMove = possibleMoves[Math.abs(localRandom.nextInt() % validMoves)];
                        } else {
                            nextMove = possibleMoves[0];
                        }
                        
                        // Mark current cell with path step number and move to next cell
                        pathMarks[(currentRow * cols) + currentCol] = ++pathLength;
                        
                        // Move to the next cell based on the chosen direction
                        switch (nextMove) {
                            case 1: // RIGHT
                                ++currentCol;
                                break;
                            
                            case 2: // UP
                                --currentRow;
                                break;
                            
                            case 3: // LEFT
                                --currentCol;
                                break;
                            
                            case 4: // DOWN
                                ++currentRow;
                                break;
                            
                            default:
                                break;
                        }
                    } else {
                        // Reset path calculation
                        pathLength = 0;
                        
                        // Clear moves array and path marks
                        for (int i = 0; i < rows * cols; i++) {
                            if (i < 4) {
                                possibleMoves[i] = 0;
                            }
                            pathMarks[i] = -1;
                        }
                        
                        // Reset position to start
                        currentRow = startRow;
                        currentCol = startCol;
                    }
                    
                    // Reset moves counter and clear moves array for next iteration
                    validMoves = 0;
                    for (int i = 0; i < 4; i++) {
                        possibleMoves[i] = 0;
                    }
                }
                
                // Mark the final cell (target) with a special value
                pathMarks[(targetRow * cols) + targetCol] = pathLength + 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Ensure path is sufficiently long to be interesting but not too long
            if (pathLength < cols << 1 || pathLength == lastPathLength || pathLength > rows * cols - rows) {
                // A walk is accepted only with 10 to 20 numbered cells (cols << 1 = 10, rows *
                // cols - rows = 20) and a length different from the previous level. Anything else
                // retries by recursion. The rejected call returns straight away, so only the
                // accepted call reaches setGameState.
                generateLevel();
                return;
            }
            
            // Copy path marks to board
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // Step numbers are at most 25, so the byte cast keeps them.
                    board[i][j] = (byte) pathMarks[(i * cols) + j];
                }
            }
            
            // Set current and target positions
            currentRow = startRow;
            currentCol = startCol;
            targetRow = goalRow;
            targetCol = goalCol;
            
            // Lay track pieces along the path, then scramble the board
            solvePath(currentRow, currentCol, 0, 1);
            // solvePath starts at the start cell heading down (0), because the cart drops in from
            // above, and looks for step 2 next to step 1. shuffleBoard runs after it, so the
            // random fill only touches cells still at -1.
            shuffleBoard();
            
            // Update path length tracking
            lastPathLength = pathLength;
            
            // Position cart above the start column
            cartX = currentCol * tileWidth + (tileWidth >> 1);
            // The cart starts two tiles above the board top (44 - 48 - 48 = -52), centred at
            // column * 48 + 24, and drops in through updateCart.
            cartY = boardTop - tileWidth - tileWidth;
            cartMoving = true;
            atTrackEnd = false;
            
            // Store original board state for level reset
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // Copied after scrambling, so restartLevel deals the same puzzle again.
                    savedBoard[i][j] = board[i][j];
                }
            }
            
            levelReady = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        setGameState(STATE_GAME);
    }
    
    /**
     * Resets the level to initial state without generating a new path
     */
    private void restartLevel() {
        // Replays the current puzzle from savedBoard without a new walk. currentCol is kept, so
        // the cart drops above the same start column. lastPathLength takes the current length, so
        // the next new level must have a different one.
        try {
            gameState = STATE_LOADING;
            
            // Reset position and animation variables
            selRow = 0;
            selCol = 0;
            cartDirection = 0;
            firstRow = -1;
            firstCol = -1;
            secondRow = -1;
            secondCol = -1;
            animStep = 0;
            
            // Reset path length for a new game
            if (newGame) {
                pathLength = 0;
            }
            
            hasFirstSelection = false;
            columnSliding = false;
            rowSliding = false;
            introShowing = true;
            paused = false;
            platformY = 20;
            wheelOffset = 0;
            trackRow = trackCol = trackPiece = trackDir = -1;
            tileWidth = tileHeight = 48;
            rows = cols = 5;
            scrollOffset = 0;
            boardTop = 44;
            startRow = 0;
            goalRow = rows - 1;
            
            // Restore saved board state
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    board[i][j] = savedBoard[i][j];
                }
            }
            
            derailed = false;
            lastPathLength = pathLength;
            cartX = currentCol * tileWidth + (tileWidth >> 1);
            cartY = boardTop - tileWidth - tileWidth;
            cartMoving = true;
            atTrackEnd = false;
            levelReady = false;
            
            // cartMoving is true here, so this call only advances the drop by one step.
            updateCart();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        setGameState(STATE_GAME);
    }
    
    /**
     * Converts the numbered path on the board into track pieces
     */
    private void solvePath(int row, int col, int direction, int distance) {
        // Recursively replaces the walk's step numbers with piece codes. direction is how the cart
        // enters the cell: 0 down, 1 left, 2 up, 3 right. distance is the step number of (row,
        // col). The neighbour holding distance + 1 decides the piece: a straight piece when the
        // heading is kept, a curve when it turns.
        try {
            // Base case - reached target
            if (row == targetRow && col == targetCol) {
                // The goal is on the bottom row, so it is never entered moving up. Each branch
                // picks the piece whose exit is the bottom edge: vertical when moving down,
                // bottom-right curve when moving left, bottom-left curve when moving right.
                if (direction == 1) {
                    board[row][col] = 5;
                    return;
                }
                
                if (direction == 0) {
                    board[row][col] = 0;
                    return;
                }
                
                if (direction == 3) {
                    board[row][col] = 2;
                }
                
                return;
            }
            
            // Recursive cases based on current direction
            switch (direction) {
                case 0: // Moving DOWN
                    // Example: entering downward, step 7 at (2,1) with step 8 at (2,0) becomes
                    // piece 3, the top-left curve joining the top and left edges, and the walk
                    // continues leftward.
                    if (row + 1 <= rows - 1 && board[row + 1][col] == distance + 1) {
                        board[row][col] = 0;
                        ++distance; // increment distance
                        // move DOWN again
                        solvePath(row + 1, col, 0, distance);
                        return;
                    }
                    
                    if (col - 1 >= 0 && board[row][col - 1] == distance + 1) {
                        board[row][col] = 3;
                        ++distance;
                        // change to move LEFT
                        solvePath(row, col - 1, 1, distance);
                        return;
                    }
                    
                    if (col + 1 <= cols - 1 && board[row][col + 1] == distance + 1) {
                        board[row][col] = 4;
                        ++distance;
                        // change to move RIGHT
                        solvePath(row, col + 1, 3, distance);
                    }
                    break;
                
                case 1: // Moving LEFT
                    if (col - 1 >= 0 && board[row][col - 1] == distance + 1) {
                        board[row][col] = 1;
                        ++distance;
                        // move LEFT again
                        solvePath(row, col - 1, 1, distance);
                        return;
                    }
                    
                    if (row - 1 >= 0 && board[row - 1][col] == distance + 1) {
                        board[row][col] = 4;
                        ++distance;
                        // change to move UP
                        solvePath(row - 1, col, 2, distance);
                        return;
                    }
                    
                    if (row + 1 <= rows - 1 && board[row + 1][col] == distance + 1) {
                        board[row][col] = 5;
                        ++distance;
                        // change to move DOWN
                        solvePath(row + 1, col, 0, distance);
                    }
                    break;
                
                case 2: // Moving UP
                    if (row - 1 >= 0 && board[row - 1][col] == distance + 1) {
                        board[row][col] = 0;
                        ++distance;
                        // move UP again
                        solvePath(row - 1, col, 2, distance);
                        return;
                    }
                    
                    if (col - 1 >= 0 && board[row][col - 1] == distance + 1) {
                        board[row][col] = 2;
                        ++distance;
                        // change to move LEFT
                        solvePath(row, col - 1, 1, distance);
                        return;
                    }
                    
                    if (col + 1 <= cols - 1 && board[row][col + 1] == distance + 1) {
                        board[row][col] = 5;
                        ++distance;
                        // change to move RIGHT
                        solvePath(row, col + 1, 3, distance);
                    }
                    break;
                
                case 3: // Moving RIGHT
                    if (col + 1 <= cols - 1 && board[row][col + 1] == distance + 1) {
                        board[row][col] = 1;
                        ++distance;
                        // move RIGHT again
                        solvePath(row, col + 1, 3, distance);
                        return;
                    }
                    
                    if (row - 1 >= 0 && board[row - 1][col] == distance + 1) {
                        board[row][col] = 3;
                        ++distance;
                        // change to move UP
                        solvePath(row - 1, col, 2, distance);
                        return;
                    }
                    
                    if (row + 1 <= rows - 1 && board[row + 1][col] == distance + 1) {
                        board[row][col] = 2;
                        ++distance;
                        // change to move DOWN
                        solvePath(row + 1, col, 0, distance);
                    }
                    break;
                
                default:
                    break;
            }
        } catch (Exception ex) {
            // Ignore exceptions in recursive path solving
        }
    }
    
    /**
     * Shuffles the board to create a puzzle from a solvable layout
     */
    private void shuffleBoard() {
        // Fills the cells left at -1 with random pieces 0..5. It then rotates rows 1..4 and
        // every column except the start column. Row 0 is never rotated as a row and the start
        // column never moves, so the start cell under the cart keeps its real piece.
        // Fill empty cells with random values
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Skip start position
                if (i == currentRow && j == currentCol) {
                    continue;
                }
                
                // Skip cells that already have values
                byte cellValue = board[i][j];
                if (cellValue >= 0) {
                    continue;
                }
                
                // Generate random cell value
                randomValue = Math.abs(random.nextInt() % 6);
                board[i][j] = (byte) randomValue;
            }
        }
        
        // Scramble rows except the row with cart
        for (int rowIndex = 1; rowIndex < rows; rowIndex++) {
            // Skip row where cart is located
            if (rowIndex == currentRow) {
                continue;
            }
            
            // Generate random shift amount for this row
            randomValue = Math.abs(random.nextInt() % (rows - 1));
            // The shift is 1..4 and never 0, so every rotated row moves. Example: shift 2 turns
            // [a,b,c,d,e] into [c,d,e,a,b].
            int shiftAmount = randomValue + 1;
            
            // Scramble this row by rotating its values
            byte[] rowValues = new byte[cols];
            
            // Copy row values
            for (int col = 0; col < cols; col++) {
                rowValues[col] = board[rowIndex][col];
            }
            
            // Rotate row values
            for (int i = 0; i < cols; i++) {
                board[rowIndex][i] = rowValues[(i + shiftAmount) % cols];
            }
        }
        
        // Scramble columns except the column with cart
        for (int colIndex = 0; colIndex < cols; colIndex++) {
            // Skip column where cart is located
            if (colIndex == currentCol) {
                continue;
            }
            
            // Generate random shift amount for this column
            randomValue = Math.abs(random.nextInt() % (cols - 1));
            // The buffer and the modulus use cols. On this 5 by 5 board that equals rows.
            int shiftAmount = randomValue + 1;
            
            // Scramble this column by rotating its values
            byte[] colValues = new byte[cols];
            
            // Copy column values
            for (int row = 0; row < rows; row++) {
                colValues[row] = board[row][colIndex];
            }
            
            // Rotate column values
            for (int i = 0; i < rows; i++) {
                board[i][colIndex] = colValues[(i + shiftAmount) % cols];
            }
        }
    }
    
    /**
     * Called on the UI thread and reads the state the game thread writes. Only the 240 px wide
     * portrait layout is drawn; any other width shows a notice instead.
     */
    public final void paint(Graphics gfx) {
        // Skip painting if currently transitioning
        if (transitioning) {
            return;
        }
        
        // Screen centre, used by the loading screens
        int centerX;
        int centerY;
        
        // Store graphics object for later use
        graphics = gfx;
        
        // Clear screen with white
        gfx.setColor(16777215);
        gfx.fillRect(0, 0, canvasWidth, canvasHeight);
        
        if (getWidth() != gameWidth) {
            // Show landscape mode error message
            gfx.setColor(16777215);
            gfx.fillRect(0, 0, getWidth(), getHeight());
            gfx.setColor(0);
            gfx.setFont(BitmapFont.font);
            BitmapFont.drawWrappedText("Landscape view is not supported. Please switch back to Portrait view", gfx, 5, 110, 300, 20);
            return;
        }
        
        switch (gameState) {
            case STATE_ABOUT:
                // Logo screen
                gfx.setClip(0, 0, canvasWidth, canvasHeight);
                gfx.drawImage(aboutLogoFront, gameWidth - aboutLogoFront.getWidth() >> 1, 
                             gameHeight - aboutLogoFront.getHeight() >> 1, 
                             Graphics.TOP | Graphics.LEFT);
                
                // the splash image covers the logo after a delay
                if (stateTicks > 25 && splashImage != null) {
                    // The splash covers the logo after 25 ticks, about 1.25 s at 50 ms per tick.
                    gfx.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;
                
            case STATE_SPLASH:
                // Draw splash image
                centerX = gameWidth >> 1;
                centerY = gameHeight >> 1;
                gfx.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                
                // Draw loading text
                gfx.setColor(16711680);
                gfx.drawString("Loading...", centerX, gameHeight - 30, Graphics.TOP | Graphics.HCENTER);
                break;
                
            case STATE_LOADING:
                // Draw splash image
                centerX = gameWidth >> 1;
                centerY = gameHeight >> 1;
                gfx.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                
                // Draw loading text
                gfx.setColor(16711680);
                gfx.drawString("Loading Level...", centerX, gameHeight - 30, Graphics.TOP | Graphics.HCENTER);
                break;
                
            case STATE_GAME:
                // Draw game and add pause/intro overlays if needed
                drawGame();
                
                if (paused) {
                    gfx.drawImage(pauseScreen, gameWidth >> 1, gameHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                } else if (introShowing) {
                    gfx.drawImage(introScreen, gameWidth >> 1, gameHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                
                // Draw home button
                gfx.drawImage(homeButtonPressed, gameWidth - 55, gameHeight - 27, Graphics.TOP | Graphics.LEFT);
                break;
                
            case STATE_NONE: // nothing is drawn
                break;
                
            case STATE_FAILED: // level lost by derailment
                // Draw game background and failure message
                drawGame();
                // The crash frames play first. After 30 ticks, retry (left, selection 0) and menu
                // (right, selection 1) replace failImage. Their touch boxes in pointerReleased
                // cover y 200..260.
                gfx.setClip(0, 0, gameWidth, gameHeight);
                
                // Show continue/retry message after delay
                if (stateTicks > 30) {
                    // Draw level failure message
                    gfx.drawImage(titleImage, gameWidth >> 1, (gameHeight >> 1) - 40, Graphics.HCENTER | Graphics.VCENTER);
                    
                    // Draw navigation buttons
                    gfx.drawImage(leftButtonImages[0], 40, (gameHeight >> 1) + 40, Graphics.TOP | Graphics.LEFT);
                    gfx.drawImage(rightButtonImages[0], gameWidth - 100, (gameHeight >> 1) + 40, Graphics.TOP | Graphics.LEFT);
                    
                    // Highlight selected button
                    if (menuSelection == 0) {
                        gfx.drawImage(leftButtonImages[1], 40, (gameHeight >> 1) + 40, Graphics.TOP | Graphics.LEFT);
                    } else if (menuSelection == 1) {
                        gfx.drawImage(rightButtonImages[1], gameWidth - 100, (gameHeight >> 1) + 40, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    gfx.drawImage(failImage, gameWidth >> 1, gameHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            
            case STATE_COMPLETE: // level won
                // Draw game background and completion message
                drawGame();
                gfx.setClip(0, 0, gameWidth, gameHeight);
                
                // Draw level complete message and continue instructions
                gfx.drawImage(levelClearImage, gameWidth >> 1, (gameHeight >> 1) - 40, Graphics.HCENTER | Graphics.VCENTER);
                gfx.setClip(0, 0, gameWidth, gameHeight);
                gfx.drawImage(pauseScreen, gameWidth >> 1, (gameHeight >> 1) + 40, Graphics.HCENTER | Graphics.VCENTER);
                break;  
            
            case STATE_MENU:
                // Draw splash background
                if (splashImage != null) {
                    gfx.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    
                    // Draw screen overlay
                    if (screenOverlay != null) {
                        gfx.drawImage(screenOverlay, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    
                    // Draw menu buttons
                    gfx.setColor(255); // blue color
                    if (continueButton != null && newGameButton != null && optionButton != null && helpButton != null && aboutButton != null) {
                        // Continue is only shown when a game is paused
                        if (paused) {
                            continueButton.draw(gfx);
                        }
                        
                        // Draw regular menu buttons
                        newGameButton.draw(gfx);
                        optionButton.draw(gfx);
                        helpButton.draw(gfx);
                        aboutButton.draw(gfx);
                        exitButton.draw(gfx);
                        
                        // Draw the selected button in its highlighted state
                        switch (menuSelection) {
                            case 0: // Continue
                                // The highlight is made by drawing the button again with state 1
                                // and then restoring 0, so touch handling still sees it unpressed.
                                if (paused && continueButton.state == 0) {
                                    continueButton.state = 1;
                                    continueButton.draw(gfx);
                                    continueButton.state = 0;
                                }
                                break;
                            
                            case 1: // New Game
                                if (newGameButton.state == 0) {
                                    newGameButton.state = 1;
                                    newGameButton.draw(gfx);
                                    newGameButton.state = 0;
                                }
                                break;
                            
                            case 2: // Options
                                if (optionButton.state == 0) {
                                    optionButton.state = 1;
                                    optionButton.draw(gfx);
                                    optionButton.state = 0;
                                }
                                break;
                            
                            case 3: // Help
                                if (helpButton.state == 0) {
                                    helpButton.state = 1;
                                    helpButton.draw(gfx);
                                    helpButton.state = 0;
                                }
                                break;
                            
                            case 4: // About
                                if (aboutButton.state == 0) {
                                    aboutButton.state = 1;
                                    aboutButton.draw(gfx);
                                    aboutButton.state = 0;
                                }
                                break;
                            
                            case 5: // Exit
                                if (exitButton.state == 0) {
                                    exitButton.state = 1;
                                    exitButton.draw(gfx);
                                    exitButton.state = 0;
                                }
                                break;
                            
                            default:
                                break;
                        }
                    }
                }
                break;
            
            case STATE_OPTIONS:
                // Draw splash background
                if (splashImage != null) {
                    gfx.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                
                // Draw screen overlay
                if (screenOverlay != null) {
                    gfx.drawImage(screenOverlay, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                
                // Draw and handle option buttons
                if (sound.toggles[0] == 1) {
                    // toggles[0] is sound and toggles[1] is vibration, with 1 meaning on. Only the
                    // button for the current value is drawn and hit-tested.
                    soundOnButton.draw(gfx);
                } else {
                    soundOffButton.draw(gfx);
                }
                
                // Highlight selected sound option
                if (menuSelection == 0) {
                    if (sound.toggles[0] == 1) {
                        if (soundOnButton.state == 0) {
                            soundOnButton.state = 1;
                            soundOnButton.draw(gfx);
                            soundOnButton.state = 0;
                        }
                    } else if (soundOffButton.state == 0) {
                        soundOffButton.state = 1;
                        soundOffButton.draw(gfx);
                        soundOffButton.state = 0;
                    }
                }
                
                // Draw and handle vibration option buttons
                if (sound.toggles[1] == 1) {
                    vibrateOnButton.draw(gfx);
                } else {
                    vibrateOffButton.draw(gfx);
                }
                
                // Highlight selected vibration option
                if (menuSelection == 1) {
                    if (sound.toggles[1] == 1) {
                        if (vibrateOnButton.state == 0) {
                            vibrateOnButton.state = 1;
                            vibrateOnButton.draw(gfx);
                            vibrateOnButton.state = 0;
                        }
                    } else if (vibrateOffButton.state == 0) {
                        vibrateOffButton.state = 1;
                        vibrateOffButton.draw(gfx);
                        vibrateOffButton.state = 0;
                    }
                }
                
                // Draw home button
                gfx.drawImage(homeButtonImage, gameWidth - 55, gameHeight - 27, Graphics.TOP | Graphics.LEFT);
                break;
            
            case STATE_HELP:
                // Draw splash background
                gfx.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                
                // Draw screen overlay
                gfx.drawImage(screenOverlay, 0, 0, Graphics.TOP | Graphics.LEFT);
                
                // Draw home button
                gfx.drawImage(homeButtonImage, gameWidth - 55, gameHeight - 27, Graphics.TOP | Graphics.LEFT);
                
                // Draw help text
                gfx.setClip(helpPanel.x + 10, helpPanel.y - 4, helpPanel.width, helpPanel.height);
                // The clip bounds the wrapped text, since drawWrappedText stops once a line would
                // start below its bottom.
                drawWrappedText(helpPanel.text, gfx, helpPanel.textX + 10, helpPanel.textY - 4, 0, canvasWidth - 50, 0);
                gfx.setClip(0, 0, canvasWidth, canvasHeight);
                break;
                
            case STATE_ABOUT_DETAILS:
                // Draw about details
                gfx.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                gfx.drawImage(screenOverlay, 0, 0, Graphics.TOP | Graphics.LEFT);
                gfx.setColor(16777215); // white color
                drawWrappedText("Version 1.0\nDeveloped by", gfx, 0, 125, 0, gameWidth, 1);
                
                // Draw logo
                if (aboutLogoBack != null) {
                    gfx.drawImage(aboutLogoBack, gameWidth - 200 >> 1, (gameHeight - aboutLogoBack.getHeight() >> 1) + 65, Graphics.TOP | Graphics.LEFT);
                }
                
                // Draw home button
                gfx.drawImage(homeButtonImage, gameWidth - 55, gameHeight - 27, Graphics.TOP | Graphics.LEFT);
                break;
                
            case STATE_IDLE:
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Renders the game board and all game elements
     */
    private void drawGame() {
        // Draws through the graphics field, so it must run inside paint. Board cells are 48 by 48
        // from x 0 and y boardTop 44, so row r starts at 44 + 48r and the bottom row ends at 284.
        // Clear the game area
        graphics.setColor(16777215); // white color
        graphics.fillRect(0, 0, gameWidth, gameHeight);
        
        // Draw background tiles
        for (int yPos = 0; (yPos + 1) * backgroundTileHeight < gameHeight; yPos++) {
            // Draw left background
            graphics.drawImage(backgroundImage, 0, yPos * backgroundTileHeight, Graphics.TOP | Graphics.LEFT);
            // Draw right background
            graphics.drawImage(backgroundImage, gameWidth, yPos * backgroundTileHeight, Graphics.TOP | Graphics.RIGHT);
        }
        
        // Draw borders
        graphics.drawImage(topBorderImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(topBorderImage, 0, topBorderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(topBorderImage, 0, gameHeight - bottomBorderImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(bottomBorderImage, 0, gameHeight, Graphics.BOTTOM | Graphics.LEFT);
        
        // Rails above the start column and below the goal column show where the cart enters and
        // where it must leave.
        // Draw starting point track
        graphics.drawImage(railImage, currentCol * tileWidth, 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(railImage, currentCol * tileWidth, 2 + railImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        
        // Draw starting platform end caps
        graphics.drawImage(endCapImage, currentCol * tileWidth - 8, platformY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(endCapImage, (currentCol + 1) * tileWidth + 10, platformY, Graphics.TOP | Graphics.RIGHT);
        
        // Draw goal point
        graphics.drawImage(railImage, targetCol * tileWidth, boardTop - 1 + (targetRow + 1) * tileHeight, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(railImage, targetCol * tileWidth, boardTop - 1 + (targetRow + 1) * tileHeight + railImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        
        // Draw wheel animation
        graphics.drawImage(wheelImage, currentCol * tileWidth - 4 - wheelOffset, platformY + (endCapImage.getHeight() - wheelImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        
        // Draw board tile backgrounds
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                graphics.drawImage(cellBackground, col * tileWidth, boardTop + row * tileHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        
        // Draw track pieces with possible animation in-progress
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // While a move animates, the source cell is drawn only after the shift is
                // committed. The cells between are drawn shiftStep px off per their shiftX and
                // shiftY. The dragged piece is drawn slideProgress px from the first cell towards
                // the second.
                if (columnSliding || rowSliding) {
                    // Handle sliding animation
                    if (board[row][col] != -1) {
                        if (firstRow == row && firstCol == col) {
                            if (shiftDone) {
                                graphics.drawImage(pieceImages[board[row][col]], col * tileWidth, boardTop + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (secondRow == row && secondCol == col) {
                            if (!slideFinished) {
                                // Draw with row/column shift animation
                                if (!shiftDone) {
                                    // Draw columns/rows with vertical shifts
                                    if (shiftY[row][col] == 1) {
                                        graphics.drawImage(pieceImages[board[row][col]], col * tileWidth, boardTop + row * tileHeight + shiftStep, Graphics.TOP | Graphics.LEFT);
                                    } else if (shiftY[row][col] == -1) {
                                        graphics.drawImage(pieceImages[board[row][col]], col * tileWidth, boardTop + row * tileHeight - shiftStep, Graphics.TOP | Graphics.LEFT);
                                    }
                                    
                                    // Draw columns/rows with horizontal shifts
                                    if (shiftX[row][col] == 1) {
                                        graphics.drawImage(pieceImages[board[row][col]], col * tileWidth + shiftStep, boardTop + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                                    } else if (shiftX[row][col] == -1) {
                                        graphics.drawImage(pieceImages[board[row][col]], col * tileWidth - shiftStep, boardTop + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                
                                // Draw moving column/row
                                if (firstRow == secondRow) {
                                    if (secondCol > firstCol) {
                                        graphics.drawImage(pieceImages[draggedPiece], firstCol * tileWidth + slideProgress, boardTop + firstRow * tileHeight, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        graphics.drawImage(pieceImages[draggedPiece], firstCol * tileWidth - slideProgress, boardTop + firstRow * tileHeight, Graphics.TOP | Graphics.LEFT);
                                    }
                                } else if (secondRow > firstRow) {
                                    graphics.drawImage(pieceImages[draggedPiece], firstCol * tileWidth, boardTop + firstRow * tileHeight + slideProgress, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    graphics.drawImage(pieceImages[draggedPiece], firstCol * tileWidth, boardTop + firstRow * tileHeight - slideProgress, Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                graphics.drawImage(pieceImages[board[row][col]], col * tileWidth, boardTop + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (!shiftDone) {
                            // Draw cell with screen-shift animation
                            if (shiftY[row][col] == 0 && shiftX[row][col] == 0) {
                                graphics.drawImage(pieceImages[board[row][col]], col * tileWidth, boardTop + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                            } else {
                                // Draw with vertical shifts
                                if (shiftY[row][col] == 1) {
                                    graphics.drawImage(pieceImages[board[row][col]], col * tileWidth, boardTop + row * tileHeight + shiftStep, Graphics.TOP | Graphics.LEFT);
                                } else if (shiftY[row][col] == -1) {
                                    graphics.drawImage(pieceImages[board[row][col]], col * tileWidth, boardTop + row * tileHeight - shiftStep, Graphics.TOP | Graphics.LEFT);
                                }
                                
                                // Draw with horizontal shifts
                                if (shiftX[row][col] == 1) {
                                    graphics.drawImage(pieceImages[board[row][col]], col * tileWidth + shiftStep, boardTop + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                                } else if (shiftX[row][col] == -1) {
                                    graphics.drawImage(pieceImages[board[row][col]], col * tileWidth - shiftStep, boardTop + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        } else {
                            graphics.drawImage(pieceImages[board[row][col]], col * tileWidth, boardTop + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        graphics.drawImage(pieceImages[0], col * tileWidth, boardTop + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    // if no sliding
                    graphics.drawImage(pieceImages[board[row][col] == -1 ? 0 : board[row][col]], col * tileWidth, boardTop + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        
        // Draw selection indicators
        if (!paused && !introShowing) {
            // Draw green selection rectangle
            if (secondRow >= 0 && secondCol >= 0) {
                graphics.setColor(65280); // green color
                graphics.drawRect(secondCol * tileWidth, boardTop + secondRow * tileHeight, tileWidth - 1, tileHeight - 1);
            }
            
            // Draw keypad cursor
            if (cursorRow >= 0 && cursorCol >= 0) {
                graphics.setColor(65280); // green color
                graphics.drawRect(cursorCol * tileWidth, boardTop + cursorRow * tileHeight, tileWidth - 1, tileHeight - 1);
            }
            
            // Draw red selection rectangle
            if (firstRow >= 0 && firstCol >= 0) {
                graphics.setColor(16711680); // red color
                graphics.drawRect(firstCol * tileWidth, boardTop + firstRow * tileHeight, tileWidth - 1, tileHeight - 1);
            }
        }
        
        // In the failed state the plain cart is replaced by the crash strip below.
        if (gameState != STATE_FAILED) {
            graphics.drawImage(cartImage, cartX, cartY, Graphics.HCENTER | Graphics.VCENTER);
        }
        
        // Draw crash animation
        if (gameState == STATE_FAILED) {
            graphics.setClip(0, 0, gameWidth, gameHeight);
            
            // Draw cart based on direction
            if (cartDirection == 1) {
                // Moving left
                graphics.setClip(cartX - 52, cartY - 25, 50, 40);
                // cartFrames[d] is a strip of frames: 50 px wide for left and right crashes, 41 px
                // for up and down. The clip shows one frame and the offset picks frameIndex. Frame
                // 2 of a left crash draws the strip 100 px further left.
                graphics.drawImage(cartFrames[cartDirection], cartX - 52 - (frameIndex * 50), cartY - 25, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (cartDirection == 2) {
                // Moving right
                graphics.setClip(cartX - 20, cartY - 25, 50, 40);
                graphics.drawImage(cartFrames[cartDirection], cartX - 20 - (frameIndex * 50), cartY - 25, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (cartDirection == 0) {
                // Moving down
                graphics.setClip(cartX - 24, cartY - 20, 41, 51);
                graphics.drawImage(cartFrames[cartDirection], cartX - 24 - (frameIndex * 41), cartY - 20, Graphics.TOP | Graphics.LEFT);
                return;
            }
            // Moving up
            graphics.setClip(cartX - 24, cartY - 52, 41, 51);
            graphics.drawImage(cartFrames[cartDirection], cartX - 24 - (frameIndex * 41), cartY - 52, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Handles key release events
     */
    protected final void keyReleased(int keyCode) {
        // Do nothing based on current orientation
        if (getWidth() != gameWidth) {
            return;
        }
    }
    
    /**
     * Handles key repeat events
     */
    protected final void keyRepeated(int keyCode) {
        // Do nothing based on current orientation
        if (getWidth() != gameWidth) {
            return;
        }
    }
    
    /**
     * Handles pointer drag events
     */
    protected final void pointerDragged(int x, int y) {
        // Do nothing based on current orientation
        if (getWidth() != gameWidth) {
            return;
        }
        
        if (gameState >= STATE_ABOUT) {
            return;
        }
    }
    
    /**
     * Handles key press events
     */
    protected final void keyPressed(int keyCode) {
        // Keys are only recorded here; the game thread acts on pendingKey in run. Direction
        // keys and FIRE are mapped onto the codes for 2, 4, 6, 8 and 5 (Canvas digit codes
        // equal the ASCII values 49..56), so run handles one key set.
        // Do nothing in landscape mode
        if (getWidth() != gameWidth) {
            return;
        }
        
        // Soft key codes are accepted with either sign.
        if (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 21) {
            pendingKey = 6; // Soft key (select)
            return;
        }
        
        if (Math.abs(keyCode) == 7 || Math.abs(keyCode) == 22) {
            pendingKey = 7; // Soft key (back)
            return;
        }
        
        if (keyCode == KEY_NUM1) {
            pendingKey = KEY_NUM1;
            return;
        }
        
        if (keyCode == KEY_NUM3) {
            pendingKey = KEY_NUM3;
            return;
        }
        
        if (keyCode == KEY_NUM2) {
            pendingKey = KEY_NUM2;
            return;
        }
        
        if (keyCode == KEY_NUM8) {
            pendingKey = KEY_NUM8;
            return;
        }
        
        if (keyCode == KEY_NUM4) {
            pendingKey = KEY_NUM4;
            return;
        }
        
        if (keyCode == KEY_NUM6) {
            pendingKey = KEY_NUM6;
            return;
        }
        
        if (keyCode == KEY_NUM5) {
            pendingKey = KEY_NUM5;
            return;
        }
        
        switch (getGameAction(keyCode)) {
            case UP:
                pendingKey = KEY_NUM2;
                break;
            
            case LEFT:
                pendingKey = KEY_NUM4;
                break;
            
            case RIGHT:
                pendingKey = KEY_NUM6;
                break;
            
            case DOWN:
                pendingKey = KEY_NUM8;
                break;
            
            case FIRE:
                pendingKey = KEY_NUM5;
                break;
            
            default:
                break;
        }
    }
    
    /**
     * Handles pointer press events
     */
    protected final void pointerPressed(int x, int y) {
        // On menu screens a press only moves the highlight, and the action happens on release.
        // During play a press inside the board picks a cell. When paused or under the intro,
        // any press resumes instead.
        // Do nothing in landscape mode
        if (getWidth() != gameWidth) {
            return;
        }
        
        // Handle menu and UI interactions
        if (gameState >= STATE_ABOUT) {
            boolean handled = false;

            switch (gameState) {
                case STATE_MENU:
                    // Check continue button (only if paused)
                    if (paused) {
                        handled = continueButton.isPressed(x, y);
                        if (handled) {
                            menuSelection = 0;
                        }
                    }
                    
                    // Check other menu buttons
                    if (!handled) {
                        handled = newGameButton.isPressed(x, y);
                        if (handled) {
                            menuSelection = 1;
                        } else {
                            handled = optionButton.isPressed(x, y);
                            if (handled) {
                                menuSelection = 2;
                            } else {
                                handled = helpButton.isPressed(x, y);
                                if (handled) {
                                    menuSelection = 3;
                                } else {
                                    handled = aboutButton.isPressed(x, y);
                                    if (handled) {
                                        menuSelection = 4;
                                    } else {
                                        handled = exitButton.isPressed(x, y);
                                        if (handled) {
                                            menuSelection = 5;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                
                case STATE_OPTIONS:
                    // Check sound toggle options
                    if (sound.toggles[0] == 1) {
                        handled = soundOnButton.isPressed(x, y);
                        if (handled) {
                            menuSelection = 0;
                        }
                    } else {
                        handled = soundOffButton.isPressed(x, y);
                        if (handled) {
                            menuSelection = 0;
                        }
                    }
                    
                    // Check vibration toggle options
                    if (sound.toggles[1] == 1) {
                        handled = vibrateOnButton.isPressed(x, y);
                        if (handled) {
                            menuSelection = 1;
                        }
                    } else {
                        handled = vibrateOffButton.isPressed(x, y);
                        if (handled) {
                            menuSelection = 1;
                        }
                    }
                    break;
                
                default:
                    break;
            }
            return;
        }
        
        if (!paused && !introShowing) {
            // End screens still accept board taps for their first 29 ticks. After that a press on
            // the complete screen starts the next level, and on the failed screen it selects a
            // button.
            if (gameState != STATE_COMPLETE && gameState != STATE_FAILED || stateTicks <= 29) {
                // Handle board tile selection
                if (x > 0 && x < (cols + 1) * tileWidth && 
                    y > boardTop && y < boardTop + (rows + 1) * tileHeight) {
                    
                    // Find which cell was pressed
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            // Edges are exclusive, so a press exactly on a cell border selects
                            // nothing.
                            int cellX = col * tileWidth;
                            int cellY = boardTop + row * tileHeight;
                            
                            if (x > cellX && x < cellX + tileWidth && 
                                y > cellY && y < cellY + tileHeight) {
                                selCol = col;
                                selRow = row;
                                // finishSwap handles this on the game thread near the end of the
                                // next tick.
                                pendingTouch = 5; // Tile selection touch
                            }
                        }
                    }
                }
                return;
            }
            
            // Handle end-of-level UI
            if (gameState == STATE_COMPLETE) {
                newGame = true;
                generateLevel();
            }
            
            if (gameState == STATE_FAILED && stateTicks > 30) {
                // Check the menu button (right side)
                if (y > (gameHeight >> 1) + 40 && 
                    y < (gameHeight >> 1) + 100 && 
                    x > gameWidth - 135 && 
                    x < gameWidth - 70) {
                    menuSelection = 1;
                    return;
                }
                
                // Check the retry button (left side)
                if (y > (gameHeight >> 1) + 40 && 
                    y < (gameHeight >> 1) + 100 && 
                    x > 45 && 
                    x < 130) {
                    menuSelection = 0;
                }
            }
            return;
        }
        
        // Resume game when paused or intro showing
        // Reached only when paused or under the intro, because every path through the play branch
        // above returns.
        paused = false;
        introShowing = false;
        
        // Start movement sound if appropriate
        if (gameState != STATE_COMPLETE && gameState != STATE_FAILED) {
            // The movement sound restarts only once the cart is on the board or past animStep 99,
            // which is where updateCart first starts it.
            if (cartY > boardTop || animStep > 99) {
                try {
                    sound.load("/res/sound/trollyMove.wav", 4);
                    sound.play();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles pointer release events
     */
    protected final void pointerReleased(int x, int y) {
        // Menu actions fire on release, and only when the release lands on the button. The
        // home button is the bottom-right rectangle the size of homeButtonImage.
        // Do nothing based on orientation
        if (getWidth() != gameWidth) {
            return;
        }
        
        // Handle UI interactions
        if (gameState >= STATE_ABOUT) {
            boolean handled = false;
            
            switch (gameState) {
                case STATE_MENU:
                    // Exit
                    handled = exitButton.isReleased(x, y);
                    if (handled) {
                        midlet.exit();
                        return;
                    }

                    // Resume game
                    if (paused) {
                        handled = continueButton.isReleased(x, y);
                        if (handled) {
                            // previousMenuSelection is remembered so that returning from a
                            // sub-screen or a pause highlights the same entry.
                            previousMenuSelection = menuSelection;
                            setGameState(STATE_GAME);
                        }
                    }
                    
                    // New game
                    if (!handled) {
                        handled = newGameButton.isReleased(x, y);
                        if (handled) {
                            newGame = true;
                            previousMenuSelection = menuSelection;
                            setGameState(STATE_SPLASH);
                            return;
                        }
                        
                        // Options menu
                        handled = optionButton.isReleased(x, y);
                        if (handled) {
                            previousMenuSelection = menuSelection;
                            setGameState(STATE_OPTIONS);
                            return;
                        }
                        
                        // Help menu
                        handled = helpButton.isReleased(x, y);
                        if (handled) {
                            previousMenuSelection = menuSelection;
                            setGameState(STATE_HELP);
                            return;
                        }
                        
                        // About info
                        handled = aboutButton.isReleased(x, y);
                        if (handled) {
                            previousMenuSelection = menuSelection;
                            setGameState(STATE_ABOUT_DETAILS);
                            return;
                        }
                    }
                    break;
                
                case STATE_OPTIONS:
                    // Toggle sound setting
                    if (sound.toggles[0] == 1) {
                        handled = soundOnButton.isReleased(x, y);
                        if (handled) {
                            sound.toggles[0] = 0;
                        }
                    } else {
                        handled = soundOffButton.isReleased(x, y);
                        if (handled) {
                            sound.toggles[0] = 1;
                        }
                    }
                    
                    // Toggle vibration setting
                    if (sound.toggles[1] == 1) {
                        handled = vibrateOnButton.isReleased(x, y);
                        if (handled) {
                            sound.toggles[1] = 0;
                        }
                    } else {
                        handled = vibrateOffButton.isReleased(x, y);
                        if (handled) {
                            sound.toggles[1] = 1;
                        }
                    }
                    
                    // Return to menu if home button pressed
                    if (x > gameWidth - homeButtonImage.getWidth() && 
                        y > gameHeight - homeButtonImage.getHeight()) {
                        menuSelection = previousMenuSelection;
                        setGameState(STATE_MENU);
                        return;
                    }
                    break;
                
                case STATE_HELP:
                    // Return to menu if home button pressed
                    if (x > gameWidth - homeButtonImage.getWidth() && 
                        y > gameHeight - homeButtonImage.getHeight()) {
                        menuSelection = previousMenuSelection;
                        setGameState(STATE_MENU);
                        return;
                    }
                    break;
                
                case STATE_ABOUT_DETAILS:
                    // Return to menu if home button pressed
                    if (x > gameWidth - homeButtonImage.getWidth() && 
                        y > gameHeight - homeButtonImage.getHeight()) {
                        menuSelection = previousMenuSelection;
                        setGameState(STATE_MENU);
                    }
                    break;
                
                default:
                    break;
            }
            return;
        }
        
        // Handle game interactions
        switch (gameState) {
            case STATE_GAME:
                // Show menu when home button pressed
                if (x > gameWidth - homeButtonImage.getWidth() && 
                    y > gameHeight - homeButtonImage.getHeight()) {
                    // Routed through pendingKey 7 so the game thread pauses exactly as it does for
                    // the back soft key.
                    pendingKey = 7; // Menu key
                    return;
                }
                break;
                
            case STATE_FAILED:
                if (stateTicks > 30) {
                    // Back to the menu
                    if (y > (gameHeight >> 1) + 40 && 
                        y < (gameHeight >> 1) + 100 && 
                        x > gameWidth - 100 && 
                        x < gameWidth - 100 + rightButtonImages[0].getWidth()) {
                        // The menu box is the menu button as drawn, from x 140, on y 200..260; the
                        // retry box below is x 45..130 on the same rows.
                        sound.pause();
                        paused = false;
                        newGame = true;
                        menuSelection = previousMenuSelection;
                        setGameState(STATE_MENU);
                        return;
                    }
                    
                    // Retry level - restart
                    if (y > (gameHeight >> 1) + 40 && 
                        y < (gameHeight >> 1) + 100 && 
                        x > 45 && 
                        x < 130) {
                        stateTicks = 0;
                        restartLevel();
                        newGame = false; // Continue same game
                    }
                }
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Handles track piece selection and swapping
     */
    private void finishSwap() {
        // Runs on the game thread for a pending tap. The first tap picks a piece. A second tap in
        // the same row or column starts a move, and any other second tap cancels. Taps on the
        // cart's cell and taps while a move animates are ignored. A move is also cancelled when
        // the cart's cell lies between the two cells, ends included.
        switch (pendingTouch) {
            case 5:
                // Handle board touch
                if (selRow == trackRow && selCol == trackCol || columnSliding || rowSliding) {
                    break;
                }
                
                if (!hasFirstSelection) {
                    // First selection made
                    hasFirstSelection = true;
                    firstRow = selRow;
                    firstCol = selCol;
                    cursorRow = firstRow;
                    cursorCol = firstCol;
                } else if ((selRow != firstRow || selCol == firstCol) && 
                          (selCol != firstCol || selRow == firstRow)) {
                    // Reset selection if not in the same row or column
                    // Reached when the second tap is the first cell again, or shares neither a row
                    // nor a column with it.
                    columnSliding = false;
                    rowSliding = false;
                    hasFirstSelection = false;
                    firstRow = -1;
                    firstCol = -1;
                    secondRow = -1;
                    secondCol = -1;
                } else {
                    // Second selection made - prepare for swap with animation
                    secondRow = selRow;
                    secondCol = selCol;
                    // The dragged piece is copied now. board itself changes only when swapCells
                    // runs at the end of the shift.
                    draggedPiece = board[firstRow][firstCol];
                    
                    // Determine if row or column swap and initialize shift arrays
                    if (firstRow == secondRow && firstCol != secondCol) {
                        // Horizontal row swap
                        rowSliding = true;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                shiftY[row][col] = 0;
                                shiftX[row][col] = 0;
                            }
                        }
                    } else if (firstCol == secondCol && firstRow != secondRow) {
                        // Vertical column swap
                        columnSliding = true;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                shiftY[row][col] = 0;
                                shiftX[row][col] = 0;
                            }
                        }
                    }
                    
                    shiftStep = 0;
                    slideProgress = 0;
                    
                    // Check if cart is in the way of the proposed swap
                    boolean cartInPath = false;
                    
                    if (firstRow == secondRow) {
                        // Horizontal row swap - check if cart is in the way
                        if (secondCol > firstCol) {
                            for (int trackIndex = firstCol; trackIndex <= secondCol; trackIndex++) {
                                if (firstRow == trackRow && trackCol == trackIndex) {
                                    cartInPath = true;
                                    break;
                                }
                            }
                        } else {
                            for (int trackIndex = secondCol; trackIndex <= firstCol; trackIndex++) {
                                if (firstRow == trackRow && trackCol == trackIndex) {
                                    cartInPath = true;
                                    break;
                                }
                            }
                        }
                    } else if (secondRow > firstRow) {
                        // Vertical column swap downward - check if cart is in the way
                        for (int trackIndex = firstRow; trackIndex <= secondRow; trackIndex++) {
                            if (trackRow == trackIndex && trackCol == firstCol) {
                                cartInPath = true;
                                break;
                            }
                        }
                    } else {
                        // Vertical column swap upward - check if cart is in the way
                        for (int trackIndex = secondRow; trackIndex <= firstRow; trackIndex++) {
                            if (trackRow == trackIndex && trackCol == firstCol) {
                                cartInPath = true;
                                break;
                            }
                        }
                    }
                    
                    // Cancel swap if cart is in the way
                    if (cartInPath) {
                        columnSliding = false;
                        rowSliding = false;
                        hasFirstSelection = false;
                        firstRow = -1;
                        firstCol = -1;
                        secondRow = -1;
                        secondCol = -1;
                        break;
                    }
                    
                    // Set up shift values for animation
                    
                    // Cells between the two move one tile towards the first cell: -1 means left or
                    // up, 1 means right or down. Example: first (2,1) and second (2,3) mark (2,2)
                    // and (2,3) with -1.
                    if (firstRow == secondRow) {
                        // For row swaps, set horizontal shifts
                        if (secondCol > firstCol) {
                            for (int j = firstCol + 1; j <= secondCol; j++) {
                                shiftX[firstRow][j] = -1;
                            }
                        } else {
                            for (int j = secondCol; j < firstCol; j++) {
                                shiftX[firstRow][j] = 1;
                            }
                        }
                    } else if (firstCol == secondCol) {
                        // For column swaps, set vertical shifts
                        if (secondRow > firstRow) {
                            for (int j = firstRow + 1; j <= secondRow; j++) {
                                shiftY[j][firstCol] = -1;
                            }
                        } else {
                            for (int j = secondRow; j < firstRow; j++) {
                                shiftY[j][firstCol] = 1;
                            }
                        }
                    }
                    
                    // Start the animation
                    slideFinished = false;
                    shiftDone = false;
                    // Only hasFirstSelection is cleared here. The first and second cells stay set
                    // until the slide ends, because drawGame and swapCells read them.
                    hasFirstSelection = false;
                }
                break;
                
            default:
                break;
        }
        
        pendingTouch = 0;
    }

    /**
     * Moves the piece at (row1, col1) to (row2, col2), shifting the cells in between
     */
    private void swapCells(int row1, int col1, int row2, int col2) {
        // Create a copy of the board
        byte[][] copy = new byte[rows][cols];
        
        // Moves the piece at (row1, col1) to (row2, col2) and shifts the cells between one step
        // back towards the start. Example: row [a,b,c,d,e] with col1 1 and col2 3 becomes
        // [a,c,d,b,e]; with col1 3 and col2 1 it becomes [a,d,b,c,e]. Reading from a full copy
        // keeps shifted cells from overwriting ones still to be read. Cells that share neither row
        // nor column leave the board unchanged.
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < cols; ++j) {
                copy[i][j] = board[i][j];
            }
        }
        
        // Swap based on whether it's a row or column swap
        if (row1 == row2) {
            // Row swap - shift elements in the row
            if (col2 > col1) {
                for (int i = col1; i < col2; ++i) {
                    board[row1][i] = copy[row1][i + 1];
                }
                
                board[row2][col2] = copy[row1][col1];
                return;
            }
            for (int i = col2 + 1; i <= col1; ++i) {
                board[row1][i] = copy[row1][i - 1];
            }
            
            board[row2][col2] = copy[row1][col1];
            return;
        }
        if (col1 == col2) {
            // Column swap - shift elements in the column
            if (row2 > row1) {
                for (int i = row1; i < row2; ++i) {
                    board[i][col1] = copy[i + 1][col1];
                }
                
                board[row2][col2] = copy[row1][col1];
                return;
            }
            for (int i = row2 + 1; i <= row1; ++i) {
                board[i][col1] = copy[i - 1][col1];
            }
            
            board[row2][col2] = copy[row1][col1];
        }
    }

    /**
     * Animates cart movement along track
     */
    private void animateCart(int row, int col, int pieceType, int direction) {
        // Advances the cart one tick on piece pieceType at (row, col). direction 1 runs the piece
        // forward and 0 in reverse. Each piece and direction pair fixes the exit edge and the
        // fromDirection passed to setTrackPiece for the next cell (0 down, 1 left, 2 up, 3 right).
        // Running off the board edge sets derailed. It counts as a win only when the cart leaves
        // the goal cell through the bottom edge, which is what sets atTrackEnd.
        // Set drawing color
        graphics.setColor(4693759);
        
        switch (direction) {
            case 0: // Traversing the piece in reverse
                switch (pieceType) {
                    case 0: // Vertical straight
                        cartDirection = 3;
                        // Straight pieces move the cart one pixel per tick. The next cell is
                        // entered on the tick moveStep passes 42, and moveStep restarts at 0.
                        if (moveStep <= 42) {
                            --cartY;
                        } else if (moveStep > 42) {
                            --cartY;
                            moveStep = 0;
                            
                            // Move to next track piece
                            if (row - 1 >= 0) {
                                setTrackPiece(row - 1, col, 2);
                            } else {
                                // Check if reached goal
                                if (row == targetRow && col == targetCol) {
                                    atTrackEnd = false;
                                }
                                
                                derailed = true;
                            }
                        }
                        break;
                    
                    case 1: // Horizontal straight
                        cartDirection = 2;
                        if (moveStep <= 42) {
                            ++cartX;
                        } else if (moveStep > 42) {
                            ++cartX;
                            moveStep = 0;
                            
                            // Move to next track piece
                            if (col + 1 <= cols - 1) {
                                setTrackPiece(row, col + 1, 3);
                            } else {
                                // Check if reached goal
                                if (row == targetRow && col == targetCol) {
                                    atTrackEnd = false;
                                }
                                
                                derailed = true;
                            }
                        }
                        break;
                    
                    case 2: // Curve around the bottom-left corner
                        cartDirection = 0;
                        if (moveStep <= 45) {
                            int xBase = col * tileWidth;
                            int yBase = boardTop + row * tileHeight + tileHeight;
                            int angle = 270 + (moveStep << 1);
                            // Curves are quarter circles of radius 23 around a tile corner, 2
                            // degrees per tick, so moveStep 0..45 spans 90 degrees. lookupSin(90 -
                            // a) is cos a scaled by 16384, and >> 14 scales it back. Here the
                            // corner is the bottom-left one. Angle 270 gives (xBase, yBase - 23)
                            // on the left edge; angle 360 gives (xBase + 23, yBase) on the bottom
                            // edge.
                            cartX = xBase + (23 * lookupSin(90 - angle) >> 14);
                            cartY = yBase + (23 * lookupSin(angle) >> 14);
                        } else if (moveStep > 45) {
                            moveStep = 0;
                            
                            // Move to next track piece
                            if (row + 1 <= rows - 1) {
                                setTrackPiece(row + 1, col, 0);
                            } else {
                                // Check if reached goal
                                if (row == targetRow && col == targetCol) {
                                    // Leaving the goal cell through the bottom edge is the only
                                    // case that sets atTrackEnd to true.
                                    atTrackEnd = true;
                                }
                                
                                derailed = true;
                            }
                        }
                        break;
                    
                    case 3: // Curve around the top-left corner
                        cartDirection = 1;
                        if (moveStep <= 45) {
                            int xBase = col * tileWidth;
                            int yBase = boardTop + row * tileHeight;
                            int angle = moveStep << 1;
                            // Angle 0 starts on the top edge at (xBase + 23, yBase). Angle 90 ends
                            // on the left edge at (xBase, yBase + 23).
                            cartX = xBase + (23 * lookupSin(90 - angle) >> 14);
                            cartY = yBase + (23 * lookupSin(angle) >> 14);
                        } else if (moveStep > 45) {
                            moveStep = 0;
                            
                            // Move to next track piece
                            if (col - 1 >= 0) {
                                setTrackPiece(row, col - 1, 1);
                            } else {
                                // Check if reached goal
                                if (row == targetRow && col == targetCol) {
                                    atTrackEnd = false;
                                }
                                
                                derailed = true;
                            }
                        }
                        break;
                    
                    case 4: // Curve around the top-right corner
                        cartDirection = 3;
                        if (moveStep <= 45) {
                            int xBase = col * tileWidth + tileWidth;
                            int yBase = boardTop + row * tileHeight;
                            int angle = 90 + (moveStep << 1);
                            cartX = xBase + (23 * lookupSin(90 - angle) >> 14);
                            cartY = yBase + (23 * lookupSin(angle) >> 14);
                        } else if (moveStep > 45) {
                            moveStep = 0;
                            
                            // Move to next track piece
                            if (row - 1 >= 0) {
                                setTrackPiece(row - 1, col, 2);
                            } else {
                                // Check if reached goal
                                if (row == targetRow && col == targetCol) {
                                    atTrackEnd = false;
                                }
                                
                                derailed = true;
                            }
                        }
                        break;
                    
                    case 5: // Curve around the bottom-right corner
                        cartDirection = 2;
                        if (moveStep <= 45) {
                            int xBase = col * tileWidth + tileWidth;
                            int yBase = boardTop + row * tileHeight + tileHeight;
                            int angle = 180 + (moveStep << 1);
                            cartX = xBase + (23 * lookupSin(90 - angle) >> 14);
                            cartY = yBase + (23 * lookupSin(angle) >> 14);
                        } else if (moveStep > 45) {
                            moveStep = 0;
                            
                            // Move to next track piece
                            if (col + 1 <= cols - 1) {
                                setTrackPiece(row, col + 1, 3);
                            } else {
                                // Check if reached goal
                                if (row == targetRow && col == targetCol) {
                                    atTrackEnd = false;
                                }
                                
                                derailed = true;
                            }
                        }
                        break;
                    
                    default:
                        break;
                }
                break;
            
            case 1: // Traversing the piece forward
                switch (pieceType) {
                    case 0: // Vertical straight
                        cartDirection = 0;
                        if (moveStep <= 42) {
                            ++cartY;
                        } else if (moveStep > 42) {
                            ++cartY;
                            moveStep = 0;
                            
                            // Move to next track piece
                            if (row + 1 <= rows - 1) {
                                setTrackPiece(row + 1, col, 0);
                            } else {
                                // Check if reached goal
                                if (row == targetRow && col == targetCol) {
                                    atTrackEnd = true;
                                }
                                
                                derailed = true;
                            }
                        }
                        break;
                    
                    case 1: // Horizontal straight
                        cartDirection = 1;
                        if (moveStep <= 42) {
                            --cartX;
                        } else if (moveStep > 42) {
                            --cartX;
                            moveStep = 0;
                            
                            // Move to next track piece
                            if (col - 1 >= 0) {
                                setTrackPiece(row, col - 1, 1);
                            } else {
                                // Check if reached goal
                                if (row == targetRow && col == targetCol) {
                                    atTrackEnd = false;
                                }
                                
                                derailed = true;
                            }
                        }
                        break;
                    
                    case 2: // Curve around the bottom-left corner
                        cartDirection = 1;
                        if (moveStep <= 45) {
                            int xBase = col * tileWidth;
                            int yBase = boardTop + row * tileHeight + tileHeight;
                            int angle = 360 - (moveStep << 1);
                            // Forward runs use the same arcs with the angle decreasing, so the
                            // cart enters where the reverse run leaves.
                            cartX = xBase + (23 * lookupSin(90 - angle) >> 14);
                            cartY = yBase + (23 * lookupSin(angle) >> 14);
                        } else if (moveStep > 45) {
                            moveStep = 0;
                            
                            // Move to next track piece
                            if (col - 1 >= 0) {
                                setTrackPiece(row, col - 1, 1);
                            } else {
                                // Check if reached goal
                                if (row == targetRow && col == targetCol) {
                                    atTrackEnd = false;
                                }
                                
                                derailed = true;
                            }
                        }
                        break;
                    
                    case 3: // Curve around the top-left corner
                        cartDirection = 3;
                        if (moveStep <= 45) {
                            int xBase = col * tileWidth;
                            int yBase = boardTop + row * tileHeight;
                            int angle = 90 - (moveStep << 1);
                            cartX = xBase + (23 * lookupSin(90 - angle) >> 14);
                            cartY = yBase + (23 * lookupSin(angle) >> 14);
                        } else if (moveStep > 45) {
                            moveStep = 0;
                            
                            // Move to next track piece
                            if (row - 1 >= 0) {
                                setTrackPiece(row - 1, col, 2);
                            } else {
                                // Check if reached goal
                                if (row == targetRow && col == targetCol) {
                                    atTrackEnd = false;
                                }
                                
                                derailed = true;
                            }
                        }
                        break;
                    
                    case 4: // Curve around the top-right corner
                        cartDirection = 2;
                        if (moveStep <= 45) {
                            int xBase = col * tileWidth + tileWidth;
                            int yBase = boardTop + row * tileHeight;
                            int angle = 180 - (moveStep << 1);
                            cartX = xBase + (23 * lookupSin(90 - angle) >> 14);
                            cartY = yBase + (23 * lookupSin(angle) >> 14);
                        } else if (moveStep > 45) {
                            moveStep = 0;
                            
                            // Move to next track piece
                            if (col + 1 <= cols - 1) {
                                setTrackPiece(row, col + 1, 3);
                            } else {
                                // Check if reached goal
                                if (row == targetRow && col == targetCol) {
                                    atTrackEnd = false;
                                }
                                
                                derailed = true;
                            }
                        }
                        break;
                    
                    case 5: // Curve around the bottom-right corner
                        cartDirection = 0;
                        if (moveStep <= 45) {
                            int xBase = col * tileWidth + tileWidth;
                            int yBase = boardTop + row * tileHeight + tileHeight;
                            int angle = 270 - (moveStep << 1);
                            cartX = xBase + (23 * lookupSin(90 - angle) >> 14);
                            cartY = yBase + (23 * lookupSin(angle) >> 14);
                        } else if (moveStep > 45) {
                            moveStep = 0;
                            
                            // Move to next track piece
                            if (row + 1 <= rows - 1) {
                                setTrackPiece(row + 1, col, 0);
                            } else {
                                // Check if reached goal
                                if (row == targetRow && col == targetCol) {
                                    atTrackEnd = true;
                                }
                                
                                derailed = true;
                            }
                        }
                        break;
                    
                    default:
                        break;
                }
                break;
            
            default:
                // trackDir is still -1 when the cart lands on a start piece it cannot enter, and
                // that derails the cart here.
                derailed = true;
                break;
        }
    }
    
    /**
     * Determines valid track piece at position based on direction
     */
    private void setTrackPiece(int row, int col, int fromDirection) {
        // Picks the run direction for the cell the cart enters, or derails when no edge of the
        // piece faces the cart. The board is read as it is now, so a swap can still change the
        // piece ahead before the cart arrives. For example, entering moving down means entering
        // through the top edge. Only vertical (forward), the top-left curve (reverse) and the
        // top-right curve (forward) connect there.
        switch (fromDirection) {
            case 0: // Moving down into the cell
                if (board[row][col] == 0) { // Vertical
                    trackRow = row;
                    trackCol = col;
                    trackPiece = 0;
                    trackDir = 1;
                } else if (board[row][col] == 3) { // Curve around the top-left corner
                    trackRow = row;
                    trackCol = col;
                    trackPiece = 3;
                    trackDir = 0;
                } else if (board[row][col] == 4) { // Curve around the top-right corner
                    trackRow = row;
                    trackCol = col;
                    trackPiece = 4;
                    trackDir = 1;
                } else {
                    derailed = true;
                }
                break;
            
            case 1: // Moving left into the cell
                if (board[row][col] == 1) { // Horizontal
                    trackRow = row;
                    trackCol = col;
                    trackPiece = 1;
                    trackDir = 1;
                } else if (board[row][col] == 4) { // Curve around the top-right corner
                    trackRow = row;
                    trackCol = col;
                    trackPiece = 4;
                    trackDir = 0;
                } else if (board[row][col] == 5) { // Curve around the bottom-right corner
                    trackRow = row;
                    trackCol = col;
                    trackPiece = 5;
                    trackDir = 1;
                } else {
                    derailed = true;
                }
                break;
            
            case 2: // Moving up into the cell
                if (board[row][col] == 0) { // Vertical
                    trackRow = row;
                    trackCol = col;
                    trackPiece = 0;
                    trackDir = 0;
                } else if (board[row][col] == 2) { // Curve around the bottom-left corner
                    trackRow = row;
                    trackCol = col;
                    trackPiece = 2;
                    trackDir = 1;
                } else if (board[row][col] == 5) { // Curve around the bottom-right corner
                    trackRow = row;
                    trackCol = col;
                    trackPiece = 5;
                    trackDir = 0;
                } else {
                    derailed = true;
                }
                break;
            
            case 3: // Moving right into the cell
                if (board[row][col] == 1) { // Horizontal
                    trackRow = row;
                    trackCol = col;
                    trackPiece = 1;
                    trackDir = 0;
                } else if (board[row][col] == 3) { // Curve around the top-left corner
                    trackRow = row;
                    trackCol = col;
                    trackPiece = 3;
                    trackDir = 1;
                } else if (board[row][col] == 2) { // Curve around the bottom-left corner
                    trackRow = row;
                    trackCol = col;
                    trackPiece = 2;
                    trackDir = 0;
                } else {
                    derailed = true;
                }
                break;
            
            default:
                break;
        }
    }
    
    /**
     * Updates cart position and animation
     */
    private void updateCart() {
        // Runs in two phases. While cartMoving, the cart drops from y -52. It moves 2 px per tick
        // while animStep < 90, which is 29 ticks and reaches y 6. It pauses while animStep runs
        // 90..120. Then it moves 1 px per tick until it reaches boardTop 44 and lands on the start
        // cell. After landing, each tick advances moveStep and runs animateCart. A derail then
        // ends the level as won when atTrackEnd is set, or as failed otherwise.
        if (cartMoving) {
            // Animate falling from start position
            animStep += 3;
            if (animStep < 90) {
                cartY += 2;
            } else if (animStep > 120) {
                ++cartY;
                // animStep is a byte. Clamping at 120 keeps animStep + 3 at most 123, inside the
                // byte range.
                animStep = 120;
                
                // Roll the platform slightly
                wheelOffset += 5;
                // The platform slides out by up to tileWidth - 8 = 40 px during the slow part of
                // the drop. It slides back by 5 px per tick once the cart is on the track.
                if (wheelOffset > tileWidth - 8) {
                    wheelOffset = tileWidth - 8;
                }
            }
            
            // Cart has reached the board
            if (cartY >= boardTop) {
                // Only start pieces with a top edge set trackDir. Any other piece leaves it at -1,
                // so the first animateCart call derails.
                if (board[currentRow][currentCol] == 0) {
                    trackDir = 1;
                } else if (board[currentRow][currentCol] == 3) {
                    trackDir = 0;
                } else if (board[currentRow][currentCol] == 4) {
                    trackDir = 1;
                }
                
                trackRow = currentRow;
                trackCol = currentCol;
                trackPiece = board[currentRow][currentCol];
                moveStep = 0;
                derailed = false;
                cartY = boardTop;
                cartMoving = false;
                animStep = 0;
                
                // Start cart animation
                animateCart(trackRow, trackCol, trackPiece, trackDir);
                return;
            }
            // animStep only takes multiples of 3, so 99 is hit exactly once during the drop, on
            // the 33rd tick, while the cart is still paused above the board.
            if (animStep == 99) {
                // Play movement sound
                try {
                    sound.load("/res/sound/trollyMove.wav", 4);
                    sound.play();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            // Cart is moving
            wheelOffset -= 5;
            if (wheelOffset < 0) {
                wheelOffset = 0;
            }
            
            ++moveStep;
            if (!derailed) {
                // Normal movement
                animateCart(trackRow, trackCol, trackPiece, trackDir);
            } else if (atTrackEnd) {
                // Cart leaves the board at the goal
                cartY += 10;
                // A winning cart falls 10 px per tick until y 300, and then the level is complete.
                if (cartY > 300) {
                    cartY = 300;
                    gameState = STATE_COMPLETE;
                    stateTicks = 0;
                }
                fallPlaying = false;
                sound.stop();
            } else {
                // Play falling sound
                try {
                    sound.stop();
                    sound.load("/res/sound/trollyFall.amr", 5);
                    new Thread(new SoundLoader(sound)).start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                // Enter crash animation state
                fallPlaying = false;
                gameState = STATE_FAILED;
                if (sound.toggles[1] == 1) {
                    midlet.display.vibrate(500);
                }
                stateTicks = 0;
                frameIndex = 0;
            }
            
            // Update start cell from the cart position
            // Integer division by the 48 px tile. For example, cartX 100 gives (100 + 20) / 48 =
            // column 2.
            startCol = (cartX + 20) / tileWidth;
            startRow = (cartY + 20 - boardTop) / tileHeight;
        }
    }
    
    /**
     * Handles app hiding (minimize/pause)
     */
    public final void hideNotify() {
        // paused makes run skip updateCart and the swap animation and shows the pause overlay. Only
        // play is paused, since paused also offers Continue on the menu. End screens are left
        // running.
        if (gameState == STATE_GAME) {
            paused = true;
            sound.pause();
        }
    }
    
    /**
     * Main game loop
     */
    public final void run() {
        // Game loop on its own thread. Each tick advances stateTicks, applies one pending key,
        // steps the animations, applies a pending tap, sleeps to make the tick at least 50 ms (at
        // most 20 ticks a second) and requests a repaint. It runs while gameThread still refers to
        // this thread.
        Thread currentThread = Thread.currentThread();
        
        // Main game loop
        while (gameThread == currentThread) {
            // Update state timer
            ++stateTicks;
            frameStartTime = System.currentTimeMillis();
            
            // Skip processing in landscape mode
            if (getWidth() != gameWidth) {
                // With a width other than 240 the tick ends here, before the sleep and the
                // repaint.
                continue;
            }
            
            try {
                // Handle which state will be shown
                switch (gameState) {
                    case STATE_ABOUT: // Logo screen
                        // 60 ticks is about 3 s on the logo screen.
                        if (stateTicks > 60) {
                            menuSelection = 0;
                            setGameState(STATE_MENU);
                        }
                        break;
                        
                    default:
                        break;
                }
                
                // Handle different key inputs based on pendingKey
                switch (pendingKey) {
                    case 6: // Soft key (select)
                        if (gameState == STATE_FAILED) {
                            if (stateTicks > 30) {
                                stateTicks = 0;
                                restartLevel();
                                newGame = false;
                            }
                        } else {
                            keyPressed(KEY_NUM5); // Treat as center key
                            break;
                        }
                        pendingKey = 0;
                        break;
                    
                    case 7: // Soft key (back)
                        switch (gameState) {
                            case STATE_SPLASH:
                            case STATE_OPTIONS:
                            case STATE_HELP:
                            case STATE_ABOUT_DETAILS:
                                menuSelection = previousMenuSelection;
                                setGameState(STATE_MENU);
                                break;
                            
                            case STATE_GAME:
                                sound.pause();
                                paused = true;
                                menuSelection = previousMenuSelection;
                                setGameState(STATE_MENU);
                                break;
                            
                            case STATE_FAILED:
                                sound.pause();
                                paused = false;
                                newGame = true;
                                menuSelection = previousMenuSelection;
                                setGameState(STATE_MENU);
                                break;
                            
                            case STATE_MENU:
                                midlet.exit();
                                break;
                            
                            default:
                                break;
                        }
                        pendingKey = 0;
                        break;
                    
                    case KEY_NUM2: // Up key (2 on keypad)
                        switch (gameState) {
                            case STATE_GAME:
                                if (gameState == STATE_GAME && !paused && !introShowing && 
                                    cursorRow > 0) {
                                    --cursorRow;
                                }
                                break;
                            
                            case STATE_MENU:
                                // Paused menus cycle 0..4 with Continue on top; otherwise they
                                // cycle 1..4. Exit, selection 5, is reached only by touch.
                                if (paused) {
                                    // Menu navigation with pause - 0 - 4
                                    if (menuSelection > 0) {
                                        --menuSelection;
                                    } else {
                                        menuSelection = 4;
                                    }
                                } else {
                                    // Menu navigation without pause - 1 - 4
                                    if (menuSelection > 1) {
                                        --menuSelection;
                                    } else {
                                        menuSelection = 4;
                                    }
                                }
                                break;
                                
                            case STATE_OPTIONS:
                                if (menuSelection == 0) {
                                    menuSelection = 1;
                                } else {
                                    menuSelection = 0;
                                }
                                break;
                                
                            default:
                                break;
                        }
                        pendingKey = 0;
                        break;
                    
                    case KEY_NUM4: // Left key (4 on keypad)
                        if (gameState == STATE_FAILED) {
                            if (menuSelection == 0) {
                                menuSelection = 1;
                            } else {
                                menuSelection = 0;
                            }
                        } else if (gameState == STATE_GAME && !paused && !introShowing &&
                                 cursorCol > 0) {
                            --cursorCol;
                        }
                        pendingKey = 0;
                        break;
                    
                    case KEY_NUM5: // Center key (5 on keypad)
                        if (gameState == STATE_MENU) {
                            // Handle menu selection
                            switch (menuSelection) {
                                case 0: // Continue
                                    previousMenuSelection = menuSelection;
                                    setGameState(STATE_GAME);
                                    break;
                                
                                case 1: // New Game
                                    previousMenuSelection = menuSelection;
                                    newGame = true;
                                    setGameState(STATE_SPLASH);
                                    break;
                                
                                case 2: // Options
                                    previousMenuSelection = menuSelection;
                                    setGameState(STATE_OPTIONS);
                                    menuSelection = 0;
                                    break;
                                
                                case 3: // Help
                                    previousMenuSelection = menuSelection;
                                    setGameState(STATE_HELP);
                                    break;
                                
                                case 4: // About
                                    previousMenuSelection = menuSelection;
                                    setGameState(STATE_ABOUT_DETAILS);
                                    break;
                                    
                                default:
                                    break;
                            }
                        } else if (gameState == STATE_OPTIONS) {
                            // Toggle options
                            if (menuSelection == 0) {
                                if (sound.toggles[0] == 1) {
                                    sound.toggles[0] = 0;
                                } else {
                                    sound.toggles[0] = 1;
                                }
                            } else if (menuSelection == 1) {
                                if (sound.toggles[1] == 1) {
                                    sound.toggles[1] = 0;
                                } else {
                                    sound.toggles[1] = 1;
                                }
                            }
                        } else if (gameState == STATE_FAILED) {
                            // Handle failed state
                            if (stateTicks > 30) {
                                if (menuSelection == 1) {
                                    sound.pause();
                                    paused = false;
                                    newGame = true;
                                    menuSelection = previousMenuSelection;
                                    setGameState(STATE_MENU);
                                } else if (menuSelection == 0) {
                                    stateTicks = 0;
                                    restartLevel();
                                    newGame = false;
                                }
                            }
                        } else if (gameState == STATE_GAME) {
                            if (!paused && !introShowing) {
                                // Keypad select on the board becomes a tap 10 px inside the cursor
                                // cell, so the same selection code runs. When paused or under the
                                // intro, a tap at (1,1) resumes play.
                                pointerPressed(cursorCol * tileWidth + 10, boardTop + cursorRow * tileHeight + 10);
                            } else {
                                pointerPressed(1, 1);
                            }
                        } else if (gameState == STATE_COMPLETE && stateTicks > 10) {
                            pointerPressed(1, 1);
                        }
                        pendingKey = 0;
                        break;
                    
                    case KEY_NUM6: // Right key (6 on keypad)
                        if (gameState == STATE_FAILED) {
                            if (menuSelection == 0) {
                                menuSelection = 1;
                            } else {
                                menuSelection = 0;
                            }
                        } else if (gameState == STATE_GAME && !paused && !introShowing &&
                                 cursorCol < cols - 1) {
                            ++cursorCol;
                        }
                        pendingKey = 0;
                        break;
                    
                    case KEY_NUM8: // Down key (8 on keypad)
                        switch (gameState) {
                            case STATE_GAME:
                                if (gameState == STATE_GAME && !paused && !introShowing && 
                                    cursorRow < rows - 1) {
                                    ++cursorRow;
                                }
                                break;
                            
                            case STATE_MENU:
                                if (menuSelection < 4) {
                                    ++menuSelection;
                                } else if (paused) {
                                    menuSelection = 0;
                                } else {
                                    menuSelection = 1;
                                }
                                break;
                                
                            case STATE_OPTIONS:
                                if (menuSelection == 0) {
                                    menuSelection = 1;
                                } else {
                                    menuSelection = 0;
                                }
                                break;
                                
                            default:
                                break;
                        }
                        pendingKey = 0;
                        break;
                        
                    default:
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            // Update game animations and logic unless paused or showing the intro
            if (!paused && !introShowing || gameState == STATE_COMPLETE || gameState == STATE_FAILED) {
                // End states tick even while paused, while play updates stop when paused or under
                // the intro. In the end states stateTicks gets a second increment here, so 30 is
                // reached after about 15 ticks.
                if (gameState == STATE_COMPLETE) { // win
                    ++stateTicks;
                    if (stateTicks > 30) {
                        stateTicks = 30;
                    }
                } else if (gameState == STATE_FAILED) { // fail
                    ++frameIndex;
                    // Capped at the last of the five crash frames, 0..4.
                    if (frameIndex > 3) {
                        frameIndex = 4;
                    }
                    
                    ++stateTicks;
                    if (stateTicks > 30) {
                        stateTicks = 31;
                    }
                } else {
                    // Update cart if in game state - proceeding or falling
                    if (gameState == STATE_GAME && !paused && !introShowing) {
                        updateCart();
                    }
                    
                    // Handle column/row sliding animations
                    if (columnSliding || rowSliding) {
                        // Shift phase: the in-between cells move 10 px per tick. Once shiftStep
                        // passes 48, after 5 ticks, swapCells commits the move and the offsets are
                        // cleared.
                        if (!shiftDone) {
                            // Animate the shift
                            shiftStep += 10;
                            
                            // Check if animation is complete
                            if (shiftStep > tileWidth) {
                                shiftStep = 0;
                                shiftDone = true;
                                swapCells(firstRow, firstCol, secondRow, secondCol);
                                
                                // Update array tile positions
                                for (int row = 0; row < rows; row++) {
                                    for (int col = 0; col < cols; col++) {
                                        shiftY[row][col] = 0;
                                        shiftX[row][col] = 0;
                                    }
                                }
                            }
                        }
                        
                        // Slide phase runs alongside: the dragged piece moves an eighth of the
                        // distance per tick. For a two-tile move (96 px) that is 12 px per tick,
                        // finishing on the 9th tick at 108. Distances are multiples of 48, so the
                        // slide always takes 9 ticks against the shift's 5, and the board is
                        // committed before the selection is cleared.
                        if (!slideFinished) {
                            // Calculate slide distance
                            int slideDistance = Math.abs(firstRow == secondRow ? firstCol - secondCol : firstRow - secondRow) * tileWidth;
                            
                            // Animate the slide
                            slideProgress += slideDistance / 8;
                            
                            // Check if slide is complete
                            if (slideProgress > slideDistance) {
                                slideFinished = true;
                                slideProgress = 0;
                                firstRow = -1;
                                firstCol = -1;
                                secondRow = -1;
                                secondCol = -1;
                                columnSliding = false;
                                rowSliding = false;
                            }
                        }
                    }
                }
            }
            
            // Handle any pending touch inputs
            if (pendingTouch != 0) {
                // Taps are applied after the animations, so a tap on the tick a slide ends is not
                // dropped by finishSwap.
                finishSwap();
            }
            
            // Calculate frame duration and sleep if needed to maintain frame rate
            frameDuration = System.currentTimeMillis() - frameStartTime;
            // Sleep tops each tick up to 50 ms. A slow tick is not made up later.
            if (frameDuration < 50L) {
                try {
                    Thread.sleep(50L - frameDuration);
                } catch (InterruptedException ex) {
                    // Ignore interruption
                }
            }
            
            // Force repaint
            repaint();
        }
    }
    
    /**
     * Fast sine lookup using pre-calculated table
     * Uses only integer math for performance
     * Fixed-point arithmetic with 14-bit precision (16384 = 1.0)
     */
    private static int lookupSin(int degree) {
        // Integer sine in degrees, scaled so that 16384 is 1.0. sinTable holds 0..90 degrees;
        // sinTable[30] is 8192, one half. Inputs are folded into 0..360 and then reflected
        // into the table. lookupSin(200) is -sinTable[20]. lookupSin(-90) folds to 270 and
        // returns -16384. 360 stays 360 and gives 0.
        // Normalize to 0-360 range
        if (degree < 0) {
            degree = degree % 360 + 360;
        } else if (degree > 360) {
            degree %= 360;
        }
        
        // Lookup value with reflection for quadrants
        if (degree < 91) return sinTable[degree];
        // 91..180 mirror around 90, 181..270 are the negated 0..90 values, and 271..360 are the
        // negated mirror.
        if (degree < 181) return sinTable[180 - degree];
        if (degree < 271) return -sinTable[degree - 180];
        return -sinTable[360 - degree];
    }
    
    // Static setters and getters for resource management
    /**
     * The loader hands images over through these setters, and each returns its argument.
     */
    static Image[] setPieceImages(Image[] images) { return pieceImages = images; }
    static Image[] setCartFrames(Image[] frames) { return cartFrames = frames; }
    static Image[] getPieceImages() { return pieceImages; }
    static Image[] getCartFrames() { return cartFrames; }
    static Image setCellBackground(Image image) { return cellBackground = image; }
    static Image setBackgroundImage(Image image) { return backgroundImage = image; }
    static Image setTopBorderImage(Image image) { return topBorderImage = image; }
    static Image setBottomBorderImage(Image image) { return bottomBorderImage = image; }
    static Image setRailImage(Image image) { return railImage = image; }
    static Image setEndCapImage(Image image) { return endCapImage = image; }
    static Image setWheelImage(Image image) { return wheelImage = image; }
    static Image setCartImage(Image image) { return cartImage = image; }
    static Image setTitleImage(Image image) { return titleImage = image; }
    static Image setFailImage(Image image) { return failImage = image; }
    static Image setLevelClearImage(Image image) { return levelClearImage = image; }
    static Image[] setLeftButtonImages(Image[] images) { return leftButtonImages = images; }
    static Image[] getLeftButtonImages() { return leftButtonImages; }
    static Image[] setRightButtonImages(Image[] images) { return rightButtonImages = images; }
    static Image[] getRightButtonImages() { return rightButtonImages; }
    static int setBackgroundTileHeight(int height) { return backgroundTileHeight = height; }
    static Image getBackgroundImage() { return backgroundImage; }
    static void startLoading(GoldMinerCanvas canvas, byte value) { canvas.setGameState(STATE_LOADING); }
}
