/*
 * Tests the game's internal rules by reflection against one running game that the whole class
 * shares. Each test reads the live arrays through `get`, so its writes reach the game directly. It
 * deep-copies whatever it will overwrite, and in `finally` it copies the values back into the same
 * arrays before play resumes. `copy`, `copyInto` and `fill` walk int and byte arrays of any depth
 * through `java.lang.reflect.Array`. `Lines` is a `Graphics` that records what the help screen
 * draws. Every test starts from state 21 and must end there, because the next test asserts it.
 */
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on (collision, overlap, damage, enemy shots and followers, potions, save,
 * map, texts, help pages), called by reflection in one running game. Tests that call rules directly pause the game first
 * (RSK, state 26), so that its thread changes nothing meanwhile, and put back what they change.
 */
public class RulesTest extends Phone
{
    /**
     * Runs once for the class: every test uses this single game, so a test that leaves it outside
     * state 21 makes the following tests fail on their first assertion.
     */
    @BeforeClass
    public static void startGame() throws Exception
    {
        quietStart();
    }

    /** isPassable/checkTileCollision: floor and wall cells, the edges, the stage exits, chests. */
    @Test
    public void passableCellsEdgesExitsAndChests() throws Exception
    {
        // The probes below read `eventCodes`, the scroll and the enemy slot while the game thread
        // is held in state 26.
        pause();
        // `ev` is the game's own array, not a copy: clearing `ev[7..9]` before a probe makes the
        // values the probe writes visible.
        byte[] ev = events();
        byte[] savedEvents = ev.clone();
        // `scrollOffset[1]` decides which grid a probe falls in: at 0 the view is `altTiles`, and
        // one full screen later it is `tiles`.
        int[] scroll = (int[]) get("scrollOffset");
        int scrolled = scroll[1];
        byte[][] tiles = (byte[][]) get("tiles");
        byte[][] view = (byte[][]) get("altTiles");
        // A deep copy is needed because the whole `tiles` grid is later overwritten with floor.
        byte[][] savedTiles = (byte[][]) copy(tiles);
        byte[] flags = (byte[]) get("unlockFlags");
        byte flag0 = flags[0];
        // Slot 9 is the enemy index that `passable` hands to `isPassable`, and the test changes
        // its fields 6, 3 and 4.
        int[] slot = enemies()[9].clone();
        try
        {
            // Up layout, scroll 0: the view is altTiles (layer 0), floor in columns 3..7.
            assertEquals(3, ev[2]);
            // Known cells of layer 0: floor 21 at row 8 column 5, wall 1 at column 2, and 48 at
            // row 5 column 7.
            assertEquals(21, view[8][5]);
            assertEquals(1, view[8][2]);
            assertEquals(48, view[5][7]);
            // With `unlockFlags[0]` at 0, the probe of the 48 cell below records event 2, text 57
            // and sets `ev[9]` to 1.
            flags[0] = 0;
            // Each cell is probed at its centre, 16 * c + 8: column 2, row 8 gives (40, 136).
            for (int r = 0; r < 11; r++)
                for (int c = 0; c < 11; c++)
                    assertEquals("view cell " + r + "," + c, walkable(view[r][c]),
                            passable(16 * c + 8, 16 * r + 8, true));
            ev[7] = 0;
            ev[8] = 0;
            ev[9] = 0;
            // 7 * 16 + 8 = 120 and 5 * 16 + 8 = 88 hit row 5, column 7: the cell is blocked, yet
            // the probe still records its event.
            assertEquals(false, passable(7 * 16 + 8, 5 * 16 + 8, true));
            assertEquals(2, ev[7]);
            assertEquals(57, ev[8]);
            assertEquals(1, ev[9]);
            // With the flag at -1, the probe at (52, 100), column 3 row 6, records text 63 and
            // leaves `ev[9]` at 0.
            flags[0] = -1;
            ev[7] = 0;
            ev[9] = 0;
            assertEquals(false, passable(3 * 16 + 4, 6 * 16 + 4, true));
            assertEquals(2, ev[7]);
            assertEquals(63, ev[8]);
            assertEquals(0, ev[9]);
            ev[7] = 0;
            enemies()[9][6] = 0;
            // The same chest cell probed for an enemy (player false) is blocked but records no
            // event.
            assertEquals(false, passable(7 * 16 + 8, 5 * 16 + 8, false));
            assertEquals(0, ev[7]);

            // Scrolled a full screen: every probe falls in tiles (layer 1).
            scroll[1] = 176;
            for (int r = 0; r < 11; r++)
                for (int c = 0; c < 11; c++)
                    assertEquals("tiles cell " + r + "," + c, walkable(tiles[r][c]),
                            passable(16 * c + 8, 16 * r + 8, true));
            // A 48 placed in `tiles` records event 1 with text 24, unlike the event 2 of the view
            // layer.
            tiles[2][4] = 48;
            assertEquals(false, passable(4 * 16 + 8, 2 * 16 + 8, true));
            assertEquals(1, ev[7]);
            assertEquals(24, ev[8]);

            // All floor: the edges alone block; the cells next to them are open.
            for (byte[] row : tiles)
                Arrays.fill(row, (byte) 21);
            // With every cell floor, only the coordinates 0 and 176 block: the open range on each
            // axis is 1..175.
            assertEquals(true, passable(1, 88, true));
            assertEquals(true, passable(175, 88, true));
            assertEquals(true, passable(88, 1, true));
            assertEquals(true, passable(88, 175, true));
            assertEquals(true, passable(88, 88, false));
            assertEquals(false, passable(0, 88, true));
            assertEquals(false, passable(176, 88, true));
            assertEquals(false, passable(88, 0, true));
            assertEquals(false, passable(88, 176, true));
            // A probe on the top edge at x 1 is blocked for an enemy as well.
            assertEquals(false, passable(1, 0, false));
            // Every cell value: only 21..30, 45 and 46 are floor, for the player and for enemies.
            for (int v = -1; v <= 60; v++)
            {
                tiles[5][5] = (byte) v;
                assertEquals("value " + v, walkable(v), passable(88, 88, true));
                assertEquals("value " + v, walkable(v), passable(88, 88, false));
            }
            tiles[5][5] = 21;

            // The right exit: only x >= 176 with tiles layer 10, and only for the player.
            ev[3] = 10;
            assertEquals(true, passable(176, 88, true));
            assertEquals(false, passable(176, 88, false));
            assertEquals(false, passable(0, 88, true));
            ev[3] = 1;
            // The top exit: y <= 0 with altTiles layer 20, 30, 32, or 40 without an active type 7.
            for (int layer : new int[] { 20, 30, 32, 40 })
            {
                // `ev[4]` is the layer id of `altTiles`. For these four layers the top edge opens
                // for the player, but not for enemies, and the bottom edge stays closed.
                ev[4] = (byte) layer;
                assertEquals("top of " + layer, true, passable(88, 0, true));
                assertEquals(false, passable(88, 0, false));
                assertEquals(false, passable(88, 176, true));
            }
            // The loop ended on layer 40. An active type 7 in slot 9 closes its top exit, but
            // layer 20 still opens and layer 19 never does.
            enemies()[9][3] = 7;
            enemies()[9][4] = 1;
            assertEquals(false, passable(88, 0, true));
            ev[4] = 20;
            assertEquals(true, passable(88, 0, true));
            ev[4] = 19;
            assertEquals(false, passable(88, 0, true));
        }
        finally
        {
            // Everything is restored before `resume()`, so the game thread never plays on the
            // altered grid or events.
            scroll[1] = scrolled;
            copyInto(savedTiles, tiles);
            System.arraycopy(savedEvents, 0, ev, 0, ev.length);
            flags[0] = flag0;
            System.arraycopy(slot, 0, enemies()[9], 0, slot.length);
            resume();
        }
    }

    /** rectsOverlap: overlapping boxes, boxes whose edges touch (an overlap) and boxes apart. */
    @Test
    public void rectsOverlapCountsTouchingEdges() throws Exception
    {
        // Boxes are (x, y, w, h) pairs, and each case is also checked with the two boxes swapped.
        assertEquals(true, overlap(0, 0, 10, 10, 5, 5, 10, 10));
        assertEquals(true, overlap(5, 5, 10, 10, 0, 0, 10, 10));
        assertEquals(true, overlap(0, 0, 10, 10, 2, 2, 3, 3));
        assertEquals(true, overlap(2, 2, 3, 3, 0, 0, 10, 10));
        // Edges that meet count as overlap: 0..4 and 4..8 share x 4.
        assertEquals(true, overlap(0, 0, 4, 4, 4, 0, 4, 4));
        assertEquals(true, overlap(4, 0, 4, 4, 0, 0, 4, 4));
        assertEquals(true, overlap(0, 0, 4, 4, 0, 4, 4, 4));
        assertEquals(true, overlap(0, 4, 4, 4, 0, 0, 4, 4));
        assertEquals(true, overlap(0, 0, 4, 4, 4, 4, 4, 4));
        // A gap of one pixel, 0..4 against 5..9, is no overlap.
        assertEquals(false, overlap(0, 0, 4, 4, 5, 0, 4, 4));
        assertEquals(false, overlap(5, 0, 4, 4, 0, 0, 4, 4));
        assertEquals(false, overlap(0, 0, 4, 4, 0, 5, 4, 4));
        assertEquals(false, overlap(0, 5, 4, 4, 0, 0, 4, 4));
        // Overlapping in x while apart in y is no overlap.
        assertEquals(false, overlap(0, 0, 4, 4, 2, 9, 4, 4));
    }

    /**
     * applyDamage(int): the table damageTable[kind][level][column]*10, the column by type and
     * variant; types 2/3 only the dragon's 50 and 80; bosses beaten at 300, HP never below 0.
     */
    @Test
    public void applyDamageByWeaponAndEnemyColumn() throws Exception
    {
        pause();
        byte[][][] table = (byte[][][]) get("damageTable");
        byte[][][] savedTable = (byte[][][]) copy(table);
        byte[] weapon = (byte[]) get("weaponKind");
        byte savedWeapon = weapon[0];
        int[] p = pos();
        // The weapon level of kind k is read from `playerState[12 + k]`, and the test overwrites
        // those entries.
        int[] savedPos = p.clone();
        // `dragonState[4]` and `[9]` decide the blade and missile hits on types 2 and 3 below.
        int[] actor = (int[]) get("dragonState");
        int[] savedActor = actor.clone();
        int[] e = enemies()[9];
        int[] slot = e.clone();
        // type, variant -> column
        int[][] cases = { { 0, 0, 0 }, { 0, 1, 1 }, { 0, 2, 2 }, { 1, 1, 3 }, { 1, 2, 4 }, { 4, 0, 5 }, { 5, 0, 6 },
                { 6, 0, 7 }, { 7, 0, 8 }, { 8, 0, 9 } };
        try
        {
            // Distinct values, so that a wrong kind, level or column shows.
            for (int k = 0; k < 3; k++)
                for (int l = 0; l < 4; l++)
                    for (int c = 0; c < 10; c++)
                        table[k][l][c] = (byte) (1 + 40 * k + 10 * l + c);
            p[7] = 0;
            for (int k = 0; k < 3; k++)
            {
                weapon[0] = (byte) k;
                for (int l = 0; l < 4; l++)
                {
                    p[12 + k] = l;
                    for (int[] t : cases)
                    {
                        e[3] = t[0];
                        e[2] = t[1];
                        e[4] = 1;
                        // 3000 HP is more than any hit here (at most 1200), so the enemy stays
                        // alive at `e[4]` 1.
                        e[14] = 3000;
                        call("applyDamage", 9);
                        String what = "kind " + k + " level " + l + " type " + t[0] + " variant " + t[1];
                        // Kind 1, level 2, type 1 variant 2 uses column 4: 1 + 40 + 20 + 4 = 65,
                        // so 3000 becomes 2350.
                        assertEquals(what, 3000 - (1 + 40 * k + 10 * l + t[2]) * 10, e[14]);
                        // The hit mark `e[15]` records kind and level as 4k + l: kind 1 level 2
                        // gives 6.
                        assertEquals(what, 4 * k + l, e[15]);
                        assertEquals(1, e[4]);
                    }
                }
            }
            // Types 2 and 3: the dragon's blade (dragonState[4]==1) 50 and missile ([9]==2) 80 once.
            for (int type = 2; type <= 3; type++)
            {
                // Types 2 and 3 ignore the table: with neither dragon flag set, a hit changes
                // nothing.
                e[3] = type;
                e[14] = 1000;
                actor[4] = 0;
                actor[9] = 0;
                call("applyDamage", 9);
                assertEquals(1000, e[14]);
                actor[4] = 1;
                call("applyDamage", 9);
                assertEquals(950, e[14]);
                actor[4] = 0;
                actor[9] = 2;
                call("applyDamage", 9);
                // 950 - 80 = 870, and `dragonState[9]` is reset to 0, so the missile hits once.
                assertEquals(870, e[14]);
                assertEquals(0, actor[9]);
            }
            // A boss at 300 or less is beaten ([4] = 2); health stops at 0.
            weapon[0] = 1;
            p[13] = 2;
            e[3] = 7;
            e[4] = 1;
            // Type 7 uses column 8: starting one hit above 300 lands exactly on 300, which beats
            // the boss (`e[4]` 2).
            e[14] = 300 + 10 * table[1][2][8];
            call("applyDamage", 9);
            assertEquals(300, e[14]);
            assertEquals(2, e[4]);
            e[3] = 0;
            e[2] = 0;
            // 5 HP against a hit of at least 10 would go negative; the result stops at 0.
            e[14] = 5;
            call("applyDamage", 9);
            assertEquals(0, e[14]);
        }
        finally
        {
            copyInto(savedTable, table);
            weapon[0] = savedWeapon;
            System.arraycopy(savedPos, 0, p, 0, p.length);
            System.arraycopy(savedActor, 0, actor, 0, actor.length);
            System.arraycopy(slot, 0, enemies()[9], 0, slot.length);
            resume();
        }
    }

    /** spawnEnemyShot: a kind 1 enemy's shots to the left leave at half its height, as those to the right. */
    @Test
    public void kindOneShotsLeaveAtMidHeightBothWays() throws Exception
    {
        pause();
        int[][] items = (int[][]) get("enemyShots");
        int[][] savedItems = (int[][]) copy(items);
        int[] e = enemies()[9];
        int[] slot = e.clone();
        try
        {
            // Marking every shot slot free (`item[3]` 0) makes the two shots take slots 0 and 1.
            for (int[] item : items)
                item[3] = 0;
            e[0] = 100;
            e[1] = 100;
            e[2] = 0;
            e[3] = 1;
            // The two calls differ only in their second argument, and both shots must start at the
            // same height.
            call("fireEnemyShots", 9, 1, 1);
            call("fireEnemyShots", 9, 4, 1);
            // The shot leaves half the type-1 sprite height above the enemy's y: a height of 32
            // would give 84.
            int mid = 100 - ((byte[][]) get("spriteSizes"))[1][1] / 2;
            assertEquals(mid, items[0][1]);
            assertEquals(mid, items[1][1]);
        }
        finally
        {
            copyInto(savedItems, items);
            System.arraycopy(slot, 0, e, 0, slot.length);
            resume();
        }
    }

    /** drawEnemies: the last boss frees a fallen type 4 follower with full health (enemyHealth[4] * 50). */
    @Test
    public void lastBossFreesAFallenFollowerWhole() throws Exception
    {
        pause();
        int[][] en = enemies();
        int[][] saved = (int[][]) copy(en);
        try
        {
            // Type 8 is active (`[4]` 1) at 1000 HP; the follower is type 4, fallen (`[4]` 0) at
            // -3 HP.
            int[] boss = { 88, 112, 0, 8, 1, 0, 3, 88, 112, 0, 0, 22, 1, 0, 1000, -1, -1 };
            int[] fallen = { 40, 100, 0, 4, 0, 1, 0, 40, 100, 0, 0, 0, 1, 0, -3, -1, -1 };
            en[0] = boss;
            en[1] = fallen;
            Graphics g = Image.createImage(240, 320).getGraphics();
            // Five `drawEnemies` passes give the boss's per-frame logic time to act.
            for (int i = 0; i < 5; i++)
                call("drawEnemies", g);
            assertEquals(1, fallen[4]);
            // 600 is `enemyHealth[4]` * 50, so the follower comes back whole, not at its old -3.
            assertEquals(600, fallen[14]);
        }
        finally
        {
            en[0] = saved[0];
            en[1] = saved[1];
            resume();
        }
    }

    /** Potions from the inventory, applied by paint at pulse 9, never pass the maximums. */
    @Test
    public void potionsStopAtTheMaximumsAndTheFourthRaisesThem() throws Exception
    {
        // This test drives the inventory keys, so the game must run rather than be paused.
        assertEquals(21, game.screenState);
        int[] p = pos();
        int[] savedPos = p.clone();
        byte[][] stock = (byte[][]) get("potionStats");
        try
        {
            // Stock per potion kind: three of kind 0, one each of kinds 1..3.
            stock[0][0] = 3;
            stock[1][0] = 1;
            stock[2][0] = 1;
            stock[3][0] = 1;
            // HP 230, MP 290 and the third stat at 95 sit below their maximums 300, 300 and 100.
            p[15] = 230;
            p[16] = 290;
            p[17] = 95;
            press(LSK);
            waitFor(25, 2000);
            press(LSK);
            waitFor(28, 2000);
            press(RIGHT);
            press(RIGHT);
            press(RIGHT);
            assertEquals((byte) 3, get("tabIndex"));
            assertEquals((byte) 0, get("itemIndex"));
            select();
            // 230 + 50 = 280, then 280 + 50 stops at 300. A third potion at full HP does nothing
            // and is not used up.
            assertEquals(280, p[15]);
            assertEquals(2, stock[0][0]);
            select();
            assertEquals(300, p[15]);
            assertEquals(1, stock[0][0]);
            select();
            assertEquals(300, p[15]);
            assertEquals(1, stock[0][0]);
            press(DOWN);
            select();
            // MP 290 plus the potion stops at 300.
            assertEquals(300, p[16]);
            assertEquals(0, stock[1][0]);
            press(DOWN);
            select();
            assertEquals(100, p[17]);
            assertEquals(0, stock[2][0]);
            press(DOWN);
            assertEquals((byte) 3, get("itemIndex"));
            select();
            // The fourth potion raises `playerState[18]` and `[19]` to 305, leaves `[20]` at 100,
            // and changes no current value.
            assertEquals(305, p[18]);
            assertEquals(305, p[19]);
            assertEquals(100, p[20]);
            assertEquals(300, p[15]);
            assertEquals(300, p[16]);
            assertEquals(0, stock[3][0]);
            press(RSK);
            waitFor(21, 2000);
        }
        finally
        {
            // On a failed assertion the inventory may still be open: wait for the pulses to end,
            // as `select()` does, then leave with RSK.
            if (game.screenState == 28)
            {
                waitUntil(6000, () -> (Byte) get("pulseTimer") == 0);
                press(RSK);
            }
            // All 22 player values go back, and every stock count is cleared.
            System.arraycopy(savedPos, 0, p, 0, 22);
            for (byte[] s : stock)
                s[0] = 0;
        }
    }

    /** saveGame, then loadState(false) gives back every saved field; loadState(true) the count only. */
    @Test
    public void saveAndLoadRoundTrip() throws Exception
    {
        pause();
        // The fields `saveGame` writes and `loadState(false)` reads back, each restored from its
        // deep copy in `finally`.
        String[] names = { "eventCodes", "scrollOffset", "playerState", "enemies", "weaponKind", "unlockFlags",
                "enemySpeeds", "dragonState", "ownedItems", "actorFlags", "inventory" };
        Object[] fields = new Object[names.length];
        Object[] originals = new Object[names.length];
        for (int i = 0; i < names.length; i++)
        {
            fields[i] = get(names[i]);
            originals[i] = copy(fields[i]);
        }
        byte[][] found = (byte[][]) get("attackFlags");
        byte[][] savedFound = (byte[][]) copy(found);
        Object[] scalars = { get("saveCount"), get("stageNumber"), get("talkLineIndex") };
        // The record as it stood before, put back or deleted at the end.
        byte[] before = record();
        try
        {
            // The seed runs across all fields, so each int value differs from the others and no
            // saved value matches the game's own.
            int seed = 1;
            for (Object f : fields)
                seed = fill(f, seed, false);
            for (int i = 0; i < 4; i++)
                found[i][1] = (byte) (i + 1);
            set("saveCount", 7);
            set("stageNumber", (byte) 4);
            set("talkLineIndex", (byte) 9);
            Object[] saved = new Object[names.length];
            for (int i = 0; i < names.length; i++)
                saved[i] = copy(fields[i]);
            // `saveGame` writes record 1 of `shenfa_longqishi`, which `record()` then reads.
            call("saveGame");

            // 1083 bytes; count at 0, stageNumber at 4, playerState at 25, dragonState at 841,
            // inventory at 1063.
            ByteBuffer record = ByteBuffer.wrap(record());
            // Offsets: 4 (count) + 1 (stage) + 1 (talk) + 11 (events) + 8 (scroll) = 25; then 88 +
            // 680 + 2 + 19 + 27 reach 841; then 40 + 128 + 4 + 50 reach 1063; then 20 more give
            // 1083.
            assertEquals(1083, record.capacity());
            assertEquals(7, record.getInt(0));
            assertEquals(4, record.get(4));
            assertEquals(9, record.get(5));
            assertEquals(pos()[0], record.getInt(25));
            assertEquals(((int[]) get("dragonState"))[0], record.getInt(841));
            assertEquals(((byte[][]) get("inventory"))[0][0], record.get(1063));

            // The complements make every field differ from what was saved, so a value that loads
            // shows.
            seed = 1;
            for (Object f : fields)
                seed = fill(f, seed, true);
            for (int i = 0; i < 4; i++)
                found[i][1] = 0;
            set("saveCount", 0);
            set("stageNumber", (byte) 1);
            set("talkLineIndex", (byte) 0);
            // `loadState(true)` restores only the count: the stage stays 1, and `eventCodes[0]`
            // keeps `~1`, the inverted first seed.
            call("loadState", true);
            assertEquals(7, get("saveCount"));
            assertEquals((byte) 1, get("stageNumber"));
            assertEquals("eventCodes still scrambled", ~1, events()[0]);

            call("loadState", false);
            assertEquals(7, get("saveCount"));
            assertEquals((byte) 4, get("stageNumber"));
            assertEquals((byte) 9, get("talkLineIndex"));
            // `deepToString` compares nested int and byte arrays by content.
            for (int i = 0; i < names.length; i++)
                assertEquals(names[i], Arrays.deepToString(new Object[] { saved[i] }),
                        Arrays.deepToString(new Object[] { fields[i] }));
            for (int i = 0; i < 4; i++)
                assertEquals("attackFlags " + i, i + 1, found[i][1]);
        }
        finally
        {
            for (int i = 0; i < names.length; i++)
                copyInto(originals[i], fields[i]);
            copyInto(savedFound, found);
            set("saveCount", scalars[0]);
            set("stageNumber", scalars[1]);
            set("talkLineIndex", scalars[2]);
            // With no record before, the store is deleted so later tests find none.
            if (before == null)
                RecordStore.deleteRecordStore("shenfa_longqishi");
            else
            {
                RecordStore store = RecordStore.openRecordStore("shenfa_longqishi", false);
                store.setRecord(1, before, 0, before.length);
                store.closeRecordStore();
            }
            resume();
        }
    }

    /** loadLevelLayer: offsets and headers, the cells of map.bin, the spawn cells, layer 37's override. */
    @Test
    public void loadLevelLayerReadsEveryLayer() throws Exception
    {
        pause();
        byte[] map = resource("/map.bin");
        byte[] ev = events();
        byte[] savedEvents = ev.clone();
        Object slots = get("freeSlots");
        Object count = get("freeCount");
        try
        {
            // Ids 0..59 cover both parts of `map.bin`.
            for (int id = 0; id < 60; id++)
            {
                // Alternating slots check both targets: header in `ev[slot]`, layer id in `ev[3 +
                // slot]`.
                int slot = id % 2;
                byte[][] grid = new byte[11][11];
                // `ev[2]` 3 is the up direction of the stage-1 save, and `ev[5]` is cleared so the
                // turn flag can be seen.
                ev[2] = 3;
                ev[5] = 0;
                call("loadLevelLayer", (byte) id, grid, slot, 0);
                // Layers 0..52 take 122 bytes each, a header and 121 cells. From id 53 at 6466
                // (122 * 53) they take 121 bytes with no header, and the header counts as 3: id 54
                // starts at 6587.
                int header = id <= 52 ? map[122 * id] : 3;
                int at = id <= 52 ? 122 * id + 1 : 6466 + (id - 53) * 121;
                assertEquals("header of " + id, header, ev[slot]);
                assertEquals(id, ev[3 + slot]);
                // The turn flag `ev[5]` becomes 1 whenever the header is not 3.
                assertEquals("turn flag of " + id, header != 3 ? 1 : 0, ev[5]);
                byte[][] expected = new byte[11][11];
                for (int r = 0; r < 11; r++)
                    System.arraycopy(map, at + 11 * r, expected[r], 0, 11);
                // Layer 37 has four cells replaced after reading, overriding `map.bin`.
                if (id == 37)
                {
                    expected[0][3] = 27;
                    expected[0][4] = 49;
                    expected[1][3] = 27;
                    expected[1][4] = 51;
                }
                assertEquals("layer " + id, Arrays.deepToString(expected), Arrays.deepToString(grid));
                // Spawn cells are all floor cells in row-major order, as "column,row"; layer 0 has
                // none.
                List<String> spawns = new ArrayList<String>();
                for (int r = 0; r < 11; r++)
                    for (int c = 0; c < 11; c++)
                        if (id != 0 && (walkable(expected[r][c])))
                            spawns.add(c + "," + r);
                byte[][] free = (byte[][]) get("freeSlots");
                List<String> actual = new ArrayList<String>();
                for (int k = 0; k < (Byte) get("freeCount"); k++)
                    actual.add(free[0][k] + "," + free[1][k]);
                assertEquals("spawn cells of " + id, spawns, actual);
            }
            byte[][] grid = new byte[11][11];
            call("loadLevelLayer", (byte) 37, grid, 0, 0);
            // `map.bin` holds 21 at row 0 column 3 of layer 37, yet the grid shows 27.
            assertEquals(21, map[122 * 37 + 1 + 3]);
            assertEquals("[27, 49]", "[" + grid[0][3] + ", " + grid[0][4] + "]");
            assertEquals("[27, 51]", "[" + grid[1][3] + ", " + grid[1][4] + "]");
            // Loading layer 0 leaves no spawn cells.
            call("loadLevelLayer", (byte) 0, grid, 0, 0);
            assertEquals(21, grid[8][5]);
            assertEquals((byte) 0, get("freeCount"));
        }
        finally
        {
            System.arraycopy(savedEvents, 0, ev, 0, ev.length);
            set("freeSlots", slots);
            set("freeCount", count);
            resume();
        }
    }

    /** loadDialogText: text n of 1.txt from textOffsets[n] through '\r'; state 32 puts the speaker first. */
    @Test
    public void loadDialogTextReadsTheTextAndTheSpeaker() throws Exception
    {
        pause();
        byte[] file = resource("/1.txt");
        short[] offsets = (short[]) get("textOffsets");
        Object stage = get("stageNumber");
        Object speaker = get("talkLineIndex");
        try
        {
            // 59 texts; the first starts at byte 2, just after the 2-byte BOM.
            assertEquals(59, offsets.length);
            assertEquals(2, offsets[0]);
            assertEquals(3172, offsets[58]);
            for (int n = 0; n < 59; n++)
            {
                String text = text(n);
                // Each text starts after the BOM or the padding/line end of the one before.
                char before = (char) ((file[offsets[n] - 2] & 255) << 8 | file[offsets[n] - 1] & 255);
                assertTrue("start of " + n, before == '\uFEFF' || before == ' ' || before == '\n');
                assertTrue(text.length() > 1);
                call("loadDialogText", n);
                assertEquals("text " + n, text, get("textBuffer").toString());
            }
            // talkLineIndex picks speakerIds 0 (by stage 3/4/5), 1 and 2.
            // 大王子, 国王, 死神, 小王子, 先知
            String[] names = { "\u5927\u738b\u5b50", "\u56fd\u738b", "\u6b7b\u795e", "\u5c0f\u738b\u5b50",
                    "\u5148\u77e5" };
            // Each pair is `talkLineIndex` and stage: index 0 picks its name by stage 3, 4 or 5,
            // and indexes 1 and 2 by themselves.
            int[][] by = { { 0, 3 }, { 0, 4 }, { 0, 5 }, { 1, 1 }, { 2, 1 } };
            // Only in state 32 does the speaker's name and a fullwidth colon come before the text.
            game.screenState = 32;
            try
            {
                for (int i = 0; i < by.length; i++)
                {
                    set("talkLineIndex", (byte) by[i][0]);
                    set("stageNumber", (byte) by[i][1]);
                    call("loadDialogText", 21 + i);
                    assertEquals(names[i] + "\uff1a" + text(21 + i), get("textBuffer").toString());
                }
            }
            finally
            {
                // Back to 26, so that `resume()` finds the paused state its RSK expects.
                game.screenState = 26;
            }
        }
        finally
        {
            set("stageNumber", stage);
            set("talkLineIndex", speaker);
            resume();
        }
    }

    /** Help lines are the texts between '&'; one page for the shipped text; DOWN stops at the last page. */
    @Test
    public void helpPagesShowTheLinesBetweenAmpersands() throws Exception
    {
        // Help is opened through the real menu keys, from in-game menu row 1.
        assertEquals(21, game.screenState);
        press(LSK);
        waitFor(25, 2000);
        press(DOWN);
        press(LSK);
        waitFor(13, 2000);
        try
        {
            String help = text(58);
            // The limit -1 keeps the trailing part: the text starts with '&' and ends with "&\r",
            // so the first and last parts are not lines.
            String[] parts = help.split("&", -1);
            List<String> lines = new ArrayList<String>(Arrays.asList(parts).subList(1, parts.length - 1));
            assertEquals(8, lines.size());
            Lines page = paintLines();
            assertEquals(lines, page.text);
            // `lastPage` 0 means a single page, drawn with no arrows.
            assertEquals((byte) 0, get("lastPage"));
            assertEquals("[]", page.arrows.toString());
            // DOWN on the last page leaves `textPage` unchanged.
            press(DOWN);
            assertEquals((byte) 0, get("textPage"));
            assertEquals(lines, paintLines().text);

            // Fifteen lines: twelve on page 0, three on page 1; DOWN stops there, UP goes back.
            StringBuffer buffer = (StringBuffer) get("textBuffer");
            StringBuilder many = new StringBuilder("&");
            lines.clear();
            for (int i = 1; i <= 15; i++)
            {
                lines.add("line " + i);
                many.append("line " + i).append('&');
            }
            buffer.setLength(0);
            buffer.append(many).append('\r');
            page = paintLines();
            // A page holds 12 lines: 15 lines make pages 0 and 1.
            assertEquals(lines.subList(0, 12), page.text);
            assertEquals("[down]", page.arrows.toString());
            assertEquals((byte) 1, get("lastPage"));
            press(DOWN);
            assertEquals((byte) 1, get("textPage"));
            page = paintLines();
            assertEquals(lines.subList(12, 15), page.text);
            assertEquals("[up]", page.arrows.toString());
            press(DOWN);
            assertEquals((byte) 1, get("textPage"));
            press(UP);
            assertEquals((byte) 0, get("textPage"));

            // Eleven and twelve lines: one page, all of them on it.
            for (int n = 11; n <= 12; n++)
            {
                many = new StringBuilder("&");
                lines.clear();
                for (int i = 1; i <= n; i++)
                {
                    lines.add("line " + i);
                    many.append("line " + i).append('&');
                }
                buffer.setLength(0);
                buffer.append(many).append('\r');
                page = paintLines();
                assertEquals(lines, page.text);
                assertEquals("[]", page.arrows.toString());
                assertEquals((byte) 0, get("lastPage"));
            }
        }
        finally
        {
            // RSK leaves help for play whether or not the assertions passed.
            press(RSK);
            waitFor(21, 2000);
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** Pauses the game (RSK in play), so that its thread leaves the fields alone. */
    private static void pause() throws Exception
    {
        // Pausing from any state other than play would leave the game thread running.
        assertEquals(21, game.screenState);
        press(RSK);
        waitFor(26, 2000);
    }

    private static void resume() throws Exception
    {
        press(RSK);
        waitFor(21, 2000);
    }

    private static boolean passable(int x, int y, boolean player) throws Exception
    {
        // The last argument 9 is the enemy slot the tests prepare.
        return (Boolean) call("isPassable", x, y, player, 9);
    }

    private static boolean overlap(int... r) throws Exception
    {
        return (Boolean) call("rectsOverlap", r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]);
    }

    /** Floor: the only cell values that players and enemies may walk on. */
    private static boolean walkable(int v)
    {
        // Floor values 21..30, 45 and 46, the reference every probe is checked against.
        return v >= 21 && v <= 30 || v == 45 || v == 46;
    }

    /**
     * Copies level by level: nested arrays are copied too, and primitive values come back boxed
     * into the new array.
     */
    private static Object copy(Object a)
    {
        int n = Array.getLength(a);
        Object c = Array.newInstance(a.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++)
        {
            Object v = Array.get(a, i);
            Array.set(c, i, v.getClass().isArray() ? copy(v) : v);
        }
        return c;
    }

    /**
     * Writes into the existing arrays, so the references the game holds see the restored values.
     */
    private static void copyInto(Object from, Object to)
    {
        for (int i = 0; i < Array.getLength(from); i++)
        {
            Object v = Array.get(from, i);
            if (v.getClass().isArray())
                copyInto(v, Array.get(to, i));
            else
                Array.set(to, i, v);
        }
    }

    /** Fills an int/byte array (any depth) with distinct values, or their complements. */
    private static int fill(Object a, int seed, boolean invert)
    {
        for (int i = 0; i < Array.getLength(a); i++)
        {
            Object v = Array.get(a, i);
            if (v.getClass().isArray())
                seed = fill(v, seed, invert);
            else
            {
                // Signs alternate: seed 1 gives -100003, seed 2 gives 200006. Byte arrays take
                // `(byte) seed`, which wraps past 127.
                int x = (seed % 2 == 0 ? 1 : -1) * seed * 100003;
                if (a instanceof int[])
                    Array.setInt(a, i, invert ? ~x : x);
                else
                    Array.setByte(a, i, (byte) (invert ? ~seed : seed));
                // The seed goes up once for each leaf value and is returned, so the next field
                // continues the sequence.
                seed++;
            }
        }
        return seed;
    }

    private static Lines paintLines()
    {
        // `paint` draws into the recorder instead of a screen.
        Lines g = new Lines();
        game.paint(g);
        return g;
    }

    /** Records the help screen's lines (title and soft key left out) and which page arrows are drawn. */
    private static class Lines extends Graphics
    {
        final List<String> text = new ArrayList<String>();
        final Set<String> arrows = new TreeSet<String>();
        int color;

        public void drawString(String s, int x, int y, int anchor)
        {
            // The title and the soft key label are left out, so `text` holds only the help lines.
            if (!s.equals("\u5e2e\u52a9") && !s.equals("\u8fd4\u56de"))
                text.add(s);
        }

        public void drawLine(int x1, int y1, int x2, int y2)
        {
            // Red lines are the page arrows: those starting below y 160 are the down arrow.
            if (color == 0xff0000)
                arrows.add(y1 > 160 ? "down" : "up");
        }

        public void setColor(int c)
        {
            color = c;
        }

        public void setColor(int r, int g, int b)
        {
            // Packs the three components the way `setColor(int)` receives them, so both paths
            // compare equal.
            color = r << 16 | g << 8 | b;
        }

        /**
         * Fonts, clips and rectangles do not matter for what is recorded.
         */
        public void setFont(Font f)
        {
        }

        public void setClip(int x, int y, int w, int h)
        {
        }

        public void fillRect(int x, int y, int w, int h)
        {
        }

        public void drawRect(int x, int y, int w, int h)
        {
        }
    }
}
