package com.sap.kw.access;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * This class represents the attributes of information objects.
 */
public class KwIOProperty extends KwStatics {

  /** This delimiter is used to delimit the entries of a value for multivalued properties */
  public static final String DELIMITER=",";

  private String name;
  private String description;
  private String value;
	private boolean maintainable;
  private boolean hidden;
  private String  sortFactor;
  private boolean indexRelevant ;
  private boolean date;
  private boolean mandatory;
  private boolean unique;
  private int     length;
  private boolean loioAttr;

  private Map valueRangeAccess;
  private List valueRangeOrder;

  public KwIOProperty(String name, String description, String value, String sortFactor) {
    this.name        = name;
    this.description = description;
    this.value      = value;
    this.maintainable = false;
    this.hidden      = false;
    this.sortFactor  = sortFactor;
    this.indexRelevant = true;
    this.date        = false;
    this.mandatory   = false;
    this.unique      = true;
    this.length      = 0;
    this.loioAttr    = false;

    this.valueRangeAccess = null;
    this.valueRangeOrder  = null;
  }


  public String getDescription() {
    return description;
  }

  /**
   * Makes it possible to add another value for multivalued properties.
   * @param value - the value which is to be added
   * @see setMandatory, isMandatory
   */
  public void addValue(String value) {
    // Appends with a comma, so "a" then addValue("b") gives "a,b"; with a null value it yields
    // "null,b". Neither unique nor length is checked here.
    this.value += this.DELIMITER+value;
  }

  /**
   * This can be set for properties which must assigned a value before an information object is released.
   * @param mandatory - if this is set to true a property must hold a value before it can be saved,
   *                    if it is set to false a value is not necessary
   * @see addValue, isMandatory
   */
  public void setMandatory(boolean mandatory) {
    this.mandatory = mandatory;
  }

  /**
   * @see setMandatory
   */
  public boolean isMandatory() {
    return this.mandatory;
  }

  /**
   * This can be set for properties which can only hold a single value, => not multivalued
   * @param unique - if this is set to true only a single value can be assigned to this property,
   *                      if it is set to false the property is multivalued
   */
  public void setUnique(boolean unique) {
    this.unique = unique;
  }

  /**
   * @see setUnique
   */
  public boolean isUnique() {
    return this.unique;
  }

  /**
   * The maximum length of characters.
   */
  public void setLength(int length) {
    this.length = length;
  }

  /**
   * @see setLength
   */
  public int getLength() {
    return this.length;
  }

  public void setLoioAttr(boolean loioAttr) {
    this.loioAttr = loioAttr;
  }

  public boolean isLoioAttr() {
    return this.loioAttr;
  }

  /**
   * Denotes whether or not this property is hidden
   * @param hidden - set to true if this property is hidden, else false
   */
  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  /**
   * @see setHidden
   */
  public boolean isHidden() {
    return this.hidden;
  }

  /**
   * Denotes whether or not this property is relevant to indexing of an information object
   * @param indexRelevant - set to true if this property is relevant to indexing, else false
   */
  public void setIndexRelevant(boolean indexRelevant) {
    this.indexRelevant = indexRelevant;
  }

  /**
   * @see setIndexRelevant
   */
  public boolean isIndexRelevant() {
    return this.indexRelevant;
  }

  /**
   * Denotes whether or not this property can be maintained during the creation of an information object
   * @param maintainable - set to true if this property can be maintained, else false
   */
  public void setMaintainable(boolean maintainable) {
    this.maintainable = maintainable;
  }

  /**
   * @see setMaintainable
   */
  public boolean isMaintainable() {
    return this.maintainable;
  }

  /**
   * Denotes whether this property holds date values
   * @param date - set to true, if this property holds date values, else false
   */
  public void setDate(boolean date) {
    this.date = date;
  }

  /**
   * @see setDate
   */
  public boolean isDate() {
    return this.date;
  }


  public String getName() {
    return name;
  }

  /**
   * The values of a property are not language dependent, the value is comparable to a String => length is not fixed, but limited in most cases.<br>
   * For multivalued properties a ',' is used to delimit the single values.
   */
  public String getValue() {
    return value;
  }

  /**
   * The sort factor describes the order of the properties. Whether it is sorted alphabetically, by insertion sequence, numerically or by date.
   */
  public String getSortFactor() {
    return sortFactor;
  }

  /**
   * A property may define a certain range of values.<br>
   * If a property holds a range of values you can ask for it by .hasValueRange() and if so use this code to go through them:<br>
   * <tt>
   * String[] values = prop.getValueRangeValues();<br>
   * for (int i=0;i<values.length;i++) {<br>
   *   String val = values[i];<br>
   *   ..<br>
   * }<br>
   * </tt>
   */
  public boolean hasValueRange() {
    boolean res = false;
    // A range exists only when both collections are present and non-empty; an empty pair counts as
    // no range.
    if (this.valueRangeAccess != null && this.valueRangeOrder != null) {
      int sz1 = this.valueRangeAccess.size();
      int sz2 = this.valueRangeOrder.size();
      if (sz1 == sz2 && sz1 > 0) {
        res = true;
      }
      else if (sz1 != sz2) {
        // The map and list are filled together, so differing sizes mean they drifted apart, for
        // example after adding the same value twice.
        throw new IllegalStateException("Sizes do not match");
      }
    }
    return res;
  }

  /**
   * Only for properties with a value range.<br>
   * @see hasValueRange
   */
  public int getValueRangeSize() {
    int sz = 0;
    if (this.hasValueRange()) {
      sz = this.valueRangeOrder.size();
    }
    return sz;
  }

  /**
   * Populates a value range list. Should be set for mandatory fields.<br>
   * @param value - will become a value of a value range defined by the property
   * @param desc - a description of the value
   * @see hasValueRange, setMandatory
   */
  public void addValueRangeValue(String value, String desc) {
    // Both collections are recreated whenever no range exists yet, which is also the case when
    // they exist but are empty.
    if (!this.hasValueRange()) {
      this.valueRangeAccess = new Hashtable();
      this.valueRangeOrder  = new ArrayList();
    }
    // A duplicate value overwrites its description and keeps its place in the list.
    if (this.valueRangeAccess.put(value, desc) == null) {
      this.valueRangeOrder.add(value);
    }
  }

  /**
   * If a property holds a range of values you can ask for it by .hasValueRange() and if so use this code to go through them:<br>
   * <tt>
   * String[] values = prop.getValueRangeValues();<br>
   * for (int i=0;i<values.length;i++) {<br>
   *   String val = values[i];<br>
   *   ..<br>
   * }<br>
   * </tt>
   *
   * @see hasValueRange
   */
  public String[] getValueRangeValues() {
    String[] values = null;
    if (this.hasValueRange()) {
      // Returns values in insertion order; the result is null, not an empty array, when there is
      // no range.
      values = (String[]) this.valueRangeOrder.toArray(new String[0]);
    }
    return values;
  }

  /**
   * Enables you to index your way through the possible values of a value range.<br>
   * @param i - an index which should start at 0
   */
  public String getValueRangeValue(int i) {
    // This reads the list directly without hasValueRange, so it throws NullPointerException before
    // any value was added.
    return (String) this.valueRangeOrder.get(i);
  }

  /**
   * Can return the description of a value in a value range, if there is any of course,
   * otherwise it holds no description.
   */
  public String getDescForRangeValue(String value) {
    String desc = null;
    if (this.hasValueRange()) {
      desc = (String) this.valueRangeAccess.get(value);
    }
    return desc;
  }

  /**
   * If the property holds a value range the value has to fit into it, if no value range is defined a value must be <= length
   * @return true, if successfully set.
   * @see isAllowedValue
   * @see hasValueRange
   */
  public boolean setValue(String value) {
    boolean res = false;
    if (this.isAllowedValue(value)) {
      this.value = value;
      res = true;
    }
    return res;
  }

  /**
   * If the property holds a value range the value has to fit into it, if no value range is defined a value must be <= length
   * @see hasValueRange
   */
  public boolean isAllowedValue(String value) {
    boolean res = false;
    // The length applies without a value range only; it defaults to 0, so until setLength is
    // called only the empty string passes there. A null value is always rejected.
    if (value != null) {
      if (this.hasValueRange()) {
        // The check is an exact, case-sensitive match against the range values in insertion order.
        for (int i=0;i<this.valueRangeOrder.size();i++) {
          if (value.equals((String)this.valueRangeOrder.get(i))) {
            res = true;
            break;
          }
        }
      }
      else {
        res = value.length() <= this.length;
      }
    }
    return res;
  }

  /**
   * Mostly for multiple values.
   * @return the values of the property as List.
   */
  public List splitValue() {
    return this.splitValue(this.value);
  }

  /**
   * Mostly for multiple values.
   * @return the values of the property as List.
   */
  public List splitValue(String toSplit) {
    List values = new ArrayList();
    // Unique properties, "" and a lone "," come back as one element, unsplit. A null argument
    // throws here.
    if (this.isUnique() || toSplit.length() == 0 || toSplit.equals(this.DELIMITER)) {
      values.add(toSplit);
    }
    else {
      int pos = 0;
      int pos2 = 0;
      int delilen = DELIMITER.length();
      int len = toSplit.length();
      while (pos2 > -1) {
        pos2 = toSplit.indexOf(DELIMITER, pos);
        // A trailing comma ends the loop without adding an empty last element: "a,b," gives [a,
        // b], while "a,,b" gives [a, "", b].
        if (pos2 == len-1) {
          values.add(toSplit.substring(pos,pos2));
          pos2 = -1;
        }
        else if (pos2 == -1) {
          values.add(toSplit.substring(pos));
        }
        else {
          values.add(toSplit.substring(pos,pos2));
        }
        // When pos2 is -1 this sets pos to 0, but the while condition ends the loop first, so the
        // value is never used.
        pos = pos2+delilen;
      }
    }
    return values;
  }

}
