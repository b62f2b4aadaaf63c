package jobs;

import static jobs.Emu.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MapScreen;
import unnamed.Strings;

/** Jobs 10 to 14 and 28: browse the map, cell info, map menu, chat, periodic refresh, leave. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static MapScreen w;

    /**
     * Checks that a reply has the form ok,<rest> and returns the rest, which for the creating
     * pages is the new object's id: "ok,17" gives "17". Any other reply fails the test, with the
     * reply as the message.
     */
    static String id(String reply) {
        assertTrue(reply, reply.startsWith("ok,"));
        return reply.substring(3);
    }

    /** eva: cities A (3,3) holding army G and B (5,10), army L (5,11), tower (6,3), harbor (15,5), ship (15,6). */
    @BeforeClass
    public static void enterTheGame() {
        boot();
        inArena("eva", "filip");
        String a = id(ask("mesto.php?j=Aby&x=3&y=3&n=eva")), b = id(ask("mesto.php?j=Bor&x=5&y=10&n=eva"));
        // In GameServer, uprav.php with t=3 and b=4 raises city index 7 for 1000 gold and one
        // move. armada.php below refuses a city where that count is below one, so both cities get
        // it before any army is made.
        ask("uprav.php?n=eva&t=3&b=4&i=" + a);
        ask("uprav.php?n=eva&t=3&b=4&i=" + b);
        id(ask("armada.php?n=eva&j=Garda&p=20&x=3&y=3"));
        // Garda stays inside city A, which GameServer records as its holder. Legie makes one step
        // (t=1) to (5,11), which leaves it free on the map with fatigue 1, and the cell info test
        // reads that value.
        String l = id(ask("armada.php?n=eva&j=Legie&p=30&x=5&y=10"));
        assertEquals("ok", ask("pohyb.php?n=eva&i=" + l + "&t=1&x=5&y=11"));
        id(ask("object.php?j=Hlidka&x=6&y=3&n=eva&o=vez"));
        id(ask("object.php?j=Molo&x=15&y=5&n=eva&o=pri"));
        id(ask("lod.php?n=eva&j=Koga&x=15&y=6"));
        String c = id(ask("mesto.php?j=Cheb&x=10&y=4&n=filip"));
        ask("uprav.php?n=filip&t=3&b=4&i=" + c);
        String f = id(ask("armada.php?n=filip&j=Horda&p=40&x=10&y=4"));
        // Horda makes four steps to (6,5), near eva's objects, so her fog shows it; filip's tower
        // at (12,12) stays far from all of them.
        assertEquals("ok", ask("pohyb.php?n=filip&i=" + f + "&t=4&x=6&y=5"));
        id(ask("object.php?j=Vez&x=12&y=12&n=filip&o=vez"));

        login("eva", "heslo");
        key(FIRE);
        enterMap();
        // w keeps the MapScreen shown after entering; the later tests read the cursor, the camera
        // and the cells from it.
        w = game.world;
    }

    /**
     * Moves the cursor to (x, y) by arrow keys, x first and then y. Each key press is expected to
     * move the cursor one cell, since each loop ends only when the position matches.
     */
    static void cursorTo(int x, int y) {
        MapScreen m = game.world;
        while (m.cursorX < x) key(RIGHT);
        while (m.cursorX > x) key(LEFT);
        while (m.cursorY < y) key(DOWN);
        while (m.cursorY > y) key(UP);
    }

    @Test
    public void a_browseMovesCursorAndCameraStepsThroughOwnObjectsUnderFog() {
        // The cursor starts on city A at (3,3), with the camera at the left edge.
        assertEquals(3, w.cursorX);
        assertEquals(3, w.cursorY);
        assertEquals(0, w.camX);
        for (int i = 0; i < 6; i++) key(RIGHT);
        assertEquals(9, w.cursorX);
        assertEquals(0, w.camX);
        // Six steps reach x = 9 with the camera still; the seventh, to x = 10, shifts the camera
        // one column.
        key(RIGHT);
        assertEquals(10, w.cursorX);
        assertEquals("the camera scrolls at the edge", 1, w.camX);
        // num(7) steps through eva's cities: from x = 10 it lands on A at (3,3), then on B at
        // (5,10).
        key(num(7));
        assertEquals(3, w.cursorX);
        key(num(7));
        assertEquals(5, w.cursorX);
        assertEquals(10, w.cursorY);
        // Only y is checked after num(9); eva's one tower is at (6,3).
        key(num(9));
        assertEquals(3, w.cursorY);
        // STAR and POUND step in opposite directions: one STAR reaches Koga and the next reaches
        // Legie, and POUND then goes back to Koga.
        key(STAR);
        assertEquals("Koga", w.units[w.cursorX][w.cursorY].getName());
        key(STAR);
        assertEquals("Legie", w.units[w.cursorX][w.cursorY].getName());
        key(POUND);
        assertEquals("Koga", w.units[w.cursorX][w.cursorY].getName());

        // fog: own objects see around them; the enemy tower far off is hidden
        assertTrue(w.isFlag(6, 5));
        // (6,5) and (0,0) lie near eva's objects; (12,12) and (0,19) lie near none of them.
        assertTrue(w.isFlag(0, 0));
        assertFalse(w.isFlag(12, 12));
        assertFalse(w.isFlag(0, 19));
        cursorTo(3, 3);
        javax.microedition.lcdui.Image s = screen();
        int seen = 0, fogged = 0;
        // Samples the centre of each empty grass cell in view. Tiles are 16 pixels square, so (x -
        // camX) * 16 + 8 is the cell's centre on screen. Cells in the cursor's column are left
        // out, and only the last lit sample and the last fogged sample are kept.
        for (int x = w.camX; x < w.camX + w.viewCols; x++)
            for (int y = w.camY; y < w.camY + w.viewRows; y++)
                if (w.getTerrain(x, y) == 0 && w.getType(x, y) == 0 && x != w.cursorX) {
                    int p = pixel(s, (x - w.camX) * 16 + 8, (y - w.camY) * 16 + 8);
                    if (w.isFlag(x, y)) seen = p; else fogged = p;
                }
        // Lit grass keeps its tile colour. A fogged grass cell must have been found (a non-zero
        // sample), and its green byte (mask 0xFF00) must be smaller than the lit one.
        assertEquals(0x2DB02F, seen);
        assertTrue("fogged grass is darker", fogged != 0 && (fogged & 0xFF00) < (seen & 0xFF00));
        // the HUD: gold and moves with their icons
        assertEquals(Integer.parseInt(ask("info.php?n=eva").split(";")[1]), w.gold);
        // info.php's second ';' field is the gold, which the HUD must match. The two pixels at the
        // right edge, one per text line, are the gold icon and the moves icon.
        assertEquals(0xFFD700, pixel(s, game.screenWidth - 4, 4));
        assertEquals(0x8B4513, pixel(s, game.screenWidth - 4, game.lineHeight + 3));
    }

    @Test
    public void b_cellInfoShowsOwnerNameFiguresAndTerrain() {
        // Key 0 opens the info message for the cursor's cell. For city A it lists the city's
        // lines, then Garda's lines as the army the city holds, and the terrain last.
        cursorTo(3, 3);
        key(num(0));
        String[] city = game.messageLines;
        assertEquals(Strings.cityInfoLabels[0] + "eva", city[0].trim());
        assertEquals(Strings.cityInfoLabels[2] + "1000", city[2].trim());
        assertEquals(Strings.cityInfoLabels[11] + "1", city[11].trim());
        assertEquals(Strings.armyInfoLabels[1] + "Garda", city[13].trim());
        assertEquals(Strings.armyInfoLabels[2] + "20", city[14].trim());
        assertEquals(Strings.backgroundLabel + "Tráva", city[city.length - 1].trim());
        key(FIRE);
        assertFalse(game.messageVisible);

        // Legie's fatigue 1 comes from its one-step move in the setup.
        cursorTo(5, 11);
        key(num(0));
        assertArrayEquals(new String[] {"Vlastník: eva", "Jméno: Legie", "Počet: 30", "Únava: 1", "", "Pozadí: Tráva"}, trimmed());
        key(FIRE);
        // Horda is filip's, and its lines have no fatigue: GameServer's record for a foreign army
        // carries only the count, while own armies also get fatigue.
        cursorTo(6, 5);
        key(num(0));
        assertArrayEquals(new String[] {"Vlastník: filip", "Jméno: Horda", "Počet: 40", "", "Pozadí: Tráva"}, trimmed());
        key(FIRE);
        // The life of 1000 is the count GameServer gives a new tower.
        cursorTo(6, 3);
        key(num(0));
        assertArrayEquals(new String[] {"Vlastník: eva", "Jméno: Hlidka", "Životy: 1000", "", "Pozadí: Tráva"}, trimmed());
        key(FIRE);
        // (8,3) lies on GameServer's river at x = 8 and holds nothing, so only the background line
        // shows.
        cursorTo(8, 3);
        key(num(0));
        assertArrayEquals(new String[] {"Pozadí: Řeka"}, trimmed());
        key(FIRE);
    }

    /**
     * Copies the shown message lines with their spaces trimmed, so whole arrays can be compared.
     */
    static String[] trimmed() {
        String[] l = new String[game.messageLines.length];
        for (int i = 0; i < l.length; i++) l[i] = game.messageLines[i].trim();
        return l;
    }

    @Test
    public void c_mapMenuOpensMinimapAndStatus() {
        // SOFT2 opens the map menu; item 1 shows the minimap and item 2 the status counts.
        key(SOFT2);
        assertSame(Strings.mapMenuItems, game.listItems);
        select(1);
        key(FIRE);
        assertTrue(game.miniMapVisible);
        // The minimap is 20 cells of 8 pixels, centred on the screen; the sample is taken one
        // pixel left of its left edge.
        assertEquals(0xF0D97F, pixel(screen(), game.screenWidth / 2 - 20 * 8 / 2 - 1, game.screenHeight / 2));
        key(FIRE);
        assertFalse(game.miniMapVisible);
        key(SOFT2);
        select(2);
        key(FIRE);
        // The counts follow the setup: three units (Garda, Legie and the ship Koga), cities A and
        // B, the tower Hlidka and the harbor Molo.
        assertArrayEquals(new String[] {"Počet vojsk: 3", "Počet měst: 2", "Počet věží: 1", "Počet přístavů: 1"}, trimmed());
        key(FIRE);
    }

    @Test
    public void d_chatGoesToThePlayerUnderTheCursorOnly() {
        cursorTo(3, 3);
        // Key 3 on eva's own city opens no chat list; on filip's Horda it does.
        key(num(3));
        assertFalse(game.listVisible);
        cursorTo(6, 5);
        key(num(3));
        assertTrue(game.listVisible);
        fill("ahoj");
        key(DOWN);
        tap(FIRE);
        waitForMessage(Strings.messageSentMessage);
        // GameServer queues the line as eva,ahoj for filip and hands it out in his next refresh as
        // a 50 record. Object records come before it and the 51 stats record after it, so it sits
        // between semicolons, and that refresh empties his queue.
        assertTrue(ask("refresh.php?n=filip").contains(";50,eva,ahoj;"));
        waitFor("the map", new Cond() { public boolean ok() { return !game.messageVisible; } });
    }

    @Test
    public void e_leaveTheGameStopsTheRefreshAndContinueEntersAgain() {
        // Once the player leaves, the refresh thread must stop; FIRE then continues into the game.
        leaveMap();
        waitFor("the refresh thread to stop", new Cond() { public boolean ok() { return !game.refreshThreadRunning; } });
        key(FIRE);
        enterMap();
        // w is read again from game.world, so the last test looks at the map shown now.
        w = game.world;
        // units[3][3] holds city A, not Garda inside it.
        assertEquals("Aby", w.units[3][3].getName());
    }

    @Test
    public void f_periodicRefreshAppliesMovesAdditionsRemovalsStatsAndChat() {
        leaveMap();
        refreshEvery("1");
        // w is read again after refreshEvery, for the same reason as in e_.
        w = game.world;
        // Counts the refresh requests made so far. The changes below are made on the server
        // through filip's pages and one of eva's, without the client's involvement.
        final int before = count("refresh.php");
        String horda = "" + w.units[6][5].id;
        assertEquals("ok", ask("pohyb.php?n=filip&i=" + horda + "&t=1&x=7&y=5"));
        id(ask("object.php?j=Bastion&x=6&y=7&n=filip&o=vez"));
        // Demolishing Cheb at (10,4) removes filip's only city.
        assertEquals("ok", ask("object_delete.php?n=filip&x=10&y=4"));
        assertEquals("ok", ask("chat.php?n=filip&k=eva&t=nazdar"));
        String city = "" + w.units[3][3].id;
        // c=j is not iron, so 100 food is sold from A. The stock falls from 1750 to 1650, and the
        // gold rises by 100 times the food price of 5, which is 500. The reply is
        // ok,food,iron,gold, so field 3 is the new gold.
        String gold = ask("mesto_prodej.php?n=eva&i=" + city + "&p=100&c=j&t=p").split(",")[3];
        // Waits for at least two refresh requests past the count, and then for the client's last
        // request to finish.
        waitFor("two refreshes", new Cond() { public boolean ok() { return count("refresh.php") >= before + 2; } });
        waitFor("the refresh applied", new Cond() { public boolean ok() { return !game.requesting; } });
        // Horda now shows at (7,5) as type 1 and has left (6,5); Bastion is type 3, and Cheb's
        // cell is empty.
        assertEquals(1, w.getType(7, 5));
        assertEquals(0, w.getType(6, 5));
        assertEquals("Bastion", w.units[6][7].getName());
        assertEquals(3, w.getType(6, 7));
        assertEquals(0, w.getType(10, 4));
        // List 3 ends empty, which the map keeps as null, as RulesTest's removal test shows.
        assertNull(w.cellLists[3]);
        assertEquals(Integer.parseInt(gold), w.gold);
        assertEquals("filip: nazdar", w.messages[0].trim());
    }
}
