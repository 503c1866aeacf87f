/*
 * Trims a URL, then drops trailing slashes, so " a.test// " becomes "a.test"; null stays null.
 */
package app.tls;

public class UrlNormalizer {

  public static String normalize(String url) {
    if (url == null) {
      return null;
    }
    return url.trim().replaceAll("/+$", "");
  }
}
