/*
 * Serves file-system requests for a redirected drive by mapping each request path onto the
 * device's host path and keeping an OpenDriveFile for each handle in openFiles. createFile checks
 * the path, applies the create disposition, creates files or directories as needed and hands out a
 * handle. readFile, writeFile, setFileInfo and the query methods look that handle up, and
 * closeFile or closeAllFiles retire it. Replies are either NT-style status integers or DataView
 * packets built with createPacket or createHeader and finished with markEnd. Every handle-based
 * call needs a handle from an earlier successful createFile.
 */
package com.privitra;

import com.privitra.tools.file.WildcardFilter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

import net.renvatec.mcs.DeviceInfo;
import net.renvatec.utils.DataView;

public final class FileSystemOperations extends DeviceOperationsBase {

  private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(FileSystemOperations.class.getName());

  /**
   * Maps each live handle to its per-handle state. Entries are added only on a successful
   * createFile, removed by closeFile and cleared by closeAllFiles. Every other method answers
   * STATUS_INVALID_HANDLE for an unknown handle.
   */
  private Hashtable<Integer, OpenDriveFile> openFiles = new Hashtable<Integer, OpenDriveFile>();

  /**
   * Joins the device's host path and the request path by plain concatenation with no separator
   * added, so the request path must carry its own leading separator. A null or empty path yields
   * the device root itself.
   */
  private final String getFullPath(int deviceId, String path) {

    String devicePath = ((DeviceInfo) this.context.getDeviceById(deviceId)).getDevicePath();

    if (path != null && path.length() > 0) {
      return devicePath + path;
    } else {
      return devicePath;
    }
  }

  /**
   * Rejects paths that climb above the device root by tracking depth after backslashes become
   * slashes: empty and "." parts are ignored, ".." lowers the depth and any other part raises it.
   * For example "a\..\..\b" goes 1, 0, -1 and is refused, while "a\b\.." ends at 1 and passes. A
   * null path passes, since getFullPath then resolves to the root.
   */
  private static boolean staysInsideDevice(String path) {
    if (path == null) {
      return true;
    }
    int depth = 0;
    for (String part : OpenDriveFile.normalizePath(path).split("/")) {
      if (part.length() == 0 || part.equals(".")) {
        continue;
      }
      if (part.equals("..")) {
        if (--depth < 0) {
          return false;
        }
      } else {
        depth++;
      }
    }
    return true;
  }

  /**
   * Fills results with the access-denied status and the given handle and returns the same array,
   * so callers can deny in one return statement. In createFile the handle passed is of.handle
   * before it is assigned, so it is 0.
   */
  private static final int[] denyAccess(int[] results, int handle) {
    results[0] = 0xC0000022;// access deny
    results[1] = handle;
    return results;
  }

  // $TODO need refactor
  @Override
  public final int[] createFile(int deviceId, int desiredAccess, int fileAttributes, int sharedAccess, int disposition, int openOptions, String path) {
    // The traversal check runs before any File is built, so a path escaping the device is never
    // touched on disk.
    if (!staysInsideDevice(path)) {
      return denyAccess(new int[2], 0);
    }
    // The constructor normalizes the joined path, so of.path and f use forward slashes.
    final OpenDriveFile of = new OpenDriveFile(deviceId, desiredAccess, disposition, openOptions, getFullPath(deviceId, path));

    final String ofPath = of.path;
    final File f = new File(ofPath);

    // noWrite reflects the parent directory, because creating, replacing or deleting an entry
    // needs write access to the directory that holds it.
    boolean noWrite = false;
    final File parent = f.getParentFile();
    if (parent != null && !parent.canWrite()) {
      noWrite = true;
    }

    int[] results = new int[2];
    results[1] = 0;

    // An existing directory is opened as a directory by forcing bit 0x1 into the local
    // openOptions; the OpenDriveFile keeps the value passed in. If bit 0x40 is set instead, the
    // status is recorded and the code goes on to the file branch, which returns that same status
    // for an existing directory.
    if (f.isDirectory()) {
      if ((openOptions & 0x00000040) != 0) {
        results[0] = 0xC00000BA;// STATUS_FILE_IS_A_DIRECTORY
      } else {
        openOptions = openOptions | 0x00000001;
      }
    }

    // Directory branch: each accepted disposition ends with a new handle registered in openFiles.
    // Disposition 4 is not listed here, so it gets STATUS_INVALID_PARAMETER.
    if ((openOptions & 0x00000001) != 0)
      // create directory
    {
      switch (of.createDisposition) {
        case 0x00000001: // open if exist
          if (!f.exists()) {
            results[0] = 0xc000000f;// file not found (STATUS_NO_SUCH_FILE)
            LOGGER.warning(new StringBuilder("No such file:").append(f.getAbsolutePath()).toString());
            return results;
          }
          break;
        case 0x00000002: // fail if exist, create otherwise
          if (f.exists()) {
            results[0] = 0xc0000035;// STATUS_OBJECT_NAME_COLLISION
            return results;
          }
          if (noWrite) {
            return denyAccess(results, of.handle);
          }
          f.mkdirs();
          break;
        case 0x00000003: // open if exist else create
          if (!f.exists()) {
            if (noWrite) {
              return denyAccess(results, of.handle);
            }
            f.mkdirs();
          }
          break;
        case 0x00000005: // overwrite if exist otherwise create
          if (!f.exists()) {
            f.mkdirs();
          }
          break;
        default:
          System.out.println(new StringBuilder("invalid parameter for file create:").append(of.createDisposition).toString());
          results[0] = 0xC000000D;// STATUS_INVALID_PARAMETER
          return results;
      }

      // A handle number is taken only on success, so failed opens never use one up.
      of.handle = nextFileId();
      results[0] = 0x00000000;// success
      results[1] = of.handle;

      this.openFiles.put(new Integer(of.handle), of);

      return results;
    }

    // create file operation
    if (f.exists() && f.isDirectory()) {
      results[0] = 0xC00000BA;// STATUS_FILE_IS_A_DIRECTORY
      return results;
    }

    // File branch: files are created empty with createNewFile, and dispositions 4 and 5 replace an
    // existing file by deleting and recreating it, which drops its contents. No RandomAccessFile
    // is opened here; open() does that on the first read, write or truncate.
    try {
      switch (of.createDisposition) {
        case 0x00000001: // open if exist
          if (of.deleteOnClose && noWrite) {
            return denyAccess(results, of.handle);
          }
          if (!f.exists()) {
            results[0] = 0xc000000f;// file not found (STATUS_NO_SUCH_FILE)
            LOGGER.warning(new StringBuilder("No such file:").append(f.getAbsolutePath()).toString());
            return results;
          }
          break;
        case 0x00000002: // fail if exist, create otherwise
          if (noWrite) {
            return denyAccess(results, of.handle);
          }
          if (f.exists()) {
            results[0] = 0xc0000035;// STATUS_OBJECT_NAME_COLLISION
            LOGGER.warning(new StringBuilder("File exists :").append(f.getAbsolutePath()).toString());
            return results;
          }
          f.createNewFile();
          break;
        case 0x00000003: // open if exist else create
          if (noWrite) {
            return denyAccess(results, of.handle);
          }
          if (!f.exists()) {
            f.createNewFile();
          }
          break;
        case 0x00000004: // overwrite if exist otherwise failed
          if (noWrite) {
            return denyAccess(results, of.handle);
          }
          if (!f.exists()) {
            LOGGER.warning(new StringBuilder("Overrite non-exsited file:").append(f.getAbsolutePath()).toString());
            results[0] = 0xc000000f;// file not found (STATUS_NO_SUCH_FILE)
            return results;
          } else {
            f.delete();
            f.createNewFile();
          }

          break;
        case 0x00000005: // overwrite if exist otherwise create
          if (noWrite) {
            return denyAccess(results, of.handle);
          }
          if (f.exists()) {
            f.delete();
          }
          f.createNewFile();
          break;
      }
    } catch (java.io.IOException e) {
      // An I/O failure from createNewFile is reported as access denied, and no handle is
      // registered.
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      results[0] = 0xC0000022;// access deny
      return results;
    }

    of.handle = nextFileId();

    this.openFiles.put(new Integer(of.handle), of);

    results[0] = 0x00000000;// success
    results[1] = of.handle;
    return results;

  }

  @Override
  public final int closeFile(int handle) {

    final OpenDriveFile of = this.openFiles.get(Integer.valueOf(handle));
    if (of == null) {
      return 0xc0000008;// STATUS_INVALID_HANDLE
    }

    // close() runs before the entry is removed, so any pending deletion happens as part of ending
    // the handle.
    of.close();
    this.openFiles.remove(Integer.valueOf(handle));

    // Only the most recently numbered handle rolls fileIdCounter back. Closing any other handle
    // leaves it unchanged.
    if (handle == this.fileIdCounter - 1) {
      this.fileIdCounter--;
    }

    return 0;

  }

  @Override
  public final int readFile(int handle, int[] length, long offset, byte[] data, int dataOffset) {

    final OpenDriveFile of = this.openFiles.get(Integer.valueOf(handle));
    if (of == null) {
      LOGGER.warning(new StringBuilder("File Handle not found").append(Integer.valueOf(handle)).toString());
      return 0xc0000008;// STATUS_INVALID_HANDLE
    }

    final File f = new File(of.path);

    // Directory handles, whether opened with bit 0x1 or pointing at an existing directory, return
    // success without reading and without changing length[0].
    if ((of.createOptions & 0x00000001) != 0 || (f.exists() && f.isDirectory())) {
      // should attach to device and read/change directory
      return 0;
    }

    // open() is lazy and reused, so the RandomAccessFile stays open across calls until the handle
    // is closed.
    if (!of.open()) {
      return 0xC0000022;// access deny
    }

    final RandomAccessFile file = of.file;

    try {
      // Reads until the requested count is filled or end of file is reached, seeking each time so
      // that offset stays the absolute position. length[0] is in-out and ends as the count
      // actually read. For example, a request for 100 bytes with 40 left reads 40, then gets -1,
      // leaving toRead at 60, so length[0] becomes 40.
      int l, toRead = length[0];
      while (toRead > 0) {
        file.seek(offset);
        l = file.read(data, dataOffset, toRead);
        if (l < 0) {
          break;
        }
        dataOffset += l;
        toRead -= l;
        offset += l;
      }// while
      length[0] -= toRead;

    } catch (java.io.IOException e) {
      // Any I/O error is reported as invalid parameter, and length[0] keeps the requested value.
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      return 0xc000000d;// invalid parameter
    }

    return 0;

  }

  @Override
  public final int writeFile(int handle, int length, long offset, byte[] data, int dataOffset) {

    final OpenDriveFile of = this.openFiles.get(Integer.valueOf(handle));
    if (of == null) {
      LOGGER.warning(new StringBuilder("File Handle not found:").append(handle).toString());
      return 0xc0000008;// STATUS_INVALID_HANDLE
    }

    // If the handle was created without a write access flag, open() uses read-only mode and the
    // write below throws, which is reported as access denied.
    if (!of.open()) {
      return 0xC0000022;// access deny
    }

    final RandomAccessFile file = of.file;

    try {
      // Writes all length bytes at the absolute offset; seeking past the end and writing extends
      // the file.
      file.seek(offset);
      file.write(data, dataOffset, length);

    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      return 0xC0000022;// TODO improve this return error code
    }

    return 0;

  }

  /**
   * Builds one reply packet for the handle: attributes come from the host file, and the layout
   * depends on infoClass. Each successful case passes createPacket a body length and a total 20
   * bytes larger, for example 8 and 28 for class 0x23.
   */
  public final DataView queryFileInfo(int handle, int infoClass, int deviceId, int completionId) {
    final OpenDriveFile of = this.openFiles.get(Integer.valueOf(handle));
    DataView out;

    if (of == null) {
      out = createPacket(20, 0, deviceId, completionId, 0xc0000008); // STATUS_INVALID_HANDLE
      out.markEnd();
      return out;
    }

    // Attributes combine directory 0x10, hidden 0x02 and read-only 0x01, and fall back to 0x80
    // only when none applies. So a read-only plain file reports 0x01 here, whereas
    // writeFileAttributes adds 0x01 after its fallback and reports 0x81.
    int attr = 0;
    final File f = new File(of.path);

    if (f.isDirectory()) {
      attr = 0x10;
    }

    if (f.isHidden()) {
      attr = attr | 0x02;
    }

    if (f.canRead() && !f.canWrite()) {
      attr = attr | 0x01;
    }

    if (attr == 0) {
      attr = 0x80;// FILE_ATTRIBUTE_NORMAL
    }

    switch (infoClass) {

      case 0x00000023: { // file attribute tag information
        // 32bit attributes
        // 32bit reparse tag
        final int blen = 8;
        final int slen = blen + 20;
        out = createPacket(slen, blen, deviceId, completionId, 0);
        out.setLittleEndian32(attr);
        out.setLittleEndian32(0);

        break;
      }
      case 0x00000004: // 0x00000004:// file basic info
        // 4 * 64 LE FILETIME
        // 32bit attr
        final int blen = 20 + 16;
        final int slen = blen + 20;
        out = createPacket(slen, blen, deviceId, completionId, 0);
        // All four time slots carry lastModified, each split into a low then a high 32-bit word.
        long lt = toWindowsTime(f.lastModified());
        final int last1 = (int) lt;
        final int last2 = (int) (lt >> 32);
        // create time
        out.setLittleEndian32(last1);
        out.setLittleEndian32(last2);
        // last access
        out.setLittleEndian32(last1);
        out.setLittleEndian32(last2);
        // last write
        out.setLittleEndian32(last1);
        out.setLittleEndian32(last2);
        // last change
        out.setLittleEndian32(last1);
        out.setLittleEndian32(last2);

        out.setLittleEndian32(attr);

        break;
      case 0x00000005: // 0x00000005:// file standard information
        // 64bit allocation size
        // 64bit end of file
        // 32bit number of links
        // 8bit delete pending
        // 8bit directory
        final int blen2 = 20 + 2;
        final int slen2 = blen2 + 20;
        out = createPacket(slen2, blen2, deviceId, completionId, 0);

        // Both 64-bit size fields carry f.length(), the link count is fixed at 1 and delete
        // pending is always 0.
        final long length = f.length();

        final int length1 = (int) length;
        final int length2 = (int) (length >> 32);
        out.setLittleEndian32(length1);
        out.setLittleEndian32(length2);
        out.setLittleEndian32(length1);
        out.setLittleEndian32(length2);
        out.setLittleEndian32(1);

        if(f.isDirectory()) {
          out.setByte(0);
          out.setByte(1);            
        }
        else {
          out.setByte(0);
          out.setByte(0);
        }

        break;
      default:
        // Unknown classes get STATUS_INVALID_PARAMETER with an empty body.
        out = createPacket(20, 0, deviceId, completionId, 0xC000000D);// STATUS_INVALID_PARAMETER
        break;
    }// switch

    out.markEnd();
    return out;
  }

  /**
   * Applies one change to the file behind a handle, reading its arguments from dv, and returns a
   * status. noWrite checks the file itself, not its parent as createFile does.
   */
  public final int setFileInfo(int handle, int infoClass, DataView dv) {

    final OpenDriveFile of = this.openFiles.get(Integer.valueOf(handle));

    if (of == null) {
      return 0xc0000008;// STATUS_INVALID_HANDLE
    }

    final File f = new File(of.path);

    final boolean noWrite = !f.canWrite();
    switch (infoClass) {
      case 4: // basic info
      {
        return 0xC00000BB;// STATUS_NOT_SUPPORTED
      }
      case 10:// rename
      {
        if (noWrite) {
          return 0xC0000022;// access deny
        }

        // The rename payload is read as two skipped bytes, a 32-bit little-endian length, then a
        // Unicode string of that length. A zero or negative length gives invalid parameter.
        dv.skipPosition(2);

        final int length = dv.getLittleEndian32();
        if (length <= 0) {
          return 0xc000000d;
        }

        final String path = dv.getUnicodeString(length);
        // The new name gets the same traversal check as createFile.
        if (!staysInsideDevice(path)) {
          return 0xC0000022;// access deny
        }
        try {
          final String fullPath = OpenDriveFile.normalizePath(((DeviceInfo) this.context.getDeviceById(of.deviceId)).getDevicePath() + path);

          // The open RandomAccessFile is closed and set to null before renaming, so the next
          // open() reopens it at the new path.
          if (of.file != null) {
            of.file.close();
            of.file = null;
          }

          if (!new File(of.path).renameTo(new File(fullPath))) {
            return 0xC0000022;// access deny
          }
          // The handle follows the file, so later I/O on it reaches the new name.
          of.path = fullPath;
        } catch (Exception e) {
          return 0xC0000022;// access deny
        }
        break;
      }
      case 20:
      case 19: // end of file
        if (noWrite) {
          return 0xC0000022;// access deny
        }
        of.open();
        final long n = dv.getLittleEndian64();
        try {
          // FileChannel.truncate only shrinks: a size at or above the current length leaves the
          // file unchanged.
          of.file.getChannel().truncate(n);
        } catch (java.io.IOException e) {
          LOGGER.log(Level.SEVERE, e.getMessage(), e);
          return 0xC000007F;// disk full
        }

        break;
      case 13: // delete
        if (noWrite) {
          return 0xC0000022;// access deny
        }
        // This only marks the handle. The file is removed when OpenDriveFile.close runs, on closeFile
        // or closeAllFiles.
        of.deleteOnClose = true;

        break;
      default:
        LOGGER.warning(new StringBuilder("IRP Set File Information class not found: ").append(infoClass).toString());
        return 0xc000000d;// invalid parameter
    }

    return 0;
  }

  /**
   * Replies with volume data for the device behind the handle, while the deviceId and completionId
   * arguments only address the reply. Block counts from DeviceInfo are divided by 512 and written
   * as low words, each followed by a zero high word.
   */
  public final DataView queryVolumeInfo(int handle, int infoClass, int deviceId, int completionId) {
    final OpenDriveFile of = this.openFiles.get(Integer.valueOf(handle));

    DataView out;
    if (of == null) {
      out = createPacket(20, 0, deviceId, completionId, 0xC0000008);// invalid
      // handle
      out.markEnd();
      return out;
    }

    final DeviceInfo di = ((DeviceInfo) this.context.getDeviceById(of.deviceId));

    switch (infoClass) {
      case 1:// volume information
        // The label length is in bytes, two per Java char: a 3-character label gives len 6 and a
        // body of 16 + 6 + 1 = 23.
        final String volumeLabel = di.dosName;
        final int len = volumeLabel.length() << 1;
        final int blen = 16 + len + 1;
        final int slen = blen + 20;

        out = createPacket(slen, blen, deviceId, completionId, 0);
        out.setLittleEndian32(0);
        out.setLittleEndian32(0);
        out.setLittleEndian32(di.getSerial());
        out.setLittleEndian32(len);
        out.setByte(0);
        out.setUnicodeString(volumeLabel);
        break;
      case 7:// full size information
        final int blen7 = 32;
        final int slen7 = blen7 + 20;
        out = createPacket(slen7, blen7, deviceId, completionId, 0);
        out.setLittleEndian32(di.getTotalBlocks() / 512);
        out.setLittleEndian32(0);
        out.setLittleEndian32(di.getFreeBlocks() / 512);
        out.setLittleEndian32(0);
        out.setLittleEndian32(di.getFreeBlocks() / 512);
        out.setLittleEndian32(0);
        out.setLittleEndian32(512);
        out.setLittleEndian32(di.getBlockSize());
        break;
      case 3:// size information
        final int blen3 = 24;
        final int slen3 = blen3 + 20;
        out = createPacket(slen3, blen3, deviceId, completionId, 0);
        out.setLittleEndian32(di.getTotalBlocks() / 512);
        out.setLittleEndian32(0);
        out.setLittleEndian32(di.getFreeBlocks() / 512);
        out.setLittleEndian32(0);
        out.setLittleEndian32(512);
        out.setLittleEndian32(di.getBlockSize());
        break;

      case 5:// attribute information
        final int blen5 = 22;
        final int slen5 = blen5 + 20;
        out = createPacket(slen5, blen5, deviceId, completionId, 0);
        // Fixed answer of three 32-bit values and the name "RDPFS", whatever the host file system
        // is.
        out.setLittleEndian32(3);
        out.setLittleEndian32(255);
        out.setLittleEndian32(10);
        out.setUnicodeString("RDPFS");
        break;
      default:
        LOGGER.warning(new StringBuilder("unimplemented IRP Query Volume Information class:").append(infoClass).toString());
        // Unlisted classes get STATUS_NOT_SUPPORTED with an empty body.
        out = createPacket(20, 0, deviceId, completionId, 0xC00000BB);// STATUS_NOT_SUPPORTED
        break;
    }// switch

    out.markEnd();
    return out;

  }

  /**
   * Returns one directory entry per call by walking a list kept on the directory's OpenDriveFile.
   * A non-empty path starts a new listing and an empty path continues the current one. Once the
   * list is used up, every call answers 0x80000006 with no entry.
   */
  public final DataView queryDirectoryInfo(int handle, int infoClass, String path, int deviceId, int completionId) {
    final OpenDriveFile dir = this.openFiles.get(Integer.valueOf(handle));
    DataView out;

    if (dir == null) {
      out = createHeader(deviceId, completionId, 0xc0000008);// STATUS_INVALID_HANDLE
      out.skipPosition(1);
      out.markEnd();
      return out;
    }

    File child = null;

    switch (infoClass) {
      case 0x01:
      case 0x02:
      case 0x03:
      case 0x0C:

        // a non-empty path starts a new search
        if (path != null && path.length() > 0) {
          // Only the text after the last backslash becomes the pattern, so "\docs\*.txt" gives
          // "*.txt". The listing is always of the handle's own path. searchIndex starts at -1 so
          // the increment below picks index 0 first. listFiles returns null when that path is not
          // a readable directory, which leads to the no-more-files reply.
          int index = path.lastIndexOf('\\');
          dir.searchPattern = path.substring(index + 1);
          dir.matches = new File(dir.path).listFiles(new WildcardFilter(dir.searchPattern));
          dir.searchIndex = -1;
        }

        if (dir.matches != null) {
          dir.searchIndex++;
          if (dir.searchIndex < dir.matches.length) {
            child = dir.matches[dir.searchIndex];
          }
        }

        if (child == null) {
          out = createHeader(deviceId, completionId, 0x80000006);// no more files
          out.skipPosition(1);
          out.markEnd();
          return out;
        }

        break;
      default:
        // Unknown classes only log here. child stays null, and the second switch's default replies
        // STATUS_NOT_SUPPORTED before child is used.
        LOGGER.warning(new StringBuilder("unimplemented info calss:").append(infoClass).toString());
        break;
    }// switch

    // Fixed entry bytes: 4 next offset, 4 file index, 32 times, 20 sizes and attributes, 4 name
    // length, 64 in all. Class 2 adds a 4-byte field for 68, class 3 adds 4 + 1 + 24 for 93, and
    // class 0x0C has only 12. In classes 1, 2 and 3 the first length already includes the 20
    // header bytes, so the body is that minus 20.
    switch (infoClass) {
      case 0x01:// file directory information
        final int blen1 = 20 + 64 + (child.getName().length() << 1);
        final int slen1 = blen1;

        out = createPacket(slen1, (slen1 - 20), deviceId, completionId, 0);
        out.setLittleEndian32(0);
        out.setLittleEndian32(0);
        writeFileTimes(out, child);
        writeFileAttributes(out, child);
        final String fn1 = child.getName();
        out.setLittleEndian32(fn1.length() << 1);
        out.setUnicodeString(fn1);

        break;
      case 0x00000002:// File Full Directory Information
        final int blen2 = 24 + 64 + (child.getName().length() << 1);
        final int slen2 = blen2;

        out = createPacket(slen2, (slen2 - 20), deviceId, completionId, 0);
        out.setLittleEndian32(0);
        out.setLittleEndian32(0);
        writeFileTimes(out, child);
        writeFileAttributes(out, child);
        final String fn2 = child.getName();
        out.setLittleEndian32(fn2.length() << 1);
        out.setLittleEndian32(0);
        out.setUnicodeString(fn2);

        break;
      case 0x0000000c:// File Names Information
        final int length = 4 + 4 + 4 + (child.getName().length() << 1);
        out = createPacket(20 + length, length, deviceId, completionId, 0);

        out.setLittleEndian32(0x00);
        out.setLittleEndian32(0x00);

        final String fn3 = child.getName();
        out.setLittleEndian32(fn3.length() << 1);
        out.setUnicodeString(fn3);

        break;

      case 0x00000003:// file both directory information
        // layout: next entry offset, file index, four times, end of file,
        // allocation size, attributes, name length, EA size,
        // short name length, 24 bytes short name, file name

        final int blen4 = 20 + 93 + (child.getName().length() << 1);
        final int slen4 = blen4;

        out = createPacket(slen4, (slen4 - 20), deviceId, completionId, 0);
        out.setLittleEndian32(0);
        out.setLittleEndian32(0);
        // write times
        writeFileTimes(out, child);
        // write sizes and attributes
        writeFileAttributes(out, child);
        final String fn4 = child.getName();
        out.setLittleEndian32(fn4.length() << 1);
        out.skipPosition(4);
        out.setByte(0);
        out.skipPosition(24);
        out.setUnicodeString(fn4);
        break;

      default:
        LOGGER.warning(new StringBuilder("unimplemented Query Directory Information class:").append(infoClass).toString());
        out = createHeader(deviceId, completionId, 0xC00000BB);// STATUS_NOT_SUPPORTED
        out.skipPosition(1);
        out.markEnd();
        return out;
    }// switch

    out.markEnd();
    return out;
  }

  /**
   * Turns Java epoch milliseconds into FILETIME ticks of 100 nanoseconds since 1601. Milliseconds
   * are cut to whole seconds, the epoch gap of 11644473600 seconds is added, and the sum is
   * multiplied by 10^7. A lastModified of 0, which File returns for a missing file, gives
   * 116444736000000000.
   */
  private static long toWindowsTime(final long n) {
    return (n / 1000L + 11644473600L) * 10000000;
  }

  /**
   * Writes one converted lastModified value into all four 8-byte time slots, low word then high
   * word each.
   */
  private static void writeFileTimes(DataView out, final File f) {
    final long lt = toWindowsTime(f.lastModified());
    final int last1 = (int) lt;
    final int last2 = (int) (lt >> 32);
    // create time
    out.setLittleEndian32(last1);
    out.setLittleEndian32(last2);
    // last access
    out.setLittleEndian32(last1);
    out.setLittleEndian32(last2);
    // last write
    out.setLittleEndian32(last1);
    out.setLittleEndian32(last2);
    // last change
    out.setLittleEndian32(last1);
    out.setLittleEndian32(last2);
  }

  /**
   * Writes 20 bytes: the 64-bit length twice, then the attributes. The 0x80 fallback comes before
   * the read-only bit, so a read-only plain file reports 0x81.
   */
  private static void writeFileAttributes(DataView out, File f) {
    int attr = 0;
    if (f.isDirectory()) {
      attr = attr | 0x10;
    }

    if (f.isHidden()) {
      attr = attr | 0x02;
    }

    if (attr == 0) {
      attr = 0x80;// FILE_ATTRIBUTE_NORMAL
    }

    if (f.canRead() && !f.canWrite()) {
      attr = attr | 0x01;
    }

    // write sizes and attributes
    final long length = f.length();

    final int length1 = (int) length;
    final int length2 = (int) (length >> 32);
    out.setLittleEndian32(length1);
    out.setLittleEndian32(length2);
    out.setLittleEndian32(length1);
    out.setLittleEndian32(length2);
    out.setLittleEndian32(attr);
  }

  @Override
  public final DataView deviceControl(int ioControlCode, int deviceId, int completionId, DataView in) {
    // Every control code is answered with STATUS_INVALID_PARAMETER and a single zero byte, and the
    // input is not read.
    DataView out = createHeader(deviceId, completionId, 0xC000000D);// invalid
    // parameter
    out.setByte(0);// Information
    out.markEnd();
    return out;
  }

  public static int lockStatus() {
    // Always reports status 0.
    return 0x00;
  }

  @Override
  public final void closeAllFiles() {
    OpenDriveFile of;

    // close() runs for each handle, so any pending delete-on-close removal happens here.
    // fileIdCounter is not reset.
    for (final Enumeration<OpenDriveFile> en = this.openFiles.elements(); en.hasMoreElements(); ) {
      of = en.nextElement();
      of.close();
    }
    // The table is cleared only after the enumeration ends, so no entries are removed while it is
    // being walked.
    this.openFiles.clear();

    System.gc();
    System.runFinalization();
  }

}
