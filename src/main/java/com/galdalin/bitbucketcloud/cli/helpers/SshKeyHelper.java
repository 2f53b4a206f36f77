/*
 * Helper bound to the client that holds a default SSH REST service path and has no operations of
 * its own.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;

public class SshKeyHelper extends Helper {

	public static final String DEFAULT_SERVICE = "/rest/ssh";

	/**
	 * Constructor.
	 * 
	 * @param bitbucketClient
	 */
	SshKeyHelper( final BitbucketCloudClient bitbucketClient ) {
		super(bitbucketClient);
	}

}
