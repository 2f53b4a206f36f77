package com.galdalin.bitbucketcloud.cli.objects;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.FileUtilities;
import org.swift.common.cli.JsonUtils;

/**
 * Source content of a repository (see {@link RemoteRepository}).
 *
 * It can represent either a file or a directory - you can detect which by calling
 * {@link #isFile} and {@link #isDirectory}. If it represents a file then its contents
 * will be available as a string (for a text file) or as a byte array (for a binary file).
 * If it represents a directory then it will have a list of the files and directories within it.
 */

public class RemoteSource {

    protected String node;
    protected String path;
    protected Long size;
    protected String encoding;
    protected String data;
    protected byte[] bytes;

    protected JSONArray files;
    protected JSONArray directories;
    protected RemoteRepository repository;

    static final String ENCODING_BASE64 = "base64";


    public RemoteSource(RemoteRepository repository, JSONObject json) {
        this.repository = repository;

        this.node = JsonUtils.getString(json, "node");
        this.path = JsonUtils.getString(json, "path");

        // a "files" entry is present only for directories
        files = JsonUtils.getJsonArrayOrNull(JsonUtils.getStringOrNull(json, "files"));
        if (null == files)  {
            encoding = JsonUtils.getString(json, "encoding");
            data = JsonUtils.getString(json, "data");
            // Base64 content is decoded into bytes and data is cleared, so exactly one of getData
            // and getBytes is non-null for a file.
            if (isBinary()) {
                bytes = Base64.getDecoder().decode(data);
                data = null;
            }
            size = JsonUtils.getLong(json, "size");
        } else {
            // Directories may still be null when "files" is present, and getDirectoryList then
            // throws.
            directories = JsonUtils.getJsonArrayOrNull(JsonUtils.getStringOrNull(json, "directories"));
        }
    }

    public boolean isBinary() {
        return ENCODING_BASE64.equalsIgnoreCase(encoding);
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return FileUtilities.getNameNoPath(getPath());
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getData() {
        return data;
    }

    public void setData(String content) {
        this.data = content;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public JSONArray getFiles() {
        return files;
    }

    public JSONArray getDirectories() {
        return directories;
    }

    public boolean isDirectory() {
        return files != null;
    }

    public boolean isFile() {
        return files == null;
    }

    public RemoteRepository getRepository() {
        return repository;
    }

    public void setRepository(RemoteRepository repository) {
        this.repository = repository;
    }

    /**
     * Only valid for directories, because files is null for a file and the loop would throw.
     * Entries that are not JSON objects are skipped.
     */
    public List<RemoteFile> getFileList() {
        List<RemoteFile> results = new ArrayList<RemoteFile>();

        for (Object obj : files) {
            if (obj instanceof JSONObject) {
                RemoteFile file = new RemoteFile(repository, (JSONObject) obj);
                results.add(file);
            }
        }

        return results;
    }

    public List<RemoteFile> getDirectoryList() {
        List<RemoteFile> results = new ArrayList<RemoteFile>();

        for (Object obj : directories) {
            if (obj instanceof String) {
                // Entries are joined to path with no separator, so this relies on path ending in a
                // separator, for example "src/" plus "main" gives "src/main".
                results.add(new RemoteFile(repository, path + obj));
            }
        }

        return results;
    }
}
