package com.b.a.a;

import java.net.MalformedURLException;

import com.caucho.hessian.client.HessianProxyFactory;

/**
 * Stand-in for the Hessian proxy factory under the obfuscated name that Book2's Common calls:
 * hands on to Caucho's HessianProxyFactory.
 */
public class c {
	private final HessianProxyFactory factory = new HessianProxyFactory();

	/** setOverloadEnabled */
	public void a(boolean overloadEnabled) {
		factory.setOverloadEnabled(overloadEnabled);
	}

	/** create */
	public Object a(Class<?> api, String url) throws MalformedURLException {
		return factory.create(api, url);
	}
}
