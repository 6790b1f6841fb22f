package alririx.config.client;

import java.util.Map;

/**
 * A device's configuration as sent by the server.
 *
 * @param xmlFile The content of the populator XML file.
 * @param localXmlFilePath A local populator XML file to use instead of {@code xmlFile}, or null.
 */
public record AlriRixConfig(String device,
                            String xmlFile,
                            String libraryPath,
                            String classPath,
                            Map<String, String> systemProperties,
                            String localXmlFilePath) {
}
