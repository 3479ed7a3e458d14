package com.sap.kw.basics;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts the rows of String tables in place by one column. The sorts are stable: rows with equal
 * values keep their order.
 */
public final class TableSortHelper {

  private TableSortHelper() {
  }

  /** Sorts the rows by the text in column. */
  public static void sort(String[][] table, final int column) {
    Arrays.sort(table, new Comparator() {
      public int compare(Object o1, Object o2) {
        // A null cell, or a row with no such column, throws out of sort. Order follows
        // String.compareTo, so upper case sorts before lower case.
        return ((String[]) o1)[column].compareTo(((String[]) o2)[column]);
      }
    });
  }

  /**
   * Sorts the rows by the text in column, but puts the rows whose key (column 0) is empty or null
   * first.
   */
  public static void sortEmptyKeysFirst(String[][] table, final int column) {
    Arrays.sort(table, new Comparator() {
      public int compare(Object o1, Object o2) {
        String[] r1 = (String[]) o1;
        String[] r2 = (String[]) o2;
        boolean empty1 = r1[0] == null || r1[0].length() == 0;
        boolean empty2 = r2[0] == null || r2[0].length() == 0;
        if (empty1 != empty2) {
          // Example, sorting by column 1: {"","z"}, {"b","a"}, {null,"y"} become {null,"y"},
          // {"","z"}, {"b","a"}.
          return empty1 ? -1 : 1;
        }
        return r1[column].compareTo(r2[column]);
      }
    });
  }
}
