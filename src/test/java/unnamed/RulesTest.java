package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules and error paths the jobs rest on: saves, bags, crafting, upgrades, settings, SMS. */
public class RulesTest extends HomeTestBase {

    @Test
    public void saveAndLoadKeepEveryField() throws Exception {
        deleteStore("FixSword3");
        GameState.reset();
        GameState.level = 7;
        GameState.gold = 12345;
        GameState.attack = 41;
        GameState.defense = 22;
        GameState.maxLife = 333;
        GameState.life = 111;
        GameState.speed = 17;
        GameState.forgeLevel = 1;
        GameState.bagLevel = 2;
        GameState.equipSlotLevel = 2;
        GameState.captureLevel = 3;
        GameState.monsterBagLevel = 1;
        GameState.progress = 5;
        fill(1, 4, 2);
        fill(2, 5 | 3 << 8, 1);
        fill(3, 6, 1);
        GameState.equipSlots[0][0] = 10;
        GameState.equipSlots[0][1] = 2;
        GameState.equipSlots[2][0] = 3;
        GameState.equipSlots[2][1] = 1;
        GameState.collection[5][0] = 1;
        GameState.collection[28][1] = 1;
        GameState.collectionComplete = true;
        Vector[] bags = new Vector[5];
        for (int b = 0; b < 5; b++) {
            bags[b] = (Vector) GameState.bags[b].clone();
        }
        try {
            assertTrue(UiUtil.saveRecords((byte) 1));

            // The slot list reads level and gold from each record; slot 0 is a blank filler.
            assertFalse(UiUtil.loadRecords());
            assertEquals(-1, UiUtil.savedSlots[0]);
            assertEquals(7, UiUtil.savedSlots[1]);
            assertEquals(12345, UiUtil.savedGold[1]);
            assertEquals(-1, UiUtil.savedSlots[2]);

            GameState.reset();
            assertFalse(UiUtil.loadRecord((byte) 2));
            assertTrue(UiUtil.loadRecord((byte) 1));
            assertArrayEquals(new int[] {7, 12345, 41, 22, 333, 111, 17, 1, 2, 2, 3, 1},
                    new int[] {GameState.level, GameState.gold, GameState.attack, GameState.defense,
                        GameState.maxLife, GameState.life, GameState.speed, GameState.forgeLevel,
                        GameState.bagLevel, GameState.equipSlotLevel, GameState.captureLevel, GameState.monsterBagLevel});
            assertArrayEquals(bags, GameState.bags);
            assertArrayEquals(new byte[][] {{10, 2}, {-1, -1}, {3, 1}}, GameState.equipSlots);
            assertEquals(1, GameState.collection[0][0]);
            assertEquals(1, GameState.collection[5][0]);
            assertEquals(-1, GameState.collection[5][1]);
            assertEquals(1, GameState.collection[28][1]);
            assertEquals(-1, GameState.collection[30][0]);
            assertTrue(GameState.collectionComplete);
            assertEquals(5, GameState.progress);
            assertEquals("derived values rebuilt on load", 2, GameState.equippedCount);
        } finally {
            GameState.reset();
        }
    }

    @Test
    public void bagLimitsAndPrices() {
        GameState.reset();
        // Bags 0, 1, 3 and 4 share the bag limit (15 at first); bag 2 is not counted.
        fill(2, 0, 20);
        fill(1, 0, 9);
        assertTrue(GameState.hasBagSpace());
        fill(3, 5, 1);
        assertFalse(GameState.hasBagSpace());
        GameState.bagLevel = 1;
        assertTrue(GameState.hasBagSpace());

        // Bought items go to the bag of their kind, materials to bag 1, and each price is paid.
        GameState.reset();
        GameState.gold = 1000;
        assertTrue(GameState.buyItem(0, 0));
        assertTrue(GameState.buyItem(0, 4));
        assertTrue(GameState.buyItem(0, 6));
        assertTrue(GameState.buyItem(1, 5));
        assertEquals(1000 - 30 - 200 - 300 - 100, GameState.gold);
        assertEquals(0, entry(0, 1));
        assertEquals(4, entry(4, 4));
        assertEquals(6, entry(3, 0));
        assertEquals(5, entry(1, 0));

        // Selling pays the sell price of the entry at that position and removes only it; a packed
        // monster entry sells by its low byte.
        fill(1, 2, 1);
        fill(2, 5 | 3 << 8, 1);
        assertTrue(GameState.sellItem(1, 0));
        assertEquals(370 + 50, GameState.gold);
        assertEquals(1, GameState.bags[1].size());
        assertEquals(2, entry(1, 0));
        assertTrue(GameState.sellItem(2, 0));
        assertEquals(370 + 50 + 200, GameState.gold);
        assertTrue(GameState.bags[2].isEmpty());
    }

    @Test
    public void combineItems() {
        GameState.reset();
        GameState.forgeLevel = 2; // 100 %
        // Recipe 23 = item 0 + material 0, in either order; the result is an item.
        fill(1, 0, 2);
        assertEquals(23, GameState.combineItems((byte) 0, (byte) 0, (byte) 1, (byte) 0));
        assertFalse(GameState.craftedMonster);
        fill(0, 0, 1);
        assertEquals(23, GameState.combineItems((byte) 1, (byte) 0, (byte) 0, (byte) 0));
        assertTrue(GameState.bags[0].isEmpty() && GameState.bags[1].isEmpty());
        // Items from bag 4 count as items: 14 = item 2 + material 5.
        fill(4, 2, 1);
        fill(1, 5, 1);
        assertEquals(14, GameState.combineItems((byte) 1, (byte) 0, (byte) 4, (byte) 4));
        assertEquals(4, GameState.bags[4].size());

        // The rare recipe (materials 3 + 4) gives monster 28; two picks from one bag take exactly
        // those two entries.
        fill(1, 3, 1);
        fill(1, 4, 1);
        fill(1, 0, 1);
        assertEquals(28, GameState.combineItems((byte) 1, (byte) 0, (byte) 1, (byte) 1));
        assertTrue(GameState.craftedMonster);
        assertEquals(1, GameState.bags[1].size());
        assertEquals(0, entry(1, 0));

        // A failed roll (75 with seed 1) consumes both inputs at the 60 % tier, not at 80 %.
        fill(0, 0, 1);
        GameState.forgeLevel = 0;
        UiUtil.random.setSeed(1);
        assertEquals(-1, GameState.combineItems((byte) 0, (byte) 0, (byte) 1, (byte) 0));
        assertTrue(GameState.bags[0].isEmpty() && GameState.bags[1].isEmpty());
        fill(0, 0, 1);
        fill(1, 0, 1);
        GameState.forgeLevel = 1;
        UiUtil.random.setSeed(1);
        assertEquals(23, GameState.combineItems((byte) 0, (byte) 0, (byte) 1, (byte) 0));
    }

    @Test
    public void upgradeTiers() {
        home();
        press(DOWN);
        press(FIRE); // 修炼
        press(DOWN);
        press(FIRE); // 升级, on 扩充行囊
        // The next tier's cost is paid; one gold short fails; the top tier cannot rise.
        GameState.bagLevel = 1;
        GameState.gold = 1499;
        press(FIRE, 2);
        assertEquals(1, GameState.bagLevel);
        assertEquals(1499, GameState.gold);
        GameState.gold = 1500;
        press(FIRE, 2);
        assertEquals(2, GameState.bagLevel);
        assertEquals(0, GameState.gold);
        GameState.bagLevel = 3;
        GameState.gold = 99999;
        press(FIRE, 2);
        assertEquals(3, GameState.bagLevel);
        assertEquals(99999, GameState.gold);
        GameState.reset();
    }

    @Test
    public void refreshStateDerivesFromSlotsAndBags() {
        GameState.reset();
        GameState.equipSlotLevel = 2;
        GameState.equipSlots[0] = new byte[] {13, 1};  // 11/6/5, no skill
        GameState.equipSlots[1] = new byte[] {5, 2};   // 12/3/8, has a skill
        GameState.equipSlots[2] = new byte[] {12, -1}; // 7/2/4, skill but no uses byte
        GameState.life = 500;
        GameState.gold = 100000;
        fill(3, 5, 1);
        GameState.refreshState();
        assertEquals(3, GameState.equippedCount);
        assertEquals(1, GameState.usableCount);
        assertEquals(1, GameState.usableIndex[0]);
        assertEquals(12, GameState.maxAttackBonus);
        assertEquals(6, GameState.maxDefenseBonus);
        assertEquals(5 + 8 + 4, GameState.equippedSpeed);
        assertEquals(GameState.maxLife, GameState.life);
        assertEquals(GameData.goldCap, GameState.gold);
        assertFalse(GameState.hasMap);

        // Only the equip slot level's slots count; a map in bag 3 sets hasMap.
        GameState.equipSlotLevel = 1;
        GameState.equipSlots[0] = new byte[] {-1, -1};
        fill(3, 6, 1);
        GameState.refreshState();
        assertEquals(1, GameState.equippedCount);
        assertEquals(1, GameState.equippedIndex[0]);
        assertEquals(3, GameState.maxDefenseBonus);
        assertEquals(8, GameState.equippedSpeed);
        assertTrue(GameState.hasMap);
        GameState.reset();
    }

    @Test
    public void cycleIndexWraps() {
        assertEquals(3, UiUtil.cycleIndex(true, (byte) 2, 3));
        assertEquals(0, UiUtil.cycleIndex(true, (byte) 3, 3));
        assertEquals(3, UiUtil.cycleIndex(false, (byte) 0, 3));
        assertEquals(1, UiUtil.cycleIndex(false, (byte) 2, 3));
        assertEquals(-1, UiUtil.cycleIndex(true, (byte) -1, 3));
        assertEquals(0, UiUtil.cycleIndex(false, (byte) 0, -1));
    }

    @Test
    public void decodeBase64PairRejections() {
        assertTrue(UiUtil.decodeBase64Pair("0000"));
        assertEquals("", UiUtil.decodedKey);
        // More than two trailing '=' is refused, and both results are left empty.
        UiUtil.decodedValue = "x";
        assertFalse(UiUtil.decodeBase64Pair("0==="));
        assertEquals("", UiUtil.decodedKey);
        assertEquals("", UiUtil.decodedValue);
    }

    @Test
    public void settingsRecord() throws Exception {
        try {
            deleteStore("setting");
            new SettingsScreen(game);
            assertEquals(5, SettingsScreen.savedVolume);
            assertFalse(game.sound.muted);

            game.settingsScreen.handleKey(5);
            game.settingsScreen.handleKey(5);
            assertTrue(game.settingsScreen.handleKey(8));
            new SettingsScreen(game);
            assertEquals(7, SettingsScreen.savedVolume);
            RecordStore store = RecordStore.openRecordStore("setting", false);
            assertArrayEquals(new byte[] {1, 7}, store.getRecord(1));

            // A stored sound flag of 0 forces volume 0, whatever volume is stored.
            store.setRecord(1, new byte[] {0, 7}, 0, 2);
            store.closeRecordStore();
            new SettingsScreen(game);
            assertEquals(0, SettingsScreen.savedVolume);
            assertTrue(SettingsScreen.isSoundOff());
            assertTrue(game.sound.muted);
        } finally {
            deleteStore("setting");
            new SettingsScreen(game);
        }
    }

    @Test
    public void messageFlags() throws Exception {
        try {
            deleteStore("message");
            UiUtil.initMessageStore();
            assertFalse(UiUtil.isMessageFlagSet(3));
            // Out of range reads as set (map 1 needs no purchase) and cannot be written.
            assertTrue(UiUtil.isMessageFlagSet(-1));
            assertTrue(UiUtil.isMessageFlagSet(6));
            assertFalse(UiUtil.setMessageFlag(6));

            assertTrue(UiUtil.setMessageFlag(3));
            assertTrue(UiUtil.isMessageFlagSet(3));
            RecordStore store = RecordStore.openRecordStore("message", false);
            assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0}, store.getRecord(1));
            store.closeRecordStore();
            UiUtil.initMessageStore();
            assertTrue(UiUtil.isMessageFlagSet(3));
            assertFalse(UiUtil.isMessageFlagSet(2));
        } finally {
            deleteStore("message");
            UiUtil.initMessageStore();
        }
    }

    @Test(timeout = 20000)
    public void errorPaths() {
        home();
        fill(4, 7, 10); // 15 of 15
        press(FIRE);
        press(DOWN);
        press(FIRE); // 交易
        press(FIRE); // 购买, row 0 (30 gold)

        // A full bag: nothing bought, nothing paid.
        press(FIRE);
        press(FIRE);
        assertEquals(500, GameState.gold);
        assertEquals(1, GameState.bags[0].size());

        // Short gold: nothing bought.
        GameState.bags[4].removeElementAt(0);
        GameState.gold = 29;
        press(FIRE);
        press(FIRE);
        assertEquals(29, GameState.gold);
        assertEquals(1, GameState.bags[0].size());

        // Selling from the empty materials tab does nothing, and the list still takes keys.
        press(SOFT2);
        press(DOWN);
        press(FIRE); // 出售
        press(RIGHT);
        press(FIRE);
        assertEquals(29, GameState.gold);
        assertEquals(13, GameState.bags[4].size());
        press(LEFT);
        press(FIRE);
        assertEquals(29 + 15, GameState.gold);
        assertTrue(GameState.bags[0].isEmpty());

        // An unpaid purchase (no SMS service) answers false and clears the wait.
        assertTrue(UiUtil.decodeBase64Pair("0000"));
        UiUtil.loadResult = true;
        assertFalse(UiUtil.runWithWait(UiUtil.decodedValue, UiUtil.decodedKey));
        assertFalse(UiUtil.loading);
        GameState.reset();
    }
}
