/*
 * Runs stubs/backend.py under python3 as a child process and takes the address it listens on from
 * its first output line. It then waits until that address answers HTTP, and points the plug-in's
 * JMeter properties and the har.service.url system property at it, with a key made for this
 * instance. close kills the process and removes the data folder; the properties stay as set.
 */
package com.company;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.jmeter.util.JMeterUtils;

import io.garsavan.jmeter.har.JMeterTestHome;

/**
 * Starts the backend stand-in (stubs/backend.py) on a free port with a temporary data folder and
 * its own key, points the plug-in's properties (in the tests' JMeter home) at it, and stops it on
 * close.
 */
public final class StandIn implements AutoCloseable {
    /**
     * A random key for each instance, given both to the script and to dcai.account.api.
     */
    public final String key = "key-" + UUID.randomUUID();
    public final String url;
    public final Path data;
    private final Process process;

    public StandIn(String... extraArgs) throws Exception {
        data = Files.createTempDirectory("stand-in-data");
        // Port 0 leaves the port choice to the script, which must print "LISTENING host:port"
        // first.
        List<String> cmd = new ArrayList<>(List.of("python3", "stubs/backend.py", "--port", "0",
                "--data", data.toString(), "--key", key, "--quiet"));
        cmd.addAll(List.of(extraArgs));
        // Merging stderr into stdout lets one reader see every line the script prints.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        // A null line means the process ended without printing anything.
        if (line == null || !line.startsWith("LISTENING ")) {
            process.destroy();
            throw new IllegalStateException("stand-in did not start: " + line);
        }
        // Keeps reading output so the child never blocks on a full pipe. As a daemon thread it
        // does not hold the JVM open.
        Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } });
        drain.setDaemon(true);
        drain.start();
        url = "http://" + line.substring("LISTENING ".length()).trim();
        // Polls /api/config/thresholds, sleeping 100 ms after each failed connection, until a 200
        // arrives or 100 tries pass.
        awaitAnswer();

        JMeterTestHome.init();
        JMeterUtils.setProperty("dcai.api.baseUrl", url);
        JMeterUtils.setProperty("dcai.dispatch.url", url);
        JMeterUtils.setProperty("dcai.account.api", key);
        System.setProperty("har.service.url", url);
    }

    private void awaitAnswer() throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url + "/api/config/thresholds").openConnection();
                if (c.getResponseCode() == 200) return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in does not answer at " + url);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
        try (Stream<Path> files = Files.walk(data)) {
            // Reverse order puts deeper paths first, so files are deleted before the folders that
            // hold them.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
