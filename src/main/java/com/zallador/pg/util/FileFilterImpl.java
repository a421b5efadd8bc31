/*
 * Filters directory listings to regular files whose names end with one of the registered
 * extensions. Each extension is tested against the name as is, lowercased and uppercased. So
 * ".xml" accepts "A.XML" and ".XML" accepts "a.xml", while a mixed-case ".Xml" needs an exact
 * match. The description is stored but plays no part in accept.
 */
package com.zallador.pg.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;

public class FileFilterImpl implements FilenameFilter 
{   
	 protected String description; 
	 protected ArrayList exts = new ArrayList();

	 public void addType(String s)
	 { 
	    exts.add(s); 
	 } 

	 public FileFilterImpl(String extension) 
	 {    
		 addType(extension); 
	 } 

	 public void setDescription(String s) 
	 { 
	    description = s; 
	 } 

	 public String getDescription()
	 { 
	     return description; 
	 } 

	 public boolean accept(File dir, String name) 
	 {    
		 File file = new File(dir, name);    
		 // Directories and missing entries are rejected even when the name matches.
		 if (file.isFile()) 
		 { 
			 Iterator it = exts.iterator();  
			 while (it.hasNext()) 
			 {   
				 String extension =(String) it.next();
				 String fileName = file.getName();
				 if (
					 fileName.endsWith(extension) 
					 || fileName.toLowerCase().endsWith(extension)||fileName.toUpperCase().endsWith(extension))
					 return true;   
			 }  
		 } 
	   return false; 
	 }
}
