/*
 * Static helpers that delete directory trees or pattern-matched entries and report with a boolean
 * whether everything was removed. DeleteDirContentRecursively and DeleteDirAndContentRecursively
 * call each other to walk nested folders. DeleteContentMatchPattern filters names through
 * patternMatched, typically with patterns built by WildcardToRegex. Errors are caught and turned
 * into false rather than thrown.
 */
package com.landelix.agent;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileDeleteUtils {

	
	public static boolean FileExists(
		String sFileName )
    {
		try
		{
			File file = new File(sFileName);
			return file.exists();
		}
		catch(Exception ex)
		{
			// Any exception from the File check is reported as the file not existing.
			return false;
		}
    }

	public static boolean DeleteDirAndContentRecursively(
		String sParentDir  )
    {
		// The directory itself is removed only after all of its content was deleted, since
		// File.delete fails on a non-empty directory.
		if( DeleteDirContentRecursively(sParentDir) == true )
		{
			File dir = new File(sParentDir);
			return dir.delete();
		}
		
		return false;
    }
	
	// Get a list of the files in the directory
	// delete each found file or dir recursively
	// Returns true if succeeded to delete all
	public static boolean DeleteDirContentRecursively(
		String sParentDir )
    {
		try
		{
			File dir = new File(sParentDir);

			// listFiles gives null when the path is not a directory or can't be read, which is
			// reported as a failure; an empty directory gives true.
			File[] files = dir.listFiles();
			
			if( files == null )
				return false;
		
			boolean bSuccess = true;
			
			// A failed entry doesn't stop the loop: the remaining entries are still tried, and the
			// result becomes false. Entries that are neither file nor directory are left alone and
			// don't affect the result.
			for( File dirOrFile : files )
			{
				if (dirOrFile.isDirectory())
				{
					if( DeleteDirAndContentRecursively( dirOrFile.getAbsolutePath() ) == false )
						bSuccess = false;
				}
				else if (dirOrFile.isFile())
				{
					// Delete every file
					if (dirOrFile.delete() == false)
						bSuccess = false;
				}
			}
			
			return bSuccess;
		}
		catch(Exception ex)
		{
			return false;
		}
    }

	// Get a list of the files in the directory
	// delete each found file if matched regex expression
	// Returns true if deleted all without problems
	public static boolean DeleteContentMatchPattern(
		String sParentDir, 
		String sRegexMatch )
    {
		try
		{
			File dir = new File(sParentDir);

			// There is no null check here. A missing directory throws when the loop reads
			// files.length, and the catch returns false.
			File[] files = dir.listFiles();
			boolean bSuccess = true;
			
			for (int i = 0; i < files.length; i++) {

				File dirOrFile = files[i];
				
				if (dirOrFile.isDirectory())
				{
					if( patternMatched(dirOrFile.getName(), sRegexMatch) )
					{
						if( DeleteDirAndContentRecursively( dirOrFile.getAbsolutePath() ) == false )
							bSuccess = false;
					}
				}
				else if (dirOrFile.isFile())
				{
					// Delete the files that match the expression
					if (patternMatched(dirOrFile.getName(), sRegexMatch) == true) {
						if (dirOrFile.delete() == false)
							bSuccess = false;
					}
				}
			}
			
			return bSuccess;
		}
		catch(Exception ex)
		{
			return false;
		}
    }
	
	private static boolean patternMatched( String sFileOrDirTitle, String sRegexMatch )
	{
	    // The pattern is compiled anew on each call. find is used, but WildcardToRegex output is
	    // anchored with ^ and $, so such patterns must match the whole name.
	    Pattern pattern = Pattern.compile(sRegexMatch, Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
	    Matcher matcher = pattern.matcher(sFileOrDirTitle);
	    return matcher.find();
	}
	
	
	// Changes a wildcard to regex
	public static String WildcardToRegex(String wildcard){
	    // Builds an anchored regex: * becomes .*, ? becomes ., regex metacharacters are escaped,
	    // and other characters are copied. For example, fap*.tmp becomes ^fap.*\.tmp$.
	    StringBuffer s = new StringBuffer(wildcard.length());
	    s.append('^');
	    for (int i = 0, is = wildcard.length(); i < is; i++) {
	        char c = wildcard.charAt(i);
	        switch(c) {
	            case '*':s.append(".*");break;
	            case '?':s.append(".");break;
	            case '(':
	            case ')':
	            case '[':
	            case ']':
	            case '$':
	            case '^':
	            case '.':
	            case '+':
	            case '{':
	            case '}':
	            case '|':
	            case '\\':
	                s.append("\\");
	                s.append(c);
	                break;
	            default:
	                s.append(c);
	                break;
	        }
	    }
	    s.append('$');
	    return s.toString();
	}		
}
