/*
 * Tracks, for each folder under a root directory, which files exist locally and which remotely,
 * each with a size and a timestamp, and derives four per-folder lists: files to pull, files to
 * push, files only local and files only remote. Local state is read from disk by loadFromDisk,
 * which takes each file's timestamp from a ".stamp" file beside it. Remote state arrives through
 * putRemoteFile. putRemoteFile and resetRemote null the derived lists, so computeSyncLists must
 * run after the remote entries are in. Until then the list getters return null or 0, and
 * getSyncState returns 0. Transfer and removal methods update the folder maps and the derived
 * lists in place, and write or delete stamp files.
 */
package com.dormerex.stammbaum;

import android.os.Bundle;
import android.os.StatFs;

import app.asset.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class CloudSyncHelper {
	private String rootPath;

	/**
	 * Keyed by folder name relative to rootPath. In an entry, a null localFiles or remoteFiles map
	 * means that side is unknown, which is not the same as an empty map. For example, getSyncState
	 * and computeSyncLists treat the two cases differently.
	 */
	private HashMap<String, FolderEntry> folders;

	/**
	 * Derived lists, each keyed by folder name. A folder key is stored only when its list is
	 * non-empty. All four maps are null until computeSyncLists runs and again after
	 * clearSyncLists.
	 */
	private HashMap<String, ArrayList<String>> filesToPull;
	private HashMap<String, ArrayList<String>> filesOnlyLocal;
	private HashMap<String, ArrayList<String>> filesToPush;
	private HashMap<String, ArrayList<String>> filesOnlyRemote;

	/**
	 * size is in bytes and is taken from the local file length or from putRemoteFile. timestamp is
	 * whatever the caller stored, and it reads as 0 when a local file has no stamp.
	 */
	class FileInfo {
		long size;
		long timestamp;
	}

	class FolderEntry {
		HashMap<String, FileInfo> remoteFiles;
		HashMap<String, FileInfo> localFiles;
	}

	CloudSyncHelper(String rootPath) {
		this.rootPath = rootPath;
		folders = new HashMap<String, FolderEntry>();

		// Local state is loaded at construction, so remote entries must be added afterwards.
		loadFromDisk();
	}

	/**
	 * Writes the timestamp as an 8-byte long that readStamp can read back. Failures are printed,
	 * not thrown. getFolder creates the folder if it is missing.
	 */
	private void writeStamp(String folderName, String fileName, long timestamp) {
		File stampFile = stampFile(folderName, fileName);

		try (DataOutputStream fos = new DataOutputStream(new FileOutputStream(
				stampFile))) {
			fos.writeLong(timestamp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes depth-first. It stops at the first child it cannot delete and returns false, leaving
	 * that child's siblings and the directory in place.
	 */
	private boolean deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (String childName : fileOrDirectory.list())
				if (!deleteRecursive(new File(fileOrDirectory, childName)))
					return false;
		}

		return fileOrDirectory.delete();
	}

	private void deleteStamp(String folderName, String fileName) {
		File stampFile = stampFile(folderName, fileName);

		if (stampFile.exists()) {
			if (!stampFile.delete())
				DebugLog.debug("### CloudSyncHelper ###", "error deleting "
						+ stampFile.getAbsolutePath());
		}
	}

	private File stampFile(String folderName, String fileName) {
		// The stamp sits next to its data file, so "tree.db" has the stamp "tree.db.stamp".
		// loadFromDisk skips stamp files when it lists files.
		return new File(getFolder(folderName), fileName + ".stamp");
	}

	/**
	 * Returns 0 when there is no stamp or the read fails. Such a file then counts as older than
	 * any remote copy with a positive timestamp.
	 */
	private long readStamp(String folderName, String fileName) {
		File stampFile = stampFile(folderName, fileName);
		long timestamp = 0;

		if (stampFile.exists()) {

			try (DataInputStream dis = new DataInputStream(new FileInputStream(
					stampFile))) {

				timestamp = dis.readLong();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return timestamp;
	}

	/**
	 * Drops remote knowledge for the folder so the next computeSyncLists treats it as local-only;
	 * like putRemoteFile, it clears the derived lists.
	 */
	public void resetRemote(String remoteDir) {
		clearSyncLists();

		FolderEntry folderEntry = folders.get(remoteDir);

		if (folderEntry == null)
			return;

		folderEntry.remoteFiles = null;
	}

	public void clearSyncLists() {
		filesToPull = null;
		filesToPush = null;
		filesOnlyLocal = null;
		filesOnlyRemote = null;
	}

	/**
	 * For each folder, a remote file goes to pull when it is missing locally, which also puts it
	 * in only-remote, or when its remote timestamp is newer. Push works the same way in the other
	 * direction. Equal timestamps produce no entry. Worked example: remote a=10 and b=5, local b=7
	 * and c=3. This gives pull [a], only-remote [a], push [b, c] and only-local [c].
	 */
	public void computeSyncLists() {
		filesToPull = new HashMap<String, ArrayList<String>>();
		filesOnlyLocal = new HashMap<String, ArrayList<String>>();
		filesToPush = new HashMap<String, ArrayList<String>>();
		filesOnlyRemote = new HashMap<String, ArrayList<String>>();

		for (String key : folders.keySet()) {
			FolderEntry folderEntry = folders.get(key);

			if (folderEntry.remoteFiles != null) {
				ArrayList<String> filesToPullList = new ArrayList<String>();
				ArrayList<String> onlyRemoteList = new ArrayList<String>();

				for (String fileName : folderEntry.remoteFiles.keySet()) {

					if (folderEntry.localFiles != null) {
						FileInfo remoteFileInfo = folderEntry.remoteFiles
								.get(fileName);
						FileInfo localFileInfo = folderEntry.localFiles
								.get(fileName);

						if (localFileInfo == null) {
							filesToPullList.add(fileName);
							onlyRemoteList.add(fileName);
						} else {
							if (remoteFileInfo.timestamp > localFileInfo.timestamp) {
								filesToPullList.add(fileName);
							}
						}
					} else {
						// With no local map at all, every remote file is both pulled and
						// only-remote.
						filesToPullList.add(fileName);
						onlyRemoteList.add(fileName);
					}

				}

				// Empty lists are left out, so a folder key found in any of these maps means at
				// least one difference. getSyncState relies on this.
				if (filesToPullList.size() > 0)
					filesToPull.put(key, filesToPullList);

				if (onlyRemoteList.size() > 0)
					filesOnlyRemote.put(key, onlyRemoteList);
			}

			if (folderEntry.localFiles != null) {

				ArrayList<String> filesToPushList = new ArrayList<String>();
				ArrayList<String> onlyLocalList = new ArrayList<String>();

				for (String fileName : folderEntry.localFiles.keySet()) {

					if (folderEntry.remoteFiles != null) {

						FileInfo localFileInfo = folderEntry.localFiles
								.get(fileName);
						FileInfo remoteFileInfo = folderEntry.remoteFiles
								.get(fileName);

						if (remoteFileInfo == null) {
							filesToPushList.add(fileName);
							onlyLocalList.add(fileName);
						} else {
							if (localFileInfo.timestamp > remoteFileInfo.timestamp) {
								filesToPushList.add(fileName);
							}
						}
					} else {
						filesToPushList.add(fileName);
						onlyLocalList.add(fileName);
					}
				}

				if (filesToPushList.size() > 0)
					filesToPush.put(key, filesToPushList);

				if (onlyLocalList.size() > 0)
					filesOnlyLocal.put(key, onlyLocalList);
			}

		}
	}

	/**
	 * Records a completed push. It removes the file from the push list, gives the local and remote
	 * entries the same timestamp, copies the local size to the remote entry and persists the
	 * stamp. Because the timestamps are then equal, a later computeSyncLists will not list the
	 * file for pull or push.
	 */
	public void updateFile(String remoteFolder, String localFileName,
			long timestamp) {
		if (filesToPush != null) {
			ArrayList<String> list = filesToPush.get(remoteFolder);

			if (list != null) {
				list.remove(localFileName);

				if (list.isEmpty())
					filesToPush.remove(remoteFolder);
			}
		}

		FolderEntry folderEntry = folders.get(remoteFolder);

		if (folderEntry != null && folderEntry.localFiles != null) {
			FileInfo fileInfo = folderEntry.localFiles.get(localFileName);

			// The remote map is created here for a folder that so far had local files only.
			if (folderEntry.remoteFiles == null)
				folderEntry.remoteFiles = new HashMap<String, CloudSyncHelper.FileInfo>();

			FileInfo remoteFileInfo = folderEntry.remoteFiles.get(localFileName);

			if (remoteFileInfo == null)
				remoteFileInfo = new FileInfo();

			fileInfo.timestamp = timestamp;

			folderEntry.localFiles.put(localFileName, fileInfo);

			remoteFileInfo.timestamp = timestamp;
			remoteFileInfo.size = fileInfo.size;

			folderEntry.remoteFiles.put(localFileName, remoteFileInfo);
		}

		// persist the timestamp
		writeStamp(remoteFolder, localFileName, timestamp);
	}

	/**
	 * Adds or overwrites one remote entry and creates the folder entry when needed. The lists are
	 * cleared first so they cannot report a state that predates this entry. Call computeSyncLists
	 * after the whole batch.
	 */
	public void putRemoteFile(String remoteFolder, String localFileName,
			long size, long timestamp) {

		clearSyncLists();

		FolderEntry folderEntry = folders.get(remoteFolder);

		if (folderEntry == null)
			folderEntry = new FolderEntry();

		if (folderEntry.remoteFiles == null)
			folderEntry.remoteFiles = new HashMap<String, CloudSyncHelper.FileInfo>();

		FileInfo fileInfo = folderEntry.remoteFiles.get(localFileName);

		if (fileInfo == null)
			fileInfo = new FileInfo();

		fileInfo.size = size;
		fileInfo.timestamp = timestamp;

		folderEntry.remoteFiles.put(localFileName, fileInfo);

		folders.put(remoteFolder, folderEntry);
	}

	/**
	 * Deletes the folder's directory tree. If the directory does not exist, the in-memory state is
	 * left untouched too.
	 */
	public void removeFolder(String path) {
		File existingFolder = new File(rootPath + File.separator + path);

		if (!existingFolder.exists())
			return; // nothing to do

		deleteRecursive(existingFolder);

		FolderEntry folderEntry = folders.get(path);

		if (folderEntry != null) {
			// With the local side set to null, a folder that still has remote files stays known as
			// remote-only. A folder without remote files is dropped from folders.
			folderEntry.localFiles = null;

			if (folderEntry.remoteFiles != null) {
				computeSyncLists();
			} else {
				folders.remove(path);
			}
		}
	}

	/**
	 * Drops the file from the only-local list and from the local map, and deletes its stamp. The
	 * data file itself is not deleted here.
	 */
	public void removeLocalFile(String remoteFolder, String localFileName) {
		if (filesOnlyLocal != null) {
			ArrayList<String> list = filesOnlyLocal.get(remoteFolder);

			if (list != null) {
				list.remove(localFileName);

				if (list.isEmpty())
					filesOnlyLocal.remove(remoteFolder);
			}
		}

		FolderEntry folderEntry = folders.get(remoteFolder);

		if (folderEntry != null && folderEntry.localFiles != null) {
			folderEntry.localFiles.remove(localFileName);
		}

		deleteStamp(remoteFolder, localFileName);
	}

	/**
	 * Changes only in-memory state. No file or stamp on disk is touched.
	 */
	public void removeRemoteFile(String remoteFolder, String localFileName) {
		if (filesOnlyRemote != null) {
			ArrayList<String> list = filesOnlyRemote.get(remoteFolder);

			if (list != null) {
				list.remove(localFileName);

				if (list.isEmpty())
					filesOnlyRemote.remove(remoteFolder);
			}
		}

		FolderEntry folderEntry = folders.get(remoteFolder);

		if (folderEntry != null && folderEntry.remoteFiles != null) {
			folderEntry.remoteFiles.remove(localFileName);
		}
	}

	/**
	 * Records a completed download by copying the remote size and timestamp into the local entry
	 * and persisting that timestamp. After a reload, the file then compares equal and is not
	 * pulled again. A remote entry for the file is expected to exist.
	 */
	public void copyRemoteToLocal(String remoteFolder, String localFileName) {
		if (filesToPull != null) {
			ArrayList<String> list = filesToPull.get(remoteFolder);

			if (list != null) {
				list.remove(localFileName);

				if (list.isEmpty())
					filesToPull.remove(remoteFolder);
			}
		}

		FolderEntry folderEntry = folders.get(remoteFolder);

		if (folderEntry != null && folderEntry.remoteFiles != null) {
			FileInfo remoteFileInfo = folderEntry.remoteFiles
					.get(localFileName);

			if (folderEntry.localFiles == null)
				folderEntry.localFiles = new HashMap<String, CloudSyncHelper.FileInfo>();

			FileInfo localFileInfo = folderEntry.localFiles.get(localFileName);

			if (localFileInfo == null)
				localFileInfo = new FileInfo();

			localFileInfo.size = remoteFileInfo.size;
			localFileInfo.timestamp = remoteFileInfo.timestamp;

			folderEntry.localFiles.put(localFileName, localFileInfo);

			writeStamp(remoteFolder, localFileName, localFileInfo.timestamp);
		}
	}

	public void dump() {
		DebugLog.debug("### CloudSyncHelper ###", "CloudSyncHelper:dump disabled...");
	}

	/**
	 * Returns a copy, so a caller can iterate it while calling removeLocalFile, which edits the
	 * internal list. Null means either the lists are not computed or the folder has no entry.
	 */
	public ArrayList<String> getFilesOnlyLocal(String remoteFolderName) {
		if (filesOnlyLocal == null)
			return null;

		ArrayList<String> list = filesOnlyLocal.get(remoteFolderName);

		if (list == null)
			return null;

		return new ArrayList<String>(list);
	}

	public ArrayList<String> getFilesOnlyRemote(String remoteFolderName) {
		if (filesOnlyRemote == null)
			return null;

		ArrayList<String> list = filesOnlyRemote.get(remoteFolderName);

		if (list == null)
			return null;

		return new ArrayList<String>(list);
	}

	/**
	 * Includes folders known only remotely. Sorting ignores case, so "b" comes before "C".
	 */
	public ArrayList<String> getFolderNames() {
		ArrayList<String> result = new ArrayList<String>(folders.keySet());

		Collections.sort(result, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareToIgnoreCase(rhs);
			}
		});

		return result;
	}

	/**
	 * Sums the remote sizes of the folder's files that are to be pulled. For example, pull [a, b]
	 * with remote sizes 100 and 50 gives 150. It returns 0 when the lists are not computed.
	 */
	public long getBytesToPull(String folderKey) {
		if (filesToPull == null)
			return 0;

		ArrayList<String> list = filesToPull.get(folderKey);

		if (list == null || list.size() == 0)
			return 0;

		FolderEntry folderEntry = folders.get(folderKey);

		if (folderEntry == null)
			return 0;
		
		long bytes = 0;

		for (String fileName : list) {
			FileInfo remoteFileInfo = folderEntry.remoteFiles.get(fileName);
			if (remoteFileInfo != null)
				bytes += remoteFileInfo.size;
		}

		return bytes;
	}

	public ArrayList<String> getFilesToPull(String folderKey) {
		if (filesToPull == null)
			return null;

		ArrayList<String> list = filesToPull.get(folderKey);

		if (list == null)
			return null;

		return new ArrayList<String>(list);
	}

	/**
	 * Returns null for an empty local map as well as for an unknown folder, so callers need only
	 * one check.
	 */
	public ArrayList<String> getLocalFileNames(String remoteFolder) {
		FolderEntry folderEntry = folders.get(remoteFolder);

		if (folderEntry == null)
			return null;

		if (folderEntry.localFiles == null)
			return null;
		
		if (folderEntry.localFiles.isEmpty())
			return null;

		ArrayList<String> result = new ArrayList<String>(
				folderEntry.localFiles.keySet());

		Collections.sort(result, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareToIgnoreCase(rhs);
			}
		});

		return result;
	}

	/**
	 * Queries the filesystem that holds the root directory. getRootDir creates the root first if
	 * it is missing.
	 */
	public long getAvailableSpace() {
		StatFs stat = new StatFs(getRootDir().getAbsolutePath());
		return stat.getAvailableBytes();
	}

	/**
	 * Side effect: the folder is created on demand, and this also happens through stampFile in
	 * readStamp and deleteStamp.
	 */
	public File getFolder(String folderName) {
		File localDir = new File(rootPath + File.separator + folderName);

		// create our directory, if it does not exist
		if (!localDir.exists())
			if (!localDir.mkdirs()) {
				DebugLog.info("### CloudSyncHelper ###", "### error creating local path: "
						+ localDir.getAbsolutePath());
			}

		return localDir;
	}

	/**
	 * Counts local files and their total size; a folder known only remotely has none.
	 */
	public Bundle getFolderStats(String folderName) {
		FolderEntry folderEntry = folders.get(folderName);

		int num = 0;
		long size = 0;

		if (folderEntry != null && folderEntry.localFiles != null) {
			for (String fileName : folderEntry.localFiles.keySet()) {
				FileInfo fileInfo = folderEntry.localFiles.get(fileName);
				num++;
				size += fileInfo.size;
			}
		}

		Bundle stats = new Bundle();

		stats.putInt("num", num);
		stats.putLong("size", size);

		return stats;
	}

	/**
	 * Local size of the folder as getFolderStats counts it; 0 for a folder known only remotely.
	 */
	public long getFileSize(String folderName) {
		return getFolderStats(folderName).getLong("size");
	}

	public File getRootDir() {
		File localDir = new File(rootPath);

		// create our directory, if it does not exist
		if (!localDir.exists())
			if (!localDir.mkdirs()) {
				DebugLog.info("### CloudSyncHelper ###", "### error creating local path: "
						+ localDir.getAbsolutePath());
			}
		return localDir;
	}

	/**
	 * Returns 0 when the lists are not computed, the folder is unknown or neither side has files.
	 * It returns 1 when only remote files exist, 4 when only local files exist, 3 when any list
	 * names the folder, and otherwise 2. For example, if both sides have files and no list holds
	 * the folder, the result is 2. An empty map counts as having no files.
	 */
	public int getSyncState(String folderName) {
		if (filesToPull == null || filesOnlyLocal == null
				|| filesToPush == null || filesOnlyRemote == null)
			return 0;

		FolderEntry folderEntry = folders.get(folderName);

		if (folderEntry == null)
			return 0; // unknown folder

		boolean hasRemote = folderEntry.remoteFiles != null
				&& !folderEntry.remoteFiles.isEmpty();
		boolean hasLocal = folderEntry.localFiles != null
				&& !folderEntry.localFiles.isEmpty();
		boolean isInPull = filesToPull != null
				&& filesToPull.containsKey(folderName);
		boolean isInPush = filesToPush != null
				&& filesToPush.containsKey(folderName);
		boolean isInOnlyLocal = filesOnlyLocal != null
				&& filesOnlyLocal.containsKey(folderName);
		boolean isInOnlyRemote = filesOnlyRemote != null
				&& filesOnlyRemote.containsKey(folderName);

		if (hasRemote && !hasLocal)
			return 1; // need to fetch

		if (hasLocal)
		{
			if (!hasRemote)
				return 4; // no remote files
			if (isInPull || isInOnlyLocal || isInPush || isInOnlyRemote)
				return 3; // differences that need review
			else
				return 2; // in sync
		}

		return 0; // unknown state
	}

	/**
	 * Works per file from the maps alone, so it does not need computeSyncLists. It returns 0 when
	 * nothing is known, 1 when the timestamps are equal, 2 when the remote side is newer or the
	 * only copy, and 3 when the local side is newer or the only copy. When the local map is null
	 * it returns 2 without checking the remote map for the file, and when the remote map is null
	 * it returns 3.
	 */
	public int getSyncDirection(String remoteFolder, String localFileName) {
		DebugLog.debug("### CloudSyncHelper ###", "### getSyncDirectionBasedOnFile ### "
				+ remoteFolder + " / " + localFileName);

		if (localFileName == null)
			return 0;

		FolderEntry folderEntry = folders.get(remoteFolder);

		if (folderEntry == null) {
			return 0;
		}

		if (folderEntry.localFiles == null && folderEntry.remoteFiles == null) {
			return 0;
		}

		if (folderEntry.localFiles == null) {
			return 2;
		}

		if (folderEntry.remoteFiles == null) {
			return 3;
		}

		FileInfo localFileInfo = folderEntry.localFiles.get(localFileName);
		FileInfo remoteFileInfo = folderEntry.remoteFiles.get(localFileName);

		if (localFileInfo == null && remoteFileInfo == null) {
			return 0;
		}

		if (localFileInfo == null && remoteFileInfo != null)
			return 2;

		if (localFileInfo != null && remoteFileInfo == null)
			return 3;

		if (localFileInfo.timestamp == remoteFileInfo.timestamp) // file is
																	// in-sync
			return 1;

		return localFileInfo.timestamp > remoteFileInfo.timestamp ? 3 : 2;
	}

	public ArrayList<String> getFilesToPush(String folderKey) {
		if (filesToPush == null)
			return null;

		ArrayList<String> list = filesToPush.get(folderKey);

		if (list == null)
			return null;

		return new ArrayList<String>(list);
	}

	/**
	 * True even when the local map is empty, as long as it exists.
	 */
	public boolean hasLocalCopy(String folderName) {
		FolderEntry folderEntry = folders.get(folderName);

		if (folderEntry == null)
			return false;

		if (folderEntry.localFiles == null)
			return false;

		return true;
	}

	/**
	 * Sets the file's timestamp to the current time in whole seconds, truncated, so 12345678 ms
	 * gives 12345. It also re-reads the size from disk. The stamp is always written, but the map
	 * is updated only when the folder has a local map.
	 */
	public void touchLocalFile(String remoteFolder, String localFileName) {
		long timestamp = (long) (System.currentTimeMillis() / 1000.0);

		FolderEntry folderEntry = folders.get(remoteFolder);

		if (folderEntry != null && folderEntry.localFiles != null) {
			FileInfo localFileInfo = folderEntry.localFiles.get(localFileName);

			if (localFileInfo == null)
				localFileInfo = new FileInfo();

			File localFile = new File(getFolder(remoteFolder), localFileName);

			localFileInfo.size = localFile.length();
			localFileInfo.timestamp = timestamp;

			folderEntry.localFiles.put(localFileName, localFileInfo);
		}

		writeStamp(remoteFolder, localFileName, timestamp);
	}

	/**
	 * Merges into any existing entries instead of replacing them. Directories whose names start
	 * with "_", and anything that is not a directory, are ignored.
	 */
	public void loadFromDisk() {
		File[] localFolders = getRootDir().listFiles();

		if (localFolders == null)
			return;

		for (File localFolder : localFolders) {
			if (!localFolder.getName().startsWith("_")
					&& localFolder.isDirectory()) {
				FolderEntry folderEntry = folders.get(localFolder.getName());

				if (folderEntry == null)
					folderEntry = new FolderEntry();

				if (folderEntry.localFiles == null)
					folderEntry.localFiles = new HashMap<String, FileInfo>();

				for (File localFile : localFolder.listFiles()) {
					// skip stamp files and SQLite side files
					if (!localFile.isFile()
							|| localFile.getName().endsWith(".stamp")
							|| localFile.getName().contains(".db-"))
						continue;

					FileInfo localFileInfo = folderEntry.localFiles
							.get(localFile.getName());

					if (localFileInfo == null)
						localFileInfo = new FileInfo();

					localFileInfo.size = localFile.length();
					localFileInfo.timestamp = readStamp(localFolder.getName(),
							localFile.getName());

					folderEntry.localFiles.put(localFile.getName(),
							localFileInfo);
				}

				folders.put(localFolder.getName(), folderEntry);
			}
		}
	}
}
