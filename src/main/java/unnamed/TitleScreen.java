/*
 * Runs the title menu, the save-slot picker, the settings view and a paged foe browser as one
 * screen. enter checks whether the "sword" record store exists, loads the artwork and arms
 * delayTimer so that music starts on the first tick. onKey only records what the player asked for,
 * through actionPending, index changes and needsRefresh. onTick then carries out the action or
 * resolves the highlight into a foe, and render draws whatever the state fields describe. The
 * static screenState, subState and tabIndex persist between visits, but enter resets the screen to
 * the main menu.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Title screen driven by the static screenState: 0 is the main menu, 1 picks one of three save
 * slots, 2 hands drawing and keys to the settings and help code, and 3 browses the GameData foes in
 * five tabs.
 */
public final class TitleScreen extends Screen {
   public Image cover;
   public Image menuText;
   public Image dbImage1;
   public Image dbImage2;
   public Image dbImage3;
   public Image menuSelector;
   public Image arrow;
   private Image preview;
   /**
    * Set by a confirm key in onKey and cleared by onTick, which performs the menu or slot action.
    */
   public boolean actionPending = false;
   /**
    * Counts ticks before the music starts; enter sets it to 1, so playback begins on the first
    * tick.
    */
   public byte delayTimer;
   public byte menuIndex = 0;
   public byte slotIndex;
   public static int textWidth;
   /**
    * One ninth of the menu text image height, since that image stacks nine entries.
    */
   public static int textItemHeight;
   private static byte screenState;
   private static byte subState;
   private static byte tabIndex;
   /**
    * Position within the current tab across all of its pages; it is -1 when the tab has no foes.
    */
   private byte highlightIndex;
   /**
    * Absolute index into GameData.foes, or -1 until onTick resolves the highlight.
    */
   private int selectedFoe;
   private byte foeCount;
   private int pageIndex;
   /**
    * Asks onTick to recompute the selection, or to reload the preview in the detail view.
    */
   public boolean needsRefresh = false;
   private String statusText;
   /**
    * True when the "sword" record store opened in enter; it gates menu entry 2.
    */
   public static boolean hasSaveData;

   public final void render(Graphics graphics) {
      switch(screenState) {
      case 0:
         graphics.setClip(0, 0, 240, 320);
         graphics.drawImage(this.cover, 0, 0, 20);
         // the menu text image holds 9 stacked entries; only the selected one is shown
         graphics.setClip(90, 280, textWidth, textItemHeight);
         // Moving the image up by textItemHeight * menuIndex puts the chosen entry in the clip.
         // For example, with entries 20 px tall, index 3 starts the image at y 220.
         graphics.drawImage(this.menuText, 90, 280 - textItemHeight * this.menuIndex, 20);
         return;
      case 1:
         UiUtil.drawSaveLoadScreen(graphics, this.dbImage1, this.dbImage2, this.menuSelector, this.slotIndex, false);
         return;
      case 2:
         SettingsScreen.drawSettings(graphics, this.dbImage2);
         return;
      case 3:
         UiUtil.drawLabel(graphics, this.dbImage2, GameScreen.menuLabels[4]);

         // Tabs are 48 px apart starting at x 11, so tab 4 is at x 203. The active tab is drawn
         // with dbImage2 and palette[1], the others with dbImage3 and palette[2].
         for(int tab = 0; tab < 5; ++tab) {
            if(tab == tabIndex) {
               UiUtil.drawTitledFrame(graphics, 11 + 48 * tab, 40, 27, 7, this.dbImage2, UiUtil.borderOffsetsB, UiUtil.palette[1], GameScreen.recordMenu[tab]);
            } else {
               UiUtil.drawTitledFrame(graphics, 11 + 48 * tab, 40, 27, 7, this.dbImage3, UiUtil.borderOffsetsB, UiUtil.palette[2], GameScreen.recordMenu[tab]);
            }
         }

         UiUtil.drawFrame(graphics, 11, 69, 218, 162, this.dbImage2, UiUtil.borderOffsetsB, UiUtil.palette[1]);
         UiUtil.drawFrame(graphics, 10, 251, 220, 60, this.dbImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
         UiUtil.drawScrollArrows(graphics, this.arrow, this.foeCount, this.pageIndex, 3);
         graphics.setColor(16777215);
         switch(subState) {
         case 0:
            // seven entries per page
            for(int row = 0; row < 7; ++row) {
               int foe;
               // A page shows items row + 7 * pageIndex, e.g. page 1 row 2 is item 9, and stops at
               // foeCount.
               if((foe = row + 7 * this.pageIndex) >= this.foeCount) {
                  break;
               }

               // groupOffsets holds where the current tab's foes start in GameData.foes.
               foe += GameData.groupOffsets[tabIndex];
               // Rows are 18 px apart, so row 0 is at y 81 and row 6 is at y 189.
               graphics.drawString(GameData.foes[foe].name, 60, 27 + 18 * (3 + row), 20);
            }

            if(this.highlightIndex > -1) {
               // The remainder by 7 gives the row on the current page; highlight 9 is drawn on row
               // 2.
               graphics.drawImage(this.menuSelector, 20, 27 + 18 * (3 + this.highlightIndex % 7), 20);
               graphics.drawString(this.statusText, 120, 276, 17);
            }
            break;
         case 1:
            UiUtil.drawFrame(graphics, 75, 112, 90, 95, this.dbImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
            // Anchor 3 centres the preview on the screen centre, inside the frame drawn above.
            graphics.drawImage(this.preview, 120, 160, 3);
            graphics.setColor(16777215);
            graphics.drawString(GameData.foes[this.selectedFoe].descriptionText, 10, 276, 20);
            break;
         default:
            break;
         }

         graphics.drawString("\u8fd4\u56de", 230, 294, 24);
         break;
      default:
      }
   }

   public final void onKey(int key) {
      key = this.getAction(key);
      switch(screenState) {
      case 0:
         switch(key) {
         case -6:
         case 8:
            this.actionPending = true;
            break;
         case 1:
         case 2:
            // entry 7 is always skipped, entry 2 only without save data
            --this.menuIndex;
            if(this.menuIndex == 7) {
               --this.menuIndex;
            }

            if(!hasSaveData && this.menuIndex == 2) {
               --this.menuIndex;
            }

            // Going up from 0 lands on 8, which is neither of the skipped entries.
            if(this.menuIndex < 0) {
               this.menuIndex = 8;
            }
            break;
         case 5:
         case 6:
            ++this.menuIndex;
            if(!hasSaveData && this.menuIndex == 2) {
               ++this.menuIndex;
            }

            if(this.menuIndex == 7) {
               ++this.menuIndex;
            }

            // Going down from 8 reaches 9, which wraps to 0.
            if(this.menuIndex >= 9) {
               this.menuIndex = 0;
            }
            break;
         default:
            break;
         }
         return;
      case 1:
         switch(key) {
         case -7:
            screenState = 0;
            break;
         case -6:
         case 8:
            // Confirm is ignored for slots whose savedSlots entry is negative.
            if(UiUtil.savedSlots[this.slotIndex] > -1) {
               this.actionPending = true;
            }
            break;
         case 1:
            --this.slotIndex;
            if(this.slotIndex < 0) {
               this.slotIndex = 2;
            }
            break;
         case 6:
            ++this.slotIndex;
            if(this.slotIndex > 2) {
               this.slotIndex = 0;
            }
            break;
         default:
            break;
         }
         return;
      case 2:
         // The settings code returns true when it is done, which leads back to the main menu.
         if(((GameApp)super.game).settingsScreen.handleKey(key)) {
            screenState = 0;
            return;
         }
         break;
      case 3:
         switch(subState) {
         case 0:
            switch(key) {
            case -7:
               screenState = 0;
               break;
            case 1:
               // Up and down move the highlight among the tab's foeCount entries and ask onTick to
               // resolve the new selection.
               this.highlightIndex = UiUtil.cycleIndex(false, this.highlightIndex, this.foeCount - 1);
               this.needsRefresh = true;
               break;
            // Changing tab resets highlight and selection; onTick fills in selectedFoe on the
            // next refresh.
            case 2:
               tabIndex = UiUtil.cycleIndex(false, tabIndex, 4);
               this.highlightIndex = 0;
               this.needsRefresh = true;
               this.selectedFoe = -1;
               this.foeCount = GameData.groupSizes[tabIndex];
               break;
            case 5:
               tabIndex = UiUtil.cycleIndex(true, tabIndex, 4);
               this.highlightIndex = 0;
               this.needsRefresh = true;
               this.selectedFoe = -1;
               this.foeCount = GameData.groupSizes[tabIndex];
               break;
            case 6:
               this.highlightIndex = UiUtil.cycleIndex(true, this.highlightIndex, this.foeCount - 1);
               this.needsRefresh = true;
               break;
            case 8:
               // selectedFoe stays -1 until onTick resolves the highlight, so the detail view
               // cannot open on a stale item.
               if(this.selectedFoe > -1) {
                  subState = 1;
                  this.needsRefresh = true;
               }
               break;
            default:
               break;
            }
            return;
         case 1:
            // any key closes the detail view
            subState = 0;
            this.needsRefresh = true;
            return;
         default:
            return;
         }
      default:
         break;
      }
   }

   public final void onTick() {
      // The music starts only on the tick where the counter reaches zero, using the saved sound
      // setting for mute.
      if(this.delayTimer > 0) {
         --this.delayTimer;
         if(this.delayTimer == 0) {
            super.game.sound.setMuted(SettingsScreen.isSoundOff());
            super.game.sound.play(1, -1);
         }
      }

      switch(screenState) {
      case 0:
         if(this.actionPending) {
            this.actionPending = false;
            // Entry 0 starts a new game, 1 opens the slot picker, 2 opens the foe browser on its
            // first tab, and 3 opens settings. Entries 4 and 5 switch sound on and off, 6 opens
            // the WAPURL property, and 8 shuts down.
            switch(this.menuIndex) {
            case 0:
               GameState.reset();
               GameScreen.openingScrollFlag = true;
               MainMenuScreen.cursor = 0;
               super.game.setScreen(((GameApp)super.game).homeScreen);
               return;
            case 1:
               UiUtil.loadRecords();
               screenState = 1;
               this.slotIndex = 0;
               return;
            case 2:
               subState = 0;
               tabIndex = 0;
               this.needsRefresh = true;
               this.selectedFoe = -1;
               this.foeCount = GameData.groupSizes[tabIndex];
               screenState = 3;
               return;
            case 3:
               screenState = 2;
               return;
            case 4:
               super.game.setSoundOn(true);
               return;
            case 5:
               super.game.setSoundOn(false);
               return;
            case 6:
               String url = super.game.midlet.getAppProperty("WAPURL");

               try {
                  // If the platform cannot handle the URL, the exception is printed and the menu
                  // stays as it was.
                  super.game.midlet.platformRequest(url);
                  return;
               } catch (ConnectionNotFoundException e) {
                  e.printStackTrace();
                  return;
               }
            case 7:
            default:
               return;
            case 8:
               Midlet.shutdown();
               return;
            }
         }
         break;
      case 1:
         if(this.actionPending) {
            this.actionPending = false;
            // Loads the chosen slot, which onKey only allows when it holds a save, then enters the
            // home screen with its cursor at the top.
            UiUtil.loadRecord(this.slotIndex);
            MainMenuScreen.cursor = 0;
            super.game.setScreen(((GameApp)super.game).homeScreen);
            return;
         }
         break;
      case 2:
         return;
      case 3:
         switch(subState) {
         case 0:
            // For example, highlight 15 is on page 2.
            this.pageIndex = this.highlightIndex / 7;
            // An empty tab leaves no highlight, so render draws no selector and no selection is
            // resolved.
            if(this.foeCount == 0) {
               this.highlightIndex = -1;
            }

            // Selection is resolved once per refresh into an absolute GameData.foes index.
            if(this.highlightIndex > -1 && this.needsRefresh) {
               this.needsRefresh = false;
               this.statusText = "";
               // The tab's start offset plus the highlight gives the absolute index; with an
               // offset of 12 and highlight 3, selectedFoe is 15.
               this.selectedFoe = GameData.groupOffsets[tabIndex] + this.highlightIndex;
               UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
            }
            return;
         case 1:
            if(this.needsRefresh) {
               this.needsRefresh = false;
               UiUtil.clearBuffer();
               // Builds the path "/foe" + fileId + ".png" in the shared buffer. The image loads
               // only once per refresh, not on every tick.
               UiUtil.textBuffer.append("/foe");
               UiUtil.textBuffer.append(GameData.foes[this.selectedFoe].fileId);
               UiUtil.textBuffer.append(".png");
               this.preview = null;
               this.preview = GameCanvas.loadImage(UiUtil.textBuffer.toString());
            }
            return;
         default:
            return;
         }
      default:
         return;
      }
   }

   public final void enter() {
      RecordStore store = null;

      try {
         // Passing false means the store is not created, so a missing store throws and hasSaveData
         // becomes false.
         store = RecordStore.openRecordStore("sword", false);
         hasSaveData = true;
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         hasSaveData = false;
      }

      this.menuIndex = 0;
      screenState = 0;
      this.delayTimer = 1;

      try {
         this.cover = GameCanvas.loadImage("/cover.png");
         this.menuText = GameCanvas.loadImage("/menutext.png");
         this.dbImage1 = GameCanvas.loadImage("/db1.png");
         this.dbImage2 = GameCanvas.loadImage("/db2.png");
         this.dbImage3 = GameCanvas.loadImage("/db3.png");
         this.menuSelector = GameCanvas.loadImage("/menuselector.png");
         this.arrow = GameCanvas.loadImage("/arrow.png");
         this.preview = null;
         this.statusText = "";
         textWidth = this.menuText.getWidth();
         // Dividing by 9 matches the nine stacked entries indexed by menuIndex.
         textItemHeight = this.menuText.getHeight() / 9;
      } catch (Exception e) {
         // A failed load is only printed; images loaded before the failure stay set.
         e.printStackTrace();
      }
   }

   public final void exit() {
      this.cover = null;
      this.menuText = null;
      this.dbImage1 = null;
      this.dbImage2 = null;
      this.dbImage3 = null;
      this.menuSelector = null;
      this.arrow = null;
      this.preview = null;
      this.statusText = null;
      // The sound is muted when leaving; the next enter restarts playback through delayTimer.
      super.game.sound.setMuted(true);
   }

   public final boolean drawOverlay(Graphics graphics) {
      UiUtil.drawLoading(graphics);
      return true;
   }
}
