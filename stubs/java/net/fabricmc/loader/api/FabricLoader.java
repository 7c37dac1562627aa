// Stand-in for the Fabric Loader's FabricLoader: the config folder, "config" in the game directory (the
// working directory), and the game's launch arguments as the stand-in start hands them in (never sanitized).
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    private String[] launchArguments = new String[0];

    public Path getConfigDir() { return Path.of("config"); }

    public String[] getLaunchArguments(boolean sanitize) { return launchArguments.clone(); }

    public void setLaunchArguments(String... args) { launchArguments = args.clone(); }
}
