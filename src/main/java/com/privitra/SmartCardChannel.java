package com.privitra;

import com.privitra.gateway.plugin.AbstractGatewayChannel;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

public class SmartCardChannel extends AbstractGatewayChannel implements DeviceOperations
{
  private final static Logger LOG = Logger.getLogger( OperationInstanceWrapper.class.getName() );
  public DeviceRedirectChannel gatewaySession;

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
  public final int[] createFile( final int cardHandle, final int arg1, final int func, final int arg3,
    final int arg4, final int attrid, final String data )
  {
    return new int[] { 0, 0 };
  }

  @Override
  public final void setContext( final DeviceRegistry registry )
  {
  }

  @Override
  public final int closeFile( final int deviceHandle )
  {
    return 0;
  }

  @Override
  public final int readFile( final int arg1, final int[] data, final long arg3, final byte[] arg4,
    final int arg5 )
  {
    return 0;
  }

  @Override
  public final int writeFile( final int cardHandle, final int func, final long arg3, final byte[] buffer,
    final int offset )
  {
    return 0;
  }

  @Override
  public final DataView deviceControl( final int type, final int handle, final int result,
    final DataView data )
  {
    // The caller must leave 12 bytes free before the payload for the type, handle and result
    // fields.
    final int offset = data.getPosition() - 12;
    data.setPosition( offset );
    data.setLittleEndian32( type );
    data.setLittleEndian32( handle );
    data.setLittleEndian32( result );
    // The position is reset to the header start so sendData sends the header with the payload.
    data.setPosition( offset );
    try
    {
      sendData( data );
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
      gatewaySession.sendData( response );
    }
    catch ( Exception e )
    {
      LOG.log( Level.SEVERE, e.getMessage(), e );
    }
  }
}
