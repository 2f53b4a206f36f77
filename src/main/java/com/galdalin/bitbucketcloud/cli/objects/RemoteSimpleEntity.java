package com.galdalin.bitbucketcloud.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;

/**
 * Base for entities identified by a nullable numeric id.
 */
public class RemoteSimpleEntity {
    protected Long id;

    RemoteSimpleEntity() {
    }

    RemoteSimpleEntity(Long id) {
        this.id = id;
    }

    RemoteSimpleEntity(JSONObject json) {
        id = JsonUtils.getLongOrNull(json, "id");
    }

    /**
     * Returns the numeric id of the entity.
     *
     * @return numeric identifier, or null if not set
     */
    public Long getId() {
        return id;
    }

    /**
     * Throws NullPointerException when the id is null, because Long.toString unboxes it.
     */
    public String getIdString() {
        return Long.toString(id);
    }

    public void setId(Long id) {
        this.id = id;
    }
}
