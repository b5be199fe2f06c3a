/*
 * Drives the maze screen from the map dial and checks walking, stairs, encounters, item tiles, the
 * minimap and the maze menu. enterMaze picks a dial stop and a floor, then one tick builds the
 * grid. route searches breadth-first over 8-pixel hero positions for keys that reach a given tile
 * type, and walk presses them with stepCount held at 0 so that no encounter breaks in. fresh
 * resets GameState and seeds UiUtil.random with 1, so floors and rolls repeat from run to run. The
 * last tests call GameData's encounter and drop tables directly, many times per floor.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Jobs 14-19: the maze (MazeGame), entered from the map dial. */
public class MazeTest extends GameTestBase {
    /**
     * Each row is one 8-pixel step: the x change, the y change, and the key that makes it; index 0
     * to 3 is the direction.
     */
    static final int[][] STEPS = {{0, -8, UP}, {0, 8, DOWN}, {-8, 0, LEFT}, {8, 0, RIGHT}};

    static MazeGame maze() {
        return game.mazeScreen;
    }

    /** A fresh run with repeatable floors; a help page left open by a failed test is closed. */
    static void fresh() {
        // Canvas state 3 is the help page that maze menu entry 4 opens; SOFT2 closes it.
        if (GameCanvas.getState(game) == 3) {
            game.keyPressed(SOFT2);
        }
        // A test that failed mid-battle leaves the battle screen up, so the map is shown again
        // first.
        if (screen() == game.battleScreen) {
            show(game.mapScreen);
        }
        GameState.reset();
        GameState.refreshState();
        MainMenuScreen.askSaveOnEnter = false;
        // The same seed each run gives the same floor layouts and rolls.
        UiUtil.random.setSeed(1);
    }

    static void tickUntil(BooleanSupplier done, int max) {
        // Ticks one at a time until done holds or max ticks have passed, then fails if done is
        // still false.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            tick(1);
        }
        assertTrue("condition not reached in " + max + " ticks", done.getAsBoolean());
    }

    /** FIRE on the dial's stop of maze k (as far as level allows), then the floor is built. */
    static void enterMaze(int k, int level, int floor) {
        GameState.level = (byte) level;
        // Maze k sits at dial stop 2k + 1; for example, maze 1 is at stop 3.
        MainMenuScreen.cursor = (byte) (2 * k + 1);
        show(game.mapScreen);
        press(FIRE);
        assertSame(maze(), screen());
        // floorIndex is set after FIRE and before the tick that builds the floor, so that floor is
        // the one built; state 1 is walking.
        maze().floorIndex = floor;
        tick(1);
        assertEquals(1, MazeGame.state);
        assertEquals(floor, maze().floorIndex);
    }

    static int tile(int x, int y) {
        byte[][] g = maze().cellGrid;
        // Cells are 16 px; any point off the grid reads as tile 1, which keeps the search on the
        // grid.
        return x < 0 || y < 0 || x / 16 >= g.length || y / 16 >= g[0].length ? 1 : g[x / 16][y / 16];
    }

    /** Whether the hero's 16x16 box at (x, y) touches tile v (v = 0: lies on floor only). */
    static boolean box(int x, int y, int v) {
        // A 16 px box can span at most two 16 px cells each way, so its four corners cover every
        // cell it touches.
        boolean any = false, all = true;
        for (int t : new int[] {tile(x, y), tile(x, y + 15), tile(x + 15, y), tile(x + 15, y + 15)}) {
            any |= t == v;
            all &= t == v;
        }
        return v == 0 ? all : any;
    }

    /** Keys (one 8 px step each) to a spot and then the key that pushes into tile v; null if none. */
    static LinkedList<Integer> route(int v) {
        MazeGame m = maze();
        // Positions lie on an 8 px lattice, two per cell each way, so the lattice is twice the
        // cell count; a position's index is x / 8 + y / 8 * w.
        int w = m.cellGrid.length * 2, h = m.cellGrid[0].length * 2;
        // from holds d + 1 for the step that first reached each position, 0 while unvisited; the
        // start is marked -1.
        int[] from = new int[w * h];
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        int start = m.playerX / 8 + m.playerY / 8 * w;
        from[start] = -1;
        queue.add(start);
        while (!queue.isEmpty()) {
            int p = queue.poll(), x = p % w * 8, y = p / w * 8;
            for (int d = 0; d < 4; d++) {
                int nx = x + STEPS[d][0], ny = y + STEPS[d][1], n = nx / 8 + ny / 8 * w;
                // A neighbour that touches v ends the search. Unless v is 17 it must not also
                // touch 17, and when seeking 16 it must not touch 18, so the final push cannot
                // land on stairs and change the floor.
                if (box(nx, ny, v) && (v == 17 || !box(nx, ny, 17)) && (v != 16 || !box(nx, ny, 18))) {
                    LinkedList<Integer> keys = new LinkedList<Integer>();
                    keys.add(STEPS[d][2]);
                    // The path is rebuilt backwards: each position's stored step is undone by
                    // subtracting its offset in lattice units, and its key is put in front, until
                    // the start is reached.
                    for (int q = p; q != start; q -= STEPS[from[q] - 1][0] / 8 + STEPS[from[q] - 1][1] / 8 * w) {
                        keys.addFirst(STEPS[from[q] - 1][2]);
                    }
                    return keys;
                }
                // Only positions whose box lies wholly on floor tiles are queued, and each one
                // only once.
                if (nx >= 0 && ny >= 0 && box(nx, ny, 0) && from[n] == 0 && n != start) {
                    from[n] = d + 1;
                    queue.add(n);
                }
            }
        }
        // null means no reachable floor position borders tile v.
        return null;
    }

    /** Presses the keys; stepCount is kept low so that no random encounter interrupts the walk. */
    static void walk(LinkedList<Integer> keys) {
        assertNotNull("no way there", keys);
        for (int k : keys) {
            assertEquals(1, MazeGame.state);
            maze().stepCount = 0;
            press(k);
        }
    }

    static int count(int v) {
        int n = 0;
        for (byte[] col : maze().cellGrid) {
            for (byte t : col) {
                n += t == v ? 1 : 0;
            }
        }
        return n;
    }

    static int carried() {
        int n = 0;
        for (int b = 0; b < 5; b++) {
            n += GameState.bags[b].size();
        }
        return n;
    }

    static int itemOfKind(int kind) {
        // This loop has no bound: if no item has that kind, indexing runs past the array and
        // throws.
        for (int i = 0; ; i++) {
            if (GameData.items[i].kind == kind) {
                return i;
            }
        }
    }

    /** -6 opens the maze menu from walking; entry i is picked with DOWN and FIRE. */
    static void mazeMenu(int i) {
        // Up to four SOFT2 presses close whatever is open until walking (state 1) resumes.
        for (int n = 0; n < 4 && MazeGame.state != 1; n++) {
            press(SOFT2);
        }
        press(SOFT1);
        press(DOWN, i);
        press(FIRE);
    }

    /** Enters maze 0 at a floor that holds a reachable item tile; returns the way to face it. */
    static LinkedList<Integer> mazeWithItemTile() {
        // Tries seeds 1 to 49, rebuilding floor 0 of maze 0 each time, until an item tile can be
        // reached.
        for (int seed = 1; seed < 50; seed++) {
            UiUtil.random.setSeed(seed);
            enterMaze(0, 1, 0);
            LinkedList<Integer> r = route(16);
            if (r != null) {
                return r;
            }
        }
        throw new AssertionError("no floor with an item tile");
    }

    @Test
    public void walkTheFloorsByTheirStairs() {
        fresh();
        enterMaze(1, 3, 0);
        MazeGame m = maze();
        // A floor with mazeCols columns has mazeCols * 3 + 1 cells across, and likewise rows down.
        assertEquals(GameData.mazeFloors[1][0].mazeCols * 3 + 1, m.cellGrid.length);
        assertEquals(GameData.mazeFloors[1][0].mazeRows * 3 + 1, m.cellGrid[0].length);
        int d = 0;
        // Takes the first direction in which both one step and two steps land wholly on floor.
        while (!box(m.playerX + 2 * STEPS[d][0], m.playerY + 2 * STEPS[d][1], 0)
                || !box(m.playerX + STEPS[d][0], m.playerY + STEPS[d][1], 0)) {
            d++;
        }
        int x = m.playerX, y = m.playerY;
        game.keyPressed(STEPS[d][2]);
        // Holding the key for 3 ticks moves two steps; after release, 3 more ticks leave the hero
        // where it is.
        tick(3);
        assertEquals(x + 2 * STEPS[d][0], m.playerX);
        assertEquals(y + 2 * STEPS[d][1], m.playerY);
        game.keyReleased(STEPS[d][2]);
        tick(1);
        x = m.playerX;
        y = m.playerY;
        tick(3);
        assertEquals(x, m.playerX);
        assertEquals(y, m.playerY);

        // Tile 18 leads to the next floor and tile 17 back to the previous one.
        walk(route(18));
        tick(1);
        assertEquals(1, m.floorIndex);
        assertEquals(1, MazeGame.state);
        assertEquals(GameData.mazeFloors[1][1].mazeCols * 3 + 1, m.cellGrid.length);
        walk(route(17));
        tick(1);
        assertEquals(0, m.floorIndex);
        assertEquals(1, MazeGame.state);
        assertSame(m, screen());
    }

    @Test
    public void meetFoesAndComeBackToTheSameSpot() {
        fresh();
        enterMaze(0, 1, 0);
        MazeGame m = maze();
        byte[][] grid = m.cellGrid;
        int x = m.playerX, y = m.playerY, gold = GameState.gold;
        GameState.attack = 999;
        GameState.maxLife = GameState.life = 999;
        // With stepCount at 25 a battle starts within a few ticks; attack and life of 999 let
        // winBattle end it.
        m.stepCount = 25;
        tickUntil(() -> screen() == game.battleScreen, 50);
        BattleTest.winBattle();
        assertSame(m, screen());
        // It is the same grid object, so the floor was not rebuilt after the battle.
        assertSame(grid, m.cellGrid);
        assertEquals(x, m.playerX);
        assertEquals(y, m.playerY);
        assertEquals(0, m.floorIndex);
        assertEquals(1, MazeGame.state);
        assertTrue(GameState.gold > gold);
    }

    @Test
    public void pickUpAnItemTile() {
        fresh();
        walk(mazeWithItemTile());
        int tiles = count(16), gold = GameState.gold, items = carried();
        press(FIRE);
        // pendingDrop holds the drawn type and id: type 5 adds id as gold, and any other type
        // appends id to the bag of that number.
        int type = GameData.pendingDrop[0], id = GameData.pendingDrop[1];
        if (type == 5) {
            assertEquals(gold + id, GameState.gold);
        } else {
            assertEquals(items + 1, carried());
            assertEquals(id, ((Integer) GameState.bags[type].lastElement()).intValue());
        }
        assertEquals(tiles - 1, count(16));
        // After 30 ticks the pickup result has passed and walking resumes.
        tick(30);
        assertEquals(1, MazeGame.state);
    }

    @Test
    public void minimapWhileAMapIsCarried() {
        fresh();
        enterMaze(0, 1, 0);
        // With no map item SOFT2 shows no minimap; a kind 6 item in bag 3, followed by
        // refreshState, turns it on.
        press(SOFT2);
        assertFalse(maze().minimapShown);
        GameState.bags[3].addElement(new Integer(itemOfKind(6)));
        GameState.refreshState();
        press(SOFT2);
        assertTrue(maze().minimapShown);
        press(SOFT2);
        assertFalse(maze().minimapShown);
    }

    @Test
    public void mazeMenu() {
        fresh();
        // A kind 5 item is the one that leaves the maze; bag 1 gets material 0 to test the
        // materials tab.
        GameState.bags[3].addElement(new Integer(itemOfKind(5)));
        GameState.bags[1].addElement(new Integer(0));
        GameState.life = 50;
        enterMaze(0, 1, 0);
        // Menu entries 1 and 2 lead to states 10 and 11; state 11 lists the bags.
        mazeMenu(1);
        assertEquals(10, MazeGame.state);
        mazeMenu(2);
        assertEquals(11, MazeGame.state);
        press(POUND); // tab 0 lists bags 0, 3, 4: the healing item comes first
        // Life rises by item 0's restoreAmount and the item is used up.
        assertEquals(50 + GameData.items[0].restoreAmount, GameState.life);
        assertEquals(0, GameState.bags[0].size());
        press(FIRE);
        press(DOWN);
        press(STAR); // the first stat item (bag 4) follows the leave-maze item
        // STAR takes the stat item out of bag 4, while bag 3 keeps the leave-maze item.
        assertEquals(3, GameState.bags[4].size());
        assertEquals(1, GameState.bags[3].size());
        press(RIGHT);
        press(POUND); // nothing to use on the materials tab
        assertEquals(11, MazeGame.state);
        // On the materials tab STAR still removes the material.
        press(STAR);
        assertEquals(0, GameState.bags[1].size());

        // Entry 3 leads to state 15, and SOFT2 from there gives state 9.
        mazeMenu(3);
        assertEquals(15, MazeGame.state);
        press(SOFT2);
        assertEquals(9, MazeGame.state);
        mazeMenu(4);
        assertEquals(3, GameCanvas.getState(game));
        press(SOFT2);
        assertEquals(2, GameCanvas.getState(game));
        assertSame(maze(), screen());

        mazeMenu(2);
        // Using the leave-maze item returns to the map and uses it up.
        press(POUND); // the leave-maze item
        assertSame(game.mapScreen, screen());
        assertEquals(0, GameState.bags[3].size());

        enterMaze(0, 1, 0);
        // Entry 5 goes to the title screen.
        mazeMenu(5);
        assertSame(game.titleScreen, screen());
    }

    @Test
    public void leavePastTheLastFloorClearsTheMaze() {
        fresh();
        // Level 3 with the last floor of maze 1: stairs 18 past that floor clear the maze and
        // raise the level to 4.
        enterMaze(1, 3, GameData.mazeFloors[1].length - 1);
        walk(route(18));
        tickUntil(() -> screen() == game.mapScreen, 5);
        assertEquals(4, GameState.level);
    }

    // ---- rules the maze jobs rest on ----

    @Test
    public void levelStepsOnlyPastTheLastFloorOfAnUnclearedMaze() {
        fresh();
        enterMaze(1, 3, 0);
        walk(route(17)); // back out through the entrance
        tickUntil(() -> screen() == game.mapScreen, 5);
        assertEquals(3, GameState.level);
        // At level 4 maze 1 counts as cleared, so leaving past its last floor keeps the level at
        // 4.
        enterMaze(1, 4, GameData.mazeFloors[1].length - 1); // already cleared
        walk(route(18));
        tickUntil(() -> screen() == game.mapScreen, 5);
        assertEquals(4, GameState.level);
    }

    @Test
    public void pickupWithFullBagsKeepsNothing() {
        fresh();
        LinkedList<Integer> way = mazeWithItemTile();
        // Bag 1 is filled until no shared bag space is left.
        while (GameState.hasBagSpace()) {
            GameState.bags[1].addElement(new Integer(0));
        }
        walk(way);
        // Finds a seed whose first randomBelow(10) is 3 or more, then reseeds with it so that the
        // pickup's first roll is that one.
        int seed = 1;
        do {
            UiUtil.random.setSeed(++seed);
        } while (UiUtil.randomBelow(10) < 3); // a first roll that is not gold
        UiUtil.random.setSeed(seed);
        int tiles = count(16), gold = GameState.gold, items = carried();
        press(FIRE);
        // The drop is drawn but not kept, and the tile is still removed.
        assertNotEquals(5, GameData.pendingDrop[0]);
        assertEquals(gold, GameState.gold);
        assertEquals(items, carried());
        assertEquals(tiles - 1, count(16));
    }

    @Test
    public void encounterTablesFillTheMiddleSlotWithCatalogueFoes() {
        // The end of group 4 is the bound for foe ids.
        int catalogue = GameData.groupOffsets[4] + GameData.groupSizes[4];
        for (int k = 0; k < GameData.mazeFloors.length; k++) {
            for (int f = 0; f < GameData.mazeFloors[k].length; f++) {
                for (int i = 0; i < 100; i++) {
                    // The middle slot is always a foe, while a side slot may be -1 for none.
                    int middle = GameData.encounterFor(k, f, false), side = GameData.encounterFor(k, f, true);
                    assertTrue(middle >= 0 && middle < catalogue);
                    assertTrue(side >= -1 && side < catalogue);
                }
            }
        }
    }

    @Test
    public void collectItemDrawsAnEntryThatFitsItsBag() {
        for (int k = 0; k < GameData.mazeFloors.length; k++) {
            for (int f = 0; f < GameData.mazeFloors[k].length; f++) {
                for (int i = 0; i < 100; i++) {
                    // Each drop type is checked against what its bag holds: type 0 kind-0 items, 1
                    // materials, 3 kinds 5 or 6, 4 kinds 1 to 4, and 5 a positive amount of gold.
                    GameData.collectItem(k, f);
                    int type = GameData.pendingDrop[0], id = GameData.pendingDrop[1];
                    switch (type) {
                    case 0:
                        assertEquals(0, GameData.items[id].kind);
                        break;
                    case 1:
                        assertTrue(id >= 0 && id < GameData.materials.length);
                        break;
                    case 3:
                        assertTrue(GameData.items[id].kind == 5 || GameData.items[id].kind == 6);
                        break;
                    case 4:
                        assertTrue(GameData.items[id].kind >= 1 && GameData.items[id].kind <= 4);
                        break;
                    case 5:
                        assertTrue(id > 0);
                        break;
                    default:
                        fail("drop type " + type);
                    }
                }
            }
        }
    }
}
