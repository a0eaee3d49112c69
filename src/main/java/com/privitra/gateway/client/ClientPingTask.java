/*
 * Pings every registered client session to refresh its alive status; ClientManager schedules it at
 * the configured interval, raised to at least five seconds.
 */
package com.privitra.gateway.client;

import com.privitra.tools.file.TaskInterface;

import java.util.Set;

public class ClientPingTask implements TaskInterface {
	@Override
	public void execute() {
		ClientManager manager=ClientManager.getInstance();
		
		Set<String> ids=manager.getSessionIds();
		SessionInformation session = null;
		// The ids come from the manager's live ConcurrentHashMap key view, so sessions may be
		// added or removed during the loop without an exception.
		for (String id:ids) {
			session=manager.getSessionInfo(id);
			if (session == null) {
				//session may have been removed meanwhile
				continue;
			}
			session.pingClientAndServer();
		}
	}
	
}
