package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;

import java.util.Map;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;

/**
 * Default remote helper class for common methods/services.
 */
public class Helper {

    /**
     * Contains state information for the current server and handles request.
     */
    public BitbucketCloudClient client;

    Helper(BitbucketCloudClient client) {
        this.client = client;
    }


    /**
     * Standard REST request handling.
     * @param requestType The type of remote request.
     * @param parametersMap Parameters for the remote request.
     * @param postBody Body of a post request.
     * @throws ClientException
     * @throws RemoteRestException
     */
    public void restRequest(DefaultRemoteHelper.RequestType requestType, String relativeUrl, Map<String, String> parametersMap, JSONObject postBody) 
    		throws CliClient.ClientException, CliClient.RemoteRestException  {
    	 // The map is turned into a query string here and the string overload does the retry work,
    	 // so both paths share one retry loop.
    	 restRequest(requestType, relativeUrl, CliUtils.generateParameterString(parametersMap, false), postBody);
    }
    
    /**
     * Standard REST request handling.
     * @param requestType The type of remote request.
     * @param parameterString Parameters for the remote request.
     * @param postBody Body of a post request.
     * @throws ClientException
     * @throws RemoteRestException
     */
    public void restRequest(DefaultRemoteHelper.RequestType requestType, String relativeUrl, String parameterString, JSONObject postBody) 
    		throws CliClient.ClientException, CliClient.RemoteRestException  {

        // Up to 5 attempts are made; only an HTTP 429 throttle response is retried, with a 10
        // second pause, and any other failure is rethrown at once.
        for (int retries = 0; retries < 5; retries++) {
        	try {
        		client.getRemoteHelper().restRequest(requestType, DefaultRemoteHelper.RequestContentType.JSON, relativeUrl, parameterString, 
        				postBody == null ? null : postBody.toString());
        		break;
        	} catch (CliClient.RemoteRestException e) {
        		// A throttle on the last attempt is rethrown like any other failure.
        		if (client.getRemoteHelper().getResponseCode() == 429 && retries < 4) { //throttle
        			CliUtils.sleep(10000L); // sleep for 10 seconds
        		} else {
        			throw e;
        		}
        	}
        }
    }


    /**
     * Standard REST request handling.
     * @param requestType The type of remote request.
     * @param parametersMap Parameters for the remote request.
     * @param postBody Body of a post request.
     * @throws ClientException
     * @throws RemoteRestException
     */
    public void restRequestV1(DefaultRemoteHelper.RequestType requestType, String relativeUrl, Map<String, String> parametersMap, JSONObject postBody) 
    		throws CliClient.ClientException, CliClient.RemoteRestException  {

        for (int retries = 0; retries < 5; retries++) {
        	try {
        		client.getV1RemoteHelper().restRequest(requestType, DefaultRemoteHelper.RequestContentType.JSON, relativeUrl, parametersMap, 
        				postBody == null ? null : postBody.toString());
        		break;
        	} catch (CliClient.RemoteRestException e) {
        		if (client.getV1RemoteHelper().getResponseCode() == 429 && retries < 4) { //throttle
        			CliUtils.sleep(10000L); // sleep for 10 seconds
        		} else {
        			throw e;
        		}
        	}
        }
    }



}
