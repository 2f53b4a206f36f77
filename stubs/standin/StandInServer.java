/*
 * Stand-in for the servers that cannot be reached from here: a small HTTP server on this
 * machine that answers the Bitbucket Cloud and Confluence REST requests this program and its
 * Confluence client stand-in make. Repositories are the git repositories at DIR/{owner}/{slug};
 * Confluence pages are kept in memory. It is not the real Bitbucket Cloud or Confluence.
 *
 * java -cp target/bitbucketcloud-cli.jar standin.StandInServer --port P --repositories DIR
 *     --user U --password W [--page-size N]
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Bitbucket Cloud and Confluence stand-in server.
 */
public class StandInServer implements HttpHandler {

    /** A request that fails with an HTTP status and a message. */
    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final File repositories;
    private final String authorization;
    private final int pageSize;
    private final Map<String, JSONObject> pages = new LinkedHashMap<String, JSONObject>();

    StandInServer(File repositories, String user, String password, int pageSize) {
        this.repositories = repositories;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.pageSize = pageSize;
    }

    /**
     * Start the server on localhost.
     * @param args --port P --repositories DIR --user U --password W [--page-size N]
     */
    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        int port = Integer.parseInt(options.get("--port"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new StandInServer(new File(options.get("--repositories")), options.get("--user"),
                options.get("--password"), Integer.parseInt(options.containsKey("--page-size") ? options.get("--page-size") : "100")));
        server.start();
        System.out.println("Stand-in server at http://localhost:" + port);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            // Only the single user and password given at start pass, sent as Basic authentication,
            // whereas the real services check their own user accounts.
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Failure(401, "Invalid user name or password.");
            }
            body = route(exchange);
        } catch (Failure failure) {
            // Every error carries both Bitbucket Cloud's shape (type error with error.message) and
            // Confluence's (statusCode and message) on every path, where each real service sends
            // only its own shape.
            status = failure.status;
            body = new JSONObject();
            body.put("type", "error");
            body.put("error", json("message", failure.getMessage()));
            body.put("statusCode", status);
            body.put("message", failure.getMessage());
        }
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(HttpExchange exchange) throws Failure, IOException {
        String path = exchange.getRequestURI().getPath();
        List<String> parts = new ArrayList<String>(Arrays.asList(path.split("/", -1)));
        parts.remove(0);
        Map<String, String> query = new LinkedHashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        String method = exchange.getRequestMethod();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if ("GET".equals(method) && path.matches("/2\\.0/repositories(/[^/]+)?/?")) {
            List<JSONObject> values = new ArrayList<JSONObject>();
            for (JSONObject repository : repositoryList(parts.size() > 2 ? parts.get(2) : "")) {
                if (matches(repository, query.get("q"))) {
                    values.add(repository);
                }
            }
            return page(values, query, base + path);
        } else if ("GET".equals(method) && path.matches("/2\\.0/projects/?")) {
            return page(new ArrayList<JSONObject>(projects(base).values()), query, base + path);
        } else if ("GET".equals(method) && path.matches("/2\\.0/projects/[^/]+")) {
            JSONObject project = projects(base).get(parts.get(2));
            if (project == null) {
                throw new Failure(404, "Project " + parts.get(2) + " not found.");
            }
            return project;
        } else if ("GET".equals(method) && parts.size() > 5 && path.startsWith("/1.0/repositories/") && "src".equals(parts.get(4))) {
            File repository = new File(new File(repositories, parts.get(2)), parts.get(3));
            if (!isRepository(repository)) {
                throw new Failure(404, "Repository " + parts.get(2) + "/" + parts.get(3) + " not found.");
            }
            return source(repository, parts.get(5), String.join("/", parts.subList(6, parts.size())).replaceAll("^/+|/+$", ""));
        } else if (path.matches("/rest/api/content(/[^/]+)?/?")) {
            return content(method, parts.size() > 3 ? parts.get(3) : "", query,
                    JsonUtils.getJson(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8)));
        }
        throw new Failure(404, "No resource at " + method + " " + path + ".");
    }

    /** One page of values, with next when more follow; pagelen is capped by --page-size. */
    private JSONObject page(List<JSONObject> values, Map<String, String> query, String url) {
        int pagelen = Math.min(query.containsKey("pagelen") ? Integer.parseInt(query.get("pagelen")) : 10, pageSize);
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        int from = Math.min((page - 1) * pagelen, values.size());
        int to = Math.min(from + pagelen, values.size());
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        array.addAll(values.subList(from, to));
        json.put("values", array);
        json.put("page", page);
        json.put("pagelen", pagelen);
        json.put("size", values.size());
        if (to < values.size()) {
            query.put("page", Integer.toString(page + 1));
            json.put("next", url + CliUtils.generateParameterString(query, false));
        }
        return json;
    }

    /** True when every condition of q (field = value, joined by AND) holds. */
    private static boolean matches(JSONObject repository, String q) throws Failure {
        if (q == null || q.trim().isEmpty()) {
            return true;
        }
        // Only field = value conditions joined by AND are understood, unlike Bitbucket's filter
        // language, which also has OR, !=, ~ and other operators. A condition without = gives 400,
        // and values are compared as text after outer quotes are dropped.
        for (String condition : q.split("(?i)\\s+AND\\s+")) {
            String[] fieldValue = condition.split("=", 2);
            if (fieldValue.length < 2) {
                throw new Failure(400, "Invalid query: " + q);
            }
            Object value = repository;
            for (String name : fieldValue[0].trim().split("\\.")) {
                value = value instanceof JSONObject ? ((JSONObject) value).get(name) : null;
            }
            if (!String.valueOf(value).equals(fieldValue[1].trim().replaceAll("^\"|\"$", ""))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isRepository(File directory) {
        return new File(directory, ".git").exists() || new File(directory, "HEAD").isFile();
    }

    /** Repositories of one owner, or of every owner for a blank owner, by owner and slug. */
    private List<JSONObject> repositoryList(String owner) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        File[] owners = owner.isEmpty() ? repositories.listFiles(File::isDirectory) : new File[] {new File(repositories, owner)};
        Arrays.sort(owners);
        for (File ownerDirectory : owners) {
            File[] slugs = ownerDirectory.listFiles(StandInServer::isRepository);
            slugs = slugs == null ? new File[0] : slugs;
            Arrays.sort(slugs);
            for (File slug : slugs) {
                list.add(repository(slug));
            }
        }
        return list;
    }

    /** A repository from its git config: bitbucket.name, .description, .private, .project, .website. */
    private static JSONObject repository(File directory) {
        Map<String, String> config = new HashMap<String, String>();
        byte[] output = git(directory, "config", "--get-regexp", "^bitbucket\\.");
        for (String line : output == null ? new String[0] : new String(output, StandardCharsets.UTF_8).split("\n")) {
            String[] nameValue = line.split(" ", 2);
            config.put(nameValue[0].substring("bitbucket.".length()), nameValue.length > 1 ? nameValue[1] : "");
        }
        // The repository object holds only these fields, taken from the directory names and
        // bitbucket.* git config, with is_private true unless that config says false. Bitbucket's
        // real repository object has more, such as links, uuid and full_name.
        JSONObject json = new JSONObject();
        json.put("slug", directory.getName());
        json.put("name", config.containsKey("name") ? config.get("name") : directory.getName());
        json.put("description", config.containsKey("description") ? config.get("description") : "");
        json.put("owner", json("username", directory.getParentFile().getName()));
        json.put("scm", "git");
        json.put("is_private", !"false".equalsIgnoreCase(config.get("private")));
        if (config.containsKey("project")) {
            json.put("project", json("key", config.get("project")));
        }
        json.put("website", config.containsKey("website") ? config.get("website") : "");
        return json;
    }

    /** The projects that the repositories name, by key. */
    private Map<String, JSONObject> projects(String base) {
        // Projects exist here only as keys named by repositories. Each gets its key as its name,
        // an empty description, fixed type and public values, and an id counted from 1 in key
        // order, rebuilt on every request.
        Map<String, JSONObject> projects = new TreeMap<String, JSONObject>();
        for (JSONObject repository : repositoryList("")) {
            String key = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(repository, "project")), "key");
            if (key != null) {
                JSONObject project = json("key", key);
                project.put("name", key);
                project.put("description", "");
                project.put("type", "NORMAL");
                project.put("public", false);
                JSONArray self = new JSONArray();
                self.add(json("href", base + "/2.0/projects/" + key));
                project.put("links", json("self", self));
                projects.put(key, project);
            }
        }
        long id = 1;
        for (JSONObject project : projects.values()) {
            project.put("id", id++);
        }
        return projects;
    }

    /** A directory listing or a file's content at a revision. */
    private static JSONObject source(File repository, String revision, String path) throws Failure {
        byte[] commit = git(repository, "rev-parse", "--verify", "--quiet", revision + "^{commit}");
        if (commit == null) {
            throw new Failure(404, "Revision " + revision + " not found.");
        }
        String node = new String(commit, StandardCharsets.UTF_8).trim().substring(0, 12);
        byte[] type = git(repository, "cat-file", "-t", node + ":" + path);
        if (type == null) {
            throw new Failure(404, "Path " + path + " not found at revision " + revision + ".");
        }
        JSONObject json = json("node", node);
        if (new String(type, StandardCharsets.UTF_8).trim().equals("tree")) {
            String directory = path.isEmpty() ? "" : path + "/";
            json.put("path", path.isEmpty() ? "/" : directory);
            JSONArray directories = new JSONArray();
            JSONArray files = new JSONArray();
            // each entry: mode type object size TAB name NUL
            for (String entry : new String(git(repository, "ls-tree", "-l", "-z", node + ":" + path), StandardCharsets.UTF_8).split("\0")) {
                if (entry.isEmpty()) {
                    continue;
                }
                String[] header = entry.split("\t", 2);
                String[] fields = header[0].trim().split("\\s+");
                String name = header[1];
                if ("tree".equals(fields[1])) {
                    directories.add(name);
                } else if ("blob".equals(fields[1])) {
                    String[] last = new String(git(repository, "log", "-1", "--format=%h %cd",
                            "--date=format-local:%Y-%m-%dT%H:%M:%SZ", node, "--", directory + name), StandardCharsets.UTF_8).trim().split(" ");
                    JSONObject file = json("path", directory + name);
                    file.put("revision", last[0]);
                    file.put("size", Long.parseLong(fields[3]));
                    file.put("timestamp", last[1]);
                    files.add(file);
                }
            }
            json.put("directories", directories);
            json.put("files", files);
        } else {
            byte[] bytes = git(repository, "cat-file", "blob", node + ":" + path);
            json.put("path", path);
            json.put("size", (long) bytes.length);
            try {
                if (new String(bytes, StandardCharsets.UTF_8).indexOf('\0') >= 0) {
                    throw new CharacterCodingException();
                }
                json.put("data", StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString());
            } catch (CharacterCodingException binary) {
                json.put("data", Base64.getEncoder().encodeToString(bytes));
                json.put("encoding", "base64");
            }
        }
        return json;
    }

    /** Confluence content: GET by space and title, POST a new page, PUT a new version of one. */
    private JSONObject content(String method, String id, Map<String, String> query, JSONObject page) throws Failure {
        if ("GET".equals(method) && id.isEmpty()) {
            // The search matches only an exact spaceKey and title and returns every match in one
            // response, with no start or limit paging. It ignores expand, since each stored page
            // keeps its version anyway.
            JSONArray results = new JSONArray();
            for (JSONObject stored : pages.values()) {
                if ((!query.containsKey("spaceKey") || query.get("spaceKey").equals(spaceKey(stored)))
                        && (!query.containsKey("title") || query.get("title").equals(stored.get("title")))) {
                    results.add(stored);
                }
            }
            JSONObject json = json("results", results);
            json.put("size", results.size());
            return json;
        }
        String title = JsonUtils.getString(page, "title");
        if (title == null || spaceKey(page) == null) {
            throw new Failure(400, "A page needs a title and a space key.");
        }
        if ("POST".equals(method) && id.isEmpty()) {
            for (JSONObject stored : pages.values()) {
                if (title.equals(stored.get("title")) && spaceKey(page).equals(spaceKey(stored))) {
                    throw new Failure(400, "A page with this title already exists in space " + spaceKey(page) + ".");
                }
            }
            // Pages live only in memory and are lost when the server stops. Ids are counted from
            // the number of stored pages, unlike Confluence's own content ids.
            id = Integer.toString(pages.size() + 1);
            page.put("version", json("number", 1L));
        } else if ("PUT".equals(method) && pages.containsKey(id)) {
            long version = version(pages.get(id));
            if (version(page) != version + 1) {
                throw new Failure(409, "Version must be " + (version + 1) + ".");
            }
        } else {
            throw new Failure(404, "No page with id " + id + ".");
        }
        // The page is kept and returned just as it was sent, plus id and version. There is no body
        // conversion and none of the _links, history or status fields that Confluence adds.
        page.put("id", id);
        pages.put(id, page);
        return page;
    }

    private static String spaceKey(JSONObject page) {
        return JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(page, "space")), "key");
    }

    private static long version(JSONObject page) {
        return JsonUtils.getLong(JsonUtils.getJson(JsonUtils.getString(page, "version")), "number");
    }

    private static JSONObject json(String key, Object value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    /** Run git in a repository; null when it fails. Times are UTC. */
    private static byte[] git(File repository, String... args) {
        List<String> command = new ArrayList<String>(Arrays.asList("git", "-C", repository.getPath()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(Redirect.to(new File("/dev/null")));
        builder.environment().put("TZ", "UTC");
        try {
            Process process = builder.start();
            byte[] output = IOUtils.toByteArray(process.getInputStream());
            return process.waitFor() == 0 ? output : null;
        } catch (IOException | InterruptedException exception) {
            return null;
        }
    }
}
