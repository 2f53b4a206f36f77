/*
 * Ties DefaultRemoteHelper to this client and a service name and adds no behaviour of its own.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;

import org.swift.common.cli.helpers.DefaultRemoteHelper;

public class RemoteHelper extends DefaultRemoteHelper
{
	public RemoteHelper(BitbucketCloudClient client, String service)
	{
		super(client, service);
	}
}
