/*
 * Writes a device's launch configuration to disk and reports whether one is already stored.
 * saveRemoteConfig first passes the library path, classpath and local XML path through
 * ValueResolver. It then writes up to three files into a per-device directory under the base
 * directory: a populator XML (unless a local path is given), a classpath file and a file of
 * space-joined -D system properties. hasPersistedConfig is true only when both the classpath and
 * properties files exist. Both methods go through getDeviceDir, which checks the name and creates
 * the directory.
 */
package alririx.config.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationPersisterImpl implements ConfigurationPersister {

  private static final Logger LOG = LoggerFactory.getLogger(ConfigurationPersisterImpl.class);

  private final File baseDir;
  private final ValueResolver resolver;

  /**
   * Static and non-final so the environment map can be replaced; both constructors read it, so any
   * replacement must be set before construction.
   */
  static Supplier<Map<String, String>> envSupplier = System::getenv;

  public ConfigurationPersisterImpl() {
    // An unset CONFIG_DIR yields null, which the other constructor replaces with the system temp
    // directory.
    this(Optional.ofNullable(envSupplier.get().get("CONFIG_DIR"))
        .map(File::new)
        .orElse(null));
  }

  public ConfigurationPersisterImpl(File baseDir) {
    this.baseDir = Objects.requireNonNullElseGet(baseDir, () -> new File(System.getProperty("java.io.tmpdir")));
    this.resolver = new ValueResolver(envSupplier);
  }

  private File getDeviceDir(String device) {
    File deviceDir = new File(baseDir, "alririx-" + device);
    Path basePath = baseDir.toPath().toAbsolutePath().normalize();
    Path devicePath = deviceDir.toPath().toAbsolutePath().normalize();
    // Rejects names that normalize outside or onto baseDir: device "/.." gives base/alririx-/..,
    // which is base itself, and "/../.." reaches base's parent.
    if (!devicePath.startsWith(basePath) || devicePath.equals(basePath)) {
      throw new IllegalArgumentException("Invalid device name: " + device);
    }
    // mkdirs returns false when the directory already exists, so the log appears only on creation;
    // a failed creation surfaces later when a file is written.
    if (deviceDir.mkdirs()) {
      LOG.info("Created directory {}", deviceDir);
    }
    return deviceDir;
  }

  private String convertPath(String path) {
    if (System.getProperty("os.name").startsWith("Windows")) {
      return path.replace("/", "\\");
    }
    return path;
  }

  private AlriRixConfig resolveConfig(AlriRixConfig config) {
    // Device, XML content and system properties pass through unchanged.
    return new AlriRixConfig(config.device(),
        config.xmlFile(),
        resolver.resolve(config.libraryPath()),
        resolver.resolve(config.classPath()),
        config.systemProperties(),
        resolver.resolve(config.localXmlFilePath())
    );
  }

  /**
   * Write the classpath and JVM system properties that can be used to create our custom Java process.
   *
   * @param originalConfig The original configuration from the server.
   * @throws IOException If one of the files cannot be stored.
   */
  @Override
  public void saveRemoteConfig(AlriRixConfig originalConfig) throws IOException {
    LOG.info("Save updated configuration");

    // Resolve properties that contain environment variables
    AlriRixConfig config = resolveConfig(originalConfig);

    File deviceDir = getDeviceDir(config.device());

    String populatorFilePath;
    // With a local path, no alririx.xml is written and the property uses that path as resolved.
    if (config.localXmlFilePath() != null) {
      LOG.info("Use local populator XML file: {}", config.localXmlFilePath());
      populatorFilePath = config.localXmlFilePath();
    } else {
      File xmlFile = new File(deviceDir, "alririx.xml");
      writeString(xmlFile, config.xmlFile());
      // Canonical, so the property holds an absolute path regardless of the working directory.
      populatorFilePath = xmlFile.getCanonicalPath();
    }

    writeString(
        new File(deviceDir, "alririx_classpath.txt"),
        convertPath(config.classPath())
    );

    // Copied so the config's map is not modified; the two puts below override any same-named
    // server properties.
    Map<String, String> properties = new HashMap<>(config.systemProperties());
    properties.put("java.library.path", convertPath(config.libraryPath()));
    properties.put("jpos.config.populatorFile", populatorFilePath);

    // For example, {a=1} becomes -Da="1"; entry order follows HashMap iteration and is not fixed.
    String props = properties.entrySet()
        .stream()
        .map(entry -> "-D%s=\"%s\"".formatted(entry.getKey(), entry.getValue()))
        .collect(Collectors.joining(" "));
    writeString(
        new File(deviceDir, "alririx_props.txt"),
        props
    );
  }

  private void writeString(File file, String data) throws IOException {
    LOG.info("Create {}", file);
    // Default options create or truncate the file; try-with-resources closes it even when the
    // write fails.
    try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
      writer.write(data);
    }
  }

  @Override
  public boolean hasPersistedConfig(String device) {
    // Also creates the directory as a side effect and throws for invalid names.
    File deviceDir = getDeviceDir(device);
    File classPath = new File(deviceDir, "alririx_classpath.txt");
    File propsPath = new File(deviceDir, "alririx_props.txt");
    return classPath.isFile() && propsPath.isFile();
  }

}
