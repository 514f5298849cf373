/*
 * Deletes browser and Flash plugin cache data for the current user. The constructor reads the
 * needed environment variables once when Os.isWin holds, and the clear methods build cache paths
 * from them. Under Os.isOSX or Os.isLinux, paths come from the user.home property instead. Each
 * clear method reports its outcome as a boolean, with success rules that differ per platform.
 */
package com.landelix.agent;

import com.landelix.core.util.Os;

public class ClearCaches
{
	/**
	 * These stay null off Windows and when a variable is unset. Each has any trailing backslash
	 * removed, so paths can be joined with a leading one.
	 */
	private String	envALLUSERSPROFILE=null;		// windows
	private String	envAPPDATA=null;				// windows
	private String	envAPPDATALOCAL=null;			// windows
	private String	envProgramData=null;			// windows
	private String	envProgramFiles=null;			// windows
	private String	envPUBLIC=null;					// windows
	private String	envSystemRoot=null;				// windows
	private String	envUSERPROFILE=null;			// windows
	private String	envTEMP=null;					// windows

	/**
	 * True when LOCALAPPDATA is defined. It selects the AppData folder layout over the older Local
	 * Settings layout for Internet Explorer paths.
	 */
	private	boolean	bIsWin2008 = false;		// windows
	
	public ClearCaches() {

		if( Os.isWin )
		{
			envALLUSERSPROFILE = getEnvOrNull("ALLUSERSPROFILE");
			envAPPDATA = getEnvOrNull("APPDATA");
			envAPPDATALOCAL = getEnvOrNull("LOCALAPPDATA");
			envProgramData = getEnvOrNull("ProgramData");
			envProgramFiles = getEnvOrNull("ProgramFiles");
			envPUBLIC = getEnvOrNull("PUBLIC");
			envSystemRoot = getEnvOrNull("SystemRoot");
			envUSERPROFILE = getEnvOrNull("USERPROFILE");
			envTEMP = getEnvOrNull("TEMP");
			bIsWin2008 = envAPPDATALOCAL != null;
		}
		else if( Os.isOSX || Os.isLinux)
		{
		}
		else
		{
			// Construction fails unless one of the three platform flags is set.
			throw new IllegalStateException("Cannot determine operating system");
		}
	}
	
	/**
	 * Returns the variable's value with at most one trailing backslash removed; for example,
	 * C:\Data\ becomes C:\Data. An unset variable or any exception gives null, and an empty value
	 * is returned as is.
	 */
	private String getEnvOrNull(String param)
	{
		String s = null;
		try
		{
			s = System.getenv(param);
			
			if(s!=null)
			{
				int l = s.length();
				if( l>0 )
				{
					char ch = s.charAt(l-1);
					if( ch == '\\' )
						s = s.substring(0,l-1);
				}
			}
		}
		
		catch(Exception ex)
		{
			// ignore
		}
		
		return s;
	}
	
	public boolean clearIECacheFiles()
	{
		// These platforms do nothing and get false. On the other path the result is true whatever
		// the deletions report, as their return values are ignored.
		if( Os.isLinux || Os.isOSX)
			return false;
		
		// Delete Internet Explorer Cache:
		// C:\Users\<UserName>\AppData\Local\Microsoft\Windows\Temporary Internet Files		Win2008
		//    (alt) C:\Users\<UserName>\Local Settings\Temporary Internet Files				Win7, xp
		// C:\Users\<UserName>\AppData\Local\Microsoft\Windows\History
		//    (alt) C:\Users\<UserName>\Local Settings\History								Win7, xp
		// C:\Users\<UserName>\AppData\Roaming\Microsoft\Windows\Cookies
		//    (alt) C:\Users\<UserName>\Cookies												Win7, xp
		String dirTempFiles;
		String dirHistory;
		String dirCookies;


		// Older-layout paths are set first and then replaced when bIsWin2008 holds. An unset
		// USERPROFILE makes these start with the text null, and the deletion then finds no
		// directory to list.
		dirTempFiles = envUSERPROFILE + "\\Local Settings\\Temporary Internet Files";
		dirHistory = envUSERPROFILE + "\\Local Settings\\History";
		dirCookies = envUSERPROFILE + "\\Cookies";
		
		if( bIsWin2008 )
		{
			dirTempFiles = envAPPDATALOCAL + "\\Microsoft\\Windows\\Temporary Internet Files";
			dirHistory = envAPPDATALOCAL + "\\Microsoft\\Windows\\History";
			dirCookies = envAPPDATA + "\\Microsoft\\Windows\\Cookies";
		}
			
		FileDeleteUtils.DeleteDirContentRecursively( dirTempFiles );
		FileDeleteUtils.DeleteDirContentRecursively( dirHistory );
		FileDeleteUtils.DeleteDirContentRecursively( dirCookies );

		return true;
	}

	
	// Adobe Flash
	public boolean clearAdobeFlashCacheFiles()
	{
		if( Os.isWin )
		{
			
			// C:\Users\<UserName>\AppData\Roaming\Adobe\Flash Player\AssetCache
			// C:\Users\<UserName>\AppData\Roaming\Macromedia\Flash Player\#SharedObjects
			// C:\Users\<UserName>\AppData\Roaming\Macromedia\Flash Player\macromedia.com
							
			
			String dirAssetCache = envAPPDATA + "\\Adobe\\Flash Player\\AssetCache";	
			String dirSharedObjects = envAPPDATA + "\\Macromedia\\Flash Player\\#SharedObjects";
			String dirMacromediaCom = envAPPDATA + "\\Macromedia\\Flash Player\\macromedia.com";
			String licenseDir = envAPPDATA + "\\Adobe\\Flash Player\\APSPrivateData2";

			// Every deletion runs before the results are combined, so one failure doesn't skip the
			// others. A missing directory counts as a failure, because DeleteDirContentRecursively
			// returns false when it can't list it.
			boolean b1 = FileDeleteUtils.DeleteDirContentRecursively( dirAssetCache );
			boolean b2 = FileDeleteUtils.DeleteDirContentRecursively( dirSharedObjects );
			boolean b3 = FileDeleteUtils.DeleteDirContentRecursively( dirMacromediaCom );
			boolean b4 = FileDeleteUtils.DeleteDirContentRecursively( licenseDir );

			// These scan only the top level of TEMP. The patterns are anchored and
			// case-insensitive, so plugtmp matches exactly that name and fap*.tmp matches names
			// such as FAP12.TMP. Matching directories are deleted with their contents.
			boolean b5 = FileDeleteUtils.DeleteContentMatchPattern(envTEMP, FileDeleteUtils.WildcardToRegex("plugtmp"));
			boolean b6 = FileDeleteUtils.DeleteContentMatchPattern(envTEMP, FileDeleteUtils.WildcardToRegex("fap*.tmp"));
			boolean b7 = FileDeleteUtils.DeleteContentMatchPattern(envTEMP, FileDeleteUtils.WildcardToRegex("fla*.tmp"));
			
			// On this path true needs all seven steps to succeed; otherwise control falls through
			// to the final false.
			if( b1 && b2 && b3 && b4 && b5 && b6 && b7)
				return true;
		}
		else if( Os.isOSX )
		{
			String home = System.getProperty("user.home");

			// The non-short-circuit | runs all four deletions and yields true if at least one
			// succeeded, unlike the all-must-succeed rule of the Os.isWin branch.
			return(
				FileDeleteUtils.DeleteDirContentRecursively(home + "/Library/Caches/Adobe/Flash Player/APSPrivateData2")
				|
				FileDeleteUtils.DeleteDirContentRecursively(home + "/Library/Caches/Adobe/Flash Player/AssetCache")
				|
				FileDeleteUtils.DeleteDirContentRecursively(home + "/Library/Preferences/Macromedia/Flash Player/#SharedObjects")
				|
				FileDeleteUtils.DeleteDirContentRecursively(home + "/Library/Preferences/Macromedia/Flash Player/macromedia.com")
			);
		}
		else if( Os.isLinux )
		{
			String home = System.getProperty("user.home");
			
			// Same any-success rule as the macOS branch, applied to the dot-directories under
			// home.
			return(
				FileDeleteUtils.DeleteDirContentRecursively(home + "/.adobe/Flash_Player/APSPrivateData2")
				|
				FileDeleteUtils.DeleteDirContentRecursively(home + "/.adobe/Flash_Player/AssetCache")
				|
				FileDeleteUtils.DeleteDirContentRecursively(home + "/.macromedia/Flash_Player/macromedia.com")
				|
				FileDeleteUtils.DeleteDirContentRecursively(home + "/.macromedia/Flash_Player/#SharedObjects")
			);
		}

		// Reached when a step failed on the Os.isWin path, or when no platform flag is set.
		return false;
	}

	
}
