/*
 * Declares a public interface that has no methods of its own.
 */
package com.obvania.bt;

public interface IOTACallback {
}
