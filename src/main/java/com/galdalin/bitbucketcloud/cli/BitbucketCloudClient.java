/*
 * Command-line client for the Bitbucket Cloud REST API. `main` turns an empty argument list into
 * `--help` and passes the arguments to `doWork`. `handleRequest` maps the action name to the
 * `Action` enum, then dispatches to the run variants or to lazily created repository and source
 * helpers. Help text and default database table keys are chosen through the same enum. Server
 * information is loaded once and cached, and a subclient whose parent is also a
 * `BitbucketCloudClient` reads and stores it on that parent, so a whole chain of clients shares
 * one object.
 */
package com.galdalin.bitbucketcloud.cli;

import com.galdalin.bitbucketcloud.cli.helpers.ProjectHelper;
import com.galdalin.bitbucketcloud.cli.helpers.RemoteHelper;
import com.galdalin.bitbucketcloud.cli.helpers.RepositoryHelper;
import com.galdalin.bitbucketcloud.cli.helpers.SourceHelper;
import com.galdalin.bitbucketcloud.cli.helpers.V1RemoteHelper;

import java.util.List;

import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.ServerInfo;
import org.swift.common.cli.objects.ActionHelp;

/**
 * Handles specific remote request parameters for Bitbucket Cloud.
 */
public class BitbucketCloudClient extends DefaultRemoteClient {

    /**
     * Cached server information: null until the first `getRemoteServerInfo` or
     * `setRemoteServerInfo` on a client without a `BitbucketCloudClient` parent.
     */
    protected ServerInfo serverInfo = null;
    /**
     * Path prefix handed to the main remote helper through `getDefaultServiceExtension`.
     */
    static final String DEFAULT_SERVICE = "/2.0";
    /**
     * Path prefix used by both ways of building the V1 helper.
     */
    static final String V1_SERVICE = "/1.0";

    /**
     * Replaced with a new instance on every `getNewRemoteHelper` call.
     */
    protected RemoteHelper remoteHelper;

    protected V1RemoteHelper v1RemoteHelper;

    protected ProjectHelper projectHelper;

    protected RepositoryHelper repositoryHelper;

    protected SourceHelper sourceHelper;


    public BitbucketCloudClient() {
    }

    public BitbucketCloudClient(CliClient client) {
        cloneClient(client);
    }

    /**
     * Creates the V1 helper on first use and reuses it after that. `getNewV1RemoteHelper`, by
     * contrast, always replaces it.
     */
    public V1RemoteHelper getV1RemoteHelper() throws ClientException, RemoteRestException {
        if (v1RemoteHelper == null)
            v1RemoteHelper = new V1RemoteHelper(this, V1_SERVICE);
        return v1RemoteHelper;
    }


    /**
     * Builds a fresh helper bound to the prefix from `getDefaultServiceExtension`, so overriding
     * that method changes the prefix for every main-helper request.
     */
    @Override
    protected RemoteHelper getNewRemoteHelper() {
        remoteHelper = new RemoteHelper(this, getDefaultServiceExtension());
        return remoteHelper;
    }

    protected V1RemoteHelper getNewV1RemoteHelper() {
        v1RemoteHelper = new V1RemoteHelper(this, V1_SERVICE);
        return v1RemoteHelper;
    }


    public String getDefaultServiceExtension() {
        return DEFAULT_SERVICE;
    }

    /**
     * Standard main method.
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // A null or empty argument list is treated exactly like an explicit `--help`.
        if (args == null || args.length == 0)
            args = new String[] {"--help"};
        // The process exit status is the numeric value of the `ExitCode` returned by `doWork`.
        CliClient.ExitCode exitCode = new BitbucketCloudClient().doWork(args);
        System.exit(exitCode.value());
    }

    /**
     * Sets the default value for server parameter for the subclass.
     * @return default server string
     */
    public String getServer() {
        // The server is fixed because `addParameterForServer` adds no server option for the user
        // to override.
        return "https://api.bitbucket.org";
    }


    /**
     * Get the class that handles remote project requests.
     * @return project helper
     */
    public ProjectHelper getProjectHelper() {
        // Created on first call and cached, so every caller shares one helper bound to this
        // client.
        if (projectHelper == null) {
            projectHelper = new ProjectHelper(this);
        }
        return projectHelper;
    }

    /**
     * Get the class that handles repository requests.
     * @return repository helper
     */
    public RepositoryHelper getRepositoryHelper() {
        if (repositoryHelper == null) {
            repositoryHelper = new RepositoryHelper(this);
        }
        return repositoryHelper;
    }

    /**
     * Get the class that handles source requests.
     * @return source helper
     */
    public SourceHelper getSourceHelper() {
        if (sourceHelper == null) {
            sourceHelper = new SourceHelper(this);
        }
        return sourceHelper;
    }


    /**
     * Makes a fresh instance and passes this client to `cloneClient`. Its helper fields start null
     * and are created on first use.
     */
    public CliClient getNewClient() {
        BitbucketCloudClient client = new BitbucketCloudClient();
        client.cloneClient(this);
        return client;
    }


    /**
     * Name of this client.
     * @return client name
     */
    public String getClientName() {
        return "bitbucketcloud";
    }


    /**
     * The supported actions for the application.
     */
    protected enum Action {
        GETCLIENTINFO,
        GETSERVERINFO,
        VALIDATELICENSE,
        RENDERREQUEST,
        RUN,
        RUNFROMSQL,
        RUNFROMCSV,
        RUNFROMLIST,
        GETREPOSITORYLIST,
        GETREPOSITORY,
        GETFILELIST,
        GETSOURCE,
        PUBLISHSOURCE,


        /**
         * Sentinel for any name that matches no constant. It reaches the default branch of each
         * switch below.
         */
        NOTFOUND;

        /**
         * `valueOf` needs the exact constant name. Both a null name (`NullPointerException`) and
         * an unknown or differently cased name (`IllegalArgumentException`) end as `NOTFOUND`. For
         * example, "getRepository" gives `NOTFOUND`, while "GETREPOSITORY" gives `GETREPOSITORY`.
         */
        private static Action toAction(String string) {
            try {
                return Action.valueOf(string);
            } catch (Exception exception) {
                return NOTFOUND;
            }
        }
    }


    /**
     * Walks every constant in declaration order, `NOTFOUND` included. `toString` on an enum
     * constant returns its name, so the lookup in `getActionHelp(String)` maps each one back to
     * itself.
     */
    protected void addActionHelp(List<ActionHelp> actionHelp) {
        for (Action action: Action.values()) {
            actionHelp.add(getActionHelp(action.toString()));
        }
    }

    protected ActionHelp getActionHelp(String action) {
        return getActionHelp(Action.toAction(action));
    }

    /**
     * Handle the request contained in the JSAP result.
     * @return formatted String for output.
     * @throws ClientException
     */
    public String handleRequest(String action) throws ClientException, RemoteRestException {
        // `GETCLIENTINFO` is answered before `verifyRequiredPassword`, so client information needs
        // no password. Every other action is checked first.
        Action actionEnum = Action.toAction(action);

        if (actionEnum.equals(Action.GETCLIENTINFO)) {
            return getClientInfo();
        }
        verifyRequiredPassword();

        switch (actionEnum) {
            case RUN:
                // Each run variant calls `runFromSetUp` before running. The `continue`, `quiet`
                // and `simulate` flags are true only when the user supplied that switch.
                runFromSetUp();
                return run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"),
                        jsapResult.userSpecified("simulate"));
            case RUNFROMSQL:
                runFromSetUp();
                return runFromSql(getDatabaseParameters(), jsapResult.userSpecified("continue"),
                        jsapResult.userSpecified("quiet"),
                        jsapResult.userSpecified("simulate"));
            case RUNFROMCSV:
                runFromSetUp();
                return runFromCsv(jsapResult.userSpecified("continue"),
                        jsapResult.userSpecified("quiet"),
                        jsapResult.userSpecified("simulate"));
            case RUNFROMLIST:
                runFromSetUp();
                return runFromList(jsapResult.userSpecified("continue"),
                        jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            // `VALIDATELICENSE` shares the `GETSERVERINFO` path.
            case VALIDATELICENSE:
            case GETSERVERINFO:
                return getServerInfo();
            case GETREPOSITORYLIST:
                // `project` is read with `getString`, while `owner` and `query` may be passed on
                // as null when absent.
                return getRepositoryHelper().getRepositoryList(getString("project"), getStringOrNull("owner"),
                        getStringOrNull("query"), getInteger("limit"), getRegexPattern());
            case GETREPOSITORY:
                return getRepositoryHelper().getRepository(getRequiredString("repository"));
            case GETFILELIST:
                // `descendents` is a switch, so it is true only when given. `limit` defaults to
                // `Integer.MAX_VALUE` as set in `addParameters`.
                return getSourceHelper().getFileList(getRequiredString("repository"), getString("path"), getString("revision"),
                        jsapResult.userSpecified("descendents"), getInteger("limit"), getRegexPattern());
            case GETSOURCE:
                return getSourceHelper().getSource(getRequiredString("repository"), getRequiredString("path"),
                        getString("revision"), getString("file"));
            case PUBLISHSOURCE:
                return getSourceHelper().publishSource(getRequiredString("repository"), getRequiredString("path"),
                        getString("revision"), getRequiredString("space"), getRequiredString("title"), getString("parent"),
                        jsapResult.userSpecified("descendents"), getInteger("limit"), getRegexPattern());

            // Reached by `NOTFOUND` and by any constant without a case. The message quotes the
            // action string exactly as supplied.
            default:
                throw new InvalidActionClientException("Invalid action specified: " + action + ".  " +
                        "Use --help for more information.");
        }
    }


    /**
     * Get the help object for the specified action.
     * Sub-classes should override when adding new actions.
     *
     * @param action action to get help for
     * @return the help content
     */
    protected ActionHelp getActionHelp(Action action) {
        // Returns a help object for each listed action. `NOTFOUND` falls to the default branch and
        // yields null.
        switch (action) {
            case VALIDATELICENSE:
                return actionHelpForValidateLicense();
            case GETSERVERINFO:
                return new ActionHelp("getServerInfo", "Get information about the Bitbucket Cloud " +
                        "for JIRA.", "", "outputFormat, dateFormat, file, append, encoding",
                        "1 - basic, 2 - detail");
            case RUN:
                return actionHelpForRun();
            case RUNFROMSQL:
                return actionHelpForRunFromSql();
            case RUNFROMCSV:
                return actionHelpForRunFromCsv();
            case RUNFROMLIST:
                return actionHelpForRunFromList();

            case GETREPOSITORYLIST:
                return new ActionHelp("getRepositoryList", "Get a list of repositories matching the " +
                        "selection criteria. Note you can use @self for owner when logged in by user name.", "", "owner, regex, limit, file, encoding, append", "");
            case GETREPOSITORY:
                return new ActionHelp("getRepository", "Get repository information.", "repository",
                        "file, encoding, append");
            case GETFILELIST:
                return new ActionHelp("getFileList", "Get file and directory list with regex " +
                        "filtering on path.", "repository, path", "revision, descendents, regex, limit, file, encoding, append");
            case GETSOURCE:
                return new ActionHelp("getSource", "Get source.", "repository, path",
                        "revision, file, encoding, append");
            case PUBLISHSOURCE:
                return new ActionHelp("publishSource", "Publish source to Confluence. When the path " +
                        "represents a directory, all files included in the same file list filtering conditions as " +
                        "getFileList will be published to the page.", "repository, path, space, title, targetServer",
                        "revision, parent, descendents, limit, pattern, targetUser, targetPassword");




            case GETCLIENTINFO:
                return actionHelpForGetClientInfo();
            default:
                return null;
        }
    }

    /**
     * Get the default db table keys  for the specified action.
     * Sub-classes should override when adding new actions.
     *
     * @param action action to get default keys for
     * @return the default keys
     */
    protected String getDefaultDbTableKeys(String action) {
        // Upper-cases the name before lookup, so mixed-case names match here. For example,
        // "getFileList" becomes `GETFILELIST` and gives "repository,path". Actions without keys
        // get an empty string.
        switch (Action.toAction(action.toUpperCase())) {
            case GETREPOSITORYLIST:
                return "slug";
            case GETFILELIST:
                return "repository,path";


            case GETCLIENTINFO:
                return "client,version,name";
            default:
                return "";
        }
    }


    /**
     * Add the client specific parameters.
     */
    @Override
    protected void addParameters() {
        // The shared options are added first, then this client's own options and switches.
        super.addParameters();

        addOption("name", "Name.");
        addOption("description", "Description.");
        addOption("repository", "Repository name.");
        addOption("owner", "Owner user name.");

        addOption("revision", "Repository revision id like a commit id, branch, tag, or special value like HEAD (for Git) and tip for Mercurial.");
        addOption("path", "Source path.");
        addOption("query", "Query to filter list by.");
        addOption("project", "Project key, or @all for the repositories of every project.");


        addOption("targetServer", "Confluence server URL for publish requests.");
        addOption("targetUser", "Confluence user. Defaults to user.");
        addOption("targetPassword", "Confluence user password. Defaults to password.");
        addOption("space", "Confluence space key. For some actions, a space name may also work.");
        addOption("title", "Confluence page title.");
        addOption("parent", "Conflueunce page title for a parent page.");

        addOption("regex", "Regular expression for list filtering. For example, subsetting file list by path.");
        // With a default of `Integer.MAX_VALUE`, list results are effectively uncapped unless the
        // user passes `limit`.
        addIntegerOption("limit", "Maximum number of entries to return.", Integer.MAX_VALUE);
        addSwitch("descendents", "All descendent files for a directory.");
    }



    /**
     * No server parameter is added; the server has a fixed default.
     */
    protected void addParameterForServer() {
    }



    /**
     * An `outputFormat` above 1 gives the detailed form; otherwise a short line is built from the
     * cached server fields.
     */
    public String getServerInfo() throws ClientException, RemoteRestException {
        ServerInfo serverInfo = getRemoteServerInfo();

        // On cloud sites, the detailed path forces a license check and sets the license message
        // before formatting.
        if (jsapResult.getInt("outputFormat") > 1) {
            if (isCloud()) {
                serverInfo.forceCloudLicenseCheck();
                serverInfo.checkAndSetLicenseMessage(server, this);
            }
            return getGaldalinRemoteHelper().getServerInfoWithFormat();
        } else {
            StringBuilder output = new StringBuilder();
            // Each `getRemoteServerInfo` call returns the cached object but reruns
            // `checkAndSetLicenseMessage`.
            output.append(", platform version: ").append(getRemoteServerInfo().getPlatformVersion());
            output.append(", build: ").append(getRemoteServerInfo().getBuild());
            output.append(", build date: ").append(getDateFormatHelper().getJsonDateAsString(
                    getRemoteServerInfo().getBuildDate(), true));
            output.append(", url: ").append(getRemoteServerInfo().getBaseUrl());
            return standardFinishNew("", output);
        }
    }

    /**
     * Get the server information, loading it if not already loaded.
     * If this is a subclient, use the server information from the parent client.
     * @return ServerInfo
     * @throws ClientException
     */
    public ServerInfo getRemoteServerInfo() throws ClientException, RemoteRestException {
        // Lookup order on an empty cache: first the parent's info, found recursively up the chain
        // of `BitbucketCloudClient` parents; otherwise a remote load when `okToTryGaldalinClient`
        // allows it; otherwise a generic object.
        if (serverInfo == null) {
            if (parentClient != null && parentClient instanceof BitbucketCloudClient) {
                return ((BitbucketCloudClient) parentClient).getRemoteServerInfo();
            } else if (okToTryGaldalinClient()) {
                // Nothing is returned here; `serverInfo` falls through to the license check below
                // once it is stored.
                setRemoteServerInfo(getGaldalinRemoteHelper().getServerInfo());
            } else {
                setRemoteServerInfo(getServerInfoAlternate());
            }
        }

        // Runs on every call, not only on the first load.
        serverInfo.checkAndSetLicenseMessage(server, this);
        return serverInfo;
    }

    /**
     * Set the remote server information. If this is a subclient,
     * set the server information on the parent client.
     * @param serverInfo server information
     */
    public void setRemoteServerInfo(ServerInfo serverInfo) {
        // Stores the value at the root of the parent chain, so every subclient reads the same
        // object through the delegation above.
        if (parentClient != null && parentClient instanceof BitbucketCloudClient) {
            ((BitbucketCloudClient) parentClient).setRemoteServerInfo(serverInfo);
        } else {
            this.serverInfo = serverInfo;
        }
    }

    /**
     * Return a generic server information object.
     * This client does not currently get any server information.
     * @return ServerInfo
     */
    public ServerInfo getServerInfoAlternate() throws ClientException, RemoteRestException {
        // Assigns the field directly as well as returning it. `getRemoteServerInfo` then also
        // passes the result to `setRemoteServerInfo`.
        serverInfo = new ServerInfo();
        return serverInfo;
    }

    /**
     * Test that the JIRA release is a least the minimum release.
     * @param minimumRelease minimum release
     * @param jiraRelease release to check
     * @return true if the release is at least the minimum release
     */
    protected boolean checkJiraRelease(String minimumRelease, String jiraRelease) {
        // Logs the release being checked only in verbose mode, then compares the two dot-separated
        // release strings.
        if (verbose) getOut().println("check JIRA release: " + jiraRelease);
        return CliUtils.compareSeparatedGreaterThanOrEqual(jiraRelease, minimumRelease, ".");
    }

    /**
     * Make sure this is a cloud site.
     * @throws ClientException
     * @throws RemoteRestException
     */
    protected void requiresCloud() throws ClientException, RemoteRestException {
        // Throws a `ClientException` on non-cloud sites, so callers continue only for cloud.
        if (!isCloud()) throw new ClientException("This action is only available for Cloud at this time.");
    }

    /**
     * Return true if this is a Cloud install.
     * @return true for cloud
     * @throws ClientException
     * @throws RemoteRestException
     */
    public boolean isCloud() throws ClientException, RemoteRestException {
        // Each call goes through `getRemoteServerInfo`, so it may load the server info and always
        // reruns the license message check.
        return getRemoteServerInfo().isCloud();

    }


}
