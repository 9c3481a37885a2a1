/*
 * Holds no state or behaviour; an instance is passed along as a service dependency.
 */
package io.pelvilin.equation;

public class StoryService {
}
