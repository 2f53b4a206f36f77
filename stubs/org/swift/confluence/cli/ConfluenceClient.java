/*
 * Small replacement for outside code that cannot be had here: a Confluence command-line client
 * with the one action this project uses, storePage. It stores wiki markup from a file as a page
 * through the Confluence REST content API of the -s server.
 */
package org.swift.confluence.cli;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;
import org.swift.common.cli.objects.ActionHelp;

/**
 * Confluence client: storePage creates or updates a page.
 */
public class ConfluenceClient extends DefaultRemoteClient {

    static final String CONTENT = "/rest/api/content";

    @Override
    public String getClientName() {
        return "confluence";
    }

    /**
     * @return no default: the server comes from -s, else cli.server
     */
    @Override
    public String getServer() {
        return "";
    }

    @Override
    protected void addParameters() {
        super.addParameters();
        addOption("space", "Space key.");
        addOption("title", "Page title.");
        addOption("parent", "Title of the parent page.");
    }

    @Override
    protected void addActionHelp(List<ActionHelp> actionHelp) {
        actionHelp.add(actionHelpForGetClientInfo());
        actionHelp.add(getActionHelp("storePage"));
    }

    @Override
    protected ActionHelp getActionHelp(String action) {
        return "storePage".equalsIgnoreCase(action) ? new ActionHelp("storePage",
                "Create a page, or update it when it exists, with wiki markup content from a file.",
                "space, title, file", "parent, encoding") : null;
    }

    /**
     * Only getClientInfo and storePage are handled, and every other action is refused as invalid,
     * unlike the Confluence CLI this imitates, which offers many more actions.
     */
    @Override
    public String handleRequest(String action) throws ClientException, RemoteRestException {
        if ("getClientInfo".equalsIgnoreCase(action)) {
            return getClientInfo();
        } else if (!"storePage".equalsIgnoreCase(action)) {
            throw new InvalidActionClientException("Invalid action specified: " + action + ".  Use --help for more information.");
        }
        verifyRequiredPassword();
        return storePage(getRequiredString("space"), getRequiredString("title"), getStringOrNull("parent"),
                getFileAsString(getRequiredString("file"), getString("encoding")));
    }

    /**
     * Create page title in space, under parent when given, or update it when it exists.
     */
    protected String storePage(String space, String title, String parent, String content)
            throws ClientException, RemoteRestException {
        JSONObject page = new JSONObject();
        page.put("type", "page");
        page.put("title", title);
        page.put("space", json("key", space));
        JSONObject body = json("value", content);
        body.put("representation", "wiki");
        page.put("body", json("wiki", body));
        if (parent != null) {
            JSONObject parentPage = findPage(space, parent);
            if (parentPage == null) {
                throw new ClientException("Parent page not found with title '" + parent + "' in space " + space + ".");
            }
            JSONArray ancestors = new JSONArray();
            ancestors.add(json("id", parentPage.get("id")));
            page.put("ancestors", ancestors);
        }
        JSONObject existing = findPage(space, title);
        if (existing == null) {
            getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON,
                    CONTENT, "", page.toString());
        } else {
            page.put("id", existing.get("id"));
            page.put("version", json("number", version(existing) + 1));
            getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.PUT, DefaultRemoteHelper.RequestContentType.JSON,
                    CONTENT + "/" + existing.get("id"), "", page.toString());
        }
        JSONObject stored = getRemoteHelper().getResponseJson();
        return "Page " + (existing == null ? "created" : "updated") + " with title '" + title + "' in space " + space
                + ". Id: " + stored.get("id") + ", version: " + version(stored) + ".";
    }

    /**
     * @return the page with the title in the space, or null
     */
    protected JSONObject findPage(String space, String title) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("spaceKey", space);
        parameters.put("title", title);
        parameters.put("expand", "version");
        getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON,
                CONTENT, parameters, null);
        JSONArray results = JsonUtils.getJsonArray(JsonUtils.getString(getRemoteHelper().getResponseJson(), "results"));
        return results.isEmpty() ? null : (JSONObject) results.get(0);
    }

    private static long version(JSONObject page) {
        return JsonUtils.getLong(JsonUtils.getJson(JsonUtils.getString(page, "version")), "number");
    }

    private static JSONObject json(String key, Object value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }
}
