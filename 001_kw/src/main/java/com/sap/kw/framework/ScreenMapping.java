package com.sap.kw.framework;

import com.sap.tc.logging.Location;

import java.io.Serializable;
import java.util.HashMap;

// -----------------------------------------------------------------------
/**
 * Mapping from screen selectors to concrete screen names.
 *
 */
class ScreenMapping implements Serializable {

	private static final long serialVersionUID = 8920227544076681645L;
	// --- trace location for this class
  private static final Location trc = Location.getLocation( ScreenMapping.class.getName() );

  private HashMap screenPathMap = new HashMap();

    //---------------------------------------------------------------------------
  /**  
   *  Returns the path for the given screen.
   */
  String getPath( String screen ) {
      // Lookups ignore case because addPath stores keys in lowercase.
      String lowCasedScreen = screen.toLowerCase();
      String path = (String) screenPathMap.get(lowCasedScreen);
      if (path == null) {
    	  // remove context information and try again
    	  screen = removeCtxtInfo(screen);
          lowCasedScreen = screen.toLowerCase();
          path = (String)screenPathMap.get(lowCasedScreen);
          if (path == null) {
             // try default screen
    	     path = (String) screenPathMap.get("default");
          }
      }
      return path;
  }    

    //---------------------------------------------------------------------------
  /** 
   *  Adds the mapping from the screen selector to the 
   *  given path.
   */
  void addPath(String screen, String path) {
	  String lowCasedScreen = screen.toLowerCase();
	  if (screenPathMap.containsKey(lowCasedScreen)) {
          trc.debugT("duplicate screen definition: " + screen);
      } 
      // When a key is duplicated, the later definition wins.
      screenPathMap.put(lowCasedScreen, path);
  }
  
  	private String removeCtxtInfo(String screen) {
		// TODO: remove context information
  	    return screen;
  	}
  
}
