/*
 * Display names for the ja_JP locale: the same 37 facility codes, each value being the base
 * English text set between the characters 日 and 本. For ja_JP, ResourceBundle checks this class
 * before the _ja bundle. Because this class defines every key, ja_JP lookups return these wrapped
 * English strings and never reach the Japanese translations in _ja.
 */
package com.zallador.pg;

import java.util.ListResourceBundle;

public class APIGatewayFacilitiesBundle_ja_JP extends ListResourceBundle {

    /**
     * Hands ListResourceBundle the shared static array itself.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Example: key 0012 gives 日Caching本. Spacing inside the English, such as the double space in
     * 0052, is carried over unchanged.
     */
    static final Object[][] contents = {
            {"0001", "日Service Management本"},
            {"0002", "日Policy Management本"},
            {"0003", "日Application Management本"},
            {"0004", "日Alias Management本"},
            {"0005", "日Administration本"},
            {"0006", "日Package Management本"},
            {"0007", "日Portal Configuration本"},
            {"0008", "日Plan Management本"},
            {"0011", "日Promotion Management本"},
            {"0012", "日Caching本"},
            {"0013", "日Externalized Configuration本"},
            {"0014", "日Data Management本"},
            {"0030", "日CentraSite Deployment本"},
            {"0051", "日Service Management - CACHE本"},
            {"0052", "日Policy Management -  CACHE本"},
            {"0053", "日Application Management - CACHE本"},
            {"0054", "日Alias - CACHE本"},
            {"0055", "日Administration - CACHE本"},
            {"0101", "日Transport Listeners 本"},
            {"0102", "日IAM (Identity and Access Management)本"},
            {"0103", "日Payload Processing本"},
            {"0104", "日Routing本"},
            {"0105", "日Response Processing本"},
            {"0150", "日Gateway IS本"},
            {"0200", "日Monitor and Event Notification (MEN)本"},
            {"0201", "日MEN - Runtime本"},
            {"0202", "日MEN - Alerts本"},
            {"0203", "日MEN - Cache本"},
            {"0204", "日MEN - Interval Processing本"},
            {"0205", "日MEN - Events本"},
            {"0206", "日MEN - Processors本"},
            {"0207", "日MEN - Readers本"},
            {"0300", "日Gateway Commons本"},
            {"0600", "日Import/Export本"},
            {"0700", "日WebSocket Runtime本"},
            {"0800", "日Approval本"},
            {"0900", "日Local Log Destination本"}


    };

}
