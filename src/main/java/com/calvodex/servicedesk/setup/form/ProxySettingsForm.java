package com.calvodex.servicedesk.setup.form;

/**
 * The proxy server for outgoing connections: host, port, user name and password (null when not set).
 */
public class ProxySettingsForm {

	private final String proxyHost, proxyPort, proxyUserName, proxyPassword;

	public ProxySettingsForm(String proxyHost, String proxyPort, String proxyUserName, String proxyPassword) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUserName = proxyUserName;
		this.proxyPassword = proxyPassword;
	}

	public String getProxyHost() { return proxyHost; }
	public String getProxyPort() { return proxyPort; }
	public String getProxyUserName() { return proxyUserName; }
	public String getProxyPassword() { return proxyPassword; }
}
