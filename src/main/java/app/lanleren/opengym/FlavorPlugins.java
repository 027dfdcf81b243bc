package app.lanleren.opengym;

/**
 * Flavor-specific plugin registration; this flavor registers none.
 */
final class FlavorPlugins {

    private FlavorPlugins() {}

    /**
     * Called for every flavor, and this one adds nothing.
     */
    static void register(MainActivity activity) {}
}
