/*
 * Lists the publisher settings. Each constant pairs a key, used for both system properties and the
 * config file, with an environment variable name and a default string. ConfigurationManager
 * returns that default when no source supplies a non-blank value.
 */
package com.elverel.sfdc.monitoring.cloud.common;

public enum JMXPublisherVariable {
  /**
   * Defaults are strings that the typed getters parse. An empty default means none: getStringValue
   * returns it as "" and getIntegerValue returns null.
   */
  SEND_JMX_TO_FUNNEL_ENABLED("send.jmx.to.funnel.enabled","SEND_JMX_TO_FUNNEL_ENABLED","false"),
  SFDC_FUNNEL_METRICS_MESH_ENDPOINT_ENABLED("sfdc.funnel.metrics.mesh.endpoint.enabled","SFDC_FUNNEL_METRICS_MESH_ENDPOINT_ENABLED","true"),
  /**
   * Required by JMXPublisherConfiguration; isValid fails when this resolves to an empty value.
   */
  SFDC_SERVICE_NAME("sfdc.service.name","SFDC_SERVICE_NAME",""),
  SFDC_SERVICE_NAME_PREFIX("sfdc.service.name.prefix","SFDC_SERVICE_NAME_PREFIX","tableau-jmx-instrumentation-"),
  SFDC_SUBSERVICE_NAME("sfdc.subservice.name","SFDC_SUBSERVICE_NAME",""),
  CELL("cell", "CELL", "NOT_PROVIDED"),
  SERVICE_INSTANCE("service_instance", "SERVICE_INSTANCE", "NOT_PROVIDED"),
  SFDC_POD("sfdc.pod","SFDC_POD",""),
  SFDC_ENV("sfdc.env","SFDC_ENV",""),
  SFDC_SCOPE1("sfdc.scope1","SFDC_SCOPE1","scope1_empty"),
  SFDC_SCOPE2("sfdc.scope2","SFDC_SCOPE2","scope2_empty"),
  SFDC_SCOPE3("sfdc.scope3","SFDC_SCOPE3","scope3_empty"),
  SFDC_HTTP_RETRY_MAX_ATTEMPTS("sfdc.http.retry.max.attempts","SFDC_HTTP_RETRY_MAX_ATTEMPTS", "5"),
  TABLEAU_INSTRUMENTATION_TO_SFDC_METRICS_ENDPOINT("tableau.instrumentation.to.sfdc.metrics.endpoint","TABLEAU_INSTRUMENTATION_TO_SFDC_METRICS_ENDPOINT",""),
  SFDC_METRIC_PUBLISHER_WORKER_COUNT("sfdc.metrics.publisher.worker.count","SFDC_METRIC_PUBLISHER_WORKER_COUNT", "3"),
  SFDC_PKI_KEYSTORE_DIR_PATH("sfdc.pki.keystore.dir.path","SFDC_PKI_KEYSTORE_DIR_PATH", "/tmp/pki-plain-config.txt"),
  SFDC_PKI_TRUSTSTORE_DIR_PATH("sfdc.pki.truststore.dir.path","SFDC_PKI_TRUSTSTORE_DIR_PATH", "/etc/identity/ca/cacerts.pem"),
  INSTRUMENTATION_LIB_DEBUG_MODE_ENABLED("instrumentation.lib.debug.mode.enabled","INSTRUMENTATION_LIB_DEBUG_MODE_ENABLED","false"),
  /**
   * The literal "null" default is how buildCustomMetricsIndex recognises that no custom metrics
   * file was configured.
   */
  INSTRUMENTATION_CUSTOM_ARGUS_METRICS_COLLECTION_CONFIG_PATH("instrumentation.custom.argus.metrics.collection.config.path","INSTRUMENTATION_CUSTOM_ARGUS_METRICS_COLLECTION_CONFIG_PATH","null")
  ;

  /**
   * Public, and also exposed through getters; each field is set once in the constructor.
   */
  public final String propName;
  public final String envVarName;
  public final String defaultValue;


  JMXPublisherVariable(String _propName, String _envName, String _defaultValue) {
    propName = _propName;
    envVarName = _envName;
    defaultValue = _defaultValue;
  }

  public String getPropName() {
    return propName;
  }

  public String getEnvVarName() {
    return envVarName;
  }

  public String getDefaultValue() {
    return defaultValue;
  }
}
