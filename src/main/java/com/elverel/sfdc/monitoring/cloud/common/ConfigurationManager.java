/*
 * Resolves each configuration value from four sources in a fixed order: environment variable, then
 * JVM system property, then an optional properties file, then the enum's default. The constructor
 * finds and loads the file once. After that, get reads the loaded file alongside the live
 * environment and system properties on every call.
 */
package com.elverel.sfdc.monitoring.cloud.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationManager {
  private static final Logger logger = LoggerFactory.getLogger(ConfigurationManager.class.getName());

  private Properties properties;
  private final String propertiesFilePathProp = "tableau.jmx.publisher.config.file.path";
  private final String propertiesFilePathEnv = "TABLEAU_JMX_PUBLISHER_CONFIG_FILE_PATH";

  public ConfigurationManager() {
    properties = new Properties();
    // The file path prefers the system property over the environment variable, which is the
    // reverse of the order get uses for individual values.
    String tableauJMXPublisherPropertiesFilePath = System.getProperty(
        propertiesFilePathProp) != null ? System.getProperty(propertiesFilePathProp)
        : System.getenv(propertiesFilePathEnv);

    // With no path, properties stays empty, so get falls through from the environment and system
    // properties straight to the defaults.
    if (tableauJMXPublisherPropertiesFilePath == null) {
      logger.info("JMX Publisher Config File Path Not Provided.");
      return;
    }

    try (FileInputStream fis = new FileInputStream(tableauJMXPublisherPropertiesFilePath)) {
      properties.load(fis);
    } catch (IOException | NullPointerException e) {
      logger.info(String.format("Load Instrumentation Property File From Path %s Failed.",
          tableauJMXPublisherPropertiesFilePath));
    }
  }

  public String get(JMXPublisherVariable variable) {
    String systemEnvValue = System.getenv(variable.getEnvVarName());
    // Whitespace-only values count as unset, so a value of " " in the environment falls through to
    // the next source.
    if (systemEnvValue != null && !systemEnvValue.trim().isEmpty()) {
      return systemEnvValue;
    }
    String systemPropertyValue = System.getProperty(variable.getPropName());
    if (systemPropertyValue != null && !systemPropertyValue.trim().isEmpty()) {
      return systemPropertyValue;
    }
    String propertiesValue = properties.getProperty(variable.getPropName());
    if (propertiesValue != null && !propertiesValue.trim().isEmpty()) {
      return propertiesValue;
    }
    return variable.getDefaultValue();
  }
}
