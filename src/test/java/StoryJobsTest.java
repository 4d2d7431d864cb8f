import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The story jobs: the dragon ride, a boss with its conversations, the ending and game over.
 */
public class StoryJobsTest extends Phone
{
    /** The hint at the dragon point, '#' calls the dragon, the sky ride, layer 20, stage 3. */
    @Test
    public void dragonRidesThroughTheSkyToStage3() throws Exception
    {
        // Stage 2, view 18, the dragon point (layer 19) above. The low-HP hint is already read,
        // so the sky enemies' shots cannot stop the ride with a message.
        Save save = new Save(2, 19, 18, 3, 80, 144);
        save.flags[4] = -1;
        continueFrom(save);
        assertEquals(21, game.screenState);

        // Walking up scrolls layer 19 into view until its top row blocks: hint text 19 (event 7).
        hold(UP, 15000, () -> game.screenState == 30);
        assertEquals(19, events()[4]);
        // The game thread marks the hint read once its text is loaded, just after screen 30 is set.
        waitUntil(1000, () -> ((byte[]) get("unlockFlags"))[6] == -1);
        assertEquals(-1, ((byte[]) get("unlockFlags"))[6]);
        for (int i = 0; i < 5 && game.screenState == 30; i++)
            press(FIRE);
        assertEquals(21, game.screenState);

        // '#': the dragon flies in and picks the hero up.
        press('#');
        assertTrue(((int[]) get("dragonState"))[6] > 0);
        waitUntil(10000, () -> pos()[7] == 1);

        // The ride: sky layers 53..56 counted by eventCodes[10], then 57 and 20, where the hero is
        // set down.
        final boolean[] views = new boolean[60];
        final int[] count = new int[1];
        final boolean[] carried = { true };
        waitUntil(90000, () ->
        {
            byte[] e = events();
            views[e[4]] = true;
            count[0] = Math.max(count[0], e[10]);
            if (e[4] >= 53 && pos()[7] != 1)
                carried[0] = false;
            return e[4] == 20 && pos()[7] == 0;
        });
        assertTrue(views[53] || views[54] || views[55] || views[56]);
        assertTrue(views[57]);
        assertTrue("sky layers counted: " + count[0], count[0] >= 21);
        assertEquals(0, events()[10]);
        assertTrue("carried through the sky", carried[0]);
        assertEquals(21, game.screenState);

        // Off the top of layer 20: stage 3 begins.
        hold(UP, 15000, () -> game.screenState == 23);
        waitUntil(2000, () -> (Byte) get("stageNumber") == 3);
    }

    /** A dragon called one step into the screen (scroll 4) scrolls 8 px a tick, never past the screen's 176. */
    @Test
    public void dragonCalledMidScrollStopsAtTheScreenEdge() throws Exception
    {
        Save save = new Save(2, 19, 18, 3, 80, 144);
        save.scroll[1] = 4;
        save.flags[4] = -1;
        save.flags[6] = -1;
        continueFrom(save);
        press('#');
        waitUntil(10000, () -> pos()[7] == 1);
        final int[] most = new int[1];
        waitUntil(15000, () ->
        {
            most[0] = Math.max(most[0], ((int[]) get("scrollOffset"))[1]);
            return events()[4] >= 53;
        });
        assertTrue("scrolled to " + most[0], most[0] <= 176);
    }

    /** Stage 4's talk, boss 7 (HP 2000) and its talks, beaten, dead, the exit opens. */
    @Test
    public void bossOfStage4TalksFightsAndOpensTheExit() throws Exception
    {
        // One screen below layer 40; the boss talks of stage 3 are behind (11 parts said), and the
        // hero carries the last staff, whose attack hits every enemy.
        Save save = new Save(4, 39, 38, 3, 80, 144);
        save.talk = 11;
        save.player[12] = 3;
        save.own(0, 3);
        continueFrom(save);
        talk(12, 3000);
        assertEquals(21, game.screenState);

        // Up until layer 40 scrolls in with its boss, who speaks (event 13).
        hold(UP, 30000, () -> game.screenState == 32);
        int boss = -1;
        for (int i = 0; i < 10; i++)
            if (enemies()[i][3] == 7 && enemies()[i][12] == 1)
                boss = i;
        assertTrue(boss >= 0);
        assertEquals(2000, enemies()[boss][14]);
        talk(13, 1000);
        hold(UP, 10000, () -> events()[4] == 40 || game.screenState != 21);
        assertEquals(40, events()[4]);
        assertEquals(0, ((int[]) get("scrollOffset"))[1]);

        // The fight itself is attack + damage (tested elsewhere): HP just above 300, one attack.
        enemies()[boss][14] = 310;
        waitUntil(1000, () -> pos()[3] == 0);
        press(FIRE);
        talk(14, 5000);
        assertTrue(enemies()[boss][14] <= 300);
        talk(15, 5000);
        assertEquals(0, enemies()[boss][4]);

        // The exit at the top of layer 40 is open: stage 5.
        hold(UP, 15000, () -> game.screenState == 23);
        waitUntil(2000, () -> (Byte) get("stageNumber") == 5);
    }

    /** The prologue ends by itself; later the last boss dies and the ending scrolls. */
    @Test
    public void endingScrollsAfterAPrologueThatRanToItsEnd() throws Exception
    {
        // One session: an old save is in the store, then a new game whose prologue runs out.
        start();
        Save save = new Save(5, 52, 52, 0, 80, 48);
        save.talk = 28;
        save.player[12] = 3;
        save.own(0, 3);
        save.flags[15] = -1;
        save.flags[16] = -1;
        int[] boss = { 88, 112, 0, 8, 1, 0, 0, 88, 112, 0, 0, 0, 1, 0, 310, -1, -1 };
        save.enemies[0] = boss;
        writeSave(save);
        press(LSK);
        waitFor(12, 1000);
        press(LSK);
        waitFor(19, 1000);
        waitUntil(40000, () -> (Boolean) get("storyScrollDone"));
        waitFor(21, 3000);

        // In-game menu, main menu, Continue.
        press(LSK);
        waitFor(25, 1000);
        for (int i = 0; i < 4; i++)
            press(DOWN);
        press(LSK);
        waitFor(12, 1000);
        press(DOWN);
        press(LSK);
        waitFor(21, 3000);
        assertEquals(5, (byte) (Byte) get("stageNumber"));
        assertEquals(8, enemies()[0][3]);

        // Beat the boss (event 18), it dies (event 19), the ending.
        press(FIRE);
        talk(18, 5000);
        talk(19, 5000);
        assertEquals("the ending must scroll, not end at once", 24, game.screenState);
        Thread.sleep(1500);
        assertEquals(24, game.screenState);
        int elapsed = (Integer) get("elapsed");
        assertTrue("ending scroll " + elapsed, elapsed >= 5);
        Thread.sleep(500);
        assertTrue((Integer) get("elapsed") > elapsed);
        assertFalse((Boolean) get("storyScrollDone"));
        assertEquals(24, game.screenState);

        // LSK skips the rest: the title.
        press(LSK);
        waitFor(11, 1000);
    }

    /** An enemy's touch takes the last HP: game over, LSK to the title. */
    @Test
    public void lastHitShowsGameOver() throws Exception
    {
        Save save = new Save(1, 1, 0, 3, 80, 144);
        save.player[15] = 5;
        save.flags[4] = -1;
        int[] enemy = { 80, 144, 0, 0, 1, 0, 0, 80, 144, 0, 0, 0, 1, 0, 150, -1, -1 };
        save.enemies[0] = enemy;
        continueFrom(save);
        waitFor(27, 3000);
        assertTrue(pos()[15] <= 0);

        waitUntil(3000, () -> (Integer) get("frameTimer") == 16);
        assertEquals(0x3d7acd, pixel(screen(), 10, 10));

        press(LSK);
        waitFor(11, 1000);
    }

    /** Waits for conversation `code` (screen 32) and turns its pages with FIRE to the end. */
    private static void talk(final int code, long ms) throws Exception
    {
        waitUntil(ms, () -> game.screenState == 32 && events()[9] == code);
        for (int i = 0; i < 40 && events()[9] == code; i++)
            press(FIRE);
        assertTrue(events()[9] != code);
    }
}
