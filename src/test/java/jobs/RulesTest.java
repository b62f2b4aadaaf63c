/*
 * Checks the client's building blocks away from the menus: reply splitting, cutting image sheets
 * into frames, packed map cells, fog, list removal, path checks and a failed request. The map
 * tests build a fresh 10x10 MapScreen with emptyMap and place objects with put, setting fields
 * directly rather than going through the server. No test relies on another having run first; they
 * share only the booted game and the static m.
 */
package jobs;

import static jobs.Emu.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.MapScreen;
import unnamed.PngFrameLoader;
import unnamed.Strings;
import unnamed.Unit;

/** The rules the jobs rest on: reply parsing, frame sheets, packed map cells, fog, paths, the refresh sweep, request errors. */
public class RulesTest {
    static MapScreen m;

    @BeforeClass
    public static void emulator() {
        boot();
        // With playerName "me", objects owned by "me" count as the player's own for fog and paths.
        game.playerName = "me";
    }

    /** A 10x10 grass map with water from x = 7, nothing on it. */
    static MapScreen emptyMap() {
        // The seven cell lists start as null, and terrain 19 is water, the same id GameServer uses
        // for its sea.
        m = new MapScreen(game);
        m.cells = new short[10][10];
        m.units = new Unit[10][10];
        m.cellLists = new byte[7][][];
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 10; y++) m.setTerrain(x, y, x >= 7 ? 19 : 0);
        return m;
    }

    /**
     * Places an object: its type and owner go into the packed cell. For list >= 0 the cell is
     * appended to that list, and the unit keeps its index there, the list's new last slot; a
     * negative list skips that step.
     */
    static void put(int list, int type, String owner, int x, int y, Unit u) {
        m.setType(x, y, type);
        m.setOwner(x, y, owner);
        if (list >= 0) {
            m.addCellToList(list, x, y);
            u.listIndex = (byte) (m.cellLists[list].length - 1);
        }
        m.units[x][y] = u;
    }

    @Test
    public void repliesSplitOnTheDelimiterDroppingOneTrailingOne() {
        // One trailing delimiter is dropped, empty fields between delimiters are kept, and an
        // empty string gives no fields.
        assertArrayEquals(new String[] {"ok", "12"}, game.splitString("ok,12", ','));
        assertArrayEquals(new String[] {"a", "b"}, game.splitString("a;b;", ';'));
        assertArrayEquals(new String[] {"a", "", "b"}, game.splitString("a;;b", ';'));
        assertEquals(0, game.splitString("", ';').length);
    }

    @Test
    public void framesAreCutAtEachPngSignatureAndTheLastRunsToTheEnd() {
        // The loader reads resources through the game's class; release is called once the frames
        // have been taken.
        PngFrameLoader.setOwnerClass(game.getClass());
        Image title = PngFrameLoader.getFrame("/ostatni.img", 6);
        Image last = PngFrameLoader.getFrame("/ostatni.img", 18);
        Image tile = PngFrameLoader.getFrame("/bg.img", 31);
        PngFrameLoader.release();
        assertEquals(80, title.getWidth());
        assertEquals(9, last.getHeight());
        assertEquals(16, tile.getWidth());
    }

    @Test
    public void packedCellFieldsStayApartAndOwnersAreIndexedOnce() {
        emptyMap();
        // A fresh cell has owner "". Terrain, type, flag and owner share one short per cell, so
        // each setter must leave the other fields as they were. "me" given twice still leaves
        // three owner entries, so it is stored once.
        assertEquals("", m.getOwner(0, 0));
        m.setTerrain(2, 2, 31);
        m.setType(2, 2, 6);
        m.setFlag(2, 2, true);
        m.setOwner(2, 2, "me");
        m.setOwner(3, 3, "you");
        m.setOwner(4, 4, "me");
        assertEquals(31, m.getTerrain(2, 2));
        assertEquals(6, m.getType(2, 2));
        assertTrue(m.isFlag(2, 2));
        assertEquals("me", m.getOwner(2, 2));
        assertEquals(3, m.owners.length);
        // Clearing the owner and the type leaves terrain 31 and the flag in place.
        m.setOwner(2, 2, null);
        m.setType(2, 2, 0);
        assertEquals("", m.getOwner(2, 2));
        assertEquals(31, m.getTerrain(2, 2));
        assertTrue(m.isFlag(2, 2));
    }

    @Test
    public void fogLiftsAroundOwnObjectsByTheirRangeOnly() {
        emptyMap();
        put(2, 2, "me", 0, 0, new Unit(0, "c", 1, 1000));
        put(1, 1, "you", 9, 9, new Unit(0, "a", 2, 10));
        put(0, 1, "me", 5, 9, new Unit(0, "b", 3, 10));
        // The own type-2 object at (0,0) lifts fog at (3,3) but not at (4,0), a reach of three.
        // The own army at (5,9) lifts (7,7) but not (8,7) or (5,6), a reach of two. The foreign
        // army at (9,9) lifts nothing, otherwise (8,7) would be seen.
        m.updateVisibility();
        assertTrue(m.isFlag(3, 3));
        assertFalse(m.isFlag(4, 0));
        assertTrue(m.isFlag(7, 7));
        assertFalse(m.isFlag(8, 7));
        assertFalse(m.isFlag(5, 6));
    }

    @Test
    public void removingFromAListRenumbersTheUnitsAfterIt() {
        emptyMap();
        // List 0 gets indices 0, 1 and 2. Removing index 0 shifts the two after it down one, and
        // removing the last two leaves the list null.
        put(0, 1, "me", 1, 1, new Unit(0, "a", 1, 10));
        put(0, 1, "me", 2, 2, new Unit(0, "b", 2, 10));
        put(0, 5, "me", 7, 3, new Unit(0, "c", 3, 10));
        m.removeCellFromList(0, 0);
        assertEquals(2, m.cellLists[0].length);
        assertEquals(0, m.units[2][2].listIndex);
        assertEquals(1, m.units[7][3].listIndex);
        m.removeCellFromList(0, 1);
        m.removeCellFromList(0, 0);
        assertNull(m.cellLists[0]);
    }

    @Test
    public void pathsNeedVisibleCellsMovesAndStopAtTheFirstForeignCell() {
        emptyMap();
        // Sets up an own army at (5,5) with 2 moves, a foreign army two cells up, an own ship at
        // (7,5) on water and a foreign harbor at (8,6).
        put(0, 1, "me", 5, 5, new Unit(0, "a", 1, 10));
        put(1, 1, "you", 5, 3, new Unit(0, "e", 2, 10));
        put(0, 5, "me", 7, 5, new Unit(0, "s", 3, 10));
        put(4, 4, "you", 8, 6, new Unit(0, "h", 4, 10));
        m.updateVisibility();
        m.moves = 2;
        m.selX = 5;
        m.selY = 5;
        m.cursorX = 5;
        m.cursorY = 5;
        // The path starts at the selected unit's cell; the cursor is kept on the path's end before
        // each check.
        m.appendPathStep(5, 5);
        assertTrue("an own empty ship", m.canMoveTo(7, 5));
        assertFalse("not visible", m.canMoveTo(0, 0));
        assertTrue(m.canMoveTo(5, 4));
        m.appendPathStep(5, 4);
        m.cursorY = 4;
        assertTrue("an enemy army", m.canMoveTo(5, 3));
        m.appendPathStep(5, 3);
        // The two steps used both moves, so a third is refused.
        assertFalse("moves run out", m.canMoveTo(4, 4));
        m.moves = 5;
        m.cursorY = 3;
        // Even with moves to spare, no step may follow one onto a foreign cell.
        assertFalse("the path ends on the foreign cell", m.canMoveTo(4, 3));

        // A new path for the ship at (7,5): grass at (6,5) is refused, while water and the foreign
        // harbor on water are allowed.
        m.path = null;
        m.selX = 7;
        m.cursorX = 7;
        m.cursorY = 5;
        m.appendPathStep(7, 5);
        assertFalse("ships stay on water", m.canMoveTo(6, 5));
        assertTrue(m.canMoveTo(8, 5));
        assertTrue("a foreign harbor", m.canMoveTo(8, 6));
    }

    @Test
    public void aFailedRequestSaysSoAndGivesNoReply() {
        final String[] reply = {"none"};
        // The request runs on its own thread while the test waits for the error message;
        // GameServer answers an unknown page with 404. The slot starts as "none", so the wait can
        // tell when fetchResponse has returned, and the value it returned must be null.
        new Thread() { public void run() { reply[0] = game.fetchResponse("no_such_page.php", 0); } }.start();
        waitForMessage(Strings.serverErrorMessage);
        waitFor("the reply", new Cond() { public boolean ok() { return !"none".equals(reply[0]) && !game.requesting; } });
        assertNull(reply[0]);
    }
}
