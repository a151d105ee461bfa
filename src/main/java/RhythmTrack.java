/*
 * Runs the four-lane play area of a rhythm game. The constructor only allocates the arrays, so
 * initialize must run before reset, update or draw. initialize builds a NoteLane for each lane and
 * a rotated arrow sprite for each lane, then calls reset. Each update polls the view's keys to
 * send presses to lanes and play a short sprite animation, and reloads a cooldown while any lane
 * reports active. judge turns a hit distance into a grade, score change and combo update that the
 * getters later report.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class RhythmTrack {
   private LayerManager layers;
   private DanceCanvas view;
   /**
    * Counted up by tick and compared with total in hasMoreNotes.
    */
   private int ticks;
   private Image arrowImage;
   private NoteLane[] lanes;
   private int arrowSpeed;
   /**
    * Frames left before hasMoreNotes can return true; reloaded to cooldownFrames while any lane is
    * active.
    */
   private int cooldown;
   private int cooldownFrames;
   private int perfectCount;
   private int greatCount;
   private int goodCount;
   private int okayCount;
   private int missCount;
   private int maxCombo;
   private int score;
   private int total;
   private boolean running;
   public int combo;
   private Sprite[] sprites;
   /**
    * Per lane, whether the press animation is still stepping through sprite frames.
    */
   private boolean[] animating;

   /**
    * lanes and sprites hold nulls until initialize fills them, so calling reset first would throw
    * a NullPointerException.
    */
   public RhythmTrack(DanceCanvas canvas) {
      this.lanes = new NoteLane[4];
      this.sprites = new Sprite[4];
      this.animating = new boolean[4];
      this.cooldown = 0;
      this.view = canvas;
      this.layers = canvas.getLayerManager();
   }

   public final void initialize() {
      try {
         this.ticks = 0;
         this.arrowImage = Image.createImage("/arrow2.png");
         // key state masks for the four lanes (left, down, up, right)
         int[] keyMasks = new int[]{GameCanvas.LEFT_PRESSED, GameCanvas.DOWN_PRESSED, GameCanvas.UP_PRESSED, GameCanvas.RIGHT_PRESSED};

         for(int lane = 0; lane < this.lanes.length; ++lane) {
            // Lanes sit 32 pixels apart: lane x is 3, 35, 67 and 99, the same x used for the
            // lane's sprite below.
            this.lanes[lane] = new NoteLane(this, 3 + (lane << 5), lane, keyMasks[lane]);
            int transform = Sprite.TRANS_NONE;
            // rotate/mirror the shared arrow image to point in the lane's direction
            switch(lane) {
            case 0:
               transform = Sprite.TRANS_ROT270;
               break;
            case 1:
               transform = Sprite.TRANS_ROT180;
               break;
            case 2:
               transform = Sprite.TRANS_NONE;
               break;
            case 3:
               transform = Sprite.TRANS_ROT90;
            }

            Sprite sprite = new Sprite(this.arrowImage, 40, 40);
            // Centring the reference pixel keeps the sprite centred in place when setTransform
            // rotates the 40 by 40 frame.
            sprite.defineReferencePixel(sprite.getWidth() / 2, sprite.getHeight() / 2);
            sprite.setTransform(transform);
            sprite.setPosition(3 + (lane << 5), 30);
            this.sprites[lane] = sprite;
            // LayerManager index 0 is drawn on top, so each newly inserted sprite goes above the
            // ones added before it.
            this.layers.insert(sprite, 0);
         }

         this.reset();
      } catch (Exception e) {
         System.err.println(e);
         e.printStackTrace();
      }

   }

   /**
    * Clears counters, combo, ticks and cooldown, but keeps total, arrowSpeed and cooldownFrames.
    */
   public final void reset() {
      this.perfectCount = 0;
      this.greatCount = 0;
      this.goodCount = 0;
      this.okayCount = 0;
      this.missCount = 0;
      this.maxCombo = 0;
      this.combo = 0;
      this.cooldown = 0;
      this.ticks = 0;
      this.running = false;
      this.score = 0;

      for(int lane = 0; lane < this.lanes.length; ++lane) {
         this.lanes[lane].reset();
         this.sprites[lane].setFrame(0);
         this.animating[lane] = false;
      }

   }

   /**
    * Restores only the sprite visuals; lane state, score and counters are kept.
    */
   public final void resetSprites() {
      for(int lane = 0; lane < this.lanes.length; ++lane) {
         this.sprites[lane].setFrame(0);
         this.animating[lane] = false;
      }

   }

   public final void update() {
      boolean anyActive = false;

      for(int lane = 0; lane < this.lanes.length; ++lane) {
         // No press is accepted while the view's state is 21.
         if (this.view.isKeyJustPressed(this.lanes[lane].getKey()) && this.view.state != 21) {
            this.lanes[lane].press();
            // Restarting at frame 0 lets a quick second press replay the animation from the start.
            this.sprites[lane].setFrame(0);
            this.animating[lane] = true;
         }

         if (this.animating[lane]) {
            this.sprites[lane].nextFrame();
            // After a press sets frame 0, the following updates advance the frame until it reaches
            // 4, where the sprite returns to frame 0 and animating is cleared.
            if (this.sprites[lane].getFrame() == 4) {
               this.sprites[lane].setFrame(0);
               this.animating[lane] = false;
            }
         }

         if (this.lanes[lane].isActive()) {
            anyActive = true;
            this.cooldown = this.cooldownFrames;
         }
      }

      // Because the reload below follows the decrement, cooldown reaches zero exactly
      // cooldownFrames updates after the last active one: with cooldownFrames 3 it goes 3, 2, 1,
      // 0.
      if (this.cooldown > 0) {
         --this.cooldown;
      }

      if (anyActive) {
         this.cooldown = this.cooldownFrames;
      }

   }

   public final void draw(Graphics g) {
      for(int lane = 0; lane < this.lanes.length; ++lane) {
         this.lanes[lane].draw(g);
      }

   }

   public final void tick() {
      ++this.ticks;
   }

   // rates a hit by its distance from the target; languageIndex 0 and 1 pick the Chinese texts
   public final void judge(int distance, NoteLane lane) {
      // Distances below 4, 4 to 8, 9 to 13 and 14 to 19 score 10, 6, 4 and 2 points. Anything from
      // 20 up costs 5, so score can go negative. For example, distance 10 is graded Good, adds 4
      // and resets the combo.
      boolean keepsCombo = false;
      if (distance < 4) {
         this.score += 10;
         if (this.view.languageIndex == 0) {
            lane.showMessage("\u5b8c\u7f8e", 0xff00ff00);
         } else if (this.view.languageIndex == 1) {
            lane.showMessage("\u5b8c\u7f8e", 0xff00ff00);
         } else {
            lane.showMessage("Perfect!", 0xff00ff00);
         }

         ++this.perfectCount;
         keepsCombo = true;
      } else if (distance < 9) {
         this.score += 6;
         if (this.view.languageIndex == 0) {
            lane.showMessage("\u592a\u68d2", 0xff55cc55);
         } else if (this.view.languageIndex == 1) {
            lane.showMessage("\u592a\u68d2", 0xff55cc55);
         } else {
            lane.showMessage("Great!", 0xff55cc55);
         }

         ++this.greatCount;
         keepsCombo = true;
      } else if (distance < 14) {
         this.score += 4;
         if (this.view.languageIndex == 0) {
            lane.showMessage("\u4e0d\u932f", 0xffffff00);
         } else if (this.view.languageIndex == 1) {
            lane.showMessage("\u4e0d\u9519", 0xffffff00);
         } else {
            lane.showMessage("Good", 0xffffff00);
         }

         ++this.goodCount;
      } else if (distance < 20) {
         this.score += 2;
         if (this.view.languageIndex == 0) {
            lane.showMessage("\u666e\u901a", 0xff0000ff);
         } else if (this.view.languageIndex == 1) {
            lane.showMessage("\u666e\u901a", 0xff0000ff);
         } else {
            lane.showMessage("Okay", 0xff0000ff);
         }

         ++this.okayCount;
      } else {
         this.score -= 5;
         if (this.view.languageIndex == 0) {
            lane.showMessage("\u6c92\u4e2d", 0xffff0000);
         } else if (this.view.languageIndex == 1) {
            lane.showMessage("\u6ca1\u4e2d", 0xffff0000);
         } else {
            lane.showMessage("Missed", 0xffff0000);
         }

         ++this.missCount;
      }

      if (keepsCombo) {
         ++this.combo;
      } else {
         // maxCombo is updated only when a combo breaks, so a streak still running is not yet
         // counted here.
         if (this.combo > this.maxCombo) {
            this.maxCombo = this.combo;
         }

         this.combo = 0;
      }

   }

   public final int getMaxCombo() {
      // Folds the current streak into maxCombo, so a run that lasts to the end still counts.
      if (this.combo > this.maxCombo) {
         this.maxCombo = this.combo;
      }

      return this.maxCombo;
   }

   public final int getScore() {
      return this.score;
   }

   public final int getMaxScore() {
      // Every note a perfect at 10 points; with the total of 100 set by setTotal that is 1000, but
      // it is 0 before setTotal is called.
      return this.total * 10;
   }

   public final int countArrows() {
      int sum = 0;

      for(int lane = 0; lane < this.lanes.length; ++lane) {
         // Sums each lane's own arrow count.
         sum += this.lanes[lane].getArrowCount();
      }

      return sum;
   }

   public final boolean hasMoreNotes() {
      // True only when cooldown has run out and ticks is still below total. For example, with
      // total 100 it is false once ticks reaches 100.
      return this.cooldown == 0 && this.total > this.ticks;
   }

   public final int getTicks() {
      return this.ticks;
   }

   public final LayerManager getLayers() {
      return this.layers;
   }

   public final DanceCanvas getView() {
      return this.view;
   }

   public final Image getArrowImage() {
      return this.arrowImage;
   }

   public final int getArrowSpeed() {
      return this.arrowSpeed;
   }

   public final void setArrowSpeed(int arrowSpeed) {
      this.arrowSpeed = arrowSpeed;
   }

   public final void setCooldownFrames(int cooldownFrames) {
      this.cooldownFrames = cooldownFrames;
   }

   // the argument is ignored; the total is always 100
   public final void setTotal(int total) {
      this.total = 100;
   }

   public final int getPerfectCount() {
      return this.perfectCount;
   }

   public final int getGreatCount() {
      return this.greatCount;
   }

   public final int getGoodCount() {
      return this.goodCount;
   }

   public final int getOkayCount() {
      return this.okayCount;
   }

   public final int getMissCount() {
      return this.missCount;
   }
}
