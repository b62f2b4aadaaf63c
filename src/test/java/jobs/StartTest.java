/*
 * Follows start-up from the logo through sheet loading and the intro to the main menu, checking
 * the game's fields and sampled screen pixels at each stage. It uses one fresh game from start()
 * and presses FIRE to pass each stage.
 */
package jobs;

import static jobs.Emu.*;
import static org.junit.Assert.*;

import Calvetor.Main;

import org.junit.Test;

import unnamed.FullScreenCanvas;
import unnamed.Strings;

public class StartTest {
    @Test
    public void logoThenLoadingBarThenIntroThenMainMenu() {
        final Main g = start();
        assertTrue("the full-screen canvas is used", g.canvas instanceof FullScreenCanvas);
        assertEquals(176, g.screenWidth);
        assertEquals(220, g.screenHeight);
        // the logo on white
        assertTrue(g.showIntro);
        assertEquals(0x7D4B1E, pixel(screen(), g.screenWidth / 2, g.screenHeight / 2));
        assertEquals(0xFFFFFF, pixel(screen(), 2, 2));

        display().keyPressed(FIRE);
        boolean barSeen = false;
        // Busy-waits for mapReady while sampling a pixel near the bottom centre, so the loading
        // bar is caught while loading is still true.
        while (!g.mapReady) {
            if (g.loading && pixel(screen(), g.screenWidth / 2 - 41, g.screenHeight - 8) == 0xFFFFFF) barSeen = true;
        }
        assertTrue("the loading bar is drawn while the sheets load", barSeen);
        assertFalse(g.loading);
        // Every frame array must be filled, including 32 background tiles.
        assertEquals(32, g.backgroundImages.length);
        assertAllLoaded(g.backgroundImages);
        assertAllLoaded(g.foregroundImages);
        assertAllLoaded(g.cursorImages);
        assertAllLoaded(g.miscImages);
        assertAllLoaded(g.arrowImages);
        assertAllLoaded(g.formationImages);
        assertAllLoaded(g.infoImages);
        assertNotNull(g.closeImage);
        assertEquals(16, g.cursorImages[4].getWidth());
        // the intro image, no menu yet
        assertFalse(g.menuVisible);
        assertEquals(0x403020, pixel(screen(), g.screenWidth / 2, g.screenHeight / 2));

        key(FIRE);
        assertTrue(g.menuVisible);
        assertSame(Strings.mainMenuItems, g.listItems);
        assertEquals(5, g.listItems.length);
        assertEquals(0, g.menuType);
        // the menu box is drawn with the translucent fill over the intro
        assertEquals(0x8F7860, pixel(screen(), g.screenWidth / 2 - g.listWidth / 2 + 3, g.screenHeight / 2 - (5 * g.lineHeight + 2) / 2 + 3));
    }

    /**
     * Fails with the index of the first missing frame.
     */
    private static void assertAllLoaded(javax.microedition.lcdui.Image[] images) {
        for (int i = 0; i < images.length; i++) assertNotNull("frame " + i, images[i]);
    }
}
