/*
 * Exercises the mod end to end: it starts the mod the way KnotClient does, then drives
 * ChildManager, its TCP parent server, the manager screen and separately launched game JVMs. start
 * runs once for the class; it deletes the saved config, captures what the entrypoints print and
 * reads the parent server's port from that output, which the socket tests connect to. All tests
 * share the static ChildManager state and the config file in the working directory, so the profile
 * tests call resetConfig first to get back to the defaults. Process tests read Linux /proc stat to
 * tell a stopped (frozen) process from a running one.
 */
package MINON.INC.minowere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MINON.INC.minowere.ChildManager.ChildProfile;
import MINON.INC.minowere.ChildManager.ChildStatus;
import MINON.INC.minowere.client.ChildManagerScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs in target/game (see the pom): the game directory, with config/minowere.json in it. */
class MinowereTest {
    /**
     * Relative, so it resolves against the working directory, the same folder that
     * FabricLoader.getConfigDir returns here.
     */
    static final Path CONFIG = Path.of("config", "minowere.json");
    static int port;

    /** The start as the loader does it: every entrypoint that fabric.mod.json names. */
    @BeforeAll
    static void start() throws Exception {
        // Deleted before the entrypoints run so that they start from a missing config rather than
        // one left by an earlier run.
        Files.deleteIfExists(CONFIG);
        String printed = printedBy(KnotClient::initialize);
        // If the server never printed its port, the assertion fails and shows the whole captured
        // output as its message.
        Matcher m = Pattern.compile("Parent TCP server started on port: (\\d+)").matcher(printed);
        assertTrue(m.find(), printed);
        port = Integer.parseInt(m.group(1));
    }

    /**
     * Unlike Runnable, this may throw checked exceptions, so KnotClient::initialize and
     * KnotClient.main can be passed to printedBy.
     */
    interface Action { void run() throws Exception; }

    /**
     * Only System.out is captured, including anything other threads print during the call; the
     * finally block restores the console even when the action throws.
     */
    static String printedBy(Action action) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try { action.run(); } finally { System.setOut(console); }
        return printed.toString(StandardCharsets.UTF_8);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 50 ms sleep, so a condition that already holds
        // returns at once; after 30 s the test fails with "timed out".
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    static List<String> names() {
        return ChildManager.getProfiles().stream().map(ChildProfile::getUsername).collect(Collectors.toList());
    }

    static String saved() throws Exception { return Files.readString(CONFIG); }

    /**
     * A name-based (type 3) UUID of "OfflinePlayer:" plus the name, which is how Minecraft derives
     * offline players' ids.
     */
    static String offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static ChildStatus status(String id) { return ChildManager.getActiveChildren().get(id).getStatus(); }

    /**
     * ChildManager then holds only what loadConfig builds for a missing file: Child1 and Child2,
     * as the next test shows.
     */
    static void resetConfig() throws Exception {
        Files.deleteIfExists(CONFIG);
        ChildManager.loadConfig();
    }

    @Test
    void missingConfigGivesTwoOfflineChildrenAndIsWritten() throws Exception {
        resetConfig();
        assertEquals(List.of("Child1", "Child2"), names());
        assertEquals(offlineUuid("Child1"), ChildManager.getProfiles().get(0).getUuid());
        assertEquals(offlineUuid("Child2"), ChildManager.getProfiles().get(1).getUuid());
        // The file exists again although resetConfig deleted it and nothing else ran, so
        // loadConfig writes the defaults it creates.
        assertTrue(saved().contains(offlineUuid("Child1")) && saved().contains(offlineUuid("Child2")));
    }

    @Test
    void addedAndRemovedProfilesAreSaved() throws Exception {
        resetConfig();
        ChildManager.addProfile("Alice");
        // Duplicate names are accepted: both Alices get the same offline UUID at indexes 2 and 3,
        // but distinct ids, since removing by the second id leaves one Alice.
        ChildManager.addProfile("Alice");
        List<ChildProfile> profiles = ChildManager.getProfiles();
        assertEquals(offlineUuid("Alice"), profiles.get(2).getUuid());
        assertEquals(profiles.get(2).getUuid(), profiles.get(3).getUuid());
        assertTrue(saved().contains(profiles.get(3).getId()));
        ChildManager.removeProfile(profiles.get(3).getId());
        // Reloading from disk shows that the removal was saved, not only applied in memory.
        ChildManager.loadConfig();
        assertEquals(List.of("Child1", "Child2", "Alice"), names());
    }

    @Test
    void malformedOrNullConfigLeavesTheProfiles() throws Exception {
        resetConfig();
        ChildManager.addProfile("Bob");
        // A truncated array and the JSON literal null; after each, loadConfig must keep the
        // in-memory list, Bob included.
        for (String text : new String[] {"[{\"id\": ", "null"}) {
            Files.writeString(CONFIG, text);
            ChildManager.loadConfig();
            assertEquals(List.of("Child1", "Child2", "Bob"), names());
        }
    }

    @Test
    void knownChildIsRunningUntilItsLinkClosesAndUnknownOneIsDropped() throws Exception {
        Socket child = new Socket("127.0.0.1", port);
        // writeUTF sends a two-byte length and then the id, the same framing that the child sends
        // in childExitsWhenItsParentLinkEnds.
        new DataOutputStream(child.getOutputStream()).writeUTF("1");
        await(() -> status("1") == ChildStatus.RUNNING);
        child.close();
        await(() -> status("1") == ChildStatus.STOPPED);

        try (Socket stranger = new Socket("127.0.0.1", port)) {
            new DataOutputStream(stranger.getOutputStream()).writeUTF("no-such-id");
            stranger.setSoTimeout(10_000);
            // A read of -1 means the server closed the link for the unknown id; the 10 s timeout
            // turns a link left open into a SocketTimeoutException instead of a hang.
            assertEquals(-1, stranger.getInputStream().read());
        }
    }

    /** The player's side, through the stand-in client: M, then the screen's own widgets. */
    @Test
    void managerScreenAddsRemovesSavesAndCloses() throws Exception {
        resetConfig();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        class_310 client = new class_310("Dev", new PrintStream(printed, true, StandardCharsets.UTF_8));
        // 77 is GLFW's M; with no screen open, the key presses the registered binding, and the
        // tick that follows opens the screen.
        client.step("key 77");
        assertInstanceOf(ChildManagerScreen.class, client.screen);
        String frame = printed.toString(StandardCharsets.UTF_8);
        assertTrue(frame.contains("text \"Child2\" at 58,96") && frame.contains("text \"STOPPED\" at 143,96 #FFAAAAAA"), frame);
        assertTrue(frame.contains("widget 273,64 65x20 \"Freeze\" inactive"), frame);
        // Every fill line comes before the first widget line, so the row bands are drawn under the
        // buttons.
        assertTrue(frame.lastIndexOf("fill ") < frame.indexOf("widget "), "bands behind the widgets: " + frame);

        client.step("type    ");
        // A name of only spaces followed by the Add button at 320,40 adds nothing, so the count
        // stays at 2.
        client.step("click 320 40");
        assertEquals(2, ChildManager.getProfiles().size());
        // Backspace (259) empties the field; a Backspace on an empty field changes nothing.
        for (int i = 0; i < 4; i++) client.step("key 259");
        // class_310.step passes everything after "type " untrimmed, so the field holds " Alice ";
        // names() must still contain "Alice", so the screen trims the name.
        client.step("type  Alice ");
        client.step("click 320 40");
        assertTrue(names().contains("Alice") && saved().contains("Alice"));
        printed.reset();
        // An empty line only runs a tick and a frame; the rows are 26 apart, Child1 at 70, Child2
        // at 96 and the new Alice at 122.
        client.step("");
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("text \"Alice\" at 58,122"));

        client.step("click 345 120");
        // The file no longer lists Alice, so removing a row saves at once, before Save is clicked.
        assertFalse(saved().contains("Alice"));
        printed.reset();
        client.step("click 110 215");
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("Configuration saved!"));
        client.step("click 220 215");
        assertNull(client.screen);
        client.step("key 77");
        // 256 is GLFW's Escape, which class_437 turns into a close.
        client.step("key 256");
        assertNull(client.screen);
    }

    @Test
    void dataGenerationMakesOneEmptyPackAndNoConfig() throws Exception {
        Files.deleteIfExists(CONFIG);
        // This property makes KnotClient.main run only the fabric-datagen entrypoints and return
        // before initialize, so no config is written; clearing it in finally keeps later starts in
        // this JVM normal.
        System.setProperty("fabric-api.datagen", "true");
        try {
            assertTrue(printedBy(() -> KnotClient.main(new String[0])).contains("1 pack(s)"));
        } finally {
            System.clearProperty("fabric-api.datagen");
        }
        assertFalse(Files.exists(CONFIG));
    }

    @Test
    void mixinConfigNamesTheWindowTitleMixin() throws Exception {
        JsonObject config = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/minowere.mixins.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        String name = config.get("package").getAsString() + "." + config.getAsJsonArray("client").get(0).getAsString();
        // Class.forName shows that the class named by the mixin config is on the classpath; the
        // mixin itself is not applied here.
        assertEquals("MINON.INC.minowere.mixin.client.MinecraftClientMixin", Class.forName(name).getName());
    }

    /** A second JVM from this one's command line, as the game would start it. */
    @Test
    void childIsLaunchedFrozenUnfrozenAndClosed() throws Exception {
        // As the JVM shows it, the game folder's space unquoted; the loader keeps the arguments whole.
        System.setProperty("sun.java.command", KnotClient.class.getName() + " --username Dev --uuid 00 --accessToken secret --gameDir game dir");
        FabricLoader.getInstance().setLaunchArguments("--username", "Dev", "--uuid", "00", "--accessToken", "secret", "--gameDir", "game dir");
        ChildManager.launchChild("1", "Child1", offlineUuid("Child1"));
        await(() -> status("1") == ChildStatus.RUNNING);
        Process process = ChildManager.getActiveChildren().get("1").getProcess();
        List<String> args = List.of(process.info().arguments().orElseThrow());
        String line = String.join(" ", args);
        assertTrue(line.contains("-Dminowere.childId=1") && line.contains("--username Child1 --uuid " + offlineUuid("Child1") + " --accessToken 0"), line);
        assertTrue(args.contains("game dir"), line);

        assertTrue(ChildManager.freezeChild("1"));
        assertEquals(ChildStatus.FROZEN, status("1"));
        // A frozen child shows state 'T' (stopped) in /proc; after unfreezing, it must leave that
        // state.
        await(() -> procState(process.toHandle()) == 'T');
        assertTrue(ChildManager.unfreezeChild("1"));
        assertEquals(ChildStatus.RUNNING, status("1"));
        await(() -> procState(process.toHandle()) != 'T');

        ChildManager.stopChild("1");
        await(() -> status("1") == ChildStatus.STOPPED && !process.isAlive());
    }

    /** The README's start in its own game folder: launch, freeze, then quit the game. */
    @Test
    void frozenChildExitsWhenItsParentQuits() throws Exception {
        // Its own folder keeps the second game's config and frames.txt apart from this JVM's
        // config.
        Path dir = Files.createDirectories(Path.of("quitting"));
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process parent = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), KnotClient.class.getName(), "--username", "Dev")
                .directory(dir.toFile()).redirectOutput(dir.resolve("frames.txt").toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        PrintStream player = new PrintStream(parent.getOutputStream(), true, StandardCharsets.UTF_8);
        player.println("key 77");
        // Clicking 220,70 on Child1's row launches it; the row's status later reads RUNNING at
        // 143,70.
        player.println("click 220 70");
        await(() -> {
            // Each poll sends an empty line so that the parent prints a fresh frame; without one,
            // frames.txt would never show the new status.
            player.println();
            try { return Files.readString(dir.resolve("frames.txt")).contains("text \"RUNNING\" at 143,70"); } catch (Exception e) { return false; }
        });
        ProcessHandle child = parent.children().findFirst().orElseThrow();
        try {
            player.println("click 275 70");
            await(() -> procState(child) == 'T');
            // Closing stdin ends class_310.run, and KnotClient.main then calls System.exit(0); the
            // frozen child must still exit, and destroyForcibly stops it from outliving a failed
            // test.
            player.close();
            await(() -> !child.isAlive());
        } finally {
            child.destroyForcibly();
        }
    }

    static char procState(ProcessHandle process) {
        try {
            String stat = Files.readString(Path.of("/proc", Long.toString(process.pid()), "stat"));
            // The stat line reads "pid (comm) state ...", and comm may hold spaces or parentheses,
            // so the state is taken two characters after the last ')'.
            return stat.charAt(stat.lastIndexOf(')') + 2);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void childExitsWhenItsParentLinkEnds() throws Exception {
        // Port 0 takes any free port; the test plays the parent, and the child is pointed at it
        // through -Dminowere.parentPort.
        try (ServerSocket parent = new ServerSocket(0)) {
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dminowere.child=true",
                    "-Dminowere.parentPort=" + parent.getLocalPort(), "-Dminowere.childId=7", KnotClient.class.getName())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (Socket link = parent.accept()) {
                assertEquals("7", new DataInputStream(link.getInputStream()).readUTF());
                Thread.sleep(500);
                // The child stays alive while the link is open; try-with-resources then closes the
                // link, and the child must exit within 10 s.
                assertTrue(child.isAlive());
            }
            assertTrue(child.waitFor(10, TimeUnit.SECONDS));
        }
    }
}
