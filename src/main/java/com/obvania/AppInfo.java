/*
 * Exposes a fixed version string as a public, non-static field.
 */
package com.obvania;

public class AppInfo {
    public final String Version = "3.0.25";
}
