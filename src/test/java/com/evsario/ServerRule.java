package com.evsario;

import com.evsario.xcell.XCellApplication;

import java.io.File;

import org.junit.rules.ExternalResource;

import server.OperatorServer;

/** Runs the operator server's stand-in, with fresh state, around each test. */
public class ServerRule extends ExternalResource {

    public OperatorServer server;

    @Override
    protected void before() throws Throwable {
        // The app keeps the logged-in subscriber in static fields, which outlive one test's app.
        XCellApplication.subscriberData = null;
        XCellApplication.subscriberShortData = null;
        server = new OperatorServer(new File("stubs/server/data")).start();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
