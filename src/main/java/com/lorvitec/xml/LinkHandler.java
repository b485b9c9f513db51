/*
 * Builds DownloadEntry objects from SAX events: startElement picks the field that the next text
 * belongs to, characters stores that text on the open link, and endElement completes the link and
 * adds it to the list. A field is named by the element's local name or, for a str element, by its
 * attri attribute.
 */
package com.lorvitec.xml;

import com.lorvitec.browser.DownloadEntry;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LinkHandler extends DefaultHandler {

	private ArrayList<DownloadEntry> links;
	private DownloadEntry currentLink;
	private HashMap<String, DownloadEntry> linksById;
	private String currentTag;
	private String currentName;
	private StringBuffer urlBuffer = new StringBuffer();
	public LinkHandler() {
		super();
		linksById = new HashMap<String, DownloadEntry>();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		currentTag = localName;
		currentName = localName;
		if (currentTag.equals("addlink")) {
			// The list exists only once an addlink element starts, and every later link element is
			// added to it whatever its parent, so links under page3 land here too; getLinks
			// returns null if no addlink appears.
			links = new ArrayList<DownloadEntry>();
		}
		else if (currentTag.equals("link")) {
			currentLink = new DownloadEntry();
		}
		else if(currentTag.equals("str"))
		{
			// A <str attri="..."> element carries the field name in its attribute
			if(attributes.getLocalName(0).equals("attri")&&attributes.getValue(0)!=null)
				currentName=attributes.getValue(0);
		}
		
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		String string = new String(ch, start, length).trim();
		if(currentLink==null )
			return;
		if (string.length() == 0) {
            return;
        }
		if(currentName.equals("id"))
			currentLink.setId(string);
		
		else if(currentName.equals("title")){
			currentLink.setTitle( string);
			// the home link grid (BookItemAdapter) shows a link's title from its mime type field
			currentLink.setMimeType(string);
		}
		else if(currentName.equals("img"))
			currentLink.setImg(string);
		else if(currentName.equals("url")){
			// The url is appended rather than set because a parser may deliver one text node in
			// several characters calls.
			urlBuffer.append(string);
		}
		
		else if(currentName.equals("category"))
			currentLink.setCategory(string);
	}
	
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Emptying the buffer here keeps one link's url from running into the next link's url.
		if (localName.endsWith("link")&&currentLink!=null) {
			currentLink.setUrl(urlBuffer.toString());
			links.add(currentLink);
			linksById.put(currentLink.getId(), currentLink);
			currentLink = null;
			currentName = null;
			urlBuffer.delete(0, urlBuffer.length());
		}
	}
	
	public ArrayList<DownloadEntry> getLinks() {
		return links;
	}
}
