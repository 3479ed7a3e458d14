package com.sap.kw.framework;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 *  This class loads the language specific Resource Texts from the registered
 *  resource bundles.
 **/
public class Messages implements Serializable {

  /**
   * Keys are the logical bundle names given to addBundle; values are the base names passed to
   * ResourceBundle.getBundle. A later addBundle with the same name replaces the earlier path.
   */
  private HashMap nameToPath = new HashMap();    // Message bundles mapped to their filespec


  /**
   * Package-private, so instances are created only within this package and are then filled through
   * addBundle.
   */
  Messages() {                               // Default constructor
  }


  /**
   *  The following attempts to find an appropriate language dependent ResourceText
   *  based on the desired key and the default locale.  If it cannot be found,
   *  this method simply return the key as the the ResourceText.
   *
   *  @param  resourceName  Name of the file containing the ResourceText
   *  @param  key         ResourceText identification
   *
   *  @return             ResourceText or key if no ResourceText possible
   */
public String getMessage( String resourceName, String key) {

    ResourceBundle bundle;
    String theMessage = null;

    // getBundle does not return null when a bundle is missing; it throws MissingResourceException,
    // so for an unregistered name or a missing properties file this method throws rather than
    // falling back to the key.
    bundle = getBundle( resourceName, Locale.getDefault() );

    if ( bundle != null ) {

      try {
        // ResourceBundle.getString throws for an unknown key instead of returning null, which is
        // why theMessage stays null and the key is returned below.
        theMessage = bundle.getString( key );
      }
      catch ( MissingResourceException mre ) {
      }

      if ( theMessage != null )  // Human readable message returned
        return theMessage;
      else
        return key;
    }

    return key;                  // No bundle
  }

  /**
   *  The following attempts to find an appropriate language dependent ResourceText
   *  based on the desired key and the default locale.  If it cannot be found,
   *  this method simply return the key as the the ResourceText.
   *
   *  @param  resourceName  Name of the file containing the ResourceText
   *  @param  key         ResourceText identification
   *  @param  arg         Argument for the message
   *
   *  @return             ResourceText or key if no ResourceText possible
   */

  public String getMessage( String resourceName, String key, String arg) {
      return getMessage(resourceName, key, new String[]{arg});
  }


  /**
   *  The following attempts to find an appropriate language dependent ResourceText
   *  based on the desired key and the default locale.  If it cannot be found,
   *  this method simply return the key as the the ResourceText.
   *
   *  @param  resourceName  Name of the file containing the ResourceText
   *  @param  key     ResourceText identification
   *  @param  args    Arguments for the message
   *
   *  @return         Resource Text or key if no message possible
   */

  public String getMessage( String resourceName, String key, String[] args) {

    ResourceBundle bundle;
    String theMessage = null;

    // Uses the JVM default locale, not the locale of the request.
    bundle = getBundle( resourceName, Locale.getDefault() );

    if ( bundle != null ) {

      try {
        theMessage = bundle.getString( key );
      }
      catch ( MissingResourceException mre ) { }

        if ( theMessage != null ) {  // Human readable message returned and formated
            // The text goes through MessageFormat, so single quotes in the bundle text are escape
            // characters, and a literal apostrophe has to be written as two.
            return format( theMessage, args );
        }
        else
        return key;
    }

    return key;                  // No bundle
  }


  /**
   *  The following attempts to find an appropriate language dependent ResourceText
   *  based on the desired key and Locale lang.  If it cannot be found,
   *  this method simply return the key as the the ResourceText.
   *
   *  @param  resourceName  Name of the file containing the ResourceText
   *  @param  key     ResourceText identification
   *  @param  loc         The Locale used for this text
   *
   *  @return     ResourceText or key if no ResourceText possible
   */

  public String getMessage(String resourceName, String key, Locale loc ) {

    ResourceBundle bundle;
    String theMessage = null;

    bundle = getBundle( resourceName, loc );

    if ( bundle != null ) {

      try {
        theMessage = bundle.getString( key );
      }
      catch (MissingResourceException mre) {}

      // A missing key falls back to the key itself, so this overload never throws for an unknown
      // key once the bundle has loaded.
      if (theMessage==null) theMessage = key; // key is the default message

    }
    else theMessage = key; // key is the default message

    return theMessage;
  }

  /**
   *  The following attempts to find an appropriate language dependent ResourceText
   *  based on the desired key and Locale lang.  It loops over every bundle in the
   *  list of bundles until it finds a key field for the specified locale 
   *
   *  @param  key     ResourceText identification
   *  @param  loc         The Locale used for this text
   *
   *  @return     ResourceText
   *              @throw MissingResourceException
   */


  public String getMessage(String key, Locale loc) {
      String returnValue = null;
	  // Registered bundles are tried in HashMap iteration order, which is unspecified. The nested
	  // getMessage returns the key instead of throwing for a missing key, so the first bundle that
	  // loads ends the loop, even if the key lives in another bundle.
	  for (Iterator rKeys=nameToPath.keySet().iterator(); rKeys.hasNext();) {
		  String rKey = (String)rKeys.next();
		  try {
            returnValue = getMessage(rKey, key, loc);
            // An exception is caught only when a bundle cannot be loaded; in that case the next
            // registered name is tried.
            return returnValue;
	      }
		  catch (MissingResourceException mre) {}
      }

      // Reached only when no bundles are registered or none of them could be loaded.
      throw new MissingResourceException("Key '" + key + "' not found in any bundle","com.sap.fin.webbase.framework.Messages",key);
  }
  
  /**
   *  The following attempts to find an appropriate language dependent ResourceText
   *  based on the desired key and Locale lang.  It loops over every bundle in the
   *  list of bundles until it finds a key field for the specified locale 
   *
   *  @param  key     ResourceText identification
   *  @param  loc         The Locale used for this text
   *  @param  arg         Argument for the message
   *
   *  @return             ResourceText or key if no ResourceText possible
   */

  public String getMessage( String key, Locale loc, String arg) {
      return getMessage(key, loc, new String[]{arg});
  }

  /**
   *  The following attempts to find an appropriate language dependent ResourceText
   *  based on the desired key and Locale lang.  It loops over every bundle in the
   *  list of bundles until it finds a key field for the specified locale 
   *
   *  @param  key     ResourceText identification
   *  @param  loc     The Locale used for this text
   *  @param  args    Arguments for the message
   *
   *  @return         Resource Text or key if no message possible
   */

  public String getMessage( String key, Locale loc, String[] args) {
      // If no bundle text is found, the key itself is passed to MessageFormat, so a key containing
      // braces or quotes is still parsed as a pattern.
      return format(getMessage(key, loc), args);
  }

  /**
   *  The following looks up the language dependent ResourceText for the
   *  desired key and Locale lang and formats it with the argument.
   *
   *  @param  resourceName  Name of the file containing the ResourceText
   *  @param  key     ResourceText identification
   *  @param  loc         The Locale used for this text
   *  @param  arg         Argument for the message
   *
   *  @return             the formatted ResourceText
   */

  public String getMessage( String resourceName, String key, Locale loc, String arg) {
      return getMessage(resourceName, key, loc, new String[]{arg});
  }

  /**
   *  The following looks up the language dependent ResourceText for the
   *  desired key and Locale lang and formats it with the arguments.
   *
   *  @param  resourceName  Name of the file containing the ResourceText
   *  @param  key     ResourceText identification
   *  @param  loc     The Locale used for this text
   *  @param  args    Arguments for the message
   *
   *  @return         the formatted Resource Text
   */

  public String getMessage(String resourceName, String key, Locale loc, String[] args) {
    // Unlike the other overloads, there is no fallback to the key here: a missing bundle or key
    // propagates MissingResourceException to the caller.
    ResourceBundle bundle = getBundle(resourceName, loc);

        return format(bundle.getString(key), args);
  }


  /**
   *  This bundles the name of the bundle file to the actual path name.
   *
   *  @param  name to be used by WebAction
   *  @param  path  the resource Bundle Used by PropertyResourceBundle
   *
   */

  public void addBundle(String name, String path) {
      nameToPath.put(name, path);
  }


  /**
   *  This method returns the ResourceBundle related to the passed bundle name
   *  for the given locale.
   *
   *  @param resourceName name of ResourceBundle
   *  @param loc the Locale of the bundle
   *  @return the Bundle
   */

  private ResourceBundle getBundle( String resourceName, Locale loc ) {
    ResourceBundle bundle = null;
    String bundleName = null;

        // An unregistered resourceName yields a null base name, and ResourceBundle.getBundle then
        // throws NullPointerException.
        bundleName = (String)nameToPath.get(resourceName);
        bundle = PropertyResourceBundle.getBundle( bundleName, loc );

    return bundle;
  }

  /**
   *  The following formats messages with arguments.  Arguments are in the msg in {n}
   *  where n is the number of the argument, starting with 0
   *
   *  @param mes    the message
   *  @param args   the arguments to be replaced in the message
   *
   *  @return       the formatted message string.
   */

  public static String format( String mes, String[] args) {
      // Placeholders are written as {0}, {1} and so on. For example, format("Order {0} saved",
      // {"42"}) returns "Order 42 saved". A null args array is treated as no arguments.
      return MessageFormat.format( mes, args );
  }

}
