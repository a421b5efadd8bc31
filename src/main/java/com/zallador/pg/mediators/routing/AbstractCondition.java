/*
 * Base for routing conditions that evaluate a message context: each has a name, a string property
 * map that subclasses read as operator and operand settings, and a logger shared by all
 * subclasses. The nested Compare enum turns operator names (LT, GT, EQ, NE) into integer or string
 * comparisons, so a property key such as "GT" can be mapped straight to a comparison with
 * Compare.valueOf or by looking up Compare.X.name().
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;

public abstract class AbstractCondition implements IContextCondition {
    String name;

    /**
     * Exposed mutable through getProps, so callers fill it directly; subclasses look up keys such
     * as "EQ" or "name".
     */
    Map<String, String> props = new HashMap<String, String>();
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(AbstractCondition.class,
            PGLoggingResources.LoggingFacility.MEDIATORS);
    protected static final WmJournalLogger logger = LOG_RES.logger();

    public Map<String, String> getProps() {
        return props;
    }

    public String getPropertyValue(String propName) {
        // Returns null for a null name, a missing key, or a key stored with a null value, so
        // callers cannot tell these cases apart.
        return propName != null && props.containsKey(propName) ? props.get(propName) : null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public WmJournalLogger getLogger() {
        return logger;
    }

    abstract public boolean evaluate(MessageContext msgCtx);

    protected enum Compare {
        LT, GT, EQ, NE;

        /**
         * Compares val1 against val2 in that order, e.g. GT with 5 and 3 gives true; a null val1
         * throws NullPointerException from compareTo.
         */
        public boolean compareInt(Integer val1, Integer val2) {
            boolean result = false;
            switch (this) {
            case EQ:
                result = val1.compareTo(val2) == 0;
                break;
            case NE:
                result = val1.compareTo(val2) != 0;
                break;
            case LT:
                result = val1.compareTo(val2) < 0;
                break;
            case GT:
                result = val1.compareTo(val2) > 0;
                break;
            default: //nothing
            }
            return result;
        }

        /**
         * Only EQ and NE are meaningful for strings; LT and GT always give false.
         */
        public boolean compareString(String val1, String val2) {
            boolean result = false;
            switch (this) {
            case EQ:
                result = isEqual(val1, val2);
                break;
            case NE:
                result = !isEqual(val1, val2);
                break;
            default:
                result = false;
            }

            return result;
        }

        /**
         * Two nulls count as equal and a lone null val1 as unequal; otherwise the test ignores
         * case, so "abc" equals "ABC", and a null val2 gives false.
         */
        private boolean isEqual(String val1, String val2) {
            if (val1 == null && val2 == null) {
                return true;
            }
            if (val1 == null) {
                return false;
            }
            return val1.equalsIgnoreCase(val2);
        }
    }

}
