/*
 * Wraps an Apache HttpResponse and reads its body once, as a raw stream, a UTF-8 string or a
 * JSONArray, unwrapping gzip when the entity declares that encoding. getInputStream clears the
 * stored response, so the reader is single-use: a second read call throws NullPointerException.
 * I/O and parse failures are rethrown as ResponseException.
 */
package com.lorvitec.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONArray;

public class HttpResponseReader {
	private HttpResponse response = null;
	private boolean consumed = false;
	
	public HttpResponseReader(HttpResponse response) {
		this.response = response;
	}

	public InputStream getInputStream() throws ResponseException{
		InputStream inStream = null;
		HttpEntity entity = this.response.getEntity();
		try {
			inStream = entity.getContent();
			Header contentEncoding = entity.getContentEncoding();
			if (contentEncoding != null) {
				// The encoding name is compared case-insensitively; any other encoding, or none,
				// leaves the entity stream unchanged.
				if (contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					inStream = new GZIPInputStream(inStream);
				}
			}
		} catch (IllegalStateException e) {
			throw new ResponseException(e.getMessage(), e);
		} catch (IOException e) {
			throw new ResponseException(e.getMessage(), e);
		}

		this.response = null;
		return inStream;
	}
	
	public String readString() throws ResponseException{
		String str = null;
		InputStream inStream = this.getInputStream();
		if (inStream != null) {
			InputStreamReader inputStreamReader = null;
			BufferedReader bufferedReader = null;
			try {
				inputStreamReader = new InputStreamReader(inStream, "UTF-8");
				bufferedReader = new BufferedReader(inputStreamReader);

				StringBuffer strBuff = new StringBuffer();
				// Reads in 1024-character chunks until end of stream, so a body of any length is
				// collected. An empty body yields an empty string.
				char[] tmp = new char[1024];
				int len;
				while ((len = bufferedReader.read(tmp)) != -1) {
					strBuff.append(tmp, 0, len);
				}
				str = strBuff.toString();
			} catch (NullPointerException e) {
				throw new ResponseException(e.getMessage(), e);
			} catch (IOException e) {
				throw new ResponseException(e.getMessage(), e);
			} finally {
				// Cleanup runs only if the reader was created: it marks the response consumed and
				// closes both streams. A close failure replaces any exception thrown earlier in
				// the try block.
				if (bufferedReader != null) {
					try {
						this.setConsumed(true);
						inStream.close();
						bufferedReader.close();
					} catch (IOException e) {
						throw new ResponseException(e.getMessage(), e);
					}
				}
			}
		}

		return str;
	}

	
	public JSONArray toJsonArray() throws ResponseException{
		String str = this.readString();
		try {
			return new JSONArray(str);
		} catch (Exception e) {
			// The body text is appended to the message so that the content that failed to parse is
			// visible.
			throw new ResponseException(e.getMessage()+":"+str, e);
		}
	}

	
	private void setConsumed(boolean consumed) {
		this.consumed = consumed;
	}


}
