/*
 * Accepts a URL only if it is https on one of two fixed hosts, has no user info and uses the
 * default port or 443; unparseable or null input returns false.
 */
package com.evtazo.android;

import java.net.URI;

public final class OriginPolicy {
  private OriginPolicy() {}

  public static boolean trusted(String value) {
    try {
      URI uri = new URI(value);
      boolean trustedHost = "voiceapp.example".equalsIgnoreCase(uri.getHost()) ||
        "www.voiceapp.example".equalsIgnoreCase(uri.getHost());
      return "https".equalsIgnoreCase(uri.getScheme()) && trustedHost &&
        uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    } catch (Exception error) { return false; }
  }
}
