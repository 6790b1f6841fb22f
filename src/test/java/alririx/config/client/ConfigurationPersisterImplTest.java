/*
 * Tests ConfigurationPersisterImpl by swapping its static envSupplier to control the base
 * directory and variable values, and restores it after each test.
 */
package alririx.config.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationPersisterImplTest {

  @TempDir
  Path dir;

  @AfterEach
  void restoreEnv() {
    // envSupplier is static and shared by all instances, so a test's map would otherwise leak into
    // later tests.
    ConfigurationPersisterImpl.envSupplier = System::getenv;
  }

  private String read(String file) throws IOException {
    // Saved files live in a per-device folder named alririx-<device> under the base directory.
    return Files.readString(dir.resolve("alririx-printer1").resolve(file));
  }

  @Test
  void savesConfigUnderConfigDir() throws IOException {
    // With no directory argument, the base directory comes from CONFIG_DIR in the supplied
    // environment.
    ConfigurationPersisterImpl.envSupplier = () -> Map.of("CONFIG_DIR", dir.toString(), "LIB", "/opt/pos");
    ConfigurationPersister persister = new ConfigurationPersisterImpl();
    assertFalse(persister.hasPersistedConfig("printer1"));

    // ${LIB} is resolved before writing, so ${LIB}/lib becomes /opt/pos/lib and ${LIB}/pos.jar
    // becomes /opt/pos/pos.jar.
    persister.saveRemoteConfig(new AlriRixConfig("printer1", "<JposEntries/>", "${LIB}/lib",
        "${LIB}/pos.jar", Map.of("user.region", "DE"), null));

    assertTrue(persister.hasPersistedConfig("printer1"));
    assertEquals("<JposEntries/>", read("alririx.xml"));
    assertEquals("/opt/pos/pos.jar", read("alririx_classpath.txt"));
    String props = read("alririx_props.txt");
    assertTrue(props.contains("-Duser.region=\"DE\""), props);
    assertTrue(props.contains("-Djava.library.path=\"/opt/pos/lib\""), props);
    // The expected populator path is taken in real-path form, which resolves any symlinks in the
    // temporary directory.
    Path xml = dir.resolve("alririx-printer1/alririx.xml").toRealPath();
    assertTrue(props.contains("-Djpos.config.populatorFile=\"" + xml + "\""), props);
  }

  @Test
  void usesLocalXmlFile() throws IOException {
    ConfigurationPersisterImpl.envSupplier = () -> Map.of("LIB", "/opt/pos");
    // When localXmlFilePath is set, xmlFile is not written, and the resolved local path becomes
    // the populator file property.
    new ConfigurationPersisterImpl(dir.toFile()).saveRemoteConfig(new AlriRixConfig("printer1", "<JposEntries/>",
        "lib", "pos.jar", Map.of(), "${LIB}/jpos.xml"));

    assertFalse(Files.exists(dir.resolve("alririx-printer1/alririx.xml")));
    assertTrue(read("alririx_props.txt").contains("-Djpos.config.populatorFile=\"/opt/pos/jpos.xml\""));
  }

  @Test
  void rejectsDeviceOutsideBaseDir() {
    ConfigurationPersister persister = new ConfigurationPersisterImpl(dir.toFile());
    // A device name that climbs out of the base directory through .. is rejected, even for a
    // read-only check.
    assertThrows(IllegalArgumentException.class, () -> persister.hasPersistedConfig("x/../../etc"));
  }

  @Test
  void resolvesEnvironmentVariables() {
    ValueResolver resolver = new ValueResolver(() -> Map.of("A", "a", "B", "b", "WIN", "C:\\$x"));
    // MISSING has no entry and stays as written. The backslash and dollar in WIN's value come
    // through literally.
    assertEquals("a/b/${MISSING}/C:\\$x", resolver.resolve("${A}/${B}/${MISSING}/${WIN}"));
  }

}
