/*
 * Holds a single string test: the string is not null and has at least one character.
 */
package org.ow2.petals.tools.webadmin.datacollector.util;

/**
 * String utilities.
 */
public final class StringHelper {

  private StringHelper() {
  }

  public static boolean isNotNullAndNotEmpty(String s) {
    return (s != null) && (s.length() > 0);
  }
}
