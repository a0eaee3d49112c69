package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.plugin.RemoteAppInterface;
import com.privitra.tools.NumberUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.secure.crypto.CryptoException;

/**
 * Remote application channel whose program, directory and arguments may be rewritten by a
 * configured plugin.
 */
public class RailChannel extends DataChannel
{
  public static final Logger LOG = Logger.getLogger( RailChannel.class.getName() );
  public String railParam;
  public RdpDataListener railListener;

  public RailChannel( String exeOrFile, String arguments, String workingDir, String railParam )
    throws ClientException
  {
    super( exeOrFile, arguments, workingDir );
    this.railParam = railParam;
    // The plugin runs after railParam is set, since it is skipped when railParam is null.
    final String[] args = applyRailPlugin( exeOrFile, workingDir, arguments );
    this.exePath = args[0];
    this.workingDir = args[1];
    this.arguments = args[2];

  }

  /**
   * Returns {program, directory, arguments}; the plugin may change these array entries in place.
   */
  public final String[] applyRailPlugin( String exeOrFile, String workingDir, String arguments ) throws ClientException
  {
    final String[] args = new String[ 3 ];
    args[ 0 ] = exeOrFile;
    args[ 1 ] = workingDir;
    args[ 2 ] = arguments;
    final RemoteAppInterface plugin = Config.getInstance().getRemoteAppPlugin();
    if ( ( plugin != null ) && ( railParam != null ) )
    {
      plugin.beforeExecute( args, railParam );
    }
    return args;
  }

  public final void handleRailSysParam( String s )
    throws NumberFormatException, IOException, CryptoException
  {
    if ( LOG.isLoggable( Level.FINE ) )
    {
      LOG.fine( "RAIL sys param:" + s );
    }
    // Parameters are tab-separated with the numeric type first; missing fields throw an index
    // exception.
    String[] params = s.split( "\t" );
    final int type = NumberUtil.parseInt( params[ 0 ] );
    if ( type == 0xF001 )
    {
      sendRectangleOrder( NumberUtil.parseInt( params[ 1 ] ), NumberUtil.parseInt( params[ 2 ] ) );
      return;
    }
    else if ( type == 0x2F )
    {
      // The browser's work area is stored, then resent as the screen size, the work area and
      // the taskbar area.
      setSize( NumberUtil.parseInt( params[ 1 ] ), NumberUtil.parseInt( params[ 2 ] ) );
      sendRectangleOrder( width, height );
      sendHandshakeSetting();
      sendClientArea();
      return;
    }
  }

  @Override
  public final void onServerMessage(int key, String value ) {
    if ( railListener != null )
    {
      try
      {
        // Events are sent as "<key>\t<value>", the same tab format handleRailSysParam reads.
        railListener.processRailChannel( key + "\t" + value );
      }
      catch ( IOException e )
      {
        // delivery failures are ignored
      }
    }
  }
}
