import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The menu jobs, and the walk, the stage end, the save and the continue: one test a job, each
 * started from the MIDlet Lqs and driven by its keys.
 */
public class MenuJobsTest extends Phone
{
    private static final int BUTTON = 0xdcc878, SELECTOR = 0x92ea66;

    /** The logos (-3, -1), the loading bar (0), the title (11); LSK paints the main menu (12) at row 0. */
    @Test
    public void launchShowsLogosLoadingTitleThenMenu() throws Exception
    {
        assertEquals(Arrays.asList(-3, -1, 0, 11), launch());
        press(LSK);
        waitFor(12, 1000);
        assertEquals(0, game.cursorRow);
        Image img = screen();
        // the buttons of rows 0 and 1, and the selector beside row 0 only
        assertEquals(BUTTON, pixel(img, 91, 72));
        assertEquals(BUTTON, pixel(img, 91, 107));
        assertEquals(SELECTOR, pixel(img, 70, 50));
        assertTrue(pixel(img, 70, 85) != SELECTOR);
    }

    /** Row 0 opens the prologue (19, text 11); LSK starts stage 1 (21) with the hero at (80,144) on layers 1/0. */
    @Test
    public void newGameShowsPrologueThenStageOne() throws Exception
    {
        menu();
        press(LSK);
        waitFor(19, 1000);
        assertTrue(get("textBuffer").toString().startsWith("\u9b54\u7269\u5360\u636e\u4e86\u738b\u56fd"));
        press(LSK);
        waitFor(21, 3000);
        assertEquals(1, ((Byte) get("stageNumber")).intValue());
        assertEquals(80, pos()[0]);
        assertEquals(144, pos()[1]);
        assertEquals(3, events()[2]);
        assertEquals(1, events()[3]);
        assertEquals(0, events()[4]);
        assertEquals(300, pos()[15]);
    }

    /**
     * A tap turns the hero; holding UP scrolls stage 1 up a screen: layer 1 becomes the view and layer 2 is
     * preloaded above, and the enemies of the up-scrolled screen stand on it.
     */
    @Test
    public void walkUpScrollsToNextScreenWithItsEnemies() throws Exception
    {
        newGame();
        // a tap shorter than the 300 ms hold only turns the hero
        game.keyPressed(LEFT);
        Thread.sleep(150);
        game.keyReleased(LEFT);
        assertEquals(2, pos()[2]);
        assertEquals(80, pos()[0]);
        // if layer 1 happened to spawn nobody, the enemies of layer 2 come into view one screen later
        walk(UP, 40000, () -> events()[4] >= 1 && enemyOnScreen());
        assertTrue(events()[4] >= 1);
        assertEquals(events()[4] + 1, events()[3]);
        assertTrue(enemyOnScreen());
    }

    /** Walking off the right edge of layer 10 shows "第2关" (23), then stage 2 plays on levelData row 1. */
    @Test
    public void walkingOffStageOneExitStartsStageTwo() throws Exception
    {
        continueFrom(new Save(1, 10, 10, 1, 128, 112));
        assertEquals(21, game.screenState);
        walk(RIGHT, 10000, () -> game.screenState == 23);
        // state 23 sets 21 before it loads the layers in the same paint: wait for the layers
        waitUntil(30000, () -> game.screenState == 21 && events()[3] == 12);
        assertEquals(2, ((Byte) get("stageNumber")).intValue());
        assertEquals(3, events()[2]);
        assertEquals(12, events()[3]);
        assertEquals(11, events()[4]);
        // the step under way at the exit (playerState[3]=1) is taken once more on arrival: 80 or 84
        assertTrue(pos()[0] == 80 || pos()[0] == 84);
        assertEquals(112, pos()[1]);
    }

    /** In-game menu row 2, LSK, LSK ("记录") writes record 1 (1083 bytes) with the game as it stands. */
    @Test
    public void saveWritesTheRecord() throws Exception
    {
        quietStart();
        press(LSK);
        waitFor(25, 1000);
        press(DOWN);
        press(DOWN);
        press(LSK);
        waitFor(29, 1000);
        press(LSK);
        waitFor(21, 5000);
        assertEquals(2, ((Integer) get("saveCount")).intValue());
        byte[] b = record();
        assertEquals(1083, b.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        assertEquals(2, in.readInt());
        assertEquals(1, in.readByte());
        in.readByte();
        byte[] e = new byte[11];
        in.readFully(e);
        assertArrayEquals(events(), e);
        in.readInt();
        in.readInt();
        int[] p = new int[22];
        for (int i = 0; i < p.length; i++)
            p[i] = in.readInt();
        assertEquals(80, p[0]);
        assertEquals(144, p[1]);
        assertEquals(3, p[2]);
        assertEquals(300, p[15]);
    }

    /** With a save, DOWN reaches row 1 (Continue) and LSK resumes play at the saved place. */
    @Test
    public void continueResumesTheSavedGame() throws Exception
    {
        Save save = new Save(2, 14, 13, 3, 96, 112);
        save.player[15] = 222;
        continueFrom(save);
        assertEquals(21, game.screenState);
        assertEquals(1, ((Integer) get("saveCount")).intValue());
        assertEquals(2, ((Byte) get("stageNumber")).intValue());
        assertEquals(3, events()[2]);
        assertEquals(14, events()[3]);
        assertEquals(13, events()[4]);
        assertEquals(96, pos()[0]);
        assertEquals(112, pos()[1]);
        assertEquals(222, pos()[15]);
    }

    /** With no save DOWN goes to row 2, LSK opens the sound option (15), LSK turns music off, DOWN, LSK back. */
    @Test
    public void soundOptionTogglesMusic() throws Exception
    {
        menu();
        press(DOWN);
        assertEquals(2, game.cursorRow);
        press(LSK);
        waitFor(15, 1000);
        press(LSK);
        assertFalse((Boolean) get("musicEnabled"));
        assertEquals(15, game.screenState);
        press(DOWN);
        press(LSK);
        waitFor(12, 1000);
        assertEquals(0, game.cursorRow);
        assertFalse((Boolean) get("musicEnabled"));
    }

    /** Help (13, text 58) from main menu row 3 and from the in-game menu; RSK returns to the opener. */
    @Test
    public void helpFromMenuAndFromGame() throws Exception
    {
        menu();
        press(DOWN);
        press(DOWN);
        press(LSK);
        waitFor(13, 1000);
        String help = get("textBuffer").toString();
        assertTrue(help.startsWith("&\u65b9\u5411\u952e\uff1a\u79fb\u52a8&"));
        assertTrue(help.endsWith("&\r"));
        // the first line is painted on the black page
        assertTrue(inked(screen(), 5, 30, 120, 16, 0x000000) > 20);
        press(RSK);
        waitFor(12, 1000);
        assertEquals(0, game.cursorRow);

        press(LSK);
        waitFor(19, 1000);
        press(LSK);
        waitFor(21, 3000);
        press(LSK);
        waitFor(25, 1000);
        press(DOWN);
        press(LSK);
        waitFor(13, 1000);
        assertEquals(help, get("textBuffer").toString());
        press(RSK);
        waitFor(21, 1000);
    }

    /** Main menu row 4 shows the about lines (14); RSK returns to the menu. */
    @Test
    public void aboutShowsItsLines() throws Exception
    {
        menu();
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(4, game.cursorRow);
        press(LSK);
        waitFor(14, 1000);
        assertTrue(((String[]) get("aboutLines"))[0].length() > 0);
        // the first line is painted on the grey-blue page
        assertTrue(inked(screen(), 0, 20, 200, 20, 0xb0b0cd) > 20);
        press(RSK);
        waitFor(12, 1000);
        assertEquals(0, game.cursorRow);
    }

    /** RSK in play pauses (26) and RSK resumes (21); hideNotify pauses too, even twice, and RSK resumes play. */
    @Test
    public void pauseAndResume() throws Exception
    {
        quietStart();
        press(RSK);
        assertEquals(26, game.screenState);
        press(RSK);
        assertEquals(21, game.screenState);
        game.hideNotify();
        assertEquals(26, game.screenState);
        game.hideNotify();
        assertEquals(26, game.screenState);
        press(RSK);
        assertEquals(21, game.screenState);
    }

    /** In-game menu row 4 ("回主菜单") opens the main menu (12, menuFromGame); RSK returns to the same game. */
    @Test
    public void mainMenuFromGameAndBack() throws Exception
    {
        quietStart();
        byte[] e = events().clone();
        press(LSK);
        waitFor(25, 1000);
        for (int i = 0; i < 4; i++)
            press(DOWN);
        assertEquals(4, game.gameMenuRow);
        press(LSK);
        waitFor(12, 1000);
        assertTrue(game.menuFromGame);
        press(RSK);
        waitFor(21, 1000);
        assertFalse(game.menuFromGame);
        assertArrayEquals(e, events());
        assertEquals(80, pos()[0]);
        assertEquals(144, pos()[1]);
    }

    /** Main menu row 5 (UP from row 0), LSK: the game loop ends and Lqs.quit() runs. */
    @Test
    public void exitEndsTheGame() throws Exception
    {
        menu();
        press(UP);
        assertEquals(5, game.cursorRow);
        press(LSK);
        game.gameThread.join(5000);
        assertFalse(game.gameThread.isAlive());
        assertNull(Lqs.instance);
    }

    /** Starts the MIDlet as start() does, and returns every screen state seen until the title. */
    private static List<Integer> launch() throws Exception
    {
        exitLastGame();
        new Thread(() -> launchMidlet()).start();
        waitUntil(15000, () -> Lqs.instance != null && Lqs.instance.screen != null);
        game = Lqs.instance.screen;
        List<Integer> states = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 20000;
        while (game.screenState != 11 && System.currentTimeMillis() < end)
        {
            int s = game.screenState;
            if (states.isEmpty() || states.get(states.size() - 1) != s)
                states.add(s);
            Thread.sleep(5);
        }
        states.add((int) game.screenState);
        return states;
    }

    /** Holds a direction until the condition holds, closing messages (30) and talks (32) on the way with FIRE. */
    private static void walk(int key, long ms, Until until) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        game.keyPressed(key);
        try
        {
            while (!until.done())
            {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("walk timed out in state " + game.screenState);
                if (game.screenState == 30 || game.screenState == 32)
                {
                    // the release of FIRE stops the walk: press the direction again
                    press(FIRE);
                    game.keyPressed(key);
                }
                Thread.sleep(20);
            }
        }
        finally
        {
            game.keyReleased(key);
        }
    }

    /** A live regular enemy (type 0, 1 or 5) within the play area. */
    private static boolean enemyOnScreen() throws Exception
    {
        for (int[] e : enemies())
        {
            if (e[4] == 1 && (e[3] == 0 || e[3] == 1 || e[3] == 5) && e[0] >= 0 && e[0] <= 176 && e[1] >= 0
                    && e[1] <= 192)
                return true;
        }
        return false;
    }

    /** The number of pixels of the rectangle that differ from the background (text is anti-aliased). */
    private static int inked(Image img, int x, int y, int w, int h, int background)
    {
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, x, y, w, h);
        int n = 0;
        for (int p : px)
        {
            if ((p & 0xffffff) != background)
                n++;
        }
        return n;
    }
}
