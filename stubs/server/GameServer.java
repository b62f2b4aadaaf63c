// Stand-in for the game server, which this machine lacks and which is not rebuilt. It keeps plain
// in-memory state (players, rooms, each room's objects, chat, battles) and answers the requests the
// client makes, as shared/PROTOCOL.md describes. The client's fixed address is reached through the
// JVM's http.proxyHost/http.proxyPort settings pointed at this server.
// Run on its own: java -cp target/classes server.GameServer PORT
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer implements HttpHandler {
    public static final String VERSION = "1.0.0";
    public static final String STORE = "calvetor1";
    public static final int SIZE = 20;

    static final int ARMY = 1, CITY = 3, HARBOR = 5, TOWER = 6, SHIP = 7, WALL = 8;

    static class Player {
        String name, password, email;
        Room room;
        int gold = 100000, moves = 100;
        int[] prices = {10, 5, 15, 8};
        List<String> chat = new ArrayList<String>();
        /** the "battle;attacker;x;y" line the next refresh delivers, once */
        String battle;
        /** the unit whose last move ran into another player's object, for boj_*.php */
        Obj attacker;
    }

    static class Room {
        int id, capacity;
        String name;
        List<Player> players = new ArrayList<Player>();
        List<Obj> objects = new ArrayList<Obj>();
        List<Battle> battles = new ArrayList<Battle>();
    }

    static class Obj {
        int id, kind, x, y, count, fatigue, wallType;
        String name, owner;
        Obj holder;
        // a city: population, satisfaction, tax, ration, foodStock, iron, farms, barracks, mines, shops
        int[] city;
    }

    static class Battle {
        Obj army, target;
        Player attacker, defender;
        int[] form = new int[2], meter = new int[2];
        boolean[] sent = new boolean[2], told = new boolean[2];
        String result;
    }

    /** The pages asked, in order, as a server log would list them. */
    public final List<String> asked = new ArrayList<String>();
    private final HttpServer http;
    private final Map<String, Player> players = new HashMap<String, Player>();
    private final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
    private final byte[] level = makeLevel();
    private int nextId = 1;

    public GameServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        newRoom("Arena", 8);
    }

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.start();
        System.out.println("game server stand-in on 127.0.0.1:" + s.port());
    }

    /** The level: width, height, then terrain id + 1 per cell, x outer, y inner. */
    static byte[] makeLevel() {
        byte[] b = new byte[2 + SIZE * SIZE];
        b[0] = SIZE;
        b[1] = SIZE;
        for (int x = 0; x < SIZE; x++)
            for (int y = 0; y < SIZE; y++)
                b[2 + x * SIZE + y] = (byte) (terrain(x, y) + 1);
        return b;
    }

    /** Grass, a river down x = 8 with a bridge at y = 10, a forest, a castle, and the sea from x = 15. */
    static int terrain(int x, int y) {
        if (x >= 15) return 19;
        if (x == 8) return y == 10 ? 13 : 10;
        if (x >= 2 && x <= 4 && y >= 14 && y <= 17) return 1;
        if (x == 12 && y == 3) return 18;
        return 0;
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        synchronized (asked) {
            asked.add(page);
        }
        byte[] body;
        int status = 200;
        if (page.equals(STORE + ".bos")) {
            body = level;
        } else {
            String reply;
            synchronized (this) {
                reply = answer(page, q);
            }
            if (reply == null) {
                status = 404;
                reply = "not found";
            }
            body = reply.getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return q;
    }

    static int num(Map<String, String> q, String k) {
        try {
            return Integer.parseInt(q.get(k));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static final List<String> PAGES = Arrays.asList("login.php", "login_register.php", "games.php", "mistnost.php",
        "mistnost_prechod.php", "mistnost_nova.php", "info.php", "synchronizace.php", "refresh.php", "chat.php", "mesto.php",
        "object.php", "object_delete.php", "uprav.php", "uprav_all.php", "mesto_prodej.php", "armada.php", "lod.php",
        "pohyb.php", "pohyb_l.php", "boj_mesto.php", "boj_veze.php", "boj_pristavy.php", "boj_lode.php", "boj_zdi.php",
        "formace.php", "get.php", "boj.php");

    /** The reply to a page, or null for a page the server does not have. */
    String answer(String page, Map<String, String> q) {
        if (!PAGES.contains(page)) return null;
        String n = q.get("n");
        if (page.equals("login_register.php")) return register(n, q.get("h"), q.get("e"));
        if (page.equals("games.php")) return games();
        Player p = n == null ? null : players.get(n);
        if (page.equals("login.php"))
            return p != null && p.password.equals(q.get("h")) ? "ok" : "error: unknown name or password";
        if (p == null) return "error: no such player";
        if (page.equals("mistnost.php")) return p.room != null ? "ok" : "none";
        if (page.equals("mistnost_prechod.php")) return join(p, num(q, "m"));
        if (page.equals("mistnost_nova.php")) return newRoom(q.get("nazev"), 2);
        if (p.room == null) return "error: not in a game";
        int x = num(q, "x"), y = num(q, "y");
        if (page.equals("info.php")) return info(p);
        if (page.equals("synchronizace.php")) return records(p, false);
        if (page.equals("refresh.php")) return refresh(p);
        if (page.equals("chat.php")) return chat(p, q.get("k"), q.get("t"));
        if (page.equals("mesto.php")) return foundCity(p, q.get("j"), x, y);
        if (page.equals("object.php")) return build(p, q.get("o"), q.get("j"), x, y);
        if (page.equals("object_delete.php")) return demolish(p, x, y);
        if (page.equals("uprav.php")) return adjust(p, num(q, "t"), num(q, "v"), num(q, "b"), num(q, "i"));
        if (page.equals("uprav_all.php")) return adjustAll(p, num(q, "t"), num(q, "v"));
        if (page.equals("mesto_prodej.php")) return trade(p, num(q, "i"), num(q, "p"), q.get("c"), q.get("t"));
        if (page.equals("armada.php")) return createArmy(p, q.get("j"), num(q, "p"), x, y);
        if (page.equals("lod.php")) return buildShip(p, q.get("j"), x, y);
        if (page.equals("pohyb.php") || page.equals("pohyb_l.php")) return move(p, num(q, "i"), num(q, "t"), x, y);
        if (page.equals("formace.php")) return formation(p, num(q, "f"), num(q, "s"));
        if (page.equals("get.php")) return enemyFormation(p);
        if (page.equals("boj.php")) return fight(p);
        return attackObject(p, x, y);
    }

    // ---- menus

    String register(String n, String h, String e) {
        if (n == null || n.length() == 0 || h == null || h.length() == 0) return "error: name and password needed";
        if (players.containsKey(n)) return "errorprezdivka";
        Player p = new Player();
        p.name = n;
        p.password = h;
        p.email = e;
        players.put(n, p);
        return "ok";
    }

    String newRoom(String name, int capacity) {
        if (name == null || name.length() == 0) return "error: no name";
        Room r = new Room();
        r.id = rooms.size() + 1;
        r.name = name;
        r.capacity = capacity;
        rooms.put(r.id, r);
        return "ok";
    }

    String games() {
        StringBuilder sb = new StringBuilder();
        for (Room r : rooms.values()) sb.append(sb.length() > 0 ? ";" : "").append(r.id).append('.').append(r.name);
        return sb.toString();
    }

    String join(Player p, int id) {
        Room r = rooms.get(id);
        if (r == null) return "error: no such room";
        if (!r.players.contains(p)) {
            if (r.players.size() >= r.capacity) return "full";
            if (p.room != null) p.room.players.remove(p);
            r.players.add(p);
        }
        p.room = r;
        return "ok";
    }

    // ---- entering a game, refresh

    String info(Player p) {
        String flag = objectsOf(p, CITY).isEmpty() ? "n" : "o";
        return flag + ";" + p.gold + ";" + p.moves + ";" + p.prices[0] + ";" + p.prices[1] + ";" + p.prices[2] + ";"
            + p.prices[3] + ";" + VERSION + ";" + STORE + ";" + level.length;
    }

    String records(Player p, boolean stats) {
        List<String> out = new ArrayList<String>();
        for (int armies = 0; armies < 2; armies++)
            for (Obj o : p.room.objects)
                if ((o.kind == ARMY) == (armies == 1)) out.add(record(p, o));
        for (String c : p.chat) out.add("50," + c);
        p.chat.clear();
        if (stats) out.add("51," + p.gold + "," + p.moves + "," + p.prices[0] + "," + p.prices[1] + "," + p.prices[2] + "," + p.prices[3]);
        return String.join(";", out);
    }

    String record(Player p, Obj o) {
        boolean own = o.owner.equals(p.name);
        int code = o.kind == ARMY ? (own ? 1 : 2) : o.kind == CITY ? (own ? 3 : 4) : o.kind;
        String r = code + "," + o.id + "," + o.name + "," + o.owner + "," + o.x + "," + o.y + ",";
        if (code == 1) return r + o.count + "," + o.fatigue;
        if (code == 3) {
            StringBuilder sb = new StringBuilder(r);
            for (int i = 0; i < o.city.length; i++) sb.append(i > 0 ? "," : "").append(o.city[i]);
            return sb.toString();
        }
        if (code == 4) return r + o.city[0];
        if (code == WALL) return r + o.count + "," + o.wallType;
        return r + o.count;
    }

    String refresh(Player p) {
        if (p.battle != null) {
            String b = p.battle;
            p.battle = null;
            return b;
        }
        return records(p, true);
    }

    String chat(Player p, String to, String text) {
        Player r = to == null ? null : players.get(to);
        if (r == null) return "error: no such player";
        r.chat.add(p.name + "," + text);
        return "ok";
    }

    // ---- objects

    Obj at(Room r, int x, int y) {
        Obj found = null;
        for (Obj o : r.objects)
            if (o.x == x && o.y == y && o.holder == null) found = o;
        return found;
    }

    Obj byId(Room r, int id) {
        for (Obj o : r.objects)
            if (o.id == id) return o;
        return null;
    }

    List<Obj> objectsOf(Player p, int kind) {
        List<Obj> l = new ArrayList<Obj>();
        for (Obj o : p.room.objects)
            if (o.kind == kind && o.owner.equals(p.name)) l.add(o);
        return l;
    }

    Obj add(Player p, int kind, String name, int x, int y, int count) {
        Obj o = new Obj();
        o.id = nextId++;
        o.kind = kind;
        o.name = name;
        o.owner = p.name;
        o.x = x;
        o.y = y;
        o.count = count;
        p.room.objects.add(o);
        return o;
    }

    void remove(Room r, Obj o) {
        r.objects.remove(o);
        for (Iterator<Obj> it = r.objects.iterator(); it.hasNext();)
            if (it.next().holder == o) it.remove();
    }

    static boolean onMap(int x, int y) {
        return x >= 0 && y >= 0 && x < SIZE && y < SIZE;
    }

    /** Takes the cost when the player has it; else the error reply. */
    static String pay(Player p, int gold, int moves) {
        if (p.gold < gold) return "errorpenize";
        if (p.moves < moves) return "errortahy";
        p.gold -= gold;
        p.moves -= moves;
        return null;
    }

    String foundCity(Player p, String name, int x, int y) {
        if (!onMap(x, y) || at(p.room, x, y) != null || terrain(x, y) != 0) return "error: no room for a city";
        Obj c = add(p, CITY, name, x, y, 0);
        c.city = new int[] {1000, 70, 3, 3, 1750, 0, 1, 0, 0, 0};
        return "ok," + c.id;
    }

    String build(Player p, String kind, String name, int x, int y) {
        if (!onMap(x, y) || at(p.room, x, y) != null) return "error: the cell is taken";
        int t = terrain(x, y);
        String err;
        Obj o;
        if ("zed".equals(kind)) {
            if (t != 0) return "error: walls go on grass";
            if ((err = pay(p, 1000, 2)) != null) return err;
            o = add(p, WALL, "", x, y, 300);
            o.wallType = Integer.parseInt(name);
        } else if ("vez".equals(kind)) {
            if (t != 0) return "error: towers go on grass";
            if ((err = pay(p, 3000, 4)) != null) return err;
            o = add(p, TOWER, name, x, y, 1000);
        } else if ("pri".equals(kind)) {
            if (t < 19 || t > 26) return "error: harbors go on water";
            if ((err = pay(p, 2000, 3)) != null) return err;
            o = add(p, HARBOR, name, x, y, 1000);
        } else {
            return "error: unknown object";
        }
        return "ok," + o.id;
    }

    String demolish(Player p, int x, int y) {
        Obj o = at(p.room, x, y);
        if (o == null || !o.owner.equals(p.name) || o.kind == ARMY || o.kind == SHIP) return "error: nothing to demolish";
        remove(p.room, o);
        return "ok";
    }

    Obj ownCity(Player p, int id) {
        Obj c = byId(p.room, id);
        return c != null && c.kind == CITY && c.owner.equals(p.name) ? c : null;
    }

    String adjust(Player p, int t, int v, int b, int id) {
        Obj c = ownCity(p, id);
        if (c == null) return "error: no such city";
        if (t == 3) {
            if (b < 1 || b > 4) return "error: no such building";
            String err = pay(p, 1000, 1);
            if (err != null) return err;
            // farms, mines, shops, barracks
            c.city[new int[] {6, 8, 9, 7}[b - 1]]++;
            return "okbud;" + p.moves + ";" + p.gold;
        }
        return setLevel(c, t, v);
    }

    static String setLevel(Obj c, int t, int v) {
        if (v < 1 || v > 5 || t < 1 || t > 2) return "error: bad level";
        c.city[t + 1] = v;
        return t == 1 ? "okdane" : "okjidlo";
    }

    String adjustAll(Player p, int t, int v) {
        String reply = "error: no city";
        for (Obj c : objectsOf(p, CITY)) reply = setLevel(c, t, v);
        return reply;
    }

    String trade(Player p, int id, int qty, String what, String way) {
        Obj c = ownCity(p, id);
        if (c == null || qty < 1) return "error: bad trade";
        boolean iron = "z".equals(what), sell = "p".equals(way);
        int stock = iron ? 5 : 4;
        if (sell) {
            if (c.city[stock] < qty) return iron ? "errorzelezo" : "errorjidlo";
            c.city[stock] -= qty;
            p.gold += qty * p.prices[iron ? 0 : 1];
        } else {
            int price = qty * p.prices[iron ? 2 : 3];
            if (p.gold < price) return "errorpenize";
            p.gold -= price;
            c.city[stock] += qty;
        }
        return "ok," + c.city[4] + "," + c.city[5] + "," + p.gold;
    }

    String createArmy(Player p, String name, int count, int x, int y) {
        Obj c = at(p.room, x, y);
        if (c == null || c.kind != CITY || !c.owner.equals(p.name) || c.city[7] < 1 || count < 1) return "error: no barracks here";
        for (Obj o : p.room.objects)
            if (o.holder == c) return "error: the city holds an army";
        String err = pay(p, 50 * count, 5);
        if (err != null) return err;
        Obj a = add(p, ARMY, name, x, y, count);
        a.holder = c;
        return "ok," + a.id;
    }

    String buildShip(Player p, String name, int x, int y) {
        if (!onMap(x, y) || terrain(x, y) < 19 || at(p.room, x, y) != null) return "error: ships go on free water";
        String err = pay(p, 2500, 5);
        if (err != null) return err;
        return "ok," + add(p, SHIP, name, x, y, 1000).id;
    }

    // ---- movement and battles

    String move(Player p, int id, int steps, int x, int y) {
        Obj u = byId(p.room, id);
        if (u == null || !u.owner.equals(p.name) || (u.kind != ARMY && u.kind != SHIP)) return "error: no such unit";
        if (!onMap(x, y) || steps < 1) return "error: bad move";
        if (p.moves < steps) return "errortahy";
        Obj there = at(p.room, x, y);
        if (there != null && !there.owner.equals(p.name)) {
            p.attacker = u;
            if (there.kind == ARMY) {
                Player d = players.get(there.owner);
                Battle b = new Battle();
                b.army = u;
                b.target = there;
                b.attacker = p;
                b.defender = d;
                p.room.battles.add(b);
                d.battle = "battle;" + p.name + ";" + x + ";" + y;
            }
            return "battle";
        }
        // an army may only go into its own city or ship; a ship only onto free water
        if (there != null && (u.kind == SHIP || !(there.kind == CITY || there.kind == SHIP))) return "error: the cell is taken";
        p.moves -= steps;
        u.fatigue += steps;
        u.holder = there;
        for (Obj o : p.room.objects)
            if (o.holder == u) {
                o.x = x;
                o.y = y;
            }
        u.x = x;
        u.y = y;
        return "ok";
    }

    String attackObject(Player p, int x, int y) {
        Obj t = at(p.room, x, y);
        Obj a = p.attacker;
        if (t == null || a == null || t.owner.equals(p.name)) return "error: nothing to attack";
        p.attacker = null;
        int defence = t.kind == CITY ? t.city[0] / 2 : t.count;
        for (Obj o : p.room.objects)
            if (o.holder == t) defence += o.count;
        if (a.count > defence) {
            remove(p.room, t);
            return "ok,vyhral";
        }
        remove(p.room, a);
        return "ok,prohral";
    }

    Battle battleOf(Player p) {
        for (Battle b : p.room.battles)
            if (b.attacker == p || b.defender == p) return b;
        return null;
    }

    String formation(Player p, int f, int meter) {
        Battle b = battleOf(p);
        if (b == null || f < 1 || f > 4) return "error: no battle";
        int side = b.attacker == p ? 0 : 1;
        b.form[side] = f;
        b.meter[side] = meter;
        b.sent[side] = true;
        return "ok";
    }

    String enemyFormation(Player p) {
        Battle b = battleOf(p);
        // "error" (as the client reads it) when there is no battle, or one side's army went before it was fought
        if (b == null || b.result == null && !(p.room.objects.contains(b.army) && p.room.objects.contains(b.target))) return "error";
        int other = b.attacker == p ? 1 : 0;
        if (!b.sent[other]) return "notyet";
        Obj army = other == 0 ? b.army : b.target;
        return "ok," + b.form[other] + "," + army.count + "," + army.fatigue + "," + b.meter[other];
    }

    /** Strength is count times meter, half again for the formation that beats the other's (1>2>3>4>1). */
    String fight(Player p) {
        Battle b = battleOf(p);
        if (b == null || !b.sent[0] || !b.sent[1]) return "error: no battle";
        if (b.result == null) {
            long s0 = (long) b.army.count * (100 + b.meter[0]), s1 = (long) b.target.count * (100 + b.meter[1]);
            if (b.form[0] % 4 + 1 == b.form[1]) s0 = s0 * 3 / 2;
            if (b.form[1] % 4 + 1 == b.form[0]) s1 = s1 * 3 / 2;
            boolean attackerWins = s0 > s1;
            Obj win = attackerWins ? b.army : b.target, lose = attackerWins ? b.target : b.army;
            win.count = Math.max(1, win.count - lose.count / 2);
            lose.count = 0;
            remove(p.room, lose);
            b.result = (attackerWins ? b.attacker.name : b.defender.name) + "," + b.army.count + "," + b.target.count;
        }
        b.told[b.attacker == p ? 0 : 1] = true;
        if (b.told[0] && b.told[1]) p.room.battles.remove(b);
        return b.result;
    }
}
