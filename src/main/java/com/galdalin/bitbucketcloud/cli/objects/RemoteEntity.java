package com.galdalin.bitbucketcloud.cli.objects;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

/**
 * Implement remote objects common to many user interactions. Focus is on getting clean JSON data in and out of a
 * multiuser system. This should produce the best result when code can be easily shared between reading and writing to
 * resources (feel free to tweak the order of the constructors to aid this effort).
 * <p>
 * 
 * 
 */
public class RemoteEntity extends RemoteSimpleEntity implements Comparable<RemoteEntity> {

	protected String name;
	protected String description;

	public RemoteEntity( final Long id, final String name, final String description ) {
		super(id);
		this.name = name;
		this.description = description;
	}

	/**
	 * Initialize the remote object based on the JSON representation of an object.
	 * 
	 * @param json
	 */
	RemoteEntity( final JSONObject json ) {
		// Fields missing from the JSON object are passed through as whatever JsonUtils returns for
		// absent keys.
		this(JsonUtils.getLong(json, "id"), JsonUtils.getString(json, "name"), JsonUtils.getString(json, "description"));
	}

	/**
	 * Append the matching header elements for a CSV file.
	 * 
	 * @param builder
	 */
	public static void appendCsvHeader( final StringBuilder builder ) {
		builder.append("\"Id\",\"Name\",\"Description\"");
	}

	/**
	 * Append common elements to a CSV row. This implementation supports reading and writing to CSV files. Note may want
	 * to add this to debug output.
	 * 
	 * @param builder
	 */
	public void appendCsv( final StringBuilder builder ) throws CliClient.ClientException {
		// Column order must match appendCsvHeader: Id, Name, Description.
		CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
		CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
		CliUtils.appendDoubleQuoteString(builder, getDescription());
	}

	/**
	 * Appends the values of object in a somewhat user-friendly format.
	 * 
	 * @param builder
	 */
	public void appendFormattedOutput( final StringBuilder builder ) throws CliClient.ClientException {
		PrettyUtils.appendLine(builder, "Id", getId());
		PrettyUtils.appendLine(builder, "Name", getName());
		PrettyUtils.appendLine(builder, "Description", getDescription());
	}

	/**
	 * Return a JSON object that can be used to update the object. Update this method to return only the attributes that
	 * can be modified. FollowUp: support just return the updated fields.
	 * 
	 * @return
	 */
	public JSONObject getJson() {
		final JSONObject json = new JSONObject();
		if ( getId() != null ) {
			json.put("id", getIdString());
		}
		// Name is always written, even when null; id and description are written only when
		// present.
		json.put("name", getName());
		if ( getDescription() != null ) {
			json.put("description", getDescription());
		}
		return json;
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

	public void setDescription( final String description ) {
		this.description = description;
	}

	/**
	 * Find the object that matches the given name or id. Will only match an id if in the list.
	 * 
	 * @param nameOrId
	 * @param entities
	 * @return
	 */
	public static RemoteEntity find( final String nameOrId, final List<? extends RemoteEntity> entities ) {
		// Null entities or a blank name give null. The name match ignores case and wins over an id
		// match.
		if ( entities != null && StringUtils.isNotBlank(nameOrId) ) {
			for ( final RemoteEntity entity : entities ) {
				if ( nameOrId.equalsIgnoreCase(entity.getName()) ) {
					return entity;
				}
			}
			// Ids are compared as exact strings, and only when the input is numeric, so "007" does
			// not match id 7.
			if ( CliUtils.isNumeric(nameOrId) ) {
				for ( final RemoteEntity entity : entities ) {
					if ( nameOrId.equals(entity.getIdString()) ) {
						return entity;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Sort by name.
	 */
	@Override
	public int compareTo( final RemoteEntity entity ) {
		// A null name on this entity throws a NullPointerException.
		return getName().compareTo(entity.getName());
	}

	/**
	 * Compare by name.
	 */
	public static Comparator<RemoteEntity> comparator = new Comparator<RemoteEntity>() { // Anonymous inner-class

		@Override
		public int compare( final RemoteEntity o1, final RemoteEntity o2 ) {
			return o1.compareTo(o2);
		}
	};

}
