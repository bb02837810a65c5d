/*
 * Static checks for notification data: id formats for devices, jobs and fingerprints, known
 * modules and the event types each may carry, whether a link is a relative path under a known
 * root, and expiry windows. digest and bindingDigest produce lowercase hex SHA-256. The only state
 * is constant sets.
 */
package com.evtazo.android;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class NotificationPolicy {
  public static final Set<String> MODULES = set(
    "chat", "people", "feed", "circles", "forum", "meydan", "events",
    "education", "work", "business", "market", "library");
  /**
   * Allowed first path segments for links; independent of the module names above.
   */
  private static final Set<String> ROOTS = set(
    "messages", "notifications", "communities", "event-invitations", "content",
    "forum", "topluluk", "canli", "live", "events", "education", "work",
    "business", "market", "library", "people");

  private NotificationPolicy() {}

  private static Set<String> set(String... values) {
    return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
  }

  public static boolean validDevice(String value) {
    // "PD-" plus exactly 32 lowercase hex digits; uppercase hex fails.
    return value != null && value.matches("PD-[a-f0-9]{32}");
  }

  public static boolean validJob(String value) {
    return value != null && value.matches("PJ-[a-f0-9]{32}");
  }

  public static boolean validFingerprint(String value) {
    // 64 lowercase hex digits, the length digest produces.
    return value != null && value.matches("[a-f0-9]{64}");
  }

  public static boolean validModule(String value) {
    // null maps to the empty string, which is not a module, so it returns false.
    return MODULES.contains(value == null ? "" : value);
  }

  /**
   * Each call builds a fresh set for the module; an unknown module, or a type listed only under
   * another module such as "writing.like" for chat, returns false.
   */
  public static boolean validType(String module, String type) {
    if ("chat".equals(module)) return set("message.received", "message.request",
      "message.request.accepted", "chat.permission.requested", "chat.permission.decided",
      "chat.group.invitation", "chat.group.invitation.response").contains(type);
    if ("people".equals(module)) return set("friend.requested", "friend.accepted",
      "follow.received").contains(type);
    if ("feed".equals(module)) return set("social.publication", "editorial.decision",
      "writing.mention", "writing.update", "writing.reply", "writing.follow_reply",
      "writing.like").contains(type);
    if ("circles".equals(module)) return set("community.review_request", "editorial.decision",
      "community.member", "community.join_request", "community.membership",
      "writing.mention", "writing.update", "writing.reply", "writing.follow_reply",
      "writing.like").contains(type);
    if ("forum".equals(module)) return set("forum.reply", "writing.mention", "writing.update",
      "writing.reply", "writing.follow_reply", "writing.like").contains(type);
    if ("meydan".equals(module)) return set("live.started.profile", "live.started.channel",
      "live.started.category", "live.started.reminder", "together.invitation", "live.watching",
      "meydan.entry.requested", "meydan.entry.decided", "meydan.stage.requested",
      "meydan.stage.decided", "meydan.team.changed", "writing.mention", "writing.update",
      "writing.reply", "writing.follow_reply", "writing.like", "live.started").contains(type);
    if ("events".equals(module)) return set("event.updated", "event.cancelled",
      "event.moderation", "event.invitation", "event.join_request", "event.membership",
      "event.invitation.response", "writing.mention", "writing.update", "writing.reply",
      "writing.follow_reply", "writing.like").contains(type);
    if ("education".equals(module)) return set("education.enrollment", "education.grade",
      "education.submission.reopened", "education.announcement", "writing.reply",
      "writing.follow_reply", "writing.like").contains(type);
    if ("work".equals(module)) return set("work.application", "work.application.status",
      "work.interview", "work.application.message", "writing.reply",
      "writing.follow_reply", "writing.like").contains(type);
    if ("business".equals(module)) return set("business.contact", "writing.mention", "writing.update",
      "writing.reply", "writing.follow_reply", "writing.like").contains(type);
    if ("market".equals(module)) return set("market.order", "market.order.status",
      "market.order.message", "market.order.expired", "market.return", "market.return.status",
      "market.inquiry", "market.inquiry.quote", "market.inquiry.status",
      "market.inquiry.message", "writing.mention", "writing.update", "writing.reply",
      "writing.follow_reply", "writing.like").contains(type);
    if ("library".equals(module)) return set("library.answer.verified", "writing.mention",
      "writing.update", "writing.reply", "writing.follow_reply", "writing.like").contains(type);
    return false;
  }

  public static boolean safePath(String value) {
    // Quick rejections: null, over 2048 characters, no leading slash, a leading "//" that would
    // name a host, or any backslash.
    if (value == null || value.length() > 2048 || !value.startsWith("/") || value.startsWith("//")
      || value.indexOf('\\') >= 0)
      return false;
    for (int index = 0; index < value.length(); index += 1) {
      // Control characters anywhere reject the value.
      if (Character.isISOControl(value.charAt(index))) return false;
    }
    try {
      URI uri = new URI(value);
      // Rejects a scheme, an authority or a fragment.
      if (uri.isAbsolute() || uri.getRawAuthority() != null || uri.getRawFragment() != null)
        return false;
      String path = uri.getRawPath();
      // Percent-encoding, double slashes or a path that normalize would change, such as "/a/./b",
      // all reject.
      if (path == null || path.contains("%") || path.contains("//") || !path.equals(uri.normalize().getRawPath()))
        return false;
      // The -1 limit keeps trailing empty segments: "/messages/" splits to "messages" and "".
      // "/messages/42" passes, "/admin" fails.
      String[] segments = path.substring(1).split("/", -1);
      if (segments.length == 0 || !ROOTS.contains(segments[0])) return false;
      for (String segment : segments) {
        if (segment.equals(".") || segment.equals("..")) return false;
      }
      String query = uri.getRawQuery();
      // A query is accepted unless it holds an encoded control character, DEL or backslash:
      // "?q=%0a" fails, "?q=%20" passes.
      return query == null || !query.matches("(?is).*(%0[0-9a-f]|%1[0-9a-f]|%7f|%5c).*");
    } catch (Exception error) {
      // Unparseable input returns false.
      return false;
    }
  }

  public static String digest(String value) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder output = new StringBuilder();
      // Two lowercase hex digits per byte, 64 characters in all.
      for (byte item : hash) output.append(String.format("%02x", item));
      return output.toString();
    } catch (Exception error) {
      // Every Java platform must provide SHA-256, so failures, such as a null value, are rethrown
      // unchecked.
      throw new IllegalStateException(error);
    }
  }

  public static String bindingDigest(String device, String secret) {
    // Hashes the device and secret joined by a colon.
    return digest(device + ":" + secret);
  }

  public static boolean validExpiry(long expiresAtMs, long nowMs) {
    // Must be strictly in the future and at most seven days ahead; exactly seven days passes, one
    // millisecond more fails.
    return expiresAtMs > nowMs && expiresAtMs - nowMs <= 7L * 24L * 60L * 60L * 1000L;
  }
}
