package com.privitra;

import net.renvatec.utils.DataView;

/**
 * Operations a redirected device hands out through getOperationInstance.
 */
public interface DeviceOperations {

	public void setContext(DeviceRegistry callback);

	public int[] createFile(int deviceId, int requestId,
			int maxChunkSize, int controlBuf_maxlen,
			int controlBuf_position, int transferRead, String serverAddress);

	public int closeFile(int channelId);

	public int readFile(int channelId, int[] eventBuf, long operationHandle,
			byte[] controlBuf, int controlBufCapacity);

	public int writeFile(int channelId, int requestId,
			long operationHandle, byte[] controlBuf, int controlBufCapacity);

	public DataView deviceControl(int helperDriverChannelId,
			int deviceId, int dataBufLength, DataView dataBuf);

	public void closeAllFiles();

}
