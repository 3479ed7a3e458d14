/*
 * Holds XslLayoutTransformation objects keyed by their name and returns the Transformer that the
 * named one supplies for a given area, or null if no such name is loaded.
 */
package com.sap.kw.framework;

import java.util.Hashtable;

import javax.xml.transform.Transformer;

public class XslTransformers {
  
  private Hashtable transTemplates;

  public XslTransformers() {

    transTemplates = new Hashtable();
  }


  public void loadXslTransformer(XslLayoutTransformation transformation) {

    // Loading a transformation whose name already exists replaces the earlier one.
    transTemplates.put(transformation.getName(), transformation);
  }


  public Transformer getTransformer(String area, String name) {

    Transformer   transformer = null;
    XslLayoutTransformation transformation = null;

    transformation = (XslLayoutTransformation)transTemplates.get(name);
    if (transformation != null)
       transformer = transformation.getTransformer(area);
    return transformer;
  }
}
