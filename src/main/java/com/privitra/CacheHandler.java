package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.general.RunnerPool;
import com.privitra.websocket.handler.RdpParameter;
import com.privitra.websocket.rdp.CacheProcessor;

import java.util.Map;

import net.renvatec.rdp.interfaces.RdpConfig;

/**
 * /CACHE: connects an RDP session ahead of time (the RDP parameters, with CACHEID, CACHETIMEOUT in
 * seconds and CACHEPOLICY) and keeps it in the runner pool, where ws /RDP?CACHEID= takes it up.
 */
public class CacheHandler extends AbstractPostHandler {

	@Override
	protected void handleRequest(HttpRequest req, HttpResponse resp) throws HandlerException {
		Map<String, String> params = req.getParameters();
		String cacheId = params.get(RdpParameter.CACHEID);
		if (cacheId == null || cacheId.length() == 0)
			throw new HandlerException("No " + RdpParameter.CACHEID);
		RdpConfig config = new RdpConfig();
		RdpParameter.toConfig(params, config, Config.getInstance());
		Runner runner = CacheProcessor.getCachableInstance(config, cacheId);
		String timeout = params.get(RdpParameter.CACHETIMEOUT);
		String policy = params.get(RdpParameter.CACHEPOLICY);
		RunnerPool.getInstance().push(cacheId, runner, timeout == null ? 0 : NumberUtil.parseInt(timeout),
				policy == null ? 0 : NumberUtil.parseInt(policy));
		resp.sendText("OK", 200);
	}
}
