/*
 * Holds a file's name, content type and bytes; the array reference is stored as given and
 * getContent returns that same array, so any changes to it are shared.
 */
package com.sap.kw.access;

/**
 * Holds the name, content type and binary content of a file.
 */
public class KwFileContentBinary {

	public static int LINE_LENGTH = 1022;
	private String fileName;
	private String fileContentType;
	private byte[] content;
	
	public KwFileContentBinary(String fileName, String fileContentType, byte[] content) {
		this.fileName = fileName;
		this.fileContentType = fileContentType;
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}

	public String getFileContentType() {
		return fileContentType;
	}

	public String getFileName() {
		return fileName;
	}

}
