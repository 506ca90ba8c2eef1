/*
 * Runs capture end to end against DeviceStandIn: a daemon thread serves the layout file on a free
 * loopback port, and before each test adb, found through the adb_path setting, connects to that
 * serial. The main test runs Main.main with s1, a package, an activity, the temporary folder and
 * the serial, reads the JSON back as ClientViewState, decodes each window with ViewNodeV2Parser
 * and compares it view by view with the same layout file; the other tests cover an unknown package
 * and an app that never answers.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.android.layoutinspector.model.ViewNode;
import com.android.layoutinspector.model.ViewProperty;
import com.android.layoutinspector.parser.ViewNodeV2Parser;
import com.fasterxml.jackson.databind.ObjectMapper;

import dto.ClientViewState;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the capture job against the device stand-in through the real adb server. */
class CaptureTest {
    /**
     * Relative path, so the tests must run from the project root; the layout's first app is the
     * one the capture test compares against.
     */
    static final File LAYOUT = new File("stubs/device/sample-layout.xml");
    static String serial;

    @TempDir
    Path dir;

    @BeforeAll
    static void startDevice() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port, which is released again so DeviceStandIn
        // can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        serial = "127.0.0.1:" + port;
        Thread device = new Thread(() -> {
            try {
                DeviceStandIn.main(new String[] {LAYOUT.getPath(), String.valueOf(port)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Daemon, so the endless accept loop does not keep the test JVM alive.
        device.setDaemon(true);
        device.start();
    }

    /** Main ends by stopping the adb server, so each run connects the device anew. */
    @BeforeEach
    void connect() throws Exception {
        LoadConfig.getInstance();
        String adb = LoadConfig.getConfig_data().get("adb_path");
        // Up to 20 tries 250 ms apart, about 5 s, since the device thread may not be listening
        // yet.
        for (int trial = 0; trial < 20; trial++) {
            Process p = new ProcessBuilder(adb, "connect", serial).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            p.waitFor();
            if (out.contains("connected to")) {
                return;
            }
            Thread.sleep(250);
        }
        throw new AssertionError("adb could not connect to the device stand-in at " + serial);
    }

    @Test
    void captureWritesEachWindowOfTheAppWithItsTree() throws Exception {
        Main.main(new String[] {"s1", "com.example.notes", ".MainActivity", dir.toString(), serial});

        ClientViewState cvs = new ObjectMapper().readValue(dir.resolve(".MainActivity.json").toFile(), ClientViewState.class);
        List<DeviceStandIn.Window> windows = DeviceStandIn.readLayout(LAYOUT).get(0).windows;
        assertEquals(windows.size(), cvs.viewRoots.size());
        for (int i = 0; i < windows.size(); i++) {
            assertEquals(windows.get(i).name, cvs.viewRoots.get(i).title);
            assertSameTree(windows.get(i).root, new ViewNodeV2Parser().parse(cvs.viewRoots.get(i).data));
        }
    }

    @Test
    void captureOfAPackageThatNoAppHasFails() {
        Exception e = assertThrows(Exception.class,
                () -> Main.main(new String[] {"s1", "com.example.missing", ".Main", dir.toString(), serial}));
        assertEquals("Did not find client with package com.example.missing", e.getMessage());
    }

    @Test
    void captureOfAnAppThatNeverAnswersEndsWithoutAFile() {
        // Main runs in another thread and is abandoned after 30 s, so a hang fails the test
        // instead of blocking the run.
        assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> Main.main(new String[] {"s1", "com.example.frozen", ".MainActivity", dir.toString(), serial}));
        assertFalse(Files.exists(dir.resolve(".MainActivity.json")));
    }

    /** Compares the file's view with the decoded one; layoutParams ids are left out. */
    static void assertSameTree(DeviceStandIn.View view, ViewNode node) {
        assertEquals(view.className, node.getName());
        Map<String, String> properties = new LinkedHashMap<>();
        String layoutParams = null;
        for (ViewProperty p : node.getProperties()) {
            if (p.getName().equals("layoutParams")) {
                // Drops the numeric keys so only values remain: a value such as "{3=match_parent,
                // 7=wrap_content}" becomes "{match_parent, wrap_content}", the form rebuilt from
                // view.layoutParams below.
                layoutParams = p.getValue().replaceAll("-?\\d+=", "");
            } else if (!"meta".equals(p.getCategory())) {
                properties.put(p.getCategory() == null ? p.getName() : p.getCategory() + ":" + p.getName(), p.getValue());
            }
        }
        assertEquals(view.properties, properties);
        assertEquals(view.layoutParams == null ? null : "{" + String.join(", ", view.layoutParams.values()) + "}", layoutParams);
        assertEquals(view.children.size(), node.getChildCount());
        for (int i = 0; i < view.children.size(); i++) {
            assertSameTree(view.children.get(i), node.getChildren().get(i));
        }
    }
}
