/*
 * Runs the MIDlet: it chooses the canvas, loads artwork, keeps every piece of UI state (which
 * overlay shows, which menu or form is active, cursor and scroll positions) and dispatches key
 * presses by screen and by overlay. A key arrives at handleKey, which routes it to handleMenuKey,
 * handleMessageKey, handleTextKey or world.handleKey. Confirming a menu entry runs
 * confirmSelection, which opens another menu, a message or a form, and pressing OK on a form runs
 * performAction, which calls the server through fetchResponse and applies the reply to the shared
 * MapScreen. drawScreen paints the current screen and then the one visible overlay. beginGame
 * reads screenHeight, so setScreenSize must have supplied the dimensions before the first key
 * leaves the intro.
 */
package Calvetor;

import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.ServerSyncThread;
import unnamed.Strings;
import unnamed.SettingsStore;
import unnamed.Option;
import unnamed.GameCanvas;
import unnamed.MapScreen;
import unnamed.HttpFetcher;
import unnamed.Unit;
import unnamed.PngFrameLoader;

public class Main extends MIDlet {

    public final String version = "1.0.0";
    public final boolean flagA = true;
    public final boolean flagB = true;
    public final boolean flagC = true;
    /**
     * Seconds-style setting edited as item 3 of the settings form and persisted by SettingsStore;
     * performAction narrows the parsed three-digit entry to a byte, so stored values lie between
     * -128 and 127.
     */
    public byte refreshInterval = 60;
    /**
     * Edited as item 5 of the settings form and saved together with the other settings; it gets
     * the same byte narrowing as refreshInterval.
     */
    public byte displayLength = 25;
    /**
     * Milliseconds that showMessage blocks the calling thread before it hides a status message on
     * its own.
     */
    public final int messageDelay = 2000;
    /**
     * Row pitch in pixels used by menus, forms and messages: the small bold monospace font height
     * plus 2 pixels of spacing.
     */
    public byte lineHeight;
    public static final byte[] sightRanges = new byte[]{
        2, 3, 3, 2, 2, 1
    };
    /**
     * Each row is {gold, moves}. Row 0 is the price per soldier and the moves to recruit an army,
     * row 5 is the ship cost, and rows 2 to 4 are reached as selectedIndex - 2 from building-menu
     * entries 4 to 6 (for example entry 5 reads {3000, 4}). Row 1 is never indexed by the code
     * here.
     */
    public static final int[][] costTable = new int[][]{
        {50, 5},
        {0, 0},
        {1000, 2},
        {3000, 4},
        {2000, 3},
        {2500, 5}
    };
    /**
     * Set in startApp so other classes can reach the running MIDlet without holding a reference.
     */
    public static Main instance;
    public Display display;
    public Canvas canvas;
    public MapScreen world;
    public byte loadingStep;
    /**
     * The three overlay flags are checked in the order menu, message, form by both drawScreen and
     * handleKey, so when several are set only the first one is drawn and gets keys.
     */
    public boolean menuVisible;
    public boolean messageVisible;
    public boolean listVisible;
    public boolean miniMapVisible;
    /**
     * Highlighted row of the current menu; it is also read after the menu closes, as performAction
     * case 9 uses it to know which trade was chosen.
     */
    public byte selectedIndex;
    public byte scrollOffset;
    public byte messageScroll;
    /**
     * Context code given to showMenu; confirmSelection switches on it to interpret selectedIndex.
     */
    public byte menuType;
    /**
     * Copy of the delay passed to showMessage: 0 means a key dismisses the message, -1 means it
     * ignores keys and stays until another overlay replaces it, and a positive value means it
     * hides itself after the delay.
     */
    public int messageTimeout;
    public int messageWidth;
    public int listWidth;
    /**
     * Index of the focused form row. Values 0 to items.length - 1 are options, items.length is the
     * OK button and items.length + 1 is Cancel.
     */
    public byte selectedItem;
    /**
     * Context code given to showForm; performAction switches on it when OK is pressed.
     */
    public byte actionType;
    public byte itemScroll;
    /**
     * Time of the last multi-tap key press; a press within 900 ms of it on the same key cycles the
     * last character instead of appending a new one.
     */
    public long lastKeyTime;
    public boolean editingText;
    /**
     * Number of lineHeight rows that fit on the screen, computed in beginGame and used as the page
     * size of every menu, form and message.
     */
    public byte visibleRows;
    /**
     * Rows of the open form. The code treats Option.id 0 as a plain label, 1 as a text field whose
     * maximum length is Option.value, 2 as a checkbox and 3 as a radio button, with
     * Option.selectable holding the checked state.
     */
    public Option[] items;
    public String[] listItems;
    public String[] messageLines;
    private static Random random = new Random();
    public int screenWidth;
    public int screenHeight;

    /**
     * Returns the absolute value of the next int from the shared generator.
     */
    public static int randomInt() {
        return Math.abs(random.nextInt());
    }
    public boolean soundOption = true;
    /**
     * Width in pixels of the loading bar fill, advanced by setProgress and capped at 81 by
     * drawScreen.
     */
    private int loadProgress;
    private int progressTotal;
    /**
     * Key code that opens the map menu on screen 1; -7 unless the platform check in startApp picks
     * -4.
     */
    public byte menuKey;
    /**
     * At most one HTTP fetch runs at a time: every caller spins until this is null before creating
     * a new fetcher, so whoever finishes a request must set it back to null.
     */
    public HttpFetcher requestTask;
    public Image introImage;
    public Image logoImage;
    public boolean loading;
    public boolean mapReady;
    public boolean showIntro;
    public boolean repaintNeeded;
    /**
     * Selects what drawScreen paints and how handleKey routes keys: 0 intro and main menus, 1 the
     * map, 2 world.drawUnitInfo, 3 world.drawMenu with slot selection, 4 world.drawBattle.
     */
    public byte screen;
    public Image[] backgroundImages;
    public Image[] foregroundImages;
    public Image[] cursorImages;
    public Image[] miscImages;
    public Image[] formationImages;
    public Image[] infoImages;
    public Image[] arrowImages;
    public Image closeImage;
    /**
     * Login name sent as the n parameter of nearly every request and compared with cell owners to
     * tell the player's own objects from others.
     */
    public String playerName;
    public String password;
    public boolean refreshThreadRunning;
    public boolean refreshing;
    public boolean gameEnded;
    public boolean requesting;
    public boolean applyToAll;
    public boolean downloadingLevel;
    public boolean animationOn = true;
    /**
     * -1 means idle; FIRE on screen 3 sets it to 0 and starts a ServerSyncThread, so the check
     * against -1 keeps a second thread from starting.
     */
    public int battleMeter;
    public boolean fireHeld;
    /**
     * Room ids in the same order as the room menu entries, filled when the room list is parsed and
     * indexed by selectedIndex when joining.
     */
    public byte[] gameIds;

    /**
     * Called by the platform at launch; it builds the canvas, picks the menu key, loads only the
     * intro pictures and shows the logo until the first key press starts beginGame.
     */
    protected void startApp() {
        instance = this;
        refreshThreadRunning = false;
        requesting = false;
        display = Display.getDisplay(this);
        // If the FullCanvas class exists, the full-screen canvas is created by name so this class
        // never links to it directly; any failure, including a missing class or failed
        // instantiation, falls back to GameCanvas.
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            canvas = (Canvas) Class.forName("unnamed.FullScreenCanvas").newInstance();
        } catch (Exception e) {
            canvas = new GameCanvas();
        }
        // Default menu key code, used unless the platform matches one of the names tested below.
        menuKey = -7;
        // Siemens phones use a different key code for the menu key
        if ((System.getProperty("microedition.platform").compareTo("M50") == 0
                | System.getProperty("microedition.platform").compareTo("MT50") == 0
                | System.getProperty("microedition.platform").compareTo("C55") == 0
                | System.getProperty("microedition.platform").compareTo("M55") == 0
                | System.getProperty("microedition.platform").compareTo("S55") == 0
                | System.getProperty("microedition.platform").compareTo("SL55") == 0
                | System.getProperty("microedition.platform").compareTo("SL45i") == 0) != false) {
            menuKey = -4;
        }
        // Start empty so the login form opens blank; SettingsStore.loadSettings in
        // showLoadingScreen can replace them with saved values.
        playerName = "";
        password = "";
        // Row height for all list drawing: font height plus 2 pixels so highlight bars do not
        // touch the text.
        lineHeight = (byte) (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 2);
        // Stage 0 loads only the intro picture and the logo; the game tiles wait until beginGame.
        loadImages(0);
        showIntro = true;
        display.setCurrent(canvas);
    }

    /**
     * Runs on the first key press after the intro: computes visibleRows from the screen height,
     * loads settings and all game images behind a progress bar, then clears loading so the main
     * menu can be opened.
     */
    public void beginGame() {
        int totalHeight;
        byte rows;
        System.gc();
        rows = 0;
        // Counts rows until lineHeight * rows + 2 reaches the screen height. With lineHeight 14
        // and screenHeight 101 the loop stops at rows 8 (114 pixels), and the check below drops it
        // to 7 because 114 > 101; with screenHeight 100 it stops at 7 exactly (100 pixels) and
        // keeps 7.
        for (totalHeight = 0; totalHeight < screenHeight; totalHeight = lineHeight * rows + 2) {
            rows++;
        }
        visibleRows = rows;
        // Drops the last row when it would only partly fit on the screen.
        if (totalHeight > screenHeight) {
            visibleRows--;
        }
        // Settings are loaded before the images so saved values are in place while the tiles load.
        showLoadingScreen();
        loadImages(1);
        loading = false;
        mapReady = true;
        canvas.repaint();
    }

    /**
     * Switches to the intro screen, forces it to paint, then loads saved settings with
     * SettingsStore while the picture is visible.
     */
    public void showLoadingScreen() {
        // startGame drops introImage to save memory, so it is reloaded when the loading screen is
        // shown again.
        if (introImage == null) {
            loadImages(0);
        }
        loadingStep = 1;
        screen = 0;
        canvas.repaint();
        // serviceRepaints blocks until the paint has finished, so the screen is updated before the
        // slower settings load that follows.
        canvas.serviceRepaints();
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
        }
        // Runs on the calling thread, so the loading screen stays up until the settings are read.
        new SettingsStore(this).loadSettings();
    }

    /**
     * Clears all overlays and large references, then creates the MapScreen and runs it on its own
     * thread at maximum priority.
     */
    public void startGame() {
        menuVisible = false;
        messageVisible = false;
        listVisible = false;
        listItems = null;
        items = null;
        messageLines = null;
        // Old world and intro image are released and collected before the new MapScreen is built
        // so both maps never sit in memory together.
        world = null;
        introImage = null;
        System.gc();
        world = new MapScreen(this);
        Thread t = new Thread(world);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Acts on the highlighted menu entry; menuType says which menu is open and selectedIndex which
     * entry, and each branch either opens another overlay or performs a server call through
     * fetchResponse.
     */
    public void confirmSelection() {
        switch (menuType) {
            // Main menu: 0 login, 1 register, 2 manual, 3 credits, 4 exit.
            case 0:
                switch (selectedIndex) {
                    case 0:
                        // Login form (action 1) prefilled with the saved name and password; fields
                        // are limited to 10 characters.
                        showForm(new Option[]{
                            new Option(0, Strings.loginTitle),
                            new Option(1, playerName, 10, false),
                            new Option(0, Strings.passwordLabel),
                            new Option(1, password, 10, false)
                        }, 1);
                        // With a saved name the focus starts on row 4, which for this four-row
                        // form is the OK button.
                        if (playerName != "") {
                            selectedItem = 4;
                        }
                        menuVisible = false;
                        break;
                    case 1:
                        // Registration form (action 10) with empty name, password and a
                        // 20-character e-mail field at index 5.
                        showForm(new Option[]{
                            new Option(0, Strings.loginTitle),
                            new Option(1, "", 10, false),
                            new Option(0, Strings.passwordLabel),
                            new Option(1, "", 10, false),
                            new Option(0, Strings.emailLabel),
                            new Option(1, "", 20, false)
                        }, 10);
                        menuVisible = false;
                        break;
                    case 2:
                        showMessage(new String[]{Strings.manualText}, 0);
                        menuVisible = false;
                        break;
                    case 3:
                        String[] creditsCopy = new String[Strings.creditsLines.length];
                        System.arraycopy(Strings.creditsLines, 0, creditsCopy, 0, Strings.creditsLines.length);
                        showMessage(creditsCopy, 0);
                        menuVisible = false;
                        break;
                    case 4:
                        // Ends the MIDlet through destroyApp, which calls notifyDestroyed.
                        destroyApp(false);
                        break;
                }
                break;
            // Game menu shown after login: 0 enter the current room, 1 list rooms, 2 create a
            // room, 3 settings, 4 exit.
            case 1:
                switch (selectedIndex) {
                    case 0:
                        // Only "ok" starts the game; any other text shows the not-logged-in
                        // message.
                        String reply = fetchResponse("mistnost.php?n=" + encodeParam(playerName), 1);
                        // A null reply means fetchResponse already showed a timeout, server error
                        // or empty-reply message, so nothing more is done here.
                        if (reply != null) {
                            if (reply.compareTo("ok") == 0) {
                                startGame();
                            } else {
                                showMessage(new String[]{Strings.notLoggedInMessage}, messageDelay);
                            }
                        }
                        break;
                    case 1:
                        // Dialog type 3 shows the loading-rooms message while waiting.
                        String reply2 = fetchResponse("games.php", 3);
                        if (reply2 != null) {
                            // The reply is entries of id.name separated by ';'. For
                            // "3.Alpha;7.Beta" gameIds becomes {3, 7} and the menu becomes
                            // {"Alpha", "Beta", back}; the arraycopy is overwritten by the loop,
                            // which keeps only the names.
                            String[] parts1 = splitString(reply2, ';');
                            String[] menuEntries = new String[parts1.length + 1];
                            gameIds = new byte[parts1.length];
                            System.arraycopy(parts1, 0, menuEntries, 0, parts1.length);
                            for (int i = 0; i < parts1.length; i++) {
                                String[] pair = splitString(parts1[i], '.');
                                gameIds[i] = (byte) Integer.parseInt(pair[0]);
                                menuEntries[i] = pair[1];
                            }
                            // The extra last entry is the back item, recognised in menuType 2 by
                            // being at listItems.length - 1.
                            menuEntries[parts1.length] = Strings.backLabel;
                            showMenu(menuEntries, 2);
                        }
                        break;
                    case 2:
                        // Room-name form (action 11) with a 15-character default name.
                        showForm(new Option[]{
                            new Option(0, Strings.roomNameLabel),
                            new Option(1, "Nova_mistnost", 15, false)
                        }, 11);
                        menuVisible = false;
                        break;
                    case 3:
                        // Settings form (action 0): checkboxes at 0 and 1, numeric fields at 3 and
                        // 5. performAction case 0 reads these exact indices, so the order must
                        // stay in step with it.
                        showForm(new Option[]{
                            new Option(2, Strings.soundsLabel, soundOption),
                            new Option(2, Strings.animationLabel, animationOn),
                            new Option(0, Strings.refreshIntervalLabel),
                            new Option(1, "" + refreshInterval, 3, true),
                            new Option(0, Strings.displayLengthLabel),
                            new Option(1, "" + displayLength, 3, true)
                        }, 0);
                        menuVisible = false;
                        break;
                    case 4:
                        destroyApp(false);
                        break;
                }
                break;
            // Room list: the last entry goes back to the game menu, any other joins the room whose
            // id sits at the same index in gameIds.
            case 2:
                if (selectedIndex == listItems.length - 1) {
                    showMenu(Strings.gameMenuItems, 1);
                    break;
                }
                // Replies "ok" (enter), "full" (room full message) or anything else (error
                // message).
                String reply3 = fetchResponse("mistnost_prechod.php?n=" + encodeParam(playerName) + "&m=" + gameIds[selectedIndex], 4);
                if (reply3 != null) {
                    if (reply3.compareTo("ok") == 0) {
                        startGame();
                    } else if (reply3.compareTo("full") == 0) {
                        showMessage(new String[]{Strings.roomFullMessage}, messageDelay);
                    } else {
                        showMessage(new String[]{Strings.errorTitle}, messageDelay);
                    }
                }
                break;
            // Map menu opened with menuKey: 0 close, 1 mini-map, 2 statistics, 3 taxes for all
            // cities, 4 food for all cities, 5 leave the game.
            case 3:
                int optionIndex;
                int cityOptionIndex;
                switch (selectedIndex) {
                    case 0:
                        listItems = null;
                        menuVisible = false;
                        System.gc();
                        canvas.repaint();
                        break;
                    case 1:
                        // While miniMapVisible is set, drawScreen draws the mini-map instead of
                        // overlays and the next key on screen 1 closes it.
                        menuVisible = false;
                        miniMapVisible = true;
                        canvas.repaint();
                        break;
                    // Builds a four-line summary from the world's cell lists: list 0 holds field
                    // armies, list 2 cities, list 4 harbours and list 5 towers, going by the
                    // labels they are shown under.
                    case 2:
                        menuVisible = false;
                        // Armies are the entries of list 0 plus every city whose unit has a
                        // garrisoned army linked through next.
                        int armyCount = 0;
                        if (world.cellLists[0] != null) {
                            armyCount = world.cellLists[0].length;
                        }
                        int cityCount = 0;
                        String[] infoLines = new String[4];
                        if (world.cellLists[2] != null) {
                            cityCount = world.cellLists[2].length;
                        }
                        for (int i = 0; i < cityCount; i++) {
                            if (world.units[world.cellLists[2][i][0]][world.cellLists[2][i][1]] != null && world.units[world.cellLists[2][i][0]][world.cellLists[2][i][1]].next != null) {
                                armyCount++;
                            }
                        }
                        // Towers and harbours are counted only when the cell's owner matches
                        // playerName, while the city line below shows the whole length of list 2.
                        int myTowers = 0;
                        int towerTotal = 0;
                        if (world.cellLists[5] != null) {
                            towerTotal = world.cellLists[5].length;
                        }
                        for (int i = 0; i < towerTotal; i++) {
                            if (world.units[world.cellLists[5][i][0]][world.cellLists[5][i][1]] != null && world.getOwner(world.cellLists[5][i][0], world.cellLists[5][i][1]).compareTo(playerName) == 0) {
                                myTowers++;
                            }
                        }
                        int myHarbors = 0;
                        int harborTotal = 0;
                        if (world.cellLists[4] != null) {
                            harborTotal = world.cellLists[4].length;
                        }
                        for (int i = 0; i < harborTotal; i++) {
                            if (world.units[world.cellLists[4][i][0]][world.cellLists[4][i][1]] != null && world.getOwner(world.cellLists[4][i][0], world.cellLists[4][i][1]).compareTo(playerName) == 0) {
                                myHarbors++;
                            }
                        }
                        infoLines[0] = Strings.troopCountLabel + armyCount;
                        if (world.cellLists[2] != null) {
                            infoLines[1] = Strings.cityCountLabel + world.cellLists[2].length;
                        } else {
                            infoLines[1] = Strings.cityCountLabel + "0";
                        }
                        infoLines[2] = Strings.towerCountLabel + myTowers;
                        infoLines[3] = Strings.harborCountLabel + myHarbors;
                        showMessage(infoLines, 0);
                        break;
                    case 3:
                        // Strings.sizeOptions is one shared static array, so all its selectable
                        // flags are cleared before each use; otherwise the choice from the
                        // previous form would remain checked.
                        optionIndex = 0;
                        while (optionIndex < Strings.sizeOptions.length) {
                            Strings.sizeOptions[optionIndex].selectable = false;
                            optionIndex++;
                        }
                        applyToAll = true;
                        showForm(Strings.sizeOptions, 3);
                        // showForm has just set items to sizeOptions, so this checks the third
                        // option (value 3) as the default for the all-cities change.
                        items[2].selectable = true;
                        break;
                    case 4:
                        optionIndex = 0;
                        while (optionIndex < Strings.sizeOptions.length) {
                            Strings.sizeOptions[optionIndex].selectable = false;
                            optionIndex++;
                        }
                        applyToAll = true;
                        showForm(Strings.sizeOptions, 4);
                        items[2].selectable = true;
                        break;
                    // Hands control back to the world, marks the game ended and drops the world so
                    // its memory can be reclaimed.
                    case 5:
                        world.returnToMenu();
                        gameEnded = true;
                        world = null;
                        System.gc();
                        break;
                }
                break;
            // City action menu: 0 taxes, 1 food ration, 2 trade, 3 build, 4 recruit an army, 5
            // move the garrison out, 6 back to the map. Every branch reads the unit at the cursor,
            // which must be a city.
            case 4:
                switch (selectedIndex) {
                    case 0:
                        cityOptionIndex = 0;
                        while (cityOptionIndex < Strings.sizeOptions.length) {
                            Strings.sizeOptions[cityOptionIndex].selectable = false;
                            cityOptionIndex++;
                        }
                        applyToAll = false;
                        showForm(Strings.sizeOptions, 3);
                        // Taxes are stored as 1 to 5 and the options are 0-based, so taxes 3
                        // checks option index 2; applyToAll false makes performAction send the
                        // change for this city only.
                        items[world.units[world.cursorX][world.cursorY].taxes - 1].selectable = true;
                        break;
                    case 1:
                        cityOptionIndex = 0;
                        while (cityOptionIndex < Strings.sizeOptions.length) {
                            Strings.sizeOptions[cityOptionIndex].selectable = false;
                            cityOptionIndex++;
                        }
                        applyToAll = false;
                        showForm(Strings.sizeOptions, 4);
                        items[world.units[world.cursorX][world.cursorY].foodRation - 1].selectable = true;
                        break;
                    case 2:
                        // Trading needs at least one shop; the trade menu shows the world's
                        // current prices and opens as menuType 8.
                        if (world.units[world.cursorX][world.cursorY].shops < 1) {
                            showMessage(new String[]{Strings.needShopBuildingMessage}, messageDelay);
                        } else {
                            showMenu(new String[]{Strings.sellIronLabel + "(" + world.ironSellPrice + ")", Strings.sellFoodLabel + "(" + world.foodSellPrice + ")", Strings.buyIronLabel + "(" + world.ironBuyPrice + ")", Strings.buyFoodLabel + "(" + world.foodBuyPrice + ")", Strings.backLabel}, 8);
                        }
                        break;
                    case 3:
                        showMenu(Strings.buildingNames, 5);
                        break;
                    case 4:
                        // Recruiting needs a barracks, no army already garrisoned in the city, and
                        // at least costTable[0][1] moves; the form (action 6) defaults to 1000
                        // soldiers in a 6-digit numeric field.
                        if (world.units[world.cursorX][world.cursorY].barracks < 1) {
                            showMessage(new String[]{Strings.needBarracksMessage}, messageDelay);
                        } else if (world.units[world.cursorX][world.cursorY].next != null) {
                            showMessage(new String[]{Strings.armyAlreadyInCityMessage}, messageDelay);
                        } else if (world.moves < costTable[0][1]) {
                            showMessage(new String[]{Strings.notEnoughMovesMessage}, messageDelay);
                        } else {
                            showForm(new Option[]{
                                new Option(0, Strings.armyNameLabel),
                                new Option(1, "", 20, false),
                                new Option(0, Strings.soldierCountLabel),
                                new Option(1, "1000", 6, true)
                            }, 6);
                        }
                        break;
                    case 5:
                        // Only a city with a garrisoned army can send it out; the direction menu
                        // opens as menuType 6.
                        if (world.units[world.cursorX][world.cursorY].next == null) {
                            showMessage(new String[]{Strings.noArmyInCityMessage}, messageDelay);
                        } else {
                            showMenu(Strings.directionLabels, 6);
                        }
                        break;
                    case 6:
                        // Returns from the action menu to the map screen and frees the menu
                        // entries.
                        screen = 1;
                        menuVisible = false;
                        listItems = null;
                        System.gc();
                        canvas.repaint();
                        break;
                }
                break;
            // Building menu: entries below 4 are city buildings built on the server at once,
            // entries 4 and up are map objects placed with the cursor, and the last entry goes
            // back.
            case 5:
                String reply7;
                if (selectedIndex == listItems.length - 1) {
                    showMenu(Strings.actionMenuItems, 4);
                    break;
                }
                if (selectedIndex < 4) {
                    reply7 = fetchResponse("uprav.php?n=" + encodeParam(playerName) + "&t=3&b=" + (selectedIndex + 1) + "&i=" + world.units[world.cursorX][world.cursorY].id, 1);
                    // The reply is status;moves;gold separated by ';', for example
                    // "okbud;12;3400"; on success the local building counter is raised and moves
                    // and gold are taken from the reply.
                    String[] parts3 = reply7 != null ? splitString(reply7, ';') : null;
                    String status = parts3 != null ? parts3[0] : null;
                    if (status != null) {
                        if (status.compareTo("okbud") == 0) {
                            showMessage(new String[]{Strings.buildingBuiltMessage}, messageDelay);
                            // Entry index order matches the b parameter sent above: 0 farms, 1
                            // mines, 2 shops, 3 barracks.
                            switch (selectedIndex) {
                                case 0:
                                    world.units[world.cursorX][world.cursorY].farms++;
                                    break;
                                case 1:
                                    world.units[world.cursorX][world.cursorY].mines++;
                                    break;
                                case 2:
                                    world.units[world.cursorX][world.cursorY].shops++;
                                    break;
                                case 3:
                                    world.units[world.cursorX][world.cursorY].barracks++;
                                    break;
                            }
                            world.moves = Integer.parseInt(parts3[1]);
                            world.gold = Integer.parseInt(parts3[2]);
                        } else if (status.compareTo("errorpenize") == 0) {
                            showMessage(new String[]{Strings.notEnoughMoneyMessage}, messageDelay);
                        } else if (status.compareTo("errortahy") == 0) {
                            showMessage(new String[]{Strings.notEnoughMovesMessage}, messageDelay);
                        } else {
                            showMessage(new String[]{Strings.errorTitle}, messageDelay);
                        }
                    }
                    break;
                }
                // Map objects are checked against costTable[selectedIndex - 2] before placement
                // starts. Entry 5, for example, needs 3000 gold and 4 moves and gives
                // placementKind 4, which performAction case 2 sends as a tower.
                if (world.moves < costTable[selectedIndex - 2][1]) {
                    showMessage(new String[]{Strings.notEnoughMovesMessage}, messageDelay);
                    break;
                }
                if (world.gold < costTable[selectedIndex - 2][0]) {
                    showMessage(new String[]{Strings.notEnoughMoneyMessage}, messageDelay);
                    break;
                }
                screen = 1;
                menuVisible = false;
                listItems = null;
                // Placement mode lets the world move a cursor to choose the tile; the naming form
                // and performAction case 2 finish the build.
                world.placementMode = true;
                world.placementKind = (byte) (selectedIndex - 1);
                world.wallType = 6;
                System.gc();
                canvas.repaint();
                break;
            // Move the garrisoned army one tile: 0 up (y - 1), 1 right, 2 down, 3 left; any other
            // entry returns to the action menu.
            case 6:
                int destRow;
                int destCol;
                if (selectedIndex == 0) {
                    destRow = world.cursorX;
                    destCol = world.cursorY - 1;
                } else if (selectedIndex == 1) {
                    destRow = world.cursorX + 1;
                    destCol = world.cursorY;
                } else if (selectedIndex == 2) {
                    destRow = world.cursorX;
                    destCol = world.cursorY + 1;
                } else if (selectedIndex == 3) {
                    destRow = world.cursorX - 1;
                    destCol = world.cursorY;
                } else {
                    showMenu(Strings.actionMenuItems, 4);
                    return;
                }
                // The target is clamped to the map using cells.length for both axes. A city at x 0
                // moving left clamps back onto its own tile, whose type is above 0, so the move is
                // refused with the no-space message.
                if (destRow < 0) {
                    destRow = 0;
                } else if (destRow > world.cells.length - 1) {
                    destRow = world.cells.length - 1;
                }
                if (destCol < 0) {
                    destCol = 0;
                } else if (destCol > world.cells.length - 1) {
                    destCol = world.cells.length - 1;
                }
                // Only an empty cell (type 0) whose terrain is 0, 13, 15 or 18 can receive the
                // army.
                if ((world.getType(destRow, destCol) > 0)
                        | (world.getTerrain(destRow, destCol) != 0 && world.getTerrain(destRow, destCol) != 13 && world.getTerrain(destRow, destCol) != 15 && world.getTerrain(destRow, destCol) != 18)) {
                    showMessage(new String[]{Strings.noSpaceOnTileMessage}, messageDelay);
                    menuVisible = false;
                    canvas.repaint();
                    break;
                }
                // The army is identified by the id of the city's garrison unit in next; a reply
                // other than "ok" shows the error message.
                String reply11 = fetchResponse("pohyb.php?n=" + encodeParam(playerName) + "&i=" + world.units[world.cursorX][world.cursorY].next.id + "&t=1" + "&x=" + destRow + "&y=" + destCol, 1);
                if (reply11 != null) {
                    if (reply11.compareTo("ok") == 0) {
                        world.setType(destRow, destCol, 1);
                        world.setOwner(destRow, destCol, playerName);
                        // The garrison unit itself becomes the unit on the target tile, is
                        // appended to list 0 and remembers that last list position as its
                        // listIndex, and the city's next link is cleared.
                        world.units[destRow][destCol] = world.units[world.cursorX][world.cursorY].next;
                        world.addCellToList(0, destRow, destCol);
                        world.units[destRow][destCol].listIndex = (byte) (world.cellLists[0].length - 1);
                        world.units[world.cursorX][world.cursorY].next = null;
                        System.gc();
                        showMessage(new String[]{Strings.armyExpelledMessage}, messageDelay);
                        menuVisible = false;
                        canvas.repaint();
                        world.updateVisibility();
                    } else {
                        showMessage(new String[]{Strings.errorTitle}, messageDelay);
                    }
                    menuVisible = false;
                    canvas.repaint();
                }
                break;
            // Ship placement next to the cursor, using the same direction order and clamping as
            // the garrison move.
            case 7:
                if (selectedIndex == 0) {
                    destRow = world.cursorX;
                    destCol = world.cursorY - 1;
                } else if (selectedIndex == 1) {
                    destRow = world.cursorX + 1;
                    destCol = world.cursorY;
                } else if (selectedIndex == 2) {
                    destRow = world.cursorX;
                    destCol = world.cursorY + 1;
                } else if (selectedIndex == 3) {
                    destRow = world.cursorX - 1;
                    destCol = world.cursorY;
                } else {
                    menuVisible = false;
                    listItems = null;
                    System.gc();
                    canvas.repaint();
                    return;
                }
                if (destRow < 0) {
                    destRow = 0;
                } else if (destRow > world.cells.length - 1) {
                    destRow = world.cells.length - 1;
                }
                if (destCol < 0) {
                    destCol = 0;
                } else if (destCol > world.cells.length - 1) {
                    destCol = world.cells.length - 1;
                }
                // Ships need a target tile with terrain 19 or higher, then the costs in
                // costTable[5] (2500 gold, 5 moves).
                if (world.getTerrain(destRow, destCol) < 19) {
                    showMessage(new String[]{Strings.noSpaceOnTileMessage}, messageDelay);
                    menuVisible = false;
                    canvas.repaint();
                    break;
                }
                if (world.moves < costTable[5][1]) {
                    showMessage(new String[]{Strings.notEnoughMovesMessage}, messageDelay);
                    menuVisible = false;
                    canvas.repaint();
                    break;
                }
                if (world.gold < costTable[5][0]) {
                    showMessage(new String[]{Strings.notEnoughMoneyMessage}, messageDelay);
                    menuVisible = false;
                    canvas.repaint();
                    break;
                }
                // The target is kept in enemyX and enemyY because the naming form opens first and
                // performAction case 7 builds the ship there afterwards.
                world.enemyX = (byte) destRow;
                world.enemyY = (byte) destCol;
                showForm(new Option[]{
                    new Option(0, Strings.nameLabel),
                    new Option(1, "", 20, false)
                }, 7);
                break;
            // Trade menu: entries 0 to 3 open an amount form (action 9) and entry 4 returns to the
            // action menu.
            case 8:
                if (selectedIndex == 4) {
                    showMenu(Strings.actionMenuItems, 4);
                    break;
                }
                // selectedIndex is left untouched by showForm, so performAction case 9 still knows
                // which of the four trades was chosen.
                showForm(new Option[]{
                    new Option(0, Strings.pieceCountLabel),
                    new Option(1, "100", 5, true)
                }, 9);
                break;
        }
    }

    /**
     * Runs when OK is pressed on a form; actionType chooses the branch, which reads the form rows
     * by fixed index and usually sends one request through fetchResponse. activateCurrent closes
     * the form afterwards.
     */
    public void performAction() {
        String reply;
        switch (actionType) {
            case 0:
                // Indices follow the settings form built in confirmSelection: 0 sound, 1
                // animation, 3 refresh interval, 5 display length.
                soundOption = items[0].selectable;
                animationOn = items[1].selectable;
                refreshInterval = (byte) Integer.parseInt(items[3].label);
                displayLength = (byte) Integer.parseInt(items[5].label);
                new SettingsStore(this).saveSettings();
                listVisible = false;
                items = null;
                System.gc();
                menuVisible = true;
                break;
            // Login is not sent through fetchResponse: a fetcher thread is started and this method
            // returns at once, leaving the connecting message with delay -1 on screen until a
            // reply handler replaces it.
            case 1:
                playerName = items[1].label;
                password = items[3].label;
                new SettingsStore(this).saveSettings();
                showMessage(new String[]{Strings.connectingMessage}, -1);
                // Waits for any fetch still running, because requestTask may hold only one fetcher
                // at a time.
                while (requestTask != null) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ie) {
                    }
                }
                requestTask = new HttpFetcher(this);
                // Configured with -1 in place of the 0 used by fetchResponse; the reply is not
                // read in this method.
                requestTask.configure("login.php?n=" + encodeParam(playerName) + "&h=" + encodeParam(password), -1, -1);
                Thread t = new Thread(requestTask);
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
                break;
            case 2:
                // Kind 2 founds a city with mesto.php; the reply is "ok,id" separated by ',', and
                // the new unit takes the last index of list 2 and the server id.
                if (world.placementKind == 2) {
                    reply = fetchResponse("mesto.php?j=" + encodeParam(items[1].label) + "&x=" + world.cursorX + "&y=" + world.cursorY + "&n=" + encodeParam(playerName), 1);
                    if (reply != null) {
                        String[] parts5 = splitString(reply, ',');
                        if (parts5[0].compareTo("ok") == 0) {
                            showMessage(new String[]{Strings.cityFoundedMessage}, messageDelay);
                            world.setType(world.cursorX, world.cursorY, 2);
                            world.setOwner(world.cursorX, world.cursorY, playerName);
                            world.addCellToList(2, world.cursorX, world.cursorY);
                            world.units[world.cursorX][world.cursorY] = new Unit(world.cellLists[2].length - 1, items[1].label, Integer.parseInt(parts5[1]), 1000, 70, 3, 3, 1750, 0, 1, 0, 0, 0);
                            world.placementMode = false;
                            world.updateVisibility();
                        } else {
                            showMessage(new String[]{Strings.errorTitle}, messageDelay);
                        }
                    }
                } else {
                    // Kinds 4 and 5 are sent as object types "vez" and "pri"; any other kind sends
                    // an empty type.
                    String detail = "";
                    switch (world.placementKind) {
                        case 4:
                            detail = "vez";
                            break;
                        case 5:
                            detail = "pri";
                            break;
                    }
                    reply = fetchResponse("object.php?j=" + encodeParam(items[1].label) + "&x=" + world.cursorX + "&y=" + world.cursorY + "&n=" + encodeParam(playerName) + "&o=" + detail, 1);
                    if (reply != null) {
                        String[] parts6 = splitString(reply, ',');
                        if (parts6[0].compareTo("ok") == 0) {
                            showMessage(new String[]{Strings.buildingBuiltMessage}, messageDelay);
                            // Cell type is placementKind - 1, so towers become type 3 in list 5
                            // and the other object becomes type 4 in list 4, the same pairs that
                            // the demolish branch removes again.
                            world.setType(world.cursorX, world.cursorY, world.placementKind - 1);
                            world.setOwner(world.cursorX, world.cursorY, playerName);
                            int objIndex;
                            if (world.placementKind == 4) {
                                world.addCellToList(5, world.cursorX, world.cursorY);
                                objIndex = world.cellLists[5].length - 1;
                            } else {
                                world.addCellToList(4, world.cursorX, world.cursorY);
                                objIndex = world.cellLists[4].length - 1;
                            }
                            world.units[world.cursorX][world.cursorY] = new Unit(objIndex, items[1].label, Integer.parseInt(parts6[1]), 1000);
                            world.placementMode = false;
                            world.updateVisibility();
                        } else {
                            world.placementMode = false;
                            showMessage(new String[]{Strings.errorTitle}, messageDelay);
                        }
                    } else {
                        world.placementMode = false;
                        showMessage(new String[]{Strings.noServerReplyMessage}, messageDelay);
                    }
                }
                // Every outcome of the placement closes the overlays and clears world.busy so the
                // map accepts keys again.
                menuVisible = false;
                listVisible = false;
                items = null;
                System.gc();
                world.busy = false;
                canvas.repaint();
                break;
            // Taxes: the index of the checked radio option plus 1 is sent as v; with the third
            // option checked the loop ends at 2 and v is 3.
            case 3:
                int taxValue = 0;
                for (int i = 0; i < 5; i++) {
                    if (items[i].selectable) {
                        taxValue = i;
                    }
                }
                taxValue++;
                // applyToAll picks the request for every city, otherwise only the city under the
                // cursor by its id. Success is the exact reply "okdane".
                if (applyToAll) {
                    reply = fetchResponse("uprav_all.php?n=" + encodeParam(playerName) + "&t=" + 1 + "&v=" + taxValue, 1);
                } else {
                    reply = fetchResponse("uprav.php?n=" + encodeParam(playerName) + "&t=" + 1 + "&v=" + taxValue + "&i=" + world.units[world.cursorX][world.cursorY].id, 1);
                }
                if (reply != null) {
                    if (reply.compareTo("okdane") == 0) {
                        showMessage(new String[]{Strings.taxesChangedMessage}, messageDelay);
                        // Only a single-city change updates the local unit, since the all-cities
                        // request leaves the individual units untouched here.
                        if (!applyToAll) {
                            world.units[world.cursorX][world.cursorY].taxes = (byte) taxValue;
                        }
                    } else {
                        showMessage(new String[]{Strings.errorTitle}, messageDelay);
                    }
                }
                listVisible = false;
                items = null;
                menuVisible = true;
                System.gc();
                canvas.repaint();
                break;
            // Same scheme as taxes with t=2 for the food ration; success is the exact reply
            // "okjidlo".
            case 4:
                int foodValue = 0;
                for (int i = 0; i < 5; i++) {
                    if (items[i].selectable) {
                        foodValue = i;
                    }
                }
                foodValue++;
                if (applyToAll) {
                    reply = fetchResponse("uprav_all.php?n=" + encodeParam(playerName) + "&t=" + 2 + "&v=" + foodValue, 1);
                } else {
                    reply = fetchResponse("uprav.php?n=" + encodeParam(playerName) + "&t=" + 2 + "&v=" + foodValue + "&i=" + world.units[world.cursorX][world.cursorY].id, 1);
                }
                if (reply != null) {
                    if (reply.compareTo("okjidlo") == 0) {
                        showMessage(new String[]{Strings.foodChangedMessage}, messageDelay);
                        if (!applyToAll) {
                            world.units[world.cursorX][world.cursorY].foodRation = (byte) foodValue;
                        }
                    } else {
                        showMessage(new String[]{Strings.errorTitle}, messageDelay);
                    }
                }
                listVisible = false;
                items = null;
                menuVisible = true;
                System.gc();
                canvas.repaint();
                break;
            // Sends the text of row 1 to the owner of the cell under the cursor.
            case 5:
                reply = fetchResponse("chat.php?n=" + encodeParam(playerName) + "&k=" + encodeParam(world.getOwner(world.cursorX, world.cursorY)) + "&t=" + encodeParam(items[1].label), 1);
                if (reply != null) {
                    if (reply.compareTo("ok") == 0) {
                        showMessage(new String[]{Strings.messageSentMessage}, messageDelay);
                    } else {
                        showMessage(new String[]{Strings.errorTitle}, messageDelay);
                    }
                }
                world.busy = false;
                listVisible = false;
                items = null;
                System.gc();
                canvas.repaint();
                break;
            case 6:
                // Price is costTable[0][0] gold per soldier, so 1000 soldiers cost 50000 gold; the
                // numeric field guarantees digits for Integer.parseInt.
                if (costTable[0][0] * Integer.parseInt(items[3].label) > world.gold) {
                    showMessage(new String[]{Strings.notEnoughMoneyMessage}, messageDelay);
                    menuVisible = false;
                    canvas.repaint();
                    break;
                }
                String reply8 = fetchResponse("armada.php?n=" + encodeParam(playerName) + "&j=" + encodeParam(items[1].label) + "&p=" + encodeParam(items[3].label) + "&x=" + world.cursorX + "&y=" + world.cursorY, 1);
                if (reply8 != null) {
                    String[] parts8 = splitString(reply8, ',');
                    if (parts8[0].compareTo("ok") == 0) {
                        int unitCount = Integer.parseInt(items[3].label);
                        world.gold -= costTable[0][0] * unitCount;
                        world.moves -= costTable[0][1];
                        // The new army is linked as the city's garrison through next with list
                        // index -1, because it is not in any cell list until it is moved out.
                        world.units[world.cursorX][world.cursorY].next = new Unit(-1, items[1].label, Integer.parseInt(parts8[1]), unitCount, 0);
                        showMessage(new String[]{Strings.armyCreatedMessage}, messageDelay);
                        menuVisible = false;
                        canvas.repaint();
                    } else {
                        showMessage(new String[]{Strings.errorTitle}, messageDelay);
                        menuVisible = false;
                        canvas.repaint();
                    }
                }
                break;
            // Builds the ship at enemyX and enemyY from menuType 7; it gets cell type 5 and is
            // appended to list 0 together with the armies.
            case 7:
                String reply9 = fetchResponse("lod.php?n=" + encodeParam(playerName) + "&j=" + encodeParam(items[1].label) + "&x=" + world.enemyX + "&y=" + world.enemyY, 1);
                if (reply9 != null) {
                    String[] parts9 = splitString(reply9, ',');
                    if (parts9[0].compareTo("ok") == 0) {
                        world.setType(world.enemyX, world.enemyY, 5);
                        world.setOwner(world.enemyX, world.enemyY, playerName);
                        world.addCellToList(0, world.enemyX, world.enemyY);
                        world.units[world.enemyX][world.enemyY] = new Unit(world.cellLists[0].length - 1, items[1].label, Integer.parseInt(parts9[1]), 1000);
                        System.gc();
                        showMessage(new String[]{Strings.shipBuiltMessage}, messageDelay);
                        menuVisible = false;
                        canvas.repaint();
                        world.updateVisibility();
                    } else {
                        showMessage(new String[]{Strings.errorTitle}, messageDelay);
                    }
                    listVisible = false;
                    menuVisible = false;
                    canvas.repaint();
                }
                break;
            // Demolishes the object under the cursor; on "ok" its entry is removed from the list
            // that matches its type before the cell is cleared.
            case 8:
                String reply10 = fetchResponse("object_delete.php?n=" + encodeParam(playerName) + "&x=" + world.cursorX + "&y=" + world.cursorY, 1);
                if (reply10 != null) {
                    if (reply10.compareTo("ok") == 0) {
                        // Type to list: city 2 goes to list 2, tower 3 to list 5, type 4 to list
                        // 4, and type 6 to list 6.
                        switch (world.getType(world.cursorX, world.cursorY)) {
                            case 2:
                                world.removeCellFromList(2, world.units[world.cursorX][world.cursorY].listIndex);
                                break;
                            case 3:
                                world.removeCellFromList(5, world.units[world.cursorX][world.cursorY].listIndex);
                                break;
                            case 4:
                                world.removeCellFromList(4, world.units[world.cursorX][world.cursorY].listIndex);
                                break;
                            case 6:
                                world.removeCellFromList(6, world.units[world.cursorX][world.cursorY].listIndex);
                                break;
                        }
                        world.setType(world.cursorX, world.cursorY, 0);
                        world.setOwner(world.cursorX, world.cursorY, null);
                        world.units[world.cursorX][world.cursorY] = null;
                        System.gc();
                        showMessage(new String[]{Strings.buildingDemolishedMessage}, messageDelay);
                        menuVisible = false;
                        // When the last city is gone the world is put into city placement mode, so
                        // a new city must be founded.
                        if (world.cellLists[2] == null) {
                            world.placementMode = true;
                            world.placementKind = 2;
                        }
                        world.updateVisibility();
                        canvas.repaint();
                    } else {
                        showMessage(new String[]{Strings.errorTitle}, messageDelay);
                    }
                    listVisible = false;
                    menuVisible = false;
                    canvas.repaint();
                }
                break;
            case 9:
                // "z" = iron, "j" = food; "p" = sell, "n" = buy
                String commodity = (selectedIndex == 0 | selectedIndex == 2) ? "z" : "j";
                // Trade entries follow the menu order: 0 sell iron, 1 sell food, 2 buy iron, 3 buy
                // food.
                String tradeType = selectedIndex <= 1 ? "p" : "n";
                String reply11 = fetchResponse("mesto_prodej.php?n=" + encodeParam(playerName) + "&i=" + world.units[world.cursorX][world.cursorY].id + "&p=" + encodeParam(items[1].label) + "&c=" + commodity + "&t=" + tradeType, 1);
                if (reply11 != null) {
                    String[] parts12 = splitString(reply11, ',');
                    if (parts12[0].compareTo("ok") == 0) {
                        if (selectedIndex <= 1) {
                            showMessage(new String[]{Strings.soldMessage}, messageDelay);
                        } else {
                            showMessage(new String[]{Strings.boughtMessage}, messageDelay);
                        }
                        // The reply is "ok,food,iron,gold", and the city's stocks and the player's
                        // gold are replaced with the server's values.
                        world.units[world.cursorX][world.cursorY].food = Integer.parseInt(parts12[1]);
                        world.units[world.cursorX][world.cursorY].iron = Integer.parseInt(parts12[2]);
                        world.gold = Integer.parseInt(parts12[3]);
                        canvas.repaint();
                        world.updateVisibility();
                    } else if (parts12[0].compareTo("errorpenize") == 0) {
                        showMessage(new String[]{Strings.notEnoughMoneyMessage}, messageDelay);
                    } else if (parts12[0].compareTo("errorjidlo") == 0) {
                        showMessage(new String[]{Strings.notEnoughFoodMessage}, messageDelay);
                    } else if (parts12[0].compareTo("errorzelezo") == 0) {
                        showMessage(new String[]{Strings.notEnoughIronMessage}, messageDelay);
                    } else {
                        showMessage(new String[]{Strings.errorTitle}, messageDelay);
                    }
                    listVisible = false;
                    menuVisible = true;
                    canvas.repaint();
                }
                break;
            // Registration works like login but also sends the e-mail from row 5 and configures
            // the fetcher with -2; the reply is handled outside this method.
            case 10:
                playerName = items[1].label;
                password = items[3].label;
                new SettingsStore(this).saveSettings();
                showMessage(new String[]{Strings.connectingMessage}, -1);
                while (requestTask != null) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ie) {
                    }
                }
                requestTask = new HttpFetcher(this);
                requestTask.configure("login_register.php?n=" + encodeParam(playerName) + "&h=" + encodeParam(password) + "&e=" + encodeParam(items[5].label), -2, -1);
                Thread registerThread = new Thread(requestTask);
                registerThread.setPriority(Thread.MAX_PRIORITY);
                registerThread.start();
                break;
            // Creates a room named from row 1; on either reply the form closes and the game menu
            // returns.
            case 11:
                reply = fetchResponse("mistnost_nova.php?n=" + encodeParam(playerName) + "&nazev=" + encodeParam(items[1].label), 3);
                if (reply != null) {
                    if (reply.compareTo("ok") == 0) {
                        showMessage(new String[]{Strings.roomCreatedMessage}, messageDelay);
                    } else {
                        showMessage(new String[]{Strings.errorTitle}, messageDelay);
                    }
                    listVisible = false;
                    items = null;
                    System.gc();
                    menuVisible = true;
                    canvas.repaint();
                }
                break;
        }
    }

    /**
     * Percent-encodes a query value from its UTF-8 bytes: letters, digits and - _ . ~ stay as they
     * are, a space becomes '+', and every other byte becomes %XX in upper-case hex. For example
     * "Jan Nový" becomes "Jan+Nov%C3%BD".
     */
    private static String encodeParam(String value) {
        // A null argument is turned into the text "null" here, so the following code never
        // receives null.
        value = String.valueOf(value);
        byte[] bytes;
        // If the runtime lacks UTF-8, the platform default encoding is used instead.
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        String hex = "0123456789ABCDEF";
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                out.append((char) c);
            } else if (c == ' ') {
                out.append('+');
            } else {
                out.append('%');
                out.append(hex.charAt(c >> 4));
                out.append(hex.charAt(c & 0x0F));
            }
        }
        return out.toString();
    }

    /**
     * Performs one blocking HTTP request and returns the reply text, or null after it has already
     * shown a timeout, server-error or empty-reply message. dialogType picks the waiting message
     * (1 connecting, 2 syncing, 3 loading rooms, 4 sending); 0 shows none and runs the thread at
     * low priority.
     */
    public String fetchResponse(String url, int dialogType) {
        String reply = null;
        requesting = true;
        switch (dialogType) {
            case 1:
                showMessage(new String[]{Strings.connectingMessage}, -1);
                break;
            case 2:
                showMessage(new String[]{Strings.syncingMessage}, -1);
                break;
            case 3:
                showMessage(new String[]{Strings.loadingRoomsMessage}, -1);
                break;
            case 4:
                showMessage(new String[]{Strings.sendingMessage}, -1);
                break;
        }
        // Spaces left in the URL become '+', which already-encoded parameters never contain.
        url = url.replace(' ', '+');
        long startTime = System.currentTimeMillis();
        // The 20-second budget is measured from startTime, taken before this wait, so time spent
        // waiting for an earlier request counts against it.
        while (requestTask != null) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ie) {
            }
        }
        requestTask = new HttpFetcher(this);
        requestTask.configure(url, 0, -1);
        Thread t = new Thread(requestTask);
        if (dialogType == 0) {
            t.setPriority(Thread.MIN_PRIORITY);
        } else {
            t.setPriority(Thread.MAX_PRIORITY);
        }
        t.start();
        // wait for the request, at most 20 seconds
        while (!requestTask.done && System.currentTimeMillis() - startTime <= 20000) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ie) {
            }
        }
        // Once 20 seconds pass the reply is dropped even if the fetcher finishes later.
        if (System.currentTimeMillis() - startTime > 20000) {
            showMessage(new String[]{Strings.timeoutMessage}, messageDelay);
        } else if (requestTask.failed) {
            showMessage(new String[]{Strings.serverErrorMessage}, messageDelay);
        } else if (!requestTask.failed && System.currentTimeMillis() - startTime <= 20000) {
            // A finished fetch with a null response still counts as a failure for the callers,
            // which all test the result for null.
            reply = requestTask.response;
            if (reply == null) {
                showMessage(new String[]{Strings.noServerReplyMessage}, messageDelay);
            }
        }
        // Cleared on every path so other callers spinning on requestTask can start their request.
        requestTask = null;
        System.gc();
        requesting = false;
        return reply;
    }

    /**
     * Applies a login-style reply: "ok" opens the game menu, any other text is shown with the
     * reply as a second line until a key dismisses it, and null restores the main menu.
     */
    public void handleResponse(String reply) {
        if (reply != null) {
            if (reply.compareTo("ok") == 0) {
                showMenu(Strings.gameMenuItems, 1);
            } else {
                showMessage(new String[]{Strings.wrongCredentialsMessage, reply}, 0);
            }
            listVisible = false;
            items = null;
            System.gc();
        } else {
            // With no reply the connecting message is hidden and the main menu, whose entries are
            // still in listItems, is shown again.
            menuVisible = true;
            messageVisible = false;
        }
        // Releases the single request slot so the next fetch can start.
        requestTask = null;
    }

    /**
     * Applies a registration reply: "ok" returns to the main menu, "errorprezdivka" shows the
     * name-taken message and anything else the generic error. A null reply changes nothing but the
     * request slot.
     */
    public void handleRegisterResponse(String reply) {
        if (reply != null) {
            if (reply.compareTo("ok") == 0) {
                menuVisible = true;
                messageVisible = false;
            } else if (reply.compareTo("errorprezdivka") == 0) {
                showMessage(new String[]{Strings.nicknameExistsMessage}, messageDelay);
            } else {
                showMessage(new String[]{Strings.errorTitle}, messageDelay);
            }
            listVisible = false;
            items = null;
            System.gc();
            canvas.repaint();
        }
        requestTask = null;
    }

    public boolean sameChar(char a, char b) {
        boolean same = false;
        if (a == b) {
            same = true;
        }
        return same;
    }

    /**
     * Splits input at every delimiter, ignoring one trailing delimiter. "a;b;" and "a;b" both give
     * {"a", "b"}, "a;;b" gives {"a", "", "b"}, and an empty input gives an empty array.
     */
    public String[] splitString(String input, char delimiter) {
        if (input.length() == 0) {
            return new String[0];
        }
        int bestWidth = 0;
        int inputLen = input.length();
        // A trailing delimiter is cut off the working length so it does not create an empty last
        // element.
        if (sameChar(input.charAt(inputLen - 1), delimiter) == true) {
            inputLen--;
        }
        // Delimiters are counted up to the second-to-last character of the working length; the
        // part count is that number plus one.
        for (int i = 0; i < inputLen - 1; i++) {
            if (sameChar(input.charAt(i), delimiter) == true) {
                bestWidth++;
            }
        }
        bestWidth++;
        String[] output = new String[bestWidth];
        int cursor = 0;
        // Each part runs from the cursor to the next delimiter, or to the working length when none
        // is left.
        for (int i = 0; i < bestWidth; i++) {
            int endIndex = input.indexOf(delimiter, cursor);
            if (endIndex < 0) {
                endIndex = inputLen;
            }
            output[i] = input.substring(cursor, endIndex);
            cursor = endIndex + 1;
        }
        return output;
    }

    /**
     * Stores the canvas size and resets to the intro screen; drawing and row counts depend on
     * these values.
     */
    public void setScreenSize(int width, int height) {
        loading = false;
        mapReady = false;
        screenWidth = width;
        screenHeight = height;
        screen = 0;
        repaintNeeded = true;
    }

    /**
     * Opens a menu: records ctx as menuType for confirmSelection, highlights the first entry and
     * sizes the box to the widest entry plus 5 pixels.
     */
    public void showMenu(String[] entries, int ctx) {
        Font fnt;
        messageVisible = false;
        listVisible = false;
        fnt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        scrollOffset = 0;
        menuType = (byte) ctx;
        listItems = entries;
        selectedIndex = 0;
        listWidth = 0;
        for (int i = 0; i < listItems.length; i++) {
            if (fnt.stringWidth(listItems[i]) > listWidth) {
                listWidth = fnt.stringWidth(listItems[i]);
            }
        }
        listWidth += 5;
        menuVisible = true;
        canvas.repaint();
    }

    /**
     * Opens a form: records ctx as actionType for performAction and moves focus past leading label
     * rows; a form of only labels starts on OK, at index items.length.
     */
    public void showForm(Option[] opts, int ctx) {
        menuVisible = false;
        messageVisible = false;
        listVisible = true;
        actionType = (byte) ctx;
        items = opts;
        editingText = false;
        itemScroll = 0;
        selectedItem = 0;
        // Label rows (id 0) cannot take focus.
        while (selectedItem < items.length && items[selectedItem].id == 0) {
            selectedItem++;
        }
        canvas.repaint();
    }

    /**
     * Wraps the lines to the screen width, paints them at once, and for a positive delay blocks
     * the calling thread for that many milliseconds before hiding the message. 0 leaves it for a
     * key, -1 leaves it until another overlay replaces it, and a value below -1 sleeps for its
     * magnitude and then leaves the message up for a key.
     */
    public void showMessage(String[] text, int delay) {
        if (text == null) {
            return;
        }
        menuVisible = false;
        messageVisible = true;
        messageTimeout = delay;
        messageLines = wrapText(text);
        // messageTimeout keeps the negative value, so after the sleep the else branch sets it to 0
        // and the message becomes dismissable by key.
        if (delay < -1) {
            delay *= -1;
        }
        Font fnt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        messageScroll = 0;
        messageWidth = 0;
        for (int i = 0; i < messageLines.length; i++) {
            if (fnt.stringWidth(messageLines[i]) > messageWidth) {
                messageWidth = fnt.stringWidth(messageLines[i]);
            }
        }
        messageWidth += 5;
        canvas.repaint();
        canvas.serviceRepaints();
        try {
            Thread.sleep(1);
        } catch (InterruptedException ie) {
        }
        // The sleep blocks whichever thread called showMessage, usually the one handling the key
        // or the request.
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ie) {
            }
            // If another call changed messageTimeout to 0 or below during the sleep, the message
            // is left up and only the timeout is reset.
            if (messageTimeout > 0) {
                messageVisible = false;
                messageLines = null;
                System.gc();
                // After a timed message the intro screen and the unit-info screen return to their
                // menu, the latter also closing any form; on other screens nothing is shown over
                // the map.
                if (screen == 0) {
                    menuVisible = true;
                } else if (screen == 2) {
                    menuVisible = true;
                    listVisible = false;
                    items = null;
                }
                canvas.repaint();
            } else {
                messageTimeout = 0;
            }
        }
        System.gc();
    }

    /**
     * Joins the input strings with '~' as a forced break and greedily fills lines up to
     * screenWidth - 6 pixels, keeping two spaces of slack. Input {"ab", "cd"} becomes "ab~cd" and
     * comes back as {"ab ", "cd"}: completed lines keep a trailing space.
     */
    public String[] wrapText(String[] input) {
        Font fnt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Vector lines = new Vector();
        String answer = new String();
        // '~' marks a forced line break between the input strings
        for (int i = 0; i < input.length; i++) {
            answer += input[i] + '~';
        }
        if (answer.length() > 0) {
            answer = answer.substring(0, answer.length() - 1);
        }
        String currentLine = new String();
        String currentWord = new String();
        char[] chars = answer.toCharArray();
        // A space or '~' ends a word: the word goes onto the current line if it fits, otherwise
        // the line is emitted and the word starts a new one; '~' then also emits that line.
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ' ' | chars[i] == '~') {
                if (fnt.stringWidth(currentLine + currentWord + "  ") > screenWidth - 6) {
                    lines.addElement(currentLine);
                    currentLine = new String();
                    currentLine += currentWord + ' ';
                    currentWord = new String();
                    if (chars[i] == '~') {
                        lines.addElement(currentLine);
                        currentLine = new String();
                    }
                } else {
                    currentLine += currentWord + ' ';
                    currentWord = new String();
                    if (chars[i] == '~') {
                        lines.addElement(currentLine);
                        currentLine = new String();
                    }
                }
            } else if (fnt.stringWidth(currentWord + "  ") > screenWidth - 6) {
                // A single word wider than the line is emitted on its own and the character that
                // overflowed starts the next piece, so long words are broken rather than
                // overflowing.
                if (currentLine.length() > 0) {
                    lines.addElement(currentLine);
                }
                lines.addElement(currentWord);
                currentLine = new String();
                currentWord = new String();
                currentWord += chars[i];
            } else {
                currentWord += chars[i];
            }
        }
        // The last word either joins the final line or, when it does not fit, follows it as its
        // own line.
        if (fnt.stringWidth(currentLine + currentWord + "  ") < screenWidth - 6) {
            lines.addElement(currentLine + currentWord);
        } else {
            lines.addElement(currentLine);
            lines.addElement(currentWord);
        }
        String[] output = new String[lines.size()];
        lines.copyInto(output);
        return output;
    }

    /**
     * 0 resets the bar; any other value adds 80 / progressTotal pixels per step, then the bar is
     * painted at once.
     */
    public void setProgress(int newProgress) {
        if (newProgress == 0) {
            loadProgress = newProgress;
        } else {
            // Integer division: with progressTotal 40 each step adds 2 pixels. loadImages(1) makes
            // 66 steps, so the bar reaches 80 after 40 of them and drawScreen holds it at 81 from
            // then on.
            loadProgress += 80 / progressTotal * newProgress;
        }
        canvas.repaint();
        canvas.serviceRepaints();
        try {
            Thread.sleep(1);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Stage 0 loads the intro picture and the logo; any other stage loads all game tiles and icons
     * from the packed image files with a progress step after most frames.
     */
    public void loadImages(int stage) {
        // The loader reads its resources relative to this class and is released at the end of
        // either stage.
        PngFrameLoader.setOwnerClass(this.getClass());
        if (stage != 0) {
            Graphics g;
            loading = true;
            progressTotal = 40;
            setProgress(0);
            backgroundImages = new Image[32];
            for (int i = 0; i < backgroundImages.length; i++) {
                // tiles other than 0 and 27 are drawn over the base tile
                if (i > 0 && i != 27) {
                    // Frame 0 is the base tile and is loaded in the first iteration, so every
                    // later tile except 27 can be drawn on a fresh image on top of it.
                    backgroundImages[i] = Image.createImage(backgroundImages[0].getWidth(), backgroundImages[0].getHeight());
                    g = backgroundImages[i].getGraphics();
                    g.drawImage(backgroundImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(PngFrameLoader.getFrame("/bg.img", i), 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    backgroundImages[i] = PngFrameLoader.getFrame("/bg.img", i);
                }
                setProgress(1);
            }
            foregroundImages = new Image[11];
            for (int i = 0; i < foregroundImages.length; i++) {
                foregroundImages[i] = PngFrameLoader.getFrame("/fg.img", i);
                setProgress(1);
            }
            cursorImages = new Image[5];
            for (int i = 0; i < cursorImages.length; i++) {
                cursorImages[i] = PngFrameLoader.getFrame("/cur.img", i);
                setProgress(1);
            }
            // The file ostatni.img holds, by frame number: 0 to 1 misc, 2 to 5 arrows, 6 close, 7
            // to 10 formation, 11 to 18 info icons.
            miscImages = new Image[2];
            for (int i = 0; i < miscImages.length; i++) {
                miscImages[i] = PngFrameLoader.getFrame("/ostatni.img", i);
                setProgress(1);
            }
            arrowImages = new Image[4];
            for (int i = 0; i < arrowImages.length; i++) {
                arrowImages[i] = PngFrameLoader.getFrame("/ostatni.img", 2 + i);
                setProgress(1);
            }
            closeImage = PngFrameLoader.getFrame("/ostatni.img", 6);
            formationImages = new Image[4];
            for (int i = 0; i < formationImages.length; i++) {
                formationImages[i] = PngFrameLoader.getFrame("/ostatni.img", 7 + i);
                setProgress(1);
            }
            infoImages = new Image[8];
            for (int i = 0; i < infoImages.length; i++) {
                infoImages[i] = PngFrameLoader.getFrame("/ostatni.img", 11 + i);
                setProgress(1);
            }
        } else {
            // A missing intro picture or logo leaves the field null; drawScreen guards only the
            // intro picture with a catch.
            try {
                introImage = Image.createImage("/uvod.png");
                logoImage = Image.createImage("/logo.png");
            } catch (IOException ie) {
            }
        }
        PngFrameLoader.release();
    }

    /**
     * Draws the background box of every overlay: a translucent filled rectangle through
     * DirectUtils followed by a light rounded outline with 6-pixel corners.
     */
    public void drawRoundBox(Graphics g, int x, int y, int w, int h) {
        // semi-transparent black background
        DirectUtils.getDirectGraphics(g).fillPolygon(
                new int[]{x, x + w, x + w, x}, 0,
                new int[]{y, y, y + h, y + h}, 0,
                4,
                0x88000000);
        // The outline is drawn after the fill so the translucent layer does not dim it.
        g.setColor(0xF0D97F);
        g.drawRoundRect(x, y, w, h, 6, 6);
    }

    /**
     * Draws the open form centred on the screen: option rows from itemScroll, then OK and Cancel
     * as two extra rows, with the focused row highlighted and darker while its text is being
     * edited.
     */
    public void drawForm(Graphics g) {
        int boxW;
        int boxH;
        Font fnt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font fnt2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int i = 0;
        boxW = 0;
        // Width is the widest label plus a box-sized indent for checkbox and radio rows, at least
        // the Cancel label, plus 5 pixels, never wider than the screen.
        for (i = 0; i < items.length; i++) {
            int itemW = fnt.stringWidth(items[i].label);
            if ((items[i].id == 2 | items[i].id == 3) != false) {
                itemW += lineHeight - 1;
            }
            if (itemW > boxW) {
                boxW = itemW;
            }
        }
        if (fnt.stringWidth(Strings.cancelLabel) > boxW) {
            boxW = fnt.stringWidth(Strings.cancelLabel);
        }
        boxW += 5;
        if (boxW > screenWidth) {
            boxW = screenWidth;
        }
        // Option rows drawn run from itemScroll up to visibleRows later or the end of the list,
        // whichever comes first.
        int lastItem = itemScroll + visibleRows;
        if (lastItem > items.length) {
            lastItem = items.length;
        }
        // the form has two extra rows for the OK and cancel buttons
        int visibleCount = visibleRows;
        if (visibleRows > items.length + 2) {
            visibleCount = items.length + 2;
        }
        // Height counts the option rows plus the two button rows, up to visibleRows.
        boxH = visibleCount * lineHeight + 2;
        drawRoundBox(g, screenWidth / 2 - boxW / 2, screenHeight / 2 - boxH / 2, boxW, boxH);
        for (i = itemScroll; i < lastItem; i++) {
            // id 1 gets a full-width text frame, id 2 a square with an X when checked, and id 3 a
            // circle filled when selected.
            if (items[i].id == 1) {
                g.setColor(0x7D4B1E);
                g.drawRect(screenWidth / 2 - boxW / 2 + 2, screenHeight / 2 - boxH / 2 + 2 + (i - itemScroll) * lineHeight, boxW - 4, lineHeight - 2);
            } else if (items[i].id == 2) {
                g.setColor(0x7D4B1E);
                g.drawRect(screenWidth / 2 - boxW / 2 + 2, screenHeight / 2 - boxH / 2 + 2 + (i - itemScroll) * lineHeight, lineHeight - 3, lineHeight - 3);
                if (items[i].selectable) {
                    g.drawLine(screenWidth / 2 - boxW / 2 + 2, screenHeight / 2 - boxH / 2 + 2 + (i - itemScroll) * lineHeight, screenWidth / 2 - boxW / 2 + 2 + lineHeight - 3, screenHeight / 2 - boxH / 2 + 2 + (i - itemScroll) * lineHeight + lineHeight - 3);
                    g.drawLine(screenWidth / 2 - boxW / 2 + 2 + lineHeight - 3, screenHeight / 2 - boxH / 2 + 2 + (i - itemScroll) * lineHeight, screenWidth / 2 - boxW / 2 + 2, screenHeight / 2 - boxH / 2 + 2 + (i - itemScroll) * lineHeight + lineHeight - 3);
                }
            } else if (items[i].id == 3) {
                if (items[i].selectable) {
                    g.setColor(0x8F7860);
                    g.fillArc(screenWidth / 2 - boxW / 2 + 2, screenHeight / 2 - boxH / 2 + 2 + (i - itemScroll) * lineHeight, lineHeight - 3, lineHeight - 3, 360, 360);
                }
                g.setColor(0x7D4B1E);
                g.drawArc(screenWidth / 2 - boxW / 2 + 2, screenHeight / 2 - boxH / 2 + 2 + (i - itemScroll) * lineHeight, lineHeight - 3, lineHeight - 3, 360, 360);
            }
            if (i == selectedItem) {
                if (editingText) {
                    g.setColor(0x7D4B1E);
                } else {
                    g.setColor(0x8F7860);
                }
                if ((items[i].id == 2 | items[i].id == 3) != false) {
                    g.fillRect(screenWidth / 2 - boxW / 2 + 3 + lineHeight - 1, screenHeight / 2 - boxH / 2 + 3 + (i - itemScroll) * lineHeight, boxW - 5 - (lineHeight - 1), lineHeight - 3);
                } else {
                    g.fillRect(screenWidth / 2 - boxW / 2 + 3, screenHeight / 2 - boxH / 2 + 3 + (i - itemScroll) * lineHeight, boxW - 5, lineHeight - 3);
                }
                g.setColor(0xF0D97F);
                g.setFont(fnt);
            } else {
                if (items[i].id == 0) {
                    g.setColor(0xF0D97F);
                } else {
                    g.setColor(0x8F7860);
                }
                g.setFont(fnt2);
            }
            // Text starts 1 pixel inside a text frame, or one box width to the right for checkbox
            // and radio rows.
            int charOffset = 0;
            if (items[i].id == 1) {
                charOffset = 1;
            } else if ((items[i].id == 2 | items[i].id == 3) != false) {
                charOffset = lineHeight - 1;
            }
            if (items[i].id == 1) {
                // show only the tail of text that does not fit
                String prefix = items[i].label;
                // Leading characters are dropped until the text fits, so the end being typed stays
                // visible; on a 128-pixel screen a text field allows 128 - 2 * 4 = 120 pixels.
                while (fnt.stringWidth(prefix) > screenWidth - (3 + charOffset) * 2) {
                    prefix = prefix.substring(1, prefix.length());
                }
                g.drawString(prefix, screenWidth / 2 - boxW / 2 + 3 + charOffset, screenHeight / 2 - boxH / 2 + 2 + (i - itemScroll) * lineHeight + 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(items[i].label, screenWidth / 2 - boxW / 2 + 3 + charOffset, screenHeight / 2 - boxH / 2 + 2 + (i - itemScroll) * lineHeight + 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        // OK (i 0) and Cancel (i 1) sit at rows items.length and items.length + 1 and are drawn
        // only while those rows fall inside the visible window.
        for (i = 0; i < 2; i++) {
            if (items.length + i < itemScroll + visibleCount) {
                if (items.length + i == selectedItem) {
                    g.setColor(0x8F7860);
                    g.fillRect(screenWidth / 2 - boxW / 2 + 1, screenHeight / 2 - boxH / 2 + 1 + (items.length + i - itemScroll) * lineHeight, boxW - 1, lineHeight + 1);
                    g.setColor(0xF0D97F);
                    g.setFont(fnt);
                } else {
                    g.setColor(0x8F7860);
                    g.setFont(fnt2);
                }
                String btn = Strings.okLabel;
                if (i == 1) {
                    btn = Strings.cancelLabel;
                }
                g.drawString(btn, screenWidth / 2 - boxW / 2 + 3, screenHeight / 2 - boxH / 2 + 2 + (items.length + i - itemScroll) * lineHeight + 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the wrapped message lines from messageScroll, in a box messageWidth pixels wide and as
     * tall as the lines or visibleRows, whichever is smaller.
     */
    public void drawMessage(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int i = 0;
        int boxW;
        int boxH;
        boxW = messageWidth;
        int realRows = visibleRows;
        if (visibleRows > messageLines.length) {
            realRows = messageLines.length;
        }
        boxH = realRows * lineHeight + 2;
        drawRoundBox(g, screenWidth / 2 - boxW / 2, screenHeight / 2 - boxH / 2, boxW, boxH);
        g.setColor(0xF0D97F);
        for (i = messageScroll; i < messageScroll + realRows; i++) {
            g.drawString(messageLines[i], screenWidth / 2 - boxW / 2 + 3, screenHeight / 2 - boxH / 2 + 3 + (i - messageScroll) * lineHeight + 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the menu entries centred from scrollOffset, with a filled bar behind selectedIndex;
     * the box is listWidth wide and at most visibleRows tall.
     */
    public void drawMenu(Graphics g) {
        int boxW;
        int boxH;
        Font fnt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font fnt2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int i = 0;
        boxW = listWidth;
        int displayCount = visibleRows;
        if (visibleRows > listItems.length) {
            displayCount = listItems.length;
        }
        boxH = displayCount * lineHeight + 2;
        drawRoundBox(g, screenWidth / 2 - boxW / 2, screenHeight / 2 - boxH / 2, boxW, boxH);
        for (i = scrollOffset; i < scrollOffset + displayCount; i++) {
            if (i == selectedIndex) {
                g.setColor(0x8F7860);
                g.fillRect(screenWidth / 2 - boxW / 2 + 1, screenHeight / 2 - boxH / 2 + 1 + (i - scrollOffset) * lineHeight, boxW - 1, lineHeight + 1);
                g.setColor(0xF0D97F);
                g.setFont(fnt);
            } else {
                g.setColor(0xF0D97F);
                g.setFont(fnt2);
            }
            g.drawString(listItems[i], screenWidth / 2 + 1, screenHeight / 2 - boxH / 2 + 3 + (i - scrollOffset) * lineHeight + 0, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Paints the whole screen for the current screen value: the background or the world's view
     * first, then at most one overlay in the order menu, message, form.
     */
    public void drawScreen(Graphics g) {
        if (repaintNeeded) {
            repaintNeeded = false;
        }
        switch (screen) {
            case 0:
                // Until the first key the logo is shown on white; afterwards the intro picture is
                // shown on black.
                if (showIntro) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // drawImage throws on a null image, which introImage becomes after startGame
                    // or a failed load; the catch leaves only the black background.
                    try {
                        g.drawImage(introImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    } catch (Exception e) {
                    }
                }
                // While loading, an 82 by 4 pixel frame near the bottom holds a fill loadProgress
                // pixels wide instead of any overlay.
                if (loading) {
                    g.setColor(0x000000);
                    g.fillRect(screenWidth / 2 - 40 - 1, screenHeight - 4 - 4, 82, 4);
                    g.setColor(0xffffff);
                    g.drawRect(screenWidth / 2 - 40 - 1, screenHeight - 4 - 4, 82, 4);
                    if (loadProgress >= 80) {
                        loadProgress = 81;
                    }
                    g.fillRect(screenWidth / 2 - 40, screenHeight - 4 - 3, loadProgress, 3);
                } else {
                    if (menuVisible) {
                        drawMenu(g);
                    } else if (messageVisible) {
                        drawMessage(g);
                    } else if (listVisible) {
                        drawForm(g);
                    }
                }
                break;
            case 1:
                if (loading) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                    g.setColor(0xF0D97F);
                    if (downloadingLevel) {
                        g.drawString(Strings.levelDownloadLabel, screenWidth / 2, screenHeight / 2 - 6, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.drawString(Strings.loadingLabel, screenWidth / 2, screenHeight / 2 - 6, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // The map is drawn first so the mini-map or an overlay appears on top of it.
                    world.drawMap(g);
                    if (miniMapVisible) {
                        // The mini-map uses cells.length as the width and cells[0].length as the
                        // height.
                        int w = world.cells.length;
                        int h = world.cells[0].length;
                        int tileSize = 0;
                        int tileSize2 = 0;
                        int startX = 0;
                        int startY = 0;
                        // largest tile size at which the whole map fits the screen width
                        do {
                            tileSize++;
                            startX = screenWidth / 2 - tileSize * w / 2;
                            startY = screenHeight / 2 - tileSize * h / 2;
                        } while (startX > 1);
                        // The loop stops at the first size that no longer leaves more than one
                        // pixel of margin, so one is taken back. With screenWidth 128 and w 40,
                        // sizes 1 to 3 give startX 44, 24 and 4, size 4 gives -16, and the map is
                        // drawn with 3-pixel tiles from x 4.
                        tileSize--;
                        tileSize2 = tileSize;
                        // A map wider than the screen yields size 0, which is raised to 1 so every
                        // tile is still drawn.
                        if (tileSize2 <= 0) {
                            tileSize2 = 1;
                        }
                        startX = screenWidth / 2 - tileSize2 * w / 2;
                        startY = screenHeight / 2 - tileSize2 * h / 2;
                        g.setColor(0xF0D97F);
                        g.drawRect(startX - 1, startY - 1, tileSize2 * w + 1, tileSize2 * h + 1);
                        for (int x = 0; x < w; x++) {
                            for (int y = 0; y < h; y++) {
                                int curType = world.getType(x, y);
                                int curTerrain = world.getTerrain(x, y);
                                // Empty cells and cells that are not cities and belong to someone
                                // else show their terrain colour; the rest show the player's own
                                // colour or red for others' cities.
                                if ((curType == 0) | (curType != 2 && world.getOwner(x, y).compareTo(playerName) != 0)) {
                                    if (curTerrain == 0) {
                                        g.setColor(0x2DB02F);
                                    } else if ((curTerrain >= 1 && curTerrain <= 9) | (curTerrain >= 28) | (curTerrain == 18)) {
                                        g.setColor(0x297029);
                                    } else if ((curTerrain == 13) | (curTerrain == 15)) {
                                        g.setColor(0x635649);
                                    } else {
                                        g.setColor(0x3289D1);
                                    }
                                } else {
                                    if (world.getOwner(x, y).compareTo(playerName) == 0) {
                                        g.setColor(0x635649);
                                    } else {
                                        g.setColor(0xD60000);
                                    }
                                }
                                g.fillRect(startX + tileSize2 * x, startY + tileSize2 * y, tileSize2, tileSize2);
                            }
                        }
                        // Leaving here skips the overlays, so nothing else is drawn over the
                        // mini-map.
                        break;
                    }
                    if (menuVisible) {
                        drawMenu(g);
                    } else if (messageVisible) {
                        drawMessage(g);
                    } else if (listVisible) {
                        drawForm(g);
                    }
                }
                break;
            // Screens 2, 3 and 4 let the world draw its own view and then add the usual overlay.
            case 2:
                world.drawUnitInfo(g);
                if (menuVisible) {
                    drawMenu(g);
                } else if (messageVisible) {
                    drawMessage(g);
                } else if (listVisible) {
                    drawForm(g);
                }
                break;
            case 3:
                world.drawMenu(g);
                if (menuVisible) {
                    drawMenu(g);
                } else if (messageVisible) {
                    drawMessage(g);
                } else if (listVisible) {
                    drawForm(g);
                }
                break;
            case 4:
                world.drawBattle(g);
                if (menuVisible) {
                    drawMenu(g);
                } else if (messageVisible) {
                    drawMessage(g);
                } else if (listVisible) {
                    drawForm(g);
                }
                break;
        }
    }

    /**
     * Handles keys for the open form. While a text field is being edited, digits and star type
     * with multi-tap, pound deletes the last character and any other key ends editing; otherwise
     * up and down move the focus and FIRE or a soft key activates the focused row.
     */
    public void handleTextKey(int key) {
        if (editingText) {
            if ((key == Canvas.KEY_STAR) | (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)) {
                // Nothing is typed once the text reaches the field's maximum length in
                // Option.value.
                if (items[selectedItem].label.length() < items[selectedItem].value) {
                    // multi-tap character table; row 0 belongs to the star key
                    char[][] keyMap = null;
                    if (items[selectedItem].enabled) {
                        char[][] p = new char[][]{
                            {'0'},
                            {'0'},
                            {'1'},
                            {'2'},
                            {'3'},
                            {'4'},
                            {'5'},
                            {'6'},
                            {'7'},
                            {'8'},
                            {'9'}
                        };
                        keyMap = p;
                    } else {
                        char[][] p = new char[][]{
                            {'.', ',', '?', '!', '-', '(', ')', '@', '/', ':'},
                            {' ', '0', '.', ','},
                            {' ', '1', '.', ','},
                            {'a', 'b', 'c', '2'},
                            {'d', 'e', 'f', '3'},
                            {'g', 'h', 'i', '4'},
                            {'j', 'k', 'l', '5'},
                            {'m', 'n', 'o', '6'},
                            {'p', 'q', 'r', 's', '7'},
                            {'t', 'u', 'v', '8'},
                            {'w', 'x', 'y', 'z', '9'}
                        };
                        keyMap = p;
                    }
                    // KEY_NUM0 is 48 and KEY_NUM9 is 57, so digits map to rows 1 to 10; KEY_STAR
                    // is 42, giving -5, which the + 5 turns into row 0.
                    int index = key - 47;
                    if (key == Canvas.KEY_STAR) {
                        index += 5;
                    }
                    StringBuffer label = new StringBuffer(items[selectedItem].label);
                    int i = 0;
                    // Finds where the last typed character sits in this key's row; numeric fields
                    // skip this, so each press appends one digit.
                    while (items[selectedItem].enabled == false && i < keyMap[index].length && label.length() > 0 && sameChar(keyMap[index][i], label.charAt(label.length() - 1)) == false) {
                        i++;
                    }
                    // repeated press within 900 ms cycles through the key's characters
                    if (items[selectedItem].enabled == false && System.currentTimeMillis() - lastKeyTime < 900 && label.length() > 0 && i < keyMap[index].length && sameChar(keyMap[index][i], label.charAt(label.length() - 1)) == true) {
                        // A repeat within 900 ms replaces the last character with the next one in
                        // the row: key 2 gives 'a', then 'b', 'c' and '2', and further presses
                        // leave '2'. A character from another key's row is not found, so a new
                        // character is appended.
                        if (i + 1 < keyMap[index].length) {
                            label.delete(label.length() - 1, label.length());
                            label.append(keyMap[index][i + 1]);
                        }
                        lastKeyTime = System.currentTimeMillis();
                    } else {
                        label.append(keyMap[index][0]);
                        lastKeyTime = System.currentTimeMillis();
                    }
                    items[selectedItem].label = label.toString();
                }
            } else if (key == Canvas.KEY_POUND) {
                // Pound removes the last character; on an empty field it does nothing.
                if (items[selectedItem].label.length() > 0) {
                    StringBuffer label = new StringBuffer(items[selectedItem].label);
                    label.delete(label.length() - 1, label.length());
                    items[selectedItem].label = label.toString();
                }
            } else {
                // Any other key leaves editing mode without changing the text.
                editingText = false;
            }
        } else {
            // Navigation mode: focus skips label rows and wraps between the top of the form and
            // the Cancel button.
            switch (canvas.getGameAction(key)) {
                case Canvas.UP:
                    selectedItem--;
                    while (selectedItem >= 0 && selectedItem < items.length && items[selectedItem].id == 0) {
                        selectedItem--;
                    }
                    // Moving up from the first row wraps to Cancel at items.length + 1 and scrolls
                    // so the last window of rows, buttons included, is shown.
                    if (selectedItem < 0) {
                        selectedItem = (byte) (items.length + 1);
                        itemScroll = (byte) (items.length - visibleRows + 2);
                        if (itemScroll < 0) {
                            itemScroll = 0;
                        }
                    }
                    if (selectedItem - itemScroll < 0) {
                        itemScroll = selectedItem;
                    }
                    // When the focused row is at the top of the window and a label sits just above
                    // it, the window scrolls up one so the label stays visible.
                    if (selectedItem - itemScroll == 0 && selectedItem > 0 && items[selectedItem - 1].id == 0) {
                        itemScroll--;
                    }
                    break;
                case Canvas.DOWN:
                    selectedItem++;
                    while (selectedItem < items.length && items[selectedItem].id == 0) {
                        selectedItem++;
                    }
                    // Moving down past Cancel wraps to row 0, and the next loop skips any leading
                    // labels.
                    if (selectedItem > items.length + 1) {
                        selectedItem = 0;
                        itemScroll = 0;
                    }
                    while (selectedItem < items.length && items[selectedItem].id == 0) {
                        selectedItem++;
                    }
                    // Scrolls so the focused row stays the last visible one.
                    if (selectedItem - itemScroll >= visibleRows) {
                        itemScroll = (byte) (selectedItem - visibleRows + 1);
                    }
                    break;
                case Canvas.FIRE:
                    activateCurrent();
                    break;
                default:
                    // Codes -6 and -7 are handled as soft keys that act like FIRE.
                    if ((key == -6 | key == -7)) {
                        activateCurrent();
                    }
                    break;
            }
        }
        canvas.repaint();
    }

    /**
     * Acts on the focused form row: Cancel closes the form, OK runs performAction and closes it, a
     * text field starts editing, a checkbox toggles, and a radio button becomes the only checked
     * one in its group.
     */
    public void activateCurrent() {
        // Cancel ends placement mode unless a city is being placed, clears world.busy, and returns
        // to the menu whose entries are still in listItems.
        if (selectedItem == items.length + 1) {
            if (world != null) {
                if (world.placementKind != 2) {
                    world.placementMode = false;
                }
                world.busy = false;
            }
            listVisible = false;
            items = null;
            if (listItems != null) {
                menuVisible = true;
            }
            System.gc();
        } else if (selectedItem == items.length) {
            // performAction may show messages or menus; the form itself is closed after it returns
            // in every case.
            performAction();
            listVisible = false;
            items = null;
            System.gc();
        } else if (selectedItem < items.length) {
            if (items[selectedItem].id == 1 && editingText == false) {
                // lastKeyTime 0 makes sure the first key in a fresh editing session appends a
                // character instead of cycling one.
                editingText = true;
                lastKeyTime = 0;
            } else if (items[selectedItem].id == 2) {
                items[selectedItem].selectable = !items[selectedItem].selectable;
            } else if (items[selectedItem].id == 3) {
                // A radio group is the unbroken run of id 3 rows around the focused one; only rows
                // in that run are unchecked.
                for (int i = selectedItem - 1; i >= 0 && items[i].id == 3; i--) {
                    items[i].selectable = false;
                }
                for (int i = selectedItem + 1; i < items.length && items[i].id == 3; i++) {
                    items[i].selectable = false;
                }
                items[selectedItem].selectable = true;
            }
        }
    }

    /**
     * Handles keys while a dismissable message is shown: up and down scroll, FIRE or a soft key
     * closes it. type 0 (intro screen) reopens the menu afterwards, while type 1 only hides the
     * message.
     */
    public void handleMessageKey(int key, int type) {
        switch (canvas.getGameAction(key)) {
            case Canvas.UP:
                if (messageScroll > 0) {
                    messageScroll--;
                }
                break;
            case Canvas.DOWN:
                // Scrolling stops when the last line reaches the bottom row, at
                // messageLines.length - visibleRows.
                if (messageScroll < messageLines.length - visibleRows) {
                    messageScroll++;
                }
                break;
            case Canvas.FIRE:
                if (type == 0) {
                    messageVisible = false;
                    messageLines = null;
                    menuVisible = true;
                } else {
                    messageVisible = false;
                    messageLines = null;
                }
                System.gc();
                break;
            default:
                if ((key == -6 | key == -7)) {
                    if (type == 0) {
                        messageVisible = false;
                        messageLines = null;
                        menuVisible = true;
                    } else {
                        messageVisible = false;
                        messageLines = null;
                    }
                    System.gc();
                }
                break;
        }
        // On game screens the 0 key also dismisses the message.
        if (key == Canvas.KEY_NUM0 && type == 1) {
            messageVisible = false;
            messageLines = null;
            System.gc();
        }
        canvas.repaint();
    }

    /**
     * Handles keys while a menu is shown: up and down move the highlight with wrap-around and
     * scrolling, and FIRE or a soft key runs confirmSelection.
     */
    public void handleMenuKey(int key, int type) {
        switch (canvas.getGameAction(key)) {
            case Canvas.UP:
                selectedIndex--;
                // Moving up from the first entry jumps to the last and scrolls the final page into
                // view, with the offset kept at 0 or more for short menus.
                if (selectedIndex < 0) {
                    selectedIndex = (byte) (listItems.length - 1);
                    scrollOffset = (byte) (listItems.length - visibleRows);
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                if (selectedIndex - scrollOffset < 0) {
                    scrollOffset = selectedIndex;
                }
                canvas.repaint();
                break;
            case Canvas.DOWN:
                selectedIndex++;
                if (selectedIndex > listItems.length - 1) {
                    selectedIndex = 0;
                    scrollOffset = 0;
                }
                // Scrolls so the highlighted entry stays on the bottom row of the window.
                if (selectedIndex - scrollOffset >= visibleRows) {
                    scrollOffset = (byte) (selectedIndex - visibleRows + 1);
                }
                canvas.repaint();
                break;
            case Canvas.FIRE:
                confirmSelection();
                break;
            default:
                if ((key == -6 | key == -7)) {
                    confirmSelection();
                }
                break;
        }
    }

    /**
     * Entry point for key presses; screen picks the handler, and within a screen the visible
     * overlay gets the key before the world does.
     */
    public void handleKey(int key) {
        switch (screen) {
            case 0:
                // A message with a timeout other than 0 swallows the key, so timed and connecting
                // messages cannot be dismissed early.
                if (listVisible) {
                    handleTextKey(key);
                } else if (messageVisible) {
                    if (messageTimeout == 0) {
                        handleMessageKey(key, 0);
                    }
                } else if (showIntro) {
                    // The first key drops the logo, paints the loading state at once and runs
                    // beginGame on this key-handling thread.
                    logoImage = null;
                    showIntro = false;
                    loading = true;
                    canvas.repaint();
                    canvas.serviceRepaints();
                    beginGame();
                } else if (!menuVisible) {
                    // With nothing open on the intro screen, any key opens the main menu.
                    loading = false;
                    showMenu(Strings.mainMenuItems, 0);
                } else {
                    if (menuVisible) {
                        handleMenuKey(key, 0);
                    }
                }
                break;
            case 1:
                // Any key closes the mini-map; the key is not passed on.
                if (miniMapVisible) {
                    miniMapVisible = false;
                    canvas.repaint();
                } else if (messageVisible && messageTimeout == 0) {
                    handleMessageKey(key, 1);
                } else if (listVisible) {
                    handleTextKey(key);
                } else if (key == menuKey && !menuVisible && !messageVisible && !listVisible) {
                    // menuKey opens the map menu only when no overlay is shown; other keys then
                    // reach world.handleKey.
                    showMenu(Strings.mapMenuItems, 3);
                } else if (menuVisible) {
                    handleMenuKey(key, 1);
                } else {
                    world.handleKey(key);
                }
                break;
            case 2:
                if (messageVisible && messageTimeout == 0) {
                    handleMessageKey(key, 1);
                } else if (listVisible) {
                    handleTextKey(key);
                } else if (menuVisible) {
                    handleMenuKey(key, 1);
                } else {
                    // On the unit-info screen any key not taken by an overlay opens the city
                    // action menu.
                    showMenu(Strings.actionMenuItems, 4);
                }
                break;
            case 3:
                // Left and right cycle world.selectedSlot through 0 to 3.
                switch (canvas.getGameAction(key)) {
                    case Canvas.LEFT:
                        world.selectedSlot--;
                        if (world.selectedSlot < 0) {
                            world.selectedSlot = 3;
                        }
                        canvas.repaint();
                        break;
                    case Canvas.RIGHT:
                        world.selectedSlot++;
                        if (world.selectedSlot > 3) {
                            world.selectedSlot = 0;
                        }
                        canvas.repaint();
                        break;
                    case Canvas.FIRE:
                        // FIRE starts the sync thread only while the meter is idle; fireHeld
                        // records that the key is down until handleKeyReleased clears it.
                        if (battleMeter == -1) {
                            battleMeter = 0;
                            fireHeld = true;
                            Thread t = new Thread(new ServerSyncThread(this));
                            t.start();
                        }
                        break;
                }
                break;
            case 4:
                // Any key on the battle screen ends it: the syncing message goes up, both battle
                // units are dropped and selection and movement are reset.
                showMessage(new String[]{Strings.syncingMessage}, -1);
                world.enemyUnit = null;
                world.ourUnit = null;
                System.gc();
                boolean refreshNow = false;
                // A refresh is requested only when none is already running; otherwise the message
                // is hidden and the map returns directly.
                if (!refreshing) {
                    refreshNow = true;
                }
                world.selX = -1;
                world.moving = false;
                if (refreshNow) {
                    world.refresh();
                } else {
                    this.messageVisible = false;
                    screen = 1;
                }
                break;
        }
    }

    /**
     * Releasing a key on screen 3 while the meter runs clears fireHeld, which the sync thread can
     * observe.
     */
    public void handleKeyReleased(int key) {
        if (screen == 3 && battleMeter > -1 && fireHeld) {
            fireHeld = false;
        }
    }

    protected void pauseApp() {
    }

    /**
     * notifyDestroyed is called whatever the unconditional flag says, so an exit request is never
     * refused.
     */
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
