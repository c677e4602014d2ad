/*
 * Holds the library's version string as a public constant.
 */
package com.telteria.video.call;

public class Version {
  public static final String CODE = "2.4.8";
}
