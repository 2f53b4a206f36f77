/*
 * Holds one entry of a source listing, built either from a JSON file record or from just a path,
 * and renders it as a CSV row or as labelled lines. Whether the entry is a file or a directory
 * depends only on whether revision is set, so every entry built from a path counts as a directory.
 * Timestamps get milliseconds inserted before the zone marker before they are passed to the date
 * formatter.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DateFormatHelper;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

/**
 * Source file response data encapsulation.
 * 
 * 
 */
public class RemoteFile {

	protected String path;
	protected Long size;
	/**
	 * A null revision is the sole marker of a directory; isFile and isDirectory both derive from
	 * it.
	 */
	protected String revision;
	protected String timestamp;
	protected RemoteRepository repository;

	public RemoteFile( final RemoteRepository repository, final JSONObject json ) {
		this.repository = repository;
		this.path = JsonUtils.getString(json, "path");
		this.size = JsonUtils.getLong(json, "size");
		this.revision = JsonUtils.getString(json, "revision");
		this.timestamp = JsonUtils.getString(json, "timestamp");
	}

	public RemoteFile( final RemoteRepository repository, final String path ) {
		this.repository = repository;
		// One leading slash is stripped unless the path is just "/", so /src/a becomes src/a while
		// / stays as it is.
		this.path = path.length() > 1 && path.startsWith("/") ? path.substring(1) : path; // trim leading '/'
	}

	/**
	 * Returns an appropriate header to use before a list of CSV values.
	 * 
	 * @return
	 */
	public static String getCsvHeader() {
		// The column order must match the order in which appendCsv writes its values.
		return "\"Repository\",\"Path\",\"Directory\",\"Revision\",\"Size\",\"Timestamp\"";
	}

	/**
	 * Append the CSV values.
	 * 
	 * @param builder
	 * @param dateFormatHelper
	 */
	public void appendCsv( final StringBuilder builder, final DateFormatHelper dateFormatHelper ) {
		CliUtils.appendDoubleQuoteStringWithComma(builder, getRepository().getSlug());
		CliUtils.appendDoubleQuoteStringWithComma(builder, getPath());
		// For directories the revision, size and timestamp columns hold whatever is unset, since
		// only file records carry them.
		CliUtils.appendDoubleQuoteStringWithComma(builder, isDirectory());
		CliUtils.appendDoubleQuoteStringWithComma(builder, getRevision());
		CliUtils.appendDoubleQuoteStringWithComma(builder, getSize());
		CliUtils.appendDoubleQuoteString(builder, getTimestamp(dateFormatHelper));
	}

	/**
	 * Simple user friendly output.
	 * 
	 * @param builder
	 */
	public void appendFormattedOutput( final StringBuilder builder ) throws CliClient.ClientException {
		PrettyUtils.appendLine(builder, "Repository", getRepository().getSlug());
		PrettyUtils.appendLine(builder, "Path", getPath());
		PrettyUtils.appendLine(builder, "Is directory", isDirectory());
		// Revision, size and timestamp are printed only for files.
		if ( !isDirectory() ) {
			PrettyUtils.appendLine(builder, "Revision", getRevision());
			PrettyUtils.appendLine(builder, "Size", getSize());
			PrettyUtils.appendLine(builder, "Timestamp", getTimestamp());
		}
	}

	public String getFormattedOutput() throws CliClient.ClientException {
		final StringBuilder builder = new StringBuilder();
		appendFormattedOutput(builder);
		return builder.toString();
	}

	public boolean isFile() {
		return revision != null;
	}

	public boolean isDirectory() {
		return revision == null;
	}

	public String getPath() {
		return path;
	}

	public void setPath( final String path ) {
		this.path = path;
	}

	public Long getSize() {
		return size;
	}

	public void setSize( final Long size ) {
		this.size = size;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision( final String revision ) {
		this.revision = revision;
	}

	public String getTimestamp( final DateFormatHelper dateFormatHelper ) {
		// The formatter receives the timestamp after millisecond normalization, not the raw stored
		// value.
		return dateFormatHelper.getJsonDateAsString(getTimestamp(), true);
	}

	/**
	 * Returns the timestamp with milliseconds added before the zone marker.
	 * 
	 * @return
	 */
	public String getTimestamp() {
		// Every Z is replaced, so a value ending in :00Z becomes :00.000Z.
		return timestamp == null ? null : timestamp.replace("Z", ".000Z");
	}

	public void setTimestamp( final String timestamp ) {
		this.timestamp = timestamp;
	}

	public RemoteRepository getRepository() {
		return repository;
	}

	public void setRepository( final RemoteRepository repository ) {
		this.repository = repository;
	}

	/**
	 * Debugging the remote object.
	 */
	public void debug() throws CliClient.ClientException {
		System.out.println(getFormattedOutput());
	}

}
