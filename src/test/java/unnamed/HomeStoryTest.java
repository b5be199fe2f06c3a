package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** New game (job 2) and home jobs 34 to 40: collection, help, status, going out, system, SMS, ending. */
public class HomeStoryTest extends HomeTestBase {

    /** Attacks the first living foe until the battle has left for another screen. */
    static void fight() {
        for (int i = 0; i < 60 && screen() == game.battleScreen; i++) {
            press(FIRE);
            press(FIRE);
            tick(20);
        }
    }

    /** Holds FIRE in a scroll (state 8 or 10) until it ends; returns the ticks it took. */
    static int holdFireThroughScroll(int state) {
        game.keyPressed(FIRE);
        int ticks = 0;
        while (st("screenState") == state && ticks < 400) {
            tick(1);
            ticks++;
        }
        game.keyReleased(FIRE);
        tick(1);
        return ticks;
    }

    @Test
    public void newGameOpening() {
        GameScreen.openingScrollFlag = false;
        GameScreen.openingDialogFlag = false;
        GameScreen.prologueEndFlag = false;
        UiUtil.random.setSeed(2);
        GameState.collectionComplete = true; // a whole catalogue in the game played before
        show(game.titleScreen);
        press(FIRE); // title entry 0
        assertSame(game.homeScreen, screen());
        assertEquals(8, st("screenState")); // the opening scroll
        assertTrue("FIRE held scrolls fast", holdFireThroughScroll(8) < 150);
        assertEquals(13, st("screenState"));
        assertEquals(GameData.messages[1].text, panelText());
        press(FIRE);
        assertSame(game.battleScreen, screen()); // prologue battle A
        assertEquals(GameData.foes.length - 2, game.battleScreen.foes[1][0]);
        fight();
        assertEquals(20, st("screenState")); // the dialog before battle B
        for (int i = 0; i < 10 && screen() == game.homeScreen; i++) {
            press(FIRE);
        }
        assertSame(game.battleScreen, screen());
        assertEquals(GameData.foes.length - 1, game.battleScreen.foes[1][0]);
        fight();
        assertEquals(14, st("screenState")); // the text after the prologue, on a fresh game
        assertEquals(GameData.startGold, GameState.gold);
        assertEquals(0, GameState.level);
        assertEquals(GameData.startAttack, GameState.attack);
        assertEquals(GameData.startMaxLife, GameState.life);
        assertEquals(0, GameState.bags[2].size());
        assertFalse(GameState.collectionComplete);
        press(FIRE);
        assertEquals(9, st("screenState")); // the god's dialog
        pressUntil(FIRE, 16, 10);
        assertEquals(16, st("screenState")); // the zone title, gone after 44 ticks
        tick(44);
        assertEquals(11, st("screenState"));
    }

    @Test
    public void collectionUnlockRecordAndView() {
        home();
        GameState.level = 2;
        fill(2, 5 | 5 << 8, 1); // 狼王, the zone-0 foe
        open(4); // 图鉴
        press(FIRE); // 密传
        press(LEFT);
        press(DOWN, 4); // tab 4 row 4: 九尾狐, locked, with a recipe
        assertEquals("开密传需要100两", status());
        press(FIRE);
        assertEquals(400, GameState.gold);
        assertEquals(1, GameState.collection[28][1]);
        press(FIRE);
        assertEquals("寒玉 + 朱砂", status());
        press(SOFT2);
        press(DOWN);
        press(FIRE); // 记录
        press(FIRE);
        assertEquals(1, GameState.collection[5][0]);
        assertEquals(3, GameState.level);
        assertEquals(9, st("screenState")); // the next zone's dialog, then its title
        pressUntil(FIRE, 16, 10);
        press(FIRE);
        assertEquals(11, st("screenState"));
        open(4);
        press(DOWN, 2);
        press(FIRE); // 观看
        press(DOWN, 5); // 狼王
        assertEquals(GameData.foes[5].descriptionText, status());
        press(FIRE);
        assertEquals(2, st("itemSubState"));
        assertNotNull(field(game.homeScreen, "foeImage"));
    }

    @Test
    public void helpPages() {
        home();
        open(5);
        press(FIRE); // the first topic
        assertEquals(GameData.helpPages[0], panelText());
        press(SOFT2);
        assertEquals(0, st("subState"));
        press(DOWN, GameData.optionMenu.length - 1);
        press(FIRE); // 返回
        assertEquals(11, st("screenState"));
    }

    @Test
    public void statusPage() {
        home();
        GameState.equipSlots[0][0] = 3;
        GameState.equipSlots[0][1] = 3;
        GameState.bagLevel = 1; // earns the second title
        open(6);
        assertEquals(6, st("screenState"));
        assertEquals(GameData.foes[3].speed, GameState.equippedSpeed);
        assertEquals(1, GameState.progress);
        press(FIRE);
        assertEquals(11, st("screenState"));
    }

    @Test
    public void goOutToTheDial() {
        home();
        open(7);
        assertSame(game.mapScreen, screen());
        assertEquals(0, MainMenuScreen.cursor);
        assertEquals(0, state(game.mapScreen, "state"));
    }

    @Test
    public void systemMenu() {
        deleteStore("FixSword3");
        home();
        GameState.level = 4;
        GameState.gold = 1234;
        press(SOFT1);
        assertEquals(12, st("screenState"));
        press(FIRE); // 继续游戏
        assertEquals(11, st("screenState"));
        press(SOFT1);
        press(DOWN);
        press(FIRE); // 储存进度
        press(DOWN);
        press(FIRE); // slot 1
        assertEquals(0, st("subState"));
        UiUtil.loadRecords();
        assertEquals(-1, UiUtil.savedSlots[0]);
        assertEquals(4, UiUtil.savedSlots[1]);
        assertEquals(1234, UiUtil.savedGold[1]);
        press(DOWN);
        press(FIRE); // 游戏设置
        assertEquals(3, st("subState"));
        press(SOFT2);
        assertEquals(0, st("subState"));
        press(DOWN);
        press(FIRE); // 游戏帮助: the help text over the frozen screen
        assertEquals(3, GameCanvas.getState(game));
        press(SOFT2);
        assertEquals(2, GameCanvas.getState(game));
        press(DOWN);
        press(FIRE); // 回主选单
        assertSame(game.titleScreen, screen());
    }

    @Test
    public void smsRedemptionAnswersUnpaid() {
        home();
        int gold = GameState.gold;
        int items = GameState.bags[0].size() + GameState.bags[1].size() + GameState.bags[3].size() + GameState.bags[4].size();
        press(SOFT2);
        assertEquals(17, st("screenState"));
        String[] intros = {"SMS-Intro0", "SMS-Intro4", "SMS-Intro6", "SMS-Intro7"};
        for (int offer = 1; offer <= 4; offer++) {
            press(DOWN, offer);
            press(FIRE);
            if (offer == 2 || offer == 3) {
                press(FIRE); // the first row of the list
            }
            assertEquals("offer " + offer, 18, st("screenState")); // the purchase prompt
            assertEquals(UiUtil.readAppProperty(intros[offer - 1], game), panelText());
            press(SOFT1); // 是: no SMS service, so unpaid
            assertEquals(17, st("screenState"));
            assertEquals(0, st("subState"));
        }
        assertEquals(gold, GameState.gold);
        assertEquals(items, GameState.bags[0].size() + GameState.bags[1].size() + GameState.bags[3].size() + GameState.bags[4].size());
        assertEquals(0, GameState.bags[2].size());
    }

    @Test
    public void endingAfterTheLastRecord() {
        deleteStore("FixSword3");
        home();
        GameState.level = 17;
        fill(2, 30 | 5 << 8, 1); // 鬼王, the last zone foe
        open(4);
        press(DOWN);
        press(FIRE); // 记录
        press(FIRE);
        assertEquals(9, st("screenState")); // the final dialog
        assertEquals(2, st("subState"));
        pressUntil(FIRE, 10, 12);
        assertEquals(10, st("screenState")); // the ending scroll
        holdFireThroughScroll(10);
        assertEquals(15, st("screenState")); // the end picture
        press(FIRE);
        assertSame(game.mapScreen, screen());
        assertEquals("the save prompt", 7, state(game.mapScreen, "state"));
        press(FIRE); // slot 0
        tick(1);
        assertSame(game.titleScreen, screen());
        UiUtil.loadRecords();
        assertEquals(17, UiUtil.savedSlots[0]);
    }

    // Rules the jobs rest on.

    @Test
    public void smsOffersCheckTheirLimitsBeforeAskingForAPurchase() {
        home();
        GameState.gold = GameData.goldCap - 2999; // 3000 more would pass the cap
        while (GameState.bags[0].size() + GameState.bags[1].size() + GameState.bags[3].size() + GameState.bags[4].size() < GameData.bagUpgrades[0].limit) {
            fill(1, 0, 1); // bags full: no item, no gift pack
        }
        for (int i = 0; i < GameData.monsterBagUpgrades[0].limit; i++) {
            fill(2, i, 1); // monster bag full
        }
        press(SOFT2);
        String[] refusals = {"金不能超过" + GameData.goldCap + "！按确定返回", "不能超过行囊上限！按确定返回",
                "不能超过妖怪空间上限！按确定返回", "不能超过行囊上限，按确定返回"};
        for (int offer = 1; offer <= 4; offer++) {
            press(DOWN, offer - st("cursorIndex"));
            press(FIRE);
            if (offer == 2 || offer == 3) {
                press(FIRE);
            }
            assertEquals("offer " + offer + ": no purchase prompt", 17, st("screenState"));
            assertEquals(5, st("subState"));
            assertEquals(refusals[offer - 1], panelText());
            press(FIRE);
            assertEquals(0, st("subState"));
        }
        assertEquals(GameData.goldCap - 2999, GameState.gold);
    }

    @Test
    public void collectionRefusalsAndRecordsThatDoNotAdvance() {
        home();
        GameState.gold = 99;
        GameState.level = 2;
        fill(2, 0 | 3 << 8, 1); // 野狗精, recorded from the start
        fill(2, 1 | 3 << 8, 1); // 山猪怪, not the zone foe
        open(4);
        press(FIRE); // 密传
        press(DOWN);
        press(FIRE); // 山猪怪's, for 100 of the 99 gold
        assertEquals("抱歉，无法打开", status());
        assertEquals(99, GameState.gold);
        assertEquals(-1, GameState.collection[1][1]);
        press(FIRE);
        press(SOFT2);
        press(DOWN);
        press(FIRE); // 记录
        press(FIRE);
        assertEquals("已记录！", status());
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("a foe other than the zone foe", "记录入册！", status());
        assertEquals(1, GameState.collection[1][0]);
        assertEquals(2, GameState.level);
        assertEquals(4, st("screenState"));
        press(FIRE);
        press(SOFT2);
        press(DOWN);
        press(FIRE); // 观看
        press(DOWN, 2); // 狐狸精
        assertEquals("尚未记录", status());
        press(FIRE);
        assertEquals("no picture for an unrecorded foe", 0, st("itemSubState"));
        assertNull(field(game.homeScreen, "foeImage"));
    }
}
