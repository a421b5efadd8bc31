/*
 * Command-line entry point that validates a set of XML files against a schema and prints a report.
 * main stores the two paths in fields, and validateFiles checks that both exist. It then gathers
 * files with getFilesToValidate, hands them to VSDValidator and prints each returned result with
 * its numbered messages.
 */
package com.zallador.pg.util.validate;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ValidateVSD {
	String schemaFilePath;
	
	String xmlFilesDirPath;
	
	/**
	 * Needs the schema path and the directory path; with fewer than two arguments it prints usage,
	 * and any further arguments are ignored.
	 */
	public static void main(String[] args) {
		// args[0] path of schema file, args[1] is path for directory containing VSD xml files
		if (args == null || args.length < 2)
			printUsage();
		else {
			ValidateVSD validator = new ValidateVSD();
			validator.schemaFilePath = args[0];
			validator.xmlFilesDirPath = args[1];
			try {
				validator.validateFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void printUsage() {
		StringBuilder sb = new StringBuilder("Usage:\n");
		sb.append("java ValidateVSD <xsd-file-path> <xml-dir-path>\n");
		sb.append("\t\t where <xml-dir-path> can be a directory containing VSDs (.xml) or \n");
		sb.append("\t\t or in turn contain directories that contain VSDs.");
		System.out.println(sb.toString());
	}
	
	public void validateFiles() throws Exception {
		// First verify the schema file exists..
		File schFile = new File(schemaFilePath);
		// A missing path ends the process with status -1 instead of throwing, so nothing after
		// this runs.
		if (!schFile.exists()) {
			System.err.println("Schema file: " + schemaFilePath + " does not exist!");
			System.exit(-1); 
		}
		
		File xmlFilesDir = new File(xmlFilesDirPath);
		if (!xmlFilesDir.exists()) {
			System.err.println("Directory containing VSD files must be specified correctly. Path: " + xmlFilesDirPath + " does not exist!");
			System.exit(-1); 
		}

		VSDValidator vsdValidator = new VSDValidator();
		List<ValidationResult> resultList = vsdValidator.validate(schFile, getFilesToValidate(xmlFilesDir));
		// Only files that produced a result appear here; missing or failed files were already
		// reported on stderr by VSDValidator.
		if (resultList != null) {
			for (ValidationResult result : resultList) {
				System.out.println("\n--> File: " + result.getFileName());
				List<ValidationMessage> messages = result.getMessages();
				if (messages.size() > 0) {
					System.out.println("Following errors/warnings were reported:");
					// Messages are numbered from 1, in the order the validator reported them.
					for (int i=0; i< messages.size(); i++) {
						ValidationMessage msg = messages.get(i);
						StringBuilder sb = new StringBuilder("Error Type: ");
						sb.append(msg.getErrorType()).append("\n");
						sb.append("Message: ").append(msg.getMessage()).append("\n");
						sb.append("Cause: ").append(msg.getCause()).append("\n");
						sb.append("Line num: ").append(msg.getLineNum()).append("\n");
						sb.append("Col num: ").append(msg.getColNum()).append("\n");
						System.out.println((i+1) + ")" + sb.toString());
					}
				} else {
					System.out.println("No validation errors!");
				}
			}
		}
	}
	
	/**
	 * Looks only one level down. Plain files directly in dir are taken whatever their extension,
	 * while each subdirectory contributes just its .xml files and deeper directories are not
	 * searched. If dir cannot be listed, a message is printed and the list comes back empty.
	 */
	private List<File> getFilesToValidate(File dir) {
		List<File> files = new ArrayList<File>();
		File[] contents = dir.listFiles();
		if (contents == null) {
			System.err.println("Path: " + dir.getPath() + " is not a readable directory!");
			contents = new File[0];
		}
		for (File f : contents) {
			if (f.isDirectory()) {
				File[] xmlFiles = f.listFiles(new FilenameFilter() {
													public boolean accept(File dir, String name) {
														return name.endsWith(".xml");
													}
												});
				files.addAll(Arrays.asList(xmlFiles));
			} else
				files.add(f);
		}
		// The count includes top-level files of any extension, not only .xml ones.
		System.out.println("Selected " + files.size() + " xml files to validate..");
		return files;
	}
}
