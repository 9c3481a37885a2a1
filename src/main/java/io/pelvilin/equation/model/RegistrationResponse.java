/*
 * Immutable outcome of a registration: whether it succeeded, plus a text message.
 */
package io.pelvilin.equation.model;

public record RegistrationResponse(boolean success, String message) {
}
