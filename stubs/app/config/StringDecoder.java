// Stand-in: the project's hidden strings stay hidden. This is no decoder; it hands back its
// first argument unchanged, so every hidden string is empty here.
package app.config;

public class StringDecoder {

  public static String decode(String value, String key) {
    return value;
  }
}
