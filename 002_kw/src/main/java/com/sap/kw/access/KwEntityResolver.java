/*
 * Reads external entities such as DTDs from a local directory: the system ID is first tried as a
 * path under that directory, and if no file is there, only its last name part is tried.
 */
package com.sap.kw.access;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class KwEntityResolver implements EntityResolver {
	
	private String dtdDirectory = null;
	
	public KwEntityResolver (String dtdDir) {
		this.dtdDirectory = dtdDir;
	}

	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		
		File reqDtd = null;
		String fileName = null;
		reqDtd = new File (dtdDirectory, systemId);
		
		if (!reqDtd.exists()){
			fileName = reqDtd.getName();
			reqDtd = new File(dtdDirectory, fileName);
			// If neither file exists, a NullPointerException is thrown, so the parse stops.
			if (!reqDtd.exists())
				throw new NullPointerException("**** File " + systemId + " in directory " + dtdDirectory + "does not exist");
		}
		
		return new InputSource(new FileInputStream(reqDtd));
	}

}
