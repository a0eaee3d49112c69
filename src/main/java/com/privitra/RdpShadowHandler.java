/*
 * Lets a second websocket client watch, and if its join mode allows, control an RDP session that
 * another handler already runs. processHandShake checks the edition level and the gateway
 * shadowing switch, and passes the parameters to any shadowing plugin. It then finds the target
 * session from the id parameter and takes its config and runner. Next it either asks the target's
 * main session for confirmation or starts at once. startRdpShadowing registers a data processor
 * with the shared runner, and client input then goes to that runner through onText and
 * onBinaryReceived.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.ShadowingInterface;
import com.privitra.license.License;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.DataProcessListener;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.AccessException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import net.renvatec.rdp.interfaces.RdpConfig;

public final class RdpShadowHandler extends RdpSessionHandler implements DataProcessListener {

   /**
    * Runner of the joined session, taken from parent.getClient(); null until a joinable target is
    * found, so getParent and getExtraJson return null before then.
    */
   private RdpRunner runner;
   private Map<String, String> params;

   /**
    * Set by the first exit() call so that later calls skip super.exit().
    */
   private boolean shadowExited;

   @Override
   public final SessionInformation getParent() {
      if (runner == null) {
         return null;
      }
      return runner.getDataProcessor().sessionInfo;
   }
   @Override
   public final void processHandShake(String sessionId, Map<String, String> params) throws Exception {
      int lic_lev = LicenseManager.getEditionLevel();
      // shadowing is allowed for edition level 0 or when flag 0x100 is set
      boolean enterprise = lic_lev == 0 || (lic_lev & 0x100) != 0;
      if (!enterprise || !Config.getInstance().isShadowing()) {
         throw new AccessException("Shadowing is disabled.");
      }
      ManagerInterface mgr = Config.getInstance().getPluginManager();
      if (mgr != null) {
         ShadowingInterface sh = mgr.getShadowingPlugin();
         if (sh != null) {
            params.put("_PARAM_SESSION_ID", this.getSessionId());
            params.put("_PARAM_NUMERIC_ID", String.valueOf(this.numericId));
            sh.onHandshake(params);
         }
      }
      this.params = params;
      String id;
      // Read after the plugin call, so the lookup uses the map as the plugin left it; a missing id
      // closes the output with code 1 and fails the handshake with an AccessException.
      if ((id = params.get("id")) == null) {
         out.close(1, null);
         throw new AccessException("Join id needed!");
      }
      ClientManager manager = ClientManager.getInstance();
      RdpSessionHandler parent;
      // nine-character ids are looked up as numeric session ids
      if (id.length() == 9) {
         // For example "123456789" is parsed by NumberUtil.parseInt and looked up as an int, while
         // "abc" is looked up as a string; a miss in either falls back to the join-id lookup
         // below.
         parent = (RdpSessionHandler)manager.getSessionInfo(NumberUtil.parseInt(id));
      } else {
         parent = (RdpSessionHandler)manager.getSessionInfo(id);
      }
      if (parent == null) {
         parent = (RdpSessionHandler)manager.getJoinedSessionByJoinId(id);
      }
      // A session without a client has no runner to share, so it is reported as not found, and the
      // handshake ends without an exception.
      if (parent == null || parent.getClient() == null) {
         showMessage(new Message(2, Information.ERROR_SESSION_NOT_FOUND, null));
         out.close(1, null);
         return;
      }
      config = parent.getRdpConfig();
      if (!parent.isJoinable() || !config.shadowing) {
         showMessage("Shadowing is disabled on this session.");
         out.close(1, null);
         return;
      }
      config.autoReconnect = true;
      runner = parent.getClient();
      int joinMode = runner.getJoinMode();
      // Mode 0 keeps the inherited flags; any other mode makes the shadow read-only without
      // control, and only mode 1 also sets noMouseMove, so mode 2 leaves mouse moves enabled.
      if ( joinMode != 0 ) {
         control = false;
         readOnly = true;
         noMouseMove = (joinMode == 1);
      }
      initGatewayChannel(params.get("gwChannelName"));
      // With confirmation on, nothing starts here; startRdpShadowing then runs only from
      // allowJoin(true).
      if (Config.getInstance().isConfirmJoin()) {
         runner.getMainSession().requestJoin(this);
      } else {
         startRdpShadowing();
      }
   }

   /**
    * Sends license and session info to the client first, and registers the processor with the
    * runner last, after its listener, type and sessionInfo are set.
    */
   private final void startRdpShadowing() throws ClientException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException, URISyntaxException, LicenseException {
      out.useThread();
      
      License msg = LicenseManager.loadLicense();
      this.applyLicense(msg, new RdpConfig());

      sendSessionInfo(false);
      // Text mode unless the binary parameter is set: binary=true passes false here.
      dataProcessor = new RdpDataProcessor(out, !isTrue(params.get("binary")));
      dataProcessor.setListener(this);
      dataProcessor.type = 1;
      dataProcessor.sessionInfo = this;
      runner.addShadowProcessor(dataProcessor);
   }

   /**
    * synchronized together with the flag so concurrent calls cannot both reach super.exit().
    */
   @Override
   public final synchronized void exit() {
      if (shadowExited) {
         return;
      }
      shadowExited = true;
      super.exit();
   }

   @Override
   public final void onText(String text) throws Exception {
      this.handleTextCommand(runner, text);
   }

   @Override
   public final void onBinaryReceived(byte[] buf) throws Exception {
      this.handleBinaryCommand(runner, buf);
   }

   @Override
   public final void onClose() {      
   }

   @Override
   public final Map<String, String> getProperties() {
      return params;
   }

   @Override
   public final void beforeConnect() {
      try {
         out.send(new StringBuilder(200).append("3D{\"type\":").append(0).append(",\"width\":").append(config.width)
               .append(",\"height\":").append(config.height).append(",\"color\":").append(config.server_bpp)
               .append(",\"server\":\"").append(config.server).append("\",\"keyboard\":").append(config.keylayout)
               .append(",\"mapDisk\":").append(config.mapDisk)
               .append(",\"isRail\":").append(config.isRail)
               .append(",\"isPlayer\": ").append(false)
               .append("}").toString());
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
   @Override
   public final  void requestControl() throws IOException {
      SessionInformation sh = runner.getSessionInControl();
      if (sh != null) {
         sh.requestControl(this);
      }
   }

   @Override
   protected final RdpRunner getClient() {
      return runner;
   }

   /**
    * Returns a bare JSON member without braces, such as "jointo": "abc" for the controlling
    * session; null without a runner or controller.
    */
   @Override
   protected final String getExtraJson() {
      if (runner != null) {
         SessionInformation sh = runner.getSessionInControl();
         if (sh != null) {
            return "\"jointo\": \"" + sh.getSessionId() + "\"";
         }
      }
      return null;
   }
   @Override
   public final void allowJoin(boolean join) throws Exception {
      if (join) {
         startRdpShadowing();
      } else {
         this.showMessage(new Message(0, Information.INFO_JOIN_REFUSED, null));
         super.exit();
      }
   }
   @Override
   public final Runner getRunner() {
      return runner;
   }
}
