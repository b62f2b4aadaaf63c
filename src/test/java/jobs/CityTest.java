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
        boot();
        assertEquals("ok", ask("login_register.php?n=gita&h=heslo&e=x"));
        assertEquals("ok", ask("mistnost_prechod.php?n=gita&m=1"));
        login("gita", "heslo");
        select(3);
        key(FIRE);
        keys(DOWN, DOWN);
        fill("3");
        keys(DOWN, DOWN, FIRE);
        select(0);
        key(FIRE);
        waitFor("the map", new Cond() { public boolean ok() { return game.screen == 1 && game.world != null && game.world.cells != null && !game.loading && !game.messageVisible; } });
        MapTest.w = game.world;
    }

    static Unit city() {
        return game.world.units[3][3];
    }

    /** FIRE on the city at (3,3), a key for its menu, then the entry. */
    static void cityMenu(int entry) {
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
        tap(FIRE);
        waitForMessage(message);
        waitFor("the message to go", new Cond() { public boolean ok() { return !game.messageVisible; } });
        settle(display());
    }

    /** Waits for a refresh to end: the refresh thread then sleeps for the refresh interval. */
    static void quiet() {
        waitFor("a refresh to start", new Cond() { public boolean ok() { return game.musicEnabled; } });
        waitFor("the refresh to end", new Cond() { public boolean ok() { return !game.musicEnabled; } });
    }

    static void refreshed() {
        final int n = count("refresh.php");
        waitFor("a refresh", new Cond() { public boolean ok() { return count("refresh.php") >= n + 2 && !game.requesting; } });
    }

    @Test
    public void a_foundACityOnFreeGrass() {
        assertTrue(game.world.tutorialMode);
        assertEquals(2, game.world.tutorialStep);
        assertFalse(game.world.isFlag(3, 3));
        cursorTo(8, 3);
        key(FIRE);
        assertFalse("not on the river", game.listVisible);
        cursorTo(3, 3);
        key(FIRE);
        assertTrue(game.listVisible);
        fill("kolin");
        key(DOWN);
        confirm(Strings.cityFoundedMessage);
        assertFalse(game.world.tutorialMode);
        assertEquals(2, game.world.getType(3, 3));
        assertEquals("kolin", city().getName());
        assertEquals(1000, city().weight);
        assertTrue(game.world.isFlag(6, 6));
        assertFalse(game.world.isFlag(7, 7));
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
        assertEquals(0xC8B478, pixel(screen(), 3, 3 + game.lineHeight));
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
        for (int b = 0; b < 4; b++) {
            select(b);
            confirm(Strings.buildingBuiltMessage);
        }
        assertEquals(2, city().speed);
        assertEquals(1, city().damage);
        assertEquals(1, city().luck);
        assertEquals(1, city().armor);
        String[] info = ask("info.php?n=gita").split(";");
        assertEquals(Integer.parseInt(info[1]), game.world.gold);
        assertEquals(Integer.parseInt(info[2]), game.world.food);
        select(7);
        key(FIRE);
        assertSame(Strings.actionMenuItems, game.listItems);
    }

    @Test
    public void d_taxesAndRationsForOneCityThenUnifiedForAll() {
        cityMenu(0);
        key(FIRE);
        assertTrue(game.items[2].selectable);
        keys(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN);
        confirm(Strings.taxesChangedMessage);
        assertEquals(5, city().tier);
        cityMenu(1);
        key(FIRE);
        keys(FIRE, DOWN, DOWN, DOWN, DOWN, DOWN);
        confirm(Strings.foodChangedMessage);
        assertEquals(1, city().slot);
        cityMenu(6);
        key(FIRE);

        id(ask("mesto.php?j=Brod&x=13&y=5&n=gita"));
        refreshed();
        assertEquals("Brod", game.world.units[13][5].getName());
        quiet();
        cursorTo(5, 5);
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
        assertEquals(2, city().tier);
        assertEquals(2, game.world.units[13][5].tier);
        assertEquals(4, city().slot);
        assertEquals(4, game.world.units[13][5].slot);
    }
}
