/*
 * Starts a single-file stub server from stubs/ as its own process on a free port of 127.0.0.1,
 * waits until it prints READY, keeps the lines it prints, and stops it.
 */
package com.pririra.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class StubProcess {

    public final int port;
    private final Process process;
    private final List<String> lines = new ArrayList<String>();

    /** Runs "java stubs/<program> <port> <args...>" from the project folder. */
    public StubProcess(String program, String... args) throws IOException, InterruptedException {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/" + program, String.valueOf(port)));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread pump = new Thread(() -> {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        pump.setDaemon(true);
        pump.start();
        long end = System.currentTimeMillis() + 60000;
        synchronized (lines) {
            while (lines.stream().noneMatch(l -> l.startsWith("READY"))) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IOException("stub did not start: " + lines);
                }
                lines.wait(200);
            }
        }
    }

    /** The lines printed so far. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<String>(lines);
        }
    }

    public boolean printed(String part) {
        return count(part) > 0;
    }

    /** How many printed lines hold this part. */
    public int count(String part) {
        return (int) lines().stream().filter(l -> l.contains(part)).count();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    public void stop() {
        process.destroy();
    }
}
