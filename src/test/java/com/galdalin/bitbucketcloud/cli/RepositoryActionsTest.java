package com.galdalin.bitbucketcloud.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.swift.common.cli.CliClient;

import com.sun.net.httpserver.HttpServer;

public class RepositoryActionsTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    /**
     * Collects the first quoted field of each CSV data row, skipping the header row and any line
     * that is not a row; for example "alpha","Alpha",... split on quotes gives "alpha" at index 1.
     * The run must have succeeded, with its error text as the assertion message.
     */
    private static String slugs(CliRun run) {
        assertTrue(run.err, run.ok());
        StringBuilder slugs = new StringBuilder();
        for (String line : run.out.split("\n")) {
            if (line.startsWith("\"") && !line.startsWith("\"Slug\"")) {
                slugs.append(line.split("\"")[1]).append(' ');
            }
        }
        return slugs.toString().trim();
    }

    @Test
    public void getRepositoryListReadsEveryPage() {
        CliRun run = StandIn.run("-a", "getRepositoryList");
        // Three repositories with a page size of two only all appear if the second page is read.
        assertEquals("alpha beta gamma", slugs(run));
        // alpha is private, so Public is No; its website comes from the git config set in StandIn.
        assertTrue(run.out.contains("\"Slug\",\"Name\",\"Description\",\"Owner\",\"SCM\",\"Public\",\"Forkable\",\"Website\"\n"
                + "\"alpha\",\"Alpha\",\"First repo\",\"alice\",\"git\",\"No\",\"Yes\",\"https://alpha.example.com\"\n"));
    }

    @Test
    public void getRepositoryListFilters() {
        // @self keeps alice's repositories, bob keeps gamma, the query keeps the two private ones
        // (beta is set not private), the regex keeps beta and gamma, and a limit of 1 keeps only
        // the first.
        assertEquals("alpha beta", slugs(StandIn.run("-a", "getRepositoryList", "--owner", "@self")));
        assertEquals("gamma", slugs(StandIn.run("-a", "getRepositoryList", "--owner", "bob")));
        assertEquals("alpha gamma", slugs(StandIn.run("-a", "getRepositoryList", "--query", "is_private = true")));
        assertEquals("beta gamma", slugs(StandIn.run("-a", "getRepositoryList", "--regex", "[bg].*")));
        assertEquals("alpha", slugs(StandIn.run("-a", "getRepositoryList", "--limit", "1")));
    }

    @Test
    public void getRepositoryListByProject() {
        // Project PRJ holds alpha and gamma; with @all the order follows the projects, PRJ's two
        // before WEB's beta, and a limit of 2 stops after PRJ.
        assertEquals("alpha gamma", slugs(StandIn.run("-a", "getRepositoryList", "--project", "PRJ")));
        assertEquals("alpha gamma beta", slugs(StandIn.run("-a", "getRepositoryList", "--project", "@all")));
        assertEquals("alpha gamma", slugs(StandIn.run("-a", "getRepositoryList", "--project", "@all", "--limit", "2")));
        CliRun missing = StandIn.run("-a", "getRepositoryList", "--project", "NOPE");
        // An unknown project is a remote failure, not a client one.
        assertEquals(CliClient.ExitCode.REMOTE_EXCEPTION, missing.exitCode);
        assertTrue(missing.err.contains("Project: NOPE not found."));
    }

    @Test
    public void getRepositoryListFailsWhenEveryAttemptIsThrottled() throws Exception {
        // Port 0 makes the server pick a free local port.
        HttpServer throttling = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        throttling.createContext("/", exchange -> {
            // Every request gets status 429; a length of -1 sends no body.
            exchange.sendResponseHeaders(429, -1);
            exchange.close();
        });
        throttling.start();
        // The client reads cli.server when no --server is given, so this run goes to the
        // throttling server.
        System.setProperty("cli.server", "http://localhost:" + throttling.getAddress().getPort());
        try {
            CliRun run = StandIn.run("-a", "getRepositoryList");
            assertEquals(CliClient.ExitCode.REMOTE_EXCEPTION, run.exitCode);
            // The failure is a remote error that names the 429 status.
            assertTrue(run.err.contains("HTTP 429"));
        } finally {
            System.setProperty("cli.server", StandIn.url);
            throttling.stop(0);
        }
    }

    @Test
    public void getRepositoryListWritesThenAppendsWithoutASecondHeader() throws Exception {
        File file = File.createTempFile("repositories", ".csv");
        // Only the unique name is kept; the first run creates the file itself.
        file.delete();
        assertTrue(StandIn.run("-a", "getRepositoryList", "--owner", "alice", "--file", file.getPath()).ok());
        // With --append on a file that exists, the second run adds bob's rows and leaves out the
        // header.
        assertTrue(StandIn.run("-a", "getRepositoryList", "--owner", "bob", "--file", file.getPath(), "--append").ok());
        String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(csv.startsWith("\"Slug\""));
        // Equal first and last positions mean the header appears once.
        assertEquals(csv.indexOf("\"Slug\""), csv.lastIndexOf("\"Slug\""));
        assertTrue(csv.contains("\"beta\"") && csv.contains("\"gamma\""));
    }

    @Test
    public void getRepositoryShowsDetailsOrNotFound() {
        // The repository is found by its name Alpha, while the output shows the slug alpha.
        CliRun run = StandIn.run("-a", "getRepository", "--repository", "Alpha");
        assertTrue(run.err, run.ok());
        assertTrue(run.out.contains("Slug: alpha\nName: Alpha\nDescription: First repo\nOwner: alice\nSCM type: git\nPublic: No"));
        CliRun missing = StandIn.run("-a", "getRepository", "--repository", "nope");
        // A repository that is not found is reported as a client error.
        assertEquals(CliClient.ExitCode.CLIENT_EXCEPTION, missing.exitCode);
        assertTrue(missing.err.contains("Repository not found with name 'nope'."));
    }

    @Test
    public void getFileListWalksDirectoriesAtARevision() {
        // An empty path is the repository root, and --descendents walks every directory below it;
        // directories end in a slash and are marked true.
        CliRun run = StandIn.run("-a", "getFileList", "--repository", "Alpha", "--path", "", "--descendents");
        assertTrue(run.err, run.ok());
        assertTrue(run.out.startsWith("9 files in list\n\"Repository\",\"Path\",\"Directory\""));
        assertTrue(run.out.contains("\"alpha\",\"src/main/util/\",\"true\""));
        assertTrue(run.out.contains("\"alpha\",\"src/main/util/Util.sh\",\"false\""));
        // Without --descendents, only the level below src is listed, so src/main/util/ does not
        // appear.
        CliRun top = StandIn.run("-a", "getFileList", "--repository", "Alpha", "--path", "src");
        assertTrue(top.out.startsWith("2 files in list") && top.out.contains("\"src/main/\",\"true\""));
        // Tag v1 is on the first commit, made before src was added, so none of its entries appear.
        CliRun old = StandIn.run("-a", "getFileList", "--repository", "Alpha", "--path", "", "--revision", "v1");
        assertTrue(old.out.startsWith("3 files in list") && !old.out.contains("src/"));
    }

    @Test
    public void getFileListKeepsRegexMatchesUpToTheLimit() {
        // Only the .java and .sh paths match the regex, giving two entries.
        CliRun run = StandIn.run("-a", "getFileList", "--repository", "Alpha", "--path", "", "--descendents",
                "--regex", ".*\\.(java|sh)");
        assertTrue(run.out.startsWith("2 files in list") && run.out.contains("App.java") && run.out.contains("Util.sh"));
        // The limit caps the full walk at five entries.
        assertTrue(StandIn.run("-a", "getFileList", "--repository", "Alpha", "--path", "", "--descendents",
                "--limit", "5").out.startsWith("5 files in list"));
        // A path naming a file is refused by getFileList.
        CliRun file = StandIn.run("-a", "getFileList", "--repository", "Alpha", "--path", "README.md");
        assertFalse(file.ok());
        assertTrue(file.err.contains("Path represents a file and not a directory."));
    }

    @Test
    public void getSourceGivesTextAtARevision() throws Exception {
        CliRun run = StandIn.run("-a", "getSource", "--repository", "Alpha", "--path", "README.md");
        assertTrue(run.err, run.ok());
        // README.md holds "version two", 11 bytes, in the latest commit; the message line comes
        // before the content.
        assertEquals("Source for README.md with 11 bytes\nversion two\n", run.out);
        // At tag v1, README.md still holds the first content.
        assertTrue(StandIn.run("-a", "getSource", "--repository", "Alpha", "--path", "README.md", "--revision", "v1")
                .out.contains("version one"));
        File file = File.createTempFile("readme", ".md");
        assertTrue(StandIn.run("-a", "getSource", "--repository", "Alpha", "--path", "README.md", "--file", file.getPath()).ok());
        // With --file the content is written exactly, without the trailing newline added to
        // standard output.
        assertEquals("version two", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void getSourceWritesBinaryOnlyToAFile() throws Exception {
        // Binary content is not printed; it needs --file.
        CliRun noFile = StandIn.run("-a", "getSource", "--repository", "Alpha", "--path", "logo.png");
        assertFalse(noFile.ok());
        assertTrue(noFile.err.contains("Binary data requires file parameter to be specified."));
        File file = File.createTempFile("logo", ".png");
        assertTrue(StandIn.run("-a", "getSource", "--repository", "Alpha", "--path", "logo.png", "--file", file.getPath()).ok());
        assertArrayEquals(StandIn.BINARY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void getSourceRefusesDirectoriesAndMissingPaths() {
        // A directory, a missing path and an unknown revision are each refused.
        assertTrue(StandIn.run("-a", "getSource", "--repository", "Alpha", "--path", "src")
                .err.contains("Path represents a directory and not a file."));
        assertTrue(StandIn.run("-a", "getSource", "--repository", "Alpha", "--path", "nope.txt")
                .err.contains("Source not found with path 'nope.txt'."));
        assertTrue(StandIn.run("-a", "getSource", "--repository", "Alpha", "--path", "README.md", "--revision", "nosuch")
                .err.contains("Source not found"));
    }

    @Test
    public void wrongPasswordIsRefusedByTheServer() {
        CliRun run = new CliRun("-a", "getRepositoryList", "-u", "alice", "-p", "wrong");
        assertEquals(CliClient.ExitCode.REMOTE_EXCEPTION, run.exitCode);
        assertTrue(run.err.contains("HTTP 401: Invalid user name or password."));
    }
}
