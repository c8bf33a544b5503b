package unnamed;

public final class ActorState {
    public int left;
    public int top;
    public int width;
    public int height;
    public int frame;
    public int maxFrames;
    public int animFrame;
    public int speed;
    public int direction;
    public int state;
    public int timer;
    public int frameCount;
    public int score;
    public int lives;
    public int level;
    public int tick;
    public int stepCount;
    public int target;
    public int[] history;
    public int cooldown;
    public int delay;
    public int energy;
    public boolean alive;
    public boolean locked;
    public boolean visible;
    public boolean flipped;
    public int priority;
    public int[] xs;
    public int[] ys;
    public ActorState parent;
    public boolean active;

    public ActorState() {
        target = -1;
        stepCount = 1;
        maxFrames = 8;
        xs = new int[8];
        ys = new int[8];
        frameCount = maxFrames;
        history = new int[9];
    }
}
