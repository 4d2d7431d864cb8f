import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import static org.junit.Assert.assertEquals;

/**
 * The phone for the tests: starts the MIDlet Lqs in MicroEmulator's headless host, as a phone
 * does, presses its keys and reads the game's fields.
 */
public class Phone
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    public static GameCanvas game;

    /** Starts a fresh MIDlet (the last one exits first) and waits for the title. */
    public static GameCanvas start() throws Exception
    {
        exitLastGame();
        launchMidlet();
        game = Lqs.instance.screen;
        waitFor(11, 15000);
        return game;
    }

    /** Lets the last game exit through its own exit path (Lqs.instance becomes null). */
    public static void exitLastGame() throws Exception
    {
        if (game != null && game.gameThread.isAlive())
        {
            game.exitRequested = true;
            game.gameThread.join(5000);
        }
    }

    /** Starts the MIDlet Lqs in the headless host as a 240x320 phone. */
    public static void launchMidlet()
    {
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "Lqs" });
    }

    /** Starts the MIDlet and opens the main menu from the title. */
    public static GameCanvas menu() throws Exception
    {
        start();
        press(LSK);
        waitFor(12, 1000);
        return game;
    }

    /** Starts a new game from the main menu and skips the prologue into stage 1. */
    public static GameCanvas newGame() throws Exception
    {
        menu();
        press(LSK);
        waitFor(19, 1000);
        press(LSK);
        waitFor(21, 3000);
        return game;
    }

    /**
     * Continues a game where a new one starts (stage 1, layer 0): a continued game loads no enemies, so
     * no enemy or event message gets in the way of the keys.
     */
    public static GameCanvas quietStart() throws Exception
    {
        return continueFrom(new Save(1, 1, 0, 3, 80, 144));
    }

    /** Starts the MIDlet, writes the save record and continues it from the main menu. */
    public static GameCanvas continueFrom(Save save) throws Exception
    {
        start();
        writeSave(save);
        press(LSK);
        press(DOWN);
        press(LSK);
        waitUntil(3000, new Until()
        {
            public boolean done()
            {
                return game.screenState != 12 && game.screenState != 22;
            }
        });
        return game;
    }

    /** Writes record 1 into the running game's store, as an earlier save would have left it. */
    public static void writeSave(Save save) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("shenfa_longqishi", true);
        byte[] b = save.bytes();
        if (store.getNumRecords() == 0)
            store.addRecord(b, 0, b.length);
        else
            store.setRecord(1, b, 0, b.length);
        store.closeRecordStore();
    }

    /** Record 1 of the game's store, or null when there is none. */
    public static byte[] record() throws Exception
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("shenfa_longqishi", false);
            try
            {
                return store.getRecord(1);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreNotFoundException e)
        {
            return null;
        }
    }

    /** Presses LSK on the inventory and waits until paint has run the item's pulses back to 0. */
    public static void select() throws Exception
    {
        press(LSK);
        waitUntil(6000, new Until()
        {
            public boolean done() throws Exception
            {
                return (Byte) get("pulseTimer") == 0;
            }
        });
    }

    /** The screen as paint draws it now. */
    public static Image screen()
    {
        Image img = Image.createImage(240, 320);
        game.paint(img.getGraphics());
        return img;
    }

    public static int pixel(Image img, int x, int y)
    {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xffffff;
    }

    public static byte[] resource(String name) throws Exception
    {
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** Text n of /1.txt, UTF-16BE from textOffsets[n] through the first '\r'. */
    public static String text(int n) throws Exception
    {
        byte[] file = resource("/1.txt");
        StringBuilder s = new StringBuilder();
        for (int i = ((short[]) get("textOffsets"))[n]; i + 1 < file.length; i += 2)
        {
            char c = (char) ((file[i] & 255) << 8 | file[i + 1] & 255);
            s.append(c);
            if (c == '\r')
                break;
        }
        return s.toString();
    }

    public static void press(int key) throws Exception
    {
        game.keyPressed(key);
        game.keyReleased(key);
        Thread.sleep(150);
    }

    /** Holds a key down until the condition holds, or fails after the time given. */
    public static void hold(int key, long ms, Until until) throws Exception
    {
        game.keyPressed(key);
        try
        {
            waitUntil(ms, until);
        }
        finally
        {
            game.keyReleased(key);
        }
    }

    public interface Until
    {
        boolean done() throws Exception;
    }

    public static void waitUntil(long ms, Until until) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!until.done())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out in state " + game.screenState);
            Thread.sleep(20);
        }
    }

    public static void waitFor(final int state, long ms) throws Exception
    {
        waitUntil(ms, new Until()
        {
            public boolean done()
            {
                return game.screenState == state;
            }
        });
        assertEquals(state, game.screenState);
    }

    public static Object get(String name) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    public static void set(String name, Object value) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    public static int[] pos() throws Exception
    {
        return (int[]) get("playerState");
    }

    public static byte[] events() throws Exception
    {
        return (byte[]) get("eventCodes");
    }

    public static int[][] enemies() throws Exception
    {
        return (int[][]) get("enemies");
    }

    public static Object call(String name, Object... args) throws Exception
    {
        for (Method m : GameCanvas.class.getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A save record in the game's own format (record 1 of "shenfa_longqishi"), as a new game starts. */
    public static class Save
    {
        public int saves = 1;
        public byte stage = 1, talk;
        public byte[] events = new byte[11];
        public int[] scroll = new int[2];
        public int[] player = new int[22];
        public int[][] enemies = new int[10][17];
        public byte[] weapon = new byte[2];
        public byte[] flags = new byte[19];
        public int[] actor = new int[10];
        public int[][][] owned = new int[4][4][2];
        public byte[] found = { 0, 0, 0, 3 };
        public byte[][] cells = { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 1, 2, 3, 0 } };

        /** Stands the hero at (x, y) of a stage whose layers tiles and altTiles hold. */
        public Save(int stage, int tiles, int altTiles, int direction, int x, int y)
        {
            this.stage = (byte) stage;
            events[2] = (byte) direction;
            events[3] = (byte) tiles;
            events[4] = (byte) altTiles;
            int[] p = { x, y, 3, 0, 0, 14, 18, 0, 4, 4, 0, 0, 0, 0, 0, 300, 300, 100, 300, 300, 100, 0 };
            player = p;
            actor[7] = 50;
            actor[8] = 80;
            for (int i = 0; i < 4; i++)
                owned[i][0][0] = 1;
            for (int i = 0; i < 4; i++)
                owned[3][i][0] = 1;
        }

        /** Gives the hero item `item` of weapon kind `kind` (0 staff, 1 sword, 2 bow), as a chest does. */
        public void own(int kind, int item)
        {
            owned[kind][item][0] = 1;
            cells[kind][++found[kind]] = (byte) item;
        }

        byte[] bytes() throws Exception
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bos);
            o.writeInt(saves);
            o.writeByte(stage);
            o.writeByte(talk);
            o.write(events);
            for (int v : scroll)
                o.writeInt(v);
            for (int v : player)
                o.writeInt(v);
            for (int[] e : enemies)
                for (int v : e)
                    o.writeInt(v);
            o.write(weapon);
            o.write(flags);
            for (int i = 0; i < 9; i++)
            {
                o.writeByte(i == 5 ? 2 : 1);
                o.writeByte(i == 0 || i == 5 ? 2 : 1);
                o.writeByte(0);
            }
            for (int v : actor)
                o.writeInt(v);
            for (int[][] g : owned)
                for (int[] i : g)
                    for (int v : i)
                        o.writeInt(v);
            o.write(found);
            for (int i = 0; i < 10; i++)
                o.write(new byte[] { 1, 0, 1, 0, 0 });
            for (byte[] c : cells)
                o.write(c);
            return bos.toByteArray();
        }
    }
}
