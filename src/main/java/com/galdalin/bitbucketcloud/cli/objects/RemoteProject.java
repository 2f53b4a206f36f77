/*
 * Holds a project, read from REST JSON or filled in field by field, and renders it as labelled
 * lines or a CSV row and builds its request path. The JSON constructor uppercases the key, maps
 * the type text to the enum, derives the link from the key and takes the URL from the first self
 * link. Keys are uppercased in the setter and in the static request builder, so the case of the
 * input does not matter.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

/**
 * Encapsulate a project.
 * 
 * 
 */
public class RemoteProject {

	public static enum TYPE {
		NORMAL, PERSONAL;

		/**
		 * This fixed text lists the enum constants for messages and must be edited whenever a
		 * constant is added or removed.
		 */
		public static String getListOfValues() {
			return "NORMAL, PERSONAL";
		}

		public static TYPE toType( final String type ) {
			try {
				// Text is uppercased before lookup, so personal gives PERSONAL. Unknown text, and
				// null (whose NullPointerException is caught here), both yield null instead of an
				// exception.
				return valueOf(type.toUpperCase());
			} catch ( final Exception exception ) {
				return null;
			}
		}
	}

	protected String key;
	protected String name;
	protected String description;
	protected Long id;
	protected String url;
	protected String link;
	protected TYPE type;
	protected boolean isPublic;

	/**
	 * Local construction methods.
	 */

	public RemoteProject() {
	}

	/**
	 * This is used when reading JSON data from the REST API.
	 * 
	 * @param json
	 */
	public RemoteProject( final JSONObject json ) {
		setKey(JsonUtils.getString(json, "key"));
		setName(JsonUtils.getString(json, "name"));
		setDescription(JsonUtils.getString(json, "description"));
		setId(JsonUtils.getLong(json, "id"));
		setType(TYPE.toType(JsonUtils.getString(json, "type")));
		setPublic(JsonUtils.getBoolean(json, "public"));
		// The link uses the key after setKey has uppercased it, so a key of abc gives
		// /projects/ABC.
		setLink("/projects/" + getKey());
		// The URL starts as an empty string, so it is never null when no usable self link exists.
		setUrl("");
		// The links value is read as a string and parsed to JSON, then its self entry is read as a
		// string and parsed as an array.
		final JSONArray selfLinks = JsonUtils.getJsonArray(JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(
						json,
						"links")), "self"));
		// Only the first self link is used, and only when it is a JSON object.
		if ( selfLinks.size() > 0 && selfLinks.get(0) instanceof JSONObject ) {
			setUrl(JsonUtils.getString((JSONObject) selfLinks.get(0), "href"));
		}
	}

	/**
	 * Normal accessors.
	 */

	public String getKey() {
		return key;
	}

	public void setKey( final String key ) {
		// A null key throws NullPointerException here, so JSON passed to the constructor must
		// contain a key.
		this.key = key.toUpperCase();
	}

	public String getName() {
		return name;
	}

	public void setName( final String name ) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Searchable API id.
	 * 
	 * @return
	 */
	public Long getId() {
		return id;
	}

	public void setId( final Long id ) {
		this.id = id;
	}

	public void setDescription( final String description ) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl( final String url ) {
		this.url = url;
	}

	public String getLink() {
		return link;
	}

	public void setLink( final String link ) {
		this.link = link;
	}

	public TYPE getType() {
		return type;
	}

	public void setType( final TYPE type ) {
		this.type = type;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic( final boolean isPublic ) {
		this.isPublic = isPublic;
	}

	/**
	 * Other methods.
	 */

	/**
	 * Returns an object string with all information.
	 * 
	 * @return
	 */
	public String getFormattedOutput() {
		final StringBuilder builder = new StringBuilder();
		PrettyUtils.appendLine(builder, "Key", key);
		PrettyUtils.appendLine(builder, "Name", name);
		PrettyUtils.appendLine(builder, "Description", description);
		PrettyUtils.appendLine(builder, "Id", id);
		PrettyUtils.appendLine(builder, "Type", type);
		// The public flag is shown as yes/no text, as in the CSV row.
		PrettyUtils.appendLine(builder, "Public", CliUtils.getYesNo(isPublic));
		PrettyUtils.appendLine(builder, "Link", link);
		PrettyUtils.appendLine(builder, "URL", url);
		return builder.toString();
	}

	public static String getCsvHeader() {
		return "\"Key\",\"Name\",\"Description\",\"Id\",\"Type\",\"Public\",\"Link\",\"URL\"";
	}

	/**
	 * Append a line of CSV.
	 * 
	 * @param builder
	 */
	public void appendCsv( final StringBuilder builder ) {
		CliUtils.appendDoubleQuoteStringWithComma(builder, key);
		CliUtils.appendDoubleQuoteStringWithComma(builder, name);
		CliUtils.appendDoubleQuoteStringWithComma(builder, description);
		CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.cleanString(id));
		CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.cleanString(type));
		CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isPublic));
		CliUtils.appendDoubleQuoteStringWithComma(builder, link);
		CliUtils.appendDoubleQuoteString(builder, url);
		// Unlike RemoteFile.appendCsv, this method ends the row with a newline itself, so callers
		// must not add another.
		builder.append('\n');
	}

	public String getRequest() {
		// The instance form uses the stored key as it is, whereas the static form uppercases and
		// encodes the key it is given.
		return getRequestBase() + '/' + key;
	}

	public static String getRequestBase() {
		return "/projects";
	}

	public static String getRequest( final String key ) {
		return getRequestBase() + '/' + CliUtils.encode(key.toUpperCase());
	}
}
