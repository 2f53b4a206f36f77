/*
 * Finds and lists repositories on the remote service, reading paged JSON into RemoteRepository
 * objects and filtering them by owner, project and a whole-name pattern. getRepositoryListInternal
 * is the common entry point: it resolves the @self owner and the @all or named project before
 * paging. A single lookup reuses that listing with a literal pattern and a limit of 1. List output
 * is rendered as CSV. A separate V1 path reads one response without paging.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemoteProject;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;

public class RepositoryHelper extends Helper {

	public RepositoryHelper(BitbucketCloudClient client) {
		super(client);
	}

	public String getRepository(String repositoryName) throws CliClient.ClientException, CliClient.RemoteRestException {
		RemoteRepository remoteRepository = getRepositoryInternal(repositoryName, true);
		return client.standardFinishNew("Repository information", remoteRepository.getFormattedOutput());
	}


	public RemoteRepository getRepositoryInternal(String repositoryName, boolean throwException) throws CliClient.ClientException, CliClient.RemoteRestException {
		// Sends a fixed query along with a literal pattern and limit 1, so only a repository whose
		// whole name equals the argument is kept; "." and other regex characters count as plain
		// text, and paging stops at the first hit.
		String query = "is_private = true";
		List<RemoteRepository> repositories = getRepositoryListInternal(null, null, query, 1, Pattern.compile(repositoryName, Pattern.LITERAL));
		// findRepository then searches a list of at most one element; a miss throws only when
		// throwException is set.
		RemoteRepository remoteRepository = RemoteRepository.findRepository(repositoryName, repositories);
		if(remoteRepository == null && throwException) {
			throw new CliClient.ClientException("Repository not found with name " + CliUtils.quoteString(repositoryName) + ".");	
		}
		return remoteRepository;
	}

	public String getRepositoryList(String projectKey, String owner, String query, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
		List<RemoteRepository> repositoryList = getRepositoryListInternal(projectKey, owner, query, limit, pattern);
		StringBuilder sb = new StringBuilder();
		// The header is left out when appending to an existing file, and each row gets its own
		// newline here.
		if(!client.isExistingFileWithAppend()) {
			sb.append(RemoteRepository.getCsvHeader()).append('\n');
		}
		for(RemoteRepository repository : repositoryList) {
			repository.appendCsv(sb);
			sb.append('\n');
		}
		String message = repositoryList.size() + " repositories in list";
		return client.standardFinishNew(message, repositoryList.size() > 0, sb);
	}

	/**
	 * With no limit, owner or pattern, the listing is capped at 100 repositories. A non-blank
	 * owner is added to the request path. A given project keeps only that project's repositories.
	 */
	public List<RemoteRepository> getRepositoryList(RemoteProject remoteProject, String owner, String query, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
		boolean filterByOwner = StringUtils.isNotBlank(owner);
		if(limit == Integer.MAX_VALUE && !filterByOwner && pattern == null) {
			limit = 100;
		}
		String request = "/repositories" + (StringUtils.isBlank(owner) ? "" : ("/" + owner));
		List<RemoteRepository> repositoryList = new ArrayList<RemoteRepository>();
		RemoteRepository remoteRepository;
		Map<String, String> parameters = null;
		if(StringUtils.isNotBlank(query)) {
			parameters = new HashMap<>();
			// The query and a member role are sent together; with no query, no parameters are sent
			// at all.
			parameters.put("q", query);
			if (!parameters.containsKey("role")) {
				parameters.put("role", "member");
			}
		}
		PagedRequestHelper pagedRequest = new PagedRequestHelper(this, request, parameters);
		while(pagedRequest.hasNext()) {
			JSONObject json = pagedRequest.getNext();
			// The values field is read as text and parsed back into an array; a page whose values
			// cannot be parsed is skipped, and entries that are not objects are ignored.
			JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(json, "values"));
			if (jsonArray != null) {
				for (Object object : jsonArray) {
					if (!(object instanceof JSONObject)) continue;
					remoteRepository = new RemoteRepository((JSONObject) object);
					// Owner and project key are compared case-sensitively, and the pattern must
					// match the whole name.
					if (((!filterByOwner || owner.equals(remoteRepository.getOwner())) &&
							(remoteProject == null || remoteProject.getKey().equals(remoteRepository.getProject())) &&
							(pattern == null || pattern.matcher(remoteRepository.getName()).matches()))) {
						repositoryList.add(remoteRepository);
					}
					// The size check runs after every entry, kept or not, and the check below
					// stops paging without further requests once the limit is met.
					if (repositoryList.size() >= limit) {
						break;
					}
				}
				if (repositoryList.size() >= limit) {
					return repositoryList;
				}
			}
		
			// The list is sorted again after each page, by name in case-sensitive String order.
			Collections.sort(repositoryList, new Comparator<RemoteRepository>() {
				public int compare(RemoteRepository repo1, RemoteRepository repo2)
				{
					return repo1.getName().compareTo(repo2.getName());
				}
			});
		}
		return repositoryList;
	}
	
	public List<RemoteRepository> getRepositoryListV1(RemoteProject remoteProject, String owner, String query, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
		// Makes one request with no paging; here owner is compared whenever it is not null, even
		// if blank.
		String request = "/user/repositories";
		List<RemoteRepository> repositoryList = new ArrayList<RemoteRepository>();
		RemoteRepository remoteRepository;
		int count = 0;

		restRequestV1(DefaultRemoteHelper.RequestType.GET, request, null, null);
		// If no array comes back, the empty list is returned.
		JSONArray jsonArray = client.getV1RemoteHelper().getResponseJsonArrayOrNull();

		if(jsonArray != null) {
			for(Object object : jsonArray) {
				if(!(object instanceof JSONObject)) continue;
				remoteRepository = new RemoteRepository((JSONObject) object);
				if((owner == null || owner.equals(remoteRepository.getOwner())) &&
					(pattern == null || pattern.matcher(remoteRepository.getName()).matches())) {
						repositoryList.add(remoteRepository);
						count++;
					}
				if(count >= limit) {
					break;
				}
			}
			Collections.sort(repositoryList, new Comparator<RemoteRepository>() {
				public int compare(RemoteRepository repo1, RemoteRepository repo2)
				{
					return repo1.getName().compareTo(repo2.getName());
				}
			});
		}
		return repositoryList;
	}
	
	
	// Retrieves results across pages until the limit is met.
	protected List<RemoteRepository> getRepositoryListInternal(String projectKey, String owner, String query, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
		RemoteProject remoteProject = null;
		List<RemoteRepository> repositoryList;
		// @self in any letter case becomes the configured user name; a user name containing "@" is
		// rejected with an error.
		if("@self".equalsIgnoreCase(owner)) {
			if(client.getUser().contains("@")) {
				throw new CliClient.ClientException("@self is not available when using an email address for user.");
			}
			owner = client.getUser();
		}
		
		// @all, matched case-sensitively, walks every project without a permission filter and asks
		// each one only for the repositories still needed: with limit 10, 4 from the first project
		// leaves 6 for the next, and reaching 0 stops the walk.
		if("@all".equals(projectKey)) {
			repositoryList = new ArrayList<RemoteRepository>();
			List<RemoteProject> projectList = client.getProjectHelper().getProjectListInternal(null, Integer.MAX_VALUE, null);
			int lim = limit;
			for(RemoteProject project : projectList) {
				repositoryList.addAll(getRepositoryList(project, owner, query, lim, pattern));
				lim = limit - repositoryList.size();
				if(lim <= 0) {
					break;
				}
			}
		} else {
			if(StringUtils.isNotBlank(projectKey)) {
				// A named project must exist, or this throws before any repository request is
				// made; its key then filters the repositories.
				remoteProject = client.getProjectHelper().getRemoteProject(projectKey, true);
			}
			repositoryList = getRepositoryList(remoteProject, owner, query, limit, pattern);
		}
		return repositoryList;	
	}

}
