/*
 * Drives the player gita from founding a first city through buildings, taxes, trade, armies,
 * walls, towers, harbors, ships and demolition, using key presses on the emulated client. Results
 * are checked against the client's world and against the server's info.php reply or a later
 * refresh. The tests run in name order and share state: for example, garda is made in f_, expelled
 * in g_, shipped in j_ and moved in k_ to use up every move. cityMenu, confirm, quiet and
 * refreshed carry the waiting: quiet opens a window between refreshes before leaving the map, and
 * refreshed makes sure the server's state has been reloaded.
 */
package jobs;

import static jobs.Emu.*;
import static jobs.MapTest.cursorTo;
import static jobs.MapTest.id;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Strings;
import unnamed.Unit;

/**
 * Jobs 15 to 24: found a city, the city screen and its menu, walls, towers, harbors, armies, ships,
 * demolish. The map refreshes every 3 seconds; actions that leave the map wait for a refresh to end
 * first, since a refresh ends by showing the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityTest {
    /** gita, new in the Arena. */
    @BeforeClass
    public static void enterTheGameAsANewPlayer() {
        // gita is registered and placed in the Arena directly; login and refreshEvery("3") then
        // bring the client onto the map with a 3-second refresh.
        boot();
        inArena("gita");
        login("gita", "heslo");
        refreshEvery("3");
    }

    static Unit city() {
        // units is indexed [x][y]; (3,3) holds the city founded in a_.
        return game.world.units[3][3];
    }

    /** FIRE on the city at (3,3), a key for its menu, then the entry. */
    static void cityMenu(int entry) {
        // The city is opened only from the map, after a refresh has ended; when the city screen
        // (2) is already showing, it goes straight to its menu.
        if (game.screen == 1) {
            quiet();
            cursorTo(3, 3);
            key(FIRE);
        }
        assertEquals(2, game.screen);
        if (!game.menuVisible) key(FIRE);
        assertSame(Strings.actionMenuItems, game.listItems);
        select(entry);
    }

    /** FIRE (or OK) whose handler shows a timed message: waits for it and for it to go. */
    static void confirm(String message) {
        // tap, because the handler shows a timed message. The helper waits for that message to
        // appear and then to vanish, and settles the queued events so that the next key lands on
        // the screen that follows.
        tap(FIRE);
        waitForMessage(message);
        waitFor("the message to go", new Cond() { public boolean ok() { return !game.messageVisible; } });
        settle(display());
    }

    /** Waits for a refresh to end: the refresh thread then sleeps for the refresh interval. */
    static void quiet() {
        // Waiting for a start and then an end leaves close to a full interval before the next
        // refresh, because the thread sleeps for that long after each one.
        waitFor("a refresh to start", new Cond() { public boolean ok() { return game.refreshing; } });
        waitFor("the refresh to end", new Cond() { public boolean ok() { return !game.refreshing; } });
    }

    static void refreshed() {
        // Two more refresh.php requests are needed, not one: the first may already have been
        // underway before the change, so only the second surely reads the new state. It also waits
        // for any request to finish.
        final int n = count("refresh.php");
        waitFor("a refresh", new Cond() { public boolean ok() { return count("refresh.php") >= n + 2 && !game.requesting; } });
    }

    @Test
    public void a_foundACityOnFreeGrass() {
        // A new player starts in placement mode for a city (placementKind 2), with (3,3) still
        // fogged.
        assertTrue(game.world.placementMode);
        assertEquals(2, game.world.placementKind);
        assertFalse(game.world.isFlag(3, 3));
        // FIRE on the river at (8,3) opens no naming form, so no city can be founded there.
        cursorTo(8, 3);
        key(FIRE);
        assertFalse("not on the river", game.listVisible);
        cursorTo(3, 3);
        key(FIRE);
        assertTrue(game.listVisible);
        fill("kolin");
        key(DOWN);
        confirm(Strings.cityFoundedMessage);
        assertFalse(game.world.placementMode);
        assertEquals(2, game.world.getType(3, 3));
        assertEquals("kolin", city().getName());
        // The new city holds 1000.
        assertEquals(1000, city().count);
        // Fog lifts for (6,6), three cells away on each axis, but not for (7,7), four away.
        assertTrue(game.world.isFlag(6, 6));
        assertFalse(game.world.isFlag(7, 7));
        // After a refresh, the server's copy agrees: the same name, and exactly one entry in
        // cellLists[2].
        refreshed();
        assertEquals("kolin", city().getName());
        assertEquals(1, game.world.cellLists[2].length);
    }

    @Test
    public void b_cityScreenShowsFiguresAndItsMenuNeedsShopsAndBarracks() {
        quiet();
        cursorTo(3, 3);
        key(FIRE);
        assertEquals(2, game.screen);
        assertFalse(game.menuVisible);
        // the figures with their icons on black
        assertEquals(0, pixel(screen(), game.screenWidth / 2, game.screenHeight / 2));
        // With the menu closed, the centre of the screen is black, while a pixel one line below
        // the top-left corner has the figures' icon colour.
        assertEquals(0xC8B478, pixel(screen(), 3, 3 + game.lineHeight));
        // Menu entries 2 and 4 are refused until a shop or barracks exists; entry 6 followed by
        // FIRE returns to the map (screen 1).
        cityMenu(2);
        confirm(Strings.needShopBuildingMessage);
        cityMenu(4);
        confirm(Strings.needBarracksMessage);
        cityMenu(6);
        key(FIRE);
        assertEquals(1, game.screen);
    }

    @Test
    public void c_buildFarmsMinesShopsAndBarracks() {
        cityMenu(3);
        key(FIRE);
        assertSame(Strings.buildingNames, game.listItems);
        // Entries 0 to 3 of buildingNames are each built once; the resulting counts below are 2
        // farms and 1 each of mines, shops and barracks.
        for (int b = 0; b < 4; b++) {
            select(b);
            confirm(Strings.buildingBuiltMessage);
        }
        assertEquals(2, city().farms);
        assertEquals(1, city().mines);
        assertEquals(1, city().shops);
        assertEquals(1, city().barracks);
        // The info.php reply is ';'-separated. Field 1 is compared with gold and field 2 with
        // moves, so the client's figures must match the server's after building.
        String[] info = ask("info.php?n=gita").split(";");
        assertEquals(Integer.parseInt(info[1]), game.world.gold);
        assertEquals(Integer.parseInt(info[2]), game.world.moves);
        // Entry 7 of the building list returns to the city's action menu.
        select(7);
        key(FIRE);
        assertSame(Strings.actionMenuItems, game.listItems);
    }

    @Test
    public void d_taxesAndRationsForOneCityThenUnifiedForAll() {
        cityMenu(0);
        key(FIRE);
        // In the tax form, items[2] can be selected; the key sequence sets this city's taxes to 5,
        // and the next form sets its ration to 1.
        assertTrue(game.items[2].selectable);
        keys(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN);
        confirm(Strings.taxesChangedMessage);
        assertEquals(5, city().taxes);
        cityMenu(1);
        key(FIRE);
        keys(FIRE, DOWN, DOWN, DOWN, DOWN, DOWN);
        confirm(Strings.foodChangedMessage);
        assertEquals(1, city().foodRation);
        cityMenu(6);
        key(FIRE);

        // A second city, Brod, is founded through the server so that the setting for all cities
        // can be tested on two of them.
        id(ask("mesto.php?j=Brod&x=13&y=5&n=gita"));
        refreshed();
        assertEquals("Brod", game.world.units[13][5].getName());
        quiet();
        cursorTo(5, 5);
        // SOFT2 on the map opens the map menu. Entries 3 and 4 set taxes and rations for every
        // city, and both cities show 2 and 4 after a refresh.
        key(SOFT2);
        select(3);
        key(FIRE);
        keys(DOWN, FIRE, DOWN, DOWN, DOWN, DOWN);
        confirm(Strings.taxesChangedMessage);
        select(4);
        key(FIRE);
        keys(DOWN, DOWN, DOWN, FIRE, DOWN, DOWN);
        confirm(Strings.foodChangedMessage);
        select(0);
        key(FIRE);
        refreshed();
        assertEquals(2, city().taxes);
        assertEquals(2, game.world.units[13][5].taxes);
        assertEquals(4, city().foodRation);
        assertEquals(4, game.world.units[13][5].foodRation);
    }

    @Test
    public void e_tradeChangesStocksAndGoldOrNamesTheShortage() {
        cityMenu(2);
        key(FIRE);
        assertEquals(8, game.menuType);
        int gold = game.world.gold;
        trade(1, "100", Strings.soldMessage);
        // Selling 100 food yields 500 gold, 5 each, and leaves 1650 food. Buying 10 iron costs
        // 150, 15 each.
        assertEquals(1650, city().food);
        assertEquals(gold + 500, game.world.gold);
        trade(2, "10", Strings.boughtMessage);
        assertEquals(10, city().iron);
        assertEquals(gold + 500 - 150, game.world.gold);
        // Amounts beyond the stock or the gold are refused with a message that names the shortage:
        // iron, food or money.
        trade(0, "99", Strings.notEnoughIronMessage);
        trade(1, "9999", Strings.notEnoughFoodMessage);
        trade(3, "99999", Strings.notEnoughMoneyMessage);
        select(4);
        key(FIRE);
    }

    /**
     * An entry in the trade menu (menuType 8), the amount typed into its field, DOWN to leave the
     * field, then the confirmation with its expected message.
     */
    static void trade(int entry, String count, String message) {
        select(entry);
        key(FIRE);
        fill(count);
        key(DOWN);
        confirm(message);
    }

    @Test
    public void f_createArmyTakesGoldAndMovesOnceACity() {
        int gold = game.world.gold, moves = game.world.moves;
        // An army of 20 costs 1000 gold and 5 moves and stays in the city as its next unit.
        createArmy("garda", "20");
        assertEquals("garda", city().next.getName());
        assertEquals(20, city().next.count);
        assertEquals(gold - 1000, game.world.gold);
        assertEquals(moves - 5, game.world.moves);
        // A second army is refused while the city still holds one.
        cityMenu(4);
        confirm(Strings.armyAlreadyInCityMessage);
    }

    static void createArmy(String name, String count) {
        cityMenu(4);
        key(FIRE);
        fill(name);
        key(DOWN);
        fill(count);
        key(DOWN);
        confirm(Strings.armyCreatedMessage);
    }

    @Test
    public void g_expelArmyToTheNextCellIfItHasRoom() {
        // Direction entry 1 sends the army to (4,3), one cell right of the city. The city's next
        // empties and the army becomes a type 1 unit with its own cellLists[0] entry.
        cityMenu(5);
        key(FIRE);
        assertSame(Strings.directionLabels, game.listItems);
        select(1);
        confirm(Strings.armyExpelledMessage);
        assertNull(city().next);
        assertEquals("garda", game.world.units[4][3].getName());
        assertEquals(1, game.world.getType(4, 3));
        assertEquals(4, game.world.cellLists[0][game.world.units[4][3].listIndex][0]);
        // With garda on (4,3), expelling bojar the same way is refused and bojar stays in the
        // city.
        createArmy("bojar", "10");
        cityMenu(5);
        key(FIRE);
        select(1);
        confirm(Strings.noSpaceOnTileMessage);
        assertEquals("bojar", city().next.getName());
        cityMenu(6);
        key(FIRE);
    }

    @Test
    public void h_placeWallTowerAndHarbor() {
        // STAR switches wallType to 7. Confirming at (2,3) places a type 6 cell whose unit has
        // rank 7.
        build(4);
        assertTrue(game.world.placementMode);
        key(STAR);
        assertEquals(7, game.world.wallType);
        cursorTo(2, 3);
        confirm(Strings.buildingBuiltMessage);
        assertEquals(6, game.world.getType(2, 3));
        assertEquals(7, game.world.units[2][3].rank);

        // The tower at (3,5) needs a name and becomes a type 3 cell.
        build(5);
        cursorTo(3, 5);
        key(FIRE);
        fill("vez");
        key(DOWN);
        confirm(Strings.buildingBuiltMessage);
        assertEquals(3, game.world.getType(3, 5));
        assertEquals("vez", game.world.units[3][5].getName());

        // Key 1 leaves placement mode without building.
        build(4);
        key(num(1));
        assertFalse(game.world.placementMode);

        // A harbor can only go at the water's edge: the cursor shows red at (14,5), where FIRE
        // opens no form, and green at (15,5), where the harbor is built as type 4.
        build(6);
        cursorTo(14, 5);
        assertEquals("not on land", 0xFF0000, cursorPixel());
        key(FIRE);
        assertFalse(game.listVisible);
        cursorTo(15, 5);
        assertEquals(0x00FF00, cursorPixel());
        key(FIRE);
        fill("molo");
        key(DOWN);
        confirm(Strings.buildingBuiltMessage);
        assertEquals(4, game.world.getType(15, 5));
        assertEquals(1, game.world.cellLists[4].length);
    }

    /** City menu > Build > the entry. */
    static void build(int entry) {
        // cityMenu(3) opens Build, and FIRE then opens the building list; the second FIRE acts on
        // the chosen entry.
        cityMenu(3);
        key(FIRE);
        select(entry);
        key(FIRE);
    }

    static int cursorPixel() {
        // The pixel at the cursor cell's top-left corner, from 16-pixel cells relative to the
        // camera. For example, a cursor at (15,5) with the camera at (10,0) reads (80,80).
        return pixel(screen(), (game.world.cursorX - game.world.camX) * 16, (game.world.cursorY - game.world.camY) * 16);
    }

    @Test
    public void i_buildShipFromTheHarborOnWaterOnly() {
        // The harbor's menu is menuType 7. Entry 3 is refused for lack of space, and a new quiet
        // is needed before FIRE reopens the menu.
        quiet();
        cursorTo(15, 5);
        key(FIRE);
        assertEquals(7, game.menuType);
        select(3);
        confirm(Strings.noSpaceOnTileMessage);
        quiet();
        key(FIRE);
        // Entry 2 builds the ship koga on the water at (15,6), directly below the harbor.
        select(2);
        key(FIRE);
        fill("koga");
        key(DOWN);
        confirm(Strings.shipBuiltMessage);
        assertEquals(5, game.world.getType(15, 6));
        assertEquals("koga", game.world.units[15][6].getName());
    }

    @Test
    public void j_unloadTheShipsArmyOntoLand() {
        // garda is moved onto the ship through the server; after a refresh it is the ship's next.
        assertEquals("ok", ask("pohyb.php?n=gita&i=" + game.world.units[4][3].id + "&t=1&x=15&y=6"));
        refreshed();
        assertEquals("garda", game.world.units[15][6].next.getName());
        quiet();
        cursorTo(15, 6);
        // Key 1 on the ship offers the directions. Entry 3 unloads garda one cell left, to (14,6),
        // the opposite of entry 1 in g_.
        key(num(1));
        assertSame(Strings.directionLabels, game.listItems);
        select(3);
        confirm(Strings.armyExpelledMessage);
        assertNull(game.world.units[15][6].next);
        assertEquals("garda", game.world.units[14][6].getName());
    }

    @Test
    public void k_notEnoughMovesOrMoneyIsNamed() {
        String[] info = ask("info.php?n=gita").split(";");
        // Moving garda with t set to the server's move count (info field 2) spends every move, so
        // moves reads 0.
        assertEquals("ok", ask("pohyb.php?n=gita&i=" + game.world.units[14][6].id + "&t=" + info[2] + "&x=14&y=7"));
        refreshed();
        assertEquals(0, game.world.moves);
        // Build and entry 4 of the city menu are both refused for moves, and the city screen (2)
        // stays open.
        build(0);
        confirm(Strings.notEnoughMovesMessage);
        select(4);
        confirm(Strings.notEnoughMovesMessage);
        assertEquals(2, game.screen);
        // This mesto_prodej.php request for the city uses info field 1 divided by 15 as p; after
        // it and a refresh, build(0) must name money instead.
        assertTrue(ask("mesto_prodej.php?n=gita&i=" + city().id + "&p=" + (Integer.parseInt(info[1]) / 15) + "&c=z&t=n").startsWith("ok,"));
        select(7);
        key(FIRE);
        cityMenu(6);
        key(FIRE);
        refreshed();
        build(0);
        confirm(Strings.notEnoughMoneyMessage);
        select(7);
        key(FIRE);
        cityMenu(6);
        key(FIRE);
    }

    @Test
    public void l_demolishRemovesBuildingsAndTheLastCityReturnsToFounding() {
        // Key 1 on a building demolishes it. Removing the only wall clears cellLists[6] to null.
        quiet();
        cursorTo(2, 3);
        key(num(1));
        assertTrue(game.listVisible);
        confirm(Strings.buildingDemolishedMessage);
        assertEquals(0, game.world.getType(2, 3));
        assertNull(game.world.cellLists[6]);
        // Demolishing Brod leaves placement mode off, because one city remains.
        cursorTo(13, 5);
        key(num(1));
        confirm(Strings.buildingDemolishedMessage);
        assertFalse(game.world.placementMode);
        // Demolishing the last city clears cellLists[2] and puts the player back into placement
        // mode for a city.
        cursorTo(3, 3);
        key(num(1));
        confirm(Strings.buildingDemolishedMessage);
        assertNull(game.world.cellLists[2]);
        assertTrue(game.world.placementMode);
        assertEquals(2, game.world.placementKind);
    }
}
