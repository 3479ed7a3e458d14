/*
 * Declares a package-private serializable class that has no fields or methods.
 */
package com.sap.kw.framework;

import java.io.Serializable;

class ScreenFlowManager implements Serializable {

    
}
