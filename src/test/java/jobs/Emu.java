package jobs;

import Calvetor.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator headless and drives it through the display's key events. */
public class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    public interface Cond { boolean ok(); }

    public static Main game;

    /** Starts the MIDlet once per JVM and waits for its canvas. */
    public static Main start() {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Calvetor.Main"});
            waitFor("the canvas", new Cond() { public boolean ok() {
                return Main.instance != null && Main.instance.canvas != null && Main.instance.canvas.isShown(); } });
            game = Main.instance;
        }
        return game;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key and waits until the display's event thread has handled both. */
    public static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    /** Waits until the events queued so far have been handled. */
    public static void settle() {
        final boolean[] done = new boolean[1];
        display().getDisplay().callSerially(new Runnable() { public void run() { done[0] = true; } });
        waitFor("the key events", new Cond() { public boolean ok() { return done[0]; } });
    }

    public static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) key(codes[i]);
    }

    public static void waitFor(String what, Cond c) {
        long end = System.currentTimeMillis() + 30000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(5); } catch (InterruptedException e) { }
        }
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
