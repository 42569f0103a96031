package fr.dalvonia.digitallab.pimpmyapps;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The search service's stand-in from stubs/, run in its own process as the README starts it. */
final class StubServer {

    private final Process process;
    /** The raw paths of the searches that the stand-in received, in order. */
    final List<String> searches = Collections.synchronizedList(new ArrayList<String>());

    StubServer() throws Exception {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AppSearchServer.java",
                System.getProperty("stub.port")).redirectErrorStream(true).start();
        CountDownLatch ready = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null;) {
                    if (line.startsWith("AppSearchServer listening")) {
                        ready.countDown();
                    } else if (line.startsWith("GET /itunes/")) {
                        searches.add(line.substring("GET /itunes/".length()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        reader.setDaemon(true);
        reader.start();
        assertTrue("stand-in not started", ready.await(60, TimeUnit.SECONDS));
    }

    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
