package com.sap.kw.access;

import java.util.Hashtable;

/**
 * Class to hold the results of a search: items, result table headers,
 * a property table per item and header, features and error messages.
 */
public class KwSearchResults
{
    public static final String HDR_TEXT     = "C";  // text format
    public static final String HDR_DATE     = "D";  // date format
    public static final String HDR_READFLAG = "=";  // read flag
    public static final String HDR_RANKING  = "R";  // ranking

    /** Separator between multiple values of one property */
    public static final String SEP_PROPERTY = "; ";
    /** Separator between the features */
    public static final String SEP_FEATURE  = " &nbsp;&nbsp; ** &nbsp;&nbsp; ";


    /**
     *  Header of a search result list
     */
    public static class Header  {
        /** Header name */
        public final String  name;
        /** Header description, shown at the top of the column. */
        public final String  desc;
        /** Data type (<code>HDR_...</code>) */
        public final String  type;
        /** Flag whether this column should contain active links (<code>true</code>) or normal text. */
        public final boolean isLink;

        public Header (String name, String desc, String type, boolean isLink)
        {
            this.name   = name;
            this.desc   = desc;
            this.type   = type;
            this.isLink = isLink;
        }
    }

    /**
     *  Search result origin
     */
    public static class Item {
        /** Object class of the found result -- not of its parent */
        public String  objClass;
        /** Object ID of the found item itself */
        public String  objId;
        /** Object class of the parent */
        public String  pobjClass;
        /** Object ID of the parent */
        public String  pobjId;
        /** Context of parent (and main object, if both are the same) */
        public String  context;

        /** preformatted link string */
        String itslink;

        String features;

        /** Dedicated constructor */
        public Item (String objClass, String objId, String pobjClass, String pobjId, String context)
        {
            this.objClass  = objClass;
            this.objId     = objId;
            this.pobjClass = pobjClass;
            this.pobjId    = pobjId;
            this.context   = context;

            this.itslink   = null;
            this.features  = null;
        }

        /** Returns the feature summary of this item, or an empty string if there is none */
        public String getFeatures()
        {
            return  features==null ? "" : features;
        }

        /** Returns the preformatted link, if any */
        public String getItsLink()
        {
            return  itslink;
        }
    }

    /** error messages */
    private String[]    errors;

    /** result items */
    private Item[]       items;

    /* always != null */
    private Header[]        headers;

    /**
     *  Property values per item (row) and header (column).
     */
    private String[][] props = null;

    /* Hashtables for mapping object and header names to the array indices (Integer values) */
    private Hashtable  idToItem;
    private Hashtable  nameToHeader;

    /* results bookkeeping */
    private boolean bFeatures;
    private boolean bMore;
    private int     fromHit;
    private int     noOfHits;

    private int     lastHit;

    private String  area;
    private String  language;

    /* server path and query of the search */
    private String  itsServer;
    private String  itsQuery;

    /**
     *  Creates the result set; the property table is sized by items and headers
     *  and stays null if there are no items or no headers.
     *  A link header, if any, is moved to the first position.
     */
    public KwSearchResults (
        String  area,       // info base area to find the search results in
        String  language,   // language to search and read the search results in

        int     fromHit, int noOfHits,
        boolean hasFeatures,

        String[]    errors,
        Item[]      items,
        Header[]    headers,
        boolean     hasMore,
        String      lastH
    )
    {
        /* bookkeep */
        this.area       = area;
        this.language   = language;
        this.fromHit    = fromHit;
        this.noOfHits   = noOfHits;

        this.bFeatures  = hasFeatures;
        this.errors     = errors;
        this.items      = items;
        this.headers    = headers;
        this.bMore      = hasMore;

        /* create result set (if input values make it neccessary) */
        this.itsServer  = null;
        this.itsQuery   = null;
        // props stays null when there are no items or no headers, so addProperty and getProps
        // callers must allow for null. A null array throws a NullPointerException here.
        if (items.length==0 || headers.length==0)
            props = null;
        else
            props = new String[items.length][headers.length];

        /* set lastHit */
        Integer lHit;
        // A lastH that is not a number, or is null, makes lastHit 0.
        try {
            lHit = Integer.valueOf(lastH);
        }
        catch (Exception ex) {
            lHit = Integer.valueOf("0");
        };
        this.lastHit = lHit.intValue();

        // Put any link header to the first row
        if (headers.length>0 && !headers[0].isLink) {
            // Search for the first link header; only the first one found is moved.
            int i = 1;
            while (i<headers.length && !headers[i].isLink) i++;
            if (i!=headers.length) {
                Header linkHdr = headers[i];
                // Headers before the link shift one place right, which keeps their order. For
                // example, [A,B,L,C] becomes [L,A,B,C].
                while (i>0) {
                    headers[i] = headers[i-1];
                    i--;
                }
                headers[i] = linkHdr;
            }
        }

        /* make hashtable */
        idToItem = new Hashtable(items.length*2);
        for (int i=0; i<items.length; i++) {
            Integer I = Integer.valueOf(i);
            // If several items share an id, the later index replaces the earlier one; a child's
            // objId can also shadow another item's pobjId.
            idToItem.put (items[i].pobjId, I);

            // the item can also be found by its own object id
            if (items[i].objId!=null)
                idToItem.put (items[i].objId, I);
        }

        /* make header hashtable */
        nameToHeader = new Hashtable(headers.length);
        for (int i=0; i<headers.length; i++) {
            Integer I = Integer.valueOf(i);
            nameToHeader.put (headers[i].name, I);
        }
    }

    /** Sets the last hit from the backend value (0 if it is not a number) */
    public void addLastHit(String lastHitFromBackend)
    {
        // set lastHit
        Integer lHit;
        try {
            lHit = Integer.valueOf(lastHitFromBackend);
        }
        catch (Exception ex) {
            lHit = Integer.valueOf("0");
        };
        lastHit = lHit.intValue();
    }


    /** Gets the last hit, never negative */
    public int getLastHit() {
        // A negative value stored earlier is clamped to 0 and saved on first read.
        if (lastHit < 0) lastHit = 0;
        return lastHit;
    }

    /** Gets the array index for the specified item of the results (or -1 if it does not appear) */
    public int getItemIndex(String objId)
    {
        Integer I = (Integer)idToItem.get(objId);
        return  I==null ? -1 : I.intValue();
    }

    /** Gets the array index for the specified header of the results (or -1 if it does not appear) */
    public int getHeaderIndex(String id)
    {
        Integer I = (Integer)nameToHeader.get(id);
        return  I==null ? -1 : I.intValue();
    }

    /** Adds a property value to the result table (if the table is null, nothing is added) */
    void addProperty(String objId, String header, String value)
    {
        if (props == null)
            return;

        // Unknown items or headers are dropped silently.
        int i = getItemIndex(objId);
        if (i==-1)
            return;
        int h = getHeaderIndex(header);
        if (h==-1)
            return;

        // add value
        if (props[i][h] == null)
            props[i][h] = value;

        else {
            // separate multiple values
            props[i][h] += SEP_PROPERTY;
            props[i][h] += value;
        }
    }

    /** Adds a feature to the item (if the item is not found, nothing is added) */
    void addFeature(String objId, String feature)
    {
        int i = getItemIndex(objId);
        if (i==-1)
            return;
        Item item = items[i];

        if (item.features == null)
            item.features = feature;
        else {
            // separate multiple features
            item.features += SEP_FEATURE;
            // Features are joined with SEP_FEATURE, which contains HTML non-breaking spaces.
            item.features += feature;
        }
    }

    /** Returns, if any errors for this search occured */
    public boolean hasErrors()
    {
        return  errors!=null && errors.length!=0;
    }
    /**
     *  Returns the error messages of this search
     *  @return error messages
     */
    public String[] getErrors()
    {
        return  errors;
    }


    /** Array of items in the same sequence as the property rows */
    public Item[]    getItems()
    {
        return  items;
    }

    /** Header columns */
    public Header[] getHeaders()
    {
        return  headers;
    }

    /**
     *  Table of property values, rows in item order, columns in header order.<br>
     *  Attention: null if there are no items or no headers.
     */
    public String[][] getProps ()
    {
        return  props;
    }

    /** from offset */
    public int getFromHit()
    {
        return  fromHit;
    }

    /** no of hits in this result */
    public int getNoOfHits()
    {
        return  noOfHits;
    }


    /** indicator, whether the results have features */
    public boolean hasFeatures()
    {
        return  bFeatures;
    }

    /** indicator, whether there are more results to fetch */
    public boolean hasMore()
    {
        return  bMore;
    }

    /** Returns the server path of this search */
    public String getItsServerPath()
    {
        return  itsServer;
    }

    /** Returns the server query of this search */
    public String getItsServerQuery()
    {
        return  itsQuery;
    }

    /** Get the area of this search */
    public String getArea()
    {
        return  area;
    }

    /** Get the language of this search */
    public String getLanguage()
    {
        return  language;
    }

}
