/*
 * Contract for saving a device's server-sent configuration and checking whether one exists.
 */
package alririx.config.client;

import java.io.IOException;

public interface ConfigurationPersister {

  void saveRemoteConfig(AlriRixConfig config) throws IOException;

  boolean hasPersistedConfig(String device);

}
