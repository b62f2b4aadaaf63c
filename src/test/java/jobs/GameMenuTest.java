/*
 * Exercises the game menu for bara, who is registered through the server and then logged in with
 * the emulated keys. The tests run in name order from the game menu. a_ saves settings and checks
 * them after a restart of the MIDlet in the same emulator. b_ checks that Continue is refused
 * until bara joins a room and that the level file is then loaded only once. c_ lists and joins
 * rooms, and d_ creates one.
 */
package jobs;

import static jobs.Emu.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Strings;

/** Jobs 6 to 9: settings, continue the game, other arenas, create room. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    @BeforeClass
    public static void logIn() {
        boot();
        // bara is registered but put in no room, so Continue in b_ is first refused.
        assertEquals("ok", ask("login_register.php?n=bara&h=heslo&e=b"));
        login("bara", "heslo");
        assertSame(Strings.gameMenuItems, game.listItems);
    }

    @Test
    public void a_settingsAreSavedAndReadBackAtTheNextStart() {
        select(3);
        key(FIRE);
        key(FIRE);
        // In Settings, items[0] is not selectable. The refresh interval is set to 30 and the
        // display length to 9, and the client takes 30 at once.
        assertFalse(game.items[0].selectable);
        keys(DOWN, DOWN);
        fill("30");
        key(DOWN);
        fill("9");
        key(DOWN);
        key(FIRE);
        assertEquals(30, game.refreshInterval);
        select(4);
        key(FIRE);

        // The restart keeps the record stores. Before the two FIREs, refreshInterval is 60 and
        // soundOption true; after them, the saved 30 and 9, sound off and bara's name are in
        // effect.
        restart();
        assertEquals(60, game.refreshInterval);
        assertTrue(game.soundOption);
        keys(FIRE, FIRE);
        assertFalse(game.soundOption);
        assertTrue(game.animationOn);
        assertEquals(30, game.refreshInterval);
        assertEquals(9, game.displayLength);
        assertEquals("bara", game.playerName);
        login("bara", "heslo");
        assertSame(Strings.gameMenuItems, game.listItems);
    }

    @Test
    public void b_continueLoadsTheLevelOnceAndShowsThePlayersMap() throws Exception {
        select(0);
        tap(FIRE);
        waitForMessage(Strings.notLoggedInMessage);

        // bara and cyril each join room 1 and found a city, so that the map shows two players.
        assertEquals("ok", ask("mistnost_prechod.php?n=bara&m=1"));
        assertTrue(ask("mesto.php?j=Brno&x=5&y=5&n=bara").startsWith("ok,"));
        assertEquals("ok", ask("login_register.php?n=cyril&h=x&e=c"));
        assertEquals("ok", ask("mistnost_prechod.php?n=cyril&m=1"));
        assertTrue(ask("mesto.php?j=Cheb&x=7&y=6&n=cyril").startsWith("ok,"));
        waitFor("the game menu", new Cond() { public boolean ok() { return game.menuVisible; } });
        key(FIRE);
        enterMap();
        // Leaving and re-entering the map fetches calvetor1.bos only once; its record is 402
        // bytes. info.php and synchronizace.php are asked on each of the two entries.
        assertEquals(1, count("calvetor1.bos"));
        assertEquals(402, RecordStore.openRecordStore("calvetor1", false).getRecordSize(1));
        assertEquals(20, game.world.cells.length);
        assertEquals(10, game.world.getTerrain(8, 3));
        assertEquals("Brno", game.world.units[5][5].getName());
        // The cursor starts on bara's own city at x 5; cyril's Cheb is the one entry in
        // cellLists[3].
        assertEquals(5, game.world.cursorX);
        assertEquals("Cheb", game.world.units[7][6].getName());
        assertEquals(1, game.world.cellLists[3].length);
        // the city on the map, under the HUD
        assertEquals(0xF0D97F, pixel(screen(), (5 - game.world.camX) * 16 + 8, (5 - game.world.camY) * 16 + 8));

        leaveMap();
        key(FIRE);
        enterMap();
        assertEquals(1, count("calvetor1.bos"));
        assertEquals(2, count("info.php"));
        assertEquals(2, count("synchronizace.php"));
        leaveMap();
    }

    @Test
    public void c_otherArenasListsTheRoomsAndJoinsOneUnlessFull() {
        // cyril creates the room Plna and moves there, and dana follows, so joining Plna from the
        // client is refused with the room-full message.
        assertEquals("ok", ask("mistnost_nova.php?n=cyril&nazev=Plna"));
        assertEquals("ok", ask("mistnost_prechod.php?n=cyril&m=2"));
        assertEquals("ok", ask("login_register.php?n=dana&h=x&e=d"));
        assertEquals("ok", ask("mistnost_prechod.php?n=dana&m=2"));
        select(1);
        key(FIRE);
        assertArrayEquals(new String[] {"Arena", "Plna", Strings.backLabel}, game.listItems);
        key(DOWN);
        tap(FIRE);
        waitForMessage(Strings.roomFullMessage);
        waitFor("the arenas", new Cond() { public boolean ok() { return game.menuVisible; } });
        // UP moves back to the Arena entry; joining it re-enters the map with bara's Brno.
        key(UP);
        key(FIRE);
        enterMap();
        assertEquals("Brno", game.world.units[5][5].getName());
        leaveMap();
    }

    @Test
    public void d_createRoomAddsItToTheList() {
        select(2);
        key(FIRE);
        // The form proposes "Nova_mistnost" in items[1]; DOWN and a tap accept it, and the list of
        // arenas then shows it third.
        assertEquals("Nova_mistnost", game.items[1].label);
        key(DOWN);
        tap(FIRE);
        waitForMessage(Strings.roomCreatedMessage);
        waitFor("the game menu", new Cond() { public boolean ok() { return game.menuVisible; } });
        select(1);
        key(FIRE);
        assertEquals("Nova_mistnost", game.listItems[2]);
    }
}
