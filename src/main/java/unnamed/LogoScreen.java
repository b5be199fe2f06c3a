/*
 * Shows up to four logo images one after another, centred on a white 240x320 screen, and then
 * hands control to the title screen. enter reads the SMS price properties and loads the logos.
 * onTick steps fadeAlpha down on a timer and moves to the next logo when it reaches zero. onKey
 * skips straight to the next logo. Once finished is set, the next onTick switches to the title
 * screen; render draws without using fadeAlpha.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen extends Screen {
   private Image[] logoImages;
   private byte currentLogo;
   private int fadeAlpha = 255;
   private short fadeStep = 30;
   public long lastTickTime;
   public int logoCount = 0;
   public boolean finished = false;

   /**
    * The SMS_Gold parse sits outside the try, so a missing or non-numeric property makes enter
    * throw.
    */
   public final void enter() {
      GameData.smsPrice1 = UiUtil.readAppProperty("SMS_Price1", super.game);
      GameData.smsPrice2 = UiUtil.readAppProperty("SMS_Price2", super.game);
      Integer.parseInt(UiUtil.readAppProperty("SMS_Gold", super.game));

      try {
         this.lastTickTime = 0L;
         this.currentLogo = 0;
         this.logoImages = new Image[4];

         // missing logos are skipped, the loaded ones are packed to the front
         for(int i = 0; i < 4; ++i) {
            try {
               this.logoImages[i] = null;
               this.logoImages[this.logoCount] = Image.createImage("/logo" + (i + 1) + ".png");
               if(this.logoImages[this.logoCount] != null) {
                  ++this.logoCount;
               }
            } catch (Exception e) {
               ;
            }
         }

         this.finished = false;
      } catch (Exception e) {
         ;
      }
   }

   public final void onTick() {
      // finished is set during one tick and acted on at the start of the next one. Input is turned
      // off before the title screen takes over.
      if(this.finished) {
         this.finished = false;
         super.game.setInputEnabled(false);
         super.game.setScreen(((GameApp)super.game).titleScreen);
      }

      // Starting from 255 with a step of 30, the countdown runs 225, 195, … 15, -15. Each logo
      // therefore lasts nine steps, and those steps are at least 10 ms apart while fadeAlpha is
      // above 50.
      if(System.currentTimeMillis() - this.lastTickTime < 10L && this.fadeAlpha > 50) {
         ;
      } else if(System.currentTimeMillis() - this.lastTickTime < 500L && this.fadeAlpha <= 10) {
         ;
      } else {
         this.lastTickTime = System.currentTimeMillis();
         this.fadeAlpha -= this.fadeStep;
         if(this.fadeAlpha <= 0) {
            ++this.currentLogo;
            if(this.currentLogo >= this.logoCount) {
               this.finished = true;
               return;
            }

            this.fadeAlpha = 255;
         }

      }
   }

   public final void exit() {
      this.logoImages = null;
   }

   /**
    * Each key skips the current logo and restarts the countdown at full value.
    */
   public final void onKey(int key) {
      ++this.currentLogo;
      this.fadeAlpha = 255;
      if(this.currentLogo >= this.logoCount) {
         this.finished = true;
      }

   }

   public final void render(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, 240, 320);
      // currentLogo can equal logoCount after the last logo and before the switch, so the index is
      // checked first.
      if(this.currentLogo < this.logoCount) {
         graphics.drawImage(this.logoImages[this.currentLogo], 120, 160, 3);
      }

   }

   public final boolean drawOverlay(Graphics graphics) {
      UiUtil.drawLoading(graphics);
      return true;
   }
}
