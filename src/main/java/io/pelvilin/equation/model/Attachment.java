package io.pelvilin.equation.model;

import java.nio.file.Path;

public record Attachment(Path path, String contentType) {

    public Path getPath() {
        return path;
    }
}
