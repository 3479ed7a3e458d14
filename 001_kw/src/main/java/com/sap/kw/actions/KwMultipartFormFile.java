/*
 * Holds one uploaded file part from a multipart request: its field name, base file name, content
 * type and raw bytes. All four are set once in the constructor and read through getters.
 */
package com.sap.kw.actions;

public class KwMultipartFormFile {
	
	private String inputName;
	
	private String fileName;
	
	private String fileContentType;
	
	private byte[] content;
	
	public KwMultipartFormFile(String inputName, String fileName, String fileContentType, byte[] content) {
		this.inputName = inputName;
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
	
	public String getInputName() {
		return inputName;
	}
}
