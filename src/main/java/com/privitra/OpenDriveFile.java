/*
 * Holds what one handle needs across requests: the normalized host path, the access, disposition
 * and option values from createFile, a lazily opened RandomAccessFile, a delete-on-close flag and
 * the state of an ongoing directory listing. FileSystemOperations creates it in createFile, reads
 * and changes its public fields directly, and calls open() before I/O and close() when the handle
 * ends.
 */
package com.privitra;

import com.privitra.tools.file.FileTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Per-handle state for one path opened on a redirected drive. The RandomAccessFile is opened lazily by open() and stays
 * null until then.
 */
public class OpenDriveFile {
  private static final Logger LOGGER = Logger.getLogger(OpenDriveFile.class.getName());
  
  /**
   * Stays 0 until createFile assigns a number after a successful open.
   */
  public int handle;
  public int deviceId;

  public RandomAccessFile file = null;

  // open file info
  public String path;
  private int accessFlags;
  public int createDisposition;
  public int createOptions;

  public boolean deleteOnClose = false;

  // for search
  public String searchPattern = null;
  /**
   * Directory listing state: matches holds the latest listFiles result and searchIndex the last
   * entry returned. Both are set by queryDirectoryInfo.
   */
  File matches[] = null;
  public int searchIndex = 0;

  public OpenDriveFile(int deviceId, int accessFlags, int createDisposition, int createOptions, String path) {
    this.deviceId = deviceId;
    this.accessFlags = accessFlags;
    this.createDisposition = createDisposition;
    this.createOptions = createOptions;
    this.path = normalizePath(path);
  }
  
  // for Java
  static public String normalizePath(String path) {
    // Only backslashes are replaced by slashes, so "a\..\b" becomes "a/../b" with the dot parts
    // kept. Null stays null.
    if(path==null) {
      return null;
    }
    int length = path.length();
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; ++i) {
      char c = path.charAt(i);
      if (c == '\\') {
        c = '/';
      }
      sb.append(c);
    }
    return sb.toString();
  }
  
  /**
   * Returns true at once when already open. The mode comes from accessFlags, and a failure to open
   * is logged and reported as false, with file left null.
   */
  public final boolean open() {
    if (this.file != null) {
      return true;
    }

    boolean rw = false;
    // GENERIC_ALL, GENERIC_WRITE, FILE_WRITE_DATA or FILE_APPEND_DATA gives "rw" mode, which creates
    // a missing file. Otherwise "r" mode fails on a missing file, and later writes throw.
    if ((this.accessFlags & 0x10000000) != 0 || (this.accessFlags & 0x40000000) != 0 || (this.accessFlags & 0x00000006) != 0) {
      rw = true;
    }

    try {
      this.file = new RandomAccessFile(new File(this.path), rw ? "rw" : "r");
    } catch (FileNotFoundException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      return false;
    }

    return true;

  }

  /**
   * Drops the listing state and closes the file. It then removes the path from disk when
   * deleteOnClose is set or createOptions has bit 0x1000. A regular file is deleted alone;
   * anything else goes to FileTool.deleteDirectory, whose failure is only logged.
   */
  public final void close() {
    if (this.matches != null) {
      final int length = this.matches.length;
      for (int i = 0; i < length; i++) {
        this.matches[i] = null;
      }
      this.matches = null;
    }

    if (this.file != null) {
      try {
        this.file.close();
        this.file = null;
      } catch (java.io.IOException e) {
        LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }
    }

    // process delete on close
    final boolean isDir = ((this.createOptions & 0x00001000) != 0);
    if (!isDir && !this.deleteOnClose) {
      return;
    }

    final File f = new File(this.path);
    if (f.isFile()) {
      if (f.delete()) {
        LOGGER.info(new StringBuilder("Deleted file:").append(f.getAbsolutePath()).toString());
      } else {
        LOGGER.info(new StringBuilder("Failed to delete file:").append(f.getAbsolutePath()).toString());
      }
    } else {
      try {
        FileTool.deleteDirectory(f);
        LOGGER.info(new StringBuilder("Deleted dir:").append(f.getAbsolutePath()).toString());
      } catch (Throwable t) {
        LOGGER.severe(new StringBuilder("Failed to delete dir:").append(f.getAbsolutePath()).toString());
      }

    }
  }
}
