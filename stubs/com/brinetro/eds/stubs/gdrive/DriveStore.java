/*
 * Stand-in for the Google Drive service's storage (Drive API v2), used by DriveServer. Not part
 * of the program: it keeps the files of a replacement Drive on disk so the real Drive client can
 * be run against it.
 *
 * Layout of the folder it is given: state.json holds every file's metadata (in the Drive v2
 * resource format), the permissions, the change log and the counters; blobs/<file id> holds
 * each file's content. Every account (the bearer token names it) has its own root folder.
 */
package com.brinetro.eds.stubs.gdrive;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.User;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class DriveStore
{
	public static final String FOLDER_MIME = "application/vnd.google-apps.folder";

	/**
	 * Everything but the contents, saved as one JSON file after each change.
	 */
	public static class State extends GenericJson
	{
		@Key
		public LinkedHashMap<String, File> files = new LinkedHashMap<String, File>();
		@Key
		public ArrayList<Change> changes = new ArrayList<Change>();
		@Key
		public LinkedHashMap<String, String> roots = new LinkedHashMap<String, String>();
		@Key
		@JsonString
		public Long largestChangeId = 0L;
		@Key
		@JsonString
		public Long lastId = 0L;
	}

	public DriveStore(java.io.File folder) throws IOException
	{
		_folder = folder;
		_blobs = new java.io.File(folder, "blobs");
		if(!_blobs.isDirectory() && !_blobs.mkdirs())
			throw new IOException("Can't create " + _blobs);
		java.io.File sf = new java.io.File(folder, "state.json");
		if(sf.isFile())
		{
			InputStream in = new FileInputStream(sf);
			try
			{
				_state = JSON.fromInputStream(in, StandardCharsets.UTF_8, State.class);
			}
			finally
			{
				in.close();
			}
		}
		else
			_state = new State();
	}

	public synchronized String getRootId(String user) throws IOException
	{
		String id = _state.roots.get(user);
		if(id == null)
		{
			File root = newFile(user, "My Drive", FOLDER_MIME);
			root.setParents(new ArrayList<ParentReference>());
			id = root.getId();
			_state.roots.put(user, id);
			save();
		}
		return id;
	}

	/**
	 * The file if the user may see it: owned, shared with the user, or below a folder that is.
	 */
	public synchronized File getFile(String user, String id) throws IOException
	{
		return find(user, id).clone();
	}

	private File find(String user, String id) throws IOException
	{
		File f = _state.files.get("root".equals(id) ? getRootId(user) : id);
		if(f == null || !isVisible(user, f))
			throw new FileNotFoundException("File not found: " + id);
		return f;
	}

	public synchronized boolean isVisible(String user, File f)
	{
		for(int depth = 0; f != null && depth < 100; depth++)
		{
			if(user.equals(getOwner(f)) || findPermission(f, getPermissionId(user)) != null)
				return true;
			// Only the first parent is followed, so a file is not seen through a shared folder
			// that is its second or later parent; Drive v2 lets a file have several parents.
			f = f.getParents() == null || f.getParents().isEmpty() ? null : _state.files.get(f.getParents().get(0).getId());
		}
		return false;
	}

	public synchronized boolean isSharedWithMe(String user, File f)
	{
		return !user.equals(getOwner(f)) && findPermission(f, getPermissionId(user)) != null;
	}

	public synchronized List<File> listFiles(String user)
	{
		ArrayList<File> res = new ArrayList<File>();
		for(File f : _state.files.values())
			if(isVisible(user, f) && !_state.roots.containsValue(f.getId()))
				res.add(f.clone());
		return res;
	}

	/**
	 * Adds a file or folder from the given metadata (title, mimeType, parents), with content when
	 * it is not null.
	 */
	public synchronized File insert(String user, File meta, byte[] content) throws IOException
	{
		List<ParentReference> parents = resolveParents(user, meta.getParents());
		String mime = meta.getMimeType() == null ? "application/octet-stream" : meta.getMimeType();
		File f = newFile(user, meta.getTitle() == null ? "Untitled" : meta.getTitle(), mime);
		f.setParents(parents);
		if(!FOLDER_MIME.equals(mime))
			writeContent(f, content == null ? new byte[0] : content);
		recordChange(f.getId());
		save();
		return f.clone();
	}

	/**
	 * Changes the title and parents given in meta and replaces the content when it is not null.
	 */
	public synchronized File update(String user, String id, File meta, byte[] content) throws IOException
	{
		File f = find(user, id);
		if(meta.getTitle() != null)
			f.setTitle(meta.getTitle());
		if(meta.getParents() != null)
			f.setParents(resolveParents(user, meta.getParents()));
		if(content != null)
		{
			if(FOLDER_MIME.equals(f.getMimeType()))
				throw new IllegalArgumentException("A folder has no content");
			writeContent(f, content);
		}
		f.setModifiedDate(new DateTime(System.currentTimeMillis()));
		recordChange(f.getId());
		save();
		return f.clone();
	}

	/**
	 * Moves a file to the trash; the files below a folder are trashed with it.
	 */
	public synchronized File trash(String user, String id) throws IOException
	{
		File f = find(user, id);
		trashTree(f, true);
		save();
		return f.clone();
	}

	public synchronized java.io.File getContent(String user, String id) throws IOException
	{
		File f = find(user, id);
		if(FOLDER_MIME.equals(f.getMimeType()))
			throw new IllegalArgumentException("A folder can't be downloaded");
		return new java.io.File(_blobs, f.getId());
	}

	/**
	 * A user's permission id, the same for every file, derived from the address.
	 */
	public static String getPermissionId(String email)
	{
		byte[] d = md5Bytes(email.toLowerCase().getBytes(StandardCharsets.UTF_8));
		return Long.toUnsignedString(java.nio.ByteBuffer.wrap(d).getLong());
	}

	public synchronized Permission getPermission(String user, String fileId, String permId) throws IOException
	{
		Permission p = findPermission(find(user, fileId), permId);
		if(p == null)
			throw new FileNotFoundException("Permission not found: " + permId);
		return p.clone();
	}

	public synchronized Permission insertPermission(String user, String fileId, Permission req) throws IOException
	{
		File f = find(user, fileId);
		if(req.getValue() == null || req.getRole() == null || req.getType() == null)
			throw new IllegalArgumentException("value, role and type are required");
		String pid = getPermissionId(req.getValue());
		Permission p = findPermission(f, pid);
		if(p == null)
		{
			p = new Permission().setKind("drive#permission").setId(pid);
			f.getPermissions().add(p);
		}
		p.setRole(req.getRole()).setType(req.getType()).setValue(req.getValue()).setEmailAddress(req.getValue());
		f.setShared(true);
		recordChange(f.getId());
		save();
		return p.clone();
	}

	/**
	 * The latest change of each file the user may see, from change id start on, in change order.
	 */
	public synchronized List<Change> listChanges(String user, long start)
	{
		LinkedHashMap<String, Change> latest = new LinkedHashMap<String, Change>();
		for(Change c : _state.changes)
			if(c.getId() >= start)
			{
				latest.remove(c.getFileId());
				latest.put(c.getFileId(), c);
			}
		ArrayList<Change> res = new ArrayList<Change>();
		for(Change c : latest.values())
		{
			File f = _state.files.get(c.getFileId());
			if(f != null && isVisible(user, f))
				res.add(c.clone().setFile(f.clone()));
		}
		return res;
	}

	public synchronized long getLargestChangeId()
	{
		return _state.largestChangeId;
	}

	public synchronized long getBytesUsed(String user)
	{
		long n = 0;
		for(File f : _state.files.values())
			if(user.equals(getOwner(f)) && f.getFileSize() != null)
				n += f.getFileSize();
		return n;
	}

	private static final GsonFactory JSON = new GsonFactory();

	private final java.io.File _folder;
	private final java.io.File _blobs;
	private final State _state;

	private File newFile(String owner, String title, String mime)
	{
		DateTime now = new DateTime(System.currentTimeMillis());
		_state.lastId++;
		File f = new File();
		f.setKind("drive#file");
		f.setId("0B" + Long.toString(1000000 + _state.lastId, 36));
		f.setTitle(title);
		f.setMimeType(mime);
		f.setCreatedDate(now);
		f.setModifiedDate(now);
		f.setLabels(new File.Labels().setTrashed(false));
		f.setExplicitlyTrashed(false);
		f.setShared(false);
		f.setOwners(new ArrayList<User>(Collections.singletonList(new User().setKind("drive#user").setEmailAddress(owner))));
		ArrayList<Permission> perms = new ArrayList<Permission>();
		perms.add(new Permission().setKind("drive#permission").setId(getPermissionId(owner)).setRole("owner")
				.setType("user").setValue(owner).setEmailAddress(owner));
		f.setPermissions(perms);
		_state.files.put(f.getId(), f);
		return f;
	}

	private List<ParentReference> resolveParents(String user, List<ParentReference> req) throws IOException
	{
		ArrayList<ParentReference> res = new ArrayList<ParentReference>();
		if(req == null || req.isEmpty())
			req = Collections.singletonList(new ParentReference().setId("root"));
		String rootId = getRootId(user);
		for(ParentReference pr : req)
		{
			File p = find(user, pr.getId());
			if(!FOLDER_MIME.equals(p.getMimeType()) || Boolean.TRUE.equals(p.getLabels().getTrashed()))
				throw new IllegalArgumentException("Parent is not a folder: " + pr.getId());
			res.add(new ParentReference().setKind("drive#parentReference").setId(p.getId())
					.setIsRoot(p.getId().equals(rootId)));
		}
		return res;
	}

	private void writeContent(File f, byte[] content) throws IOException
	{
		java.io.File tmp = new java.io.File(_blobs, f.getId() + ".tmp");
		Files.write(tmp.toPath(), content);
		Files.move(tmp.toPath(), new java.io.File(_blobs, f.getId()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		f.setFileSize((long) content.length);
		f.setQuotaBytesUsed((long) content.length);
		f.setMd5Checksum(md5(content));
	}

	private void trashTree(File f, boolean explicit)
	{
		if(!Boolean.TRUE.equals(f.getLabels().getTrashed()))
		{
			f.getLabels().setTrashed(true);
			f.setExplicitlyTrashed(explicit);
			f.setTrashedDate(new DateTime(System.currentTimeMillis()));
			recordChange(f.getId());
		}
		if(FOLDER_MIME.equals(f.getMimeType()))
			for(File c : new ArrayList<File>(_state.files.values()))
				if(c.getParents() != null && !c.getParents().isEmpty() && f.getId().equals(c.getParents().get(0).getId()))
					trashTree(c, false);
	}

	private void recordChange(String fileId)
	{
		_state.largestChangeId++;
		_state.changes.add(new Change().setKind("drive#change").setId(_state.largestChangeId).setFileId(fileId)
				.setDeleted(false).setModificationDate(new DateTime(System.currentTimeMillis())));
	}

	private static String getOwner(File f)
	{
		return f.getOwners() == null || f.getOwners().isEmpty() ? null : f.getOwners().get(0).getEmailAddress();
	}

	private static Permission findPermission(File f, String permId)
	{
		if(f.getPermissions() != null)
			for(Permission p : f.getPermissions())
				if(p.getId().equals(permId))
					return p;
		return null;
	}

	private void save() throws IOException
	{
		java.io.File tmp = new java.io.File(_folder, "state.json.tmp");
		Files.write(tmp.toPath(), JSON.toPrettyString(_state).getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), new java.io.File(_folder, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static String md5(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for(byte b : md5Bytes(data))
			sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}

	private static byte[] md5Bytes(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(data);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
