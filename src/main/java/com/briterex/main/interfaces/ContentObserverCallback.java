/*
 * Declares an empty interface that gives implementers no methods to provide.
 */
package com.briterex.main.interfaces;

public interface ContentObserverCallback {
}
