package io.pelvilin.equation.internal;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The lock held around the protocol store while a message is encrypted.
 */
public class LockImpl extends ReentrantLock {
}
