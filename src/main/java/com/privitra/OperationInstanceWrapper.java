package com.privitra;

/**
 * Exposes a smart card channel through the DeviceOperations interface.
 */
public class OperationInstanceWrapper extends SmartCardDeviceBase
{
  private DeviceOperations operationInstance;

  public OperationInstanceWrapper( final SmartCardChannel channel )
  {
    this.operationInstance = channel;
  }

  @Override
  public DeviceOperations getOperationInstance()
  {
    return operationInstance;
  }
}
