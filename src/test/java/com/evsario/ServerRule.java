package com.evsario;

import static org.junit.Assert.assertEquals;

import android.support.v4.content.LocalBroadcastManager;

import com.evsario.xcell.XCellApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.rules.ExternalResource;

import server.OperatorServer;

/** Runs the operator server's stand-in, with fresh state and its own copy of the data, around each test. */
public class ServerRule extends ExternalResource {

    public OperatorServer server;

    /** The server's data files, copied for this test so that it may change them. */
    public File data;

    @Override
    protected void before() throws Throwable {
        // Robolectric keeps static state from one test's app to the next: the support library's
        // LocalBroadcastManager would still deliver to the receivers of earlier activities.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The app keeps the logged-in subscriber in static fields, which outlive one test's app.
        XCellApplication.subscriberData = null;
        XCellApplication.subscriberShortData = null;
        XCellApplication.setAuthorized(false);
        // Each test gets its own temporary copy, so writes by the server never reach
        // stubs/server/data. Only the top level of that directory is listed.
        data = Files.createTempDirectory("server-data").toFile();
        for (File f : new File("stubs/server/data").listFiles()) {
            Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        }
        // Started last, after the app's static state is cleared.
        server = new OperatorServer(data).start();
    }

    /** The last word the server wrote to one of its state files, such as the code of its last SMS. */
    public String lastWord(String file) throws Exception {
        // The last word of the last line, split on single spaces. An empty file fails with
        // IndexOutOfBoundsException.
        List<String> lines = Files.readAllLines(server.stateDir().resolve(file));
        String[] words = lines.get(lines.size() - 1).split(" ");
        return words[words.length - 1];
    }

    /** The last word of a state file that must hold one line, such as the code of the only SMS sent. */
    public String onlyWord(String file) throws Exception {
        // Exactly one line is required, so a second message sent makes the test fail.
        assertEquals(1, Files.readAllLines(server.stateDir().resolve(file)).size());
        return lastWord(file);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
