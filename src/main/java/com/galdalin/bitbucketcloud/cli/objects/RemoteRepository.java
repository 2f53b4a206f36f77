/*
 * Models a repository built from a JSON response, flattening the nested owner and project into
 * plain strings and turning the private and no-forks flags into public and forkable booleans. The
 * object can be rendered as labelled lines or as a CSV row, found in a list by name or slug, and
 * turned into request paths made from a project key and a slug. The CSV header and appendCsv must
 * keep the same column order.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

public class RemoteRepository extends RemoteEntity {

    protected String slug;
    protected String owner;
    protected String project;  //project key
    protected String scm;
    protected String state;
    protected boolean isPublic;
    protected boolean isForkable;
    protected String website;

    /**
     * Passes null as the first superclass argument, and leaves slug, owner, project and the other
     * fields unset until their setters are called.
     */
    public RemoteRepository(String name, String description) {
        super(null, name, description);
    }

    public RemoteRepository(JSONObject json) {
        super(json);
        setSlug(JsonUtils.getString(json, "slug"));
        String ownerString = JsonUtils.getString(json, "owner");
        JSONObject ownerJson = JsonUtils.getJsonOrNull(ownerString);
        // Owner may be a JSON object or a plain string
        setOwner(ownerJson != null ? JsonUtils.getString(ownerJson, "username") : ownerString);
        // The project entry is read as a string, parsed as JSON, and its key is taken. A missing
        // key becomes an empty string rather than null.
        String project = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(json, "project")), "key");
        setProject(project == null ? "" : project);
        setScm(JsonUtils.getString(json, "scm"));
        setState(JsonUtils.getString(json, "state"));
        // The JSON holds negative flags, which are inverted here, so is_private true gives
        // isPublic false and no_forks true gives isForkable false.
        setPublic(!JsonUtils.getBoolean(json, "is_private"));
        setForkable(!JsonUtils.getBoolean(json, "no_forks"));

        setWebsite(JsonUtils.getString(json, "website"));
    }

    @Override
    public void appendFormattedOutput(StringBuilder sb) throws CliClient.ClientException {
        // Project, state and website are left out of this view. The website appears only in the
        // CSV row.
        PrettyUtils.appendLine(sb, "Slug", slug);
        PrettyUtils.appendLine(sb, "Name", name);
        PrettyUtils.appendLine(sb, "Description", description);
        PrettyUtils.appendLine(sb, "Owner", owner);
        PrettyUtils.appendLine(sb, "SCM type", scm);
        PrettyUtils.appendLine(sb, "Public", CliUtils.getYesNo(isPublic));
        PrettyUtils.appendLine(sb, "Forkable", CliUtils.getYesNo(isForkable));
    }

    public String getFormattedOutput() throws CliClient.ClientException {
        StringBuilder sb = new StringBuilder();
        appendFormattedOutput(sb);
        return sb.toString();
    }

    /**
     * Column order must match appendCsv, which writes the website after Forkable.
     */
    public static String getCsvHeader() {
        return "\"Slug\",\"Name\",\"Description\",\"Owner\",\"SCM\",\"Public\",\"Forkable\",\"Website\"";
    }

    /**
     * Fields are written in the same order as getCsvHeader, so a header line followed by these
     * rows lines up column by column.
     */
    @Override
    public void appendCsv(StringBuilder sb) {
        CliUtils.appendDoubleQuoteStringWithComma(sb, slug);
        CliUtils.appendDoubleQuoteStringWithComma(sb, name);
        CliUtils.appendDoubleQuoteStringWithComma(sb, description);
        CliUtils.appendDoubleQuoteStringWithComma(sb, owner);
        CliUtils.appendDoubleQuoteStringWithComma(sb, scm);
        CliUtils.appendDoubleQuoteStringWithComma(sb, CliUtils.getYesNo(isPublic));
        CliUtils.appendDoubleQuoteStringWithComma(sb, CliUtils.getYesNo(isForkable));
        // The last column is written without a trailing comma, so the row ends cleanly after
        // Website.
        CliUtils.appendDoubleQuoteString(sb, website);
    }

    /**
     * Returns null when the list is null or the key is blank. A case-insensitive name match
     * anywhere in the list wins over any slug match. For example, searching "api" over [name
     * "Core" with slug "api", name "API"] returns the second entry.
     */
    public static RemoteRepository findRepository(String nameOrSlug, List<? extends RemoteRepository> remoteRepositories) {
        if (remoteRepositories != null && StringUtils.isNotBlank(nameOrSlug)) {
            for (RemoteRepository remoteRepository : remoteRepositories) {
                if (nameOrSlug.equalsIgnoreCase(remoteRepository.getName())) {
                    return remoteRepository;
                }
            }
            // This second pass runs only when no name matched at all.
            for (RemoteRepository remoteRepository : remoteRepositories) {
                if (nameOrSlug.equalsIgnoreCase(remoteRepository.getSlug())) {
                    return remoteRepository;
                }
            }
        }
        return null;
    }

    public boolean isGit() {
        // Calling equalsIgnoreCase on the constant means a null scm returns false instead of
        // throwing; isMercurial works the same way.
        return "git".equalsIgnoreCase(getScm());
    }

    public boolean isMercurial() {
        return "hg".equalsIgnoreCase(getScm());
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getScm() {
        return scm;
    }

    public void setScm(String scm) {
        this.scm = scm;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public boolean isForkable() {
        return isForkable;
    }

    public void setForkable(boolean forkable) {
        isForkable = forkable;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void debug() throws CliClient.ClientException {
        // Writes the labelled view straight to standard output.
        System.out.println(getFormattedOutput());
    }

    public String getRequest() {
        // Builds the path from this object's own project key and slug.
        return getRequestBase(project) + '/' + slug;
    }

    public static String getRequestBase(RemoteProject remoteProject) {
        return getRequestBase(remoteProject.getKey());
    }
    public static String getRequestBase(String project) {
        // Appends "/repos" to the project request path, so project "PRJ" gives
        // RemoteProject.getRequest("PRJ") + "/repos".
        return RemoteProject.getRequest(project) + "/repos";
    }

    public static String getRequest(String project, String slug) {
        // Unlike the instance getRequest, this overload passes the slug through CliUtils.encode
        // before appending it.
        return getRequestBase(project) + '/' + CliUtils.encode(slug);
    }

}
