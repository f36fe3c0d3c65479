/*
 * Reads, writes, lists and deletes backup files kept under a fixed backup folder on a storage
 * root. getStorageRoot picks that root on every call: external storage when it is mounted, the
 * app's private files directory otherwise. Saving goes through saveFileWithExtension, which cleans
 * the timestamp into a file name, creates the folder for the backup type and picks a free name.
 * saveEncryptedFile and readDecrypted wrap this with the Crypto class, setting its shared static
 * key from a string resource before each encrypt or decrypt. Failures are printed, not thrown, so
 * callers get null streams, empty lists or missing files instead.
 */
package com.example.contactmanager;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.garvavex.velkro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Class for reading and writing backup files in device storage
 */
public class ContactStore {

	/**
	 * Kept for the life of the store; it supplies the key resource and the internal files
	 * directory used when external storage is not mounted.
	 */
	private Context context;

	/** Used for logging purposes */
	private String TAG = "FileManager";

	/**
	 * Constructor. Assigns the context.
	 * 
	 * @param c
	 *            Application context
	 */
	public ContactStore(Context c) {
		context = c;
	}

	/**
	 * Reads and decrypts given file.
	 * 
	 * @param filename
	 *            Name of file to read
	 * @return Decrypted contents of file
	 */
	public String readDecrypted(String filename) {
		// filename is a full path handed straight to openFile; it is not resolved under the
		// storage root. Closing the Scanner also closes the stream it wraps.
		Scanner scanner = new Scanner(openFile(filename));
		// Lines are appended with no separator, so the text passed to decrypt is the file's lines
		// run together with their line breaks dropped.
		StringBuffer fileData = new StringBuffer();
		// Iterate through lines of file
		while (scanner.hasNextLine())
			fileData.append(scanner.nextLine());
		scanner.close();
		System.out.println("GOING INTO CRYPTION...");
		// The key must be set on the shared static field before decrypt runs; saveEncryptedFile
		// sets it from the same resource before encrypting.
		Crypto.encryptionKey = context.getString(R.string.passwd); // Setting
																		// encryption
																		// parameters
		String plaintext = Crypto.decrypt(fileData.toString()); // Decrypting
																	// file data
		return plaintext;
	}

	/**
	 * Returns a list of the names of all files located within given path.
	 * 
	 * @param path
	 *            Full path of directory to list, or a path relative to the
	 *            Velkro directory if trimPath is set
	 * @return List of names of all files located within given path
	 */
	public ArrayList<String> listFiles(String path, boolean trimPath) {
		ArrayList<String> files = new ArrayList<String>(); // Array for storing
															// file names

		File dir;
		// With trimPath false, path is used as given; with it set, path is taken relative to the
		// backup folder under getStorageRoot.
		if (!trimPath) {

			dir = new File(path);
		}

		else {
			String trimmedPath = "Velkro/" + path;
			dir = new File(getStorageRoot() + "/" + trimmedPath);
		}
		Log.d(TAG, "Opening " + dir + "...");
		// Only bare names are collected, in whatever order the file system returns them.
		File[] fileList = dir.listFiles();
		if (fileList != null) // null when the directory does not exist
			for (File f : fileList)
				files.add(f.getName()); // Adding file names as Strings
		// The list is empty when the directory is missing or holds nothing.
		return files;
	}

	/**
	 * Attempts to create a scanner for the given file
	 * 
	 * @param path
	 *            String - Full path of directory to scan
	 * @param fileName
	 *            String - File name to open
	 * @return Scanner, null
	 */
	public Scanner openScanner(String path, String fileName, boolean trimPath) {
		File file;
		// Paths are resolved by the same trimPath rule as listFiles.
		if (!trimPath) {

			file = new File(path + "/" + fileName);
		}

		else {
			String trimmedPath = "Velkro/" + path;
			file = new File(getStorageRoot() + "/" + trimmedPath + "/" + fileName);
		}
		Scanner s;
		try {
			FileInputStream fis = new FileInputStream(file); // Open FileInputStream
														// for file
			s = new Scanner(fis);
		} catch (FileNotFoundException e) {
			System.err.println("EXCEPTION: Could not open file '"
					+ file.getAbsolutePath() + "'.");
			// Callers must check for null, which is returned when the file cannot be opened.
			s = null;
		}
		return s;
	}

	/**
	 * Creates needed directories if they do not already exist
	 */
	public void createBackupDirs() {
		// mkdirs also creates the missing parent folders, does nothing for directories that
		// already exist, and its result is ignored.
		File dir = new File(getStorageRoot() + "/" + "Velkro"); // File object
																// for root
																// directory
		File new_dir;
		new_dir = new File(dir, "Contact Backup"); // File for contact backup
													// directory
		new_dir.mkdirs();
		new_dir = new File(dir, "SMS Backup"); // File for SMS backup directory
		new_dir.mkdirs();
	}

	/**
	 * Recursively deletes all files and directories within dir, as well as all
	 * descendants of dir
	 * 
	 * @param dir
	 *            File directory to delete
	 */
	public void deleteRecursively(File dir) {
		// Children are deleted first because File.delete removes only an empty directory.
		// listFiles returns null for a plain file, so passing a file just deletes that file.
		File files[] = dir.listFiles(); // List of all files within directory
		if (files != null) { // If files were found
			for (File f : files) { // Iterate through available files
				if (f.isDirectory()) // If the file object is a directory
					deleteRecursively(f); // Recursively execute function on
											// directory
				else
					f.delete(); // Delete the file
			}
		}
		dir.delete(); // Delete the directory
	}

	/**
	 * Saves given file.
	 * 
	 * @param output
	 *            Output to save
	 * @param timestamp
	 *            Timestamp for file name
	 */
	public void saveFile(String output, String timestamp, String extension,
			BackupType type) {
		// An empty name makes the subfolder just the type's label, so the file lands directly in
		// the type's folder.
		saveFileWithExtension(output, "", timestamp, extension, type);
	}

	/**
	 * Saves given file.
	 * 
	 * @param output
	 *            Output to save
	 * @param timestamp
	 *            Timestamp for file name
	 */
	public void saveFileWithExtension(String output, String name,
			String timestamp, String extension, BackupType type) {
		// The name parameter is used here only for the subfolder. It is then overwritten by the
		// cleaned timestamp, so the file name always comes from the timestamp.
		String subdir = BackupType.getLabel(type) + "/" + name; // Contact
																// Backup/ or
																// SMS Backup/

		name = fileNameOf(timestamp);

		// Truncate name if necessary
		if (name.length() + extension.length() + 1 > 255)
			name = name.substring(0, Math.max(0, 255 - extension.length() - 1));
		// The cut above keeps name, dot and extension within 255 characters. With extension "vmg",
		// the name keeps at most 251; Math.max stops a negative length when the extension has 254
		// or more characters.
		String dirPath = "Velkro/" + subdir;
		String filename = name + "." + extension;

		File dir = new File(getStorageRoot() + "/" + dirPath); // Output
																	// directory
																	// for file
		dir.mkdirs(); // Create directory if it does not already exist
		File file = new File(dir, filename);
		// Numbering starts at 2. If "x.vmg" exists, "x (2).vmg" is tried, then "x (3).vmg", until
		// a free name is found; the suffix is added after the 255 cut.
		int number = 2;
		// Loop until unique filename is found
		while (file.exists()) {
			filename = name + " (" + number + ")." + extension;
			file = new File(dir, filename);
			number++;
		}
		// Write failures are only printed, so the caller is not told that nothing was saved.
		try (FileOutputStream out = new FileOutputStream(file);
				OutputStreamWriter writer = new OutputStreamWriter(out)) {
			writer.write(output);
			System.out.println("FILE SAVED: " + file.getAbsolutePath());
			writer.flush();
			writer.close(); // Close file
		} catch (IOException e) {
			System.err.println("EXCEPTION: Could not write to file '"
					+ file.getAbsolutePath() + "'.");
		}
	}

	/**
	 * The file name a backup is saved under: the timestamp without the characters that file
	 * names can't hold, nor dots.
	 */
	private static String fileNameOf(String timestamp) {
		// The regex removes / ? % * : | " < > (the backslash in the pattern only escapes the ?),
		// then all dots. For example "a:b.c" becomes "abc", so the dot before the extension is the
		// only dot in a saved name.
		return timestamp.replaceAll("[/\\?%*:|\"<>]", "").replaceAll("[.]", "");
	}

	public boolean fileExists(String name, BackupType type) {
		// name is resolved under the type's folder and may name either a file or a directory.
		String subdir = BackupType.getLabel(type) + "/" + name; // Contact
																// Backup/ or
																// SMS Backup/
		String dirPath = "Velkro/" + subdir;
		File file = new File(getStorageRoot() + "/" + dirPath);
		return file.exists();
	}

	public boolean backupExists(String timestamp, String extension,
			BackupType type) {
		// The name is rebuilt as saveFileWithExtension does with an empty name, but without the
		// 255 cut or the " (n)" suffix. Only the first file saved for a timestamp is found.
		String subdir = "Velkro/" + BackupType.getLabel(type); // Contact Backup
																// or SMS Backup

		String filename = fileNameOf(timestamp) + "." + extension;
		File dir = new File(getStorageRoot() + "/" + subdir); // Output
																// directory
																// for file
		File file = new File(dir, filename);
		return file.exists();
	}

	/**
	 * Depending on external storage availability, returns either
	 * Environment.getExternalStorageDirectory() or
	 * context.getFilesDir().
	 * 
	 * @return File object
	 */
	public File getStorageRoot() {
		File path;
		// The storage state is checked on every call, so paths built in different calls can fall
		// under different roots if that state changes in between.
		if (isExternalStorageMounted()) { // If the external storage is mounted
			Log.d(TAG, "Using external storage: "
					+ Environment.getExternalStorageDirectory());
			path = Environment.getExternalStorageDirectory();
		} else {
			Log.d(TAG, "Using internal storage: " + context.getFilesDir());
			path = context.getFilesDir();
		}
		return path;
	}

	/**
	 * Opens specified file for reading.
	 * 
	 * @param path
	 *            Full path of file
	 * @return FileInputStream for file
	 */
	public FileInputStream openFile(String path) {
		// Returns null when opening fails; closing the stream is up to the caller.
		File file = new File(path); // File object for the file
		FileInputStream fis = null; // FileInputStream for the file
		try {
			fis = new FileInputStream(file); // Open FileInputStream for file
			System.out.println("FILE OPENED: '" + file.getAbsolutePath() + "'");
		} catch (IOException e) {
			System.err.println("EXCEPTION: Could not read from file '"
					+ file.getAbsolutePath() + "'.");
		}
		return fis;
	}

	/**
	 * Function to delete a specific file
	 * 
	 * @param name
	 *            String - Timestamp for file
	 */
	public void deleteFile(String name, BackupType type) {
		// Directories are removed through deleteRecursively; a plain file is deleted directly, and
		// the result is only printed.
		String subdir = BackupType.getLabel(type) + "/" + name; // Contact
																// Backup/ or
																// SMS Backup/

		String dirPath = "Velkro/" + subdir;
		File file = new File(getStorageRoot() + "/" + dirPath);
		System.out.println("Directory: " + file);
		System.out.println("Is directory: " + file.isDirectory());
		if (file.isDirectory()) {
			deleteRecursively(file);
		} else {
			if (file.delete()) {
				System.out.println("Deleted File!");
			} else {
				System.out.println("Not Deleted!");
			}
		}
	}

	/**
	 * Saves given encrypted file.
	 * 
	 * @param output
	 *            Output to save
	 * @param timestamp
	 *            Timestamp for file name
	 */
	public void saveEncryptedFile(String output, String timestamp, String extension,
			BackupType type) {
		// The shared key is set before encrypting; the ciphertext is then saved through saveFile
		// like any other backup.
		Crypto.encryptionKey = context.getString(R.string.passwd);
		String encryptedOutput = Crypto.encrypt(output);
		saveFile(encryptedOutput, timestamp, extension, type);
	}

	public boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts, so a read-only mount falls back to internal storage.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		else
			return false;
	}
}
