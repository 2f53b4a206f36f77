package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;

/**
 * An {@link RemoteHelper} implementation for v1 APIs.
 * 
 * 
 */
public class V1RemoteHelper extends RemoteHelper {

	/**
	 * Constructor with service root endpoint.
	 * 
	 * @param bitbucketClient
	 * @param service
	 */
	public V1RemoteHelper( final BitbucketCloudClient bitbucketClient, final String service ) {
		// The service root is passed straight to the base helper.
		super(bitbucketClient, service);
	}

}
