/*
 * Fetches one page at a time from a paged JSON endpoint. The first `getNext` sends the stored
 * parameters, which include `pagelen` set to 100. Each response's `next` link then provides the
 * query string for the following call. Callers are expected to loop while `hasNext` is true.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.helpers.DefaultRemoteHelper;

/**
 * Retries on HTTP 429 come from the inherited `restRequest` methods.
 */
public class PagedRequestHelper extends Helper {

    protected String request;
    protected Map<String, String> parameters;
    /**
     * Query string taken from the previous page's `next` link; null until a page with such a link
     * has been read.
     */
    protected String nextParameters;
    /**
     * Starts true, so the first `getNext` always sends a request.
     */
    protected boolean hasNext = true;

    protected final int pageLength = 100;

    public PagedRequestHelper(BitbucketCloudClient client, String request, Map<String, String> parameters) {
        super(client);
        this.request = request;
        this.parameters = parameters;
        if (this.parameters == null) {
            this.parameters = new HashMap<String, String>();
        }
        // Writes into the caller's own map when one is given, so that map gains `pagelen` too.
        this.parameters.put("pagelen", Integer.toString(pageLength));
    }

    public PagedRequestHelper(Helper helper, String request, Map<String, String> parameters) {
        this(helper.client, request, parameters);
    }

    public JSONObject getNext() throws CliClient.ClientException, CliClient.RemoteRestException {
        try {
            if (nextParameters == null) {
                restRequest(DefaultRemoteHelper.RequestType.GET, request, parameters, null);
            } else {
                // Uses the string overload, passing the saved query as it is.
                restRequest(DefaultRemoteHelper.RequestType.GET, request, nextParameters, null);
            }
        } finally {
            // reset the remote service if it has been changed
            client.getRemoteHelper().resetService();
        }

        JSONObject jsonObject = client.getRemoteHelper().getResponseJson();
        hasNext = jsonObject.containsKey("next");
        // Without a `next` key, `nextParameters` keeps its old value. For a link such as
        // `.../repositories?page=2&pagelen=100`, it becomes `?page=2&pagelen=100`.
        if (hasNext) {
            // keep only the query part of the next page link
            nextParameters = "?" + StringUtils.substringAfter((String) jsonObject.get("next"), "?");
        }
        return jsonObject;
    }

    public boolean hasNext() {
        return hasNext;
    }


}
