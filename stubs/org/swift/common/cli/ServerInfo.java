/*
 * Small replacement for outside code that cannot be had here: the command-line framework's
 * server information and license check. The license server cannot be reached: its stand-in,
 * LicenseStandIn below, refuses every client. No key, setting or date passes it.
 */
package org.swift.common.cli;

/**
 * What is known of the remote server, and the license message for this client.
 */
public class ServerInfo {

    protected String platformVersion;
    protected String build;
    protected String buildDate;
    protected String baseUrl;
    protected boolean cloud;
    protected String licenseMessage;
    protected boolean licenseChecked;

    public String getPlatformVersion() {
        return platformVersion;
    }

    public String getBuild() {
        return build;
    }

    /**
     * @return build date as a JSON date string
     */
    public String getBuildDate() {
        return buildDate;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public boolean isCloud() {
        return cloud;
    }

    public String getLicenseMessage() {
        return licenseMessage;
    }

    /**
     * Make the next license check run even where one already ran.
     */
    public void forceCloudLicenseCheck() {
        licenseChecked = false;
    }

    /**
     * Ask the license server about this client, once unless forced; keep its answer as the
     * license message and show it.
     * @param server server the client works with
     * @param client client to check
     */
    public void checkAndSetLicenseMessage(String server, CliClient client) {
        if (!licenseChecked) {
            licenseMessage = LicenseStandIn.check(client.getClientName(), server);
            licenseChecked = true;
            client.getOut().println(licenseMessage);
        }
    }

    /**
     * Stand-in for the license server, which cannot be reached from here: it always refuses.
     */
    static class LicenseStandIn {
        static String check(String clientName, String server) {
            return "License refused: the license server stand-in grants no license for " + clientName + " with " + server + ".";
        }
    }
}
