/*
 * A reentrant lock type with no added behaviour.
 */
package io.pelvilin.equation.internal;

import java.util.concurrent.locks.*;

public class LockImpl extends ReentrantLock {
}
