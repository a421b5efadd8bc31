// Stands in for the host server's com.wm.app.b2b.server.ACLManager: access control lists and the folders they guard.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory access control lists (groups allowed and denied) and, per folder, the list for each kind of access.
 */
public class ACLManager {

	/**
	 * An access control list.
	 */
	public static class ACL {

		private final String name;

		private final Group[] allow;

		private final Group[] deny;

		ACL(String name, Group[] allow, Group[] deny) {
			this.name = name;
			this.allow = allow;
			this.deny = deny;
		}

		public String getName() {
			return name;
		}

		/**
		 * Tells whether the user is in an allowed group and in no denied one.
		 */
		public boolean allows(User user) {
			for (Group group : deny) {
				if (user.hasMember(group)) {
					return false;
				}
			}
			for (Group group : allow) {
				if (user.hasMember(group)) {
					return true;
				}
			}
			return false;
		}
	}

	private static final Map<String, ACL> ACLS = new ConcurrentHashMap<String, ACL>();

	/** Kind of access ("execute", "browse", "read", "write") + ":" + folder to the name of the list. */
	private static final Map<String, String> TARGETS = new ConcurrentHashMap<String, String>();

	public static void addGroup(String name, Group[] allow, Group[] deny) {
		ACLS.put(name, new ACL(name, allow == null ? new Group[0] : allow, deny == null ? new Group[0] : deny));
	}

	public static ACL getGroup(String name) {
		return name == null ? null : ACLS.get(name);
	}

	public static void setAclGroup(String target, String acl) {
		TARGETS.put("execute:" + target, acl);
	}

	public static void setBrowseAclGroup(String target, String acl) {
		TARGETS.put("browse:" + target, acl);
	}

	public static void setReadAclGroup(String target, String acl) {
		TARGETS.put("read:" + target, acl);
	}

	public static void setWriteAclGroup(String target, String acl) {
		TARGETS.put("write:" + target, acl);
	}

	/**
	 * Returns the name of the list guarding a kind of access ("execute", "browse", "read", "write") to a folder.
	 */
	public static String getAclGroup(String kind, String target) {
		return TARGETS.get(kind + ":" + target);
	}
}
