/*
 * Pairs an attachment file's path with its content type; getPath returns the same value as path().
 */
package io.pelvilin.equation.model;

import java.nio.file.*;

public record Attachment(Path path, String contentType) {

    public Path getPath() {
        return path;
    }
}
