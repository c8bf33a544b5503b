package unnamed;

public final class Settings {
    private static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }
}
