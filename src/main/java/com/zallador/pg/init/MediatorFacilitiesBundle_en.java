/*
 * Holds the English-locale variant of the facility name table. ResourceBundle lookup prefers this
 * class for English locales, so its entries are kept identical to those of the base bundle.
 */
package com.zallador.pg.init;

import java.util.ListResourceBundle;

/**
 * Facility codes and their display names used for Mediator logging.
 */
public class MediatorFacilitiesBundle_en extends ListResourceBundle {
    
	 public Object[][] getContents() {
	     return contents;
	 }

	 /**
	  * Keys must stay unique. Any code added here needs the same entry in the base table.
	  */
	 static final Object[][] contents = {
		
		 {"0010", "Core"},
	     {"0030", "CentraSite Communication"},
	     {"0050", "Runtime"},
	     {"0070", "Mediators"},
	     {"0204", "MEN - Interval Processing"},
	     {"0205", "MEN - Events"},
	     {"0202", "MEN - Alerts"},
	     {"0203", "MEN - Cache"},
	     {"0200", "Monitor and Event Notification (MEN)"},
	     {"0201", "MEN - Runtime"},
	     {"0300", "Migration"},
	     {"0110", "Incoming Messages"},
	     {"0100", "Mediator Listener"},
	     {"0001", "Event Logging"},
	     {"0206", "MEN - Processors"},
	     {"0207", "MEN - Readers"},	       
	     
	     
	 };  
}
