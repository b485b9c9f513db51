/*
 * Turns SAX events into SkinInfo objects: a skin element opens a new entry, text inside it goes to
 * the field named by the current element or by a str element's attri attribute, and the end of the
 * skin element adds the entry to the list. The list is created in startDocument, so a parsed
 * document with no skins yields an empty list rather than null.
 */
package com.lorvitec.xml;

import com.lorvitec.skin.SkinInfo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects skin entries.
 */
public class SkinHandler extends DefaultHandler {

	private String currentTag;
	/**
	 * Field name for incoming text: the element's local name, or the attri value of a str element.
	 */
	private String currentName;
	private ArrayList<SkinInfo> skins;
	private SkinInfo currentSkin;

	@Override
	public void startDocument() throws SAXException {
		skins = new ArrayList<SkinInfo>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		currentTag = localName;
		currentName = localName;
		if (currentTag.equals("skin")) {
			currentSkin = new SkinInfo();
		} else if (currentTag.equals("str")) {

			if (attributes.getLocalName(0).equals("attri")
					&& attributes.getValue(0) != null)
				currentName = attributes.getValue(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String string = new String(ch, start, length).trim();
		if (currentSkin == null) {
			return;
		}
		if (string.length() == 0) {
			return;
		}
		// Integer.parseInt throws NumberFormatException on a non-numeric id, which aborts the
		// whole parse.
		if (currentName.equals("id"))
			currentSkin.setId(Integer.parseInt(string));

		else if (currentName.equals("name")) {
			currentSkin.setName(string);
		} else if (currentName.equals("folder"))
			currentSkin.setFolder(string);
		else if (currentName.equals("type")) {
			currentSkin.setType(string);
		} 
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (localName.endsWith("skin") && currentSkin != null) {
			skins.add(currentSkin);
			currentSkin = null;
			currentName = null;
		}
	}

	public ArrayList<SkinInfo> getSkins() {
		return skins;
	}
}
