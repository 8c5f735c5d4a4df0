package com.company;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.jmeter.services.FileServer;

/**
 * Reads externalised request bodies while a test runs. The imported plan calls
 * {@link #getBody(String)} from a {@code __groovy} function in place of a large inline body.
 */
public final class ExternalBodyHelper {

    private ExternalBodyHelper() { /* utility */ }

    /**
     * Returns the body stored at {@code path} (UTF-8). A relative path such as
     * {@code request-bodies/body-0123.dat} is resolved against the test plan's folder
     * (JMeter's FileServer base directory); an absolute path is used as is.
     */
    public static String getBody(String path) {
        try {
            return Files.readString(FileServer.getFileServer().getResolvedFile(path).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read externalised body " + path, e);
        }
    }
}
