/*
 * Lists the kinds of action an audit log entry can name, from create, update and delete through
 * approval, promotion, rollback and publishing.
 */
package com.zallador.pg.pgmen.events;

import java.io.Serializable;

public enum AuditlogActionType implements Serializable{
	CREATE,
	UPDATE,
	DELETE,
	ACTIVATE,
	DEACTIVATE,
	REGISTER,
	UNREGISTER,
	LOGIN,
	LOGOUT,
	APPROVE,
	REJECT,
	PENDING,
	CLONE,
	ENABLE,
	DISABLE,
	PROMOTE,
	PROMOTOTION_ENTRY_DELETE,
	ROLLBACK,
	ROLLBACK_ENTRY_DELETE,
	CHANGE_OWNERSHIP,
	PUBLISH, UNPUBLISH
}
