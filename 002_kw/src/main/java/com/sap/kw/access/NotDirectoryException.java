package com.sap.kw.access;

/**
 * Signals an attempt to treat a non directory node as a directory.
 */
public class NotDirectoryException extends Exception{
}
