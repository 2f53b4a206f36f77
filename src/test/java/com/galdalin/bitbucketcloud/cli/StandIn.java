package com.galdalin.bitbucketcloud.cli;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * Starts the stand-in server once, on a free port, over git repositories made in a temporary
 * folder, and points the client at it with cli.server. Repositories: alice/alpha (private,
 * project PRJ, tag v1 on its first commit, nested directories, a binary file), alice/beta
 * (public, project WEB) and bob/gamma (private, project PRJ). Pages hold two entries.
 */
final class StandIn {

    /**
     * Content of logo.png, which tests compare byte for byte.
     */
    static final byte[] BINARY = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
    /**
     * Stays null until start has finished, so it serves as the started flag and as the value to
     * restore cli.server to.
     */
    static String url;

    /**
     * Synchronized with an early return, so each test class can call this from BeforeClass and
     * only one server starts.
     */
    static synchronized void start() throws Exception {
        if (url != null) {
            return;
        }
        File folder = Files.createTempDirectory("repositories").toFile();
        File alpha = repository(folder, "alice/alpha", "name", "Alpha", "description", "First repo", "project", "PRJ",
                "website", "https://alpha.example.com");
        write(alpha, "README.md", "version one".getBytes(StandardCharsets.UTF_8));
        commit(alpha);
        // The tag marks the first commit, which holds only file.txt and README.md.
        git(alpha, "tag", "v1");
        write(alpha, "README.md", "version two".getBytes(StandardCharsets.UTF_8));
        write(alpha, "src/main/App.java", "class App {}".getBytes(StandardCharsets.UTF_8));
        write(alpha, "src/main/util/Util.sh", "echo util".getBytes(StandardCharsets.UTF_8));
        write(alpha, "logo.png", BINARY);
        // The second commit changes README.md and adds the nested source files and the binary.
        commit(alpha);
        commit(repository(folder, "alice/beta", "private", "false", "project", "WEB"));
        commit(repository(folder, "bob/gamma", "project", "PRJ"));
        // The address is set only after every repository is committed.
        url = serve(folder, "alice", "secret");
        System.setProperty("cli.server", url);
    }

    /** Start a stand-in server on a free port and return its address. */
    static String serve(File folder, String user, String password) throws Exception {
        int port;
        // Binding port 0 finds a free port; the socket is closed again so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A page size of 2 makes three repositories span two pages.
        StandInServer.main(new String[] {"--port", Integer.toString(port), "--repositories", folder.getPath(),
                "--user", user, "--password", password, "--page-size", "2"});
        return "http://localhost:" + port;
    }

    /** Run the client as alice. */
    static CliRun run(String... args) {
        // The credentials come first and the caller's arguments follow.
        List<String> arguments = new ArrayList<String>(Arrays.asList("-u", "alice", "-p", "secret"));
        arguments.addAll(Arrays.asList(args));
        return new CliRun(arguments.toArray(new String[0]));
    }

    private static File repository(File folder, String path, String... config) throws Exception {
        File repository = new File(folder, path);
        repository.mkdirs();
        git(repository, "init", "-q");
        // Settings are name and value pairs, so i steps by two; an odd count fails on the missing
        // value.
        for (int i = 0; i < config.length; i += 2) {
            git(repository, "config", "bitbucket." + config[i], config[i + 1]);
        }
        // Each repository gets file.txt holding its own path, such as bob/gamma, which the
        // runFromList test reads back.
        write(repository, "file.txt", path.getBytes(StandardCharsets.UTF_8));
        return repository;
    }

    private static void write(File repository, String path, byte[] content) throws IOException {
        File file = new File(repository, path);
        // Parent directories are created so nested paths like src/main/util/Util.sh can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private static void commit(File repository) throws Exception {
        git(repository, "add", ".");
        // The -c settings give this commit an author without needing any git configuration.
        git(repository, "-c", "user.name=Test", "-c", "user.email=test@example.com", "commit", "-q", "-m", "change");
    }

    private static void git(File repository, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("git", "-C", repository.getPath()));
        command.addAll(Arrays.asList(args));
        // Error output is merged into standard output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().close();
        // A nonzero exit status from git fails the test.
        assertEquals(0, process.waitFor());
    }
}
