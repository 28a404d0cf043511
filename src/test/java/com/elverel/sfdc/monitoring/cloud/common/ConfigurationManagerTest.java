/*
 * Checks the order in which ConfigurationManager resolves a variable: system property first, then
 * the file named by a system property, then a default. A blank property falls through to the file,
 * an empty file value falls through to the default scope2_empty, and a variable set nowhere reads
 * NOT_PROVIDED.
 */
package com.elverel.sfdc.monitoring.cloud.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConfigurationManagerTest {

    @Test
    void systemPropertyComesBeforeFileBeforeDefault() throws Exception {
        final Path file = Files.createTempFile("publisher", ".properties");
        Files.writeString(file, "sfdc.pod=file-pod\nsfdc.env=file-env\nsfdc.scope1=file-scope\nsfdc.scope2=\n");
        // Set before the constructor call so that the new manager reads this file.
        System.setProperty("tableau.jmx.publisher.config.file.path", file.toString());
        System.setProperty("sfdc.env", "property-env");
        // Whitespace only, so this property is treated as unset and scope1 comes from the file.
        System.setProperty("sfdc.scope1", "  ");

        final ConfigurationManager configuration = new ConfigurationManager();
        assertEquals("file-pod", configuration.get(JMXPublisherVariable.SFDC_POD));
        assertEquals("property-env", configuration.get(JMXPublisherVariable.SFDC_ENV));
        assertEquals("file-scope", configuration.get(JMXPublisherVariable.SFDC_SCOPE1));
        // scope2 is empty in the file and has no property, so the default is used.
        assertEquals("scope2_empty", configuration.get(JMXPublisherVariable.SFDC_SCOPE2));
        assertEquals("NOT_PROVIDED", configuration.get(JMXPublisherVariable.CELL));
    }
}
