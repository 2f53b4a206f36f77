/*
 * Creates, reads, updates, deletes and lists projects on the remote service. Each operation builds
 * a JSON body, sends it through the client's remote helper and wraps the response in
 * RemoteProject. A lookup first tries the argument as a key with a direct GET, then scans every
 * page of projects for a numeric id or a case-insensitive name. Create, and the runner that works
 * through the project list, write the project key and id into the client's replace map so later
 * action lines can substitute them. Listing collects filtered projects across pages up to a limit
 * and sorts them by key.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemoteProject;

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
import org.swift.common.cli.objects.TrackingCounts;

public class ProjectHelper extends Helper {

	public ProjectHelper(BitbucketCloudClient client) {
		super(client);
	}

	public boolean hasProject(String projectKey) throws CliClient.ClientException, CliClient.RemoteRestException {
		// Looks the project up without throwing, so a missing project gives false; the argument
		// may be a key, a numeric id or a name, as getRemoteProject resolves it.
		return getRemoteProject(projectKey, false) != null;
	}

	public String createProject(String key, String name, String description, boolean isPublic) throws CliClient.ClientException, CliClient.RemoteRestException {
		JSONObject jsonObject = new JSONObject();
		// The key is sent upper-cased, but an empty name falls back to the key as typed: key "abc"
		// with name "" sends key "ABC" and name "abc".
		jsonObject.put("key", key.toUpperCase());
		jsonObject.put("name", ((name.equals("")) ? key : name));
		jsonObject.put("description", description);
		jsonObject.put("public", isPublic);	  
		client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON,
			client.getRemoteHelper().getStandardRequest(RemoteProject.getRequestBase()), "", jsonObject.toString());
		// The project is built from the POST response, so the reported key, id and URL are the
		// values the service returned.
		RemoteProject remoteProject = new RemoteProject(client.getRemoteHelper().getResponseJson());
		// Key and id are stored in the replace map so later action lines in the same run can refer
		// to the new project.
		client.getReplaceMap().put("project", remoteProject.getKey());
		client.getReplaceMap().put("projectId", Long.toString(remoteProject.getId()));

		return "Project " + remoteProject.getKey() + " created with name: '" + remoteProject.getName() +
			"', id: " + remoteProject.getId() + ", URL: " + remoteProject.getUrl();
	}

	public String updateProject(String projectKey, String name, String description, Boolean setAllowPublic) throws CliClient.ClientException, CliClient.RemoteRestException {
		// Reads the current project first, throwing if it is not found, so unchanged fields can be
		// sent again with their existing values.
		RemoteProject remoteProject = getRemoteProject(projectKey, true);
		
		// Only update fields that got updated.
		if(name != null) {
			remoteProject.setName(name);
		}
		if(description != null) {
			remoteProject.setDescription(description);
		}		
		
		JSONObject jsonObject = new JSONObject();
		// Key, name and description are always sent; a null argument keeps the current value
		// instead of clearing it.
		jsonObject.put("key", remoteProject.getKey());
		jsonObject.put("name", remoteProject.getName());
		jsonObject.put("description", remoteProject.getDescription());
		
		// Only update allow public if specified.
		if(setAllowPublic != null) {
			// Left out when null, so the remote visibility setting is not sent.
			jsonObject.put("public", setAllowPublic);
		}
		client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.PUT, DefaultRemoteHelper.RequestContentType.JSON,
			client.getRemoteHelper().getStandardRequest(remoteProject.getRequest()), "", jsonObject.toString());
		client.getRemoteHelper().getResponseJson();
		return "Project: " + remoteProject.getKey() + " updated with name: '" + remoteProject.getName() + "'.";
	}
	
	public String deleteProject(String projectKey) throws CliClient.ClientException, CliClient.RemoteRestException {
		// Resolving first lets the caller pass an id or a name and deletes through the resolved
		// project's own request path; an unknown project throws before any DELETE is sent.
		RemoteProject remoteProject = getRemoteProject(projectKey, true);
		client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.DELETE, DefaultRemoteHelper.RequestContentType.JSON,
			client.getRemoteHelper().getStandardRequest(remoteProject.getRequest()), "", null);
		return "Project " + remoteProject.getKey() + " deleted.";
	}


	public String getProject(String projectKey, String outputFormat) throws CliClient.ClientException, CliClient.RemoteRestException {
		RemoteProject remoteProject = getRemoteProject(projectKey, true);
		String title = "Data for project: " + remoteProject.getKey();
		return client.standardFinishNew(title, remoteProject.getFormattedOutput());
	}

	public RemoteProject getRemoteProject(String projectKey, boolean throwException) throws CliClient.RemoteRestException, CliClient.ClientException {
		// If project key has a space, we know it isn't a project key.
		RemoteProject remoteProject = null;
		// An argument containing a space skips the direct GET and goes straight to the id or name
		// lookup.
		if(!projectKey.contains(" ")) {
			try {
				// Error printing is off during the probe so an expected not-found stays quiet; the
				// finally block turns it back on even when an exception escapes.
				client.getRemoteHelper().setShouldPrintErrorMessages(false);
				client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON,
					client.getRemoteHelper().getStandardRequest(RemoteProject.getRequest(projectKey)), "", null);
				remoteProject = new RemoteProject(client.getRemoteHelper().getResponseJson());
			} catch (CliClient.RemoteResourceNotFoundException e) {
	        	// Swallow error.
			} catch(CliClient.RemoteRestException exception) {
				// Other REST failures go to printErrorMessages with throwException; if that
				// returns, remoteProject stays null and the fallback lookup below runs.
				client.getRemoteHelper().printErrorMessages(throwException);
			} finally {
				client.getRemoteHelper().setShouldPrintErrorMessages(true);
			}
		}

		if(remoteProject == null) {
			// Fallback used when the GET found nothing: every project page is scanned by id or
			// name.
			remoteProject = getRemoteProjectLookup(projectKey, throwException);
		}
		if(throwException && remoteProject == null) {
			throw new CliClient.RemoteRestException("Project: " + projectKey.toUpperCase() + " not found.");
		}
		return remoteProject;
	}


	public RemoteProject getRemoteProjectLookup(String projectKey, boolean throwException) throws CliClient.RemoteRestException, CliClient.ClientException {
		// An all-digit argument is matched only against the id, never the name: "42" finds the
		// project with id 42, not one named "42".
		boolean isId = CliUtils.isNumeric(projectKey);
		RemoteProject remoteProject = null;
		PagedRequestHelper pagedRequest = new PagedRequestHelper(client, RemoteProject.getRequestBase(), null);
		// Paging stops at the first match; the break leaves only the loop over the current page,
		// and the remoteProject check ends the outer loop.
		while(pagedRequest.hasNext() && remoteProject == null) {
			JSONObject jsonResponse = pagedRequest.getNext();
			List<JSONObject> projectList = (JSONArray)jsonResponse.get("values");
			for(JSONObject json : projectList) {
				// Names compare case-insensitively, so "my project" matches "My Project"; when
				// names repeat, the first one in page order wins.
				if((isId && JsonUtils.getString(json, "id").equals(projectKey)) ||
					(!isId && JsonUtils.getString(json, "name").equalsIgnoreCase(projectKey)))
				{
					remoteProject = new RemoteProject(json);
					break;
				}
			}
		}

		if(throwException && remoteProject == null) {
			throw new CliClient.RemoteRestException("Project: " + projectKey + " not found.");
		}
		return remoteProject;
	}

	public String getProjectList(String permission, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
		List<RemoteProject> projectList = getProjectListInternal(permission, limit, pattern);
		StringBuilder sb = new StringBuilder();
		
		// The CSV header is left out when appending to an existing file, so the header does not
		// appear again in the middle of the file.
		if(!client.isExistingFileWithAppend()) {
			sb.append(RemoteProject.getCsvHeader()).append('\n');
		}
		for(RemoteProject remoteProject : projectList) {
			remoteProject.appendCsv(sb);
		}
		String message = projectList.size() + " projects in list";
		return client.standardFinishNew(message, projectList.size() > 0, sb);
	}

	public List<RemoteProject> getProjectListInternal(String permission, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
		List<RemoteProject> projectList = new ArrayList<RemoteProject>();

		Map<String, String> parameters = new HashMap<String, String>();
		if(StringUtils.isNotBlank(permission)) {
			// Permission is sent as a query parameter only when it is not blank.
			parameters.put("permission", permission);
		}
		PagedRequestHelper pagedRequest = new PagedRequestHelper(this, RemoteProject.getRequestBase(), parameters);

		int count = 0;
		RemoteProject remoteProject;
		while(pagedRequest.hasNext()) {
			JSONObject jsonResponse = pagedRequest.getNext();
			List<JSONObject> jsonProjectList = (List)jsonResponse.get("values");
			for(JSONObject jsonProject : jsonProjectList) {
				remoteProject = new RemoteProject(jsonProject);
				
				// The pattern must match the whole key or the whole name, because matches() is
				// used: pattern "AB" keeps key "AB" but not "ABC".
				if((pattern == null || pattern.matcher(remoteProject.getKey()).matches() || pattern.matcher(remoteProject.getName()).matches())) {
					projectList.add(remoteProject);
					count++;
					// The limit counts only projects that passed the filter.
					if(count >= limit) {
						break;
					}
				}
			}
			// Once the limit is reached, no further pages are requested.
			if(count >= limit) {
				break;	
			}
		}

		// Sort by key.
		Collections.sort(projectList, new Comparator<RemoteProject>() {
			public int compare(RemoteProject rp1, RemoteProject rp2)
			{
				// Sorting runs after the limit, so the limit keeps the first matches in page order
				// and only those are then ordered by key in case-sensitive String order.
				return rp1.getKey().compareTo(rp2.getKey());
			}
		});

		return projectList;
	}


	public String runFromProjectList(String permission, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
		TrackingCounts counters = new TrackingCounts();
		
		String fileName = client.getFileParameter();
		String file = "";
		// A file parameter supplies the action lines to run for each project; without one the text
		// stays empty.
		boolean fromCommandLine = (!fileName.equals(""));
		if(fromCommandLine) {
			file = client.getFileAsString(fileName, client.getString("encoding"));
		}

		String[] lines = file.split("\n");
		boolean quiet = client.getJsapResult().userSpecified("quiet");
		boolean simulate = client.getJsapResult().userSpecified("simulate");
		boolean ignoreErrors = client.getJsapResult().userSpecified("continue");

		String line;
		List<RemoteProject> projectList = getProjectListInternal(permission, limit, pattern);
		for(RemoteProject remoteProject : projectList) {
			// Errors are checked once per project: after a failure the rest of the current
			// project's lines still run, but later projects are skipped unless continue was given.
			if(counters.noBad() || ignoreErrors) {
				// Each project's key and id go into the replace map before its lines run, so
				// placeholders resolve to the current project.
				client.getReplaceMap().put("project", remoteProject.getKey());
				client.getReplaceMap().put("projectId", Long.toString(remoteProject.getId()));
				for(String fileLine : lines) {
					line = fileLine.trim();
					// Replacement runs here, before the action check, and again after
					// updateLineWithCommon, so values added by that update are substituted too.
					line = client.findReplace(line);
					if(client.isActionLine(line, quiet, !fromCommandLine)) {
						line = client.updateLineWithCommon(line);
						if(client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
							counters.addGood();
						} else {
							counters.addBad();
						}
					}
				}
			}
		}
		return client.getRunActionCompletionMessage(counters, quiet);
	}
}
