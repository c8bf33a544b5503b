package unnamed;

public final class Settings {
    private static boolean enabled;
    // [2]: the note of the countdown's first beep, each next beep one higher
    public static int[] options = {0, 0, 72};

    public static boolean isEnabled() {
        return enabled;
    }
}
