/*
 * Replaces ${NAME} placeholders in a string with values from an environment map that is fetched on
 * each call.
 */
package alririx.config.client;

import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves {@code ${NAME}} environment variables in configuration values.
 */
public class ValueResolver {

  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

  private final Supplier<Map<String, String>> envSupplier;

  public ValueResolver(Supplier<Map<String, String>> envSupplier) {
    this.envSupplier = envSupplier;
  }

  public String resolve(String value) {
    if (value == null) {
      return null;
    }
    Map<String, String> env = envSupplier.get();
    // Unknown names keep their placeholder text, taken from match.group(). quoteReplacement keeps
    // $ and \ in values from being read as group references.
    return VARIABLE.matcher(value)
        .replaceAll(match -> Matcher.quoteReplacement(env.getOrDefault(match.group(1), match.group())));
  }

}
