/*
 * Holds the title, email, link URL and relative URL of an information object, plus an optional
 * table of download file names and URIs. The table needs a set call order: initDownloadUrls once
 * with the entry count, then setDownloadUrl per index. A second init, a set before init, or a size
 * query before init each throws IllegalStateException. isEmpty looks only at the four strings,
 * never at the table.
 */
package com.sap.kw.access;

/**
 * Simple class which holds populated access info for information objects
 */
public class KwIOAccessInfo {
		
	private String title;
	private String email;
	private String kwLinkUrl;
	private String relativeUrl;
	//downloadUrls[i][0] - filename
	//downloadUrls[i][1] - doc uri
	private String[][] downloadUrls;
	private int downloadUrlsSize;
	
	public KwIOAccessInfo(String title, String email, String kwLinkUrl, 
							  String relativeUrl) {
		this.title = title;
		this.email = email;
		this.kwLinkUrl = kwLinkUrl;
		this.relativeUrl = relativeUrl;
		this.downloadUrls = null;
		// The -1 marks the count as unset, so getDownloadUrlsSize throws until initDownloadUrls
		// has run.
		this.downloadUrlsSize = -1;
	}
	
	public String getEmail() {
		return email;
	}

	public String getKwLinkUrl() {
		return kwLinkUrl;
	}

	public String getRelativeUrl() {
		return relativeUrl;
	}

	public String getTitle() {
		return title;
	}
	
	// returns true if there isn't anything stored in this object
	public boolean isEmpty() {
		// A null or whitespace-only string counts as blank, so title "  " with the other three
		// null gives true.
		return (((title == null) || (title.trim().length() == 0)) && 
						((email == null) || (email.trim().length() == 0)) && 
						((kwLinkUrl == null) || (kwLinkUrl.trim().length() == 0)) &&
						((relativeUrl == null) || (relativeUrl.trim().length() == 0)));
	}
	
	// download urls
	public void initDownloadUrls(int size) {
		if (downloadUrls != null)
			throw new IllegalStateException("Download URLS already initialized");
		// A size of 0 still marks the table as initialized, with a count of 0; a negative size
		// makes the array creation throw NegativeArraySizeException.
		this.downloadUrls = new String[size][2];
		this.downloadUrlsSize = size;
	}
	
	public boolean areDownloadUrlsInited() {
		return downloadUrls != null;
	}
	
	public void setDownloadUrl(int index, String fileName, String url) {
		if (downloadUrls == null)
			throw new IllegalStateException("Download URLS not initialized");
		// The index must lie in 0..size-1. Column 0 is the file name and column 1 is the URI.
		downloadUrls[index][0] = fileName;
		downloadUrls[index][1] = url;	
	}
	
	public String getDownloadFileName(int index) {
		// These getters do no init check, so before initDownloadUrls they throw
		// NullPointerException rather than IllegalStateException.
		return downloadUrls[index][0];
	}
	
	public String getDownloadFileUrl(int index) {
		return downloadUrls[index][1];
	}
	
	public int getDownloadUrlsSize() {
		if ((downloadUrls == null) || (downloadUrlsSize == -1))
			throw new IllegalStateException("Download URLS not initialized");		
		return downloadUrlsSize;
	}
}
