/*
 * Mutable per-actor record whose public fields are read and written directly by other code. Each
 * new instance starts with fixed defaults and its own fresh arrays.
 */
package unnamed;

public final class ActorState {
    public int left;
    public int top;
    public int width;
    public int height;
    public int frameIndex;
    public int maxFrames;
    public int animId;
    public int counter;
    public int chaseTimer;
    public int state;
    public int timer;
    public int frameCount;
    public int targetX;
    public int targetY;
    public int prevX;
    public int thinkTimer;
    public int stepCount;
    public int nextState;
    public int[] history;
    public int delayCounter;
    public int frameDelay;
    public int prevY;
    public boolean alive;
    public boolean locked;
    public boolean visible;
    public boolean flipped;
    public int priority;
    public int[] trailCols;
    public int[] trailRows;
    public ActorState target;
    public boolean onScreen;
    public int frameWidth;
    public int frameHeight;

    /**
     * nextState and animId start at -1, stepCount at 1 and maxFrames at 8. The two trail arrays
     * hold 8 entries each and history holds 9.
     */
    public ActorState() {
        nextState = -1;
        animId = -1;
        stepCount = 1;
        maxFrames = 8;
        trailCols = new int[8];
        trailRows = new int[8];
        // This must follow the maxFrames assignment so it copies 8. Moving it earlier would copy
        // the default 0.
        frameCount = maxFrames;
        history = new int[9];
    }
}
