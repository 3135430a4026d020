package com.brinetro.eds.locations;

import com.brinetro.eds.fs.Path;

import java.io.IOException;

/**
 * A location that has to be opened (with a password, user name or keyfiles as it asks) before
 * its files can be reached.
 */
public interface Openable extends Location
{
	boolean isOpen();
	/**
	 * Declared to throw any Exception, so each kind of location can report its own failure, such
	 * as a refused logon.
	 */
	void open() throws Exception;
	void close(boolean force) throws IOException;
	void setPassword(byte[] password);
	void setKeyfiles(Iterable<Path> keyfiles);
	void setUsername(String username);
	boolean hasPassword();
	boolean hasUsername();
	boolean hasKeyfiles();
	/**
	 * True when opening needs a password that is not stored with the location.
	 */
	boolean requirePassword();
	/**
	 * These tell whether opening asks for the credential; the has* methods tell whether the
	 * location takes it at all.
	 */
	boolean requireUsername();
	boolean requireKeyfiles();
	/**
	 * The stored password encrypted with the pattern, or null.
	 */
	String getPatternPassword();
}
