package com.galdalin.bitbucketcloud.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Publishes from the Bitbucket stand-in (cli.server) to a second stand-in with its own user as Confluence. */
public class PublishSourceTest {

    private static String confluence;

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIn.start();
        confluence = StandIn.serve(Files.createTempDirectory("confluence").toFile(), "carol", "other");
    }

    private static CliRun publish(String targetPassword, String... args) {
        // Ten fixed leading arguments come first and the caller's arguments follow; for example
        // six extra arguments give an array of 16.
        String[] all = new String[args.length + 10];
        System.arraycopy(new String[] {"-a", "publishSource", "--repository", "Alpha", "--targetServer", confluence,
                "--targetUser", "carol", "--targetPassword", targetPassword}, 0, all, 0, 10);
        System.arraycopy(args, 0, all, 10, args.length);
        // StandIn.run prepends -u alice -p secret, so the source side signs in as alice while the
        // target uses carol.
        return StandIn.run(all);
    }

    /** The stored page as the Confluence stand-in gives it back. */
    private static String page(String title) throws Exception {
        // Looks the page up by space and title and expands body.wiki and version, so the returned
        // JSON holds the stored wiki markup and version number.
        HttpURLConnection connection = (HttpURLConnection) new URL(confluence + "/rest/api/content?spaceKey=DOC&title="
                + URLEncoder.encode(title, "UTF-8") + "&expand=body.wiki,version").openConnection();
        // Basic authentication with the same carol credentials the publish runs use.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("carol:other".getBytes()));
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }

    @Test
    public void publishSourceStoresAFileThenUpdatesIt() throws Exception {
        // With the name option the stored code macro carries title=App.java; the directory page,
        // published without it, has no title.
        CliRun run = publish("other", "--path", "src/main/App.java", "--space", "DOC", "--title", "App", "--options", "name");
        assertTrue(run.err, run.ok());
        assertTrue(run.out.contains("'src/main/App.java' published."));
        // The body is JSON-escaped, so each newline appears as a backslash followed by n: the code
        // macro with its language and title, the file content, then the closing macro.
        assertTrue(page("App").contains("\"value\":\"{code:|language=java|title=App.java}\\nclass App {}\\n{code}\\n\""));
        // Publishing the same title again updates the existing page, so its version goes from 1 to
        // 2.
        CliRun again = publish("other", "--path", "src/main/App.java", "--space", "DOC", "--title", "App");
        assertTrue(again.err, again.ok());
        assertTrue(page("App").contains("\"version\":{\"number\":2}"));
    }

    @Test
    public void publishSourceStoresADirectoryUnderAParent() throws Exception {
        // The Parent page is created first because --parent looks its title up in the space.
        assertTrue(publish("other", "--path", "README.md", "--space", "DOC", "--title", "Parent").ok());
        CliRun run = publish("other", "--path", "src", "--descendents", "--space", "DOC", "--title", "Sources", "--parent", "Parent", "-v");
        assertTrue(run.err, run.ok());
        // Verbose output shows the Confluence command it builds, with the target password masked
        // as ***.
        assertTrue(run.out.contains("Confluence action: -a storePage --space \"DOC\" --title \"Sources\" --parent \"Parent\" -s "
                + confluence + " -u \"carol\" -p *** -v --file "));
        // The real target password must not appear anywhere in the output.
        assertFalse(run.out.contains("other"));
        String page = page("Sources");
        // With --descendents every file under src goes into one page, App.java then Util.sh, each
        // in its own code macro with a language of java or bash.
        assertTrue(page.contains("{code:|language=java}\\nclass App {}\\n{code}\\n{code:|language=bash}\\necho util\\n{code}\\n"));
        // The Parent page id is cut from its JSON, the text between the first "id":" and the next
        // quote, and must be the only ancestor of Sources.
        assertTrue(page.contains("\"ancestors\":[{\"id\":\"" + page("Parent").split("\"id\":\"")[1].split("\"")[0] + "\"}]"));
    }

    @Test
    public void publishSourceRefusesBinaryAMissingParentAndAWrongPassword() {
        // logo.png holds the binary bytes from StandIn.BINARY and is refused.
        assertTrue(publish("other", "--path", "logo.png", "--space", "DOC", "--title", "Logo").err.contains("Binary data cannot be published."));
        // No page titled Nope exists, so both the specific message and the general failure are
        // reported.
        CliRun orphan = publish("other", "--path", "README.md", "--space", "DOC", "--title", "Orphan", "--parent", "Nope");
        assertTrue(orphan.err.contains("Parent page not found with title 'Nope' in space DOC."));
        assertTrue(orphan.err.contains("Publish request failed."));
        CliRun refused = publish("wrong", "--path", "README.md", "--space", "DOC", "--title", "Refused");
        assertFalse(refused.ok());
        assertTrue(refused.err.contains("HTTP 401"));
    }
}
