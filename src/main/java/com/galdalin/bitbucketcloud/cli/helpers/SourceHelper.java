/*
 * Reads files and directory listings from a repository's source tree through the v1 REST API and
 * turns them into a CSV list, raw output, a local file or a published wiki page. Each public entry
 * point first resolves the repository by slug, then fetches a RemoteSource through the protected
 * getSource, which fills in a default revision and turns a not-found response into a client error.
 * The recursive getFileList walks subdirectories with one request per directory. publishSource
 * reuses that walk, fetches every listed path again, writes the rendered code blocks to a
 * temporary file and hands a storePage command line to a ConfluenceClient.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemoteFile;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.objects.RemoteSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.FileUtilities;
import org.swift.common.cli.helpers.DefaultRemoteHelper;
import org.swift.confluence.cli.ConfluenceClient;

/**
 * Repository source methods.
 * 
 * 
 */
public class SourceHelper extends Helper {

	/**
	 * Prefix for the temporary file created in publishSource; File.createTempFile needs a prefix
	 * of at least three characters, which this value meets.
	 */
	public static final String GENERATED_FILE_NAME_PREFIX = "source";

	/**
	 * Constructor.
	 * 
	 * @param bitbucketClient
	 */
	public SourceHelper( final BitbucketCloudClient bitbucketClient ) {
		super(bitbucketClient);
	}

	/**
	 * Get a simple list of directories and/or files.
	 * 
	 * @param repositorySlug
	 * @param directory
	 * @param revision (optional)
	 * @param descendents
	 * @param limit
	 * @param pattern optional pattern that must match the entire path
	 * @return
	 */
	public String getFileList( final String repositorySlug, final String directory, final String revision,
					final boolean descendents, final int limit, final Pattern pattern ) throws CliClient.ClientException,
					CliClient.RemoteRestException {
		final RemoteRepository remoteRepository =
						client.getRepositoryHelper().getRepositoryInternal(repositorySlug, true);
		final RemoteSource source = getSource(remoteRepository, directory, revision);
		// Listing is only allowed for a directory, so a file path fails here before any listing
		// requests are made.
		if ( !source.isDirectory() ) {
			throw new CliClient.ClientException(pathIsFileErrorMessage());
		}
		final List<RemoteFile> fileList = getFileList(remoteRepository, source, revision, descendents, limit, pattern);
		final StringBuilder builder = new StringBuilder();
		// The header row is left out when the client reports that it is appending to an existing
		// file, so appended rows are not split by extra headers.
		if ( !client.isExistingFileWithAppend() ) {
			builder.append(RemoteFile.getCsvHeader());
			builder.append('\n');
		}
		for ( final RemoteFile remoteFile : fileList ) {
			remoteFile.appendCsv(builder, client.getDateFormatHelper());
			builder.append('\n');
		}
		final String message = fileList.size() + " files in list";
		// The count in the message is the number of rows, and the boolean passed on is true only
		// when at least one entry was listed.
		return client.standardFinishNew(message, fileList.size() > 0, builder);
	}

	/**
	 * Recursive method to get list of files and/or directories.
	 * 
	 * @param repository
	 * @param source
	 * @param revision (optional)
	 * @param descendents
	 * @param limit
	 * @param pattern optional pattern that must match the entire path
	 * @return the list of files
	 */
	public List<RemoteFile> getFileList( final RemoteRepository repository, final RemoteSource source,
					final String revision, final boolean descendents, final int limit, final Pattern pattern )
					throws CliClient.ClientException, CliClient.RemoteRestException {
		// Entries are ordered as follows: the source's own path, then its files, then, for each
		// subdirectory, either its recursive results or just its name.
		final List<RemoteFile> files = new ArrayList<RemoteFile>();
		// The directory itself is listed first under the same filter; matches() requires the
		// pattern to cover the whole path, not just part of it.
		if ( pattern == null || pattern.matcher(source.getPath()).matches() ) {
			files.add(new RemoteFile(repository, source.getPath()));
		}
		for ( final RemoteFile remoteFile : source.getFileList() ) {
			if ( pattern == null || pattern.matcher(remoteFile.getPath()).matches() ) {
				files.add(remoteFile);
			}
		}
		// The limit is checked after each directory has been walked, and the list is cut to the
		// limit before it is returned.
		int newLimit = limit;
		for ( final RemoteFile directory : source.getDirectoryList() ) {
			// A request is made for every subdirectory, even when descendents is false, because
			// the fetch happens before the branch.
			final RemoteSource directorySource = getSource(repository, directory.getPath(), revision);
			if ( descendents ) {
				files.addAll(getFileList(repository, directorySource, revision, descendents, newLimit, pattern));
				// The budget passed to the next subdirectory shrinks as entries pile up. For
				// example, with limit 10, 2 entries already present and 5 returned by the first
				// subdirectory, files holds 7 and the next call gets 3.
				newLimit = limit - files.size();
				if ( newLimit <= 0 ) {
					break;
				}
			} else {
				// only add directories
				if ( pattern == null || pattern.matcher(directory.getPath()).matches() ) {
					// A trailing slash marks the name as a directory in the output, and an entry
					// built from a path has no revision, so isDirectory reports true for it.
					files.add(new RemoteFile(repository, directory.getPath() + "/"));
				}
				if ( files.size() >= limit ) {
					break;
				}
			}
		}
		// Entries added before the loop are never checked against the limit, so this final cut
		// enforces it; the cut list is a subList view backed by files.
		return files.size() > limit ? files.subList(0, limit) : files;
	}

	/**
	 * Get source data.
	 * 
	 * @param repositorySlug
	 * @param path
	 * @param revision
	 * @param outputFile
	 * @return
	 */
	public String getSource( final String repositorySlug, final String path, final String revision,
					final String outputFile ) throws CliClient.ClientException, CliClient.RemoteRestException {
		final RemoteRepository remoteRepository =
						client.getRepositoryHelper().getRepositoryInternal(repositorySlug, true);
		final RemoteSource source = getSource(remoteRepository, path, revision);
		// Content can only be read from a file path; directories are rejected.
		if ( source.isDirectory() ) {
			throw new CliClient.ClientException(pathIsDirectoryErrorMessage());
		}
		final String message = "Source for " + source.getPath() + " with " + source.getSize() + " bytes";
		// Binary content is never printed, so it requires an output file; text content is returned
		// through standardFinishNew along with the message.
		if ( source.isBinary() ) {
			if ( StringUtils.isBlank(outputFile) ) {
				throw new CliClient.ClientException("Binary data requires file parameter to be specified.");
			}
			final File file = new File(outputFile);
			FileUtilities.writeToFile(source.getBytes(), file, null, client.getString("encoding"));
			return message + " written to file: " + file.getAbsolutePath() + ".";
		}
		return client.standardFinishNew(message, source.getData());
	}

	/**
	 * Get a remote source for the given repo, path, revision.
	 * 
	 * @param remoteRepository
	 * @param path
	 * @param revision
	 * @return
	 * @throws ClientException
	 */
	protected RemoteSource getSource( final RemoteRepository remoteRepository, final String path, final String revision )
					throws CliClient.ClientException, CliClient.RemoteRestException {
		String newRevision = revision;
		// A blank revision defaults to HEAD for git and tip for Mercurial; for any other kind of
		// repository it is left as given.
		if ( StringUtils.isBlank(newRevision) ) {
			if ( remoteRepository.isGit() ) {
				newRevision = "HEAD";
			} else if ( remoteRepository.isMercurial() ) {
				newRevision = "tip";
			}
		}
		final String request =
						"/repositories/" + remoteRepository.getOwner() + "/" + remoteRepository.getSlug() + "/src/"
										+ newRevision + "/" + path;
		try {
			// The response body is not returned by this call; it is read from the v1 remote helper
			// right afterwards, so no other v1 request may come in between.
			restRequestV1(DefaultRemoteHelper.RequestType.GET, request, null, null);
		} catch ( final CliClient.RemoteResourceNotFoundException exception ) {
			// Only a not-found response is reworded with the quoted path; other remote failures
			// propagate as RemoteRestException.
			throw new CliClient.ClientException("Source not found with path " + CliUtils.quoteString(path) + ".");
		}
		final JSONObject responseJson = client.getV1RemoteHelper().getResponseJson();
		return new RemoteSource(remoteRepository, responseJson);
	}

	/**
	 * Publish source data to Confluence.
	 * 
	 * @param repositorySlug
	 * @param path
	 * @param revision
	 * @param spaceKey
	 * @param title
	 * @param toParent
	 * @param descendents
	 * @param limit
	 * @param pattern
	 */
	public String publishSource( final String repositorySlug, final String path, final String revision,
					final String spaceKey, final String title, final String toParent, final boolean descendents,
					final int limit, final Pattern pattern ) throws CliClient.ClientException,
					CliClient.RemoteRestException {
		final RemoteRepository remoteRepository =
						client.getRepositoryHelper().getRepositoryInternal(repositorySlug, true);
		final RemoteSource source = getSource(remoteRepository, path, revision);
		// Binary content is rejected before any command is built or further requests are made.
		if ( source.isBinary() ) {
			throw new CliClient.ClientException("Binary data cannot be published.");
		}
		// build confluence client command
		final StringBuilder builder = new StringBuilder();
		// The whole Confluence action is a single command-line string parsed by doWork, so
		// user-supplied values are double-quoted.
		builder.append("-a storePage");
		builder.append(" --space ").append(CliUtils.doubleQuoteString(spaceKey));
		builder.append(" --title ").append(CliUtils.doubleQuoteString(title));
		if ( StringUtils.isNotBlank(toParent) ) {
			builder.append(" --parent ").append(CliUtils.doubleQuoteString(toParent));
		}
		appendTargetParameters(builder);
		// Debug output is requested only when verbose output is also on.
		if ( client.getVerbose() ) {
			builder.append(" -v");
			if ( client.getDebug() ) {
				builder.append(" --debug");
			}
		}
		// get data sources
		String stepMessage = "";
		final List<RemoteSource> sources = new ArrayList<RemoteSource>();
		if ( source.isDirectory() ) {
			// Directory entries in the list are fetched too, but their isFile is false, so they
			// add nothing when the temporary file is written.
			final List<RemoteFile> fileList = getFileList(remoteRepository, source, revision, descendents, limit, pattern);
			for ( final RemoteFile remoteFile : fileList ) {
				final RemoteSource remoteSource = getSource(remoteRepository, remoteFile.getPath(), revision);
				sources.add(remoteSource);
			}
			// The section count includes every fetched source, directory entries included.
			stepMessage = " with " + sources.size() + " sections";
		} else {
			sources.add(source);
		}
		// write contents to temporary file
		File resourceFile;
		try {
			resourceFile = File.createTempFile(GENERATED_FILE_NAME_PREFIX, ".txt");
			resourceFile.deleteOnExit();
			// The first write replaces the content of the new temporary file and every later write
			// appends. The flag turns on after the first source even if that source wrote nothing.
			boolean isAppend = false;
			for ( final RemoteSource remoteSource : sources ) {
				if ( remoteSource.isFile() ) {
					FileUtilities.writeToFile(getWikiContent(remoteSource), resourceFile, "", isAppend);
				}
				isAppend = true;
			}
		} catch ( final IOException exception ) {
			throw new CliClient.ClientException("Unexpected error writing content to a temporary file. "
							+ exception.toString());
		}
		builder.append(" --file ").append(resourceFile.getPath());
		// push to confluence
		final ConfluenceClient confluenceClient = new ConfluenceClient();
		final String clientRequest = builder.toString();
		if ( client.getVerbose() ) {
			// obscure any password
			final String maskedClientRequest = clientRequest.replaceFirst("-p \".+?\"", "-p ***");
			client.getOut().println("\nConfluence action: " + maskedClientRequest);
		}
		final CliClient.ExitCode exitCode = confluenceClient.doWork(clientRequest);
		final String returnMessage;
		// Any exit code other than SUCCESS raises an exception, so a returned message always
		// reports success.
		if ( exitCode == CliClient.ExitCode.SUCCESS ) {
			returnMessage =
							CliUtils.quoteString(source.getPath()) + " published" + stepMessage + ".";
		} else {
			returnMessage =
							"Publish request failed. See messages above for more information.";
			throw new CliClient.ClientException(returnMessage);
		}
		return returnMessage;
	}

	/**
	 * Returns the page content based on source data. Code highlighting is added.
	 * 
	 * @param source
	 * @return
	 */
	protected String getWikiContent( final RemoteSource source ) {
		final StringBuilder builder = new StringBuilder();
		// With h1 set, the title becomes a heading line above the macro instead of the macro's
		// title parameter.
		final boolean isUsingPageTitle = client.hasOption("h1");
		String title = null;
		// The name option wins over path; with neither option set there is no title at all.
		if ( client.hasOption("name") ) {
			title = source.getName();
		} else if ( client.hasOption("path") ) {
			title = source.getPath();
		}
		if ( isUsingPageTitle && title != null ) {
			builder.append("h1. " + title + "\n");
		}
		// An explicit language option overrides the extension mapping; the extension is
		// lowercased, so Main.JAVA maps to java.
		String language = client.getOptionValue("language");
		if ( language == null ) {
			final String extension = FilenameUtils.getExtension(source.getPath()).toLowerCase();
			language = getDefaultLanguage(extension);
		}
		// For example, Main.java with the name and linenumbers options gives
		// {code:|language=java|title=Main.java|linenumbers=true} followed by the content and a
		// closing {code}.
		builder.append("{code:|language=").append(language);
		if ( !isUsingPageTitle && title != null ) {
			builder.append("|title=").append(title);
		}
		if ( client.hasOption("linenumbers") ) {
			builder.append("|linenumbers=true");
		}
		if ( client.hasOption("collapse") ) {
			builder.append("|collapse=true");
		}
		final String theme = client.getOptionValue("theme");
		if ( StringUtils.isNotBlank(theme) ) {
			builder.append("|theme=").append(theme);
		}
		builder.append("}\n");
		builder.append(source.getData());
		builder.append("\n{code}\n");
		return builder.toString();
	}

	/**
	 * Returns default language setting for Confluence code macro based on file extension.
	 * 
	 * @param extension
	 * @return
	 */
	protected String getDefaultLanguage( final String extension ) {
		String language = null;
		// A switch on a String throws NullPointerException for null. The caller passes
		// FilenameUtils.getExtension output, which is empty for a name without an extension and so
		// falls to text.
		switch (extension) {
		case "php":
		case "css":
		case "xml":
		case "ruby":
		case "sql":
		case "python":
		case "perl":
		case "bash":
		case "java":
		case "groovy":
		case "javascript":
		case "scala":
			language = extension;
			break;
		case "html":
			language = "xml";
			break;
		case "js":
			language = "javascript";
			break;
		case "sh":
			language = "bash";
			break;
		case "bat":
			language = "powershell";
			break;
		case "gy":
			language = "groovy";
			break;
		default:
			language = "text";
			break;
		}
		return language;
	}

	/**
	 * Adds Confluence connection parameters to be directed at the target server. Separate parameters to allow the
	 * target server to differ from the source.
	 * 
	 * @param builder
	 * @throws ClientException
	 */
	protected void appendTargetParameters( final StringBuilder builder ) throws CliClient.ClientException {
		// The Confluence target is always named separately, and the target user and password fall
		// back to the client's own credentials when they are blank.
		builder.append(" -s ").append(client.getRequiredString("targetServer"));
		String targetUser = client.getString("targetUser");
		if ( StringUtils.isBlank(targetUser) ) {
			targetUser = client.getUser();
		}
		String targetPassword = client.getString("targetPassword");
		if ( StringUtils.isBlank(targetPassword) ) {
			targetPassword = client.getPassword();
		}
		builder.append(" -u ").append(CliUtils.doubleQuoteString(targetUser));
		// The password goes into the command string in clear text; only the verbose echo in
		// publishSource masks it.
		builder.append(" -p ").append(CliUtils.doubleQuoteString(targetPassword));
	}

	protected String pathIsDirectoryErrorMessage() {
		return "Path represents a directory and not a file.";
	}

	protected String pathIsFileErrorMessage() {
		return "Path represents a file and not a directory.";
	}

}
