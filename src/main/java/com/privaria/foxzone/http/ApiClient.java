/*
 * Wraps a DefaultHttpClient for form-based calls. execute turns the URL into a URI, builds a POST,
 * DELETE or GET from the method name, runs it, wraps the response in a ResponseBodyReader and then
 * maps every status other than 200 to an exception: ServerException, ForbiddenException,
 * AuthException or plain ApiException. One static retry handler is shared by all clients, and
 * DebugTimer records the time of each call under "HTTP".
 */
package com.privaria.foxzone.http;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

public class ApiClient {
	/**
	 * Read once when the class loads; later changes to the debug setting do not affect this class.
	 */
	private static final boolean DEBUG = DebugConfig.isDebug();

	private static boolean loggingEnabled = false;
	private static HttpRequestRetryHandler retryHandler;

	private DefaultHttpClient httpClient;

	static {
		// Retries up to three times, never after an SSL handshake failure or for requests with a body.
		retryHandler = new HttpRequestRetryHandler() {
			public boolean retryRequest(IOException exception,
					int executionCount,
					HttpContext context) {
				// Checks run in order: the third execution stops retrying, NoHttpResponseException
				// retries before the body check so even a POST is resent, an SSL handshake failure
				// stops, and a request with an entity stops. Every other IOException is retried.
				boolean retry = true;
				if (executionCount >= 3)
					retry = false;
				else if ((exception instanceof NoHttpResponseException))
					retry = true;
				else if ((exception instanceof SSLHandshakeException))
					retry = false;
				else if ((context
						.getAttribute("http.request") instanceof HttpEntityEnclosingRequest))
					retry = false;
				return retry;
			}
		};
	}

	public ApiClient() {
		initClient();
	}

	private void enableHttpLogging() {
		// Raises java.util.logging levels for the Apache client, keeping wire detail but switching
		// header logging off.
		Logger.getLogger("org.apache.http").setLevel(Level.FINEST);
		Logger.getLogger("org.apache.http.wire").setLevel(Level.FINER);
		Logger.getLogger("org.apache.http.headers").setLevel(Level.OFF);
	}

	private void initClient() {
		if (DEBUG) {
			enableHttpLogging();
		}
		httpClient = new DefaultHttpClient();
		httpClient.setHttpRequestRetryHandler(retryHandler);
	}

	public ResponseBodyReader post(String url,
			ArrayList<BasicNameValuePair> params) throws ApiException {
		return send(url, params, false, "POST");
	}

	public ResponseBodyReader send(String url,
			ArrayList<BasicNameValuePair> params, boolean post,String method)
			throws ApiException {
		return execute(url, params, null, post, method);
	}

	public ResponseBodyReader execute(String url,
			ArrayList<BasicNameValuePair> params, File file,
			boolean post, String method) throws ApiException {
		// Paired with recordLap below; the lap is stored only when no exception is thrown in
		// between.
		DebugTimer.recordElapsed("HTTP");

		URI uri = toUri(url);
		HttpUriRequest req = buildRequest(method, uri, file, params);
		HttpResponse response = null;
		ResponseBodyReader responseReader = null;
		try {
			response = httpClient.execute(req);
			responseReader = new ResponseBodyReader(response);
		} catch (ClientProtocolException e) {
			throw new ApiException(e.getMessage(), e);
		} catch (IOException e) {
			throw new ApiException(e.getMessage(), e);
		}
		if (response != null) {
			throwForStatus(response.getStatusLine().getStatusCode(),
					responseReader);
		}

		DebugTimer.recordLap("HTTP");
		return responseReader;
	}

	private URI toUri(String url) throws ApiException {
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			throw new ApiException("Invalid URL.");
		}
		return uri;
	}

	private HttpUriRequest buildRequest(String type, URI uri, File file,
			ArrayList<BasicNameValuePair> params) throws ApiException {
		HttpUriRequest request;
		// The method name is case-insensitive; anything other than POST or DELETE becomes GET, and
		// params are used only for POST.
		if (type.equalsIgnoreCase("POST")) {
			HttpPost post = new HttpPost(uri);
			request = post;
			// Turning off Expect: 100-continue sends the body at once instead of waiting for the
			// server's interim reply.
			post.getParams().setBooleanParameter(
					"http.protocol.expect-continue", false);
			UrlEncodedFormEntity entity = null;
			try {
				// The entity stays null when a file is given or params is null, so that POST goes
				// out without a body.
				if (file == null && params != null)
					entity = new UrlEncodedFormEntity(params, "UTF-8");
				post.setEntity(entity);
			} catch (IOException e) {
				throw new ApiException(e.getMessage(), e);
			}
		} else {
			if (type.equalsIgnoreCase("DELETE")) {
				request = new HttpDelete(uri);
			} else {
				request = new HttpGet(uri);
			}
		}
		return request;
	}

	private static String statusMessage(int code) {
		String message = null;
		switch (code) {
		case 304:
			break;
		case 400:
			message = "The request was invalid.  An accompanying error message will explain why. This is the status code will be returned during rate limiting.";
			break;
		case 401:
			message = "Authentication credentials were missing or incorrect.";
			break;
		case 403:
			message = "The request is understood, but it has been refused.  An accompanying error message will explain why.";
			break;
		case 404:
			message = "The URI requested is invalid or the resource requested, such as a user, does not exists.";
			break;
		case 406:
			message = "Returned by the Search API when an invalid format is specified in the request.";
			break;
		case 500:
			message = "Something is broken.  Please post to the group so the Weibo team can investigate.";
			break;
		case 502:
			message = "Weibo is down or being upgraded.";
			break;
		case 503:
			message = "Service Unavailable: The Weibo servers are up, but overloaded with requests. Try again later. The search and trend methods use this to indicate when you are being rate limited.";
			break;
		default:
			message = "";
			break;
		}
		// The code always prefixes the text; 304 leaves message null, so it yields "304:null", and
		// an unlisted code yields e.g. "201:".
		return code + ":" + message;
	}

	private void throwForStatus(int code, ResponseBodyReader bodyReader)
			throws ApiException {
		// Only 200 passes; any other status, including 201, 204 and 304, throws. 5xx and 403 read
		// the body without adding it to the message, while 401 and the rest append it, so a 404
		// gives "404:The URI requested...\n" followed by the body.
		String msg = statusMessage(code) + "\n";
		switch (code) {
		case 500:
		case 502:
		case 503:
			bodyReader.readBody();
			throw new ServerException(msg, code);
		case 403:
			bodyReader.readBody();
			throw new ForbiddenException(msg, code);
		case 401:
			throw new AuthException(msg + bodyReader.readBody(), code);
		case 304:
		case 400:
		case 404:
		case 406:
			throw new ApiException(msg + bodyReader.readBody(), code);
		case 200:
			break;
		default:
			throw new ApiException(msg + bodyReader.readBody(), code);
		}
	}
}
