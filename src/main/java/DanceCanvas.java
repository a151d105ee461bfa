/*
 * Runs a rhythm-dance game on a fixed 240 by 320 full-screen canvas, from splash and menus through
 * play, results and high-score entry. One thread started by start() loops every 40 ms: it takes
 * the single key stored by keyPressed, moves the integer state machine held in state, draws that
 * state into the off-screen buffer with drawScreen, flushes it, and starts or stops the MIDI
 * player to match. Text layout shares static font metrics that updateFontMetrics resets before
 * most measuring or drawing, so callers must set the font size they need first. Scores and combos
 * are kept as five records each in two record stores, read back in order through this class's
 * compare. Play itself is delegated to a RhythmTrack configured per level, while isKeyJustPressed
 * and getLayerManager expose the latest key states and the layer manager.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implementing RecordComparator lets loadScores hand this object to enumerateRecords, so stored
 * entries come back ordered by score.
 */
public final class DanceCanvas extends GameCanvas implements Runnable, RecordComparator {
    private GameMidlet midlet; //The parent application;
    /**
     * The loop in run checks this once per tick; the exit confirmation and the expired notice
     * clear it, after which the thread stops the music and destroys the midlet.
     */
    public boolean running; //Game's normal termination could be caused by user's exit request or devices decision to close it
    private Thread gameThread;
    /**
     * State codes as the code uses them: -2 sound question, -1 splash, 0 main menu, 1 pause menu,
     * 2 sound, 3 language, 5 level, 6 scores, 10 help, 12 name entry, 20 playing, 21 results, 22
     * and 23 quit confirmations, 30 resume prompt, 50 expired notice. Codes 0 to 6 also index the
     * rows of the menu text tables.
     */
    public int state;

    
    //Coordinates for soft keys
    private int leftSoftX;
    private int rightSoftX;
    /**
     * Top of both soft-key labels, fixed in the constructor from the menu font's line height;
     * leftSoftX and rightSoftX are recomputed by drawSoftKeys on every draw.
     */
    private int softKeyY;
    
    //Splash screen
    private int splashFrame;
    /**
     * Index 0 is shown only during the splash and freed afterwards; index 1 doubles as the
     * background of every menu, help and name screen, so it must stay loaded.
     */
    private Image[] splashImages;
    /**
     * Time the current splash image started showing; each image stays at least 2000 ms.
     */
    private long splashTimer ;
    //Level
    private int level;
    /**
     * Set by keyPressed on the UI event thread and cleared by run once it has handled pendingKey;
     * volatile so the game thread sees the change. Only the latest key survives if two arrive
     * within one tick.
     */
    private volatile boolean keyPending;
    //Text scroll
    private static Font smallFont;
    /**
     * Number of wrapped lines that fit the text box, set by drawWrappedText on each draw; the DOWN
     * key on the help screen reads it to stop scrolling at the last page.
     */
    private static int visibleLines;
    /**
     * Count of lines produced by the last wrapText call; set whenever the sound question, help or
     * a quit confirmation is entered.
     */
    private static int totalLines;
    /**
     * Output of wrapText, rebuilt with 150 slots on each call; slots past the line count stay null
     * and drawWrappedText skips them.
     */
    private static String wrappedLines[];
    /**
     * Estimated width of one character for the font chosen by the last updateFontMetrics call;
     * many methods read this and lineHeight, so the order of calls matters.
     */
    private static int charWidth;
    private static int lineHeight;
    /**
     * Index of the first wrapped line on screen; reset to 0 whenever new text is wrapped.
     */
    private static int scrollOffset;
    
    /**
     * On the score screen, selects which table is listed: scores, combos or neither. Every way
     * into the score screen clears both flags.
     */
    private boolean showHighScores = false;
    private boolean showCombos = false;
        
    public int languageIndex = 2;//traditional=0, simplified=1, English=2
    /**
     * Reloaded by loadTitleImage whenever the language changes; drawn at the top right for English
     * and centred lower for the other languages.
     */
    private Image titleImage;
  
    
    //Menu texts for each menu state
    private String[][] menuTextsTrad = {
        {//menu options of main menu
            "遊戲",
            "選擇",
            "分數",            
            "聲音",            
            "語言",
            "幫助",
            "退出"            
        },
        {//menu options of pause menu
            "重新開始",
            "聲音",
            "離開"
        },
        {//the array now contains on off values for sounds
            "關",        
            "低",       
            "中",
            "高"
        },
        {
            "繁體中文",         
            "簡體中文",
            "英文"
        },
        {
            "開始遊戲",
            "遊戲級別"
        },
        {//the array now contains game speed values for level
            "最慢速",
            "慢速",            
            "中速",           
            "快速",
            "最快速"
        },
        {//the array now contains scores and high scores for scores
            "最高得分",
            "最大連擊次數"
        }//score menu
    };
    /**
     * Each table is indexed first by state (0 main, 1 pause, 2 sound levels, 3 languages, 4 play
     * or level, 5 speeds, 6 score tables) and then by row; the three languages keep the same shape
     * so a row index means the same option in each.
     */
    private String[][] menuTextsSimp = {
        {//menu options of main menu
            "游戏",
            "选择",
            "分数",            
            "声音",            
            "語言",
            "帮助",
            "退出"            
        },
        {//menu options of pause menu
            "重新开始",
            "声音",
            "离开"
        },
        {//the array now contains on off values for sounds
            "关",        
            "低",       
            "中",
            "高"
        },
        {
            "繁体中文",         
            "简体中文",
            "英文"
        },
        {
            "开始游戏",
            "游戏级别"
        },
        {//the array now contains game speed values for level
            "最慢速",
            "慢速",            
            "中速",           
            "快速 ",
            "最快速"
        },
        {//the array now contains scores and high scores for scores
            "最高得分",
            "最大连击次数"
        }//score menu
    };
    /**
     * English rows get a black one-pixel outline in drawMenu, and updateMenuLayout places the
     * English menu 40 pixels lower than the Chinese ones.
     */
    private String[][] menuTextsEng = {
        {//menu options of main menu
            "GAME",
            "GAME OPTIONS",
            "HIGH SCORES",            
            "SOUNDS",            
            "LANGUAGE",
            "HELP",
            "EXIT"            
        },
        {//menu options of pause menu
            "RESUME",
            "SOUNDS",
            "QUIT"
        },
        {//the array now contains on off values for sounds
            "OFF",        
            "LOW",       
            "MEDIUM",
            "HIGH"
        },
        {
            "TRADITIONAL",         
            "SIMPLIFIED",
            "ENGLISH"
        },
        {
            "PLAY GAME",
            "GAME LEVEL"
        },
        {//the array now contains game speed values for level
            "SLOWEST",
            "SLOW",            
            "MEDIUM",           
            "FAST",
            "FASTEST"
        },
        {//the array now contains scores and high scores for scores
            "MAX SCORES",
            "MAX COMBOS"
        }//score menu
    };
    
    //for intro
    private String[] introTexts = {
        //trad chinese
        "\u7c21\u4ecb ~ \u8ddf\u8457\u7bc0\u594f\u53ca\u5bf6\u840a\u5862\u5973\u5b43,\u6311\u6230\u5bf6\u840a\u5862\u7bc0\u594f\u738b!\u5225\u88ab\u821e\u5b43\u5a40\u5a1c\u66fc\u5999\u7684\u821e\u59ff\u7d66\u5206\u5fc3\u56c9.~\u64cd\u4f5c~ \u7576\u7bc0\u594f\u7684\u7bad\u982d\u5230\u9054\u540c\u65b9\u5411\u9375\u91cd\u758a\u6642,\u6309\u4e0b\u65b9\u5411\u9375\u6216\u4e0a\u4e0b\u5de6\u53f3\u7684\u6578\u5b57\u9375.",
        //simplified chinese
        "\u7b80\u4ecb ~ \u8ddf\u7740\u8282\u594f\u53ca\u5b9d\u83b1\u575e\u5973\u5a18,\u6311\u6218\u5b9d\u83b1\u575e\u8282\u594f\u738b!\u522b\u88ab\u821e\u5a18\u5a40\u5a1c\u66fc\u5999\u7684\u821e\u59ff\u7ed9\u5206\u5fc3\u5570.~\u64cd\u4f5c~ \u5f53\u8282\u594f\u7684\u7bad\u5934\u5230\u8fbe\u540c\u65b9\u5411\u952e\u91cd\u8fed\u65f6,\u6309\u4e0b\u65b9\u5411\u952e\u6216\u4e0a\u4e0b\u5de6\u53f3\u7684\u6570\u5b57\u952e.",
        //english
        "INTRODUCTION ~ Are you the man? Dance with the one and only King of Pop.~ ~HOW TO PLAY ~ Try to press the direction or number key when the corresponding arrows overlap perfectly."
    };
    
    //to quit the game
    private String[] confirmLeaveTexts ={
        "確認離開遊戲?",
        "确认离开游戏?",
        "ARE YOU SURE YOU WANT TO QUIT THE GAME?"
    };
    
    //to exit the application
    private String[] confirmExitTexts ={
        "確認退出遊戲?",
        "确认退出游戏?",
        "ARE YOU SURE YOU WANT TO EXIT THE GAME?"
    }; 
    
    //to decide whether the sound is to be continued or not
    private String[] soundConfirmTexts = {
        "遊戲進行中開聲音?",
        "游戏进行中开声音?",
        "DO YOU WANT SOUND IN THE GAME?"
    };
    
    //Menu variables
    
    private int menuCount; //How much menus the current state has
    /**
     * Y of the first menu row, computed by updateMenuLayout to centre the rows; drawMenu shifts it
     * temporarily for menus with a heading and restores it afterwards.
     */
    private int menuTop; 
    /**
     * Selected row; UP and DOWN wrap it between the first and last row, and updateMenuLayout
     * resets it to 0.
     */
    private int menuIndex; //Which menu is selected
    /**
     * Index 0 holds the best entry and index 4 the lowest, because loadScores fills the arrays
     * from the end while reading records lowest first.
     */
    private String[] highScoreNames;
    private int[] highScores;
    private String[] comboNames;
    private int[] comboScores;
    /**
     * Stores are closed after every load and save, so code that writes must reopen them first, as
     * recordScore and recordCombo do.
     */
    private RecordStore highScoreStore;
    private RecordStore comboStore;
    
    //Letters to enter player names
    private char[] nameChars = {
        'A','A','A'
    };
    /**
     * Position 0 to 2 in nameChars, moved with LEFT and RIGHT and wrapping at both ends.
     */
    private byte nameCursor = 0;
    /**
     * Letter groups for number keys 2 to 9 in order; on the name screen a number key puts the
     * first letter of its group at nameCursor.
     */
    private char[][] letterGroups ={
        {'A','B','C'},
        {'D','E','F'},
        {'G','H','I'},
        {'J','K','L'},
        {'M','N','O'},
        {'P','Q','R','S'},
        {'T','U','V'},
        {'W','X','Y','Z'}};
        
        
    // Menu client variables
    private Image arrowsImage;
    private Image sideImageA;
    private Image sideImageB;
    
    private Image lineImageTop;
    private Image lineImageRepeat;
    
     /**
      * The sound menu stores its selected row here, so 0 is off and 1 to 3 also match the chosen
      * volume row.
      */
     private int soundReady; //1 or more if sound can be played
     /**
      * Only one player is created; index 0 is the one started, stopped and replaced.
      */
     private Player players[];
     /**
      * Candidate MIDI resources picked with nextRandom(3) by loadSound and changeSound.
      */
     private String[] midiPaths = {
        "/kop.mid",
        "/kop.mid",
        "/kop.mid"
    };
    /**
     * Index of the player last started by run, or -1 before any start; stopSound does nothing
     * while it is -1.
     */
    private int currentPlayer = -1;
    
     
    private int resumeFlag;// 1 if leaving a menu returns to the pause menu
    private int savedState; //The pre-paused state
    private Sprite selector; //This sprite has to be accessed in the menu
    // game client variables
    private Image bgImage; //Background sprite
    private Image dancerImage;
    /**
     * Three animated balls that scroll with the background; drawGameScreen repositions them every
     * frame.
     */
    private Sprite[] discoBalls;
    /**
     * Two spotlights that jump to random x positions and a floor strip, drawn only during the
     * dancer's down phase.
     */
    private Sprite[] lightSprites;
    private Sprite dancer;
    /**
     * True from dancer frame 0 until frame 6; while true run scrolls the background 5 pixels a
     * tick and the lights are hidden.
     */
    private boolean dancerUp = true;
    
    /**
     * Horizontal offset of the background pair, running from 0 down to -240, where drawGameScreen
     * wraps it back to 0.
     */
    private int bgScroll = 0;
    
    /**
     * Must not exceed the length of nameBuffer, which is six.
     */
    private static int maxNameLength = 6;
    /**
     * Turns on number-key text entry in keyReleased; set when the name screen opens and cleared by
     * key code 8 once at least one letter exists.
     */
    private boolean nameEntry;
    /**
     * Name typed by multi-tap; unused places stay spaces, and all six characters, spaces included,
     * become the stored record name.
     */
    private char[] nameBuffer = {' ', ' ', ' ', ' ', ' ', ' '};
   
    /**
     * Number of filled places in nameBuffer, which is also the index the next letter goes to.
     */
    private int nameLength = 0;
    /**
     * How many times in a row the same key was pressed after the first; picks the letter within
     * that key's group.
     */
    private int repeatCount;
    /**
     * Digit key of the last typed letter, compared with the next key to detect a repeat.
     */
    private int lastKey = -1;
    /**
     * Deadline until which pressing the same key again changes the last letter instead of adding
     * one.
     */
    private long lastKeyTime;
    /**
     * Milliseconds a multi-tap key stays open for another press.
     */
    private static long keyTimeout = 1000;
    /**
     * Index into midiPaths of the current track, so changeSound can pick a different one.
     */
    private int lastSoundIndex;
    
    // to set volume
   private VolumeControl volumeControl;
    // which level sound have been selected
    private int volume;
    private int lastSoundOption;
    // Game engine data
    private LayerManager layers;
    /**
     * Engine configured by configureGame and reset by resetGame; it also supplies the score and
     * hit counts shown on the results screen.
     */
    private RhythmTrack game;
    /**
     * Key bit masks from getKeyStates for this tick and the previous one, compared by
     * isKeyJustPressed.
     */
    private int currentKeys;
    private int previousKeys;
    /**
     * Ticks played, counted only while the game advances; the light and dancer animations step on
     * every 5th and 30th value.
     */
    private int frameCount;
    /**
     * Counter that drives the flashing of highlighted text in drawText; forced to 18 on some
     * screens to hold the steady colour.
     */
    private int animTick = 0;
    /**
     * Current colour of highlighted text, switched by drawText as animTick changes.
     */
    private int highlightColor = 0xFF24; //Text color
    /**
     * Key code saved by keyPressed for the next tick of run.
     */
    private int pendingKey;

    
    // Fonts
    private Font comboFont;
    private Font menuFont;
    private Font textFont;
    /**
     * Shared state of nextRandom, seeded from the clock in the constructor.
     */
    private static int randomSeed;
    
    //DanceCanvas constructor
    public DanceCanvas(GameMidlet ma) {
        // Passing false keeps keyPressed and keyReleased events, which the menus and name entry
        // rely on; play reads getKeyStates instead.
        super(false);
        midlet = ma;
        setFullScreenMode(true);
        // Must exist before loadStateImages fills it.
        splashImages = new Image[2];
        //Loading the splash and menu resources
        loadStateImages(1);
        updateFontMetrics(0);
        // Soft-key labels sit one menu-font line plus 3 pixels above the bottom edge; a 13-pixel
        // line gives y 304.
        softKeyY = 320 - lineHeight - 3;
        leftSoftX = 3;
        // Starting value only; drawSoftKeys recomputes the right label's x for each text.
        rightSoftX = 234;
        
        //  initializing the game engine
        randomSeed = (int)System.currentTimeMillis();
    	// Runs while level still holds 0, so the first configuration uses arrow speed 2 and 12
    	// cooldown frames; resetGame applies the chosen level before each game.
    	initGame();
        
        
        //High scores and combos from record store
        highScoreNames = new String[5];
        highScores = new int[5];
        comboNames = new String[5];
        comboScores = new int[5];
        // Opening with create set to true makes the stores on first run.
        try {
            highScoreStore = RecordStore.openRecordStore("HighScoreSnake", true);
            comboStore = RecordStore.openRecordStore("HighCombosSnake",true);
           } catch (RecordStoreNotFoundException e) {
            
           } catch (RecordStoreException r) {
            System.out.println("Record Store Exception " + r);
           } finally {
            // Runs even when opening failed; loadScores then ends in its own catch and the arrays
            // keep their default values.
            loadScores("HighScoreSnake", highScoreNames, highScores, highScoreStore);
            loadScores("HighCombosSnake",comboNames,comboScores,comboStore);
        }

    
        // The first screen asks whether to play sound, so its text is wrapped here before anything
        // is drawn.
        totalLines = wrapText(soundConfirmTexts[languageIndex], 230, 1);//setting the number of lines for the sound question
        scrollOffset = 0;
        // Either answer to the sound question leads to the splash.
        state = -2;
        //Load midi------------------------------------
        loadSound();
        // Level 1 is the slowest speed row; the level menu later writes menuIndex + 1 here.
        level = 1;
    }
    
    /**
     * Must be called after construction; running is set before the thread starts so the loop does
     * not exit at once.
     */
    public final void start() {
        gameThread = new Thread(this);
        running = true;
        gameThread.start();
    }
               
                  
    /**
     * Each tick handles at most one pending key, then advances the current state, draws, matches
     * the music to the state and sleeps out the rest of a 40 ms frame. An exception anywhere ends
     * the loop and goes straight to the catch.
     */
    public final void run() {        
        // A GameCanvas's getGraphics draws into its off-screen buffer; flushGraphics later copies
        // that buffer to the display.
        Graphics g = getGraphics();
        long startTime, endTime;
        try {
          while (running) {
                startTime = System.currentTimeMillis();
                if (keyPending) { //Handle menu 
                    // Key code -6 runs the same action as FIRE and matches the left soft-key
                    // label; -7 below matches the right label, such as BACK, NO, PAUSE, NEXT or
                    // CONTINUE, whose effect depends on the state.
                    if (pendingKey == -6) {
                        handleSelect();
                    } else if (pendingKey == -7) 
                    {    
                        // Help screens go back to the main menu.
                        if (state == 10 || state == 11 ) {
                            state = 0;                           
                            updateMenuLayout();
                        } else if (state == 20) {
                            // The right key pauses a running game.
                            state = 1;                            
                            updateMenuLayout();
                        } else if (state == 12 && nameLength > 0) {
                            // NEXT on the name screen needs at least one letter; the name is
                            // written into each table it qualifies for, so one name can enter
                            // both.
                            resumeFlag = 1;
                            if (isHighScore(game.getScore())) { 
                                recordScore(game.getScore());
                            }
                            if(isComboRecord(game.getMaxCombo())) {
                                recordCombo(game.getMaxCombo());
                            }
                            state = 6;                            
                            showHighScores = false;
                            showCombos = false;
                            updateMenuLayout();
                        } else 
                        if (state == 6) {
                            // Back from the score screen to the main menu.
                            state = 0;
                            showHighScores = false;
                            showCombos = false;
                            updateMenuLayout();
                        } 
                        else
                        if (state == 50) {
                            // EXIT on the expired notice ends the loop.
                            running = false;
                        }
                        else if (state == 22) 
                        {
                            // NO on the leave question returns to the pause menu, while NO on the
                            // exit question below returns to the main menu.
                            state = 1;                      
                            updateMenuLayout();
                        }
                        else if (state == 23) {
                            state = 0;
                            updateMenuLayout();
                        }
                        else if (state == 4) {
                            // State 4 backs out to the main menu.
                            state = 0;
                            updateMenuLayout();
                        }
                        else if (state == -2) {
                            // NO to the sound question: sound stays off and the splash starts.
                            soundReady = 0;
                            state = -1;
                            splashFrame = 0;
                            splashTimer = System.currentTimeMillis();
                            
                        } else if (state == 2) {
                            // Sound and language menus return to the menu they came from:
                            // resumeFlag 1 means the pause menu, otherwise the main menu.
                            if (resumeFlag == 1) {
                                state = 1;                        
                                updateMenuLayout();
                            } else {
                                state = 0;
                                
                                updateMenuLayout();
                            }
                        } else if (state == 3) {
                            if (resumeFlag == 1) {
                                state = 1;                                                        
                                updateMenuLayout();
                            } else {
                                state = 0;                           
                                updateMenuLayout();
                            }
                        } else if (state == 21) {
                            // CONTINUE on the results screen first swaps the track for the next
                            // game, then opens name entry when the score or combo beats the lowest
                            // stored entry.
                            changeSound();
                            if (isHighScore(game.getScore()) || isComboRecord(game.getMaxCombo())) {                            
                                //If player scored a high score, he/she will enter his name
                                int i;
                                // Name entry starts empty: all six places blank and the cursor at
                                // 0.
                                nameCursor = 0;
                                state = 12;
                                for (i = maxNameLength - 1; i >= 0; i--) {
                                    nameBuffer[i] = ' ';
                                }
                                nameLength = 0;
                                nameEntry = true;
                            } else {
                                // No record: straight to the score screen with no table shown.
                                state = 6;
                                
                                showHighScores = false;
                                showCombos = false;
                                updateMenuLayout();
                            }                           
                            
                        } else if (state == 5) {
                            // BACK on the level menu stores the highlighted row as the level, so
                            // row 0 is level 1; only this key stores the level choice.
                            level = menuIndex + 1;
                            state = 0;
                            updateMenuLayout();
                            
                        }
                    } else if (state == 12 && pendingKey >= KEY_NUM2 && pendingKey <= KEY_NUM9) {
                        // KEY_NUM2 to KEY_NUM9 map to letterGroups rows 0 to 7; KEY_NUM5, for
                        // example, gives row 3 and the letter J. Being tested first, these keys on
                        // the name screen never reach the game-action switch.
                        nameChars[nameCursor] = letterGroups[pendingKey - KEY_NUM2][0];
                    }   else if (state != 20) {
                        // Directions and FIRE come from getGameAction; none of this runs during
                        // play, where the engine reads getKeyStates instead.
                        switch (getGameAction(pendingKey)) {
                            case Canvas.UP:
                                // Menu states 0 to 6 move the cursor with wrap-around: UP on row 0
                                // selects the last row.
                                if (state >= 0 && state <=6) {
                                    if (menuIndex <= 0) {
                                        menuIndex = menuCount - 1;
                                    } else {
                                        menuIndex--;
                                    }
                                    // In the sound menu, moving the cursor also sets the volume,
                                    // so a change is heard at once. Row 0 (off) turns the sound off
                                    // and leaves the volume unchanged.
                                    if (state == 2) {//Change sound option
                                        soundReady = menuIndex;
                                        
                                        if (menuIndex >= 1) {
                                            volume = menuIndex;
                                            applyVolume(0);
                                        }
                                    }
                                    if (state == 3) {//Change laguage option
                                        // The language applies as soon as the cursor moves, so the
                                        // menu redraws in the new language on the next frame.
                                        languageIndex = menuIndex;
                                        loadTitleImage();
                                        if (menuIndex >= 1) {
                                            lastSoundOption = menuIndex;
                                            applyVolume(0);
                                        }
                                    }
                                }
                                if (state == 10 || state == 11) {
                                    // UP scrolls the help text back one line, stopping at the
                                    // first.
                                    if (scrollOffset > 0) {
                                        scrollOffset--;
                                    }
                                }
                                if (state == 12) {
                                    // On the name screen UP steps the letter at the cursor
                                    // backwards, wrapping from A to Z.
                                    if (nameChars[nameCursor] == 'A') {
                                        nameChars[nameCursor] = 'Z';
                                    } else {
                                        nameChars[nameCursor]--;
                                    }
                                   
                                }
                               
                                break;
                            case Canvas.LEFT:
                               // LEFT and RIGHT move nameCursor across the three places, wrapping
                               // at both ends.
                               if (state ==12) {                               
                                    nameCursor--;
                              
                                if (nameCursor < 0) {
                                    nameCursor = 2;
                                }                               
                                }                               
                               break;
                            case Canvas.RIGHT:
                               if (state == 12) {
                                    nameCursor++;
                                    if (nameCursor > 2) {
                                        nameCursor = 0;
                                    }
                               }
                               break;

                            case Canvas.FIRE:                                
                                // FIRE acts only outside play, name entry and the confirmation
                                // screens, where the soft keys must be used.
                                if (state != 20 && state != 12 && state != 22 && state != 23 && state != -2) {
                                    handleSelect();
                                }                                
                                break;
                            case Canvas.DOWN:
                                if (state >= 0 && state <=6) {
                                    // DOWN on the last row wraps to row 0.
                                    if (menuIndex >= menuCount - 1) {
                                        menuIndex = 0;
                                    } else {
                                        menuIndex++;
                                    }
                                    // As with UP, the sound row becomes soundReady and rows 1 to 3
                                    // set the volume at once.
                                    if (state == 2) {
                                        soundReady = menuIndex;
                                        
                                        if (menuIndex >= 1) {
                                            volume = menuIndex;
                                            applyVolume(0);
                                        }
                                    }
                                    if (state == 3) {
                                        // As with UP, the language follows the cursor.
                                        languageIndex = menuIndex;
                                        loadTitleImage();
                                        if (menuIndex >= 1) {
                                            lastSoundOption = menuIndex;
                                            
                                        }
                                    }
                                }
                                if (state == 10 || state == 11) {
                                    // Scrolls only while lines remain below the visible page: with
                                    // 20 lines and 10 visible, scrollOffset stops at 10.
                                    if (scrollOffset + visibleLines < totalLines) {
                                        scrollOffset++;
                                    }
                                }
                                if (state == 12){
                                    // DOWN steps the letter forward, wrapping from Z to A.
                                    if (nameChars[nameCursor] == 'Z') {
                                        nameChars[nameCursor] = 'A';
                                    } else {
                                        nameChars[nameCursor]++;
                                    }
                                }
                                
                                break;
                           
                        }
                    }
                    // Cleared only after the key is fully handled; a later keyPressed sets it
                    // again for the next tick.
                    keyPending = false;
                }
                switch (state) {
                    case -1:
                        // Each splash image shows for 2000 ms; after the second the main menu
                        // opens and image 0 is freed, while image 1 stays as the menu background.
                        if (System.currentTimeMillis()-splashTimer>2000) {
                            splashFrame++;
                            if (splashFrame >= 2) {
                                state = 0;
                                updateMenuLayout();
                                
                                //Unloading the splash resources
                                unloadStateImages(1);
                                
                            }
                            splashTimer = System.currentTimeMillis();
                        }
                        break;
                    case 0: case 1: case 2: case 3: case 4: case 5: case 6:
                        // Animates the menu cursor sprite once per tick.
                        selector.nextFrame();
                        break;
                    case 20:
                        
                        // The game advances while any arrow is on its way, and always on the first
                        // tick. Otherwise it ends and shows the results.
                        if (game.countArrows() != 0 || game.getTicks() == 0) {
                            frameCount++;
                            if (dancerUp) {
                                // The background scrolls only during the dancer's up phase.
                                bgScroll -= 5;
                            }

                            // previousKeys must be copied before getKeyStates refreshes
                            // currentKeys, so isKeyJustPressed compares this tick with the last
                            // one.
                            previousKeys = currentKeys;
                            currentKeys = getKeyStates();
                            //Now run the game;
                            game.update();

                            
                        } else {
                            // With no arrows left after the first tick, play ends on the results
                            // screen.
                            state =21;
                        }
                        break;
                }
                // Drawing happens on this thread every tick, and flushGraphics shows the finished
                // frame in one step.
                drawScreen(g);
                flushGraphics();
            //Play sound----------
                if(isShown() && soundReady >= 1 && players[0] != null) {
                    // Music plays only during play and results and only while the canvas is shown,
                    // sound is on and a player exists; every other state stops it.
                    if (state == 20 || state == 21) {
                        if (players[0].getState() != Player.STARTED) {
                            int soundIndex = 0;
                            // starts the sound for a level
                            if (currentPlayer != -1 && currentPlayer != soundIndex) {
                                stopSound();   
                            }
                            try {    
                                // A stopped player may have left the prefetched state, so it is
                                // prefetched again before starting.
                                if (players[soundIndex].getState() != Player.PREFETCHED) {
                                    players[soundIndex].prefetch();
                                }
                                players[soundIndex].start();
                                // Recorded so stopSound knows which player to stop.
                                currentPlayer = soundIndex;
                            } catch (Exception e) {
                                System.out.println(" Play sound exception "+e.getMessage());
                            }
                        }
                    } else {
                        if (players[0].getState() == Player.STARTED) {
                            stopSound();
                        }
                    }
                }
                //Sound switched off
                if (soundReady == 0) {
                    // Turning sound off in a menu stops a track that is still playing.
                    if (currentPlayer != -1) {
                        if (players[0].getState() == Player.STARTED) {
                            stopSound();
                        }
                    }                  
                }
                //---------------------------------
                
                
                endTime = System.currentTimeMillis();
                // The frame budget is 40 ms: a tick that took 15 ms sleeps 25, and one over 40 ms
                // does not sleep at all.
                int delta = (int)(endTime - startTime);
                if (delta <=40) {
                    try {
                        Thread.sleep(40 - delta);
                    } catch( Exception e) {
                        System.out.println(" Thread Sleep Problem" + e.getMessage());
                    }
                }

          }
          // Shutdown after the loop: stop the music, destroy the midlet, then release images.
          stopSound();
          midlet.destroyApp(true);
          unloadStateImages(2);
        } catch (Exception e) {
            System.out.println(" Exception in the main thread " +e.getMessage());
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    //  GRAPHICS AND PAINTING METHODS
    //////////////////////////////////////////////////////////////////////////////
    // Draws into the off-screen buffer once a frame. It does not override paint, because a repaint,
    // which flushGraphics causes, would then run the animations a second time on another thread.
    public final void drawScreen(Graphics g) {
        // Every frame starts from a black 240 by 320 fill, so each state redraws its whole screen.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (state) {
            case -1:
                g.drawImage(splashImages[splashFrame], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                break;
            // Text screens share one layout: background, title and the lines from the last
            // wrapText call. Help adds a heading and BACK; the other states are yes or no
            // questions.
            case -2: case 10: case 22: case 23:
                String tag = "";
                updateFontMetrics(1);
                g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                if (languageIndex == 2) {
                    g.drawImage(titleImage, 240 - titleImage.getWidth(), 5, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(titleImage, 120, 64, Graphics.TOP | Graphics.HCENTER);
                }
                if ((state == 10) || (state == 11)) {
                    if (state == 10) {//help menu title
                        // Holding animTick at 18 keeps highlighted text in the steady colour
                        // instead of flashing.
                        animTick =18;
                        if (languageIndex == 0) {
                            tag = "幫助";
                        } else if (languageIndex == 1) {
                            tag = "帮助";
                        } else {
                            tag = "HELP";
                        }
                    }
                    if (state == 11) {//about menu title
                        if (languageIndex == 0) {
                            tag = "關於";
                        } else if (languageIndex == 1) {
                            tag = "关于";
                        } else {
                            tag = "ABOUT";
                        }
                    }
                    // The block is shifted 5 pixels right while the heading and text are drawn,
                    // and shifted back before the soft keys.
                    g.translate(5, 0);
                    updateFontMetrics(0);
                    drawText(g, tag, 120, 135, Graphics.TOP | Graphics.HCENTER, 0,true);
                    updateFontMetrics(1);
                    // The box height leaves room below the heading; with a 13-pixel line it is 320
                    // - 156 = 164 pixels, which holds ten lines of 16.
                    drawWrappedText(g, 120, 150 + lineHeight, Graphics.TOP | Graphics.HCENTER, 1, 0, 320 - (140 + lineHeight + 3));

                    g.translate(-5, 0);
                    if (languageIndex == 0) {
                        drawSoftKeys(g, null, "回上頁");
                    } else if (languageIndex == 1) {
                        drawSoftKeys(g, null, "回");
                    } else {
                        drawSoftKeys(g, null, "BACK");
                    }
                } else {
                    g.translate(5, 0);
                    // Questions start higher; with a 13-pixel line the box is 320 - 141 = 179
                    // pixels, which holds eleven lines of 16.
                    drawWrappedText(g, 120, 160 - lineHeight, Graphics.TOP | Graphics.HCENTER, 1, 0, 320 - (125 + lineHeight + 3));
                    g.translate(-5, 0);

                    if (languageIndex == 0) {
                        drawSoftKeys(g, "是", "否");
                    } else if (languageIndex == 1) {
                        drawSoftKeys(g, "是", "否");
                    } else {
                        drawSoftKeys(g, "YES", "NO");
                    }
                }
                  //Scrollable arrows
                if (scrollOffset > 0) {
                    // arrowsImage holds both arrows side by side; each clip shows one half of it:
                    // the image's right half left of centre when text is scrolled down, its left
                    // half right of centre when more lines remain below.
                    g.setClip(115 - arrowsImage.getWidth() / 2, 320 - arrowsImage.getHeight(), arrowsImage.getWidth() / 2, arrowsImage.getHeight());
                    
                    g.drawImage(arrowsImage, 115, 320 - arrowsImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
                }
                if (scrollOffset + visibleLines < totalLines) {
                    g.setClip(125, 320 - arrowsImage.getHeight(), arrowsImage.getWidth() / 2, arrowsImage.getHeight());
                    g.drawImage(arrowsImage, 125, 320 - arrowsImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                // The full-screen clip is restored so later drawing is not cut.
                g.setClip(0, 0, 240, 320);
                break;
                case 0: case 1: case 2: case 3: case 4: case 5:
                    // animTick drives the flashing of the selected row in drawText.
                    animTick++;
                    g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (languageIndex == 2) {
                    g.drawImage(titleImage, 240 - titleImage.getWidth(), 5, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(titleImage, 120, 64, Graphics.TOP | Graphics.HCENTER);
                    }                                                              
                    drawMenu(g);
                    break;
                case 6:
                    g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawMenu(g);
                    if (showHighScores) {                        
                        updateFontMetrics(1);
                        for (int i = 0; i < 5; i++) {                     
                            // Only positive scores are listed, so seeded zero entries stay hidden;
                            // rows are one line plus 4 pixels apart.
                            if (highScores[i] > 0) {
                                drawText(g, "" + highScoreNames[i], 90, 105 - 4 + lineHeight * 3 + i * (lineHeight + 4), 0, 1, false);
                                drawText(g, "" + highScores[i], 150, 105 - 4 + lineHeight * 3 + i * (lineHeight + 4), 0, 1, false);
                            }
                        }
                    } else if(showCombos){
                        drawScoreTable(g);
                    }
                    if (languageIndex == 0) {
                        drawSoftKeys(g, "選擇", "回上頁");
                    } else if (languageIndex == 1) {
                        drawSoftKeys(g, "选择", "回");
                    } else {
                        drawSoftKeys(g, "SELECT", "BACK");
                    }
                    break;
                
                case 12://Name entry screen
                    g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    updateFontMetrics(0);
                    if(languageIndex == 0){
                    drawText(g, "選擇繼續並輸入你的名字 ", 120, 160 - 4 * lineHeight, Graphics.TOP | Graphics.HCENTER, 0, true);    
                    } else  if(languageIndex == 1){
                        drawText(g, "选择继续并输入你的名字 ", 120, 160 - 4 * lineHeight, Graphics.TOP | Graphics.HCENTER, 0, true);
                    }else
                    drawText(g, "ENTER  YOUR NAME ", 120, 160 - 4 * lineHeight, Graphics.TOP | Graphics.HCENTER, 0, true);
                    updateFontMetrics(1);                    
                    // Shows the multi-tap buffer, all six places, centred.
                    drawText(g, new String(nameBuffer), 120, 160 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER, 1, false);
                    // The underscore moves 3 pixels right per typed letter.
                    drawText(g, "_", 120 + nameLength * 3, 160 - lineHeight / 2 + 3, Graphics.TOP | Graphics.HCENTER, 1, false);
                    
                    g.setClip(0, 0, 240, 320);
                    
                    // CLEAR and NEXT appear only once a letter exists, matching the -7 handling in
                    // run.
                    if (nameLength > 0) {
                        if (languageIndex == 0) {
                            drawSoftKeys(g, "清除", "下一頁");
                        } else if (languageIndex == 1) {
                            drawSoftKeys(g, "清除", "下一页");
                        } else {
                            drawSoftKeys(g, "CLEAR", "NEXT");
                        }
                    }
                    break;
                case 20:
                    drawGameScreen(g);
                    break;
                case 21:
                    drawGameScreen(g);//draw the same screen as when state was 20
                    // Results panel drawn over the frozen game screen.
                    drawStats(g);
                    if (languageIndex == 0) {
                        drawSoftKeys(g, null, "繼續");
                    } else if (languageIndex == 1) {
                        drawSoftKeys(g, null, "继续");
                    } else {
                        drawSoftKeys(g, null, "CONTINUE");
                    }
                    break;
                case 30:
                    // Resume prompt shown after the canvas was hidden; SELECT returns to
                    // savedState through handleSelect.
                    updateFontMetrics(1);
                    g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (languageIndex == 2) {
                    g.drawImage(titleImage, 240 - (titleImage.getWidth()<<1), 5, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(titleImage, 120, 60, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (languageIndex == 0) {
                        drawText(g, "按選擇鍵繼續遊戲", 120, 160 - lineHeight, Graphics.TOP | Graphics.HCENTER, 1, false);
                        drawSoftKeys(g, "選擇", null);
                    } else if (languageIndex == 1) {
                        drawText(g, "按选择键继续游戏", 120, 160 - lineHeight, Graphics.TOP | Graphics.HCENTER, 1, false);
                        drawSoftKeys(g, "选择", null);
                    } else {
                        drawText(g, "PRESS SELECT TO", 120, 160 - lineHeight, Graphics.TOP | Graphics.HCENTER, 1, false);
                         drawText(g, "CONTINUE GAME", 120, 160 + lineHeight + 4, Graphics.TOP | Graphics.HCENTER, 1, false);
                        drawSoftKeys(g, "SELECT", null);
                    }
                    break;
                case 50:
                     // Expired notice; its EXIT key ends the loop.
                     if (languageIndex == 0) {
                        drawText(g, "遊戲已超過時間", 120, 160, Graphics.TOP | Graphics.HCENTER, 0,false );
                        drawSoftKeys(g, null, "退出");
                    } else if (languageIndex == 1) {
                        drawText(g, "游戏已超过时间", 120, 160, Graphics.TOP | Graphics.HCENTER, 0, false);
                        drawSoftKeys(g, null, "退出");
                    } else {
                        drawText(g, "GAME EXPIRED", 120, 160, Graphics.TOP | Graphics.HCENTER, 0, false);
                        drawSoftKeys(g, null, "EXIT");
                    }
                    break;
        }
    }
    
    /**
     * Runs on the UI event thread and only records the key; run handles it on the next tick, so
     * only the last press before a tick counts.
     */
    protected final void keyPressed(int keyCode) {
        pendingKey = keyCode;
        keyPending = true;
        
    }
    
    /**
     * Multi-tap name entry: on release, digits 1 to 9 add or change letters in nameBuffer and a
     * few other keys edit it. Active only outside play while nameEntry is set.
     */
    protected final void keyReleased(int keyCode) {
        if (state != 20 && nameEntry) {
            
            // '1' has only the hyphen, so it always starts a new letter.
            if (keyCode >= '1' && keyCode <= '9') {
                // A repeat counts only for keys 2 to 9, the same key as last time, before
                // lastKeyTime has passed and with a letter already typed; the last letter is
                // removed and replaced by the next one in its group.
                if (keyCode > '1' && lastKey == keyCode && lastKeyTime > System.currentTimeMillis() && nameLength > 0) {
                    nameLength--;
                    repeatCount++;
                    lastKeyTime = System.currentTimeMillis() + keyTimeout;
                    lastKey = keyCode;
                    switch (keyCode) {
                        case '7':
                            if (repeatCount < 4) {
                                // The base formula keyCode + 15 + (keyCode - '2') * 2 gives A for
                                // 2, D for 3, G for 4, J for 5, M for 6 and P for 7; adding
                                // repeatCount walks the group, so 7 pressed three times gives R,
                                // the fifth press gives the digit 7 and the sixth starts again at
                                // P.
                                nameBuffer[nameLength] = (char) (keyCode + 15 + (keyCode - '2') * 2 + repeatCount);
                                nameLength++;
                            } else if (repeatCount == 4) {
                                nameBuffer[nameLength] = (char) keyCode;
                                nameLength++;
                            } else {
                                repeatCount = 0;
                                nameBuffer[nameLength] = (char) (keyCode + 15 + (keyCode - '2') * 2);
                                nameLength++;
                            }
                            break;
                        case '9':
                            if (repeatCount < 4) {
                                // Key 9 is handled on its own because the formula gives V here:
                                // the letters run W to Z, then the digit 9, then W again.
                                nameBuffer[nameLength] = (char) ('W' + repeatCount);
                                nameLength++;
                            } else if (repeatCount == 4) {
                                nameBuffer[nameLength] = (char) keyCode;
                                nameLength++;
                            } else {
                                repeatCount = 0;
                                nameBuffer[nameLength] = 'W';
                        nameLength++;
                    }
                    break;

                case '8':
                    if (repeatCount < 3) {
                        // Key 8 starts at T, since the formula gives S here: T, U, V, then the
                        // digit 8, then T again.
                        nameBuffer[nameLength] = (char) ('T' + repeatCount);
                        nameLength++;
                    } else if (repeatCount == 3) {
                        nameBuffer[nameLength] = (char) keyCode;
                        nameLength++;
                    } else {
                        repeatCount = 0;
                        nameBuffer[nameLength] = 'T';
                        nameLength++;
                    }
                    break;

                default:
                    // Three-letter keys 2 to 6 give three letters, then the digit, then the first
                    // letter again; 2 pressed five times in a row ends on A.
                    if (repeatCount < 3) {
                        nameBuffer[nameLength] = (char) (keyCode + 15 + (keyCode - '2') * 2 + repeatCount);
                        nameLength++;
                    } else if (repeatCount == 3) {
                        nameBuffer[nameLength] = (char) keyCode;
                        nameLength++;

                    } else {
                        repeatCount = 0;
                        nameBuffer[nameLength] = (char) (keyCode + 15 + (keyCode - '2') * 2);
                        nameLength++;
                    }
                    break;

            }
            } else {
                // A new letter is added only while a place is free, so six letters is the limit;
                // repeats only replace the last letter and never add length.
                if (nameLength < maxNameLength) {
                    repeatCount = 0;
                    // Opens a new multi-tap window of keyTimeout, 1000 ms, for this key.
                    lastKeyTime = System.currentTimeMillis() + keyTimeout;
                    lastKey = keyCode;
                    switch (keyCode) {                      
                        case '8':
                            nameBuffer[nameLength] = 'T';
                            nameLength++;
                            break;

                        case '9':
                            nameBuffer[nameLength] = 'W';
                            nameLength++;
                            break;

                        case '1':
                            // Key 1 types a hyphen; it never counts as a repeat, so each press
                            // adds another.
                            nameBuffer[nameLength] = '-';
                            nameLength++;
                            break;

                        default:
                            // Other digits start on the first letter from the formula, for example
                            // 4 gives G.
                            nameBuffer[nameLength] = (char) (keyCode + 15 + (keyCode - '2') * 2);
                            nameLength++;
                            break;
                    }
                }
            }

        } else {
            // Key codes -8 and -6 delete the last letter; setting lastKeyTime to now ends the
            // repeat window, so the next press starts a new letter.
            if ((keyCode == -8 || keyCode == -6) && nameLength > 0) {
                nameLength--;
                nameBuffer[nameLength] = ' ';
                lastKeyTime = System.currentTimeMillis();
            } else if (keyCode == -4) {
                lastKeyTime = System.currentTimeMillis();
            } else {
                // Key code 8 ends text entry once the name has at least one letter.
                if (keyCode == 8 && nameLength >= 1) {
                    nameEntry = false;
                }
            }
        }
        }
    }
    
    protected final void showNotify() {
        // On return to view the pause menu is laid out again, which also puts the cursor on its
        // first row.
        if (state == 1) {
            
            updateMenuLayout();
        }
    }
    
    protected final void hideNotify() {
        // Losing the screen always stops the music. A running game drops to the pause menu; other
        // states except 1 and 30 are saved in savedState and replaced by the resume prompt, so the
        // prompt never saves itself.
        stopSound();
        if (state == 20) {//a running game goes to the pause menu
            state = 1;
            
            updateMenuLayout();
        } else {
            if (state != 30 && state != 1) {
                savedState = state;
                state = 30;
            }
        }
    }
    
    
    /**
     * A load failure is printed and leaves titleImage as it was.
     */
    private void loadTitleImage() {
        try {
            if (languageIndex == 0) {
                titleImage = Image.createImage("/title_e.png");
            } else if (languageIndex == 1) {
                titleImage = Image.createImage("/title_e.png");
            } else {
                titleImage = Image.createImage("/title_e.png");
            }
        } catch (Exception e) {
            System.out.println("Exception in loading images " + e.getMessage());
        }
    }
    
    
    /**
     * Only group 1 is defined: it loads everything shared by splash and menus, skipping images
     * already loaded, and sets the three fonts; other group numbers do nothing. A failed image
     * load skips the rest of the group, fonts included, while the two line images have their own
     * catch.
     */
    private void loadStateImages(int group) {
        try {
            switch (group) {
                case 1:
                    //Load splash screens
                    splashImages[0] = Image.createImage("/rz2.png");
                    splashImages[1] = Image.createImage("/splash.png");
                    if (bgImage == null) {
                       
                        bgImage = Image.createImage("/bg.png");
                        
                        
                    }
                    //Load the images for the menu
                    if (titleImage == null) {
                        loadTitleImage();
                    }
                    
                    if (arrowsImage == null) arrowsImage = Image.createImage("/arrows.png");
                   
                    //load the Side images
                    if (sideImageA == null) sideImageA = Image.createImage("/a2.png");
                    if (sideImageB == null) sideImageB = Image.createImage("/a1.png");
                    
                    if (selector == null) selector = new Sprite(Image.createImage("/selector.png"), 15, 15);
                    try {
                        lineImageTop = Image.createImage("/line1.png");
                        lineImageRepeat = Image.createImage("/line2.png");
                    } catch (Exception ex) {
                        System.out.println("Error opening font image");
                    }
                    // Setting menu fonts
                    
                    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    break;
            }} catch (Exception ex) {
                System.out.println("Exception in loading images " + ex.getMessage() + " in group " + group);
            }
    }
    
    /**
     * Group 1 frees only the first splash image, since image 1 remains the menu background; every
     * call then asks for garbage collection.
     */
    private void unloadStateImages(int group) {
        try {
            switch (group) {
                case 1:
                    splashImages[0] = null;
                    break;
            }
            System.gc();
        } catch (Exception ex) {
            System.out.println("Exception in unloading images " + ex.getMessage() + " in group " + group);
        }
    }

    
  
    /**
     * Runs the select action, from FIRE or key -6, for the current state; states without a branch
     * here ignore it.
     */
    private void handleSelect() {
        if (state == 30) {
            // The resume prompt returns to whatever screen was showing when the canvas was hidden.
            state = savedState;
        } else {
            if (state == 0) {
            switch (menuIndex) {
                
                case 0://Start game
                    
                    // Starting a game picks a new track, resets the engine at the current level
                    // and enters play.
                    changeSound();
                    loadStateImages(2);
                    resetGame();
                    game.resetSprites();
                    state = 20;
                    break;
               
                
                case 1://Level menu
                    state = 5; //Level menu code
                    updateMenuLayout();
                    // Set after updateMenuLayout, which resets menuIndex, so the cursor opens on
                    // the current level.
                    menuIndex = level - 1;
                    break;

                case 2://Score menu
                    // resumeFlag 0 makes BACK return to the main menu.
                    resumeFlag = 0;
                    state = 6;
                    updateMenuLayout();
                    break;
              
               case 3:
                    state = 2;//Sound menu
                    updateMenuLayout();
                    resumeFlag = 0;
                    // soundReady is 0 when sound is off. When sound is on, the cursor starts on the
                    // current volume row instead.
                    menuIndex = soundReady;
                    if (menuIndex == 1) {
                        menuIndex = volume;
                    }
                   
                    break;
                case 4:
                    state = 3;//Language menu
                    updateMenuLayout();
                    resumeFlag = 0;
                    menuIndex = languageIndex;
                    if (menuIndex == 1) {
                        menuIndex = lastSoundOption;
                    }
                   
                    break;

               
                case 5://Help screen
                    // Help text is wrapped into wrappedLines before the screen shows.
                    totalLines = wrapText(introTexts[languageIndex], 230, 1);
                    scrollOffset = 0;
                    state = 10;
                    break;
                case 6://Quit game menu
                    // Exit confirmation; YES there ends the loop.
                    totalLines = wrapText(confirmExitTexts[languageIndex], 230, 1);
                    scrollOffset = 0;
                    state = 23;
                    break;
            }
        } else if (state == 1) {
            switch (menuIndex) {
                case 0://Resume
                    // Resume continues the same game without a reset.
                    state = 20;                    
                    break;
                
                case 1:
                    state =2;
                    updateMenuLayout();
                    menuIndex = soundReady;
                    if (menuIndex == 1) { menuIndex = volume; }
                    resumeFlag = 1; //Game will resume after coming back from menu     
                    break;
                
                case 2://End game
                    // Leave confirmation; YES returns to the main menu without recording the game.
                    totalLines = wrapText(confirmLeaveTexts[languageIndex], 230, 1);
                    scrollOffset = 0;
                    state = 22;
                    
                    break;
            }
        }
        else if (state == 22) {//Confirm options
            state = 0;
            updateMenuLayout();
        }
        else if (state == 23)
        {
            running = false;
        }else if (state == -2) {
            // YES to the sound question turns sound on at volume row 1 before the splash.
            soundReady = 1;
            state = -1;
            splashFrame = 0;
            splashTimer = System.currentTimeMillis();
            
        } else if (state == 6) {
                // Rows 0 and 1 choose which table the score screen lists.
                if (menuIndex == 0) {
                    showHighScores = true;
                    showCombos = false;
                } else if (menuIndex == 1) {                    
                    showHighScores = false;
                    showCombos = true;
                }
        }
        }
    }
    ///////////////////////////////////////////////////////////////////////////////
    // TEXT METHODS
    ///////////////////////////////////////////////////////////////////////////////
    private void updateFontMetrics(int fontSize) {
        // Size 0 measures the menu font and size 1 the text font; both are requested as the same
        // bold small proportional font, and the measured character depends on the language: B for
        // English, 回 otherwise. Any other size leaves the metrics unchanged.
        if (fontSize == 0) {
            if (languageIndex == 2) {
                charWidth = menuFont.charWidth('B');
            } else {
                charWidth = menuFont.charWidth('回');
            }
            lineHeight = menuFont.getHeight();    
        } else if (fontSize == 1) {
            lineHeight = textFont.getHeight();           
            if (languageIndex == 2) {
                charWidth = textFont.charWidth('B');
            } else {
                charWidth = textFont.charWidth('回');
            }
        }
    }
    
    /**
     * Splits text into wrappedLines at a fixed 230-pixel width and returns the line count. Width
     * is estimated as characters times (charWidth + 1): with charWidth 8 each character counts 9
     * pixels, so a line reaches 230 at its 26th character.
     */
    private int wrapText(String originalText, int width, int limit) {
                
        updateFontMetrics(1);
        int i;
        char thisChar;
        String line = "";
        // A fresh 150-slot array each call; slots past the returned count stay null.
        wrappedLines = new String[150];
        int totalLines = 0;
        int lineWidth;
        int lastSpace = 0;
        int linePos = 0;
        int charnum = 0;

        for(i = 0; i < originalText.length(); i++) {
            thisChar = originalText.charAt(i);
            charnum++;
            line = line + originalText.charAt(i);
            lineWidth = (line.length()) * (charWidth + 1);
            // A space or punctuation mark is a break point; linePos counts the characters up to
            // and including it.
            if (thisChar == ' ' || thisChar=='.' || thisChar=='!' || thisChar=='?' || thisChar==',' || thisChar=='-' || thisChar=='=') {
                lastSpace = i;
                linePos = charnum;
            }
            if (thisChar == '~') {
                //If there are more than one tilde '~' then they will show a blank line
                if (charnum != 1) {

                    if (line.length() > 0) {
                        wrappedLines[totalLines] = line.substring(0, line.length() - 1);
                    } else {
                        wrappedLines[totalLines] = "";
                    }
                    totalLines++;
                }
                // The tilde itself is never kept: the character after it starts a new line.
                line = "";
                charnum = 0;
                linePos = 0;
            }
            if (lineWidth >= 230 || i >= originalText.length() - 1) {//If line width is being exceeded
                //If there was not a last space, then must break on the last character
                if (linePos <= 0) {


                    // Last character reached and the line fits: store it whole and finish.
                    if (lineWidth < 230) {
                        wrappedLines[totalLines] = line.substring(0, line.length());
                        totalLines++;
                        return totalLines;
                    }
                    // Too wide with no break point: cut before the last character and step i back
                    // so that character starts the next line.
                    if (line.length() > 0) {
                        wrappedLines[totalLines] = line.substring(0, line.length() - 1);
                    } else {
                        wrappedLines[totalLines] = "";
                    }
                    i--;
                    totalLines++;
                    line = "";
                    charnum = 0;
                    linePos = 0;
                } else {
                    if (lineWidth < 230) {

                        wrappedLines[totalLines] = line.substring(0, line.length());

                        totalLines++;
                        return totalLines;
                    }
                    // Cut just after the last break point and restart the scan after it; cutting
                    // HOW TO PLAY after TO keeps the trailing space on the first line.
                    wrappedLines[totalLines] = line.substring(0, linePos);



                    i = lastSpace;
                    totalLines++;
                    line = "";
                    charnum = 0;
                    linePos = 0;
                }
            }
            
        }
        
        // An empty string skips the loop and returns 0.
        return totalLines;
        }
    
    /**
     * Draws the visible page of wrappedLines from scrollOffset and stores how many lines fit in
     * visibleLines for the scroll keys. Lines are lineHeight + 3 apart, so a 164-pixel box with a
     * 13-pixel line holds 10.
     */
    private void drawWrappedText(Graphics g, int x, int y, int anchor, int fontSize, int limitLines, int height) {
        updateFontMetrics(1);
        g.setFont(textFont);
       
        int i;
        int lineHeightExtra = lineHeight + 3;
        visibleLines = height / (lineHeightExtra);
        
        for (i = scrollOffset; i < scrollOffset + visibleLines; i++) {



            // Four black copies shifted one pixel diagonally, then the normal copy, give each line
            // an outline.
            if (wrappedLines[i] != null) {
                drawText(g, wrappedLines[i], 121, y + (i - scrollOffset) * (lineHeightExtra) + 1, Graphics.TOP | Graphics.HCENTER, 1,true);

                drawText(g, wrappedLines[i], 121, y + (i - scrollOffset) * (lineHeightExtra) - 1, Graphics.TOP | Graphics.HCENTER, 1,true);
                drawText(g, wrappedLines[i], 119, y + (i - scrollOffset) * (lineHeightExtra) - 1, Graphics.TOP | Graphics.HCENTER, 1,true);
                drawText(g, wrappedLines[i], 119, y + (i - scrollOffset) * (lineHeightExtra) + 1, Graphics.TOP | Graphics.HCENTER, 1,true);               
                
                drawText(g, wrappedLines[i], 120, y + (i - scrollOffset)*(lineHeightExtra), Graphics.TOP | Graphics.HCENTER, 1,false);
            }  

        }
    }
    
    /**
     * Size 0 draws menu-font text with a four-way outline in 0x8C0F09, then the face in 0xFF24.
     * Size 1 draws in black when dark is set; otherwise in 0xFF24, or in the flashing
     * highlightColor when y falls within the selector sprite's rows.
     */
    private void drawText(Graphics g, String text, int x, int y, int anchor, int fontSize, boolean dark) {
 
        updateFontMetrics(fontSize);
        if (fontSize == 0) {
            g.setFont(menuFont);
            g.setColor(0x8C,0x0F,0x09);
            g.drawString(text, x+1, y+1, anchor);
            g.drawString(text, x+1, y-1, anchor);
           
            g.drawString(text, x-1, y-1, anchor);
            g.drawString(text, x-1, y+1, anchor);
            
           
            g.setColor(0xFF24);
        } else {
            g.setFont(textFont);
        
            if (!dark) {
                // Text whose top lies from 2 pixels above the selector down to one selector width
                // below it counts as selected.
                if (y > selector.getY()-2 && y < selector.getY() + selector.getWidth()) {
                    // Multiples of 10 switch to white and multiples of 18 not divisible by 10
                    // switch back, so ticks 10 and 18 give white then 0xff24, and 90 stays white.
                    if (animTick % 10 == 0) {
                        highlightColor = 0xffffff;
                    } else if (animTick % 18 == 0) {
                        highlightColor = 0xff24;
                    }
                    g.setColor(highlightColor);
                    }                                else {
                        g.setColor(0xFF24);
                    }
                }
            
            else{
                g.setColor(0x000000);
            }
        }
        
        g.drawString(text, x, y, anchor);   
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    // MENU METHODS
    ///////////////////////////////////////////////////////////////////////////////    
    private void updateMenuLayout() {
        
       //Updates the height and length of the menu display depending on how much menu options there are
       //and the selected language
        if (languageIndex == 0) {
            // state must be 0 to 6 here, the rows of the text tables. Rows are centred on y 160: 7
            // main-menu rows with a 13-pixel line span 78, so menuTop is 121, or 161 in English.
            menuCount = menuTextsTrad[state].length;
        } else if (languageIndex == 1) {
            menuCount = menuTextsSimp[state].length;
        } else {
            menuCount = menuTextsEng[state].length;
           
        }
        updateFontMetrics(1);
        int totalHeight = (menuCount - 1) * (lineHeight);
        if (languageIndex == 2) {
            menuTop = (160 - totalHeight / 2+40);
        } else {
            menuTop = (160 - totalHeight / 2);
        }
        // Every layout change puts the cursor on row 0; callers that want another row set
        // menuIndex afterwards.
        menuIndex = 0;

    }
    
    /**
     * The left label starts at x 2; the right label ends about 5 pixels from the right edge by the
     * text-font estimate, so BACK with charWidth 8 starts at 203. Leaves the size 0 metrics set on
     * exit.
     */
    private void drawSoftKeys(Graphics g, String leftSoft, String rightSoft) {
        
        updateFontMetrics(1);
        g.setFont(textFont);
        if (leftSoft != null) {
            leftSoftX = 2;
            drawText(g, leftSoft, leftSoftX, softKeyY + 2, Graphics.TOP | Graphics.LEFT, 0, false);            
            
        }
        if (rightSoft != null) {
            rightSoftX = 240 - rightSoft.length() * charWidth - 5;
            drawText(g, rightSoft, rightSoftX, softKeyY + 2, Graphics.TOP | Graphics.LEFT, 0, false);           
        }
        
        updateFontMetrics(0);
    }
    
    /**
     * Draws the heading, rows and selector of menu states 0 to 6, then the soft keys. Sound and
     * language menus push menuTop down one line plus 5 pixels for their heading and restore it at
     * the end, so the shift does not build up frame after frame.
     */
    private void drawMenu(Graphics g) {
        
        String[] tags;
        int saveY = menuTop;
        
        updateFontMetrics(0);
        if (state == 2) {//Sound menu
            if (languageIndex == 0) {
                tags = new String[]{"聲音", "聲音", "SOUNDS"};
            } else if (languageIndex == 1) {
                tags = new String[]{"声音", "声音", "SOUNDS"};
            } else {
                tags = new String[]{"SOUNDS", "SOUNDS", "SOUNDS"};
            }
            drawText(g, tags[languageIndex], 180, menuTop - 20, Graphics.TOP | Graphics.HCENTER, 0, true);
            saveY = menuTop;
            menuTop += lineHeight + 5;
            
            updateFontMetrics(1);
        }
        if (state == 3) {//language menu
            if (languageIndex == 0) {
                tags = new String[]{"語言", "語言", "LANGUAGE"};
            } else if (languageIndex == 1) {
                tags = new String[]{"語言", "語言", "LANGUAGE"};

            } else {
                tags = new String[]{"LANGUAGE", "LANGUAGE", "LANGUAGE"};
            }
            drawText(g, tags[languageIndex], 181, menuTop + 1, Graphics.TOP | Graphics.HCENTER, 0, false);
            drawText(g, tags[languageIndex], 181, menuTop - 1, Graphics.TOP | Graphics.HCENTER, 0, false);
            drawText(g, tags[languageIndex], 179, menuTop - 1, Graphics.TOP | Graphics.HCENTER, 0, false);
            drawText(g, tags[languageIndex], 179, menuTop + 1, Graphics.TOP | Graphics.HCENTER, 0, false);
            drawText(g, tags[languageIndex], 180, menuTop, Graphics.TOP | Graphics.HCENTER, 0, true);
          
            saveY = menuTop;
            menuTop += lineHeight + 5;
            
            updateFontMetrics(1);
        }
        if (state == 5) {//Game level menu
            if (languageIndex == 0) {
                tags = new String[]{"選擇", "选择", "GAME OPTIONS"};
            } else if (languageIndex == 1) {
                tags = new String[]{"選擇", "选择", "GAME OPTIONS"};
            } else {
                tags = new String[]{"GAME OPTIONS", "GAME OPTIONS", "GAME OPTIONS"};
            }
            // The level menu heading sits 26 pixels above the first row.
            drawText(g, tags[languageIndex], 180, menuTop-10-16, Graphics.TOP | Graphics.HCENTER, 0, true);
            
            updateFontMetrics(1);
        }
        if (state == 6) {//Score menu
           
            if (languageIndex == 0) {
                tags = new String[]{"分數", "分数", "HIGH SCORE"};
            } else if (languageIndex == 1) {
                tags = new String[]{"分数", "分数", "HIGH SCORE"};
            } else {
                tags = new String[]{"HIGH SCORE", "HIGH SCORE", "HIGH SCORE"};
            }
            if (languageIndex == 2) {
                // Score headings and rows start two lines above menuTop; English moves a further
                // 40 up, cancelling the 40 added in updateMenuLayout.
                drawText(g, tags[languageIndex], 120, -16 - 2 * lineHeight + menuTop-40-10, Graphics.TOP | Graphics.HCENTER, 0, true);                
            } else {
                drawText(g, tags[languageIndex], 120, -16 - 2 * lineHeight + menuTop-10, Graphics.TOP | Graphics.HCENTER, 0, true);
            }
            if (showHighScores == true) {
                if (languageIndex == 0) {
                    drawText(g, menuTextsTrad[state][0], 180, -2 * lineHeight + menuTop, Graphics.TOP | Graphics.HCENTER, 1, false);
                } else if (languageIndex == 1) {
                    drawText(g, menuTextsSimp[state][0], 180, -2 * lineHeight + menuTop, Graphics.TOP | Graphics.HCENTER, 1, false);

                } else {
                    drawText(g, menuTextsEng[state][0], 180, -2 * lineHeight + menuTop-40, Graphics.TOP | Graphics.HCENTER, 1, false);
                }
            }
            for (int i = 0; i < menuCount; i++) {
                                
                    // While the score table is shown only the selector is painted, at its last
                    // position, so the rows do not cover the table.
                    if (showHighScores) {
                        if (i == menuIndex) {
                            selector.paint(g);
                        }
                    } else {
                        
                        if (i == menuIndex) {
                            if (languageIndex == 0) {
                                // The selector sits 16 pixels left of the centred label and 3
                                // above the row: with charWidth 8 a four-character label puts it
                                // at x 148.
                                selector.setPosition(180 - (menuTextsTrad[state][i].length() * charWidth) / 2 - 16, -2 * lineHeight + menuTop + (lineHeight + 4) * i - 3);

                            } else if (languageIndex == 1) {
                                selector.setPosition(180 - (menuTextsSimp[state][i].length() * charWidth) / 2 - 16, -2 * lineHeight + menuTop + (lineHeight + 4) * i - 3);

                            } else {
                                selector.setPosition(180 - (menuTextsEng[state][i].length() * charWidth) / 2 - 16, -2 * lineHeight + menuTop -40+ (lineHeight + 4) * i - 3);
                               
                            }
                            selector.paint(g);
                            if (languageIndex == 0) {
                                drawText(g, menuTextsTrad[state][i], 180, -2 * lineHeight + menuTop + (lineHeight + 4) * i, Graphics.TOP | Graphics.HCENTER, 1, false);
                            } else if (languageIndex == 1) {
                                drawText(g, menuTextsSimp[state][i], 180, -2 * lineHeight + menuTop + (lineHeight + 4) * i, Graphics.TOP | Graphics.HCENTER, 1, false);

                            } else {
                                drawText(g, menuTextsEng[state][i], 180, -2 * lineHeight + menuTop-40 + (lineHeight + 4) * i, Graphics.TOP | Graphics.HCENTER, 1, false);
                            }
                        } else {
                            if (languageIndex == 0) {
                                drawText(g, menuTextsTrad[state][i], 180, -2 * lineHeight + menuTop + (lineHeight + 4) * i, Graphics.TOP | Graphics.HCENTER, 1, false);
                            } else if (languageIndex == 1) {
                                drawText(g, menuTextsSimp[state][i], 180, -2 * lineHeight + menuTop + (lineHeight + 4) * i, Graphics.TOP | Graphics.HCENTER, 1, false);
                            } else {
                                drawText(g, menuTextsEng[state][i], 180, -2 * lineHeight + menuTop-40 + (lineHeight + 4) * i, Graphics.TOP | Graphics.HCENTER, 1, false);
                            }
                        }
                    }
                }
            
        } else {
            for (int i = 0; i < menuCount; i++) {
                if (i == menuIndex) {
                    if (languageIndex == 0) {
                        selector.setPosition(180 - (menuTextsTrad[state][i].length() * charWidth) / 2 - 16, menuTop + (lineHeight + 4) * i - 3);
                    } else if (languageIndex == 1) {
                        selector.setPosition(180 - ((menuTextsSimp[state][i].length() * charWidth)) / 2 - 16, menuTop + (lineHeight + 4) * i - 3);
                    } else {
                        selector.setPosition(180 - ((menuTextsEng[state][i].length() * charWidth)) / 2 - 16, menuTop + (lineHeight + 4) * i - 3);

                    }
                    selector.paint(g);
                }
                if (languageIndex == 0) {
                    drawText(g, menuTextsTrad[state][i], 180, menuTop + (lineHeight + 4) * i, Graphics.TOP | Graphics.HCENTER, 1, false);
                } else if (languageIndex == 1) {
                    drawText(g, menuTextsSimp[state][i], 180, menuTop + (lineHeight + 4) * i, Graphics.TOP | Graphics.HCENTER, 1, false);
                } else {
                    // English rows get a black one-pixel outline before the face is drawn.
                    drawText(g, menuTextsEng[state][i], 179, menuTop + (lineHeight + 4) * i - 1, Graphics.TOP | Graphics.HCENTER, 1, true);
                    drawText(g, menuTextsEng[state][i], 179, menuTop + (lineHeight + 4) * i + 1, Graphics.TOP | Graphics.HCENTER, 1, true);
                    drawText(g, menuTextsEng[state][i], 181, menuTop + (lineHeight + 4) * i - 1, Graphics.TOP | Graphics.HCENTER, 1, true);
                    drawText(g, menuTextsEng[state][i], 181, menuTop + (lineHeight + 4) * i + 1, Graphics.TOP | Graphics.HCENTER, 1, true);
                    drawText(g, menuTextsEng[state][i], 180, menuTop + (lineHeight + 4) * i, Graphics.TOP | Graphics.HCENTER, 1, false);
                     
                }
            }
        
    }
  
    
    // States 0 and 1 offer only SELECT, state 4 offers SELECT and BACK, and the other menus only
    // BACK, which run maps to key -7.
    if (state != 0 && state != 1) {
    
            if (state == 4) {
                if (languageIndex == 0) {
                    drawSoftKeys(g, "選擇", "回上頁");
                } else if (languageIndex == 1) {
                    drawSoftKeys(g, "选择", "回");
                } else {
                    drawSoftKeys(g, "SELECT", "BACK");
                }
            } else {
                if (languageIndex == 0) {
                    drawSoftKeys(g, null, "回上頁");
                } else if (languageIndex == 1) {
                    drawSoftKeys(g, null, "回");
                } else {
                    drawSoftKeys(g, null, "BACK");
                }
            }
        } else {
            if (languageIndex == 0) {
                drawSoftKeys(g, "選擇", null);              
            } else if (languageIndex == 1) {
                drawSoftKeys(g, "选择", null);
            } else {
                drawSoftKeys(g, "SELECT", null);
               
            }
    }
       
     if (state == 2 || state == 3) {
         
     // Undoes the heading shift so menuTop matches updateMenuLayout again on the next frame.
     menuTop = saveY;
     }
    }
    ///////////////////////////////////////////////////////////////////////////////////
    // RECORD STORE METHODS
    ///////////////////////////////////////////////////////////////////////////////////
    private void loadScores(String recordName, String[] names, int[] scores, RecordStore currentStore) {
        try {
            
            // An empty store is seeded with five XXX entries at 0, which also fills the arrays.
            if (currentStore.getNumRecords() == 0) {
               
                saveScores(true, recordName, names,scores, currentStore);

            } else {
                
                

                int counter = 4;
                
                DataInputStream dis;

                RecordEnumeration re;
                // With this as comparator records come back lowest score first; filling from index
                // 4 down leaves the best at index 0. More than five records would push the index
                // below 0 and end in the catch.
                re = currentStore.enumerateRecords(null, this, false);
                while (re.hasNextElement()) {
                    byte[] data = re.nextRecord();
                    dis = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
                    scores[counter] = dis.readInt();
                    names[counter] = dis.readUTF();
                    
                    
                    dis.close();
                    counter--;

                }
                // The store is closed after reading, so later writes reopen it.
                currentStore.closeRecordStore();
                   }
        } catch (Exception e) {
            System.out.println("Record Store problem " + e);
        }
    }
    
    /**
     * Writes all five entries, each as an int score followed by a UTF name. A normal save deletes
     * and recreates the store so the five records replace the old ones instead of adding to them;
     * the reopened store is only local, so callers reopen their own field afterwards.
     */
    private static void saveScores(boolean firstTime, String recordName, String[] names, int[] scores, RecordStore currentStore) {
        try {
            if(firstTime == false){
                RecordStore.deleteRecordStore(recordName);
                currentStore = RecordStore.openRecordStore(recordName, true);
            }
            
            for(int i = 0; i < 5; i++){
                if (firstTime) {
                    names[i] = "XXX";
                    scores[i] = 0;
                }
                
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeInt(scores[i]);
                dos.writeUTF(names[i]);
                dos.close();
                byte[] data = bos.toByteArray();
                currentStore.addRecord(data, 0, data.length);
            }
            currentStore.closeRecordStore();
        } catch (Exception e){
            System.out.println("Record Store Writing exception "+ e);
        }
    }
    
    private boolean isHighScore(int currentScore) {
        // Ties with the lowest stored entry count, so with the seeded table any score, even 0,
        // qualifies.
        if (currentScore >= highScores[4]) {
            return true;
        } else {
            return false;
        }
    }
    
    private boolean isComboRecord(int maxCombo) {
        // A zero combo never counts, even though seeded entries hold 0.
        if (maxCombo == 0) {
            return false;
        }
        if (maxCombo >= comboScores[4]) {
            return true;
        } else {
            return false;
        }
    
    }
    
    private void recordScore(int currentScore) {
        // The new entry replaces the lowest one; saving and reloading then re-sorts, so the arrays
        // end best first again.
        highScores[4] = currentScore;
        highScoreNames[4] = new String(nameBuffer);
        try {
            
            saveScores(false,"HighScoreSnake", highScoreNames, highScores, highScoreStore);
            highScoreStore = RecordStore.openRecordStore("HighScoreSnake", true);
            loadScores("HighScoreSnake", highScoreNames, highScores,highScoreStore);
        } catch (Exception e) {
            System.out.println(" Exception at record store " + e.getMessage());
        }
    }
    
    private void recordCombo(int maxCombo) {
        // Same flow as recordScore, for the combo table.
        comboScores[4] = maxCombo;
        comboNames[4] = new String(nameBuffer);
        try {
            
            saveScores(false, "HighCombosSnake", comboNames, comboScores, comboStore);
            comboStore = RecordStore.openRecordStore("HighCombosSnake", true);
            loadScores("HighCombosSnake", comboNames, comboScores, comboStore);
        } catch (Exception e) {
            System.out.println(" Exception at record store " + e.getMessage());
        }
    }
    
    /**
     * Lists positive combo entries below the score-menu rows, one line plus 4 pixels apart.
     */
    private void drawScoreTable(Graphics g) {
        
       updateFontMetrics(1);
       
       for (int i = 0; i < 5; i++) {
           if (comboScores[i] > 0) {
               drawText(g, "" + comboNames[i], 90, 105 + 4 * lineHeight + i * (lineHeight + 4), 0, 1, false);
               drawText(g, "" + comboScores[i], 150, 105 + 4 * lineHeight + i * (lineHeight + 4), 0, 1, false);
           }
       }
       
      
    }

    //Orders score records by the score stored first in each record
    public final int compare(byte[] a, byte[] b) {
        // Reads the leading int of each record; a record too short to read keeps score 0. Returns
        // -1, 0 or 1, the values of PRECEDES, EQUIVALENT and FOLLOWS, which gives ascending order
        // by score.
        DataInputStream inA = new DataInputStream(new ByteArrayInputStream(a));
        DataInputStream inB = new DataInputStream(new ByteArrayInputStream(b));
        int scoreA = 0;
        int scoreB = 0;
        try {
            scoreA = inA.readInt();
            scoreB = inB.readInt();
        } catch (EOFException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
        }
        
        if (scoreA == scoreB) {
            return 0;
        }
        if (scoreA < scoreB) {
            return -1;
        } else {
            return 1;
        }
    }
    ///////////////////////////////////////////////////////////////////////////////
    // SOUND EMBEDDING METHODS
    ///////////////////////////////////////////////////////////////////////////////
    private void loadSound() {
        
        // Picks a starting track; its index is kept in lastSoundIndex for changeSound.
        int soundIndex = nextRandom(3);
        try {
               //for midi player
                players = new Player[1];
            
            // The player is realized and prefetched up front so starting it in run does not wait
            // on loading.
            for (int i = 0; i < 1; i++) {
                InputStream is = getClass().getResourceAsStream(midiPaths[soundIndex]);
                players[0] = Manager.createPlayer(is, "audio/midi");
                
                players[0].realize();
                players[0].prefetch();
            }
            currentPlayer = -1;
            // Volume row 1 gives level 30.
            volume = 1;
            applyVolume(0);
        } catch (Exception ex) {
            System.out.println(" Exception at loading sound " + ex.getMessage());
        }
        lastSoundIndex = soundIndex;
    }
    
    private void changeSound() {
        int soundIndex = nextRandom(3);
        // Draws again until the index differs from the last track; with three choices each try
        // succeeds two times in three.
        while (soundIndex == lastSoundIndex) {
            soundIndex = nextRandom(3);
        }
        try {
            // The old player is stopped and closed before its replacement is created from the new
            // resource.
            players[0].stop();
            players[0].close();
            InputStream is = getClass().getResourceAsStream(midiPaths[soundIndex]);
            players[0] = Manager.createPlayer(is, "audio/midi");
            players[0].realize();
            players[0].prefetch();
            applyVolume(0);
            
        } catch (Exception ex) {
            System.out.println(" Exception in reinitialising sounds " + ex.getMessage());
        }
        lastSoundIndex = soundIndex;
    }
    
    /**
     * Volume rows 1 to 3 map to levels 30, 60 and 90 on the 0 to 100 scale. Volume 0 leaves the
     * level unchanged, as does a player that could not be created.
     */
    private void applyVolume(int index) {
        if (volume != 0 && players[0] != null) {
            volumeControl = (VolumeControl) players[0].getControl("VolumeControl");
            volumeControl.setLevel(volume * 30);
        }
    }
    
    private void stopSound() {
        try {
            // Skips when no player was ever started or the player is already closed; failures are
            // only printed.
            if (currentPlayer != -1 && players[currentPlayer].getState() != Player.CLOSED) {
                players[currentPlayer].stop();
            }
        } catch (Exception ex) {
            System.out.println(" Stop sound exception " + ex.getMessage());
        }
    }

    
    //////////////////////////////////////////////////////////////////////////////////    
    // GAME ENGINE METHODS
    //////////////////////////////////////////////////////////////////////////////////
    private void initGame() {
        // Builds the layer manager and engine, configures and initializes the engine, creates the
        // sprites and the combo font, then resets. Any failure is printed and leaves the later
        // fields unset.
        try {
            layers = new LayerManager();
            game  = new RhythmTrack(this);
            configureGame(level);

            game.initialize();
            initSprites();
            frameCount = 0;
            
            comboFont  =  Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
            resetGame();
        } catch (Exception ex) {
            System.err.println(ex);
            ex.printStackTrace();
        }
    }
    
    //Sets up the game for the current level before a game starts
    private void resetGame() {        
        // Applies the current level before game.reset, then reads the keys so the first tick has a
        // baseline.
        configureGame(level);
        game.reset();
        previousKeys = 0;
        currentKeys = getKeyStates();
    }
    
    private void initSprites() throws IOException {
        dancerImage = Image.createImage("/dancer.png");
        // Dancer frames are 140 by 197; it is placed 12 pixels from the right edge and 15 from the
        // bottom.
        dancer = new Sprite(dancerImage, 140, 197);// 197 is the frame height in this case
        dancer.setPosition(240-dancer.getWidth()-12, 320-dancer.getHeight()-15);
        
        discoBalls = new Sprite[3];
        if (discoBalls[0] == null) {
            // Each ball gets its own Sprite on the same image so their frames advance
            // independently.
            for (int i = 0; i < discoBalls.length; i++) {
                discoBalls[i]= new Sprite(Image.createImage("/disco-ball.png"), 48, 52);
            }
        }
        discoBalls[0].setPosition(25, 0);
        discoBalls[1].setPosition(200, 0);
        // Ball 2 starts off-screen at x 340; drawGameScreen repositions all three every frame
        // anyway.
        discoBalls[2].setPosition(340, 0);
        
        lightSprites = new Sprite[3];
        lightSprites[0] = new Sprite(Image.createImage("/lights1.png"), 165, 165);
        lightSprites[1] = new Sprite(Image.createImage("/lights2.png"), 94, 194);
        lightSprites[2] = new Sprite(Image.createImage("/floor-lights.png"), 248, 21);
        // Spotlight 0 is centred on x 92, spotlight 1 is offset by a quarter of its width from x
        // 153, and the floor strip lies along y 292.
        lightSprites[0].setPosition(92 - lightSprites[0].getWidth() / 2, 142);
        lightSprites[1].setPosition(153 - lightSprites[1].getWidth() / 4, 125);
        lightSprites[2].setPosition(0, 292);
        
    }
    /**
     * Per-level settings. The arrows rise level + 2 pixels a frame, so 3 to 7 for levels 1 to 5.
     */
    private void configureGame(int level) {
                // The same total of 100 is passed to the engine for every level.
                game.setTotal(100);
		game.setArrowSpeed(level+2);

		// cooldown frames based on level
		// level 1 --> 10, level 2 --> 8, level 5 --> 2
		game.setCooldownFrames(12-(level<<1));
    }
    
    /**
     * Linear congruential step on the shared seed: multiply, add 11, keep the low 24 bits, drop 8
     * to get 0 to 65535, then reduce modulo range. range must be positive; the result is never
     * negative because the masked seed is not. All callers share one sequence.
     */
    public static int nextRandom(int range) {
        randomSeed = randomSeed * -554899859 + 11;
        randomSeed = randomSeed & 0x00ffffff;
        int val = randomSeed >>> 8;
        val = val % range;
        return val;

    }
    
    private void drawGameScreen(Graphics g) {
        int i;
        // The background is drawn twice, 240 pixels apart, so it tiles while scrolling; at -240
        // the second copy sits where the first began and the offset resets.
        g.drawImage(bgImage, bgScroll, 0, Graphics.TOP | Graphics.LEFT);
         g.drawImage(bgImage, bgScroll+240, 0, Graphics.TOP | Graphics.LEFT);
        if (bgScroll <=-240) {
            bgScroll = 0;
        }
        // Past -70 ball 0 moves onto the right-hand copy so it re-enters from the right; at -100
        // it sits at x 310.
        if (bgScroll <= -70) {
            discoBalls[0].setPosition(170 + bgScroll + 240, 0);
            discoBalls[1].setPosition(170 + bgScroll, 0);
            discoBalls[2].setPosition(25 + bgScroll + 240, 0);
        
        } else {
            discoBalls[0].setPosition(25 + bgScroll, 0);
            discoBalls[1].setPosition(170 + bgScroll, 0);
            discoBalls[2].setPosition(25 + bgScroll + 240, 0);
        }
        
        for (i = 0; i < discoBalls.length; i++) {
            discoBalls[i].nextFrame();
            discoBalls[i].paint(g);
        }
        if (state != 21 ) {//lights are drawn while the dancer is not moving up
            if (!dancerUp) {
                // Every 30 ticks the spotlights move to random x positions from 0 to 239; every 5
                // ticks all three light sprites advance a frame.
                if (frameCount % 30 == 0) {
                    
                    lightSprites[0].setPosition(nextRandom(240), 143);
                    
                    lightSprites[1].setPosition(nextRandom(240), 125);
                }
                if (frameCount % 5 == 0) {
                   
                    for (i = 0; i < lightSprites.length; i++) {
                        lightSprites[i].nextFrame();
                    }
                }
                
                for (i = 0; i < lightSprites.length; i++) {
                    lightSprites[i].paint(g);
                }
                
            }
        }
        if (state != 21) {//Draw dancer only if state is not 21
            // Frame 0 starts the up phase and frame 6 the down phase; the dancer advances every 5
            // ticks, so reaching frame 6 takes 30 ticks.
            if (dancer.getFrame() == 0) {
                dancerUp = true;
            } else if (dancer.getFrame() == 6) {
                dancerUp = false;
            }            
            if (frameCount % 5 == 0) {
                dancer.nextFrame();
            }
            dancer.paint(g);
            
        }
        
        if (state != 21) {
            // From a combo of 5 the counter is shown, its colour stepping up at 10, 20, 30 and 40.
            if (game.combo >= 5) {                
                //Paint the intensity based on the combo
                int color;
                nextRandom(3);
                if (game.combo < 10 ) {
                    color = 0x888888;
                } else if (game.combo < 20) {
                    color = 0xAAAAAA;
                } else if (game.combo < 30) {
                    color = 0xffffff;
                } else if (game.combo < 40) {
                    color = 0x55CC55;
                } else {
                    color = 0x00ff00;
                }
                
                // Font and colour are restored afterwards for the layers and labels drawn next.
                Font prevFont = g.getFont();
                g.setColor(color);
                g.setFont(comboFont);
                if (languageIndex == 0) {
                    g.drawString("組合: " + game.combo, 30, 160, 0);
                } else if (languageIndex ==1) {
                    g.drawString("组合: " + game.combo, 30, 160, 0);
                } else {
                    g.drawString("Combo: " + game.combo, 30, 160, 0);
                }
                g.setFont(prevFont);
                g.setColor(0xffffff);
                
            }            
        }  
        if (state != 21) {
            game.draw(g);
        }
        // Layers are painted after the engine's own drawing, at the origin.
        layers.paint(g, 0, 0);
        
       
        if (state == 21) {
            if (languageIndex == 0) {
                drawSoftKeys(g, null, "繼續");
            } else if (languageIndex == 1) {
                drawSoftKeys(g, null, "继续");
            } else {
                drawSoftKeys(g, null, "CONTINUE");
            } 
        } else {
            if (languageIndex == 0) {
                drawSoftKeys(g, null, "暫停");
            } else if (languageIndex == 1) {
                drawSoftKeys(g, null, "暂停");
            } else {
                drawSoftKeys(g, null, "PAUSE");
            }
        }
    }
    
    private void drawStats(Graphics g) {
        // animTick 18 keeps text under the selector in the steady colour.
        animTick = 18;
        g.drawImage(lineImageTop, 0, 262, Graphics.TOP|Graphics.LEFT);
        // The panel spans y 110 to 262: border images at both ends and the fill image every 2
        // pixels from 111 to 261.
        for (int i = 1; i < 152; i += 2) {
            g.drawImage(lineImageRepeat, 0, i + 110, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(lineImageTop, 0, 110, Graphics.TOP|Graphics.LEFT);
        if(languageIndex == 0){ 
        // Each stat label is centred near x 120 and its value starts at x 180.
        drawText(g, "分數: " + game.getScore() + " 自 " + game.getMaxScore() + ".", 120, 120, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, "最大連擊次數 :", 120, 143, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + game.getMaxCombo(), 180, 143, 0, 1, false); 
        drawText(g, "完美  :", 117, 159, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + game.getPerfectCount(), 180, 159, 0, 1, false);
        drawText(g, "太棒    :", 120, 175, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + game.getGreatCount(), 180, 175, 0, 1, false);
        drawText(g, "不錯     :", 117, 191, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + game.getGoodCount(), 180, 191, 0, 1, false);
        drawText(g, "普通     :", 120, 208, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + game.getOkayCount(), 180, 208, 0, 1, false);
        drawText(g, "沒中    :", 117, 224, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + game.getMissCount(), 180, 224, 0, 1, false);
        } else if(languageIndex ==1){
            drawText(g, "分数: " + game.getScore() + " 自 " + game.getMaxScore() + ".", 120, 120, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "最大连击次数 :", 120, 143, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + game.getMaxCombo(), 180, 143, 0, 1, false);
            drawText(g, "完美  :", 117, 159, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + game.getPerfectCount(), 180, 159, 0, 1, false);
            drawText(g, "太棒    :", 120, 175, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + game.getGreatCount(), 180, 175, 0, 1, false);
            drawText(g, "不错     :", 117, 191, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + game.getGoodCount(), 180, 191, 0, 1, false);
            drawText(g, "普通     :", 120, 208, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + game.getOkayCount(), 180, 208, 0, 1, false);
            drawText(g, "没中    :", 117, 224, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + game.getMissCount(), 180, 224, 0, 1, false);
        } else {
     drawText(g, "SCORE: " + game.getScore() + " FROM " + game.getMaxScore() + ".", 120, 120, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, "MAX COMBO :", 120, 143, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + game.getMaxCombo(), 180, 143, 0, 1, false);
           
        drawText(g, "PERFECTS  :", 117, 158, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + game.getPerfectCount(), 180, 158, 0, 1, false);
        drawText(g, "GREATS    :", 120, 173, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + game.getGreatCount(), 180, 173, 0, 1, false);
        
        drawText(g, "GOODS     :", 117, 186, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + game.getGoodCount(), 180, 186, 0, 1, false);
        drawText(g, "OKAYS     :", 120, 200, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + game.getOkayCount(), 180, 200, 0, 1, false);
        
        drawText(g, "MISSES    :", 117, 215, Graphics.TOP | Graphics.HCENTER, 1, false);
        
        drawText(g, " " + game.getMissCount(), 180, 215, 0, 1, false);
        }
    }
    /**
     * Exposes the layer manager created in initGame, which drawGameScreen paints every game frame.
     */
    public final LayerManager getLayerManager(){
        return layers;
    }
    
    
    /**
     * True only on the tick a key goes down: set now and clear on the tick before. Holding UP for
     * three ticks gives true, false, false.
     */
    public final boolean isKeyJustPressed(int keyMask){
		if((currentKeys & keyMask) == 0 || (previousKeys & keyMask) != 0){
			return false;
		}
		return true;
	}
    }
