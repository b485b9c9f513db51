/*
 * Parses a skins XML stream with SkinHandler and returns the skins collected. Any exception,
 * including a non-numeric id, is printed and swallowed, so the caller gets the skins finished
 * before the failure, or null if parsing failed before the document started.
 */
package com.lorvitec.xml;

import com.lorvitec.skin.SkinInfo;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Parses skin entries from XML.
 */
public class SkinParser {

	public static ArrayList<SkinInfo> parseSkins(InputStream in) {
		SkinHandler skinHandler = new SkinHandler();

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true); // the handler reads local names
			SAXParser parser = factory.newSAXParser();
			XMLReader xr = parser.getXMLReader();
			// Never load external entities
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// External entities resolve to empty text, so they expand to nothing.
					return new InputSource(new StringReader(""));
				}
			});
			xr.setContentHandler(skinHandler);
			xr.parse(new InputSource(in));
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return skinHandler.getSkins();
	}
}
