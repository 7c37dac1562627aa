/*
 * Manages extra game instances, called children, started from this game: profiles are kept as JSON
 * in the loader's config directory, and each id maps to a ChildInstance holding its process,
 * status and socket. The parent opens a TCP server on a port the OS picks. Each child is launched
 * with that port and its id, connects back, sends the id, and stays RUNNING until the link closes.
 * A child's command line is rebuilt from the current JVM's, with username, uuid and access token
 * replaced. Freezing suspends a child's process through ntdll via JNA, with a PowerShell script as
 * fallback; startServer must run before launchChild, or children get port 0 and never connect.
 */
package MINON.INC.minowere;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

public class ChildManager {

    /**
     * LAUNCHING is set just before the process starts, RUNNING once the child connects or is
     * unfrozen, FROZEN after a suspend, and STOPPED after the process exits or the link closes.
     */
    public enum ChildStatus {
        STOPPED, LAUNCHING, RUNNING, FROZEN
    }

    /**
     * Persisted form of a child, written to and read from the config file by Gson; the no-argument
     * constructor is there for that reading.
     */
    public static class ChildProfile {
        private String id;
        private String username;
        private String uuid;

        public ChildProfile() {}

        public ChildProfile(String id, String username, String uuid) {
            this.id = id;
            this.username = username;
            this.uuid = uuid;
        }

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getUsername() { return username; }
        public void setUsername(String username) { this.username = username; }
        public String getUuid() { return uuid; }
        public void setUuid(String uuid) { this.uuid = uuid; }
    }

    /**
     * Runtime state for one profile id; process, status and socket are written from the launcher
     * thread and the connection-handler thread.
     */
    public static class ChildInstance {
        private final String id;
        private final String username;
        private final String uuid;
        private Process process;
        private ChildStatus status = ChildStatus.STOPPED;
        private Socket socket;

        public ChildInstance(String id, String username, String uuid) {
            this.id = id;
            this.username = username;
            this.uuid = uuid;
        }

        public String getId() { return id; }
        public String getUsername() { return username; }
        public String getUuid() { return uuid; }

        public Process getProcess() { return process; }
        public void setProcess(Process process) { this.process = process; }

        public ChildStatus getStatus() { return status; }
        public void setStatus(ChildStatus status) { this.status = status; }

        public Socket getSocket() { return socket; }
        public void setSocket(Socket socket) { this.socket = socket; }
    }

    /**
     * Both calls return an NTSTATUS, where 0 means success, as the callers check.
     */
    public interface NtDll extends StdCallLibrary {
        NtDll INSTANCE = Native.load("ntdll", NtDll.class);
        int NtSuspendProcess(Pointer processHandle);
        int NtResumeProcess(Pointer processHandle);
    }

    public interface MyKernel32 extends StdCallLibrary {
        MyKernel32 INSTANCE = Native.load("kernel32", MyKernel32.class);
        /**
         * Returns a null pointer when the process can't be opened, for example when the pid no
         * longer exists.
         */
        Pointer OpenProcess(int desiredAccess, boolean inheritHandle, int processId);
        boolean CloseHandle(Pointer handle);
    }

    /**
     * Resolved once when the class loads, under the loader's config directory.
     */
    private static final File CONFIG_FILE = FabricLoader.getInstance().getConfigDir().resolve("minowere.json").toFile();
    /**
     * Reassigned by loadConfig, so a list taken from getProfiles before a load is no longer the
     * one saved afterwards.
     */
    private static List<ChildProfile> profiles = new ArrayList<>();
    /**
     * Keyed by profile id; a ConcurrentHashMap because accept, launcher and shutdown threads all
     * read it.
     */
    private static final Map<String, ChildInstance> activeChildren = new ConcurrentHashMap<>();
    /**
     * Stays 0 until startServer binds; buildLaunchCommand passes it to every child.
     */
    private static int serverPort = 0;
    private static ServerSocket serverSocket;

    /**
     * Must run after loadConfig has the final list; put overwrites any instance with the same id,
     * so duplicate ids in the config collapse to one instance.
     */
    public static void init() {
        loadConfig();
        for (ChildProfile p : profiles) {
            activeChildren.put(p.getId(), new ChildInstance(p.getId(), p.getUsername(), p.getUuid()));
        }
    }

    public static List<ChildProfile> getProfiles() { return profiles; }
    public static Map<String, ChildInstance> getActiveChildren() { return activeChildren; }

    public static ChildInstance getOrCreateInstance(ChildProfile profile) {
        return activeChildren.computeIfAbsent(profile.getId(), k -> new ChildInstance(profile.getId(), profile.getUsername(), profile.getUuid()));
    }

    public static void addProfile(String username) {
        // Id is the first 8 hex characters of a random UUID, for example "3f2a9c1b"; no check
        // against existing ids is made.
        String id = UUID.randomUUID().toString().substring(0, 8);
        // Name-based (type 3) UUID of "OfflinePlayer:" plus the name, so the same username always
        // gets the same uuid.
        String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString();
        ChildProfile profile = new ChildProfile(id, username, uuid);
        profiles.add(profile);
        activeChildren.put(id, new ChildInstance(id, username, uuid));
        saveConfig();
    }

    /**
     * Removes every profile with that id, kills its process and closes its link, then writes the
     * config.
     */
    public static void removeProfile(String id) {
        profiles.removeIf(p -> p.getId().equals(id));
        ChildInstance inst = activeChildren.remove(id);
        if (inst != null) {
            if (inst.getProcess() != null) inst.getProcess().destroy();
            if (inst.getSocket() != null) {
                try { inst.getSocket().close(); } catch (IOException ignored) {}
            }
        }
        saveConfig();
    }

    /**
     * A missing file yields two default profiles, written back at once; a file that Gson reads as
     * null keeps the current list, and any exception is printed with the list left as it was.
     */
    public static void loadConfig() {
        try {
            if (CONFIG_FILE.exists()) {
                try (FileReader reader = new FileReader(CONFIG_FILE)) {
                    Type type = new TypeToken<ArrayList<ChildProfile>>() {}.getType();
                    List<ChildProfile> loaded = new Gson().fromJson(reader, type);
                    if (loaded != null) {
                        profiles = loaded;
                    }
                }
            } else {
                profiles = new ArrayList<>();
                profiles.add(new ChildProfile("1", "Child1", UUID.nameUUIDFromBytes("OfflinePlayer:Child1".getBytes(StandardCharsets.UTF_8)).toString()));
                profiles.add(new ChildProfile("2", "Child2", UUID.nameUUIDFromBytes("OfflinePlayer:Child2".getBytes(StandardCharsets.UTF_8)).toString()));
                saveConfig();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the whole file from profiles; mkdirs covers a config directory that doesn't exist
     * yet.
     */
    public static void saveConfig() {
        try {
            CONFIG_FILE.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(profiles, writer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startServer() {
        try {
            // Port 0 makes the OS choose a free port, read back on the next line.
            serverSocket = new ServerSocket(0);
            serverPort = serverSocket.getLocalPort();
            System.out.println("[Minowere] Parent TCP server started on port: " + serverPort);
            Thread acceptThread = new Thread(() -> {
                // The loop ends only once the server socket is closed; accept errors are swallowed
                // and it tries again.
                while (!serverSocket.isClosed()) {
                    try {
                        Socket socket = serverSocket.accept();
                        // One thread per connection, since each handler blocks until its child
                        // disconnects.
                        new Thread(() -> handleChildConnection(socket)).start();
                    } catch (IOException ignored) {}
                }
            }, "Minowere-Parent-TCP-Server");
            // Daemon, so a blocked accept does not keep the JVM alive on exit.
            acceptThread.setDaemon(true);
            acceptThread.start();
            // A frozen child cannot read the end of its link, so it is resumed as this parent
            // exits, and then exits too.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                for (ChildInstance child : activeChildren.values()) {
                    if (child.getStatus() == ChildStatus.FROZEN) unfreezeChild(child.getId());
                }
            }, "Minowere-Resume-Frozen"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the child id with readUTF, which matches writeUTF in connectToParent: a two-byte
     * length and then modified UTF-8. An unknown id closes the socket at once.
     */
    private static void handleChildConnection(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String childId = in.readUTF();
            ChildInstance instance = activeChildren.get(childId);
            if (instance != null) {
                instance.setSocket(socket);
                instance.setStatus(ChildStatus.RUNNING);
                System.out.println("[Minowere] Child connected: " + instance.getUsername() + " (ID: " + childId + ")");
                try {
                    // The child never sends more after its id, so this blocks until the child
                    // closes the link or dies.
                    while (in.read() != -1) {}
                } catch (IOException ignored) {
                } finally {
                    try { socket.close(); } catch (IOException ignored) {}
                }
                // Marks the child stopped once its link is gone, even if the process is still
                // alive.
                instance.setStatus(ChildStatus.STOPPED);
                instance.setSocket(null);
                System.out.println("[Minowere] Child disconnected: " + instance.getUsername());
            } else {
                socket.close();
            }
        } catch (IOException e) {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Runs in the child only. When the parent link ends, by an IO error or a clean EOF, the child
     * exits, so children do not outlive their parent.
     */
    public static void connectToParent() {
        // Integer.getInteger yields the default 0 when the property is absent or not a number, and
        // that 0 makes the method return.
        int parentPort = Integer.getInteger("minowere.parentPort", 0);
        String childId = System.getProperty("minowere.childId");
        if (parentPort == 0 || childId == null) return;

        System.out.println("[Minowere] Connecting to parent on port: " + parentPort + " with child ID: " + childId);

        Thread connectThread = new Thread(() -> {
            try {
                // Connects over loopback, since the parent runs on the same machine.
                Socket socket = new Socket("127.0.0.1", parentPort);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeUTF(childId);
                out.flush();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The parent never writes, so this returns -1 only when the parent closes the
                // link, and throws if it vanishes.
                while (in.read() != -1) {
                }
            } catch (IOException ignored) {}
            System.err.println("[Minowere] Parent connection lost, exiting...");
            // Reached on both EOF and error, so the child exits either way.
            System.exit(0);
        }, "Minowere-Child-TCP-Client");
        connectThread.setDaemon(true);
        connectThread.start();
    }

    /**
     * Returns at once when the child is already launching, running or frozen; otherwise the launch
     * and the wait for exit happen on a new thread, so the caller never blocks.
     */
    public static void launchChild(String id, String username, String uuid) {
        ChildInstance instance = activeChildren.get(id);
        if (instance != null && (instance.getStatus() == ChildStatus.RUNNING || instance.getStatus() == ChildStatus.FROZEN || instance.getStatus() == ChildStatus.LAUNCHING)) {
            return;
        }
        if (instance == null) {
            instance = new ChildInstance(id, username, uuid);
            activeChildren.put(id, instance);
        }

        ChildInstance finalInstance = instance;
        Thread launchThread = new Thread(() -> {
            try {
                List<String> command = buildLaunchCommand(username, uuid, id);
                // Kills a leftover process still held by the instance before replacing it.
                if (finalInstance.getProcess() != null) {
                    finalInstance.getProcess().destroy();
                }
                ProcessBuilder pb = new ProcessBuilder(command);
                // Output is discarded so the child never blocks on a full pipe that nothing reads.
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                pb.redirectError(ProcessBuilder.Redirect.DISCARD);
                pb.directory(new File("."));

                finalInstance.setStatus(ChildStatus.LAUNCHING);
                Process process = pb.start();
                finalInstance.setProcess(process);
                // Blocks this launcher thread until the child exits, then clears its state.
                process.waitFor();
                finalInstance.setStatus(ChildStatus.STOPPED);
                finalInstance.setProcess(null);
                finalInstance.setSocket(null);
            } catch (Exception e) {
                e.printStackTrace();
                finalInstance.setStatus(ChildStatus.STOPPED);
            }
        }, "Launcher-" + username);
        launchThread.start();
    }

    /**
     * Only kills the process; status, process and socket are cleared by the launcher thread when
     * waitFor returns.
     */
    public static void stopChild(String id) {
        ChildInstance instance = activeChildren.get(id);
        if (instance != null && instance.getProcess() != null) {
            instance.getProcess().destroy();
        }
    }

    /**
     * Returns false for an unknown id or a process that is missing or dead; tries JNA first, then
     * PowerShell.
     */
    public static boolean freezeChild(String id) {
        ChildInstance instance = activeChildren.get(id);
        if (instance == null || instance.getProcess() == null || !instance.getProcess().isAlive()) return false;

        long pid = instance.getProcess().pid();
        boolean success = suspendProcessJNA(pid);
        if (!success) {
            success = suspendProcessPowerShell(pid);
        }
        if (success) {
            instance.setStatus(ChildStatus.FROZEN);
            return true;
        }
        return false;
    }

    /**
     * Same checks and fallback order as freezeChild; on success the status goes back to RUNNING.
     */
    public static boolean unfreezeChild(String id) {
        ChildInstance instance = activeChildren.get(id);
        if (instance == null || instance.getProcess() == null || !instance.getProcess().isAlive()) return false;

        long pid = instance.getProcess().pid();
        boolean success = resumeProcessJNA(pid);
        if (!success) {
            success = resumeProcessPowerShell(pid);
        }
        if (success) {
            instance.setStatus(ChildStatus.RUNNING);
            return true;
        }
        return false;
    }

    private static boolean suspendProcessJNA(long pid) {
        try {
            // 0x0800 = PROCESS_SUSPEND_RESUME
            Pointer handle = MyKernel32.INSTANCE.OpenProcess(0x0800, false, (int) pid);
            // A null handle means OpenProcess failed, so nothing is suspended.
            if (handle == null || handle.equals(Pointer.NULL)) return false;
            int status = NtDll.INSTANCE.NtSuspendProcess(handle);
            MyKernel32.INSTANCE.CloseHandle(handle);
            // The handle is closed before the status is checked, so it is released on both success
            // and failure.
            return status == 0;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    private static boolean resumeProcessJNA(long pid) {
        try {
            // Opens with the same suspend/resume access right as suspendProcessJNA, 0x0800.
            Pointer handle = MyKernel32.INSTANCE.OpenProcess(0x0800, false, (int) pid);
            if (handle == null || handle.equals(Pointer.NULL)) return false;
            int status = NtDll.INSTANCE.NtResumeProcess(handle);
            MyKernel32.INSTANCE.CloseHandle(handle);
            return status == 0;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Fallback that compiles the same two calls into a .NET type with Add-Type inside a new
     * powershell.exe; the type name carries the pid. Success is taken from the PowerShell exit
     * code.
     */
    private static boolean suspendProcessPowerShell(long pid) {
        try {
            String command = String.format("$type = Add-Type -MemberDefinition '[DllImport(\"ntdll.dll\")] public static extern int NtSuspendProcess(IntPtr h); [DllImport(\"kernel32.dll\")] public static extern IntPtr OpenProcess(int a, bool i, int p); [DllImport(\"kernel32.dll\")] public static extern bool CloseHandle(IntPtr h);' -Name 'Win32Process_%d' -Namespace 'Win32' -PassThru; $h = $type::OpenProcess(2048, $false, %d); $type::NtSuspendProcess($h); $type::CloseHandle($h)", pid, pid);
            ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-Command", command);
            Process p = pb.start();
            return p.waitFor() == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean resumeProcessPowerShell(long pid) {
        try {
            String command = String.format("$type = Add-Type -MemberDefinition '[DllImport(\"ntdll.dll\")] public static extern int NtResumeProcess(IntPtr h); [DllImport(\"kernel32.dll\")] public static extern IntPtr OpenProcess(int a, bool i, int p); [DllImport(\"kernel32.dll\")] public static extern bool CloseHandle(IntPtr h);' -Name 'Win32Process_%d' -Namespace 'Win32' -PassThru; $h = $type::OpenProcess(2048, $false, %d); $type::NtResumeProcess($h); $type::CloseHandle($h)", pid, pid);
            ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-Command", command);
            Process p = pb.start();
            return p.waitFor() == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the child's command: this JVM's java binary, its JVM options minus a few, a classpath
     * if none was found, the three minowere properties, then the main class and program arguments
     * with identity values replaced.
     */
    private static List<String> buildLaunchCommand(String username, String uuid, String childId) {
        List<String> command = new ArrayList<>();
        String javaHome = System.getProperty("java.home");
        // Picks java.exe when os.name contains "win", else java, under the running JVM's
        // java.home.
        String javaBin = javaHome + File.separator + "bin" + File.separator +
                (System.getProperty("os.name").toLowerCase().contains("win") ? "java.exe" : "java");
        command.add(javaBin);

        List<String> jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
        boolean hasClasspath = false;

        for (int i = 0; i < jvmArgs.size(); i++) {
            String arg = jvmArgs.get(i);
            // Debug and agent options are dropped so the child doesn't try to load the same agent
            // or bind the same debug address; old minowere properties are dropped because fresh
            // ones are added below.
            if (arg.startsWith("-agentlib:") ||
                arg.startsWith("-agentpath:") ||
                arg.startsWith("-javaagent:") ||
                arg.contains("jdwp") ||
                arg.contains("address=") ||
                arg.startsWith("-Dminowere.child") ||
                arg.startsWith("-Dminowere.parentPort") ||
                arg.startsWith("-Dminowere.childId")) {
                continue;
            }
            // Detects a classpath already among the copied options; the value after -cp is copied
            // by the next pass of the loop.
            if (arg.equals("-cp") || arg.equals("-classpath") || arg.startsWith("-Djava.class.path=")) {
                hasClasspath = true;
            }
            command.add(arg);
        }

        if (!hasClasspath) {
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
        }

        // These three properties send the child's Minowere down the connectToParent path with this
        // server's port and its own id.
        command.add("-Dminowere.child=true");
        command.add("-Dminowere.parentPort=" + serverPort);
        command.add("-Dminowere.childId=" + childId);

        // When "sun.java.command" is present, its first token is the main class. It joins the
        // program arguments with plain spaces, so one holding a space would be split; they come
        // whole from the loader instead. Otherwise they come from the OS process info, which holds
        // the whole command line; past the JVM options and classpath added above, it is copied as
        // is, with no main class added here.
        String sunJavaCmd = System.getProperty("sun.java.command");
        if (sunJavaCmd != null && !sunJavaCmd.isEmpty()) {
            // Only the first token is used, as the main class.
            String[] cmdArgs = parseCommandLine(sunJavaCmd);
            if (cmdArgs.length > 0) {
                String mainClass = cmdArgs[0];
                command.add(mainClass);
                // The main class is put at index 0 so the loop below, starting at 1, skips it.
                List<String> launchArgs = new ArrayList<>(List.of(mainClass));
                launchArgs.addAll(List.of(FabricLoader.getInstance().getLaunchArguments(false)));
                cmdArgs = launchArgs.toArray(new String[0]);
                boolean hasUser = false;
                boolean hasUuid = false;
                for (int i = 1; i < cmdArgs.length; i++) {
                    String arg = cmdArgs[i];
                    // The value after a flag is replaced, not copied: for example "--username
                    // Steve" becomes "--username Child1", and i++ skips "Steve".
                    if (arg.equals("--username") && i + 1 < cmdArgs.length) {
                        command.add(arg);
                        command.add(username);
                        hasUser = true;
                        i++;
                    } else if (arg.equals("--uuid") && i + 1 < cmdArgs.length) {
                        command.add(arg);
                        command.add(uuid);
                        hasUuid = true;
                        i++;
                    } else if (arg.equals("--accessToken") && i + 1 < cmdArgs.length) {
                        command.add(arg);
                        // The access token is always replaced with "0".
                        command.add("0");
                        i++;
                    } else {
                        command.add(arg);
                    }
                }
                // Flags missing from the parent's arguments are appended, so the child always has
                // its own username and uuid.
                if (!hasUser) {
                    command.add("--username");
                    command.add(username);
                }
                if (!hasUuid) {
                    command.add("--uuid");
                    command.add(uuid);
                }
            }
        } else {
            // The process info excludes the executable itself; it may be empty, and then no
            // program arguments are added.
            Optional<String[]> procArgsOpt = ProcessHandle.current().info().arguments();
            if (procArgsOpt.isPresent()) {
                String[] procArgs = procArgsOpt.get();
                boolean hasUser = false;
                boolean hasUuid = false;
                for (int i = 0; i < procArgs.length; i++) {
                    String arg = procArgs[i];
                    // Skips any token equal to a JVM option already copied above.
                    if (jvmArgs.contains(arg)) continue;
                    // Skips the classpath flag and its value, since the classpath is already in
                    // the command.
                    if (arg.equals("-cp") || arg.equals("-classpath") || arg.equals("--class-path")) {
                        i++;
                        continue;
                    }
                    // Same replacement as in the branch above: values of --username, --uuid and
                    // --accessToken are swapped for the child's own.
                    if (arg.equals("--username") && i + 1 < procArgs.length) {
                        command.add(arg);
                        command.add(username);
                        hasUser = true;
                        i++;
                    } else if (arg.equals("--uuid") && i + 1 < procArgs.length) {
                        command.add(arg);
                        command.add(uuid);
                        hasUuid = true;
                        i++;
                    } else if (arg.equals("--accessToken") && i + 1 < procArgs.length) {
                        command.add(arg);
                        command.add("0");
                        i++;
                    } else {
                        command.add(arg);
                    }
                }
                if (!hasUser) {
                    command.add("--username");
                    command.add(username);
                }
                if (!hasUuid) {
                    command.add("--uuid");
                    command.add(uuid);
                }
            }
        }
        return command;
    }

    /**
     * Splits on spaces outside double quotes; quote marks are removed, there are no escapes, and
     * runs of spaces yield no empty tokens. For example a "b c" d gives [a, b c, d].
     */
    private static String[] parseCommandLine(String commandLine) {
        List<String> list = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < commandLine.length(); i++) {
            char c = commandLine.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (c == ' ' && !inQuotes) {
                if (current.length() > 0) {
                    list.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            list.add(current.toString());
        }
        return list.toArray(new String[0]);
    }
}
