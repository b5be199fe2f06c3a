package unnamed;

import static org.junit.Assert.*;
import static unnamed.MazeTest.tickUntil;

import org.junit.Test;

/** Jobs 20-25: the battle (BattleScreen), set up as the maze and the dial set it up. */
public class BattleTest extends GameTestBase {
    static BattleScreen b() {
        return game.battleScreen;
    }

    /** A maze battle (escape allowed, id -1), begun from inside maze 0 as MazeGame begins one. */
    static void mazeBattle(int foe0, int foe1, int foe2) {
        MazeTest.enterMaze(0, 1, 0);
        b().initBattle(foe0, foe1, foe2, 0, true, -1);
        show(b());
        assertEquals(0, b().state);
    }

    /** The challenge of zone z as the dial begins it: one zone foe, no escape, id z. */
    static void challenge(int z) {
        MainMenuScreen.cursor = (byte) (2 * z + 2);
        b().initBattle(-1, GameData.encounterFoes[z], -1, z, false, z);
        show(b());
        assertEquals(0, b().state);
    }

    /** Ticks the round until the hero's action has taken effect (or the round ended). */
    static void untilHeroActed() {
        tickUntil(() -> b().state != 2 || b().activeSlot == 3 && b().phase >= 2, 300);
    }

    /** Attacks the first living foe each round until the battle screen is left. */
    static void winBattle() {
        for (int i = 0; i < 30 && screen() == b(); i++) {
            tickUntil(() -> screen() != b() || b().state == 0, 400);
            if (screen() == b()) {
                press(FIRE);
                press(FIRE);
            }
        }
        assertNotSame(b(), screen());
    }

    static void strongHero() {
        MazeTest.fresh();
        GameState.attack = 999;
        GameState.maxLife = GameState.life = 999;
    }

    static int packed(int foe) {
        return foe | GameData.foes[foe].skillUses << 8;
    }

    /** A seed whose first UiUtil.randomBelow(bound) falls in [lo, hi). */
    static long seedFor(int bound, int lo, int hi) {
        for (long s = 1; ; s++) {
            UiUtil.random.setSeed(s);
            int r = UiUtil.randomBelow(bound);
            if (r >= lo && r < hi) {
                return s;
            }
        }
    }

    @Test
    public void attackAChosenFoe() {
        MazeTest.fresh();
        mazeBattle(2, 2, 2);
        press(FIRE); // attack
        press(DOWN, 2); // the third foe
        press(FIRE);
        untilHeroActed();
        int hp = GameData.foes[2].maxHp;
        assertEquals(hp - (GameState.attack - GameData.foes[2].defense), b().foes[2][1]);
        assertEquals(hp, b().foes[0][1]);
        assertEquals(hp, b().foes[1][1]);
    }

    @Test
    public void useAnEquippedMonstersSkill() {
        MazeTest.fresh(); // nothing equipped: the skill list is empty and confirms nothing
        mazeBattle(4, 4, 4);
        press(DOWN);
        press(FIRE);
        b().onKey(FIRE); // as the canvas hands it on, so that a throw is seen
        assertEquals(1, b().state);

        MazeTest.fresh();
        GameState.equipSlots[0][0] = 0; // a foe whose skill hits one target
        GameState.equipSlots[0][1] = 3;
        GameState.refreshState();
        assertEquals(1, GameData.skillDefs[GameData.foes[0].skill].damaging);
        mazeBattle(4, 4, 4);
        press(DOWN);
        press(FIRE); // skill list
        press(FIRE); // the first skill: pick its target
        press(DOWN);
        press(FIRE);
        untilHeroActed();
        assertEquals(2, GameState.equipSlots[0][1]);
        GameData.Skill s = GameData.skillDefs[GameData.foes[0].skill];
        int base = s.power + GameState.attack + GameData.foes[0].attack / 2 - GameData.foes[4].defense;
        int hp = GameData.foes[4].maxHp;
        assertTrue(b().foes[1][1] <= hp - base && b().foes[1][1] > hp - base - s.spread);
        assertEquals(hp, b().foes[0][1]);
        assertEquals(hp, b().foes[2][1]);
    }

    @Test
    public void useAHealingItem() {
        MazeTest.fresh();
        GameState.life = 50;
        mazeBattle(-1, 0, -1);
        press(DOWN, 2);
        press(FIRE); // item list: bag 0 holds the healing item
        press(FIRE);
        untilHeroActed();
        assertEquals(50 + GameData.items[0].restoreAmount, GameState.life);
        assertEquals(0, GameState.bags[0].size());
    }

    @Test
    public void escapeFromAMazeBattle() {
        strongHero();
        MazeTest.enterMaze(0, 1, 0);
        MazeGame m = game.mazeScreen;
        int x = m.playerX, y = m.playerY, gold = GameState.gold;
        m.stepCount = 25;
        tickUntil(() -> screen() == b(), 50);
        press(UP); // escape is the last command
        for (int i = 0; i < 20 && screen() == b(); i++) {
            press(FIRE);
            press(SOFT1); // yes
            tickUntil(() -> screen() != b() || b().state == 0, 400);
        }
        assertSame(m, screen());
        assertEquals(x, m.playerX);
        assertEquals(y, m.playerY);
        assertEquals(gold, GameState.gold);
    }

    @Test
    public void victoryBringsGoldACaptureAndTheChallengeReward() {
        strongHero();
        GameState.captureLevel = 1;
        mazeBattle(-1, 1, -1); // a foe slower than the hero: the capture roll is the first draw
        UiUtil.random.setSeed(seedFor(100, GameData.captureUpgrades[0].limit, GameData.captureUpgrades[1].limit));
        int gold = GameState.gold;
        winBattle();
        assertSame(game.mazeScreen, screen());
        assertEquals(gold + GameData.foes[1].gold, GameState.gold);
        assertEquals(packed(1), ((Integer) GameState.bags[2].lastElement()).intValue());

        GameState.level = 1; // zone 0: maze cleared, boss not yet beaten
        gold = GameState.gold;
        challenge(0);
        winBattle();
        assertSame(game.mapScreen, screen());
        int boss = GameData.encounterFoes[0];
        assertEquals(gold + GameData.foes[boss].gold, GameState.gold);
        assertEquals(packed(boss), ((Integer) GameState.bags[2].lastElement()).intValue());
        assertEquals(2, GameState.level);
    }

    @Test
    public void defeatOffersARevivalThenGameOver() {
        MazeTest.fresh();
        GameState.life = 1;
        challenge(0);
        press(FIRE);
        press(FIRE);
        tickUntil(() -> b().state == 9, 300);
        press(SOFT1); // buy a revival: the SMS purchase answers unpaid
        assertEquals(8, b().state);
        assertEquals(0, GameState.life);
        press(FIRE);
        assertSame(game.titleScreen, screen());
    }

    // ---- rules the battle jobs rest on ----

    @Test
    public void escapeRefusedInAChallenge() {
        strongHero();
        challenge(0);
        press(UP);
        press(FIRE);
        UiUtil.random.setSeed(seedFor(100, 0, 70)); // a roll that would let the hero flee a maze battle
        press(SOFT1);
        tickUntil(() -> b().state != 2, 400);
        assertEquals(0, b().state);
        assertSame(b(), screen());
    }

    @Test
    public void untargetedSkillsHealOrHitEveryFoe() {
        MazeTest.fresh();
        GameState.life = 50;
        GameState.equipSlots[0][0] = 12; // a healing skill
        GameState.equipSlots[0][1] = 3;
        GameState.refreshState();
        assertEquals(0, GameData.skillDefs[GameData.foes[12].skill].damaging);
        mazeBattle(-1, 0, -1);
        press(DOWN);
        press(FIRE);
        press(FIRE); // starts at once, no target
        untilHeroActed();
        assertTrue(GameState.life > 50);
        assertEquals(2, GameState.equipSlots[0][1]);

        MazeTest.fresh();
        GameState.equipSlots[0][0] = 4; // a skill on all foes
        GameState.equipSlots[0][1] = 3;
        GameState.refreshState();
        assertEquals(2, GameData.skillDefs[GameData.foes[4].skill].damaging);
        mazeBattle(4, 4, 4);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        untilHeroActed();
        int hp = GameData.foes[4].maxHp;
        assertTrue(b().foes[0][1] < hp);
        assertEquals(b().foes[0][1], b().foes[1][1]);
        assertEquals(b().foes[0][1], b().foes[2][1]);
    }

    @Test
    public void emptyItemBagStartsNoRound() {
        MazeTest.fresh();
        GameState.bags[0].removeAllElements();
        mazeBattle(-1, 0, -1);
        press(DOWN, 2);
        press(FIRE);
        press(FIRE);
        assertEquals(1, b().state);
    }

    @Test
    public void captureNeedsTheModeChanceAndRoom() {
        long seed = seedFor(100, GameData.captureUpgrades[0].limit, GameData.captureUpgrades[1].limit);
        strongHero();
        mazeBattle(-1, 1, -1); // mode 0: the roll misses
        UiUtil.random.setSeed(seed);
        winBattle();
        assertEquals(0, GameState.bags[2].size());

        strongHero();
        GameState.captureLevel = (byte) (GameData.captureUpgrades.length - 1);
        for (int i = 0; i < GameData.monsterBagUpgrades[0].limit; i++) {
            GameState.bags[2].addElement(new Integer(packed(0)));
        }
        mazeBattle(-1, 1, -1); // monster bag full
        UiUtil.random.setSeed(seed);
        winBattle();
        assertEquals(GameData.monsterBagUpgrades[0].limit, GameState.bags[2].size());

        GameState.level = 1; // a challenge with a full monster bag: a fifth of the gold
        int gold = GameState.gold;
        challenge(0);
        winBattle();
        assertEquals(gold + GameData.foes[GameData.encounterFoes[0]].gold / 5, GameState.gold);
        assertEquals(GameData.monsterBagUpgrades[0].limit, GameState.bags[2].size());
        assertEquals(2, GameState.level);
    }
}
