package com.evsario;

import com.evsario.xcell.XCellApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

import server.OperatorServer;

/** Runs the operator server's stand-in, with fresh state and its own copy of the data, around each test. */
public class ServerRule extends ExternalResource {

    public OperatorServer server;

    /** The server's data files, copied for this test so that it may change them. */
    public File data;

    @Override
    protected void before() throws Throwable {
        // The app keeps the logged-in subscriber in static fields, which outlive one test's app.
        XCellApplication.subscriberData = null;
        XCellApplication.subscriberShortData = null;
        data = Files.createTempDirectory("server-data").toFile();
        for (File f : new File("stubs/server/data").listFiles()) {
            Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        }
        server = new OperatorServer(data).start();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
