/*
 * Reads a JSON array of domain metric entries from disk and wraps the parsed list in a
 * configuration model, leaving its inverted index and tag set unbuilt.
 */
package com.elverel.toc.jmx.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.toc.jmx.model.CustomArgusMetricsCollectionConfigurationModel;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Utility class for loading configuration json file config
 */
public class CustomArgusMetricsCollectionConfigurationLoader {
    public static CustomArgusMetricsCollectionConfigurationModel loadConfig(
        String filePath)
        throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        // The element type is given explicitly because List.class alone would make Jackson return
        // maps; a missing file or malformed JSON throws IOException.
        List<CustomArgusMetricsCollectionConfigurationModel.DomainMetricsConfig>
            configs =
            objectMapper.readValue(new File(filePath),
                                   objectMapper.getTypeFactory()
                                       .constructCollectionType(List.class,
                                                                CustomArgusMetricsCollectionConfigurationModel.DomainMetricsConfig.class));
        return new CustomArgusMetricsCollectionConfigurationModel(configs);
    }
}
