package com.sap.kw.actions;

import com.sap.kw.access.KwSearchResults;
import com.sap.kw.framework.ActionMessage;
import com.sap.kw.framework.ActionMessages;
import com.sap.tc.logging.Location;

import java.text.NumberFormat;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This class provides the methods to support the preparation of the XML search
 * result pages.
 * 
 */
public class KwSearchXmlDocument extends KwXmlDocument {
	static final String rcsId = "LogonAction: $Revision: #1 $ $Change: 47288 $ $DateTime: 2013/02/25 08:28:35 $";

	private static final Location trc = Location.getLocation(KwSearchXmlDocument.class
			.getName());

	/**
	 * This method removes any search errors from the XML document and adds the
	 * given errors. Results are added if existent.
	 * 
	 * @param results
	 *            The search results.
	 * @param nf
	 *            The number format used to display the relevance indices.
	 * @param indexBase
	 *            The base from which the search result index is counted.
	 * @param messages
	 *            Receives an info message if there are no results.
	 * @return The next page to display.
	 */
	String prepareXmlDoc(KwSearchResults results, NumberFormat nf, int indexBase, ActionMessages messages) {
		final String thisMethod = "prepareXmlDoc";

		KwSearchResults.Item[] items = null;
		String[][] props = null;
		String[] errors = null;
		String nextPage = "display";
		Element searchErrorsElem = null, searchErrorElem = null, searchResults = null, searchResult = null;
		Text nodeText = null;
		int length = 0, numOfItems = 0;

		// Old error entries are removed; new errors take their place.
		if (results.hasErrors()) {
			errors = results.getErrors();
			length = errors.length;

			// The document must already contain a "searchErrors" element, otherwise removeChildren
			// receives null.
			searchErrorsElem = (Element) document.getElementsByTagName(
					"searchErrors").item(0);
			removeChildren(searchErrorsElem);
	
			for (int i = 0; i < length; i++) {
				searchErrorElem = document.createElement("searchError");
				searchErrorsElem.appendChild(searchErrorElem);
				nodeText = document.createTextNode(errors[i]);
				searchErrorElem.appendChild(nodeText);
			}
		} else {
			removeChildren((Element) document.getElementsByTagName("searchErrors").item(0));
		}

		items = results.getItems();
		if (items != null) {
			numOfItems = items.length;
		}

		// The result list is rebuilt when at least one item exists; with no items the old
		// results are removed and the caller is sent back to the search page instead.
		if (numOfItems > 0) {
			props = results.getProps();
			numOfItems = items.length;

			searchResults = (Element) document.getElementsByTagName(
					"searchResults").item(0);
			// Only the "searchResult" children are removed, so any other children of
			// "searchResults" survive across pages.
			removeChildren(searchResults, "searchResult");

			for (int i = 0; i < numOfItems; i++) {
				searchResult = document.createElement("searchResult");
				searchResults.appendChild(searchResult);

				Element elem = document.createElement("index");
				searchResult.appendChild(elem);
				// The shown index is one-based and continues from the page offset, for example
				// indexBase 20 gives 21 for the first item of the page.
				nodeText = document.createTextNode(Integer.toString(indexBase
						+ i + 1));
				elem.appendChild(nodeText);

				elem = document.createElement("phioClass");
				searchResult.appendChild(elem);
				nodeText = document.createTextNode(items[i].pobjClass);
				elem.appendChild(nodeText);

				elem = document.createElement("phioId");
				searchResult.appendChild(elem);
				nodeText = document.createTextNode(items[i].pobjId);
				elem.appendChild(nodeText);

				elem = document.createElement("loioClass");
				searchResult.appendChild(elem);
				nodeText = document.createTextNode(items[i].objClass);
				elem.appendChild(nodeText);

				elem = document.createElement("loioId");
				searchResult.appendChild(elem);
				nodeText = document.createTextNode(items[i].objId);
				elem.appendChild(nodeText);

				elem = document.createElement("description");
				searchResult.appendChild(elem);
				// props is read in step with items, so getProps must return at least one row per
				// item, with the description in column 0.
				nodeText = document.createTextNode(TextToBeParsed.convertControlChars(props[i][0]));
				elem.appendChild(nodeText);

				elem = document.createElement("ranking");
				searchResult.appendChild(elem);

				String value;
				// A missing ranking column, or any other failure reading it, is logged and treated
				// as a ranking of 0 rather than aborting the page.
				try {
					value = props[i][1];
				} 
                catch (Exception ex) {
                    trc.catching(thisMethod, ex);
                    value = "0";
                }

				try {
					
					// The raw ranking is divided by 100 before formatting, for example "8750"
					// becomes 87.5, which nf then renders before the appended percent sign.
					double r = Double.parseDouble(value);
					r /= 100.0;
					value = nf.format(r);
				} catch (Exception e) {
					// ranking could not be determined
					value = "--";
				}

				nodeText = document.createTextNode(value + "%");
				elem.appendChild(nodeText);
			}
		} 
        else {
            messages.addMessage(new ActionMessage("actions", ActionMessage.INFO, "info.srch.noResults"));
            removeResults();
			// Returning this page sends the user back to the search form; the info message
			// explains why.
			nextPage = "/search.sap";
		}

		return nextPage;
	}

	/**
	 * Removes the "searchResult" children of "searchResults"; its other children stay.
	 */
	void removeResults() {
		removeChildren((Element) document.getElementsByTagName("searchResults").item(0), "searchResult");
	}

	/**
	 * This method adds an input field for entering a search attribute value to
	 * an XML document. The search attribute name and description are provided.
	 * 
	 * @param name
	 *            The search attribute name. The HTML element name is set to
	 *            "srchAttr_" concatenated with "name".
	 * @param desc
	 *            The description of the attribute.
	 */
	public void addSrchAttrInpFld(String name, String desc) {
		Element searchFlds = null, srchAttrInpFld = null;
		Element elemText = null;
		Text textNode = null;

		// The field is appended to the first "area" element, so fields appear in the order these
		// methods are called.
		searchFlds = (Element) document.getElementsByTagName("area").item(0);

		srchAttrInpFld = document.createElement("input");
		searchFlds.appendChild(srchAttrInpFld);
		srchAttrInpFld.setAttribute("name", "srchAttr_" + name);
		srchAttrInpFld.setAttribute("type", "text");
		srchAttrInpFld.setAttribute("size", "80");
		srchAttrInpFld.setAttribute("maxlength", "240");
		srchAttrInpFld.setAttribute("value", "");

		elemText = document.createElement("text");
		srchAttrInpFld.appendChild(elemText);
		textNode = document.createTextNode(desc);
		elemText.appendChild(textNode);
	}

	/**
	 * This method adds a selectable list for entering a search attribute value
	 * to an XML document. The search attribute name and description is
	 * provided.
	 * 
	 * @param name
	 *            The search attribute name. The HTML element name is set to
	 *            "srchAttr_" concatenated with "name".
	 * @param desc
	 *            The description of the attribute.
	 * @param namsAndVals
	 *            The names and the values of the attribute. The attributes are
	 *            provided in the format
	 *            <p>
	 *            namsAndVals[i][0] = <attribute value>;<br>
	 *            namsAndVals[i][1] = <attribute name>;
	 */
	public void addSrchAttrInpFld(String name, String desc, String[][] namsAndVals) {
		Element searchFlds = null, selectElem = null, options = null;
		Element option = null, elemText = null, elemVal = null;
		Text textNode = null;
		int length = 0;

		searchFlds = (Element) document.getElementsByTagName("area").item(0);

		selectElem = document.createElement("select");
		searchFlds.appendChild(selectElem);
		selectElem.setAttribute("name", "srchAttr_" + name);

		elemText = document.createElement("text");
		selectElem.appendChild(elemText);
		textNode = document.createTextNode(desc);
		elemText.appendChild(textNode);

		options = document.createElement("options");
		selectElem.appendChild(options);

		// An option with empty value and text always comes first, so the list can be left without
		// a selection.
		option = document.createElement("option");
		options.appendChild(option);

		elemVal = document.createElement("value");
		option.appendChild(elemVal);
		textNode = document.createTextNode("");
		elemVal.appendChild(textNode);

		elemText = document.createElement("text");
		option.appendChild(elemText);
		textNode = document.createTextNode("");
		elemText.appendChild(textNode);

		// Each row of namsAndVals must hold at least two entries; a null array fails here.
		length = namsAndVals.length;
		for (int i = 0; i < length; i++) {
			option = document.createElement("option");
			options.appendChild(option);

			elemVal = document.createElement("value");
			option.appendChild(elemVal);
			textNode = document.createTextNode(namsAndVals[i][0]);
			elemVal.appendChild(textNode);

			elemText = document.createElement("text");
			option.appendChild(elemText);
			textNode = document.createTextNode(namsAndVals[i][1]);
			elemText.appendChild(textNode);
		}
	}

	/**
	 * This method removes all input field elements.
	 */
	public void remSrchFlds() {
		Element searchFlds = null;

		// Every child of the first "area" is removed, including both text fields and select lists.
		searchFlds = (Element) document.getElementsByTagName("area").item(0);
		removeChildren(searchFlds);

	}

	/**
	 * This method sets the value for an XML element's action to
	 * <i>newAction</i>.
	 * 
	 * @param formElement
	 *            The element in the XML document which contains the "action"
	 *            element.
	 * @param newAction
	 *            The new value of the "action" element.
	 */
	void setAction(String formElement, String newAction) {
		Element elem = null, actionElem = null;
		Node node = null;

		elem = (Element) document.getElementsByTagName(formElement).item(0);
		// Only the first "action" inside the first matching form element is changed, and it must
		// already have a child node, normally its text, or this throws.
		actionElem = (Element) elem.getElementsByTagName("action").item(0);
		node = actionElem.getFirstChild();

		node.setNodeValue(newAction);
	}

	/**
	 * This method sets the value of elements "moreSrchPrev" to <i>prev</i> and
	 * "moreSrchNext" to <i>next</i> respectively.
	 */
	void setPrevNext(String prev, String next) {
		// Both markers are replaced on every call, so a caller must pass the current value for
		// each.
		replaceTextOfElement("moreSrchPrev", prev);
		replaceTextOfElement("moreSrchNext", next);
	}

}
