/*
 * Declares the file-style operations a redirected device delegates to. A registry context is set
 * first. Files are then created, read, written and closed by integer id, and control requests
 * exchange DataView buffers.
 */
package com.privitra;

import net.renvatec.utils.DataView;

public interface DeviceOperations {

	public void setContext(DeviceRegistry registry);

	public int[] createFile(int deviceId, int desiredAccess,
			int fileAttributes, int sharedAccess,
			int createDisposition, int createOptions, String path);

	public int closeFile(int fileId);

	public int readFile(int fileId, int[] length, long offset,
			byte[] buffer, int bufferOffset);

	public int writeFile(int fileId, int length,
			long offset, byte[] data, int dataOffset);

	public DataView deviceControl(int ioControlCode,
			int deviceId, int completionId, DataView input);

	public void closeAllFiles();

}
