/*
 * Small replacement for outside code that cannot be had here: the command-line framework's
 * file helpers.
 */
package org.swift.common.cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Writing files and handling file names.
 */
public class FileUtilities {

    /**
     * Write bytes to a file as they are.
     * @param bytes content
     * @param file file to write
     * @param append true to append, null or false to replace the file
     * @param encoding not used: bytes are written unchanged
     * @throws CliClient.ClientException when the file cannot be written
     */
    public static void writeToFile(byte[] bytes, File file, Boolean append, String encoding) throws CliClient.ClientException {
        try (OutputStream out = new FileOutputStream(file, Boolean.TRUE.equals(append))) {
            out.write(bytes);
        } catch (IOException exception) {
            throw new CliClient.ClientException("Unable to write file " + file.getAbsolutePath() + ": " + exception.getMessage());
        }
    }

    /**
     * Write text to a file.
     * @param text content
     * @param file file to write
     * @param encoding character encoding, blank for UTF-8
     * @param append true to append
     * @throws CliClient.ClientException when the file cannot be written
     */
    public static void writeToFile(String text, File file, String encoding, boolean append) throws CliClient.ClientException {
        try {
            writeToFile(text.getBytes(StringUtils.isBlank(encoding) ? "UTF-8" : encoding), file, append, encoding);
        } catch (IOException exception) {
            throw new CliClient.ClientException("Invalid encoding " + encoding + ".");
        }
    }

    /**
     * @param path path with / separators
     * @return the last part of the path
     */
    public static String getNameNoPath(String path) {
        return FilenameUtils.getName(path);
    }
}
