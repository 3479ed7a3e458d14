package com.sap.kw.access;

/**
 *  Extended Class with basic member description and ranking
 *  used to hold the results of searching into the SAP R/3 database
 */
public class KwSrchResult extends KwInfoObject {

    /** Description */
    private String description;

    /** Ranking of search */
    private String ranking;

    /**
     *  Constructor.
     *
     *  @param objClass    Object Class of the search result.
     *  @param objId       Object ID of the search result.
     *  @param description Description of the search result.
     *  @param ranking     Ranking of the search
     */
    public KwSrchResult(String objClass, String objId, String description, String ranking) {
        // The object class and id are passed to KwInfoObject; description and ranking are stored
        // exactly as given.
        super(objClass, objId);
        this.description = description;
        this.ranking = ranking;
    }

    /**
     *  Returns the specified ranking of this search result.
     *  @return Returns the ranking of the search result
     */
    public String getRanking() {
        // The ranking is kept as a string, as delivered.
        return ranking;
    }

    /**
     *  Returns the specified description of this search result.
     *  @return Returns the description of the search result
     */
    public String  getDescription() {
        return description;
    }

} // end class
