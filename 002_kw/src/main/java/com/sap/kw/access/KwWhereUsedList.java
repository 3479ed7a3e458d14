package com.sap.kw.access;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * KwWhereUsedList handles the result of a where-used/used-in request.
 */
public class KwWhereUsedList{
  private List whereUsed;
  /**
   * Kept in step with the number of stored items by replaceItemWithList; add does not change it,
   * so rows added beyond the constructor length cannot be read by index.
   */
  private int length;

  private static class ListItem{
    KwInfoObject strucObject;
    KwInfoObject contentObject;
    String strucDesc;

    ListItem( KwInfoObject sio, KwInfoObject cio ) {
      this.strucObject  = sio;
      this.contentObject = cio;
      this.strucDesc = null; // filled later on by setStructDescription
    }
  }

  /**
   * Creates a new KwWhereUsedList with a specified number of rows.
   *
   * @param len
   */
  public KwWhereUsedList( int len ) {
    this.length  = len;
    this.whereUsed = new ArrayList(length);
  }

  /**
   * Gives the length of this KwWhereUsedList.
   *
   * @return int
   */
  public int getLength() {
    return this.length;
  }

  /**
   * Adds a structure object and content object.
   *
   * @param objStruc
   * @param objContent
   */
  public void add( KwInfoObject objStruc, KwInfoObject objContent ) {
    ListItem item = new ListItem( objStruc, objContent );
    this.whereUsed.add( item );
  }

  /**
   * Returns the structure object in line pos.
   * If pos is out of range null is returned
   *
   * @param pos
   * @return KwInfoObject
   */
  public KwInfoObject getStrucObject( int pos ) {
    KwInfoObject result = null;
    // Positions outside 0..length-1 yield null instead of throwing.
    if( pos > (-1) && pos < this.length ) {
      ListItem item = (ListItem)this.whereUsed.get( pos );
      if( item != null )
        result = item.strucObject;
    }
    return result;
  }

  /**
   * Returns the content object in line pos.
   * If pos is out of range null is returned.
   *
   * @param pos
   * @return KwInfoObject
   */
  public KwInfoObject getContentObject( int pos ) {
    KwInfoObject result = null;
    if( pos > (-1) && pos < this.length ) {
      ListItem item = (ListItem)this.whereUsed.get( pos );
      if( item != null )
        result = item.contentObject;
    }
    return result;
  }

  /** Replace the given item (pos addressed) with the given list.
   ** The items of the replacing list are inserted to the same line.
   ** Reference:<br>
   ** <pre>
   **
   **          1 S1 C1 <- replace this with list
   **          2 S2 C2
   **                 1 S3 C3 <- insert the elements of the replacement list...
   **                 2 S4 C4
   **                           3 S5 C5
   **
   ** </pre>
   ** @param pos
   ** @param replacement
   ** @returns true after success else false
   */
  public boolean replaceItemWithList( int pos, KwWhereUsedList replacement ) {
    boolean replacementDone = false;
    if( pos > (-1) && pos < this.length ) {
      if( ( replacement != null ) && ( replacement.getLength() > 0 ) ) {
        this.whereUsed.remove( pos );
        // Inserting at pos from the last element down leaves the replacement items in their own
        // order starting at pos; for example, replacing row 1 of A,B,C with X,Y gives A,X,Y,C.
        for( int i=(replacement.getLength()-1); i>-1; i-- ) {
          ListItem item = new ListItem( replacement.getStrucObject(i), replacement.getContentObject(i) );
          this.whereUsed.add( pos, item );
        }
        // The length is taken from the list size again, because the replacement may add or remove
        // rows.
        this.length = this.whereUsed.size();
        replacementDone = true;
      }
    }
    return replacementDone;
  }

  /**
   * Sets the description of a structure object in line pos.
   *
   * @param pos
   * @param desc
   */
  public void setStructDescription( int pos, String desc ) {
    if( pos > (-1) && pos < this.length ) {
      ListItem item = (ListItem)this.whereUsed.get( pos );
      if( item != null ) item.strucDesc = desc;
    }
  }

  /**
   * Returns the structure description of the object in line pos.
   *
   * @param pos
   * @return String
   */
  public String getStructDescription( int pos ) {
    String result = null;
    if( pos > (-1) && pos < this.length ) {
      ListItem item = (ListItem)this.whereUsed.get( pos );
      if( item != null )
        result = item.strucDesc;
    }
    return result;
  }

  /**
   * Sorts this list using the structure description as sort compare string.
   */
  public void sort() {
    // Every item must have a description set through setStructDescription first, since a null
    // strucDesc causes a NullPointerException during the sort.
    Collections.sort( this.whereUsed, 
                      new Comparator() {
                        public int compare( Object first, Object second ) {
                          ListItem firstItem  = (ListItem)first;
                          ListItem secondItem = (ListItem)second;
                          return firstItem.strucDesc.compareTo( secondItem.strucDesc );
                        }
      } );
  }

}
