package com.elverel.toc.jmx.model;

import com.elverel.toc.jmx.helper.CustomArgusMetricsCollectionConfigurationLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Singleton Configuration Object that contains configuration json file
 */
public class CustomArgusMetricsCollectionConfigurationModel {

  private static CustomArgusMetricsCollectionConfigurationModel INSTANCE;
  /** List of custom argus metrics configurations parsed from the json file */
  private List<DomainMetricsConfig> customArgusMetricsConfigs;

  /**
   * Inverted Index is map of custom metric to the custom metrics configuration
   * a metric is present in.
   */
  private Map<String, List<DomainMetricsConfig>> customMetricsInvertedIndex;

  /** Custom metrics additional tags */
  private Set<String> customMetricsTags;

  /**
   * Replaces any previous instance without building its index or tags, so callers must build them
   * after each init.
   */
  public static void init(String customMetricsConfigFilePath) throws IOException {
    INSTANCE = CustomArgusMetricsCollectionConfigurationLoader
        .loadConfig(customMetricsConfigFilePath);
  }

  public CustomArgusMetricsCollectionConfigurationModel(List<DomainMetricsConfig> customArgusMetricsConfigs) {
    this.customArgusMetricsConfigs = customArgusMetricsConfigs;
  }

  public static class DomainMetricsConfig {

    /** Domain name for a list of custom metrics in the config */
    private String domainName;

    /** List of custom argus metrics */
    private List<String> customMetrics;

    /** Additional tags */
    private List<String> additionalTagKeys;

    public DomainMetricsConfig(String domainName, List<String> customMetrics,
        List<String> additionalTagKeys) {
      this.domainName = domainName;
      this.customMetrics = customMetrics;
      this.additionalTagKeys = additionalTagKeys;
    }

    /** Empty constructor needed for ObjectMapper */
    public DomainMetricsConfig() {}

    public String getDomainName() {
      return domainName;
    }

    public void setDomainName(String domainName) {
      this.domainName = domainName;
    }

    public List<String> getCustomMetrics() {
      return customMetrics;
    }

    public void setCustomMetrics(List<String> customMetrics) {
      this.customMetrics = customMetrics;
    }

    /**
     * Absent tag keys in the JSON leave the field null, hence the Optional.
     */
    public Optional<List<String>> getAdditionalTagKeys() {
      return Optional.ofNullable(additionalTagKeys);
    }

    public void setAdditionalTagKeys(List<String> additionalTagKeys) {
      this.additionalTagKeys = additionalTagKeys;
    }
  }

  /**
   * Returns null until init has succeeded once.
   */
  public static CustomArgusMetricsCollectionConfigurationModel getInstance() {
    return INSTANCE;
  }

  public Map<String, List<DomainMetricsConfig>> getCustomMetricsInvertedIndex() {
    return customMetricsInvertedIndex;
  }

  public Set<String> getCustomMetricsTags() {
    return customMetricsTags;
  }

  /** Build map of custom metrics to its corresponding DomainMetricsConfigs */
  public void buildInvertedIndex() {
    // Rebuilt from scratch on each call. A metric listed in two domains maps to both configs, in
    // file order; a config repeating a metric appears twice in that metric's list.
    customMetricsInvertedIndex = new HashMap<>();
    for (DomainMetricsConfig domainMetricsConfig : customArgusMetricsConfigs) {
      // Throws NullPointerException if an entry has no customMetrics list.
      for (String customMetric : domainMetricsConfig.getCustomMetrics()) {
        customMetricsInvertedIndex.computeIfAbsent(customMetric, k -> new ArrayList<>())
            .add(domainMetricsConfig);
      }
    }
  }

  /**
   * Build set of additional tag keys across all DomainMetricsConfigs
   */
  public void buildCustomMetricsTags() {
    // A set, so the same tag key from several domains is kept once.
    customMetricsTags = new HashSet<>();
    for (DomainMetricsConfig domainMetricsConfig : customArgusMetricsConfigs) {
      if (domainMetricsConfig.getAdditionalTagKeys().isPresent()) {
        List<String> additionalTags = domainMetricsConfig.getAdditionalTagKeys().get();
        for (String additionalTag : additionalTags) {
          customMetricsTags.add(additionalTag);
        }
      }
    }
  }
}
