/*
 * Small replacement for outside code that cannot be had here: the command-line framework's
 * base for clients of a remote REST server.
 */
package org.swift.common.cli;

import org.swift.common.cli.helpers.DefaultRemoteHelper;

/**
 * A client that talks to a remote server through a remote helper.
 */
public abstract class DefaultRemoteClient extends CliClient {

    private DefaultRemoteHelper currentRemoteHelper;

    /**
     * @return the remote helper, made once by getNewRemoteHelper
     */
    public DefaultRemoteHelper getRemoteHelper() {
        if (currentRemoteHelper == null) {
            currentRemoteHelper = getNewRemoteHelper();
        }
        return currentRemoteHelper;
    }

    /**
     * @return a new remote helper for the server's root
     */
    protected DefaultRemoteHelper getNewRemoteHelper() {
        return new DefaultRemoteHelper(this, "");
    }

    /**
     * @return true when the server offers the maker's own server information service; neither
     * Bitbucket Cloud nor the stand-in server does
     */
    public boolean okToTryGaldalinClient() {
        return false;
    }

    /**
     * @return the helper for server information
     */
    public ServerInfoHelper getGaldalinRemoteHelper() {
        return new ServerInfoHelper();
    }

    /**
     * Server information; nothing is known unless a client loads its own.
     * @return server information
     */
    public ServerInfo getRemoteServerInfo() throws ClientException, RemoteRestException {
        return new ServerInfo();
    }

    /**
     * Server information from the maker's own service and as detailed text.
     */
    public class ServerInfoHelper {

        /**
         * @return server information from the maker's own service
         * @throws RemoteRestException always: no server reached from here offers that service
         */
        public ServerInfo getServerInfo() throws RemoteRestException {
            throw new RemoteRestException("Server " + server + " does not offer the server information service.");
        }

        /**
         * @return the client's server information, one field a line, the license message included
         */
        public String getServerInfoWithFormat() throws ClientException, RemoteRestException {
            ServerInfo serverInfo = getRemoteServerInfo();
            StringBuilder builder = new StringBuilder();
            PrettyUtils.appendLine(builder, "Client", getClientName());
            PrettyUtils.appendLine(builder, "Server", server);
            PrettyUtils.appendLine(builder, "Platform version", serverInfo.getPlatformVersion());
            PrettyUtils.appendLine(builder, "Build", serverInfo.getBuild());
            PrettyUtils.appendLine(builder, "Build date", getDateFormatHelper().getJsonDateAsString(serverInfo.getBuildDate(), true));
            PrettyUtils.appendLine(builder, "Base URL", serverInfo.getBaseUrl());
            PrettyUtils.appendLine(builder, "Cloud", CliUtils.getYesNo(serverInfo.isCloud()));
            PrettyUtils.appendLine(builder, "License", serverInfo.getLicenseMessage());
            return standardFinishNew("Server information", builder);
        }
    }
}
