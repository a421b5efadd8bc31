package com.zallador.apigateway.core.cluster;

import java.io.Serializable;

/**
 * Cache entry pairing a NotifyData with the action to perform.
 */
public class NotifyCacheData implements Serializable {
	private static final long serialVersionUID = 4687160146380585491L;

	/* Save the action to be performed on this cache entry. */
	private Action action;
	
	/* Save the actual notification data. */
	private NotifyData notifyData;

	/*
	 * The action of a cache entry; distinguishes CREATE from UPDATE.
	 */
	public enum Action {
		/**
		 * NONE's empty string makes toString print ": data" with no action word.
		 */
		NONE(""), CREATE("CREATE"), UPDATE("UPDATE"), DELETE("DELETE");
		
		private final String action;

		private Action(String action) {
			this.action = action;
		}
		
		public String get() {
			return action;
		}

		@Override
		public String toString() {
			return action;
		}
	}
	
	public NotifyCacheData(Action action, NotifyData notifyData) {
		// A null action becomes NONE, so the isX checks and toString never see null.
		this.action = action == null ? Action.NONE : action; 
		this.notifyData = notifyData;
	}

	public Action getAction() {
		return action;
	}
	
	public NotifyData getNotifyData() {
		return notifyData;
	}

	public void setNotifyData(NotifyData notifyData) {
		this.notifyData = notifyData;
	}

	public boolean isCreate() {
		// Enum compareTo compares ordinals, so 0 means the very same constant.
		return action.compareTo(Action.CREATE) == 0;	
	}
	
	public boolean isUpdate() {
		return action.compareTo(Action.UPDATE) == 0;	
	}
	
	public boolean isDelete() {
		return action.compareTo(Action.DELETE) == 0;	
	}
	
	@Override
	public String toString() {
		return action + ": " + notifyData;
	}
}
