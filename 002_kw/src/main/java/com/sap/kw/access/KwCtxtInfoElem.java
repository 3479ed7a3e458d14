package com.sap.kw.access;

/**
 * One entry of a context selection list (extension with release, language or country): the key
 * and its display text.
 */
public class KwCtxtInfoElem {
  private String name;
  private String value;

  /**
   * Stored as given; neither value is checked, so either may be null.
   */
  public KwCtxtInfoElem(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /** The key, e.g. the language key. */
  public String getName() {
    return this.name;
  }

  /** The display text. */
  public String getValue() {
    return this.value;
  }
}
