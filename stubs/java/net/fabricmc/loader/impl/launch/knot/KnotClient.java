// Stand-in for the Fabric Loader's client launch (Knot): it does the host's part and no more. It creates
// the entrypoints named in fabric.mod.json and runs them, then the stand-in game client for the player
// named by --username. Mixins are NOT applied here (that takes the real loader), so MinecraftClientMixin
// does not run under this start.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

public final class KnotClient {
    public static void main(String[] args) throws Exception {
        FabricLoader.getInstance().setLaunchArguments(args);
        if (System.getProperty("fabric-api.datagen") != null) {
            FabricDataGenerator generator = new FabricDataGenerator();
            for (Object entrypoint : entrypoints("fabric-datagen")) {
                ((DataGeneratorEntrypoint) entrypoint).onInitializeDataGenerator(generator);
            }
            System.out.println("[datagen] " + generator.packs.size() + " pack(s), no providers: no files written");
            return;
        }
        initialize();
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--username")) username = args[i + 1];
        }
        new class_310(username, System.out).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        // Quitting the game ends every thread, the ones waiting on children too.
        System.exit(0);
    }

    /** Runs every "main" entrypoint, then every "client" one, as the loader does on a client. */
    public static void initialize() throws Exception {
        for (Object entrypoint : entrypoints("main")) ((ModInitializer) entrypoint).onInitialize();
        for (Object entrypoint : entrypoints("client")) ((ClientModInitializer) entrypoint).onInitializeClient();
    }

    private static JsonObject all;

    private static List<Object> entrypoints(String key) throws Exception {
        if (all == null) {
            try (Reader reader = new InputStreamReader(KnotClient.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
                all = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
            }
        }
        List<Object> created = new ArrayList<>();
        if (all.has(key)) {
            for (JsonElement name : all.getAsJsonArray(key)) {
                // Each entry must be a class name with an accessible no-argument constructor; the
                // loader also accepts adapter objects and "Class::member" values.
                created.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            }
        }
        return created;
    }
}
