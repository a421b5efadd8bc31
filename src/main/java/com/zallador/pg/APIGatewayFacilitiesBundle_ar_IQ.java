/*
 * Gives the ar_IQ locale the same 37 facility codes as the base bundle. Each value is the base
 * English text with two characters from the Unicode Arabic block before it and two after.
 * ResourceBundle picks this class by its name suffix when asked for Arabic (Iraq), ahead of any
 * plain ar bundle and the base.
 */
package com.zallador.pg;

import java.util.ListResourceBundle;

/**
 * Every base key is present here, so no value for ar_IQ comes from a parent bundle.
 */
public class APIGatewayFacilitiesBundle_ar_IQ extends ListResourceBundle {

    /**
     * Returns the static array directly; ListResourceBundle builds its key lookup from it.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Example: key 0104 yields U+0627 U+0628, then Routing, then U+0629 U+0627, so the English
     * stays readable in the middle. Inner spacing, such as the double space in 0052 and the
     * trailing space in 0101, is kept.
     */
    static final Object[][] contents = {
            {"0001", "\u0627\u0628Service Management\u0629\u0627"},
            {"0002", "\u0627\u0628Policy Management\u0629\u0627"},
            {"0003", "\u0627\u0628Application Management\u0629\u0627"},
            {"0004", "\u0627\u0628Alias Management\u0629\u0627"},
            {"0005", "\u0627\u0628Administration\u0629\u0627"},
            {"0006", "\u0627\u0628Package Management\u0629\u0627"},
            {"0007", "\u0627\u0628Portal Configuration\u0629\u0627"},
            {"0008", "\u0627\u0628Plan Management\u0629\u0627"},
            {"0011", "\u0627\u0628Promotion Management\u0629\u0627"},
            {"0012", "\u0627\u0628Caching\u0629\u0627"},
            {"0013", "\u0627\u0628Externalized Configuration\u0629\u0627"},
            {"0014", "\u0627\u0628Data Management\u0629\u0627"},
            {"0030", "\u0627\u0628CentraSite Deployment\u0629\u0627"},
            {"0051", "\u0627\u0628Service Management - CACHE\u0629\u0627"},
            {"0052", "\u0627\u0628Policy Management -  CACHE\u0629\u0627"},
            {"0053", "\u0627\u0628Application Management - CACHE\u0629\u0627"},
            {"0054", "\u0627\u0628Alias - CACHE\u0629\u0627"},
            {"0055", "\u0627\u0628Administration - CACHE\u0629\u0627"},
            {"0101", "\u0627\u0628Transport Listeners \u0629\u0627"},
            {"0102", "\u0627\u0628IAM (Identity and Access Management)\u0629\u0627"},
            {"0103", "\u0627\u0628Payload Processing\u0629\u0627"},
            {"0104", "\u0627\u0628Routing\u0629\u0627"},
            {"0105", "\u0627\u0628Response Processing\u0629\u0627"},
            {"0150", "\u0627\u0628Gateway IS\u0629\u0627"},
            {"0200", "\u0627\u0628Monitor and Event Notification (MEN)\u0629\u0627"},
            {"0201", "\u0627\u0628MEN - Runtime\u0629\u0627"},
            {"0202", "\u0627\u0628MEN - Alerts\u0629\u0627"},
            {"0203", "\u0627\u0628MEN - Cache\u0629\u0627"},
            {"0204", "\u0627\u0628MEN - Interval Processing\u0629\u0627"},
            {"0205", "\u0627\u0628MEN - Events\u0629\u0627"},
            {"0206", "\u0627\u0628MEN - Processors\u0629\u0627"},
            {"0207", "\u0627\u0628MEN - Readers\u0629\u0627"},
            {"0300", "\u0627\u0628Gateway Commons\u0629\u0627"},
            {"0600", "\u0627\u0628Import/Export\u0629\u0627"},
            {"0700", "\u0627\u0628WebSocket Runtime\u0629\u0627"},
            {"0800", "\u0627\u0628Approval\u0629\u0627"},
            {"0900", "\u0627\u0628Local Log Destination\u0629\u0627"}

    };

}
