/*
 * Drives the emulated client through map moves and battles for the player hana, while the second
 * player ivan acts only through direct requests to the in-JVM server. enterTheGame places both
 * cities, hana's armies and ship, and ivan's objects and army. It then logs hana in and enters the
 * map, and keeps the map world in w for every test. The tests run in name order, and each one
 * depends on the board the earlier ones left. For example, alfa moves in a_ and is walked home in
 * d_, and epsilon at (10,5) fights in c_, e_ and f_. attack, chooseFormation and backToMap wrap
 * the key sequences, each ending with a wait for the next screen number (3, 4 or 1).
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

import unnamed.MapScreen;
import unnamed.Strings;

/** Jobs 25 to 27: move an army or ship, attack an object, army battle; ivan is a second client over HTTP. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * The current map world; reassigned after each re-entry into the map so that the assertions
     * read the world the game is showing.
     */
    static MapScreen w;

    /** An army of count soldiers from the player's city at (cx, cy), standing at (x, y). */
    static String army(String player, String name, int count, int cx, int cy, int x, int y) {
        // The id is taken from the armada.php reply. The army appears at the city (cx, cy) and is
        // then moved with pohyb.php t=1 to (x, y); setup fails unless that move answers "ok".
        String a = id(ask("armada.php?n=" + player + "&j=" + name + "&p=" + count + "&x=" + cx + "&y=" + cy));
        assertEquals("ok", ask("pohyb.php?n=" + player + "&i=" + a + "&t=1&x=" + x + "&y=" + y));
        return a;
    }

    /**
     * The placements pair up with the tests: each object and horda sits directly below the hana
     * army that attacks it with DOWN.
     */
    @BeforeClass
    public static void enterTheGame() {
        boot();
        inArena("hana", "ivan");
        // uprav.php with t=3 and b=4 is applied to each new city, using the id from the mesto.php
        // reply.
        ask("uprav.php?n=hana&t=3&b=4&i=" + id(ask("mesto.php?j=Hrad&x=3&y=3&n=hana")));
        ask("uprav.php?n=ivan&t=3&b=4&i=" + id(ask("mesto.php?j=Ivy&x=12&y=10&n=ivan")));
        army("hana", "alfa", 20, 3, 3, 7, 4);
        army("hana", "beta", 10, 3, 3, 14, 8);
        // The ship koga sits at (15,8), directly right of beta at (14,8), for the boarding in d_.
        id(ask("lod.php?n=hana&j=koga&x=15&y=8"));
        army("hana", "gama", 10, 3, 3, 6, 6);
        army("hana", "delta", 400, 3, 3, 4, 6);
        army("hana", "epsilon", 100, 3, 3, 10, 5);
        // The vez at (6,7) is below gama at (6,6), and the zed at (4,7) is below delta at (4,6);
        // both are attacked in b_.
        id(ask("object.php?j=vez&x=6&y=7&n=ivan&o=vez"));
        id(ask("object.php?j=9&x=4&y=7&n=ivan&o=zed"));
        // horda at (10,6) is directly below epsilon at (10,5), for the attack in c_.
        army("ivan", "horda", 50, 12, 10, 10, 6);
        login("hana", "heslo");
        // Past the login, FIRE followed by enterMap waits until the world is loaded and
        // synchronized and the refresh thread runs.
        key(FIRE);
        enterMap();
        w = game.world;
    }

    @Test
    public void a_moveAlongAllowedCellsAnimatedThenCancelled() {
        // These are snapshots, so that the assertions below check exact deltas: one request and
        // two moves spent.
        final int moves = w.moves, asked = count("pohyb.php");
        // (9,0) starts fogged; after alfa reaches (7,2) it must be uncovered.
        assertFalse(w.isFlag(9, 0));
        cursorTo(7, 4);
        key(FIRE);
        assertTrue(w.moving);
        // (8,4) is river, so the cursor refuses the step and cursorX stays 7.
        key(RIGHT);
        assertEquals("the river is not walked on", 7, w.cursorX);
        keys(UP, UP);
        // The path counts the starting cell. (7,4) → (7,3) → (7,2) gives 3 entries, and the move
        // spends 2 points, one per step.
        assertEquals(3, w.path.length);
        // tap, not key, so the test can poll pathIndex while the animation runs instead of
        // blocking in settle.
        tap(FIRE);
        // pathIndex becomes non-negative only while the animation steps along the path; d_ checks
        // that it stays -1 with animation off.
        waitFor("the animation", new Cond() { public boolean ok() { return w.pathIndex >= 0; } });
        waitFor("the move", new Cond() { public boolean ok() { return !w.moving; } });
        assertEquals(asked + 1, count("pohyb.php"));
        // units is indexed [x][y]. alfa now stands at (7,2) and its old cell is type 0.
        assertEquals("alfa", w.units[7][2].getName());
        assertEquals(0, w.getType(7, 4));
        assertEquals(moves - 2, w.moves);
        assertTrue("the fog lifts around the new cell", w.isFlag(9, 0));
        // alfa's entry in cellLists[0] must follow it, so its first element is now the new x, 7.
        assertEquals(7, w.cellLists[0][w.units[7][2].listIndex][0]);

        // A move is started and then cancelled with key 1; nothing is sent.
        keys(FIRE, LEFT, num(1));
        assertFalse(w.moving);
        // Starting and confirming a move with no step sends no pohyb.php request and clears path.
        keys(FIRE, FIRE);
        assertFalse(w.moving);
        assertNull(w.path);
        assertEquals(asked + 1, count("pohyb.php"));
    }

    @Test
    public void b_attackObjectsShowsTheResultAndTheRefreshTheOutcome() {
        // gama attacks the vez below it. One boj_veze.php request is made, gama loses, and the
        // enemy count shows 1000.
        attack(6, 6, DOWN);
        assertEquals(1, count("boj_veze.php"));
        assertFalse(w.playerWon);
        assertTrue(w.units[6][7] != null && w.enemyUnit.count == 1000);
        backToMap();
        // After the refresh, gama's cell is empty and the vez (type 3) is still standing.
        assertEquals(0, w.getType(6, 6));
        assertEquals(3, w.getType(6, 7));

        // delta, with 400 soldiers, attacks the zed below it and wins. The zed's cell empties and
        // delta stays on its own cell as type 1.
        attack(4, 6, DOWN);
        assertEquals(1, count("boj_zdi.php"));
        assertTrue(w.playerWon);
        backToMap();
        assertEquals(0, w.getType(4, 7));
        assertEquals(1, w.getType(4, 6));
    }

    @Test
    public void c_armyBattleAsTheAttacker() {
        // epsilon attacks horda; screen 3 is the formation screen. ivan then sends formation 1
        // with s=50, which the client must show as enemyFormation 1 and enemyMeter 50.
        attack(10, 5, DOWN);
        assertEquals(3, game.screen);
        assertEquals("ivan", w.enemyName);
        assertEquals("ok", ask("formace.php?n=ivan&f=1&x=10&y=6&s=50"));
        String result = chooseFormation(RIGHT, 1);
        assertEquals(2, w.ourFormation);
        assertEquals(1, w.enemyFormation);
        assertEquals(50, w.enemyMeter);
        assertEquals(50, w.enemyUnit.count);
        // hana's choice reaches the server: ivan's get.php reply now carries formation 2.
        assertTrue(ask("get.php?n=ivan&x=10&y=6").startsWith("ok,2,"));
        // Both sides must agree. The result built from the client's fields has to equal the reply
        // that ivan gets from boj.php.
        assertEquals(result, ask("boj.php?n=ivan&f=1&x=10&y=6"));
        backToMap();
        // horda's cell is empty after the refresh.
        assertEquals(0, w.getType(10, 6));
    }

    /** On the formation screen: the key, then FIRE held for half a second; returns what boj.php answered. */
    static String chooseFormation(int key, int slot) {
        // The key moves the selection to the given slot. In c_, slot 1 is reported as ourFormation
        // 2.
        key(key);
        assertEquals(slot, w.selectedSlot);
        // FIRE is held for 500 ms, not tapped, because the battle meter grows only while it is
        // down; the assertion below requires it to pass 20.
        display().keyPressed(FIRE);
        sleep(500);
        display().keyReleased(FIRE);
        waitFor("the result screen", new Cond() { public boolean ok() { return game.screen == 4; } });
        assertTrue("the meter grew while FIRE was held", game.battleMeter > 20);
        // The result has the shape "winner,activeCount,pendingCount". The winner is playerName if
        // playerWon is true, otherwise enemyName, which matches the format of boj.php.
        String[] r = {game.playerName, "" + w.activeCount, "" + w.pendingCount};
        if (!w.playerWon) r[0] = w.enemyName;
        return r[0] + "," + r[1] + "," + r[2];
    }

    @Test
    public void d_withoutAnimationIntoOwnCityOntoOwnShipAndSailing() {
        // In Settings, this key sequence turns the animation option off; select(0) and FIRE then
        // re-enter the map, which gives a new world read into w.
        leaveMap();
        select(3);
        key(FIRE);
        keys(DOWN, FIRE, DOWN, DOWN, DOWN, FIRE);
        assertFalse(game.animationOn);
        select(0);
        key(FIRE);
        enterMap();
        w = game.world;

        // alfa, left at (7,2) by a_, walks four cells left and one down onto hana's city at (3,3).
        // It ends up as the city's next unit rather than replacing the city.
        cursorTo(7, 2);
        keys(FIRE, LEFT, LEFT, LEFT, LEFT, DOWN);
        tap(FIRE);
        while (w.moving) assertEquals(-1, w.pathIndex);
        waitFor("the move", new Cond() { public boolean ok() { return !w.moving; } });
        assertEquals("alfa", w.units[3][3].next.getName());
        assertEquals(0, w.getType(7, 2));

        // beta boards koga to its right and becomes koga's next. The ship then sails one cell
        // right with beta aboard, which is one pohyb_l.php request, and (15,8) empties.
        cursorTo(14, 8);
        keys(FIRE, RIGHT, FIRE);
        waitFor("the move", new Cond() { public boolean ok() { return !w.moving; } });
        assertEquals("beta", w.units[15][8].next.getName());
        cursorTo(15, 8);
        keys(FIRE, RIGHT, FIRE);
        waitFor("the move", new Cond() { public boolean ok() { return !w.moving; } });
        assertEquals(1, count("pohyb_l.php"));
        assertEquals("koga", w.units[16][8].getName());
        assertEquals("beta", w.units[16][8].next.getName());
        assertEquals(0, w.getType(15, 8));
    }

    @Test
    public void e_armyBattleAsTheDefender() {
        // A 1-second refresh lets the client notice ivan's attack quickly; w is re-read because
        // the map was entered again.
        leaveMap();
        refreshEvery("1");
        w = game.world;
        // zeta is placed at (11,5) and then moved onto epsilon at (10,5); the server answers
        // "battle" instead of "ok".
        String zeta = army("ivan", "zeta", 30, 12, 10, 11, 5);
        assertEquals("battle", ask("pohyb.php?n=ivan&i=" + zeta + "&t=1&x=10&y=5"));
        assertEquals("ok", ask("formace.php?n=ivan&f=3&x=10&y=5&s=20"));
        // With hana as the defender, the formation screen is opened by the refresh rather than by
        // a key, showing epsilon against ivan.
        waitFor("the formation screen", new Cond() { public boolean ok() { return game.screen == 3; } });
        assertEquals("ivan", w.enemyName);
        assertEquals("epsilon", w.ourUnit.getName());
        String result = chooseFormation(LEFT, 3);
        assertEquals(3, w.enemyFormation);
        assertEquals(30, w.enemyUnit.count);
        assertEquals(result, ask("boj.php?n=ivan&f=3&x=10&y=5"));
        backToMap();
    }

    @Test
    public void f_anErrorWhileWaitingForTheEnemyFormationEndsThePolling() {
        // theta must appear on the map (type 1 at (11,5)) before epsilon can attack it with RIGHT.
        final String theta = army("ivan", "theta", 10, 12, 10, 11, 5);
        waitFor("the enemy army", new Cond() { public boolean ok() { return w.getType(11, 5) == 1; } });
        attack(10, 5, RIGHT);
        final int polls = count("get.php");
        // A 200 ms hold sends hana's formation, and the client then polls get.php for ivan's. The
        // wait confirms that at least one poll happened.
        display().keyPressed(FIRE);
        sleep(200);
        display().keyReleased(FIRE);
        waitFor("the polling", new Cond() { public boolean ok() { return count("get.php") > polls; } });
        // the enemy army falls attacking a city before its formation is sent
        assertEquals("battle", ask("pohyb.php?n=ivan&i=" + theta + "&t=1&x=3&y=3"));
        assertEquals("ok,prohral", ask("boj_mesto.php?n=ivan&x=3&y=3"));
        // After the server reports the attacker gone, the client shows an error. No further
        // get.php request in the next 2.5 seconds shows that the polling stopped.
        waitForMessage("error");
        int asked = count("get.php");
        sleep(2500);
        assertEquals(asked, count("get.php"));
    }

    /**
     * The cursor goes on the attacker, FIRE starts a move, one direction step leads onto the
     * target, and a tap confirms. Screen ≥ 3 accepts both the formation screen (3) for army
     * battles and the result screen (4) for objects.
     */
    static void attack(int x, int y, int direction) {
        cursorTo(x, y);
        keys(FIRE, direction);
        tap(FIRE);
        waitFor("the battle screen", new Cond() { public boolean ok() { return game.screen >= 3; } });
    }

    /** A key on the result screen: the map again, refreshed at once or by the refresh thread. */
    static void backToMap() {
        // All four conditions are needed: being on screen 1 alone could still mean a refresh or
        // request is running, or a message covers the map.
        key(FIRE);
        waitFor("the refreshed map", new Cond() { public boolean ok() {
            return game.screen == 1 && !game.refreshing && !game.requesting && !game.messageVisible; } });
    }
}
