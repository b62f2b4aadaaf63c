/*
 * Walks the main menu from a fresh boot: the manual and credits messages, registering, logging in,
 * and exiting. The methods run in name order on one emulator session, so each starts on the screen
 * the previous one left, and d_ restarts the game to reach the main menu again. Server effects are
 * checked with ask, and the saved settings are read straight from the record store.
 */
package jobs;

import static jobs.Emu.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.Strings;

/** Jobs 2 to 5: log in, register, manual and about, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void bootToMainMenu() {
        boot();
    }

    @Test
    public void a_manualAndAboutShowTheirTextUntilFire() {
        // The third item shows the manual, and FIRE returns to the menu. The fourth shows the
        // credits, one message line per credits line, and afterwards the menu keeps the fourth
        // item selected.
        keys(DOWN, DOWN, FIRE);
        assertTrue(messageShows(Strings.manualText));
        key(FIRE);
        assertTrue(game.menuVisible);
        keys(DOWN, FIRE);
        assertTrue(messageShows("Karel <Stormwolf> Dvořák"));
        assertEquals(Strings.creditsLines.length, game.messageLines.length);
        key(FIRE);
        assertTrue(game.menuVisible);
        assertEquals(3, game.selectedIndex);
    }

    @Test
    public void b_registerTakesANewNameAndRefusesATakenOne() {
        register("adam", "heslo", "a@b");
        waitFor("the main menu", new Cond() { public boolean ok() { return game.menuVisible && game.requestTask == null; } });
        assertEquals("ok", ask("login.php?n=adam&h=heslo"));
        // A second attempt with the same name gets GameServer's errorprezdivka reply, which the
        // client shows as the nickname-exists message.
        register("adam", "jiny", "c@d");
        waitForMessage(Strings.nicknameExistsMessage);
    }

    /**
     * Fills the register form reached from menu item 1: name, password and e-mail, moving down
     * after each field. That must leave item 6 selected before FIRE sends the form.
     */
    private static void register(String name, String password, String email) {
        select(1);
        key(FIRE);
        fill(name);
        key(DOWN);
        fill(password);
        key(DOWN);
        fill(email);
        key(DOWN);
        assertEquals(6, game.selectedItem);
        key(FIRE);
    }

    @Test
    public void c_loginSavesTheSettingsAndShowsTheGameMenuOrTheError() throws Exception {
        // Waits out the error message left by b_ before choosing item 0.
        waitFor("the main menu", new Cond() { public boolean ok() { return game.menuVisible && !game.messageVisible; } });
        select(0);
        login("adam", "spatne");
        assertTrue(messageShows(Strings.wrongCredentialsMessage));
        key(FIRE);
        assertTrue(game.menuVisible);
        // menuType 0 is the main menu, as StartTest also checks.
        assertEquals(0, game.menuType);

        login("adam", "heslo");
        assertTrue(game.menuVisible);
        assertSame(Strings.gameMenuItems, game.listItems);
        // The store BOSnastaveni keeps the name in record 2 and the password in record 3, each
        // written as one UTF string.
        RecordStore rs = RecordStore.openRecordStore("BOSnastaveni", false);
        assertEquals("adam", new DataInputStream(new ByteArrayInputStream(rs.getRecord(2))).readUTF());
        assertEquals("heslo", new DataInputStream(new ByteArrayInputStream(rs.getRecord(3))).readUTF());
        rs.closeRecordStore();
    }

    @Test
    public void d_exitFromTheGameMenuAndFromTheMainMenuDestroysTheMIDlet() {
        Object first = game;
        // UP from the top game-menu item reaches the exit item; afterwards the emulator's current
        // MIDlet is no longer the game.
        keys(UP, FIRE);
        assertNotSame(first, MIDletBridge.getCurrentMIDlet());
        restart();
        // After the restart, two FIREs pass the logo and the intro, then UP and FIRE exit from the
        // main menu.
        keys(FIRE, FIRE, UP, FIRE);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
