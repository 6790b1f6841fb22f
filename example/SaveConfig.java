/*
 * Command-line tool that builds a device configuration from its arguments, saves it with
 * ConfigurationPersisterImpl, and prints whether that device had a persisted configuration before
 * and after the save.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import alririx.config.client.AlriRixConfig;
import alririx.config.client.ConfigurationPersister;
import alririx.config.client.ConfigurationPersisterImpl;

/** Usage: SaveConfig device populator.xml libraryPath classPath [name=value ...] */
public class SaveConfig {

  public static void main(String[] args) throws Exception {
    Map<String, String> properties = new HashMap<>();
    // Arguments from index 4 on are name=value pairs. The split limit of 2 keeps later '=' signs
    // in the value, so a=b=c gives a mapped to b=c.
    for (int i = 4; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      properties.put(pair[0], pair[1]);
    }
    ConfigurationPersister persister = new ConfigurationPersisterImpl();
    System.out.println("Persisted before: " + persister.hasPersistedConfig(args[0]));
    persister.saveRemoteConfig(new AlriRixConfig(args[0], Files.readString(Path.of(args[1])),
        args[2], args[3], properties, null));
    System.out.println("Persisted now: " + persister.hasPersistedConfig(args[0]));
  }

}
