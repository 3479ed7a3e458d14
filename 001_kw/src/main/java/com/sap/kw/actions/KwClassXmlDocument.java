/*
 * Fills a class selection document: the object-classes list gets one class element per topic
 * class, each holding a content-type element per template, and the object element gets the id and
 * class of the current object.
 */
package com.sap.kw.actions;

import com.sap.kw.access.KwAreaTemplate;
import com.sap.kw.access.KwTopicClass;

import org.w3c.dom.Element;

public class KwClassXmlDocument extends KwXmlDocument {
    public KwClassXmlDocument()
    {
        super();
    }

    public void setTopicClasses(KwTopicClass[] topicClasses)
    {
        Element classesElem = null;
        Element classElem =null;
        Element templElem = null;
        KwAreaTemplate[] templates = null;

        classesElem = (Element)document.getElementsByTagName("object-classes").item(0);
        // Old class entries are removed before the null check, so a null array leaves the list
        // empty.
        removeChildren(classesElem,"class");

        if(topicClasses == null)
        {
            return;
        }

        for(int i = 0;i < topicClasses.length;i++)
        {
            classElem = document.createElement("class");
            classElem.setAttribute("name",topicClasses[i].getTopicClass());
            classElem.setAttribute("description",topicClasses[i].getDescription());
            templates = topicClasses[i].getTemplates();
            for(int j = 0;j < templates.length;j++)
            {
                templElem = document.createElement("content-type");
                // Each content-type takes its id from the template's getLoioId and its description
                // from getPropValue.
                templElem.setAttribute("id",templates[j].getLoioId());
                templElem.setAttribute("description",templates[j].getPropValue());
                classElem.appendChild(templElem);
            }
            classesElem.appendChild(classElem);
        }
    }

    public void setObjectId(String objId, String objClass)
    {
        Element objElem = null;

        objElem = (Element)document.getElementsByTagName("object").item(0);
        // Writes both attributes only when id, class and the object element are all present.
        if(objId != null &&  objClass != null && objElem != null)
        {
            objElem.setAttribute("id",objId);
            objElem.setAttribute("class",objClass);
        }
    }
}
