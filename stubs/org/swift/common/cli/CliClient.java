/*
 * Small replacement for outside code that cannot be had here: the base of the command-line
 * framework that clients extend. It parses parameters with JSAP, prints help, runs one action
 * and reports errors, and runs batches of actions (run, runFromList, runFromCsv, runFromSql).
 * Only the members that this project calls, and what they need to work, are here.
 */
package org.swift.common.cli;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringUtils;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.common.cli.objects.TrackingCounts;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

/**
 * Base command-line client: parameters, help, one action per request, and the run family.
 */
public abstract class CliClient {

    /**
     * Process exit codes.
     */
    public enum ExitCode {
        SUCCESS(0), FAILURE(1), PARAMETER_PROBLEM(2), CLIENT_EXCEPTION(3), REMOTE_EXCEPTION(4);

        private final int value;

        ExitCode(int value) {
            this.value = value;
        }

        /**
         * @return the process exit status
         */
        public int value() {
            return value;
        }
    }

    /**
     * A request that cannot be done as given.
     */
    public static class ClientException extends Exception {
        public ClientException(String message) {
            super(message);
        }
    }

    /**
     * The action is not one this client offers.
     */
    public static class InvalidActionClientException extends ClientException {
        public InvalidActionClientException(String message) {
            super(message);
        }
    }

    /**
     * A remote request failed.
     */
    public static class RemoteRestException extends Exception {
        public RemoteRestException(String message) {
            super(message);
        }
    }

    /**
     * The remote resource does not exist (HTTP 404).
     */
    public static class RemoteResourceNotFoundException extends RemoteRestException {
        public RemoteResourceNotFoundException(String message) {
            super(message);
        }
    }

    protected JSAP jsap;
    protected JSAPResult jsapResult;
    protected CliClient parentClient;
    protected String server;
    protected String user = "";
    protected String password = "";
    protected boolean verbose;
    protected boolean debug;
    protected PrintStream out;
    protected Map<String, String> replaceMap = new HashMap<String, String>();

    /**
     * @return name of the client
     */
    public abstract String getClientName();

    /**
     * @return default server when neither a server parameter nor cli.server gives one
     */
    public abstract String getServer();

    /**
     * Run one action.
     * @param action action name, upper-cased
     * @return output for the user
     */
    public abstract String handleRequest(String action) throws ClientException, RemoteRestException;

    /**
     * Add the help of every action offered; null entries are skipped.
     * @param actionHelp list to add to
     */
    protected abstract void addActionHelp(List<ActionHelp> actionHelp);

    /**
     * @param action action name, upper-cased
     * @return help for the action or null
     */
    protected abstract ActionHelp getActionHelp(String action);

    /**
     * Run a request given as separate arguments.
     * @param args command line arguments
     * @return exit code
     */
    public ExitCode doWork(String[] args) {
        return doWork(newJsap().parse(args));
    }

    /**
     * Run a request given as one command line; double-quoted values are kept whole.
     * @param commandLine command line
     * @return exit code
     */
    public ExitCode doWork(String commandLine) {
        return doWork(newJsap().parse(commandLine));
    }

    private JSAP newJsap() {
        jsap = new JSAP();
        addParameters();
        return jsap;
    }

    private ExitCode doWork(JSAPResult result) {
        jsapResult = result;
        if (!result.success()) {
            for (Iterator<?> errors = result.getErrorMessageIterator(); errors.hasNext();) {
                System.err.println("Error: " + errors.next());
            }
            System.err.println("Use --help for more information.");
            return ExitCode.PARAMETER_PROBLEM;
        }
        if (result.getBoolean("help")) {
            getOut().println(getHelp());
            return ExitCode.SUCCESS;
        }
        if (result.userSpecified("user")) {
            user = getString("user");
        }
        if (result.userSpecified("password")) {
            password = getString("password");
        }
        verbose |= result.getBoolean("verbose");
        debug |= result.getBoolean("debug");
        if (jsap.getByID("server") != null && result.userSpecified("server")) {
            server = getString("server");
        } else if (server == null) {
            server = StringUtils.defaultIfBlank(System.getProperty("cli.server"), getServer());
        }
        try {
            String output = handleRequest(getString("action").toUpperCase(Locale.ENGLISH));
            if (StringUtils.isNotEmpty(output)) {
                getOut().println(output);
            }
            return ExitCode.SUCCESS;
        } catch (ClientException exception) {
            System.err.println("Client error: " + exception.getMessage());
            return ExitCode.CLIENT_EXCEPTION;
        } catch (RemoteRestException exception) {
            System.err.println("Remote error: " + exception.getMessage());
            return ExitCode.REMOTE_EXCEPTION;
        }
    }

    /**
     * @return usage, the help of the requested action or of every action, and the parameters
     */
    protected String getHelp() {
        StringBuilder builder = new StringBuilder("Usage: ").append(getClientName()).append(' ').append(jsap.getUsage());
        builder.append("\n\nActions:\n\n");
        List<ActionHelp> actionHelp = new ArrayList<ActionHelp>();
        if (jsapResult.userSpecified("action")) {
            actionHelp.add(getActionHelp(getString("action").toUpperCase(Locale.ENGLISH)));
        } else {
            addActionHelp(actionHelp);
        }
        for (ActionHelp help : actionHelp) {
            if (help != null) {
                builder.append(help).append('\n');
            }
        }
        return builder.append("Parameters:\n\n").append(jsap.getHelp()).toString();
    }

    /**
     * Register the parameters common to every client. Subclasses add their own after calling this.
     */
    protected void addParameters() {
        addOption('a', "action", "Requested operation to perform.");
        addOption('u', "user", "User name for remote access.");
        addOption('p', "password", "User password for remote access.");
        addParameterForServer();
        addOption('f', "file", "Path to file based content or result output.");
        addOption("encoding", "Character encoding (character set) for text based file content.");
        addSwitch("append", "Append to an existing file instead of replacing it.");
        addSwitch("quiet", "Limit some output messages.");
        addSwitch("continue", "Continue processing even after errors are encountered.");
        addSwitch("simulate", "Simulate running actions. Log the action that would be taken.");
        addIntegerOption("outputFormat", "Specify output format for an action.", 1);
        addOption("dateFormat", "Format string for date output, like yyyy-MM-dd.");
        addSwitch('v', "verbose", "Requests verbose output.");
        addSwitch("debug", "Requests detail debug output.");
        addSwitch("help", "Show this help.");
        addOption("options", "Comma separated list of options, each a name or name=value.");
        addOption("common", "Parameters appended to every action line of a run.");
        addOption("list", "Comma separated list of entries, each run as @entry@.");
        addOption("sql", "SQL select statement used to drive runFromSql.");
        addOption("url", "Database connection URL for runFromSql.");
        addOption("driver", "JDBC driver class for runFromSql.");
        addOption("dbUser", "Database user name for runFromSql.");
        addOption("dbPassword", "Database user password for runFromSql.");
    }

    /**
     * Add the server parameter; clients with a fixed server override this to add none.
     */
    protected void addParameterForServer() {
        addOption('s', "server", "Server URL.");
    }

    protected void addOption(String name, String help) {
        addOption(JSAP.NO_SHORTFLAG, name, help);
    }

    protected void addOption(char shortFlag, String name, String help) {
        register(new FlaggedOption(name, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, shortFlag, name, help));
    }

    protected void addIntegerOption(String name, String help, int defaultValue) {
        register(new FlaggedOption(name, JSAP.INTEGER_PARSER, Integer.toString(defaultValue), false, JSAP.NO_SHORTFLAG, name, help));
    }

    protected void addSwitch(String name, String help) {
        addSwitch(JSAP.NO_SHORTFLAG, name, help);
    }

    protected void addSwitch(char shortFlag, String name, String help) {
        register(new Switch(name, shortFlag, name, help));
    }

    private void register(Parameter parameter) {
        try {
            jsap.registerParameter(parameter);
        } catch (JSAPException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * @param name parameter
     * @return the value, empty when absent
     */
    public String getString(String name) {
        return CliUtils.cleanString(jsapResult.getString(name));
    }

    /**
     * @param name parameter
     * @return the value, null when blank
     */
    public String getStringOrNull(String name) {
        return StringUtils.defaultIfBlank(getString(name), null);
    }

    /**
     * @param name parameter
     * @return the value
     * @throws ClientException when the value is blank
     */
    public String getRequiredString(String name) throws ClientException {
        String value = getString(name);
        if (StringUtils.isBlank(value)) {
            throw new ClientException("Missing required parameter: " + name + ".");
        }
        return value;
    }

    public int getInteger(String name) {
        return jsapResult.getInt(name);
    }

    /**
     * @return the --regex pattern, null when blank
     * @throws ClientException for an invalid pattern
     */
    public Pattern getRegexPattern() throws ClientException {
        String regex = getString("regex");
        try {
            return regex.isEmpty() ? null : Pattern.compile(regex);
        } catch (PatternSyntaxException exception) {
            throw new ClientException("Invalid regex: " + exception.getMessage());
        }
    }

    public JSAPResult getJsapResult() {
        return jsapResult;
    }

    /**
     * @return the server this client works with: --server, else the one it was cloned with, else
     * cli.server, else getServer()
     */
    public String getServerUrl() {
        return server;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean getVerbose() {
        return verbose;
    }

    public boolean getDebug() {
        return debug;
    }

    /**
     * @param name option name
     * @return true when --options names it
     */
    public boolean hasOption(String name) {
        return getOptions().containsKey(name);
    }

    /**
     * @param name option name
     * @return the value of name=value in --options, null when absent or given without a value
     */
    public String getOptionValue(String name) {
        return getOptions().get(name);
    }

    private Map<String, String> getOptions() {
        Map<String, String> options = new HashMap<String, String>();
        for (String option : getString("options").split(",")) {
            String[] pair = option.split("=", 2);
            options.put(pair[0].trim(), pair.length > 1 ? pair[1].trim() : null);
        }
        return options;
    }

    /**
     * @throws ClientException when no password was given
     */
    public void verifyRequiredPassword() throws ClientException {
        if (StringUtils.isEmpty(password)) {
            throw new ClientException("This action requires a password. Use the password parameter.");
        }
    }

    public PrintStream getOut() {
        return out != null ? out : System.out;
    }

    public DateFormatHelper getDateFormatHelper() {
        return new DateFormatHelper(getString("dateFormat"));
    }

    /**
     * Finish an action with data.
     * @param message message for the user
     * @param data data (a StringBuilder or a String)
     * @return output for the user
     */
    public String standardFinishNew(String message, CharSequence data) throws ClientException {
        return standardFinishNew(message, true, data);
    }

    /**
     * Finish an action: with --file, data is written to the file (appended with --append, in
     * --encoding) and the message says where; otherwise the message and the data are returned.
     * @param message message for the user
     * @param hasData false when there is no data to show or write
     * @param data data (a StringBuilder or a String)
     * @return output for the user
     */
    public String standardFinishNew(String message, boolean hasData, CharSequence data) throws ClientException {
        String fileName = getString("file");
        if (!hasData) {
            return message;
        } else if (fileName.isEmpty()) {
            return message.isEmpty() ? data.toString() : message + "\n" + data;
        }
        File file = new File(fileName);
        FileUtilities.writeToFile(data.toString(), file, getString("encoding"), jsapResult.userSpecified("append"));
        return message + " written to file: " + file.getAbsolutePath();
    }

    /**
     * @return true when --append is given and the --file exists
     */
    public boolean isExistingFileWithAppend() {
        return jsapResult.userSpecified("append") && new File(getString("file")).isFile();
    }

    /**
     * @return client name and version
     */
    public String getClientInfo() {
        String version = getClass().getPackage().getImplementationVersion();
        return getClientName() + " client, version: " + (version == null ? "unknown (not run from a jar)" : version);
    }

    public ActionHelp actionHelpForGetClientInfo() {
        return new ActionHelp("getClientInfo", "Get information about this client.", "", "");
    }

    public ActionHelp actionHelpForValidateLicense() {
        return new ActionHelp("validateLicense", "Validate the client license.", "", "");
    }

    public ActionHelp actionHelpForRun() {
        return new ActionHelp("run", "Run actions from a file or standard input, one action a line; lines starting with # are comments.",
                "", "file, encoding, common, continue, quiet, simulate");
    }

    public ActionHelp actionHelpForRunFromSql() {
        return new ActionHelp("runFromSql", "Run the common action once for each row of the SQL query, each column label as @label@.",
                "sql, url", "driver, dbUser, dbPassword, common, continue, quiet, simulate");
    }

    public ActionHelp actionHelpForRunFromCsv() {
        return new ActionHelp("runFromCsv", "Run the common action once for each row of the CSV file, each header name as @name@.",
                "file", "encoding, common, continue, quiet, simulate");
    }

    public ActionHelp actionHelpForRunFromList() {
        return new ActionHelp("runFromList", "Run the common action once for each entry of the list, the entry as @entry@.",
                "list", "common, continue, quiet, simulate");
    }

    /**
     * Take the connection settings and replacement values of another client, which becomes the parent.
     * @param client client to copy from
     */
    public void cloneClient(CliClient client) {
        user = client.user;
        password = client.password;
        server = client.server;
        verbose = client.verbose;
        debug = client.debug;
        replaceMap = client.getReplaceMap();
        parentClient = client;
    }

    /**
     * @return a new client of the same class with this client's settings
     */
    public CliClient getNewClient() {
        try {
            CliClient client = getClass().newInstance();
            client.cloneClient(this);
            return client;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * @return replacement values, shared with clients cloned from this one
     */
    public Map<String, String> getReplaceMap() {
        return replaceMap;
    }

    /**
     * @param line action line
     * @return the line with each @key@ replaced by its value
     */
    public String findReplace(String line) {
        for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
            line = line.replace("@" + entry.getKey() + "@", CliUtils.cleanString(entry.getValue()));
        }
        return line;
    }

    /**
     * @param line action line
     * @return the line with --common appended
     */
    public String updateLineWithCommon(String line) {
        return (line + " " + getString("common")).trim();
    }

    /**
     * @param line trimmed line
     * @param quiet not used by this check
     * @param blankIsAction true when a blank line is an action (the common parameters alone)
     * @return false for comment lines (starting with #) and, unless blankIsAction, blank lines
     */
    public boolean isActionLine(String line, boolean quiet, boolean blankIsAction) {
        return !line.startsWith("#") && (blankIsAction || !line.isEmpty());
    }

    /**
     * Run one action line through a new client that inherits this client's settings.
     * @param line action line
     * @param quiet hold back the action's output
     * @param simulate only print the line
     * @return true on success
     */
    public boolean doSingleRunLine(String line, boolean quiet, boolean simulate) {
        if (simulate) {
            getOut().println("Simulate: " + line);
            return true;
        }
        CliClient client = getNewClient();
        if (quiet) {
            client.out = new PrintStream(NullOutputStream.INSTANCE);
        } else {
            getOut().println("Run: " + line);
            client.out = getOut();
        }
        return client.doWork(line) == ExitCode.SUCCESS;
    }

    /**
     * @param counters run counts
     * @param quiet not used: the completion message is always given
     * @return the completion message
     * @throws ClientException with the message when an action failed
     */
    public String getRunActionCompletionMessage(TrackingCounts counters, boolean quiet) throws ClientException {
        String message = counters.getGood() + " actions were successful.";
        if (!counters.noBad()) {
            throw new ClientException("Run completed with " + counters.getBad() + " errors. " + message);
        }
        return "Run completed successfully. " + message;
    }

    public String getFileParameter() {
        return getString("file");
    }

    /**
     * @param fileName file to read
     * @param encoding character encoding, blank for UTF-8
     * @return file content
     */
    public String getFileAsString(String fileName, String encoding) throws ClientException {
        try {
            return FileUtils.readFileToString(new File(fileName), getCharset(encoding));
        } catch (IOException exception) {
            throw new ClientException("Unable to read file " + fileName + ": " + exception.getMessage());
        }
    }

    private static Charset getCharset(String encoding) {
        return Charset.forName(StringUtils.isBlank(encoding) ? "UTF-8" : encoding);
    }

    /**
     * Start of a run: a client at the top of a run starts with no replacement values left from
     * an earlier run.
     */
    public void runFromSetUp() {
        if (parentClient == null) {
            replaceMap.clear();
        }
    }

    /**
     * Run each action line of --file, or of standard input when there is none.
     */
    public String run(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        String fileName = getFileParameter();
        String content;
        try {
            content = fileName.isEmpty() ? IOUtils.toString(System.in, getCharset(getString("encoding")))
                    : getFileAsString(fileName, getString("encoding"));
        } catch (IOException exception) {
            throw new ClientException("Unable to read standard input: " + exception.getMessage());
        }
        TrackingCounts counters = new TrackingCounts();
        for (String line : content.split("\n")) {
            if (!counters.noBad() && !continueOnError) {
                break;
            }
            runLine(line, false, quiet, simulate, counters);
        }
        return getRunActionCompletionMessage(counters, quiet);
    }

    /**
     * Run --common once for each comma separated entry of --list, the entry as @entry@.
     */
    public String runFromList(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (String entry : getRequiredString("list").split(",")) {
            if (StringUtils.isNotBlank(entry)) {
                rows.add(Collections.singletonMap("entry", entry.trim()));
            }
        }
        return runForEachRow(rows, continueOnError, quiet, simulate);
    }

    /**
     * Run --common once for each row of the CSV --file, each header name as a key.
     */
    public String runFromCsv(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        try (Reader reader = new StringReader(getFileAsString(getFileParameter(), getString("encoding")))) {
            for (CSVRecord record : CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build().parse(reader)) {
                rows.add(record.toMap());
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException exception) {
            throw new ClientException("Invalid CSV file " + getFileParameter() + ": " + exception.getMessage());
        }
        return runForEachRow(rows, continueOnError, quiet, simulate);
    }

    /**
     * @return database connection parameters: url, driver, user and password
     */
    public Map<String, String> getDatabaseParameters() throws ClientException {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("url", getRequiredString("url"));
        parameters.put("driver", getString("driver"));
        parameters.put("user", getString("dbUser"));
        parameters.put("password", getString("dbPassword"));
        return parameters;
    }

    /**
     * Run --common once for each row that the --sql query returns, each column label as a key.
     */
    public String runFromSql(Map<String, String> parameters, boolean continueOnError, boolean quiet, boolean simulate)
            throws ClientException {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        Properties properties = new Properties();
        for (String key : new String[] {"user", "password"}) {
            if (StringUtils.isNotEmpty(parameters.get(key))) {
                properties.setProperty(key, parameters.get(key));
            }
        }
        try {
            if (StringUtils.isNotBlank(parameters.get("driver"))) {
                Class.forName(parameters.get("driver"));
            }
            try (Connection connection = DriverManager.getConnection(parameters.get("url"), properties);
                    Statement statement = connection.createStatement();
                    ResultSet resultSet = statement.executeQuery(getRequiredString("sql"))) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, String> row = new LinkedHashMap<String, String>();
                    for (int column = 1; column <= metaData.getColumnCount(); column++) {
                        row.put(metaData.getColumnLabel(column), resultSet.getString(column));
                    }
                    rows.add(row);
                }
            }
        } catch (ClassNotFoundException | SQLException exception) {
            throw new ClientException("Database request failed: " + exception.getMessage());
        }
        return runForEachRow(rows, continueOnError, quiet, simulate);
    }

    private String runForEachRow(List<Map<String, String>> rows, boolean continueOnError, boolean quiet, boolean simulate)
            throws ClientException {
        TrackingCounts counters = new TrackingCounts();
        for (Map<String, String> row : rows) {
            if (!counters.noBad() && !continueOnError) {
                break;
            }
            replaceMap.putAll(row);
            runLine("", true, quiet, simulate, counters);
        }
        return getRunActionCompletionMessage(counters, quiet);
    }

    private void runLine(String line, boolean blankIsAction, boolean quiet, boolean simulate, TrackingCounts counters) {
        line = findReplace(line.trim());
        if (isActionLine(line, quiet, blankIsAction)) {
            if (doSingleRunLine(findReplace(updateLineWithCommon(line)), quiet, simulate)) {
                counters.addGood();
            } else {
                counters.addBad();
            }
        }
    }
}
