package com.privitra;

import net.renvatec.utils.DataView;

/**
 * Operations a redirected device hands out through getOperationInstance.
 */
public interface DeviceOperations {

	public void setCallback(DeviceRegistry callback);

	public int[] queryDeviceInfo(int deviceId, int requestId,
			int maxChunkSize, int controlBuf_maxlen,
			int controlBuf_position, int transferRead, String serverAddress);

	public int getStatusCode(int channelId);

	public int transmitData(int channelId, int[] eventBuf, long operationHandle,
			byte[] controlBuf, int controlBufCapacity);

	public int controlDevice(int channelId, int requestId,
			long operationHandle, byte[] controlBuf, int controlBufCapacity);

	public DataView handleRequest(int helperDriverChannelId,
			int deviceId, int dataBufLength, DataView dataBuf);

	public void reset();

}
