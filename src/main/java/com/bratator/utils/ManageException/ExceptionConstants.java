/*
 * Holds the folder name, with its trailing slash, under which exception log files are grouped.
 */
package com.bratator.utils.ManageException;

public class ExceptionConstants
{
	public final static String FOLDER_EXCEPTIONS = "Exceptions/";
}
