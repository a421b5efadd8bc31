/*
 * Validates XML files against a W3C XML Schema and collects each file's warnings and errors.
 * validate(File, List) compiles the schema once into the shared schema field. Then
 * validate(Schema, File) runs a fresh Validator for each file, with a VSDErrorHandler that records
 * each reported problem as a ValidationMessage. A file yields a ValidationResult only when
 * validation completes. A missing file or a thrown exception gives null, which is reported on
 * stderr and left out of the returned list.
 */
package com.zallador.pg.util.validate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class VSDValidator {
	private SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
	
	private Schema schema;
	
	/**
	 * Returns an empty list if the schema file is missing or fails to compile; a compile failure
	 * also prints its stack trace.
	 */
	public List<ValidationResult> validate(File schemaFile, List<File> xmlFiles) {
		List<ValidationResult> results = new ArrayList<ValidationResult>();
		if (schemaFile.exists()) {
			try {
				schema = factory.newSchema(schemaFile);
				if (xmlFiles != null) {
					for (File f : xmlFiles) {
						ValidationResult result = validate(schema, f);
						if (result != null)
							results.add(result);
						else
							System.err.println("Error occurred while validating file: " + f.getAbsolutePath());
					}
				}
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
		return results;
	}
	
	protected ValidationResult validate(Schema schema, File xmlFile) {
		ValidationResult result = null;
		if (xmlFile.exists()) {
			// A new Validator and handler for each file, so messages from one file never mix with
			// another's.
			Validator validator = schema.newValidator();
			VSDErrorHandler eh = new VSDErrorHandler();
			validator.setErrorHandler(eh);
			try {
				// DefaultHandler's error and warning do nothing, so once they are recorded
				// validation goes on. Its fatalError rethrows, which lands in the SAXException
				// catch and leaves result null.
				validator.validate(new StreamSource(xmlFile));
				result = new ValidationResult();
				result.setFileName(xmlFile.getAbsolutePath());
		 		result.getMessages().addAll(eh.getMessages());
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}		
	
	
	class VSDErrorHandler extends DefaultHandler {
		private List<ValidationMessage> messages = new ArrayList<ValidationMessage>();
		
		public VSDErrorHandler() {}

		@Override
		public void error(SAXParseException e) throws SAXException {
			super.error(e);
			addMessage(ValidationMessage.ErrorType.ERROR, e.getMessage(), e.getCause(), e.getLineNumber(), e.getColumnNumber(), e.getPublicId(), e.getSystemId());
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			super.fatalError(e);
			addMessage(ValidationMessage.ErrorType.FATAL_ERROR, e.getMessage(), e.getCause(), e.getLineNumber(), e.getColumnNumber(), e.getPublicId(), e.getSystemId());
		}

		@Override
		public void warning(SAXParseException e) throws SAXException {
			super.warning(e);
			addMessage(ValidationMessage.ErrorType.WARNING, e.getMessage(), e.getCause(), e.getLineNumber(), e.getColumnNumber(), e.getPublicId(), e.getSystemId());
		}
		
		public List<ValidationMessage> getMessages() {
			return messages;
		}

		private void addMessage(ValidationMessage.ErrorType type, String msg, Throwable cause, int lineNum, int colNum, String entityId, String sysId) {
			ValidationMessage message = new ValidationMessage();
			message.setErrorType(type);
			message.setMessage(msg);
			// A missing cause is stored as the text <unknown> instead of null.
			message.setCause((cause != null)? cause.getMessage() : "<unknown>");
			message.setLineNum(lineNum);
			message.setColNum(colNum);
			message.setEntityId(entityId);
			message.setSystemId(sysId);
			messages.add(message);
		}
	}
}
