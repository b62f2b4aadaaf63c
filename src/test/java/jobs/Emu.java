package jobs;

import Calvetor.Main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import server.GameServer;

/**
 * Runs the real MIDlet in MicroEmulator headless, with the game-server stand-in in the same JVM
 * reached through the http.proxyHost/http.proxyPort settings, and drives it through the display's
 * key events.
 */
public class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    public static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

    /** The number key d. */
    public static int num(int d) {
        return Canvas.KEY_NUM0 + d;
    }

    public interface Cond { boolean ok(); }

    public static Main game;
    public static GameServer server;

    /** Starts the stand-in and the MIDlet once per JVM and waits for its canvas. */
    public static Main start() {
        if (game == null) {
            try {
                server = new GameServer(0);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + server.port());
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Calvetor.Main"});
            awaitCanvas(null);
        }
        return game;
    }

    /** Starts the MIDlet again in the same emulator (same record stores). */
    public static Main restart() {
        Main old = game;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitCanvas(old);
        return game;
    }

    private static void awaitCanvas(final Main old) {
        waitFor("the canvas", new Cond() { public boolean ok() {
            return Main.instance != null && Main.instance != old && Main.instance.canvas != null && Main.instance.canvas.isShown(); } });
        game = Main.instance;
    }

    /** Starts the MIDlet and goes past the logo and intro to the main menu. */
    public static Main boot() {
        start();
        key(FIRE);
        key(FIRE);
        waitFor("the main menu", new Cond() { public boolean ok() { return game.menuVisible && game.menuType == 0; } });
        return game;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key and waits until the display's event thread has handled both. */
    public static void key(int code) {
        DisplayAccess d = display();
        d.keyPressed(code);
        d.keyReleased(code);
        settle(d);
    }

    /** Presses and releases a key without waiting, for handlers that show a timed message. */
    public static void tap(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    public static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) key(codes[i]);
    }

    /** Waits until the events queued so far have been handled. */
    public static void settle(DisplayAccess d) {
        final boolean[] done = new boolean[1];
        d.getDisplay().callSerially(new Runnable() { public void run() { done[0] = true; } });
        waitFor("the key events", new Cond() { public boolean ok() { return done[0] || MIDletBridge.getCurrentMIDlet() != game; } });
    }

    private static final String[] TAPS = {" 0", " 1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    /** Types text into the field being edited with multi-tap number keys, as a user does. */
    public static void type(String text) {
        int last = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int k = 0, taps = 0;
            if (c == '@') {
                k = STAR;
                taps = 8;
            } else {
                for (int d = 0; d < TAPS.length; d++)
                    if (TAPS[d].indexOf(c) >= 0) {
                        k = Canvas.KEY_NUM0 + d;
                        taps = TAPS[d].indexOf(c) + 1;
                    }
                if (game.items[game.selectedItem].enabled) taps = 1;
            }
            if (k == last) sleep(950);
            for (int t = 0; t < taps; t++) key(k);
            last = k;
        }
    }

    /** In the menu shown: DOWN until the entry is selected. */
    public static void select(int index) {
        for (int i = 0; i < 20 && game.selectedIndex != index; i++) key(DOWN);
        if (game.selectedIndex != index)
            throw new AssertionError("no entry " + index + " in the menu: menu " + game.menuVisible + " message " + game.messageVisible + " form " + game.listVisible);
    }

    /** In a form: FIRE on the selected text field, clear it, type, and end editing. */
    public static void fill(String text) {
        key(FIRE);
        while (game.items[game.selectedItem].label.length() > 0) key(POUND);
        type(text);
        key(DOWN);
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }

    public static void waitFor(String what, Cond c) {
        long end = System.currentTimeMillis() + 30000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(5);
        }
    }

    /** Waits until a message box shows the text in one of its lines. */
    public static void waitForMessage(final String text) {
        waitFor("the message " + text, new Cond() { public boolean ok() { return messageShows(text); } });
    }

    public static boolean messageShows(String text) {
        String[] lines = game.messageLines;
        if (!game.messageVisible || lines == null) return false;
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) all.append(lines[i]);
        return all.toString().replace(" ", "").contains(text.replace(" ", ""));
    }

    /** Sends a request to the stand-in as another client would, and returns the reply. */
    public static String ask(String page) {
        try {
            InputStream in = new URL("http://127.0.0.1:" + server.port() + "/m/" + page).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != -1;) out.write(c);
            in.close();
            return out.toString("UTF-8");
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers each player (password "heslo") through the stand-in and puts them in the Arena. */
    public static void inArena(String... names) {
        for (int i = 0; i < names.length; i++) {
            if (!"ok".equals(ask("login_register.php?n=" + names[i] + "&h=heslo&e=x"))
                    || !"ok".equals(ask("mistnost_prechod.php?n=" + names[i] + "&m=1")))
                throw new AssertionError(names[i] + " is not in the Arena");
        }
    }

    public static int count(String page) {
        synchronized (server.asked) {
            int n = 0;
            for (int i = 0; i < server.asked.size(); i++) if (server.asked.get(i).equals(page)) n++;
            return n;
        }
    }

    /** From the main menu: Login, the name and password typed, OK; waits for the reply. */
    public static void login(String name, String password) {
        key(FIRE);
        if (game.selectedItem != 1) keys(UP, UP);
        fill(name);
        key(DOWN);
        fill(password);
        key(DOWN);
        key(FIRE);
        waitFor("the login reply", new Cond() { public boolean ok() { return game.requestTask == null && !messageShows("Připojování"); } });
    }

    /** Waits for the map screen after Continue: loaded, synchronized, the refresh thread started. */
    public static void enterMap() {
        waitFor("the map", new Cond() { public boolean ok() { return game.screen == 1 && game.world != null && game.world.cellLists != null && !game.world.busy && game.refreshThreadRunning; } });
    }

    /** Map menu > Exit: back to the game menu. */
    public static void leaveMap() {
        key(SOFT2);
        select(5);
        key(FIRE);
        if (game.screen != 0 || game.listItems != unnamed.Strings.gameMenuItems) throw new AssertionError("not back in the game menu");
    }

    /** From the game menu: Settings with this refresh interval, OK, then Continue into the map. */
    public static void refreshEvery(String seconds) {
        select(3);
        key(FIRE);
        keys(DOWN, DOWN);
        fill(seconds);
        keys(DOWN, DOWN, FIRE);
        select(0);
        key(FIRE);
        enterMap();
    }

    /** What the display shows now, painted as the emulator paints it. */
    public static Image screen() {
        Canvas c = game.canvas;
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        display().paint(img.getGraphics());
        return img;
    }

    public static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
