/*
 * Small replacement for outside code that cannot be had here: the command-line framework's
 * REST request helper. Real HTTP with Basic authentication to server + service + request.
 */
package org.swift.common.cli.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;

/**
 * Makes REST requests for a client and keeps the last response.
 */
public class DefaultRemoteHelper {

    public enum RequestType {
        GET, POST, PUT, DELETE
    }

    public enum RequestContentType {
        JSON
    }

    protected final CliClient client;
    protected final String defaultService;
    protected String service;
    protected int responseCode;
    protected String response = "";
    protected boolean shouldPrintErrorMessages = true;

    /**
     * @param client client with the server, user and password
     * @param service path prefix of the service, like /2.0
     */
    public DefaultRemoteHelper(CliClient client, String service) {
        this.client = client;
        this.defaultService = service;
        this.service = service;
    }

    /**
     * Request with parameters from a map, URL-encoded.
     */
    public void restRequest(RequestType requestType, RequestContentType contentType, String relativeUrl,
            Map<String, String> parameters, String body) throws CliClient.ClientException, CliClient.RemoteRestException {
        restRequest(requestType, contentType, relativeUrl, CliUtils.generateParameterString(parameters, false), body);
    }

    /**
     * Request server + service + relativeUrl + parameterString.
     * @throws CliClient.RemoteResourceNotFoundException for HTTP 404
     * @throws CliClient.RemoteRestException for other failures, with the server's message
     */
    public void restRequest(RequestType requestType, RequestContentType contentType, String relativeUrl,
            String parameterString, String body) throws CliClient.ClientException, CliClient.RemoteRestException {
        String url = client.getServerUrl().replaceAll("/+$", "") + service + relativeUrl + CliUtils.cleanString(parameterString);
        if (client.getDebug()) {
            client.getOut().println("Request: " + requestType + " " + url);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(requestType.name());
            String credentials = client.getUser() + ":" + client.getPassword();
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            InputStream stream = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            response = stream == null ? "" : IOUtils.toString(stream, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            responseCode = 0;
            response = "Unable to connect to " + url + ": " + exception;
            throw new CliClient.RemoteRestException(response);
        }
        if (responseCode == 404) {
            throw new CliClient.RemoteResourceNotFoundException(getErrorMessage());
        } else if (responseCode >= 300) {
            throw new CliClient.RemoteRestException(getErrorMessage());
        }
    }

    /**
     * @return the HTTP status of the last response, 0 when the server was not reached
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * @return the last response as a JSON object, empty when it is not one
     */
    public JSONObject getResponseJson() {
        return JsonUtils.getJson(response);
    }

    /**
     * @return the last response as a JSON array, null when it is not one
     */
    public JSONArray getResponseJsonArrayOrNull() {
        return JsonUtils.getJsonArrayOrNull(response);
    }

    /**
     * @param request request path
     * @return the request path starting with /
     */
    public String getStandardRequest(String request) {
        return request.startsWith("/") ? request : "/" + request;
    }

    /**
     * Go back to the service this helper was made with; the last response is kept.
     */
    public void resetService() {
        service = defaultService;
    }

    public void setShouldPrintErrorMessages(boolean shouldPrintErrorMessages) {
        this.shouldPrintErrorMessages = shouldPrintErrorMessages;
    }

    /**
     * Report the error of the last response.
     * @param throwException true to throw it, false to print it when error printing is on
     * @throws CliClient.RemoteRestException with the error when throwException is true
     */
    public void printErrorMessages(boolean throwException) throws CliClient.RemoteRestException {
        if (throwException) {
            throw new CliClient.RemoteRestException(getErrorMessage());
        } else if (shouldPrintErrorMessages) {
            System.err.println(getErrorMessage());
        }
    }

    /**
     * @return the server's message for the last response: Bitbucket's error.message, else a
     * top-level message, else the response text (the connection failure when none was reached)
     */
    protected String getErrorMessage() {
        JSONObject json = getResponseJson();
        String message = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(json, "error")), "message");
        if (message == null) {
            message = JsonUtils.getString(json, "message");
        }
        return (responseCode == 0 ? "" : "HTTP " + responseCode + ": ") + (message == null ? response : message);
    }
}
