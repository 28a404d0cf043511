/*
 * Holds a process-wide snapshot of publisher settings, built once by init and read through
 * getInstance, which returns null until init has run. The constructor resolves each variable
 * through ConfigurationManager into allProps, then derives the scope list and tag map from those
 * values. init then loads the custom metrics model when a path is configured. Typed getters read
 * allProps and fall back to the variable's default only where noted. Scopes and tags are handed
 * out as copies, so callers cannot change the shared state.
 */
package com.elverel.sfdc.monitoring.cloud.common;

import com.elverel.toc.jmx.model.CustomArgusMetricsCollectionConfigurationModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMXPublisherConfiguration {
  private static final Logger logger = LoggerFactory.getLogger(JMXPublisherConfiguration.class.getName());
  /**
   * Replaced wholesale by each init call and assigned nowhere else.
   */
  private static JMXPublisherConfiguration INSTANCE;
  private ConfigurationManager configurationManager;
  /**
   * Keyed by each variable's property name; holds only the values that addToProp accepted.
   */
  private Properties allProps = new Properties();
  private List<String> scopes;
  private Map<String, String> tags;


  private JMXPublisherConfiguration() {
    this.configurationManager = new ConfigurationManager();

    // Required config
    addToProp(JMXPublisherVariable.SFDC_SERVICE_NAME.getPropName(), configurationManager.get(JMXPublisherVariable.SFDC_SERVICE_NAME), true);
    addToProp(JMXPublisherVariable.TABLEAU_INSTRUMENTATION_TO_SFDC_METRICS_ENDPOINT.getPropName(), configurationManager.get(JMXPublisherVariable.TABLEAU_INSTRUMENTATION_TO_SFDC_METRICS_ENDPOINT), true);
    addToProp(JMXPublisherVariable.SFDC_POD.getPropName(), configurationManager.get(JMXPublisherVariable.SFDC_POD), true);
    addToProp(JMXPublisherVariable.SFDC_ENV.getPropName(), configurationManager.get(JMXPublisherVariable.SFDC_ENV), true);
    // The scope defaults are non-empty, so these three are always stored even though they are
    // marked required.
    addToProp(JMXPublisherVariable.SFDC_SCOPE1.getPropName(), configurationManager.get(JMXPublisherVariable.SFDC_SCOPE1), true);
    addToProp(JMXPublisherVariable.SFDC_SCOPE2.getPropName(), configurationManager.get(JMXPublisherVariable.SFDC_SCOPE2), true);
    addToProp(JMXPublisherVariable.SFDC_SCOPE3.getPropName(), configurationManager.get(JMXPublisherVariable.SFDC_SCOPE3), true);

    // Optional config
    addToProp(JMXPublisherVariable.SEND_JMX_TO_FUNNEL_ENABLED.getPropName(), configurationManager.get(JMXPublisherVariable.SEND_JMX_TO_FUNNEL_ENABLED), false);
    // Optional values are stored even when empty, so the subservice name can be stored as "".
    // Every optional variable has a non-null default, so none reaches setProperty as null.
    addToProp(JMXPublisherVariable.SFDC_SUBSERVICE_NAME.getPropName(), configurationManager.get(JMXPublisherVariable.SFDC_SUBSERVICE_NAME), false);
    addToProp(JMXPublisherVariable.SFDC_SERVICE_NAME_PREFIX.getPropName(), configurationManager.get(JMXPublisherVariable.SFDC_SERVICE_NAME_PREFIX), false);
    addToProp(JMXPublisherVariable.SFDC_FUNNEL_METRICS_MESH_ENDPOINT_ENABLED.getPropName(), configurationManager.get(JMXPublisherVariable.SFDC_FUNNEL_METRICS_MESH_ENDPOINT_ENABLED), false);
    addToProp(JMXPublisherVariable.SFDC_METRIC_PUBLISHER_WORKER_COUNT.getPropName(), configurationManager.get(JMXPublisherVariable.SFDC_METRIC_PUBLISHER_WORKER_COUNT), false);
    addToProp(JMXPublisherVariable.SFDC_HTTP_RETRY_MAX_ATTEMPTS.getPropName(), configurationManager.get(JMXPublisherVariable.SFDC_HTTP_RETRY_MAX_ATTEMPTS), false);
    addToProp(JMXPublisherVariable.SFDC_PKI_KEYSTORE_DIR_PATH.getPropName(), configurationManager.get(JMXPublisherVariable.SFDC_PKI_KEYSTORE_DIR_PATH), false);
    addToProp(JMXPublisherVariable.SFDC_PKI_TRUSTSTORE_DIR_PATH.getPropName(), configurationManager.get(JMXPublisherVariable.SFDC_PKI_TRUSTSTORE_DIR_PATH), false);
    addToProp(JMXPublisherVariable.INSTRUMENTATION_LIB_DEBUG_MODE_ENABLED.getPropName(), configurationManager.get(JMXPublisherVariable.INSTRUMENTATION_LIB_DEBUG_MODE_ENABLED), false);
    addToProp(JMXPublisherVariable.INSTRUMENTATION_CUSTOM_ARGUS_METRICS_COLLECTION_CONFIG_PATH.getPropName(), configurationManager.get(JMXPublisherVariable.INSTRUMENTATION_CUSTOM_ARGUS_METRICS_COLLECTION_CONFIG_PATH), false);
    addToProp(JMXPublisherVariable.CELL.getPropName(), configurationManager.get(JMXPublisherVariable.CELL), false);
    addToProp(JMXPublisherVariable.SERVICE_INSTANCE.getPropName(), configurationManager.get(JMXPublisherVariable.SERVICE_INSTANCE), false);

    // Both builders read allProps through getStringValue, so they must run after all the addToProp
    // calls.
    buildScopes();
    buildTags();

  }

  /**
   * Tag keys are the property names. A pod or env that was dropped as required-but-empty shows up
   * here as "" through getStringValue's default.
   */
  private void buildTags() {
    tags = new HashMap<>();
    tags.put(JMXPublisherVariable.SFDC_ENV.getPropName(), getStringValue(JMXPublisherVariable.SFDC_ENV));
    tags.put(JMXPublisherVariable.SFDC_POD.getPropName(), getStringValue(JMXPublisherVariable.SFDC_POD));
    tags.put(JMXPublisherVariable.CELL.getPropName(), getStringValue(JMXPublisherVariable.CELL));
    tags.put(JMXPublisherVariable.SERVICE_INSTANCE.getPropName(), getStringValue(JMXPublisherVariable.SERVICE_INSTANCE));
  }

  /**
   * Always holds three entries in scope1, scope2, scope3 order; unset scopes carry placeholder
   * defaults such as scope1_empty.
   */
  private void buildScopes() {
    scopes = new ArrayList<>();
    scopes.add(getStringValue(JMXPublisherVariable.SFDC_SCOPE1));
    scopes.add(getStringValue(JMXPublisherVariable.SFDC_SCOPE2));
    scopes.add(getStringValue(JMXPublisherVariable.SFDC_SCOPE3));
  }

  public static JMXPublisherConfiguration getInstance() {
    return INSTANCE;
  }
  /**
   * Must run before getInstance is used. buildCustomMetricsIndex reads the new INSTANCE, so the
   * assignment has to come first.
   */
  public static void init() {
    INSTANCE = new JMXPublisherConfiguration();
    buildCustomMetricsIndex();
  }

  public boolean sendToFunnelEnabled() {
    return getBooleanValue(JMXPublisherVariable.SEND_JMX_TO_FUNNEL_ENABLED);
  }

  /**
   * Builds the custom metrics index only when a custom Argus metrics collection config path is configured.
   */
  private static void buildCustomMetricsIndex() {
    JMXPublisherConfiguration jmxPublisherConfiguration = JMXPublisherConfiguration.getInstance();
    String customMetricsConfigFilePath = jmxPublisherConfiguration.getStringValue(JMXPublisherVariable.INSTRUMENTATION_CUSTOM_ARGUS_METRICS_COLLECTION_CONFIG_PATH);
    // The default for this path is the literal string "null", compared case-insensitively, and it
    // means no custom metrics file is configured.
    if (customMetricsConfigFilePath != null && !customMetricsConfigFilePath.equalsIgnoreCase("null")) {
      try {
        CustomArgusMetricsCollectionConfigurationModel.init(customMetricsConfigFilePath);
        CustomArgusMetricsCollectionConfigurationModel customArgusMetricsCollectionConfigurationModel = CustomArgusMetricsCollectionConfigurationModel.getInstance();
        // The index and tags are built only when the model's getInstance returns non-null after
        // init.
        if (customArgusMetricsCollectionConfigurationModel != null) {
          customArgusMetricsCollectionConfigurationModel.buildInvertedIndex();
          customArgusMetricsCollectionConfigurationModel.buildCustomMetricsTags();
        }

      } catch (IOException e) {
        // Only IOException is caught; it is logged and startup continues without the index.
        logger.error("Exception in buildCustomMetricsIndex: " + e.getMessage());
      }
    }
  }

  public boolean isValid() {
    boolean isPropsValid = isPropsValid();
    if (!isPropsValid) {
      logger.error("Please Provide Valid JMX Publisher Config.");
    }
    return isPropsValid;
  }

  private boolean isPropsValid() {
    String serviceName = getStringValue(JMXPublisherVariable.SFDC_SERVICE_NAME);
    // An empty required value is never stored, so an unset service name reaches this check as the
    // "" default and makes it fail.
    if (serviceName == null || serviceName.isEmpty()) {
      return false;
    }
    return true;
  }

  private void addToProp(String _propKeyName, String _propValue, boolean isRequired) {
    // Skips only values that are required and empty; optional values, even empty ones, are always
    // stored.
    if ((_propValue == null || _propValue.isEmpty()) && isRequired) {
      logger.warn(String.format("Required config %s NOT provided!", _propKeyName));
    } else {
      logger.warn(String.format("Adding _propKeyName %s  and _propValue %s to allProps", _propKeyName, _propValue));
      allProps.setProperty(_propKeyName, _propValue);
    }
  }

  public String getStringValue(JMXPublisherVariable variable) {
    if (!allProps.containsKey(variable.getPropName())) {
      logger.warn("getStringValue {} NOT existed in allProps!", variable.getPropName());
      // A missing key returns the variable's default, so a required pod that was never stored
      // comes back as "".
      return variable.getDefaultValue().equals("") ? "" : variable.getDefaultValue();
    }
    return allProps.getProperty(variable.getPropName());
  }

  public Boolean getBooleanValue(JMXPublisherVariable variable) {
    // Boolean.parseBoolean treats null, and anything other than "true" in any letter case, as
    // false.
    return Boolean.parseBoolean(allProps.getProperty(variable.getPropName()));
  }

  public Integer getIntegerValue(JMXPublisherVariable variable) {
    if (!allProps.containsKey(variable.getPropName())) {
      // An absent key with an empty default yields null; otherwise the default is parsed. A stored
      // non-numeric value throws NumberFormatException.
      return variable.getDefaultValue().equals("") ? null : Integer.parseInt(variable.getDefaultValue());
    }
    return Integer.parseInt(allProps.getProperty(variable.getPropName()));
  }

  public Long getLongValue(JMXPublisherVariable variable) {
    // Has no default fallback, so an absent key makes the parse throw; the same holds for
    // getDoubleValue.
    return Long.parseLong(allProps.getProperty(variable.getPropName()));
  }

  public Double getDoubleValue(JMXPublisherVariable variable) {
    return Double.parseDouble(allProps.getProperty(variable.getPropName()));
  }

  public List<String> getScopes() {
    return new ArrayList<>(this.scopes);
  }

  public Map<String, String> getTags() {
    return new HashMap<>(this.tags);
  }


}
