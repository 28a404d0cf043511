package com.elverel.toc.jmx.model;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** MBean object that represents pulled MBean Object */
public class JMXMBeanObj {

  /** MBean's ObjectName */
  private String objectName;

  /** MBean's List of queried Attributes that the user specified */
  private Set<String> attributeSet;

  /** Boolean on whether to collect all attributes under MBean. If queried attribute is set to '*' */
  private boolean collectAllAttributes;

  public JMXMBeanObj(String objectName, List<String> attributeList) {
    this.objectName = objectName;
    this.attributeSet = new HashSet<>();
    this.collectAllAttributes = false;
    setAttributeSet(attributeList);
  }

  public String getObjectName() {
    return objectName;
  }

  public void setObjectName(String objectName) {
    this.objectName = objectName;
  }

  public Set<String> getAttributeSet() {
    return attributeSet;
  }

  /**
   * Adds to the existing set without clearing it. A "*" stops processing, so entries after it are
   * not stored, though hasAttribute ignores the set once "*" is seen.
   */
  public void setAttributeSet(List<String> attributeList) {
    for (String attr : attributeList) {
      if (attr.equals("*")) { // attributes = '*'
        collectAllAttributes = true;
        return;
      }
      attributeSet.add(attr);
    }
  }

  public boolean hasAttribute(String attributeName) {
    // With "*" every name matches. An empty attribute list matches nothing.
    return collectAllAttributes ? true : attributeSet.contains(attributeName);
  }

  public boolean isCollectAllAttributes() {
    return collectAllAttributes;
  }

  /**
   * Clearing this flag after a "*" leaves only the attributes that came before the "*" in the
   * list.
   */
  public void setCollectAllAttributes(boolean collectAllAttributes) {
    this.collectAllAttributes = collectAllAttributes;
  }
}
