/*
 * Flattens an XML reply into a map from element name to its trimmed text, skipping the name of the
 * root element. Any parser failure surfaces as an XmlParseException with a fixed message.
 */
package com.privaria.usertraffic.app.f;

import android.util.Xml;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class XmlResponseParser {

	public static HashMap<String, String> parse(String xml) throws XmlParseException {

		HashMap<String, String> result = new HashMap<String, String>();
		XmlPullParser  parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.next();
			String key=null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:

					if (!parser.getName().equals("root")) {
						// Nesting is lost: text is keyed only by the most recent start tag's name,
						// and a repeated name keeps the last value, so <a>1</a><a>2</a> yields
						// a=2.
						key = parser.getName().trim();
					}
					
					break;
				case XmlPullParser.END_TAG:
					// Clearing the key on every end tag keeps the whitespace between siblings from
					// being stored under the previous element's name.
					key = null;
					break;
				case XmlPullParser.TEXT:
					if (key != null) {
						result.put(key, parser.getText().trim());
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {

			// Checked and runtime failures alike are wrapped, with the cause kept.
			throw new XmlParseException(parseErrorMessage, e);
		}
		return result;
	}

	private static String parseErrorMessage = "Problem parsing API response";

	public static class XmlParseException extends Exception {

		public XmlParseException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}

}
