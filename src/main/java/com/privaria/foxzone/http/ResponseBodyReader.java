/*
 * Turns an Apache HttpClient response into its body: openStream unwraps gzip when the entity asks
 * for it, and readBody drains that stream as UTF-8 text. Once a stream has been obtained, the
 * stored response is cleared, so each reader serves a single openStream or readBody call.
 */
package com.privaria.foxzone.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class ResponseBodyReader {
	
	private HttpResponse response = null;
	private boolean closed = false;
	
	
	public ResponseBodyReader(HttpResponse response){
		this.response = response;
	}
	
	/**
	 * Wraps the entity stream in GZIPInputStream only for a gzip Content-Encoding, matched
	 * case-insensitively; any other encoding is returned raw.
	 * A response without a body gives null.
	 */
	public InputStream openStream() throws ResponseException{
		InputStream in = null;
		HttpEntity bodyEntity = response.getEntity();
		if (bodyEntity == null) {
			return null;
		}
		try {
			InputStream res = bodyEntity.getContent();
			Header contentEncoding = bodyEntity.getContentEncoding();
			if(contentEncoding != null &&//使用gzip压缩的处理 
                    contentEncoding.getValue().equalsIgnoreCase("gzip"))
			{
				in = new GZIPInputStream(res);
			}
			else{
				in = res;
			}
		} catch (IllegalStateException e) {
			throw new ResponseException(e.getMessage(), e);
		} catch (IOException e) {
			throw new ResponseException(e.getMessage(), e);
		}
		// Drops the response once its stream is handed out, so any later openStream or readBody
		// call finds the field null.
		response = null;
		return in;
	}
	
	/**
	 * Gives null when the response has no entity, otherwise the whole body as one String.
	 */
	public String readBody() throws ResponseException{
		String result = null ;
		InputStream in = openStream();
		if (in != null) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
				StringBuffer sb = new StringBuffer();
				char[] buffer = new char[1024];
				int length;
				// Reads up to 1024 chars per pass and appends only the count actually read; a
				// 2500-char body takes three passes of 1024, 1024 and 452.
				while((length = reader.read(buffer)) != -1){
					sb.append(buffer, 0, length);
				}
				result = sb.toString();
			} catch (NullPointerException ex) {
				throw new ResponseException(ex.getMessage(), ex);
			} catch (IOException ex) {
				throw new ResponseException(ex.getMessage(), ex);
			} finally {
				if (reader != null) {
					try {
						setClosed(true);
						in.close();
						reader.close();
					} catch (IOException e) {
						throw new ResponseException(e.getMessage(), e);
					}
				}
			}
		}
		return result;
	}
	
	 private void setClosed(boolean closed) {
		this.closed = closed;
	}
}
