package com.zallador.pg.diag;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

 /**
  * All resources are gathered once, in the constructor. If the home path is unknown or does not
  * exist, the list stays empty.
  */
 class FileResourcesCollector {

	 protected List<ResourceEntry> entries;
	 protected File isHomeDir = null;
	 private static final String IS_HOME_KEY = "watt.server.homeDir";

	 // Newest first, by descending lastModified.
	 private static final Comparator<File> NEWEST_FIRST = new Comparator<File>() {
		 public int compare( File o1, File o2 ) {
			 return Long.compare( o2.lastModified(), o1.lastModified() );
		 }
	 };
	 private Set<String> excludedDirs = null;
	 private Set<String> excludedSuffixes = null;
	 private String packageName = null;
	 
	 /**
	  * creates the FileResourceCollection. Scans for File resources that may be useful to zip up under the
	  * Integration Server home and temp dirs, and builds a set of ResourceEntry Objects which can then be queried
	  * by the getResources() method.
	  * @param isHome
	  */
	 public FileResourcesCollector( String isHome ) {
		 super();

		 entries = new ArrayList<ResourceEntry>();
		 
		 if( isHome == null ) {
			 isHome = System.getProperty( IS_HOME_KEY );
		 }
		 
		 if( isHome != null ) {
			 isHomeDir = new File( isHome );
	
			 if( isHomeDir.exists() ) {
				 // Directory exclusions apply only at the first level under the package directory.
				 // Suffixes are matched case-sensitively.
				 excludedDirs = new TreeSet<String>( Arrays.asList( new String[] { "code", "doc", "lib", "ns", "pub", "resources", "templates" } ) );
				 excludedSuffixes = new TreeSet<String>( Arrays.asList( new String[] { "jar", "class", "mar" } ) );
				 buildFileList();
			 }
		 }
	 }
	
	 /**
	  * creates the FileResourceCollection using the IS home path from the system properties.
	  */
	public FileResourcesCollector() {
		this( null );
	}

	/**
	 * returns the list of ResourceEntries that were found/used to create this object.
	 */
	List<ResourceEntry> getResources() {
		return entries;
	}
	
	 private void buildFileList() {

		 long serverLogMaxSize = 50*1024*1024;		// server logs after the newest one are skipped once one is bigger than 50Mb.
		 long maxSize = 10*1024*1024;				// other logs after the first one are skipped once one is bigger than 10Mb.
		 int maxCount = 3;							// up to three server logs will be included.
		 // Starts at the current time, so if no server log is included, the later cutoff is one
		 // day before collection time.
		 long oldestServerLogFile = System.currentTimeMillis();
		 
		File logsDir = new File( isHomeDir, "logs" );
		if( logsDir.exists() ) {
			File[] theFiles = logsDir.listFiles( new FileFilter() {
				public boolean accept( File pathname ) {
					return  ! pathname.isHidden() 
							&& pathname.exists()
							&& pathname.getName().startsWith( "server." );
				}		
			});
			
	        int fileCount = (theFiles == null) ? 0 : theFiles.length;
	        if( fileCount > 0 ) {
	        	
	        	// Sorts newest first, by descending lastModified.
	        	Arrays.sort( theFiles, NEWEST_FIRST );
	        	
	        	// The newest server log is always included regardless of its size.
	        	int idx = 0;
	        	
	        	for( File logFile : theFiles ) {
	        		// The pre-increment makes the first file idx 1, so it escapes the size check.
	        		// With newest-first sizes of 80 Mb and 60 Mb, only the 80 Mb log is taken.
	        		if( ++idx > 1 && logFile.length() > serverLogMaxSize ) {
	        			break;
	        		}
	        		
	        		if( idx > maxCount ) {
	        			break;
	        		}
		            entries.add( new FileResourceEntry( "is/logs/" + logFile.getName(), logFile ) );
		            // Because the list is sorted newest first, this ends as the time of the oldest
		            // included server log.
		            oldestServerLogFile = logFile.lastModified();
		        }
	        }
	        
			theFiles = logsDir.listFiles( new FileFilter() {
				public boolean accept( File pathname ) {
					return  ! pathname.isHidden() 
							&& pathname.exists()
							&& pathname.getName().startsWith( "WMERROR" );
				}		
			});
			
	        fileCount = (theFiles == null) ? 0 : theFiles.length;
	        if( fileCount > 0 ) {
	        	
	        	Arrays.sort( theFiles, NEWEST_FIRST );
	        	
	        	// only include the newest WMERROR logs.
	        	int idx = 0;
	        	for( File logFile : theFiles ) {
                    ++idx;
                    boolean isTooOld = logFile.lastModified() < oldestServerLogFile - 24*60*60*1000; // greater than a day older than the oldest server.log log.
	        		// The list is sorted newest first, so once one file is too old, every later
	        		// one is older still.
	        		if( (idx > 1 && logFile.length() > maxSize) || isTooOld ) {
	        			break;
	        		}
		            entries.add( new FileResourceEntry( "is/logs/" + logFile.getName(), logFile ) );
		        }
	        }
			
			theFiles = logsDir.listFiles( new FileFilter() {
				public boolean accept( File pathname ) {
					return  ! pathname.isHidden() 
							&& pathname.exists()
							&& pathname.getName().startsWith( "caching" );
				}		
			});
			
	        fileCount = (theFiles == null) ? 0 : theFiles.length;
	        if( fileCount > 0 ) {
	        	
	        	// only include cache logs not much older than the oldest included server log.
	        	int idx = 0;
	        	// Sorts newest first, so once one file is too old, every later one is older still.
	        	Arrays.sort( theFiles, NEWEST_FIRST );
	        	for( File logFile : theFiles ) {
                    ++idx;
                    boolean isTooOld = logFile.lastModified() < oldestServerLogFile - 24*60*60*1000; // greater than a day older than the oldest server.log log.
	        		if( (idx > 1 && logFile.length() > maxSize) || isTooOld ) {
	        			break;
	        		}

		            entries.add( new FileResourceEntry( "is/logs/" + logFile.getName(), logFile ) );
		        }
	        }
			
			theFiles = logsDir.listFiles( new FileFilter() {
				public boolean accept( File pathname ) {
					return  ! pathname.isHidden() 
							&& pathname.exists()
							&& pathname.getName().startsWith( "ehcache" );
				}		
			});
			
	        fileCount = (theFiles == null) ? 0 : theFiles.length;
	        if( fileCount > 0 ) {

	        	// only include cache logs not much older than the oldest included server log.
	        	Arrays.sort( theFiles, NEWEST_FIRST );
	        	int idx = 0;
	        	for( File logFile : theFiles ) {
                    ++idx;
                    boolean isTooOld = logFile.lastModified() < oldestServerLogFile - 24*60*60*1000; // greater than a day older than the oldest server.log log.
	        		if( (idx > 1 && logFile.length() > maxSize) || isTooOld ) {
	        			break;
	        		}
		            entries.add( new FileResourceEntry( "is/logs/" + logFile.getName(), logFile ) );
		        }
	        }
		}

		
		File cacheConfigDir = new File( isHomeDir, "config/Caching" );
		if( cacheConfigDir.exists() ) {
			// Takes every non-hidden file in config/Caching, with no size or age limit. Its
			// directories are skipped, as a file entry cannot be read from them.
			File[] theFiles = cacheConfigDir.listFiles( new FileFilter() {
				public boolean accept( File pathname ) {
					return  ! pathname.isHidden() 
							&& pathname.isFile();
				}		
			});
			
	        int fileCount = (theFiles == null) ? 0 : theFiles.length;
	        if( fileCount > 0 ) {
	        	for( File cfgFile : theFiles ) {
		            entries.add( new FileResourceEntry( "is/config/Caching/" + cfgFile.getName(), cfgFile ) );
		        }
	        }
		}
		
		// tc-config files are looked for in the JVM temp directory, not under the IS home.
		String tmpPath = System.getProperty( "java.io.tmpdir" );
		File tmpDir = new File( tmpPath );
		if( tmpDir.exists() ) {
			File[] theFiles = tmpDir.listFiles( new FileFilter() {
				public boolean accept( File pathname ) {
					return  ! pathname.isHidden() 
							&& pathname.exists()
							&& pathname.getName().startsWith( "tc-config" );
				}		
			});
			
	        if( theFiles != null ) {
	        	Arrays.sort( theFiles, NEWEST_FIRST );
	        }

			
	        int fileCount = (theFiles == null) ? 0 : theFiles.length;
	        if( fileCount > 0 ) {
	        	int idx = 0;
	        	for( File cfgFile : theFiles ) {
		            entries.add( new FileResourceEntry( "tmpdir/" + cfgFile.getName(), cfgFile ) );
		            
			        // The check comes after the add, so up to 26 files are taken: idx reaches 26
			        // on the 26th add and then breaks.
			        if( ++idx > 25 ) {
						break;
					}
		        }
	        } 
		}
        
		File axis2Cfg = new File( isHomeDir, "config/wss/axis2.xml" );
		if( axis2Cfg.exists() ) {
			entries.add( new FileResourceEntry( "is/config/wss/" + axis2Cfg.getName(), axis2Cfg ) );
		}
		
		File serverCnf = new File( isHomeDir, "config/server.cnf" );
		if( serverCnf.exists() ) {
			entries.add( new FileResourceEntry( "is/config/" + serverCnf.getName(), serverCnf ) );
		}

		
		File binDir = new File( isHomeDir, "bin" );
		if( binDir.exists() ) {
			File f = new File( binDir, "server.bat" );
			if( f.exists() ) { 
				entries.add( new FileResourceEntry( "is/bin/" + f.getName(), f ) );
			}
	
			f = new File( binDir, "server.sh" );
			if( f.exists() ) { 
				entries.add( new FileResourceEntry( "is/bin/" + f.getName(), f ) );
			}
	
			f = new File( binDir, "setenv.bat" );
			if( f.exists() ) { 
				entries.add( new FileResourceEntry( "is/bin/" + f.getName(), f ) );
			}
			
			f = new File( binDir, "setenv.sh" );
			if( f.exists() ) { 
				entries.add( new FileResourceEntry( "is/bin/" + f.getName(), f ) );
			}
	
	        // Only reached when the bin directory exists.
	        String pkgName = getPackageName();

	        	File medPkgDir = new File( isHomeDir, "packages/" + pkgName );
	        	if( medPkgDir.exists() ) { 
	        		insertRecursiveFilesIntoZip( pkgName, medPkgDir );
	        	}
		}
	 }
	 
	
	
	 /**
	  * Entry names start at the package name. For example, packages/WmMediator/config/a.cnf
	  * becomes "WmMediator/config/a.cnf".
	  */
	 private void insertRecursiveFilesIntoZip( String rootPath, File fileToInsert ) {
		 File[] theFiles = fileToInsert.listFiles( new FileFilter() {
			 															public boolean accept( File candidate ) {
			 																String path = candidate.getAbsolutePath();
			 																boolean suffixOk = true;
			 																
			 																// The suffix is whatever follows the last dot in the
			 																// absolute path. Under "/opt/IS.v1", a file "x" has
			 																// the suffix "v1/x".
			 																String[] parts = path.split("\\.");
			 																int sz = parts.length;
			 																if( sz > 1 ) {
			 																	suffixOk = ! excludedSuffixes.contains( parts[sz-1] );
			 																}
			 																
			 																return ! candidate.isHidden() && candidate.exists() && suffixOk;
			 															}		
		 														});
		 
		 if( theFiles != null ) {
			 for( File file : theFiles ) {
				 if( file.isDirectory() ) {
					 File parent = file.getParentFile();
					 boolean ok2Recurse = true;
					 if( parent != null  ) {
						 // Exclusions apply only to direct children of the package directory;
						 // deeper directories with the same names are still walked.
						 if( getPackageName().equalsIgnoreCase( parent.getName() )) {		// make sure that this directory is not one we want to exclude
						 		ok2Recurse = ! excludedDirs.contains( file.getName() );
						 }
					 }
						 
					 if( ok2Recurse ) { 
						 String newPath = null;
						 // An empty or null root gives a name with no leading slash.
						 int sz = (rootPath == null) ? 0 : rootPath.length();
						 if( sz > 0 ) {
							 newPath = rootPath + "/" + file.getName();
						 } else {
							 newPath = file.getName();
						 }
						 insertRecursiveFilesIntoZip( newPath, file );
				 	}
				 } else {
					 entries.add( new FileResourceEntry( rootPath + "/" + file.getName(), file ) );
				 }
			 }
		 }
	 }


	/**
	 * returns the name of the package whose files are collected, defaulting to a constant.
	 * @return the package name
	 */
	String getPackageName() {
		
		if( packageName == null ) {
			 packageName = "WmMediator";
		}
		return packageName;
	}
 }
