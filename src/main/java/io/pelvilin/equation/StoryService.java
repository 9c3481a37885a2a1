package io.pelvilin.equation;

/**
 * Stories are passed along to the content processor; nothing is done with them yet.
 */
public class StoryService {
}
