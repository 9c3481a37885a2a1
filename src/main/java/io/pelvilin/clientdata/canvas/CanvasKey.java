/*
 * Typed wrapper for a canvas row id.
 */
package io.pelvilin.clientdata.canvas;

public record CanvasKey(long id) {
}
