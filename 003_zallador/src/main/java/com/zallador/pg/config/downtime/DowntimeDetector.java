/*
 * Decides whether a Throwable means a backend is down by matching its toString() against
 * configured regexes. init must run before any lookup. It compiles the list given to setPatterns,
 * then the comma-separated "patterns" property of the "downTimeDetector" configuration from the
 * "configManager" bean. Each regex is compiled with DOTALL and must match the whole string.
 * Invalid regexes are logged and skipped. getDowntimeException returns a DowntimeException
 * unchanged, wraps a matching throwable in a new one, and otherwise returns null.
 */
package com.zallador.pg.config.downtime;

import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.exceptions.DowntimeException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;

public class DowntimeDetector {
	List<String> patterns;
	
    static PGLoggingResources res = new PGLoggingResources(DowntimeDetector.class, ILoggerProvider.LoggingFacility.RESPONSE_PROCESSING);

    protected List<DowntimeMessagePattern> msgPatterns;

    public static final String DEFAULT_NAME = "downtimeDetector";

    public void init() {
        // Recreated on each call, so running init again does not keep entries from an earlier run.
        msgPatterns = new ArrayList<DowntimeMessagePattern>();
        if (patterns != null) {
        	for (String regex : patterns) {
        		addMessagePattern(regex);
        	}
        }
        
    	IConfigurationManager configuration = (IConfigurationManager)BeanConfigUtil.getInstance().getBean("configManager");
        Map<String, Object> downTimeDetector = configuration.getConfiguration("downTimeDetector").getProperties();
        String patterns = (String)downTimeDetector.get("patterns");
        if(StringUtils.isNotEmpty(patterns)){
      		// Each entry is trimmed, so "a, b" yields the regexes "a" and "b". A
      		// regex that contains a comma, such as x{1,3}, cannot be given here.
      		String[] split = patterns.split(",");
    		if(split != null && split.length >0){
    			for (int i = 0; i < split.length; i++) {
    				addMessagePattern(split[i].trim());
    			}
    		}
        }    	
    }

    public DowntimeException getDowntimeException(Throwable throwable) {
        DowntimeException de = null;
        if (throwable instanceof DowntimeException) {
            de = (DowntimeException) throwable;
        } else if (throwable != null && doesExceptionMatchConfiguredPatterns(throwable)) {
            de = new DowntimeException(getClass(), throwable, "0104.0013", throwable.getMessage());
        }

        return de;
    }

    protected boolean doesExceptionMatchConfiguredPatterns(Throwable e) {
        boolean isMatch = false;
        for (DowntimeMessagePattern dmp : msgPatterns) {
            // matches() covers the whole toString(), which starts with the class name.
            // ".*Connection refused.*" matches "java.net.ConnectException: Connection refused",
            // but "Connection refused" alone does not. DOTALL lets .* cross newlines in multi-line
            // messages.
            if (dmp.isMatch(e.toString())) {
                isMatch = true;
                break;
            }
        }

        return isMatch;
    }

    /**
     * An uncompilable regex yields null and is simply left out of the list.
     */
    protected void addMessagePattern(String regex) {
        Pattern p = getPattern(regex, Pattern.DOTALL);
        if (p != null) msgPatterns.add(new DowntimeMessagePattern(p));
    }

    protected Pattern getPattern(String regex) {
        return getPattern(regex, 0);
    }

    protected Pattern getPattern(String regex, int flags) {
        Pattern pattern = null;
        try {
            pattern = (flags == 0 ? Pattern.compile(regex) : Pattern.compile(regex, flags));
        } catch (PatternSyntaxException pse) {
            // The error is logged and not thrown, so one bad entry does not stop init.
            res.logger().error("0104.0014", new Object[] { pse.getMessage(), pse.getPattern() });
        }

        return pattern;
    }
    
    public void setPatterns(List<String> patterns) {
    	this.patterns = patterns;
    }
    
}
