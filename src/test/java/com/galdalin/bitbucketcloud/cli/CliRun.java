/*
 * Runs the client in-process as main would, but with System.out and System.err swapped for
 * in-memory buffers, then keeps the exit code and both outputs as text. The streams are restored
 * before the buffers are read, so later tests print normally.
 */
package com.galdalin.bitbucketcloud.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.swift.common.cli.CliClient;

/**
 * Runs the client as main does, through doWork, and keeps its exit code and output.
 */
class CliRun {

    final CliClient.ExitCode exitCode;
    final String out;
    final String err;

    CliRun(String... args) {
        PrintStream savedOut = System.out;
        PrintStream savedErr = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        // Auto-flush keeps each println in the buffer at once.
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            exitCode = new BitbucketCloudClient().doWork(args);
        } finally {
            System.setOut(savedOut);
            System.setErr(savedErr);
        }
        // Bytes are decoded with the platform default charset.
        out = outBytes.toString();
        err = errBytes.toString();
    }

    boolean ok() {
        return exitCode == CliClient.ExitCode.SUCCESS;
    }
}
