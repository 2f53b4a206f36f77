package com.galdalin.bitbucketcloud.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.swift.common.cli.CliClient;

public class RunActionsTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    /**
     * Writes the content as UTF-8 to a new temporary file and returns its path for --file.
     */
    private static String file(String content) throws Exception {
        File file = File.createTempFile("run", ".txt");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void runSkipsCommentsAndBlankLines() throws Exception {
        // For run, a line starting with # and a blank line are not actions, so only the two
        // getClientInfo lines count.
        CliRun run = StandIn.run("-a", "run", "--file", file("# a comment\n-a getClientInfo\n\n-a getClientInfo\n"));
        assertTrue(run.err, run.ok());
        // Each line is echoed with "Run: " before its output because --quiet is not given.
        assertTrue(run.out.contains("Run: -a getClientInfo\nbitbucketcloud client"));
        assertFalse(run.out.contains("comment"));
        assertTrue(run.out.contains("Run completed successfully. 2 actions were successful."));
    }

    @Test
    public void runStopsAtTheFirstFailureUnlessContinue() throws Exception {
        // The second line names a missing repository, so it is the first failure.
        String lines = file("-a getRepository --repository Alpha\n-a getRepository --repository nope\n-a getClientInfo\n");
        CliRun stopped = StandIn.run("-a", "run", "--file", lines);
        // Without --continue the loop stops once a failure is counted, so getClientInfo never
        // runs: 1 good, 1 bad, and the completion message is thrown as a client error.
        assertEquals(CliClient.ExitCode.CLIENT_EXCEPTION, stopped.exitCode);
        assertTrue(stopped.out.contains("Slug: alpha") && !stopped.out.contains("client, version"));
        assertTrue(stopped.err.contains("Repository not found with name 'nope'."));
        assertTrue(stopped.err.contains("Run completed with 1 errors. 1 actions were successful."));
        // With --continue the third line still runs, giving 2 good and 1 bad, and the run still
        // fails.
        CliRun continued = StandIn.run("-a", "run", "--file", lines, "--continue");
        assertFalse(continued.ok());
        assertTrue(continued.err.contains("Run completed with 1 errors. 2 actions were successful."));
    }

    @Test
    public void runFromListReplacesEntry() {
        // Each list entry replaces @entry@ in the common line; file.txt in each repository holds
        // its own path, so alpha prints alice/alpha and gamma prints bob/gamma.
        CliRun run = StandIn.run("-a", "runFromList", "--list", "Alpha,gamma",
                "--common", "-a getSource --repository @entry@ --path file.txt");
        assertTrue(run.err, run.ok());
        assertTrue(run.out.contains("\nalice/alpha\n") && run.out.contains("\nbob/gamma\n"));
        // Without --list the required parameter check fails before anything runs.
        assertTrue(StandIn.run("-a", "runFromList", "--common", "-a getClientInfo").err
                .contains("Missing required parameter: list."));
    }

    @Test
    public void runFromListSimulatesOrRunsQuietly() {
        // Simulate only prints each line after substitution, so even the bogus action counts as
        // successful.
        CliRun simulated = StandIn.run("-a", "runFromList", "--list", "x,y", "--common", "-a bogus --repository @entry@",
                "--simulate");
        assertTrue(simulated.out.contains("Simulate: -a bogus --repository x\nSimulate: -a bogus --repository y\n"));
        assertTrue(simulated.out.contains("2 actions were successful."));
        // Quiet sends each nested action's output to a null stream and skips the "Run: " echo.
        CliRun quiet = StandIn.run("-a", "runFromList", "--list", "x,y", "--common", "-a getClientInfo", "--quiet");
        assertTrue(quiet.err, quiet.ok());
        assertFalse(quiet.out.contains("client, version"));
    }

    @Test
    public void runFromCsvTakesTheHeaderNamesAsKeys() throws Exception {
        // An empty temporary file that getRepositoryList overwrites with alice's two repositories
        // as CSV.
        String csv = file("");
        assertTrue(StandIn.run("-a", "getRepositoryList", "--owner", "alice", "--file", csv).ok());
        // Each CSV row supplies its columns as @header@ keys, so @Name@ takes the Name column of
        // alpha, then of beta.
        CliRun run = StandIn.run("-a", "runFromCsv", "--file", csv, "--common", "-a getRepository --repository @Name@");
        assertTrue(run.out.contains("Run: -a getRepository --repository Alpha\n") && run.out.contains("Slug: alpha"));
        // beta is public and getRepository looks among private repositories only
        assertTrue(run.err.contains("Repository not found with name 'beta'."));
        assertTrue(run.err.contains("Run completed with 1 errors. 1 actions were successful."));
    }

    @Test
    public void runFromSqlTakesTheColumnLabelsAsKeys() {
        // Each row of the in-memory H2 query is run with its column label REPO as the key, giving
        // Alpha, then gamma.
        CliRun run = StandIn.run("-a", "runFromSql", "--url", "jdbc:h2:mem:runs", "--driver", "org.h2.Driver",
                "--sql", "SELECT 'Alpha' AS REPO UNION ALL SELECT 'gamma'", "--common", "-a getRepository --repository @REPO@");
        assertTrue(run.err, run.ok());
        assertTrue(run.out.contains("Slug: alpha") && run.out.contains("Slug: gamma"));
        // The invalid SQL raises an SQLException, which is reported as a failed database request.
        assertTrue(StandIn.run("-a", "runFromSql", "--url", "jdbc:h2:mem:runs", "--sql", "SELECT FROM",
                "--common", "-a getClientInfo").err.contains("Database request failed"));
    }
}
