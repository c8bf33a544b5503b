package unnamed;

public final class Device {
    // vertical offset of the 132x176 layout on the real screen
    public static int yOffset;
}
