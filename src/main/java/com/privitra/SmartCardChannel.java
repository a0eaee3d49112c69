package com.privitra;

import com.privitra.gateway.plugin.AbstractGatewayChannel;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

public class SmartCardChannel extends AbstractGatewayChannel implements DeviceOperations
{
  private final static Logger LOG = Logger.getLogger( OperationInstanceWrapper.class.getName() );
  public DeviceRedirectChannel deviceChannel;

  @Override
  public String getName()
  {
    return "SCARDSTB";
  }

  @Override
  public int getFlags()
  {
    return 0;
  }

  @Override
  public void open()
  {
  }

  @Override
  public void close()
  {
  }

  @Override
  public final int[] createFile( final int deviceId, final int desiredAccess, final int fileAttributes, final int sharedAccess,
    final int createDisposition, final int createOptions, final String path )
  {
    return new int[] { 0, 0 };
  }

  @Override
  public final void setContext( final DeviceRegistry registry )
  {
  }

  @Override
  public final int closeFile( final int fileId )
  {
    return 0;
  }

  @Override
  public final int readFile( final int fileId, final int[] length, final long offset, final byte[] buffer,
    final int bufferOffset )
  {
    return 0;
  }

  @Override
  public final int writeFile( final int fileId, final int length, final long offset, final byte[] data,
    final int dataOffset )
  {
    return 0;
  }

  @Override
  public final DataView deviceControl( final int ioControlCode, final int deviceId, final int completionId,
    final DataView input )
  {
    // The caller must leave 12 bytes free before the payload for the control code, device id and
    // completion id fields.
    final int offset = input.getPosition() - 12;
    input.setPosition( offset );
    input.setLittleEndian32( ioControlCode );
    input.setLittleEndian32( deviceId );
    input.setLittleEndian32( completionId );
    // The position is reset to the header start so sendData sends the header with the payload.
    input.setPosition( offset );
    try
    {
      sendData( input );
    }
    catch ( final IOException e )
    {
      LOG.log( Level.SEVERE, e.getMessage(), e );
    }

    return null;
  }

  @Override
  public final void closeAllFiles()
  {

  }

  @Override
  public void process( DataView input )
  {
    DataView response = input;
    // Input shorter than two bytes is answered with an error response instead of being forwarded.
    if ( input.getEnd() < 2 )
      response = SmartCardHandler.errorResponse( 0x80100014 );
    try
    {
      // Forwards the input unchanged unless it was replaced by the error response above.
      deviceChannel.sendData( response );
    }
    catch ( Exception e )
    {
      LOG.log( Level.SEVERE, e.getMessage(), e );
    }
  }
}
