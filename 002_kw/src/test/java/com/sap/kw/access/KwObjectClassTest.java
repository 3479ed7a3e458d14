/*
 * Runs each of the seven class queries on a new KwObjectClass, with nothing cached, once with a
 * class name and once with null, and requires a NullPointerException from every call.
 */
package com.sap.kw.access;

import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * KwShell calls the methods without client first and reads the class from the backend only when they
 * throw NullPointerException.
 */
public class KwObjectClassTest {

  /**
   * Lets the loop treat the queries alike, whatever their return type, by discarding the result.
   */
  private interface Check {
    void run(KwObjectClass objectClass, String objClass);
  }

  private static final Check[] CHECKS = {
      (o, c) -> o.isEntry(c),
      (o, c) -> o.isStruct(c),
      (o, c) -> o.isFolder(c),
      (o, c) -> o.isTopic(c),
      (o, c) -> o.isDirectory(c),
      (o, c) -> o.hasXmlContent(c),
      (o, c) -> o.supportsWebAuthoring(c) };

  @Test
  public void notCachedThrowsNullPointerException() {
    KwObjectClass objectClass = new KwObjectClass();
    for (int i = 0; i < CHECKS.length; i++) {
      for (String objClass : new String[] { "IWB2STRUCT", null }) {
        try {
          CHECKS[i].run(objectClass, objClass);
          fail("check " + i + " answered for class " + objClass + " that is not cached");
        } catch (NullPointerException expected) {
        }
      }
    }
  }
}
