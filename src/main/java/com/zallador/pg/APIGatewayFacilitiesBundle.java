/*
 * Supplies the default display names for facility codes, keyed by four-digit strings, as a
 * ListResourceBundle. The locale variants (_ja, _ja_JP, _ar_IQ) define the same keys, and
 * ResourceBundle uses this class as the last fallback when no more specific bundle is found.
 */
package com.zallador.pg;

import java.util.ListResourceBundle;

public class APIGatewayFacilitiesBundle extends ListResourceBundle {

    /**
     * Returns the shared static array itself, which ListResourceBundle reads into its lookup table
     * when it is first needed.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Codes are not contiguous (0014 jumps to 0030, and 0105 to 0150). Text is returned exactly as
     * written, including the double space in 0052 and the trailing space in 0101.
     */
    static final Object[][] contents = {
            {"0001", "Service Management"},
            {"0002", "Policy Management"},
            {"0003", "Application Management"},
            {"0004", "Alias Management"},
            {"0005", "Administration"},
            {"0006", "Package Management"},
            {"0007", "Portal Configuration"},
            {"0008", "Plan Management"},
            {"0011", "Promotion Management"},
            {"0012", "Caching"},
            {"0013", "Externalized Configuration"},
            {"0014", "Data Management"},
            {"0030", "CentraSite Deployment"},
            {"0051", "Service Management - CACHE"},
            {"0052", "Policy Management -  CACHE"},
            {"0053", "Application Management - CACHE"},
            {"0054", "Alias - CACHE"},
            {"0055", "Administration - CACHE"},
            {"0101", "Transport Listeners "},
            {"0102", "IAM (Identity and Access Management)"},
            {"0103", "Payload Processing"},
            {"0104", "Routing"},
            {"0105", "Response Processing"},
            {"0150", "Gateway IS"},
            {"0200", "Monitor and Event Notification (MEN)"},
            {"0201", "MEN - Runtime"},
            {"0202", "MEN - Alerts"},
            {"0203", "MEN - Cache"},
            {"0204", "MEN - Interval Processing"},
            {"0205", "MEN - Events"},
            {"0206", "MEN - Processors"},
            {"0207", "MEN - Readers"},
            {"0300", "Gateway Commons"},
            {"0600", "Import/Export"},
            {"0700", "WebSocket Runtime"},
            {"0800", "Approval"},
            {"0900", "Local Log Destination"},
    };

}
