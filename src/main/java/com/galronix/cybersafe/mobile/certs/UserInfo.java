package com.galronix.cybersafe.mobile.certs;

import java.util.List;

/**
 * A row of the user manager: a registered user (id = name = user id) or a group (id = name = group
 * name, with its members).
 */
public class UserInfo
{
	public String id;
	public String name;
	public boolean isGroup;
	/**
	 * Group members; they mean something only when isGroup is set.
	 */
	public List<String> groupUsers;
}
