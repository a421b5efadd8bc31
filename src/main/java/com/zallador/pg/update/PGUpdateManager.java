/*
 * Lazily created singleton that dispatches an UpdateEvent by running each of its updaters, in list
 * order, over the event's whole service list. A null event does nothing.
 */
package com.zallador.pg.update;

import com.zallador.pg.config.DefaultService;

import java.util.List;

public class PGUpdateManager {
	 public static final String DEFAULT_NAME = "pgUpdateManager";
	 
	 private static PGUpdateManager _me;
	 private PGUpdateManager(){
		 
	 }
	 
	 public static PGUpdateManager getInstance(){
		 // The instance is created on the first getInstance call and reused after that.
		 if(_me == null){
			 _me = new PGUpdateManager();
		 }
		 return _me;
	 }
	 
	 public void update(UpdateEvent event){
		 if(event != null){
			 
			 List<IUpdater> updaters = event.getUpdaters();
			 List<DefaultService> serviceSpecimen = event.getServiceSpecimen();
			 event.getServiceSpecimen();


			 // Updaters run in the order they were added, all over the same list object.
			 for(IUpdater update:updaters){
				 update.update(serviceSpecimen);
			 }
			 
		 }
	 }

}
