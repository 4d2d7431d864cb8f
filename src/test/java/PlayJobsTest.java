import javax.microedition.lcdui.Image;
import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The gameplay jobs: attack, weapon switch, staff magic, chest, potion pick-up, equip, potion use,
 * dragon rain and event messages, played with the phone's keys.
 */
public class PlayJobsTest extends Phone
{
    /** The sword hits the enemy in front of the hero for damageTable x10 HP and kills it. */
    @Test
    public void attackKillsEnemy() throws Exception
    {
        Save save = new Save(1, 2, 1, 3, 64, 144);
        save.player[2] = 1;
        save.weapon[0] = 1;
        save.own(1, 3);
        save.player[13] = 3;
        placeEnemy(save, 80, 144);
        continueFrom(save);
        waitFor(21, 3000);
        final int[] e = enemies()[0];
        int hit = ((byte[][][]) get("damageTable"))[1][3][0] * 10;
        for (int i = 0; i < 3 && e[14] == 150; i++)
            swing(e);
        assertEquals(150 - hit, e[14]);
        swing(e);
        waitUntil(3000, () -> e[4] == 0);
        assertTrue(e[14] < 0);
    }

    /** '*' cycles staff, sword, bow and loads the matching hero image, releasing the last. */
    @Test
    public void starSwitchesWeapon() throws Exception
    {
        quietStart();
        byte[] weapon = (byte[]) get("weaponKind");
        Image[] images = (Image[]) get("images");
        assertEquals(0, weapon[0]);
        for (int c : new int[] { 1, 2, 0 })
        {
            press('*');
            assertEquals(c, weapon[0]);
            assertNotNull(images[34 + c]);
            assertNull(images[34 + (c + 2) % 3]);
        }
    }

    /** Staff 1 heals 90 HP for its MP, too little MP does nothing, staff 0 fires one bolt. */
    @Test
    public void staffMagicSpendsMp() throws Exception
    {
        Save save = new Save(1, 2, 1, 3, 80, 144);
        save.own(0, 1);
        save.player[12] = 1;
        save.player[15] = 200;
        save.player[16] = 70;
        continueFrom(save);
        waitFor(21, 3000);
        byte[] cost = (byte[]) get("chargeCosts");
        int[] p = pos();
        swing(null);
        assertEquals(290, p[15]);
        assertEquals(70 - cost[1], p[16]);
        swing(null);
        assertEquals(290, p[15]);
        assertEquals(70 - cost[1], p[16]);
        assertNull(get("bullets"));
        p[12] = 0;
        swing(null);
        assertEquals(70 - cost[1] - cost[0], p[16]);
        assertEquals(1, ((int[][]) get("bullets")).length);
    }

    /** Walking into the sword chest of layer 0 shows hint 13; '0' opens it and gives 焰皇. */
    @Test
    public void chestGivesSword() throws Exception
    {
        quietStart();
        hold(RIGHT, 5000, () -> pos()[0] == 112);
        hold(UP, 8000, () -> game.screenState == 30);
        assertEquals(text(13), get("textBuffer").toString());
        assertEquals(2, events()[7]);
        assertEquals(57, events()[8]);
        press(FIRE);
        waitFor(21, 1000);
        press('0');
        waitFor(30, 1000);
        assertEquals(3, events()[7]);
        waitFor(21, 3000);
        assertEquals(-1, events()[7]);
        assertEquals(53, ((byte[][]) get("altTiles"))[5][7]);
        assertEquals(1, ((int[][][]) get("ownedItems"))[1][1][0]);
        assertEquals(1, ((byte[][]) get("attackFlags"))[1][1]);
        assertEquals(1, ((byte[][]) get("inventory"))[1][1]);
    }

    /** Walking onto a magic potion dropped in the lower half of the screen picks it up. */
    @Test
    public void potionIsPickedUp() throws Exception
    {
        Save save = new Save(1, 2, 1, 3, 80, 144);
        save.player[2] = 2;
        continueFrom(save);
        waitFor(21, 3000);
        call("spawnAt", 48, 144, 1);
        hold(LEFT, 3000, () -> game.screenState == 30);
        assertEquals(12, events()[7]);
        assertEquals(0, ((int[][]) get("potionDrops"))[0][3]);
        waitFor(21, 3000);
        assertEquals(1, ((byte[][]) get("potionStats"))[1][0]);
    }

    /** In-game menu, inventory, sword tab, second row, LSK equips 焰皇, RSK back to play. */
    @Test
    public void inventoryEquipsSword() throws Exception
    {
        Save save = new Save(1, 2, 1, 3, 80, 144);
        save.own(1, 1);
        continueFrom(save);
        waitFor(21, 3000);
        press(LSK);
        waitFor(25, 1000);
        press(LSK);
        waitFor(28, 1000);
        press(RIGHT);
        press(DOWN);
        assertEquals(text(5), get("textBuffer").toString());
        select();
        press(RSK);
        waitFor(21, 1000);
        assertEquals(1, pos()[13]);
    }

    /** The potion tab: a healing potion adds its 50 HP and is used up; RSK returns to play. */
    @Test
    public void inventoryUsesPotion() throws Exception
    {
        Save save = new Save(1, 2, 1, 3, 80, 144);
        save.player[15] = 200;
        continueFrom(save);
        waitFor(21, 3000);
        // potion counts are not in the save
        byte[][] potions = (byte[][]) get("potionStats");
        potions[0][0] = 1;
        press(LSK);
        press(LSK);
        waitFor(28, 1000);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        select();
        assertEquals(250, pos()[15]);
        assertEquals(0, potions[0][0]);
        press(RSK);
        waitFor(21, 1000);
    }

    /** '3' with a full gauge: the dragon rises, the gauge empties, the rain hits an enemy. */
    @Test
    public void dragonRainHitsEnemy() throws Exception
    {
        Save save = new Save(1, 2, 1, 3, 80, 144);
        // Rain drop 0 always falls at x 5..14 from above the top, so an enemy at (0, 16) is hit.
        placeEnemy(save, 0, 16);
        continueFrom(save);
        waitFor(21, 3000);
        final int[] p = pos();
        final int[] dragon = (int[]) get("dragonState");
        final int[] e = enemies()[0];
        press('3');
        assertEquals(1, dragon[6]);
        waitUntil(3000, () -> p[17] == 0);
        assertTrue(dragon[1] <= 166);
        waitUntil(5000, () -> e[14] < 150);
        assertEquals(150 - ((byte[][][]) get("damageTable"))[0][0][0] * 10, e[14]);
        waitUntil(10000, () -> dragon[6] == 0);
        press('3');
        Thread.sleep(300);
        assertEquals(0, dragon[6]);
    }

    /** HP below 150 opens event 5 (text 17) once; FIRE closes it back to play. */
    @Test
    public void eventMessageShowsOnce() throws Exception
    {
        Save save = new Save(1, 2, 1, 3, 80, 144);
        save.player[15] = 140;
        continueFrom(save);
        waitFor(30, 3000);
        // The game thread marks the message read once its text is loaded, just after screen 30 is set.
        waitUntil(1000, () -> ((byte[]) get("unlockFlags"))[4] == -1);
        assertEquals(text(17), get("textBuffer").toString());
        assertEquals(-1, ((byte[]) get("unlockFlags"))[4]);
        assertEquals(0x639A00, pixel(screen(), 1, 300));
        press(FIRE);
        waitFor(21, 1000);
        Thread.sleep(500);
        assertEquals(21, game.screenState);
        assertEquals(140, pos()[15]);
    }

    /** Puts a type-0 enemy (150 HP) into slot 0 of the save, standing still for its first ~3 s. */
    private static void placeEnemy(Save save, int x, int y)
    {
        int[] e = save.enemies[0];
        e[0] = e[7] = x;
        e[1] = e[8] = y;
        e[4] = 1;
        e[12] = 1;
        e[14] = 150;
        e[5] = -1;
        e[9] = 1;
        e[15] = -1;
        e[16] = -1;
    }

    /** Presses FIRE and waits until the attack ends (and the enemy's hit mark, if any, clears). */
    private static void swing(final int[] e) throws Exception
    {
        press(FIRE);
        waitUntil(3000, () -> pos()[3] == 0 && (e == null || e[16] == -1));
    }
}
