package com.zallador.pg.config.downtime;

import com.zallador.pg.exceptions.DowntimeException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;

/***
 * Extracts the bits that are about determining backend WS failure
 * 
 *
 */
public class DowntimeDetector {
	
	static PGLoggingResources res= new PGLoggingResources(DowntimeDetector.class, PGLoggingResources.LoggingFacility.CORE);
	
	protected List<DowntimeMessagePattern> msgPatterns;
	List<String> patterns;
	
	protected String patternFilePath;

	public static final String DEFAULT_NAME="downtimeDetector";
	
	public DowntimeDetector(){
	}
	
	/**
	 * Loads the message patterns
	 *  - from the configured list of patterns
	 *  - from the file at patternFilePath, looked up as a file, a configured resource or a classpath resource
	 */
	public void init(){
		
		// Rebuilds the list on every call, so calling init again does not duplicate patterns.
		// Configured patterns come before those from the file.
		msgPatterns=new ArrayList<DowntimeMessagePattern>();
		
		if (null!=patterns){
			for (String regex: patterns){
				addMessagePattern(regex);
			}
		}

		if (StringUtils.isNotEmpty(patternFilePath)){
			File patternFile = new File(patternFilePath);
			if (!patternFile.exists()){
				try {
					// Overwrites patternFilePath with the resolved path, so later log messages
					// show the resolved value.
					patternFilePath=ConfigUtil.getInstance().getResourceByPath(patternFilePath);
					patternFile=new File(patternFilePath);
					if (!patternFile.exists()) {
						// A relative path resolves against this class's package. toURI to File
						// only works for file: URLs; a resource inside a jar throws and is logged
						// below.
						URL resource = getClass().getResource(patternFilePath);
						if (resource != null){
							patternFile=new File(resource.toURI());
						}
					}
				} catch (Exception e) {
					res.logger().error("0010.0181", new Object[]{patternFilePath,e.getMessage()}, e);
				}
			}
			if (patternFile.exists()){
				addPatternsFromFile(patternFile);
			}
		}
	}
	
	/**
	 * If the given throwble matches some of the known failure patterns, it constructs and returns a new 
	 * instance of {@link DowntimeException} from this exception
	 * @param throwable
	 * @return the given throwable if it already is a {@link DowntimeException}, null if the exception does not match a failure pattern, or a fresh {@link DowntimeException} instance constructed from the given one
	 */
	public DowntimeException getDowntimeException(Throwable throwable) {
		// A null throwable yields null.
		DowntimeException de=null;
		if (throwable instanceof DowntimeException){
			de=(DowntimeException)throwable;
		} else if (null!=throwable && doesExceptionMatchConfiguredPatterns(throwable)){
			de= new DowntimeException(this.getClass(), throwable,"0010.0070", throwable.getMessage());
		}
		return de;
	}

	/**
	 * Requires init() to have run. The string tested is toString(), the class name plus ": " and
	 * the message, and the whole of it must match.
	 */
	protected boolean doesExceptionMatchConfiguredPatterns(Throwable e) {
		boolean isMatch = false;

		for (DowntimeMessagePattern dmp : msgPatterns) {
			if (dmp.isMatch(e.toString())) {
				isMatch = true;
				break;
			}
		}
		return isMatch;
	}
	
	protected void addPatternsFromFile(File file) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(file)); 
			String line="";
			while ((line = br.readLine()) != null) { 
				// Lines are not trimmed: empty lines and lines starting with # are skipped, but "
				// #x" becomes a pattern.
				if (StringUtils.isNotEmpty(line) && !line.startsWith("#")) {
					addMessagePattern(line);
				}
			}
			br.close();
		} catch (Exception e){
			res.logger().error("0010.0182", new Object[]{patternFilePath,e.getMessage()}, e);
		}
	}

	
	protected void addMessagePattern(String regex) {
		// DOTALL lets . span line breaks in multi-line exception messages.
		Pattern p = getPattern(regex, Pattern.DOTALL);
		if (null!=p) 
			msgPatterns.add(new DowntimeMessagePattern(p));
	}
	
	protected Pattern getPattern(String regex) {
		return getPattern(regex, 0);
	}
	
	/**
	 * An invalid regex is logged and yields null, which addMessagePattern drops. The remaining
	 * patterns still load.
	 */
	protected Pattern getPattern(String regex, int flags) {
		Pattern pattern=null;
		try {
			pattern = flags==0? Pattern.compile(regex): Pattern.compile(regex, flags);
		}
		catch( PatternSyntaxException pse ) {
			res.logger().error("0010.0069", 
				new Object[]{pse.getMessage(), pse.getPattern() });	
		}
		return pattern;
	}


	public void setPatterns(List<String> patterns) {
		this.patterns = patterns;
	}


	public void setPatternFilePath(String patternFilePath) {
		this.patternFilePath = patternFilePath;
	}
}
