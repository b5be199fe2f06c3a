/*
 * Runs a tile-based maze dungeon: each floor is carved as a random maze of cells, expanded into a
 * 16-pixel tile map with stair tiles and pickup obstacles, then walked by the player under a
 * scrolling view. Everything is driven by the static state byte: onKey records input or switches
 * state, onTick does the work for the current state, and render draws whatever that state shows.
 * startGame selects floor 0 with state 0, and the next onTick calls enterFloor, which runs
 * generateMaze and places the player beside the stair that leads back. Walking into a stair
 * changes floorIndex and returns to state 0; a floor index past either end hands control to the
 * map screen. The maze arrays, player position and view offset are shared by the generator, the
 * movement code and the drawing code.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MazeGame extends Screen {
   private static Image wallImage;
   private static Image roleImage;
   private Image tileImage1;
   private Image tileImage2;
   private Image tileImage3;
   private Image selectorImage;
   private Image arrowImage;
   /**
    * Pause-menu entries; their order is the menuIndex order that onTick's state 9 acts on (0
    * resume, 1 status, 2 bag, 3 settings, 4 help, 5 title screen).
    */
   public static String[] menuLabels = new String[]{"返回游戏", "状态", "行囊", "设置", "帮助", "回主菜单"};
   /**
    * Labels indexed by GameData.pendingDrop[0] when something is picked up; type 5 is money, which
    * goes to GameState.gold instead of the bag.
    */
   public static String[] itemTypeNames = new String[]{"道具", "材料", "妖怪", "道具", "道具", "钱"};
   /**
    * Second line of the pickup box drawn in state 4; onTick state 2 sets it to the bag-full text,
    * the stored text, or empty for money.
    */
   private String message;
   /**
    * Text shown in the bag's detail frame: the selected entry's description, or the result of
    * using an item.
    */
   private String detailText;
   private byte menuIndex;
   private byte tabIndex;
   /**
    * Index into the current tab's list, counted across bags 0, 3 and 4 on tab 0; -1 means the list
    * is empty and blocks moving, using and discarding.
    */
   private byte listCursor;
   private byte listCount;
   /**
    * listCursor / 7, since the bag shows seven lines per page; Java's truncating division gives
    * page 0 for a cursor of -1.
    */
   private int pageIndex;
   /**
    * Set by the menu's confirm keys and consumed once by onTick state 9.
    */
   public boolean actionPending = false;
   /**
    * Tells onTick state 11 to recount the list and rebuild detailText.
    */
   public boolean listChanged = false;
   /**
    * Tiles drawn across and down: 16 by 21 tiles of 16 px cover the 240 by 320 screen plus one
    * partly scrolled tile.
    */
   public int viewWidth;
   public int viewHeight;
   /**
    * Pixel offset of the view into the tile map, moved in 8 px steps by walking and set directly
    * by enterFloor.
    */
   public int viewX;
   public int viewY;
   /**
    * Top-left pixel of the player's 16 by 16 collision box in map coordinates; dividing by 16
    * gives the tile index.
    */
   public int playerX;
   public int playerY;
   /**
    * 0 up, 1 right, 2 down, 3 left; also the row of the sprite in role.png.
    */
   public byte playerFacing;
   /**
    * Walk animation frame 0 to 3, used as the sprite column.
    */
   public byte walkFrame;
   /**
    * Set by isTileAt to the tile that matched, so onTick state 2 can clear the picked-up obstacle.
    */
   public int targetCol;
   public int targetRow;
   public boolean minimapShown;
   /**
    * onKey sets at most one of these at a time; key release clears the matching one.
    */
   public boolean movingUp;
   public boolean movingDown;
   public boolean movingLeft;
   public boolean movingRight;
   /**
    * True when the floor was entered going forward through tile 18, false when going back through
    * 17; enterFloor uses it to pick which stair the player appears beside.
    */
   public static boolean startFromEntrance;
   /**
    * Wall bits per maze cell: 1 left, 2 top, 4 right, 8 bottom, plus bit 7 (-128). The extra
    * column and row beyond mazeCols and mazeRows supply the right and bottom border through their
    * left and top bits.
    */
   public byte[][] wallGrid;
   /**
    * Tile map indexed [x][y], three tiles per maze cell plus one border line: 0 floor, 1 to 15
    * wall tiles holding a neighbour mask, 16 an obstacle that can be picked up, 17 the way to the
    * previous floor and 18 the way to the next.
    */
   public byte[][] cellGrid;
   public byte mazeCols = 0;
   public byte mazeRows = 0;
   /**
    * Upper limit on obstacles generateMaze may scatter; enterFloor sets it to zero on floors
    * already reached before.
    */
   public byte extraWalls = 0;
   public int gridWidth;
   public int gridHeight;
   /**
    * The carving loops also stop when this flag is cleared.
    */
   public boolean generating;
   /**
    * exitRow and startRow serve as the first (x) index and exitCol and startCol as the second (y),
    * first in maze cells and, after generation, in tiles.
    */
   public int exitRow;
   public int exitCol;
   public int startRow;
   public int startCol;
   public static int currentMaze;
   /**
    * Can step to -1 or to the floor count through the stairs; onTick state 0 then leaves the maze.
    */
   public int floorIndex;
   public int deepestFloor;
   public boolean newFloorReached;
   /**
    * Shared screen state: 0 build floor, 1 walking, 2 pick up, 3 and 4 pickup message, 5 wait for
    * maze, 6 and 7 start battle, 8 leave maze, 9 pause menu, 10 status, 11 bag, 12 discard, 13
    * use, 14 use result, 15 settings.
    */
   public static byte state;
   public static boolean mazeReady;
   /**
    * Tick counter for the timed states 3, 4 and 7; each of them resets it when leaving.
    */
   public byte stateTimer;
   /**
    * Successful 8 px steps since the floor or screen was entered; random battles start only after
    * 24.
    */
   public short stepCount;
   public boolean hasRoomInPack;
   /**
    * Minimap sizes in pixels; the static block adds cell and wall sizes into mapCellWidth and
    * mapCellHeight.
    */
   public static byte wallWidth = 2;
   public static byte wallHeight = 2;
   public static byte cellWidth = 5;
   public static byte cellHeight = 5;
   public static byte mapCellWidth;
   public static byte mapCellHeight;

   /**
    * Builds the floor into wallGrid and cellGrid: a randomized carve over mazeCols by mazeRows
    * cells, expansion to tiles, stair placement by the floor kind, then wall masking and obstacle
    * scattering; mazeReady is set at the end.
    */
   private void generateMaze() {
      // Drops the previous floor's arrays and requests collection before the new ones are
      // allocated.
      this.wallGrid = null;
      this.cellGrid = null;
      System.gc();
      // Each maze cell becomes three tiles (one wall line and two floor tiles) plus one closing
      // line, so 5 cells give 16 tiles.
      this.gridWidth = this.mazeCols * 3 + 1;
      this.gridHeight = this.mazeRows * 3 + 1;
      this.wallGrid = new byte[this.mazeCols + 1][this.mazeRows + 1];
      this.cellGrid = new byte[this.gridWidth][this.gridHeight];

      // every cell starts with all four walls closed
      for(int x = 0; x <= this.mazeCols; ++x) {
         for(int y = 0; y <= this.mazeRows; ++y) {
            // As a byte, -113 holds the four wall bits (15) and bit 7; cellValue masks bit 7 off,
            // so a cell counts as carved as soon as any wall bit is cleared.
            this.wallGrid[x][y] = -113;
         }
      }

      int nextX = 0;
      int nextY = 0;
      // remaining counts uncarved cells and threshold is an eighth of the total; for a 6 by 5 maze
      // that is 30 and 3.
      int remaining = this.mazeCols * this.mazeRows;
      int visitedCount = 0;
      int threshold = remaining / 8;
      this.generating = true;
      this.startRow = -1;
      int cellX = 0;
      this.exitRow = 0;
      int cellY;
      // Carving starts in column 0 on a random row; -114 clears bit 1, opening that cell's left
      // wall, and the cell is remembered in exitRow and exitCol.
      this.exitCol = cellY = UiUtil.randomBelow(this.mazeRows);
      this.wallGrid[0][cellY] = -114;
      this.markVisited(0, cellY);
      // dir is the side through which the walk entered the current cell; the side tried first is
      // dir rotated by a random 0 to 3 steps.
      int dir = 1;
      --remaining;
      ++visitedCount;

      do {
         int rand = UiUtil.randomBelow(4);
         int trialCount = 3;
         int wallValue = 0;
         int shifted;
         boolean canCarve;

         // try up to three directions, rotating from a random one
         do {
            // Rotates dir left by rand bit positions within the four wall bits: dir 4 with rand 3
            // gives 32, and the shift right by 4 turns it into 2.
            shifted = dir << rand;
            if (shifted > 15) {
               shifted >>= 4;
            }

            // shifted is the wall of the current cell to remove and wallValue the facing wall of
            // the neighbour: 1 left pairs with 4, 2 up with 8, 4 right with 1, 8 down with 2.
            switch(shifted) {
            case 1:
               wallValue = 4;
               nextX = cellX - 1;
               nextY = cellY;
               break;
            case 2:
               wallValue = 8;
               nextX = cellX;
               nextY = cellY - 1;
               break;
            case 4:
               wallValue = 1;
               nextX = cellX + 1;
               nextY = cellY;
               // the first cell touching the far edge becomes the other opening
               if (!this.isInside(nextX, nextY) && this.startRow < 0) {
                  this.startRow = cellX;
                  this.startCol = cellY;
                  this.wallGrid[cellX][cellY] &= ~4;
               }
               break;
            case 8:
               wallValue = 2;
               nextX = cellX;
               nextY = cellY + 1;
            }

            // Carving is allowed only into a neighbour inside the maze whose four walls are all
            // still closed.
            canCarve = this.isInside(nextX, nextY) && !this.isCarved(nextX, nextY);
            --trialCount;
            if (!canCarve) {
               // On failure the next side in rotation is tried; trialCount lets three of the four
               // sides be tried before giving up.
               ++rand;
               if (rand > 3) {
                  rand = 0;
               }
            }
         } while(!canCarve && trialCount > 0 && this.generating);

         if (!canCarve) {
            // dead end: continue from a random already carved cell
            boolean found = true;

            do {
               // Picks the pick-th carved cell in column order; visitedCount goes up by one for
               // each newly carved cell, so it matches the number of carved cells.
               int pick = UiUtil.randomBelow(visitedCount);
               int count = 0;

               for(int x = 0; x < this.mazeCols; ++x) {
                  for(int y = 0; y < this.mazeRows; ++y) {
                     if (this.isCarved(x, y) && count++ == pick) {
                        cellX = x;
                        cellY = y;
                     }
                  }
               }

               // Only once fewer than threshold cells remain uncarved must the restart cell border
               // an uncarved one; before that any carved cell is accepted and a failed try simply
               // restarts again.
               if (remaining < threshold) {
                  found = false;

                  for(int side = 0; side < 4; ++side) {
                     int neighbourX = cellX;
                     int neighbourY = cellY;
                     switch(side) {
                     case 0:
                        --neighbourX;
                        break;
                     case 1:
                        ++neighbourX;
                        break;
                     case 2:
                        --neighbourY;
                        break;
                     case 3:
                        ++neighbourY;
                     }

                     if (this.isInside(neighbourX, neighbourY) && this.cellValue(neighbourX, neighbourY) == 15) {
                        found = true;
                     }
                  }
               }
            } while(!found && this.generating);
         } else {
            // Opens the wall on both sides, moves into the neighbour and remembers the side
            // entered as the new dir.
            this.wallGrid[cellX][cellY] &= ~shifted;
            this.wallGrid[nextX][nextY] &= ~wallValue;
            this.markVisited(cellX, cellY);
            this.markVisited(nextX, nextY);
            cellX = nextX;
            cellY = nextY;
            dir = wallValue;
            --remaining;
            ++visitedCount;
         }
      } while(remaining > 0 && this.generating);

      this.generating = false;
      // Closes again the left opening made at the first cell; the stair tiles placed below are the
      // way in and out.
      this.wallGrid[this.exitRow][this.exitCol] |= 1;
      // Converts the first cell to tiles: x becomes 1, the first floor column, and y is tripled
      // and reduced by one above 3, so row 2 gives 5 and row 1 gives 3.
      this.exitRow *= 3;
      this.exitCol *= 3;
      if (this.exitCol > 3) {
         --this.exitCol;
      }

      ++this.exitRow;
      // The right-edge cell becomes x = 3 × (mazeCols − 1) + 2, the last floor column (14 for 5
      // columns); if no cell reached the edge, startRow is -1 here and the isInsideGrid fallback
      // below replaces it.
      this.startRow *= 3;
      this.startCol *= 3;
      if (this.startCol > 3) {
         --this.startCol;
      }

      this.startRow += 2;

      // expand the cell walls into the 3x tile grid
      for(int i = 0; i <= this.mazeCols; ++i) {
         for(int j = 0; j <= this.mazeRows; ++j) {
            int baseX = i * 3;
            int baseY = j * 3;
            this.cellGrid[baseX][baseY] = 1;
            this.cellGrid[baseX + 0][baseY] = 1;
            this.cellGrid[baseX + 0][baseY + 0] = 1;
            this.cellGrid[baseX][baseY + 0] = 1;
            if (i < this.mazeCols && (this.wallGrid[i][j] & 2) != 0) {
               for(int step = 1; step < 3; ++step) {
                  this.cellGrid[baseX + step][baseY] = 1;
                  this.cellGrid[baseX + step][baseY + 0] = 1;
               }
            }

            if (j < this.mazeRows && (this.wallGrid[i][j] & 1) != 0) {
               for(int step = 1; step < 3; ++step) {
                  this.cellGrid[baseX][baseY + step] = 1;
                  this.cellGrid[baseX + 0][baseY + step] = 1;
               }
            }
         }
      }

      // Kinds 2 and 3 put the stairs on the left and right edges: the exit stays in tile column 1
      // and the start in the last floor column, and each search steps y cyclically from its
      // current value to the first floor tile inside the grid.
      if (GameData.mazeFloors[currentMaze][this.floorIndex].kind > 1) {
         int column = 0;

         while(column < this.mazeRows * 3) {
            ++column;
            // The offsets cover every value from 0 to mazeRows × 3 − 1 once, ending with the
            // starting value; y 0 is always rejected by isInsideGrid.
            int seek = (column + this.exitCol) % (this.mazeRows * 3);
            if (this.isInsideGrid(this.exitRow, seek) && this.cellGrid[this.exitRow][seek] == 0) {
               this.exitCol = seek;
               break;
            }
         }

         column = 0;

         while(column < this.mazeRows * 3) {
            ++column;
            int seek = (column + this.startCol) % (this.mazeRows * 3);
            if (this.isInsideGrid(this.startRow, seek) && this.cellGrid[this.startRow][seek] == 0) {
               this.startCol = seek;
               break;
            }
         }

         // If no floor tile was found, fixed positions near the corners are used.
         if (!this.isInsideGrid(this.startRow, this.startCol)) {
            this.startCol = 1;
            this.startRow = this.gridWidth - 1 - 1;
         }

         if (!this.isInsideGrid(this.exitRow, this.exitCol)) {
            this.exitCol = 1;
         }

         // Kind 2 puts the way back (17) at the left and the way forward (18) at the right; kind 3
         // swaps them. enterFloor places the arriving player beside the tile that leads back to
         // where they came from.
         if (GameData.mazeFloors[currentMaze][this.floorIndex].kind == 2) {
            this.cellGrid[this.exitRow][this.exitCol] = 17;
            this.cellGrid[this.startRow][this.startCol] = 18;
         } else {
            this.cellGrid[this.exitRow][this.exitCol] = 18;
            this.cellGrid[this.startRow][this.startCol] = 17;
         }
      } else {
         // Kinds 0 and 1 put the stairs on the top and bottom: the exit in tile row 1 and the
         // start in the last floor row, each at a random x moved cyclically to the first floor
         // tile.
         this.exitCol = 1;
         this.exitRow = UiUtil.randomBelow(this.mazeRows * 3);
         this.startCol = this.mazeRows * 3 - 1;
         this.startRow = UiUtil.randomBelow(this.mazeRows * 3);
         int column = 0;

         while(column < this.mazeCols * 3) {
            ++column;
            int seek = (column + this.exitRow) % (this.mazeCols * 3);
            if (this.isInsideGrid(seek, this.exitCol) && this.cellGrid[seek][this.exitCol] == 0) {
               this.exitRow = seek;
               break;
            }
         }

         column = 0;

         while(column < this.mazeCols * 3) {
            ++column;
            int seek = (column + this.startRow) % (this.mazeCols * 3);
            if (this.isInsideGrid(seek, this.startCol) && this.cellGrid[seek][this.startCol] == 0) {
               this.startRow = seek;
               break;
            }
         }

         if (!this.isInsideGrid(this.startRow, this.startCol)) {
            this.startRow = this.gridWidth - 1 - 1;
         }

         if (!this.isInsideGrid(this.exitRow, this.exitCol)) {
            this.exitRow = 1;
         }

         // Kind 0 puts the way back (17) at the top and the way forward (18) at the bottom; kind 1
         // swaps them.
         if (GameData.mazeFloors[currentMaze][this.floorIndex].kind == 0) {
            this.cellGrid[this.exitRow][this.exitCol] = 17;
            this.cellGrid[this.startRow][this.startCol] = 18;
         } else {
            this.cellGrid[this.exitRow][this.exitCol] = 18;
            this.cellGrid[this.startRow][this.startCol] = 17;
         }
      }

      byte addedWalls = 0;

      // turn wall tiles into neighbour masks and scatter extra obstacles (16)
      for(int j = 0; j < this.mazeRows * 3 + 1; ++j) {
         for(int k = 0; k < this.mazeCols * 3 + 1; ++k) {
            int mask = 0;
            if (this.cellGrid[k][j] > 0 && this.cellGrid[k][j] < 16) {
               if (k > 0 && this.cellGrid[k - 1][j] > 0 && this.cellGrid[k - 1][j] < 16) {
                  mask = 1;
               }

               if (j > 0 && this.cellGrid[k][j - 1] > 0 && this.cellGrid[k][j - 1] < 16) {
                  mask |= 2;
               }

               if (k < this.mazeCols * 3 + 0 && this.cellGrid[k + 1][j] > 0 && this.cellGrid[k + 1][j] < 16) {
                  mask |= 4;
               }

               if (j < this.mazeRows * 3 + 0 && this.cellGrid[k][j + 1] > 0 && this.cellGrid[k][j + 1] < 16) {
                  mask |= 8;
               }

               this.cellGrid[k][j] = (byte)mask;
            } else if ((k != this.exitRow || j != this.exitCol) && (k != this.exitRow + 1 || j != this.exitCol) && (k != this.startRow || j != this.startCol) && (k != this.startRow - 1 || j != this.startCol) && this.cellGrid[k - 1][j - 1] < 16 && this.cellGrid[k + 1][j - 1] < 16 && this.cellGrid[k - 1][j + 1] < 16 && this.cellGrid[k + 1][j + 1] < 16 && this.cellGrid[k - 1][j] < 16 && this.cellGrid[k][j - 1] < 16 && this.cellGrid[k + 1][j] < 16 && this.cellGrid[k][j + 1] < 16 && addedWalls < this.extraWalls && k % 3 > 0 && j % 3 > 0 && (this.cellGrid[k - 1][j] > 0 && this.cellGrid[k - 1][j] < 16 || this.cellGrid[k][j - 1] > 0 && this.cellGrid[k][j - 1] < 16 || this.cellGrid[k + 1][j] > 0 && this.cellGrid[k + 1][j] < 16 || this.cellGrid[k][j + 1] > 0 && this.cellGrid[k][j + 1] < 16) && UiUtil.randomBelow(this.mazeCols * this.mazeRows) > this.mazeCols * this.mazeRows - (this.extraWalls >> 1)) {
               this.cellGrid[k][j] = 16;
               ++addedWalls;
            }
         }
      }

      // onTick state 5 waits on this flag; enter and startGame clear it.
      mazeReady = true;
   }

   /**
    * Draws wallGrid at mapCellWidth by mapCellHeight pixels per cell, 3 px from the screen corner, with
    * a 4 px red player marker.
    */
   private void drawMinimap(Graphics g, int px, int py) {
      int translateX = g.getTranslateX();
      int translateY = g.getTranslateY();
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // Undoes the current translation so the map is drawn in screen coordinates, offset 3 px from
      // the corner; the saved translation and clip are put back at the end.
      g.translate(-translateX, -translateY);
      g.translate(3, 3);

      for(int cellX = 0; cellX <= this.mazeCols; ++cellX) {
         for(int cellY = 0; cellY <= this.mazeRows; ++cellY) {
            int drawX = cellX * mapCellWidth;
            int drawY = cellY * mapCellHeight;
            g.setColor(255, 255, 255);
            // A top wall is drawn as a horizontal bar and a left wall as a vertical bar that also
            // covers the corner below; the extra column and row of wallGrid draw the right and
            // bottom border.
            if (cellX < this.mazeCols && (this.wallGrid[cellX][cellY] & 2) != 0) {
               g.setClip(drawX, drawY, mapCellWidth, wallHeight);
               g.fillRect(drawX, drawY, mapCellWidth, wallHeight);
            }

            if (cellY < this.mazeRows && (this.wallGrid[cellX][cellY] & 1) != 0) {
               g.setClip(drawX, drawY, wallWidth, mapCellHeight + wallHeight);
               g.fillRect(drawX, drawY, wallWidth, mapCellHeight + wallHeight);
            }
         }
      }

      // A maze cell spans 3 tiles of 16 px, so px / 3 >> 4 equals px / 48, the cell index; px 100
      // gives cell 2 and markerX 2 × 7 + 2 + 1 = 17.
      int markerX = (px / 3 >> 4) * mapCellWidth + wallWidth + (cellWidth >> 2);
      int markerY = (py / 3 >> 4) * mapCellHeight + wallHeight + (cellHeight >> 2);
      g.setColor(255, 0, 0);
      g.setClip(markerX, markerY, 4, 4);
      g.fillRect(markerX, markerY, 4, 4);
      g.setClip(0, 0, 240, 320);
      g.translate(translateX, translateY);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Bounds test in maze cells; it excludes the extra border column and row of wallGrid.
    */
   private boolean isInside(int x, int y) {
      return x >= 0 && x < this.mazeCols && y >= 0 && y < this.mazeRows;
   }

   /**
    * Bounds test in tiles that rejects index 0 but accepts mazeCols × 3 and mazeRows × 3, the far
    * border lines.
    */
   private boolean isInsideGrid(int x, int y) {
      return x > 0 && x <= this.mazeCols * 3 && y > 0 && y <= this.mazeRows * 3;
   }

   /**
    * Strips bit 7, so 15 means all four walls are still closed.
    */
   private byte cellValue(int x, int y) {
      return (byte)(this.wallGrid[x][y] & 127);
   }

   private boolean isCarved(int x, int y) {
      return this.isInside(x, y) && this.cellValue(x, y) != 15;
   }

   /**
    * Sets bit 7, which cellValue ignores, and returns the new value.
    */
   private int markVisited(int x, int y) {
      return this.wallGrid[x][y] |= -128;
   }

   /**
    * Draws cols by rows tiles of a tile map starting at the tile that holds pixel offset (offsetX,
    * offsetY). Each map value is an index into image, read row by row with image.getWidth() /
    * tileSize tiles per row; with 4 per row, value 6 is column 2 of row 1. The image is drawn
    * shifted so that tile falls inside a one-tile clip; tiles outside the map are skipped and the
    * caller's clip is restored.
    */
   private static void drawTiles(Graphics g, int offsetX, int offsetY, int cols, int rows, int tileSize, byte[][] map, Image image) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int gridCols = map.length;
      int gridRows = map[0].length;
      int tileCols = image.getWidth() / tileSize;
      int startX = offsetX / tileSize;
      int startY = offsetY / tileSize;
      int endX = startX + cols;
      int endY = startY + rows;

      for(int y = startY; y < endY; ++y) {
         for(int x = startX; x < endX; ++x) {
            if (x >= 0 && y >= 0 && x < gridCols && y < gridRows) {
               int imgCol = map[x][y] % tileCols;
               int imgRow = map[x][y] / tileCols;
               g.setClip(x * tileSize - offsetX, y * tileSize - offsetY, tileSize, tileSize);
               // Anchor 20 is Graphics.TOP | Graphics.LEFT.
               g.drawImage(image, (x - imgCol) * tileSize - offsetX, (y - imgRow) * tileSize - offsetY, 20);
            }
         }
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public final void enter() {
      // The wall sheet is chosen by currentMaze at the moment the screen is entered.
      wallImage = GameCanvas.loadImage("/wall" + currentMaze + ".png");
      roleImage = GameCanvas.loadImage("/role.png");
      this.tileImage1 = GameCanvas.loadImage("/db1.png");
      this.tileImage2 = GameCanvas.loadImage("/db2.png");
      this.tileImage3 = GameCanvas.loadImage("/db3.png");
      this.selectorImage = GameCanvas.loadImage("/menuselector.png");
      this.arrowImage = GameCanvas.loadImage("/arrow.png");
      this.viewWidth = 16;
      this.viewHeight = 21;
      this.stepCount = 0;
      // Cleared on every entry; only generateMaze sets it again.
      mazeReady = false;
   }

   /**
    * Releases the images and stops movement; sound is muted and soundDelay set to 1, so the next
    * tick that brings it to 0 reapplies the sound setting and plays sound 2.
    */
   public final void exit() {
      wallImage = null;
      roleImage = null;
      this.tileImage1 = null;
      this.tileImage2 = null;
      this.tileImage3 = null;
      this.selectorImage = null;
      this.arrowImage = null;
      this.message = null;
      this.detailText = null;
      this.movingUp = false;
      this.movingDown = false;
      this.movingLeft = false;
      this.movingRight = false;
      game.sound.setMuted(true);
      UiUtil.soundDelay = 1;
   }

   /**
    * Clears the screen, draws the visible tiles, then the player: 16 by 24 frames in role.png
    * chosen by walkFrame (column) and playerFacing (row), drawn 8 px above the collision box so
    * the sprite overlaps the tile above; the minimap goes on top when shown.
    */
   private void drawMaze(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      drawTiles(g, this.viewX, this.viewY, this.viewWidth, this.viewHeight, 16, this.cellGrid, wallImage);
      g.setClip(this.playerX - this.viewX, this.playerY - this.viewY - 8, 16, 24);
      g.drawImage(roleImage, this.playerX - this.viewX - this.walkFrame * 16, this.playerY - this.viewY - 8 - 24 * this.playerFacing, 20);
      if (this.minimapShown) {
         this.drawMinimap(g, this.playerX, this.playerY);
      }

   }

   public final void onKey(int keyCode) {
      // mapKey keeps '*' (42) and '#' (35) as raw codes and turns other codes into action values,
      // so the cases below mix actions (1 up, 2 left, 5 right, 6 down, 8 fire) with raw codes.
      int key = this.mapKey(keyCode);
      switch(state) {
      case 1:
         switch(key) {
         case -7:
            // The minimap toggle works only while GameState.hasMap is set.
            if (GameState.hasMap) {
               if (this.minimapShown) {
                  this.minimapShown = false;
               } else {
                  this.minimapShown = true;
               }
            }
            break;
         case -6:
            state = 9;
            this.menuIndex = 0;
            break;
         // Each direction sets one moving flag and clears the others, so only one direction moves
         // per tick, and restarts the walk animation.
         case 1:
            this.movingUp = true;
            this.movingDown = false;
            this.movingLeft = false;
            this.movingRight = false;
            this.playerFacing = 0;
            this.walkFrame = 0;
            break;
         case 2:
            this.movingLeft = true;
            this.movingUp = false;
            this.movingDown = false;
            this.movingRight = false;
            this.playerFacing = 3;
            this.walkFrame = 0;
            break;
         case 5:
            this.movingRight = true;
            this.movingUp = false;
            this.movingDown = false;
            this.movingLeft = false;
            this.playerFacing = 1;
            this.walkFrame = 0;
            break;
         case 6:
            this.movingDown = true;
            this.movingUp = false;
            this.movingLeft = false;
            this.movingRight = false;
            this.playerFacing = 2;
            this.walkFrame = 0;
            return;
         // Fire looks 8 px ahead in the facing direction for an obstacle tile (16); isTileAt
         // leaves the matching tile in targetCol and targetRow for state 2 to clear.
         case 8:
            switch(this.playerFacing) {
            case 0:
               if (this.isTileAt(this.playerX, this.playerY - 8, 16)) {
                  state = 2;
               }
               break;
            case 1:
               if (this.isTileAt(this.playerX + 8, this.playerY, 16)) {
                  state = 2;
               }
               break;
            case 2:
               if (this.isTileAt(this.playerX, this.playerY + 8, 16)) {
                  state = 2;
               }
               break;
            case 3:
               if (this.isTileAt(this.playerX - 8, this.playerY, 16)) {
                  state = 2;
               }
            }
         }
         break;
      case 4:
         // Any key closes the pickup message before its timer ends.
         state = 1;
         break;
      case 9:
         switch(key) {
         case -7:
            state = 1;
            break;
         case -6:
         case 8:
            // Confirm is only recorded here; onTick state 9 acts on menuIndex on its next tick.
            this.actionPending = true;
            break;
         case 1:
            // Up from entry 0 wraps to the last entry, 5, and down from 5 wraps to 0.
            --this.menuIndex;
            if (this.menuIndex < 0) {
               this.menuIndex = (byte)(menuLabels.length - 1);
            }
            break;
         case 6:
            ++this.menuIndex;
            if (this.menuIndex > menuLabels.length - 1) {
               this.menuIndex = 0;
            }
         }
         break;
      case 10:
         state = 9;
         break;
      case 11:
         switch(key) {
         case -7:
            state = 9;
            break;
         case 1:
            // Up and down move only when the list is not empty, wrapping at listCount; listChanged
            // makes onTick rebuild the detail text.
            if (this.listCursor > -1) {
               --this.listCursor;
               if (this.listCursor < 0) {
                  this.listCursor = (byte)(this.listCount - 1);
               }
            }

            this.listChanged = true;
            break;
         case 2:
            // Left and right cycle the three tabs and reset the cursor; onTick then recounts the
            // new tab and sets the cursor to -1 if it is empty.
            --this.tabIndex;
            if (this.tabIndex < 0) {
               this.tabIndex = 2;
            }

            this.listCursor = 0;
            this.listChanged = true;
            break;
         case 5:
            ++this.tabIndex;
            if (this.tabIndex > 2) {
               this.tabIndex = 0;
            }

            this.listCursor = 0;
            this.listChanged = true;
            break;
         case 6:
            if (this.listCursor > -1) {
               ++this.listCursor;
               if (this.listCursor > this.listCount - 1) {
                  this.listCursor = 0;
               }
            }

            this.listChanged = true;
            break;
         case 35:
            // '#' uses the selected entry, and only on tab 0.
            if (this.tabIndex == 0 && this.listCursor > -1) {
               state = 13;
            }
            break;
         case 42:
            // '*' discards the selected entry on any tab.
            if (this.listCursor > -1) {
               state = 12;
            }
         }
         break;
      case 14:
         state = 11;
         break;
      case 15:
         try {
            // handleKey returning true ends the settings page; the sound setting is then applied
            // and sound 2 played.
            if (((GameApp)game).settingsScreen.handleKey(key)) {
               state = 9;
               game.sound.setMuted(SettingsScreen.isSoundOff());
               game.sound.play(2, -1);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Releasing a direction stops only that direction and resets the walk frame.
    */
   public final void onKeyRelease(int keyCode) {
      switch(super.getAction(keyCode)) {
      case 1:
         this.movingUp = false;
         this.walkFrame = 0;
         break;
      case 2:
         this.movingLeft = false;
         this.walkFrame = 0;
         break;
      case 5:
         this.movingRight = false;
         this.walkFrame = 0;
         break;
      case 6:
         this.movingDown = false;
         this.walkFrame = 0;
      }

   }

   public final void onTick() {
      // Counts down the delay set by exit; when it reaches 0 the sound setting is reapplied and
      // sound 2 played.
      if (UiUtil.soundDelay > 0) {
         --UiUtil.soundDelay;
         if (UiUtil.soundDelay <= 0) {
            game.sound.setMuted(SettingsScreen.isSoundOff());
            game.sound.play(2, -1);
         }
      }

      // nextX and nextY start at the current position and end up holding the position this tick's
      // step tried to reach, even if the step was blocked; the stair test below reads them.
      int nextX = this.playerX;
      int nextY = this.playerY;
      switch(state) {
      case 0:
         // A floor index that walked off either end (-1 or the floor count) leaves the maze
         // through state 8; otherwise the floor is built at once, since enterFloor generates it
         // and sets state 1.
         if (this.floorIndex > -1 && this.floorIndex < GameData.mazeFloors[currentMaze].length) {
            state = 5;
            this.enterFloor(GameData.mazeFloors[currentMaze][this.floorIndex].mazeCols, GameData.mazeFloors[currentMaze][this.floorIndex].mazeRows, GameData.mazeFloors[currentMaze][this.floorIndex].extraWalls);
         } else {
            state = 8;
         }
         break;
      case 1:
         // random encounter after enough steps
         if (this.stepCount > 24 && UiUtil.randomBelow(100) < 50) {
            state = 6;
         }

         if (this.movingUp) {
            ++this.walkFrame;
            if (this.walkFrame > 3) {
               this.walkFrame = 0;
            }

            // Moves 8 px, half a tile, only if all four corner tiles of the 16 by 16 box at the
            // new position are floor (0); walls, obstacles and stairs all block.
            nextY = this.playerY - 8;
            if (cellGrid[nextX / 16][nextY / 16] == 0 && cellGrid[nextX / 16][(nextY + 16 - 1) / 16] == 0 && cellGrid[(nextX + 16 - 1) / 16][nextY / 16] == 0 && cellGrid[(nextX + 16 - 1) / 16][(nextY + 16 - 1) / 16] == 0) {
               ++this.stepCount;
               this.playerY = nextY;
               // The view follows in 8 px steps once the player is above the screen middle (160
               // px) and never goes below 0.
               if (this.playerY - this.viewY < 160 && this.viewY - 8 >= 0) {
                  this.viewY -= 8;
               }
            }
         } else if (this.movingDown) {
            ++this.walkFrame;
            if (this.walkFrame > 3) {
               this.walkFrame = 0;
            }

            nextY = this.playerY + 8;
            if (cellGrid[nextX / 16][nextY / 16] == 0 && cellGrid[nextX / 16][(nextY + 16 - 1) / 16] == 0 && cellGrid[(nextX + 16 - 1) / 16][nextY / 16] == 0 && cellGrid[(nextX + 16 - 1) / 16][(nextY + 16 - 1) / 16] == 0) {
               ++this.stepCount;
               this.playerY = nextY;
               // Downward scrolling stops at (gridHeight − viewHeight + 1) × 16; gridHeight 31
               // gives 176.
               if (this.playerY - this.viewY > 160 && this.viewY + 8 <= (this.gridHeight - this.viewHeight + 1) * 16) {
                  this.viewY += 8;
               }
            }
         } else if (this.movingLeft) {
            ++this.walkFrame;
            if (this.walkFrame > 3) {
               this.walkFrame = 0;
            }

            nextX = this.playerX - 8;
            if (cellGrid[nextX / 16][nextY / 16] == 0 && cellGrid[nextX / 16][(nextY + 16 - 1) / 16] == 0 && cellGrid[(nextX + 16 - 1) / 16][nextY / 16] == 0 && cellGrid[(nextX + 16 - 1) / 16][(nextY + 16 - 1) / 16] == 0) {
               ++this.stepCount;
               this.playerX = nextX;
               // Horizontal scrolling uses the middle at 120 px and the limit (gridWidth −
               // viewWidth + 1) × 16.
               if (this.playerX - this.viewX < 120 && this.viewX - 8 >= 0) {
                  this.viewX -= 8;
               }
            }
         } else if (this.movingRight) {
            ++this.walkFrame;
            if (this.walkFrame > 3) {
               this.walkFrame = 0;
            }

            nextX = this.playerX + 8;
            if (cellGrid[nextX / 16][nextY / 16] == 0 && cellGrid[nextX / 16][(nextY + 16 - 1) / 16] == 0 && cellGrid[(nextX + 16 - 1) / 16][nextY / 16] == 0 && cellGrid[(nextX + 16 - 1) / 16][(nextY + 16 - 1) / 16] == 0) {
               ++this.stepCount;
               this.playerX = nextX;
               if (this.playerX - this.viewX > 120 && this.viewX + 8 <= (this.gridWidth - this.viewWidth + 1) * 16) {
                  this.viewX += 8;
               }
            }
         }

         // Stairs are tested at the attempted position, so walking into a stair tile triggers it
         // although the step onto it was blocked; 17 goes back a floor and enterFloor places the
         // player beside that floor's 18.
         if (cellGrid[nextX / 16][nextY / 16] == 17 || cellGrid[nextX / 16][(nextY + 16 - 1) / 16] == 17 || cellGrid[(nextX + 16 - 1) / 16][nextY / 16] == 17 || cellGrid[(nextX + 16 - 1) / 16][(nextY + 16 - 1) / 16] == 17) {
            startFromEntrance = false;
            --this.floorIndex;
            state = 0;
         } else if (cellGrid[nextX / 16][nextY / 16] == 18 || cellGrid[nextX / 16][(nextY + 16 - 1) / 16] == 18 || cellGrid[(nextX + 16 - 1) / 16][nextY / 16] == 18 || cellGrid[(nextX + 16 - 1) / 16][(nextY + 16 - 1) / 16] == 18) {
            // 18 goes forward; reaching a floor deeper than ever before sets newFloorReached so
            // that floor gets its obstacles.
            startFromEntrance = true;
            ++this.floorIndex;
            if (this.deepestFloor < this.floorIndex) {
               this.deepestFloor = this.floorIndex;
               this.newFloorReached = true;
            }

            state = 0;
         }
         break;
      case 2:
         state = 3;
         // collectItem fills GameData.pendingDrop with the type and an id or amount; the first
         // message line is built in UiUtil.textBuffer and the second in message, which starts as
         // the bag-full text.
         this.stateTimer = 0;
         GameData.collectItem(currentMaze, this.floorIndex);
         UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
         UiUtil.textBuffer.append("获得");
         UiUtil.textBuffer.append(itemTypeNames[GameData.pendingDrop[0]]);
         UiUtil.textBuffer.append(":");
         this.message = "行囊已满，丢弃！";
         // Money is added to GameState.gold with its amount in the message and needs no bag space.
         if (GameData.pendingDrop[0] == 5) {
            if (GameData.pendingDrop[0] == 5) {
               GameState.gold += GameData.pendingDrop[1];
               UiUtil.textBuffer.append(GameData.pendingDrop[1]);
               UiUtil.textBuffer.append("两");
               this.message = "";
            }
         } else {
            // Types 0, 3 and 4 name an entry in GameData.items and type 1 one in
            // GameData.materials; type 2 adds no name.
            switch(GameData.pendingDrop[0]) {
            case 0:
            case 3:
            case 4:
               UiUtil.textBuffer.append(GameData.items[GameData.pendingDrop[1]].name);
               break;
            case 1:
               UiUtil.textBuffer.append(GameData.materials[GameData.pendingDrop[1]].name);
            case 2:
            }

            // Without bag space the drop is not stored and the bag-full message stays.
            this.hasRoomInPack = GameState.hasBagSpace();
            if (this.hasRoomInPack) {
               GameState.addToBag(GameData.pendingDrop[0], GameData.pendingDrop[1]);
               this.message = "放入行囊。";
            }
         }

         // The obstacle tile is cleared in every case, so each one can be picked up once.
         cellGrid[this.targetCol][this.targetRow] = 0;
         break;
      case 3:
         // Waits three ticks (timer 1, 2, 3) before state 4 shows the message, which then lasts 21
         // ticks unless a key closes it.
         ++this.stateTimer;
         if (this.stateTimer > 2) {
            state = 4;
            this.stateTimer = 0;
         }
         break;
      case 4:
         ++this.stateTimer;
         if (this.stateTimer > 20) {
            state = 1;
            this.stateTimer = 0;
         }
         break;
      case 5:
         if (mazeReady) {
            state = 1;
         }
         break;
      case 6:
         // Prepares the battle screen with this maze and floor's encounters, shows the loading
         // screen for two ticks in state 7, then switches screens; state is left at 1 for the
         // return.
         state = 7;
         this.stateTimer = 0;
         ((GameApp)game).battleScreen.initBattle(GameData.encounterFor(currentMaze, this.floorIndex, true), GameData.encounterFor(currentMaze, this.floorIndex, false), GameData.encounterFor(currentMaze, this.floorIndex, true), currentMaze, true, -1);
         break;
      case 7:
         ++this.stateTimer;
         if (this.stateTimer > 1) {
            state = 1;
            game.setScreen(((GameApp)game).battleScreen);
            this.stateTimer = 0;
         }
         break;
      case 8:
         // After the last floor, GameState.level rises by one only when it is a multiple of 3 and
         // level / 3 is below (MainMenuScreen.cursor + 1) >> 1; level 3 with cursor 3 gives 1 < 2,
         // so level becomes 4.
         if (this.floorIndex >= GameData.mazeFloors[currentMaze].length && GameState.level / 3 < (MainMenuScreen.cursor + 1 >> 1) && GameState.level % 3 == 0) {
            ++GameState.level;
         }

         game.setScreen(((GameApp)game).mapScreen);
         break;
      case 9:
         // Consumes one confirm from onKey and runs the chosen menuLabels entry.
         if (this.actionPending) {
            this.actionPending = false;
            switch(this.menuIndex) {
            case 0:
               state = 1;
               break;
            case 1:
               GameState.refreshState();
               state = 10;
               break;
            case 2:
               state = 11;
               this.tabIndex = 0;
               this.listCursor = 0;
               this.detailText = "";
               this.listChanged = true;
               break;
            case 3:
               state = 15;
               break;
            case 4:
               game.showHelp(true);
               break;
            case 5:
               game.setScreen(((GameApp)game).titleScreen);
            }

            return;
         }
         break;
      case 11:
         this.pageIndex = this.listCursor / 7;
         if (this.listChanged) {
            this.listChanged = false;
            this.listCount = 0;
            // Tab 0 lists bags 0, 3 and 4 one after another as one list; tabs 1 and 2 list bags 1
            // and 2.
            if (this.tabIndex == 0) {
               this.listCount = (byte)(GameState.bags[0].size() + GameState.bags[3].size() + GameState.bags[4].size());
            } else {
               this.listCount = (byte)GameState.bags[this.tabIndex].size();
            }

            // An empty list sets the cursor to -1; a cursor past the end moves to the last entry.
            if (this.listCount <= 0) {
               this.listCursor = -1;
            } else if (this.listCursor >= this.listCount) {
               this.listCursor = (byte)(this.listCount - 1);
            }

            this.detailText = "";
            if (this.listCursor > -1) {
               switch(this.tabIndex) {
               case 0:
                  int itemId;
                  // Maps the combined index to a bag: with bags 0 and 3 holding 2 and 3 entries,
                  // cursor 4 is bags[3] index 2 and cursor 5 is bags[4] index 0.
                  if (this.listCursor < GameState.bags[0].size()) {
                     itemId = ((Integer)GameState.bags[0].elementAt(this.listCursor)).intValue();
                  } else if (this.listCursor < GameState.bags[0].size() + GameState.bags[3].size()) {
                     itemId = ((Integer)GameState.bags[3].elementAt(this.listCursor - GameState.bags[0].size())).intValue();
                  } else {
                     itemId = ((Integer)GameState.bags[4].elementAt(this.listCursor - GameState.bags[0].size() - GameState.bags[3].size())).intValue();
                  }

                  this.detailText = GameData.items[itemId].description;
                  break;
               case 1:
                  int materialId = ((Integer)GameState.bags[this.tabIndex].elementAt(this.listCursor)).intValue();
                  this.detailText = GameData.materials[materialId].description;
                  break;
               case 2:
                  // The low byte of a stored foe value is its index into GameData.foes.
                  int foeId = ((Integer)GameState.bags[this.tabIndex].elementAt(this.listCursor)).intValue() & 255;
                  this.detailText = GameData.foes[foeId].descriptionText;
               }
            }
         }
         break;
      case 12:
         // Removes the selected entry with the same combined-index mapping as state 11, then
         // recounts and clamps the cursor at once, so the page is right on the next draw.
         state = 11;
         this.listChanged = true;
         if (this.tabIndex == 0) {
            if (this.listCursor < GameState.bags[0].size()) {
               GameState.removeFromBag(this.tabIndex, this.listCursor);
            } else if (this.listCursor < GameState.bags[0].size() + GameState.bags[3].size()) {
               GameState.removeFromBag((byte)3, (byte)(this.listCursor - GameState.bags[0].size()));
            } else {
               GameState.removeFromBag((byte)4, (byte)(this.listCursor - GameState.bags[0].size() - GameState.bags[3].size()));
            }
         } else {
            GameState.removeFromBag(this.tabIndex, this.listCursor);
         }

         if (this.tabIndex == 0) {
            this.listCount = (byte)(GameState.bags[0].size() + GameState.bags[3].size() + GameState.bags[4].size());
         } else {
            this.listCount = (byte)GameState.bags[this.tabIndex].size();
         }

         if (this.listCount <= 0) {
            this.listCursor = -1;
         } else if (this.listCursor >= this.listCount) {
            this.listCursor = (byte)(this.listCount - 1);
         }

         this.pageIndex = this.listCursor / 7;
         // The bag changed, so derived player values are recomputed.
         GameState.refreshState();
         break;
      case 13:
         // State 13 is entered only from tab 0: a bags[0] item restores life and is used up, a
         // bags[3] item of kind 5 is used up and returns to the map screen, and other bags[3] or
         // bags[4] items only show a note until a key returns to the bag.
         state = 14;
         this.listChanged = true;
         if (this.listCursor < GameState.bags[0].size()) {
            short healAmount = GameData.items[((Integer)GameState.bags[0].elementAt(this.listCursor)).intValue()].restoreAmount;
            GameState.life += healAmount;
            // Healing is capped: life 90 with maxLife 100 and a restore of 30 ends at 100.
            if (GameState.life > GameState.maxLife) {
               GameState.life = GameState.maxLife;
            }

            GameState.removeFromBag(this.tabIndex, this.listCursor);
            UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
            UiUtil.textBuffer.append("回复体力");
            UiUtil.textBuffer.append(healAmount);
            UiUtil.textBuffer.append("点");
            this.detailText = UiUtil.textBuffer.toString();
         } else if (this.listCursor < GameState.bags[0].size() + GameState.bags[3].size()) {
            byte useType = GameData.items[((Integer)GameState.bags[3].elementAt(this.listCursor - GameState.bags[0].size())).intValue()].kind;
            if (useType == 5) {
               GameState.removeFromBag((byte)3, (byte)(this.listCursor - GameState.bags[0].size()));
               game.setScreen(((GameApp)game).mapScreen);
            } else {
               this.detailText = "装备用物品";
            }
         } else {
            this.detailText = "增加属性用";
         }

         if (this.tabIndex == 0) {
            this.listCount = (byte)(GameState.bags[0].size() + GameState.bags[3].size() + GameState.bags[4].size());
         } else {
            this.listCount = (byte)GameState.bags[this.tabIndex].size();
         }

         if (this.listCount <= 0) {
            this.listCursor = -1;
         } else if (this.listCursor >= this.listCount) {
            this.listCursor = (byte)(this.listCount - 1);
         }

         this.pageIndex = this.listCursor / 7;
      }

   }

   /**
    * Obstacles are added only when newFloorReached is set. The player is placed beside the stair
    * tile that leads back to the level just left.
    */
   private void enterFloor(byte cols, byte rows, byte walls) {
      this.movingUp = false;
      this.movingDown = false;
      this.movingLeft = false;
      this.movingRight = false;
      // The view is reset here and recomputed from the player's position below.
      this.viewX = 0;
      this.viewY = 0;
      this.mazeCols = cols;
      this.mazeRows = rows;
      if (this.newFloorReached) {
         this.newFloorReached = false;
         this.extraWalls = walls;
      } else {
         this.extraWalls = 0;
      }

      this.stepCount = 0;
      this.generateMaze();
      this.walkFrame = 0;
      // Each kind puts the player on the tile next to the stair they arrived by, facing away from
      // it: kinds 0 and 1 use the tile below the top stair or above the bottom one, kinds 2 and 3
      // the tile right of the left stair or left of the right one; tiles are multiplied by 16 for
      // pixels.
      switch(GameData.mazeFloors[currentMaze][this.floorIndex].kind) {
      case 0:
         if (startFromEntrance) {
            this.playerX = this.exitRow << 4;
            this.playerY = this.exitCol + 1 << 4;
            this.playerFacing = 2;
         } else {
            this.playerX = this.startRow << 4;
            this.playerY = this.startCol - 1 << 4;
            this.playerFacing = 0;
         }
         break;
      case 1:
         if (startFromEntrance) {
            this.playerX = this.startRow << 4;
            this.playerY = this.startCol - 1 << 4;
            this.playerFacing = 0;
         } else {
            this.playerX = this.exitRow << 4;
            this.playerY = this.exitCol + 1 << 4;
            this.playerFacing = 2;
         }
         break;
      case 2:
         if (startFromEntrance) {
            this.playerX = this.exitRow + 1 << 4;
            this.playerY = this.exitCol << 4;
            this.playerFacing = 1;
         } else {
            this.playerX = this.startRow - 1 << 4;
            this.playerY = this.startCol << 4;
            this.playerFacing = 3;
         }
         break;
      case 3:
         if (startFromEntrance) {
            this.playerX = this.startRow - 1 << 4;
            this.playerY = this.startCol << 4;
            this.playerFacing = 3;
         } else {
            this.playerX = this.exitRow + 1 << 4;
            this.playerY = this.exitCol << 4;
            this.playerFacing = 1;
         }
      }

      // Centres the view on the player once past the screen middle, clamped at the map's right or
      // bottom edge when the map is larger than the screen; gridWidth 31 limits viewX to 496 − 240
      // = 256.
      if (this.playerX > 120) {
         this.viewX = this.playerX - 120;
         if (this.viewX > this.gridWidth * 16 - 240 && this.gridWidth * 16 - 240 > 0) {
            this.viewX = this.gridWidth * 16 - 240;
         }
      }

      if (this.playerY > 160) {
         this.viewY = this.playerY - 160;
         if (this.viewY > this.gridHeight * 16 - 320 && this.gridHeight * 16 - 320 > 0) {
            this.viewY = this.gridHeight * 16 - 320;
         }
      }

      // Because of this, the state 5 set by onTick just before the call does not last a tick.
      state = 1;
   }

   /**
    * Starts the given maze at floor 0 as if entering forward; newFloorReached is set so floor 0
    * gets its obstacles, and state 0 makes the next onTick build it.
    */
   public final void startGame(int level) {
      currentMaze = level;
      this.floorIndex = 0;
      this.deepestFloor = 0;
      this.newFloorReached = true;
      startFromEntrance = true;
      this.minimapShown = false;
      mazeReady = false;
      state = 0;
   }

   /**
    * States 2, 3, 8, 12 and 13 draw nothing here.
    */
   public final void render(Graphics g) {
      switch(state) {
      case 0:
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         // The floor name is drawn only while floorIndex is not -1.
         if (this.floorIndex > -1) {
            // (currentMaze + 1 << 1) - 1 equals 2 * currentMaze + 1. For example, currentMaze 2
            // reads stopNames[5].
            g.drawString(MainMenuScreen.stopNames[(currentMaze + 1 << 1) - 1] + " " + (this.floorIndex + 1) + "层", 120, 160, 17);
         }
         break;
      case 1:
         this.drawMaze(g);
         break;
      case 4:
         this.drawMaze(g);
         // The pickup box shows the textBuffer built in state 2 on top and message below.
         UiUtil.drawFrame(g, 10, 142, 220, 36, this.tileImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
         g.setColor(16777215);
         g.drawString(UiUtil.textBuffer.toString(), 120, 142, 17);
         g.drawString(this.message, 120, 160, 17);
         break;
      case 5:
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("等待", 120, 160, 17);
         break;
      case 6:
      case 7:
         UiUtil.drawLoading(g);
         break;
      case 9:
         this.drawMaze(g);
         UiUtil.drawMenu(g, this.selectorImage, this.tileImage2, menuLabels, this.menuIndex);
         break;
      case 10:
         UiUtil.drawLabel(g, this.tileImage2, menuLabels[1]);
         UiUtil.drawStatusScreen(g, this.tileImage1, this.tileImage2);
         break;
      case 11:
      case 14:
         this.drawInventory(g);
         break;
      case 15:
         SettingsScreen.drawSettings(g, this.tileImage2);
      }

   }

   /**
    * Tests the four corner tiles of a 16 by 16 box at (px, py) in the order top-left, bottom-left,
    * top-right, bottom-right and returns on the first equal to tileId. targetCol and targetRow are
    * left at the last corner tested, which is the match when the result is true.
    */
   private boolean isTileAt(int px, int py, int tileId) {
      this.targetCol = px / 16;
      this.targetRow = py / 16;
      if (cellGrid[this.targetCol][this.targetRow] == tileId) {
         return true;
      } else {
         this.targetCol = px / 16;
         this.targetRow = (py + 16 - 1) / 16;
         if (cellGrid[px / 16][(py + 16 - 1) / 16] == tileId) {
            return true;
         } else {
            this.targetCol = (px + 16 - 1) / 16;
            this.targetRow = py / 16;
            if (cellGrid[(px + 16 - 1) / 16][py / 16] == tileId) {
               return true;
            } else {
               this.targetCol = (px + 16 - 1) / 16;
               this.targetRow = (py + 16 - 1) / 16;
               return cellGrid[(px + 16 - 1) / 16][(py + 16 - 1) / 16] == tileId;
            }
         }
      }
   }

   /**
    * Draws the bag page: title, fill count, three tabs with the selected one in tileImage2
    * colours, the list and detail frames, up to seven entries of page pageIndex, the selector, key
    * hints, the detail text and scroll arrows.
    */
   private void drawInventory(Graphics g) {
      UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
      if (this.tabIndex != 2) {
         UiUtil.textBuffer.append(menuLabels[2]);
      } else {
         UiUtil.textBuffer.append("妖怪");
      }

      UiUtil.textBuffer.append("     ");
      UiUtil.drawLabel(g, this.tileImage2, UiUtil.textBuffer.toString());
      // Tabs 0 and 1 show the shared count of bags 0, 1, 3 and 4 against the bag capacity; tab 2
      // shows bag 2 against the monster bag capacity.
      int itemCount = GameState.bags[0].size() + GameState.bags[1].size() + GameState.bags[3].size() + GameState.bags[4].size();
      UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
      if (this.tabIndex != 2) {
         UiUtil.textBuffer.append(itemCount);
         UiUtil.textBuffer.append(" / ");
         UiUtil.textBuffer.append(GameData.bagUpgrades[GameState.bagLevel].limit);
      } else {
         UiUtil.textBuffer.append(GameState.bags[2].size());
         UiUtil.textBuffer.append(" / ");
         UiUtil.textBuffer.append(GameData.monsterBagUpgrades[GameState.monsterBagLevel].limit);
      }

      g.drawString(UiUtil.textBuffer.toString(), 101, 5, 20);
      // Each tab gets an equal share of the 240 px width, and each tab frame is that share less 21
      // px.
      int tabWidth = 240 / GameScreen.bagTabs.length;

      for(int tab = 0; tab < 3; ++tab) {
         if (tab == this.tabIndex) {
            UiUtil.drawTitledFrame(g, 11 + tabWidth * tab, 40, tabWidth - 22 + 1, 7, this.tileImage2, UiUtil.borderOffsetsB, UiUtil.palette[1], GameScreen.bagTabs[tab]);
         } else {
            UiUtil.drawTitledFrame(g, 11 + tabWidth * tab, 40, tabWidth - 22 + 1, 7, this.tileImage3, UiUtil.borderOffsetsB, UiUtil.palette[2], GameScreen.bagTabs[tab]);
         }
      }

      UiUtil.drawFrame(g, 11, 69, 218, 144, this.tileImage2, UiUtil.borderOffsetsB, UiUtil.palette[1]);
      UiUtil.drawFrame(g, 10, 233, 220, 78, this.tileImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
      g.setColor(16777215);
      int entry;
      switch(this.tabIndex) {
      case 0:
         for(int line = 0; line < 7; ++line) {
            // entry starts as the combined tab-0 index and is then reduced to the index inside its
            // own bag.
            entry = line + this.pageIndex * 7;
            if (entry < this.listCount) {
               String name;
               short value;
               if (entry < GameState.bags[0].size()) {
                  name = GameData.items[((Integer)GameState.bags[0].elementAt(entry)).intValue()].name;
                  value = GameData.items[((Integer)GameState.bags[0].elementAt(entry)).intValue()].value;
               } else if (entry < GameState.bags[0].size() + GameState.bags[3].size()) {
                  entry -= GameState.bags[0].size();
                  name = GameData.items[((Integer)GameState.bags[3].elementAt(entry)).intValue()].name;
                  value = GameData.items[((Integer)GameState.bags[3].elementAt(entry)).intValue()].value;
               } else {
                  entry -= GameState.bags[0].size() + GameState.bags[3].size();
                  name = GameData.items[((Integer)GameState.bags[4].elementAt(entry)).intValue()].name;
                  value = GameData.items[((Integer)GameState.bags[4].elementAt(entry)).intValue()].value;
               }

               // Lines start at y = 27 + 54 = 81 and are 18 px apart; names are left-anchored at x
               // 50 and values right-anchored (anchor 24) at x 230.
               g.drawString(name, 50, 27 + 18 * (3 + line), 20);
               UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
               UiUtil.textBuffer.append(value);
               g.drawString(UiUtil.textBuffer.toString(), 230, 27 + 18 * (3 + line), 24);
               // The '#' use hint appears only when tab 0 lists at least one entry.
               g.drawString("#使用", 120, 294, 17);
            }
         }
         break;
      case 1:
         for(int line = 0; line < 7; ++line) {
            if (line + this.pageIndex * 7 < this.listCount) {
               g.drawString(GameData.materials[((Integer)GameState.bags[this.tabIndex].elementAt(line + this.pageIndex * 7)).intValue()].name, 50, 27 + 18 * (3 + line), 20);
               UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
               UiUtil.textBuffer.append(GameData.materials[((Integer)GameState.bags[this.tabIndex].elementAt(line + this.pageIndex * 7)).intValue()].value);
               g.drawString(UiUtil.textBuffer.toString(), 230, 27 + 18 * (3 + line), 24);
            }
         }
         break;
      case 2:
         for(int line = 0; line < 7; ++line) {
            if (line + this.pageIndex * 7 < this.listCount) {
               entry = ((Integer)GameState.bags[this.tabIndex].elementAt(line + this.pageIndex * 7)).intValue();
               g.drawString(GameData.foes[entry & 255].name, 50, 27 + 18 * (3 + line), 20);
            }
         }
      }

      if (this.listCursor > -1) {
         // The selector sits on line listCursor % 7 of the current page.
         g.drawImage(this.selectorImage, 20, 27 + 18 * (3 + this.listCursor % 7), 20);
      }

      g.drawString("*丢弃", 10, 294, 20);
      g.drawString("返回", 230, 294, 24);
      // The detail text is clipped to one 21 px line, so long descriptions are cut off.
      g.setClip(5, 258, 230, 21);
      g.drawString(this.detailText, 5, 258, 20);
      UiUtil.drawScrollArrows(g, this.arrowImage, this.listCount, this.pageIndex, 3);
   }

   private int mapKey(int keyCode) {
      // '*' and '#' stay raw because the bag uses them for discard and use.
      if (keyCode != 42 && keyCode != 35) {
         keyCode = super.getAction(keyCode);
      }

      return keyCode;
   }

   /**
    * Always draws the loading indicator and returns true.
    */
   public final boolean drawOverlay(Graphics g) {
      UiUtil.drawLoading(g);
      return true;
   }

   static {
      // A minimap cell is a cell plus one wall, 5 + 2 = 7 px each way.
      mapCellWidth = (byte)(cellWidth + wallWidth);
      mapCellHeight = (byte)(cellHeight + wallHeight);
   }
}
