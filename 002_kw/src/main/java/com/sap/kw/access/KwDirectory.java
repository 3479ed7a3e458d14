package com.sap.kw.access;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Built from a list of tab-separated lines: the first line marks the export type and charset,
 * tab-led lines are column headers, the rest are item rows.
 */
public class KwDirectory extends KwInfoObject {
	private String charset;

	private HashMap titleLine = new HashMap();
	private List fieldOrder;

	private List dirTopics = new ArrayList();

	private KwDirectoryItem rootTopic;
	private HashMap topicsById;

	/**
	 * @param objClass
	 * @param objId
	 * @param items
	 * @throws NotDirectoryException
	 */
	public KwDirectory(String objClass, String objId, List items) throws NotDirectoryException {
		super(objClass, objId);

		this.fieldOrder = new ArrayList();

		int count = items.size();
		String item;
		String[] fields;
		String name;
		String title;
		KwDirectoryItem curItem = null;

		// Header lines must come before item rows, since a row field only counts when its name
		// already has a title in titleLine.
		for (int i = 0; i < count; i++) {
			Element elem = (Element) items.get(i);
			item = getItemAsString(elem);
			fields = getFieldsFromItem(elem);

			if (i == 0) { // first line
				String typeMarker = fields[0];
				// Any other marker in the first field of the first line means the list is not a
				// directory export.
				if (!typeMarker.equals(IWB_DIRECTORY_EXPORT_FOR_DISPL))
					throw new NotDirectoryException();
				this.charset = fields[2];
			}
			else if (item.startsWith("\t")) { // header line
				// storage for (name, title)
				name = fields[2];
				title = fields[3];
				// only those fields with title
				if (title != null && title.length() > 0 && !name.equals(IWB_READ_FLAG)) {
					// store the titles
					this.titleLine.put(name, title);
					// store the order of the table columns
					this.fieldOrder.add(name);
				}
			}
			else {
				// normal line
				String loioClass = fields[0];
				String loio = fields[1];
				String fieldName = fields[2];
				String fieldTitle = (String) this.titleLine.get(fieldName);
				String value = fields[3];
				int size = this.dirTopics.size();
				boolean inReadFlag = fieldName.equals(IWB_READ_FLAG);

				// Rows for one item must be adjacent: a new item starts whenever the loio differs
				// from the last one, so a loio that shows up again later becomes a second item.
				if (!(size > 0 && loio.equals(curItem.getLoio())) && (fieldTitle != null || inReadFlag)) {
					curItem = new KwDirectoryItem(loio, loioClass);
					this.dirTopics.add(curItem);
				}
				// Fields with no header title, other than the read flag, are dropped.
				if (fieldTitle != null) {
					curItem.setAttribute(fieldName, value);
				}
				else if (inReadFlag) {
					// The item counts as viewed if the value contains the read-flag marker
					// anywhere.
					curItem.setViewed(value.indexOf(IWB_READ_FLAG_X) > -1);
				}
			}
		}

		this.rootTopic = null;
		this.topicsById = null;
		// The first item becomes the root and leaves dirTopics, so row indexes used by the table
		// getters start after the root.
		if (this.dirTopics != null && this.dirTopics.size() > 0) {
			// we have to treat the first entry in dirTopics as the root document of the show tree
			this.rootTopic = (KwDirectoryItem) this.dirTopics.remove(0);

			// build a Map with this guys based on their loio
			// note: the root document is not in the map, you have to call getRootTopicId explicitly
			int size = this.dirTopics.size();
			KwDirectoryItem topic;
			for (int i = 0; i < size; i++) {
				// topicsById stays null when there is only the root; getItemById checks for that.
				if (i == 0)
					this.topicsById = new HashMap();
				topic = (KwDirectoryItem) this.dirTopics.get(i);
				// A loio that appears twice keeps only the later item in the map.
				this.topicsById.put(topic.getLoio(), topic);
			}
		}
	}

	/**
	 * @return String
	 */
	public String getRootTopicId() {
		String result = null;
		if (this.rootTopic != null)
			result = this.rootTopic.getLoio();
		return result;
	}

	/**
	 * @return String
	 */
	public String getRootTopicClass() {
		String result = null;
		if (this.rootTopic != null)
			result = this.rootTopic.getLoioClass();
		return result;
	}

	/**
	 * @param itemLoio
	 * @return KwDirectoryItem
	 */
	public KwDirectoryItem getItemById(String itemLoio) {
		KwDirectoryItem item = null;
		if (topicsById != null)
			item = (KwDirectoryItem) this.topicsById.get(itemLoio);
		return item;
	}

	/**
	 * @return int
	 */
	public int getItemsTableColumnCount() {
		int count = 0;
		if (this.fieldOrder != null)
			count = this.fieldOrder.size();

		return count;
	}

	/**
	 * returns the number of the items in the table
	 * 
	 * @return int
	 */
	public int getItemsTableRowCount() {
		int count = 0;
		if (this.dirTopics != null)
			count = this.dirTopics.size();
		return count;
	}

	/**
	 * @param fieldNum
	 * @return String
	 */
	public String getHeaderFieldTitle(int fieldNum) {
		String title = null;
		String name;

		// Out-of-range column numbers give null instead of an exception.
		if (this.fieldOrder != null && this.titleLine != null && fieldNum > -1 && fieldNum < this.fieldOrder.size()) {
			name = (String) this.fieldOrder.get(fieldNum);
			title = (String) this.titleLine.get(name);
		}
		return title;
	}

	public String getItemFieldValue(int itemNum, int fieldNum) {
		String value = null;
		KwDirectoryItem item;
		String name;

		// Out-of-range row or column numbers give null.
		if (this.fieldOrder != null && this.dirTopics != null && fieldNum > -1 && fieldNum < this.fieldOrder.size() && itemNum > -1 && itemNum < this.dirTopics.size()) {
			item = (KwDirectoryItem) this.dirTopics.get(itemNum);
			name = (String) this.fieldOrder.get(fieldNum);
			value = item.getAttribute(name);
		}
		return value;
	}

	/**
	 * Unlike the other getters, this one does not check the range, so a bad fieldNum throws.
	 */
	public boolean isTitleField(int fieldNum) {
		return DESCRIPTION.equals(this.fieldOrder.get(fieldNum));
	}

	/**
	 * @param itemNum
	 * @return String
	 */
	public String getItemLoio(int itemNum) {
		String loio = null;
		KwDirectoryItem item;
		if (this.dirTopics != null && itemNum > -1 && itemNum < this.dirTopics.size()) {
			item = (KwDirectoryItem) this.dirTopics.get(itemNum);
			loio = item.getLoio();
		}
		return loio;
	}

	/**
	 * @param itemNum
	 * @return String
	 */
	public String getItemLoioClass(int itemNum) {
		String loioClass = null;
		KwDirectoryItem item;
		if (this.dirTopics != null && itemNum > -1 && itemNum < this.dirTopics.size()) {
			item = (KwDirectoryItem) this.dirTopics.get(itemNum);
			loioClass = item.getLoioClass();
		}
		return loioClass;
	}

	/**
	 * @param itemNum
	 * @return boolean
	 */
	public boolean isItemViewed(int itemNum) {
		boolean result = false;
		KwDirectoryItem item;

		if (this.dirTopics != null && itemNum > -1 && itemNum < this.dirTopics.size()) {
			item = (KwDirectoryItem) this.dirTopics.get(itemNum);
			result = item.isViewed();
		}
		return result;
	}

	/**
	 * @param elem
	 * @return String
	 */
	private String getItemAsString(Element elem) {
		// Expects the element's first child to have a text node as its own first child; any other
		// shape throws.
		return elem.getFirstChild().getFirstChild().getNodeValue();
	}

	/**
	 * @param elem
	 * @return String[]
	 */
	private String[] getFieldsFromItem(Element elem) {
		String item = getItemAsString(elem);
		// -1 keeps trailing empty fields, such as an empty title or value.
		return item.split("\\t", -1);
	}
}
