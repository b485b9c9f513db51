/*
 * Parses a links XML stream with LinkHandler and returns the entries it collected. Any exception
 * is printed and swallowed, so the caller gets whatever was collected before the failure, or null
 * if no addlink element was reached.
 */
package com.lorvitec.xml;

import com.lorvitec.browser.DownloadEntry;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LinkParser {

	public static ArrayList<DownloadEntry> parseLinks(InputStream in) {
		LinkHandler linkHandler = new LinkHandler();

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true); // the handler reads local names
			SAXParser parser = factory.newSAXParser();
			XMLReader xr = parser.getXMLReader();
			// Never load external entities
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Each external entity resolves to empty text, so a reference to it adds
					// nothing to the parsed content.
					return new InputSource(new StringReader(""));
				}
			});
			xr.setContentHandler(linkHandler);
			xr.parse(new InputSource(in));
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return linkHandler.getLinks();
	}
}
