/*
 * Drives the home screen with key presses the way a player would, then checks gold, bags, equip
 * slots and the screen's private state fields. Each test starts from home(), which resets
 * GameState and shows the home menu. open(n) steps the menu cursor down to entry n and presses
 * FIRE. The first group walks each job end to end; the second pins the rules those jobs rest on,
 * such as prices, limits, clamping and which bag entries a sale or craft takes. All tests share
 * the static GameState, so each one sets the gold, level and bags it needs after home().
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Home jobs 26 to 33 (inn, shop, stat items, upgrades, monsters, workshop) and their rules. */
public class HomeTest extends HomeTestBase {

    @Test
    public void healAtTheInn() {
        home();
        GameState.level = 5;
        GameState.gold = 1000;
        GameState.life = 1;
        open(0); // 客栈
        press(FIRE); // 疗伤: the price and 是/否
        assertEquals(1, st("subState"));
        press(FIRE);
        assertEquals("FIRE does not pay", 1, GameState.life);
        // At level 5 the price is 100 plus 130 for each two whole levels; 5 / 2 = 2, so 360 is
        // paid and 640 is left.
        press(SOFT1);
        assertEquals(1000 - (100 + 130 * 2), GameState.gold);
        assertEquals(GameState.maxLife, GameState.life);
        assertEquals(1, st("itemSubState"));
        // itemSubState 1 shows the result; one more FIRE closes it and goes back to the menu list,
        // subState 0.
        press(FIRE);
        assertEquals(0, st("subState"));
    }

    @Test
    public void buyItemsAndMaterials() {
        home();
        GameState.gold = 1000;
        open(0);
        press(DOWN);
        press(FIRE); // 交易
        press(FIRE); // 购买, items tab
        // Bought stat items are appended to bag 4; it starts with four entries, so 大力丸 (id 2)
        // lands at index 4.
        press(DOWN, 2);
        press(FIRE); // 大力丸, 250
        assertEquals("大力丸放入行囊", status());
        assertEquals(750, GameState.gold);
        assertEquals(5, GameState.bags[4].size());
        assertEquals(2, entry(4, 4));
        // FIRE closes the result before RIGHT switches tabs; bought materials go to bag 1.
        press(FIRE);
        press(RIGHT); // materials tab
        press(DOWN);
        press(FIRE); // 铁矿, 30
        assertEquals("铁矿放入行囊", status());
        assertEquals(720, GameState.gold);
        assertEquals(1, entry(1, 0));
    }

    @Test
    public void sellItemsMaterialsAndMonsters() {
        home();
        // One material with id 2, and one monster entry whose low and high bytes are both 3; a
        // monster sells by its low byte.
        fill(1, 2, 1);
        fill(2, 3 | 3 << 8, 1);
        GameState.gold = 500;
        open(0);
        press(DOWN);
        press(FIRE); // 交易
        press(DOWN);
        press(FIRE); // 出售, items tab
        press(FIRE); // 止血草, sells for 15
        // Gold goes 500, 515, 535, 625 as the only row of each tab is sold.
        assertEquals("交易成功", status());
        assertEquals(515, GameState.gold);
        assertEquals(0, GameState.bags[0].size());
        press(FIRE);
        press(RIGHT);
        press(FIRE); // 灵木, 20
        assertEquals(535, GameState.gold);
        assertEquals(0, GameState.bags[1].size());
        press(FIRE);
        press(RIGHT);
        press(FIRE); // 虎妖, 90
        assertEquals(625, GameState.gold);
        assertEquals(0, GameState.bags[2].size());
        // Once the monster bag is empty the list has no selected row, which reads as rowIndex -1.
        assertEquals(-1, st("rowIndex"));
    }

    @Test
    public void useStatItem() {
        home();
        open(1); // 修炼
        press(FIRE); // 使用道具: bag 4 holds 养生丹 小力丹 小坚丹 小速丹
        // DOWN moves from 养生丹 to 小力丹 (id 11), which adds 1 to attack and is removed from the bag.
        press(DOWN);
        press(FIRE);
        assertEquals("提升攻击力:1点", status());
        assertEquals(GameData.startAttack + 1, GameState.attack);
        assertEquals(3, GameState.bags[4].size());
        assertFalse(GameState.bags[4].contains(new Integer(11)));
        // Closing the result returns to the 修炼 submenu, subState 1.
        press(FIRE);
        assertEquals(1, st("subState"));
    }

    @Test
    public void buyTheFiveUpgrades() {
        home();
        GameState.gold = 10000;
        open(1);
        press(DOWN);
        press(FIRE); // 升级
        assertEquals("升至中行囊需500两", status());
        // Each pass buys the option under the cursor, closes the result and moves DOWN, so each of
        // the five options is bought once, from level 0 to 1.
        for (int option = 0; option < 5; option++) {
            press(FIRE); // buy
            press(FIRE); // leave the result
            press(DOWN);
        }
        assertEquals(1, GameState.bagLevel);
        assertEquals(1, GameState.monsterBagLevel);
        assertEquals(1, GameState.captureLevel);
        assertEquals(1, GameState.equipSlotLevel);
        assertEquals(1, GameState.forgeLevel);
        // Costs in menu order are 500, 600, 800, 1000 and 700, 3600 in all, leaving 6400.
        assertEquals(10000 - 500 - 600 - 800 - 1000 - 700, GameState.gold);
        // After five DOWNs the cursor rests on 返回.
        press(FIRE); // 返回
        assertEquals(0, st("subState"));
    }

    @Test
    public void equipAndUnequipMonsters() {
        home();
        fill(2, 3 | 3 << 8, 1);
        open(2); // 妖怪: the equipped tab is empty
        assertEquals(-1, st("rowIndex"));
        press(RIGHT); // 妖怪袋
        press(FIRE);
        assertEquals("装备虎妖", status());
        // Equipping unpacks the entry: the low byte goes to equipSlots[0][0] and the high byte to
        // equipSlots[0][1], and the entry leaves bag 2.
        assertEquals(3, GameState.equipSlots[0][0]);
        assertEquals(3, GameState.equipSlots[0][1]);
        assertEquals(0, GameState.bags[2].size());
        press(FIRE);
        press(LEFT); // 已装备
        press(FIRE);
        assertEquals("卸下虎妖", status());
        // Unequipping marks the slot empty with -1 and packs the two bytes back into one bag 2
        // entry.
        assertEquals(-1, GameState.equipSlots[0][0]);
        assertEquals(3 | 3 << 8, entry(2, 0));
    }

    @Test
    public void repairSkillUses() {
        home();
        // Slot 0 holds monster 3 with 1 use; refreshState rebuilds the derived values from the
        // slots before the screen reads them.
        GameState.equipSlots[0][0] = 3;
        GameState.equipSlots[0][1] = 1;
        GameState.refreshState();
        GameState.gold = 100;
        open(3); // 工坊
        press(FIRE); // 修复法术: 利爪, 10 a use, 2 missing
        // The cost is missing uses times the price per use: (3 - 1) * 10 = 20. Paying restores the
        // uses to 3.
        assertEquals(20, st("repairCost"));
        press(FIRE);
        assertEquals(80, GameState.gold);
        assertEquals(3, GameState.equipSlots[0][1]);
        // Opening the repair again finds nothing left to pay for.
        press(FIRE);
        assertEquals("nothing left to repair", 0, st("repairCost"));
    }

    @Test
    public void craftARareRecipe() {
        home();
        // forgeLevel 2 makes crafting succeed whatever the random roll is.
        GameState.forgeLevel = 2;
        fill(1, 3, 1);
        fill(1, 4, 1);
        open(3);
        press(DOWN);
        press(FIRE); // 合成
        press(RIGHT); // materials
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("寒玉 朱砂 ", status());
        // POUND drops both picks and leaves the picks line blank.
        press(POUND);
        assertEquals("  ", status());
        press(SOFT1);
        assertEquals("-6 needs two picks", 2, GameState.bags[1].size());
        // Picking again: UP goes back to the first material, so the same two rows are chosen.
        press(UP);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(SOFT1);
        assertEquals("合成:九尾狐", status());
        assertEquals(0, GameState.bags[1].size());
        // The rare pair gives monster 28, packed with high byte 5, in bag 2.
        assertEquals(28 | 5 << 8, entry(2, 0));
    }

    // Rules the jobs rest on.

    @Test
    public void healCostsOneHundredPlus130PerTwoLevelsAndShortGoldHealsNothing() {
        home();
        GameState.gold = 100;
        GameState.life = 1;
        open(0);
        press(FIRE);
        press(SOFT1); // level 0: 100, all the gold there is
        assertEquals(0, GameState.gold);
        assertEquals(GameState.maxLife, GameState.life);
        press(FIRE);
        // Level 17 costs 100 + 130 * 8 = 1140, since 17 / 2 = 8.
        GameState.level = 17;
        GameState.gold = 100 + 130 * 8 - 1; // level 17: one short
        GameState.life = 1;
        press(FIRE);
        press(SOFT1);
        // itemSubState 2 is the short-gold result; gold and life keep their values.
        assertEquals("抱歉，银两不足！", 2, st("itemSubState"));
        assertEquals(100 + 130 * 8 - 1, GameState.gold);
        assertEquals(1, GameState.life);
    }

    @Test
    public void sellingFromTheItemTabTakesEachRowFromItsOwnBag() {
        home();
        // One 回城符 (id 5) in bag 3, so the items tab lists the rows of bag 0, then bag 3, then bag
        // 4.
        fill(3, 5, 1);
        open(0);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE); // 出售: rows are bag 0 (止血草), bag 3 (回城符), bag 4 (养生丹 ...)
        press(DOWN);
        press(FIRE); // 回城符, 40
        assertEquals(0, GameState.bags[3].size());
        assertEquals(GameData.startGold + 40, GameState.gold);
        // After the sale bag 3 is empty, so the rows close up and row 1, still under the cursor,
        // is the first entry of bag 4.
        press(FIRE);
        press(FIRE); // row 1 is now 养生丹, 50
        assertEquals(3, GameState.bags[4].size());
        assertFalse(GameState.bags[4].contains(new Integer(7)));
        // Bag 0's 止血草 is untouched, which shows that each row is sold from its own bag.
        assertEquals(1, GameState.bags[0].size());
        assertEquals(GameData.startGold + 40 + 50, GameState.gold);
    }

    @Test
    public void statItemAtTheCapIsClampedAndStillUsedUp() {
        home();
        // Bag 4 is emptied first so that 麒麟角 is the only row and FIRE uses it.
        GameState.bags[4].removeAllElements();
        fill(4, 14, 1); // 麒麟角, attack +10
        GameState.attack = 250;
        open(1);
        press(FIRE);
        press(FIRE);
        assertEquals("已到最大值！", status());
        // 250 + 10 is past attackCap, so attack is set to the cap, yet the item is still removed.
        assertEquals(GameData.attackCap, GameState.attack);
        assertEquals(0, GameState.bags[4].size());
        assertEquals(-1, st("rowIndex"));
    }

    @Test
    public void equipNeedsAFreeSlotAndUnequipARoomInTheMonsterBag() {
        home();
        // Slot 0 is already taken, so the first equip finds no free slot.
        GameState.equipSlots[0][0] = 3;
        GameState.equipSlots[0][1] = 3;
        for (int i = 0; i < 5; i++) {
            fill(2, i | 3 << 8, 1); // the monster bag's 5 places, full
        }
        open(2);
        press(RIGHT);
        press(FIRE);
        assertEquals("装备失败", status());
        assertEquals(5, GameState.bags[2].size());
        // FIRE closes the failure, and LEFT goes to the equipped tab, where unequipping finds the
        // monster bag full.
        press(FIRE);
        press(LEFT);
        press(FIRE);
        assertEquals("卸下失败", status());
        assertEquals(3, GameState.equipSlots[0][0]);
        assertEquals(5, GameState.bags[2].size());
    }

    @Test
    public void repairWithTooLittleGoldChangesNothing() {
        home();
        GameState.equipSlots[0][0] = 3;
        GameState.equipSlots[0][1] = 1;
        GameState.refreshState();
        GameState.gold = 19; // the repair costs 20
        open(3);
        press(FIRE);
        press(FIRE);
        // The failure shows only in repairSuccess; gold and uses stay as they were.
        assertFalse("无法修复", ((Boolean) field(game.homeScreen, "repairSuccess")).booleanValue());
        assertEquals(19, GameState.gold);
        assertEquals(1, GameState.equipSlots[0][1]);
    }

    @Test
    public void craftingConsumesExactlyThePickedEntries() {
        home();
        GameState.forgeLevel = 2;
        // Bag 1 becomes [0, 3, 1, 4, 5], so the two picks, rows 1 and 3, are not next to each
        // other; bag 4 gets 大力丸 (id 2) after its four starting entries.
        fill(1, 0, 1);
        fill(1, 3, 1); // 寒玉
        fill(1, 1, 1);
        fill(1, 4, 1); // 朱砂
        fill(1, 5, 1); // 妖丹
        fill(4, 2, 1); // 大力丸
        open(3);
        press(DOWN);
        press(FIRE);
        // two picks from bag 1, the first above the second
        press(RIGHT);
        press(DOWN);
        press(FIRE);
        press(DOWN, 2);
        press(FIRE);
        // Only rows 1 and 3 are removed, leaving [0, 1, 5].
        press(SOFT1);
        assertEquals("合成:九尾狐", status());
        assertEquals("[0, 1, 5]", GameState.bags[1].toString());
        press(FIRE);
        // the item tab lists bags 0, 3 and 4 in a row: row 5 is the last entry of bag 4
        press(LEFT);
        press(DOWN, 5);
        // Row 5 is 大力丸, and DOWN 2 on the materials tab reaches 妖丹 (id 5). Item 2 plus material 5
        // gives item 14, which takes id 2's place at the end of bag 4.
        press(FIRE);
        press(RIGHT);
        press(DOWN, 2);
        press(FIRE);
        press(SOFT1);
        assertEquals("合成:麒麟角", status());
        assertEquals("[7, 11, 15, 19, 14]", GameState.bags[4].toString());
        assertEquals("[0, 1]", GameState.bags[1].toString());
        assertEquals(1, GameState.bags[0].size());
        press(FIRE);
        // no recipe: both inputs are used up all the same
        press(LEFT);
        press(RIGHT);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(SOFT1);
        assertEquals("合成失败！", status());
        assertEquals(0, GameState.bags[1].size());
    }
}
