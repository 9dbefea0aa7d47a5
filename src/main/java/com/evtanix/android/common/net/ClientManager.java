/*
 * Keeps the clients in a copy-on-write list, at most one per appId, so the service can iterate it
 * while other calls add or remove entries.
 */
package com.evtanix.android.common.net;

import com.evtanix.android.pushservice.Client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 需要绑定的客户端（每个 appId 一个）
 */
public class ClientManager {

	private List<Client> clients = new CopyOnWriteArrayList<Client>();

	public List<Client> getClients() {
		return clients;
	}

	public Client getClient(String appId) {
		for (Client client : clients) {
			// A null appId argument matches nothing, because equals(null) is false.
			if (client.getAppId().equals(appId)) {
				return client;
			}
		}
		return null;
	}

	/** 同一 appId 的旧信息被替换 */
	public void addClient(Client client) {
		removeClient(client.getAppId());
		clients.add(client);
	}

	public void removeClient(String appId) {
		Client client = getClient(appId);
		if (client != null) {
			clients.remove(client);
		}
	}
}
