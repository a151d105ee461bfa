import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One arrow lane. Arrows rise from the bottom edge to the lane's target arrow at y = 30, and each
 * one is judged exactly once: when its key is pressed near the target, or when it has risen too
 * far past it.
 */
public final class NoteLane {
   private static final int TARGET_Y = 30;
   private RhythmTrack track;
   private int x;
   private int lane;
   private int key;
   // A fixed pool used as a ring. front is the oldest arrow in flight, count how many fly.
   private Sprite[] arrows;
   private int front;
   private int count;
   private String message;
   private int messageColor;
   private int messageFrames;

   public NoteLane(RhythmTrack track, int x, int lane, int key) {
      // the same turns as the lane's target sprite: left, down, up, right
      int[] transforms = new int[]{Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_NONE, Sprite.TRANS_ROT90};
      this.track = track;
      this.x = x;
      this.lane = lane;
      this.key = key;
      this.arrows = new Sprite[8];

      for(int i = 0; i < this.arrows.length; ++i) {
         Sprite arrow = new Sprite(track.getArrowImage(), 40, 40);
         arrow.defineReferencePixel(arrow.getWidth() / 2, arrow.getHeight() / 2);
         arrow.setTransform(transforms[lane]);
         arrow.setVisible(false);
         this.arrows[i] = arrow;
         track.getLayers().append(arrow);
      }

   }

   public final int getKey() {
      return this.key;
   }

   /**
    * A press rates the front arrow only when it is less than 20 pixels from the target.
    */
   public final void press() {
      if (this.count > 0) {
         // The distance counts on either side of the target, so a press slightly early or slightly
         // late is rated the same way.
         int distance = Math.abs(this.arrows[this.front].getY() - TARGET_Y);
         // A press farther away does nothing, and the arrow stays in flight.
         if (distance < 20) {
            this.track.judge(distance, this);
            this.removeFront();
         }
      }

   }

   /**
    * True while the newest arrow is still coming in over the bottom edge.
    */
   public final boolean isActive() {
      // The newest arrow sits at (front + count - 1) mod 8. Arrows start at y 320, so a y above
      // 280 means it has risen less than its 40-pixel height.
      return this.count > 0 && this.arrows[(this.front + this.count - 1) % this.arrows.length].getY() > 280;
   }

   public final void reset() {
      for(int i = 0; i < this.arrows.length; ++i) {
         this.arrows[i].setVisible(false);
      }

      this.front = 0;
      this.count = 0;
      this.messageFrames = 0;
   }

   /**
    * Called once a frame while a game runs: starts a new arrow when this lane is picked, moves
    * every arrow up by the speed, misses the front arrow once it is 20 pixels past the target, and
    * shows the last rating.
    */
   public final void draw(Graphics g) {
      // A new arrow starts only while a pool slot is free; with all 8 flying, no arrow is added
      // that frame.
      if (this.track.hasMoreNotes() && this.count < this.arrows.length && DanceCanvas.nextRandom(4) == this.lane) {
         // This is the slot just after the newest arrow. Example: with front 6 and count 3 it is
         // slot 1.
         Sprite arrow = this.arrows[(this.front + this.count) % this.arrows.length];
         arrow.setPosition(this.x, 320);
         arrow.setVisible(true);
         ++this.count;
         this.track.tick();
      }

      for(int i = 0; i < this.count; ++i) {
         this.arrows[(this.front + i) % this.arrows.length].move(0, -this.track.getArrowSpeed());
      }

      // Only the front arrow is checked, so at most one miss is judged a frame. Example: with
      // TARGET_Y 30, an arrow at y 10 is 20 past and is missed.
      if (this.count > 0 && TARGET_Y - this.arrows[this.front].getY() >= 20) {
         this.track.judge(TARGET_Y - this.arrows[this.front].getY(), this);
         this.removeFront();
      }

      if (this.messageFrames > 0) {
         --this.messageFrames;
         g.setColor(this.messageColor);
         g.drawString(this.message, this.x + 20, TARGET_Y + 42, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * The arrows still on their way.
    */
   public final int getArrowCount() {
      return this.count;
   }

   // about half a second at 25 frames a second
   public final void showMessage(String text, int color) {
      this.message = text;
      // The alpha byte is dropped, so setColor gets a plain RGB value.
      this.messageColor = color & 0xffffff;
      this.messageFrames = 12;
   }

   private void removeFront() {
      this.arrows[this.front].setVisible(false);
      // The front wraps from slot 7 back to 0.
      this.front = (this.front + 1) % this.arrows.length;
      --this.count;
   }
}
