/*
 * Small replacement for outside code that cannot be had here: the command-line framework's
 * help entry for one action.
 */
package org.swift.common.cli.objects;

import org.apache.commons.lang.StringUtils;

/**
 * Help for one action: name, description, required and optional parameters, output formats.
 */
public class ActionHelp {

    protected String name;
    protected String description;
    protected String required;
    protected String optional;
    protected String outputFormats;

    public ActionHelp(String name, String description, String required, String optional) {
        this(name, description, required, optional, "");
    }

    public ActionHelp(String name, String description, String required, String optional, String outputFormats) {
        this.name = name;
        this.description = description;
        this.required = required;
        this.optional = optional;
        this.outputFormats = outputFormats;
    }

    /**
     * @return the help text, one line for the action and one for each parameter group
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(name).append(" - ").append(description).append('\n');
        if (StringUtils.isNotBlank(required)) {
            builder.append("\t Required parameters: ").append(required).append('\n');
        }
        if (StringUtils.isNotBlank(optional)) {
            builder.append("\t Optional parameters: ").append(optional).append('\n');
        }
        if (StringUtils.isNotBlank(outputFormats)) {
            builder.append("\t Output formats: ").append(outputFormats).append('\n');
        }
        return builder.toString();
    }
}
