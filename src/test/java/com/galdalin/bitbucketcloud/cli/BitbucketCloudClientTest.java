/*
 * Checks command-line behaviour of the client that the shown tests run without StandIn: the help
 * listing, the password requirement, refusal of unknown actions and flags, and the license message
 * of getServerInfo and validateLicense. Each test runs the client in-process through CliRun and
 * asserts on the exit code and on the captured standard output and error text.
 */
package com.galdalin.bitbucketcloud.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.swift.common.cli.CliClient;

public class BitbucketCloudClientTest {

    @Test
    public void helpListsEveryActionWithHelpAndTheParameters() {
        CliRun run = new CliRun("--help");
        assertTrue(run.ok());
        for (String action : new String[] {"getClientInfo", "getServerInfo", "validateLicense", "run", "runFromSql",
                "runFromCsv", "runFromList", "getRepositoryList", "getRepository", "getFileList", "getSource", "publishSource"}) {
            // Prefixing a newline and adding " - " makes the action count only as the start of its
            // own help entry, not as a word inside another entry; the action name is the assertion
            // message, so a failure names the missing action.
            assertTrue(action, run.out.contains("\n" + action + " - "));
        }
        // renderRequest must stay out of help; unknownActionIsRefused shows it is also refused as
        // an action.
        assertFalse(run.out.contains("renderRequest"));
        // Parameter help is appended after the actions, so this checks that the client's own
        // parameters are registered alongside the common ones.
        assertTrue(run.out.contains("--targetServer"));
    }

    @Test
    public void getClientInfoNeedsNoPassword() {
        CliRun run = new CliRun("-a", "getClientInfo");
        // Passing the error text as the message shows why the run failed if it did.
        assertTrue(run.err, run.ok());
        assertTrue(run.out.startsWith("bitbucketcloud client, version: "));
    }

    @Test
    public void otherActionsNeedAPassword() {
        CliRun run = new CliRun("-a", "getRepositoryList");
        // Without -p the password stays empty, so the base class throws a ClientException, which
        // doWork maps to CLIENT_EXCEPTION.
        assertEquals(CliClient.ExitCode.CLIENT_EXCEPTION, run.exitCode);
        assertTrue(run.err.contains("requires a password"));
    }

    @Test
    public void unknownActionIsRefused() {
        // A password is given so that the refusal cannot come from the password check.
        CliRun run = new CliRun("-a", "renderRequest", "-p", "x");
        assertEquals(CliClient.ExitCode.CLIENT_EXCEPTION, run.exitCode);
        assertTrue(run.err.contains("Invalid action specified"));
    }

    @Test
    public void unknownFlagIsAParameterProblem() {
        // JSAP fails to parse the unknown flag, so doWork prints the parse errors and returns
        // PARAMETER_PROBLEM before any action runs.
        CliRun run = new CliRun("-a", "getClientInfo", "--bogus");
        assertEquals(CliClient.ExitCode.PARAMETER_PROBLEM, run.exitCode);
        assertTrue(run.err.contains("bogus"));
    }

    @Test
    public void getServerInfoReportsTheLicenseRefusal() {
        CliRun basic = new CliRun("-a", "getServerInfo", "-p", "x");
        assertTrue(basic.err, basic.ok());
        assertTrue(basic.out.startsWith("License refused: "));
        assertTrue(basic.out.contains(", platform version: "));
        // Output format 2 gives a labelled, multi-line report instead of the one-line summary.
        CliRun detail = new CliRun("-a", "getServerInfo", "-p", "x", "--outputFormat", "2");
        assertTrue(detail.out.contains("\nClient: bitbucketcloud\n"));
        assertTrue(detail.out.contains("\nLicense: License refused: "));
    }

    @Test
    public void validateLicenseReportsTheLicenseRefusal() {
        CliRun run = new CliRun("-a", "validateLicense", "-p", "x");
        assertTrue(run.out.startsWith("License refused: "));
    }
}
