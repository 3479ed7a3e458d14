/*
 * Parses a multipart/form-data request body eagerly in the constructor, sorting it into plain form
 * values and uploaded file parts. The constructor checks the content type and declared length,
 * extracts the boundary, and then calls parse. parse skips to the first boundary line and calls
 * readNextPart in a loop. Each call reads one part's header lines and its body up to the next
 * boundary, then passes both to createPart. Every read goes through the shared line buffer, so
 * each readLine overwrites the previous line, and getInputs and getFileParts only return what the
 * constructor has already collected.
 */
package com.sap.kw.actions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 *
 * KwMultipartFormData takes a request which use multipart/form-data encoding and provides access to the 
 * contained form values and uploaded files, if any.
 *   
 */
public class KwMultipartFormData {
	
    private final static String MULTIPART_FORM_DATA = "multipart/form-data";
    
    private final static String CONTENT_TYPE = "Content-Type";
    
    /**
     * Limit on the declared Content-Length, 20 * 1024 * 1024 = 20971520 bytes; it is checked
     * before any body byte is read.
     */
    private final static int MAX_POST_SIZE = 20 * 1024 * 1024; // 20 MB    
            
    /**
     * ISO-8859-1 maps each byte to one char, so decoding header lines, boundary prefixes and field
     * values never fails on arbitrary bytes.
     */
    private final static String DEFAULT_ENCODING = "ISO-8859-1";
    
    private String encoding;
    
    private String boundary;
    
    /**
     * Includes the leading "--"; readBody decodes only this many leading bytes of each line when
     * looking for the boundary.
     */
    private int boundaryLength;
    
    /**
     * readLine fills at most 4096 bytes, so a longer body line arrives in several pieces, each
     * handled like a separate line.
     */
    private byte[] line = new byte[ 4 * 1024 ];
    
    /**
     * Plain fields keyed by input name; setProperty makes a repeated name keep only its last
     * value.
     */
    private Properties inputs = new Properties();
    
    /**
     * KwMultipartFormFile entries in the order their parts appear in the body.
     */
    private List files = new ArrayList();
    

    public KwMultipartFormData(HttpServletRequest request) {
    	this(request, DEFAULT_ENCODING);
    }
    
    public KwMultipartFormData(HttpServletRequest request, String encoding) {
    	this.encoding = encoding == null ? DEFAULT_ENCODING : encoding;
    	
        String type = request.getHeader(CONTENT_TYPE);
        
        if (type == null || !type.startsWith(MULTIPART_FORM_DATA))
        	throw new RuntimeException("Invalid content type: " + type);
        
        // getContentLength returns -1 when the header is absent, which is rejected next.
        int size = request.getContentLength();
        
        if (size < 0)
        	throw new RuntimeException("Unknown request size: " + size);
            
        if (size > MAX_POST_SIZE)
            throw new RuntimeException("Total request size ("+size+" bytes) exceeds the allowed maximum ("+MAX_POST_SIZE+" bytes)");

        
        // pos + 9 skips "boundary=", so "multipart/form-data; boundary=abc" yields "abc" and,
        // after the prefix below, "--abc".
        int pos = type.lastIndexOf("boundary=");
        
        if (pos == -1) {
            throw new RuntimeException("No multipart boundary was found");
        }
        
        boundary = type.substring(pos + 9);
        
        // A quoted value keeps the text between the first and the last quote.
        if (boundary.charAt(0) == '"') {
            pos = boundary.lastIndexOf("\"");
            boundary = boundary.substring(1, pos);
        } else if (boundary.indexOf(';') > -1) {
            // a parameter after the boundary, such as charset, is not part of it
            boundary = boundary.substring(0, boundary.indexOf(';')).trim();
        }
        
        // Delimiter lines start with "--" plus the boundary; the closing "--abc--" also starts
        // with this string.
        boundary = "--" + boundary;
        
        boundaryLength = boundary.length();
        
        
        try {
        	// Wrapping every failure, IOException included, means the constructor either finishes
        	// parsing or throws unchecked.
        	parse(request.getInputStream());
        } catch (Exception e) {
        	throw new RuntimeException(e);
        }
    } 
    

    public Properties getInputs() {
        return inputs;
    }

    public List getFileParts() {
        return files;
    }
    

    /**
     * The stream is closed in finally, so it is released even when no boundary is found or a part
     * is malformed.
     */
    private void parse(ServletInputStream in) throws IOException {
    	try {
	        boolean found = findNextPartBegin(in);
	        
	        if (! found) 
	        	throw new RuntimeException("Request body has no boundary");
	        
	        while (readNextPart(in));
    	} finally {
    		in.close();
    	}
    }

    /**
     * Skips preamble lines and returns true at the first line starting with the boundary, or false
     * at end of stream.
     */
    private boolean findNextPartBegin(ServletInputStream in) throws IOException {
    	boolean result = false;
        int bytesRead = in.readLine(line, 0, line.length);
        String s = null;
        
        while (bytesRead > -1) {
            s = new String(line, 0, bytesRead, encoding);
            
            if (s.startsWith(boundary)) {
                result = true;
                break;
            }
            
            bytesRead = in.readLine(line, 0, line.length);
        }
        
        return result;
    }
    
    /**
     * Returns false only when no header lines could be found before end of stream, which ends the
     * loop in parse; after the closing boundary the next read hits end of stream and yields an
     * empty list.
     */
    private boolean readNextPart(ServletInputStream in) throws IOException {
    	boolean result = false;
        List headerLines = readHeaderLines(in);

        /*
         * Skip parts without header lines until a part with headers
         * is found or the input ends.
        */
        
        while (headerLines.size() == 0 && findNextPartBegin(in)) {
            headerLines = readHeaderLines(in);
        }
        
        if (headerLines.size() == 0) {
            return result;
        }
        
        // readBody consumes the following boundary line, so the next readHeaderLines starts at
        // that part's headers.
        byte[] body = readBody(in);
        
        result = createPart(headerLines, body);
        
        return result;
    }
    
    /**
     * Stops at the empty line that separates headers from body, or at end of stream; trailing CRLF
     * or LF is stripped.
     */
    private List readHeaderLines(ServletInputStream in) throws IOException {
    	List result = new ArrayList();
        int bytesRead = in.readLine(line, 0, line.length);
        
        String val = null;
        
        while (bytesRead > -1) {
            val = getStringValue(line, 0, bytesRead); 
            
            if (val.length() == 0)
                break;
            
            result.add(val);
            
            bytesRead = in.readLine(line, 0, line.length);
        }
        
        return result;
    }
    
    /**
     * Each line's last two bytes are held back and written only if another non-boundary line
     * follows, dropping the line break before the boundary: lines "ab\r\n", "cd\r\n" and then the
     * boundary give "ab\r\ncd".
     */
    private byte[] readBody(ServletInputStream in) throws IOException {
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bytesRead = in.readLine(line, 0, line.length);
        
        String val = null;
        // new line before the boundary need to be ignored
        byte[] prevLastTwo = null;
        byte[] curLastTwo = null;
        
        while (bytesRead > -1) {
        	curLastTwo = null;
        	if (bytesRead >= 2) {
        		curLastTwo = new byte[2];
        		System.arraycopy(line, bytesRead - 2, curLastTwo, 0, 2);
        	} else if (bytesRead == 1) {
        		curLastTwo = new byte[1];
        		System.arraycopy(line, 0, curLastTwo, 0, 1);
        	}
        	
            val = getStringValue(line, 0, boundaryLength); 
            
        	if (val.startsWith(boundary))
            	break;
            else {
            	if (prevLastTwo != null)
            		out.write(prevLastTwo);
            	// Lines of one or two bytes write nothing here; their bytes go out through
            	// prevLastTwo on the next round.
            	if (bytesRead > 2)
            		out.write(line, 0, bytesRead - 2);
            }
            prevLastTwo = curLastTwo;
            
            bytesRead = in.readLine(line, 0, line.length);
        }
        byte[] result = out.toByteArray();
        out.close();
        out = null;
        
        return result;
    }
    
    /**
     * Removes a single trailing CRLF, or else a single LF, from the decoded text.
     */
    private String getStringValue(byte[] bytes, int offset, int length) throws IOException {
        StringBuffer buf = new StringBuffer();
        buf.append(new String(bytes, offset, length, encoding));
        int len = buf.length();

        if (len >= 2 && buf.charAt(len - 2) == '\r' && buf.charAt(len - 1) == '\n'){ // ends with \r\n
        	buf.setLength(len - 2);
        } else if (len >= 1 && buf.charAt(len - 1) == '\n') { // ends with \n
        	buf.setLength(len - 1);
        }

        return buf.toString();
    }
    
    /**
     * Header names are matched case-insensitively; a part with a filename parameter, even an empty
     * one, becomes a file, otherwise a plain field.
     */
    private boolean createPart(List headerLines, byte[] body) throws IOException {
    	boolean result = false;
        String headerLine = null;
        String lowCasedLine = null;
        String inputName = null;
        String fileName = null;
        String fileContentType = "text/plain";
        String[] names = null;
        
        int len = headerLines.size();

        for (int i = 0; i < len; i++) {
        	headerLine = (String)headerLines.get(i);
            lowCasedLine = headerLine.toLowerCase();
            
            if (lowCasedLine.startsWith("content-disposition: form-data;")) {
            	names = extractNames(headerLine, lowCasedLine);
            	inputName = names[0];
            	fileName = names[1];
            } else if (lowCasedLine.startsWith("content-type:")) {
            	// 13 is the length of "content-type:".
            	fileContentType = extractContentType(headerLine.substring(13));
            }
        }
        
        if (inputName == null) {
            throw new IOException("Input name is missing");
        } 
        
        if (fileName == null) {
        	// Strips one trailing line break from the field value.
        	String value = getStringValue(body, 0, body.length);
        	inputs.setProperty(inputName, value);
        } else {
        	files.add(new KwMultipartFormFile(inputName, fileName, fileContentType, body));
        }
        result = true;
        
        return result;
    }

    /**
     * Both strings must be the same header line, the second lowercased, so indexes found in lowCasedLine
     * apply to orig.
     */
    private String[] extractNames(String orig, String lowCasedLine) {
    	String inputName = null;
    	String fileName = null;
        // Takes the first "name=" in the line, which is the name parameter when it comes before
        // filename=.
        int pos = lowCasedLine.indexOf("name=");
        int start;
        int end;

        if (pos != -1) {
            // Quoted values start after name=" and end at the closing quote; unquoted ones start
            // after name= and end at the next ';', and stay null if there is none.
            start = pos + 6;
            end = lowCasedLine.indexOf("\"", start);
            
            if (lowCasedLine.charAt(pos + 5) != '\"') {
                start = pos + 5;
                end = lowCasedLine.indexOf(";", start);
            }
            
            if (end != -1) {
                inputName = orig.substring(start, end);
            }
        }

        // Only the quoted form is recognised; pos + 10 skips filename=".
        pos = lowCasedLine.indexOf("filename=\"");
        end = lowCasedLine.indexOf("\"", pos + 10);
        
        /* It HAS to be here, even if no file was uploaded. */
        if (pos != -1 && end != -1) {
            start = pos + 10;
            
            /* Empty string if no file was uploaded. */
            fileName = start != end ? orig.substring(start, end) : "";
            
            // Drops any client path with either separator, so "C:\docs\a.txt" becomes "a.txt".
            pos = fileName.lastIndexOf("\\");
            
            if (pos != -1) {
                fileName = fileName.substring(pos + 1);
            }
            
            pos = fileName.lastIndexOf("/");
            
            if (pos != -1) {
                fileName = fileName.substring(pos + 1);
            }
        }

        return new String[] { inputName, fileName };
    }
    
    /**
     * Keeps the media type before any parameters, so " image/png; x=y" becomes "image/png".
     */
    private String extractContentType(String contentTypeValue) {
    	int pos = contentTypeValue.indexOf(";");
    	if (pos == -1)
    		pos = contentTypeValue.length();
    	
    	return contentTypeValue.substring(0, pos).trim();
    }
}
