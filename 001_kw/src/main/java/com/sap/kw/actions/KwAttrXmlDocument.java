/*
 * Fills an info object's attribute page document: the object element's identity and flags, the
 * properties list with any allowed values, and the components section with its texts and download
 * links. Each setter finds its target as the first element with a given tag name in the inherited
 * document, and writes booleans as "yes" or "no". setProperties and setAccessInfo first remove
 * their old child elements, so calling them again replaces the list instead of adding to it.
 */
package com.sap.kw.actions;

import com.sap.kw.access.KwIOAccessInfo;
import com.sap.kw.access.KwIOProperty;

import org.w3c.dom.Element;

public class KwAttrXmlDocument extends KwXmlDocument {
	
    public KwAttrXmlDocument()
	{
		super();
	}

	/**
	 * Marks the root element, so the whole page knows whether it is rendered for editing.
	 */
	public void setEditMode(boolean isEditMode)
    {
        String mode = "no";
        if (isEditMode)
        {
            mode = "yes";
        }
        document.getDocumentElement().setAttribute("isEditMode",mode);
    }

    /**
     * Writes nothing unless id, class and the object element are all present; the two flags are
     * only set in that case too.
     */
    public void setObjectId(String objId, String objClass, boolean isStruct, boolean isDir)
    {
        Element objElem = null;

        objElem = (Element)document.getElementsByTagName("object").item(0);
        if(objId != null &&  objClass != null && objElem != null)
        {
            objElem.setAttribute("id",objId);
            objElem.setAttribute("class",objClass);

            String struc = "no";
            String dir = "no";
            if (isStruct)
            {
                struc = "yes";
            }
            if (isDir)
            {
                dir = "yes";
            }
            objElem.setAttribute("isStructure",struc);
            objElem.setAttribute("isDirectory",dir);
        }
    }

    /**
     * Unlike setObjectId, this writes the new flag for any existing object element, with no other
     * precondition.
     */
    public void setNewStatus(boolean newObject)
    {
        Element objElem = (Element)document.getElementsByTagName("object").item(0);
        if( objElem != null)
        {
        	String strNew = "no";
        	if (newObject)
        	{
        		strNew = "yes";
        	}
            objElem.setAttribute("new",strNew);
        }
    }

    /**
     * A null template leaves any earlier template attribute unchanged.
     */
    public void setTemplate(String template)
    {
        Element objElem = null;

        objElem = (Element)document.getElementsByTagName("object").item(0);
        if(objElem != null &&  template != null)
        {
            objElem.setAttribute("template",template);
        }
    }

    /**
     * Both id and class must be non-null; otherwise earlier phioId and phioClass attributes stay
     * as they were.
     */
    public void setPhioId(String phio, String phioClass)
	{
		Element objElem = null;

		objElem = (Element)document.getElementsByTagName("object").item(0);
		if(phio != null &&  phioClass != null && objElem != null)
		{
			objElem.setAttribute("phioId",phio);
			objElem.setAttribute("phioClass",phioClass);
		}
	}

    /**
     * Rebuilds the property list with one property element per entry, carrying its flags, length
     * and display value. Expects the document to contain a properties element. A null array leaves
     * the list empty, with only the edit flag set.
     */
    public void setProperties(KwIOProperty properties[], boolean editProps)
    {
        KwIOProperty prop = null;
        String name = null;
        String description = null;
        String value = null;
        String maintain = null;
        String hidden = null;
        String index = null;
        String mandatory = null;
        String unique = null;
        String length = null;
        int len = 0;
        int rangeLen = 0;
        Element propsElem = null;
        Element propElem = null;
        Element valuesElem = null;
        Element valueElem = null;

        propsElem = (Element)document.getElementsByTagName("properties").item(0);
        removeChildren(propsElem,"property");
        // Set attribute edit (editMode)
        if (editProps)
        {
            propsElem.setAttribute("edit","yes");
        }
        else
        {
            propsElem.setAttribute("edit","no");
        }
        if(properties != null)
        {
            len = properties.length;
            for(int i = 0;i < len;i++)
            {
                prop = properties[i];
                name = prop.getName();
				description = prop.getDescription();
				value = prop.getValue();

                // Dates are reformatted in every mode. Other values are converted only when not
                // editing and only when the property has no value range, so edited and range
                // values keep their raw text.
                if(prop.isDate())
                {
                    value = KwActionsUtils.formatDateString(value);
                }
                else
                {
                    if(!editProps)
                    {
                        if(!prop.hasValueRange()) // crlf is only wanted in textarea
                        {
                            value = TextToBeParsed.convertControlChars(value);
                        }
                    }
                }
                if(prop.isMaintainable())
                {
                    maintain = "yes";
                }
                else
                {
                    maintain = "no";
                }
                if(prop.isIndexRelevant())
                {
                    index = "yes";
                }
                else
                {
                    index = "no";
                }
                if(prop.isHidden())
                {
                    hidden = "yes";
                }
                else
                {
                    hidden = "no";
                }

                if(prop.isMandatory())
                {
                    mandatory = "yes";
                }
                else
                {
                    mandatory = "no";
                }
                if(prop.isUnique())
                {
                    unique = "yes";
                }
                else
                {
                    unique = "no";
                }
                length = String.valueOf(prop.getLength());

                propElem = document.createElement("property");
                propElem.setAttribute("name",name);
                propElem.setAttribute("description",description);
                propElem.setAttribute("value",value);
                propElem.setAttribute("maintainable",maintain);
                propElem.setAttribute("hidden",hidden);
                propElem.setAttribute("indexed",index);
                propElem.setAttribute("mandatory",mandatory);
                propElem.setAttribute("unique",unique);
                propElem.setAttribute("length",length);
                //*******************************************************************
                // Put each value range with its description into the document
                //*******************************************************************
                if(prop.isMaintainable() && prop.hasValueRange())
                {
                    valuesElem = document.createElement("allowed-values");
                    rangeLen = prop.getValueRangeSize();
                    String rangeValue = null;
                    String rangeDesc = null;
                    String selected = "no";
                    for(int i1 = 0;i1 < rangeLen;i1++)
                    {
                        valueElem = document.createElement("range-value");
                        rangeValue = prop.getValueRangeValue(i1);
                        rangeDesc = prop.getDescForRangeValue(rangeValue);
                        // Marks each range entry equal to the current value, which for range
                        // properties is the unconverted text unless the property is a date.
                        // Example: range A, B with value B gives A selected=no and B selected=yes;
                        // a null value selects none.
                        if(rangeValue.equals(value))
                        {
                            selected = "yes";
                        }
                        else
                        {
                            selected = "no";
                        }
                        valueElem.setAttribute("value",rangeValue);
                        valueElem.setAttribute("description",rangeDesc);
                        valueElem.setAttribute("selected",selected);
                        valuesElem.appendChild(valueElem);
                    }
                    propElem.appendChild(valuesElem);
                }
                propsElem.appendChild(propElem);
            }
        }

    }

    /**
     * Rewrites the components section. The download-url children are always removed and the edit
     * flag is always set, but the title, email, link and relative URL texts are only written for a
     * non-null, non-empty access info, so otherwise the earlier texts remain.
     */
    public void setAccessInfo(KwIOAccessInfo acc,boolean editComps)
    {
        String title = null;
        String email = null;
        String directRef = null;
        String relUrl = null;
        String fileName;
        String fileUrl;
        int filesSize;

        Element compsElem = null;
        compsElem = (Element)document.getElementsByTagName("components").item(0);
        removeChildren(compsElem,"download-url");
        if (editComps)
        {
            compsElem.setAttribute("edit","yes");
        }
        else
        {
            compsElem.setAttribute("edit","no");
        }
        if(acc != null && !acc.isEmpty())
        {
            title = acc.getTitle();
            setElementText("title",title);

            email = acc.getEmail();
            setElementText("email",email);

            directRef = acc.getKwLinkUrl();
            setElementText("kw-link-url",directRef);

            relUrl = acc.getRelativeUrl();
            setElementText("relative-url",relUrl);
            // Download links are added only once the access info reports them initialized; each
            // index gives one element with its file name and URL.
            if(acc.areDownloadUrlsInited())
            {
                filesSize = acc.getDownloadUrlsSize();
                for(int i = 0;i < filesSize;i++)
                {
                    Element downloadElem = document.createElement("download-url");
                    fileName = acc.getDownloadFileName(i);
                    downloadElem.setAttribute("filename",fileName);

                    fileUrl   = acc.getDownloadFileUrl(i);
                    downloadElem.setAttribute("url",fileUrl);
                    compsElem.appendChild(downloadElem);
                }
            }
        }
    }
}
