/*
 * Serializes two lists of DownloadEntry into an XML file in the format LinkHandler reads: a page
 * root holding an addlink section and then a page3 section, each with one link element per entry.
 * Every link carries four str children whose attri attribute names the field: id, title, img and
 * url, in that order; category is not written. The whole DOM is built in memory and then written
 * out by writeDocument in one step.
 */
package com.lorvitec.xml;

import com.lorvitec.browser.DownloadEntry;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LinkWriter {
	
	/**
	 * links must hold at least two lists. Index 0 goes under addlink, the list LinkHandler reads,
	 * and index 1 under page3; fewer lists throw IndexOutOfBoundsException.
	 */
	public static  void writeLinks(ArrayList<ArrayList<DownloadEntry>> links,String filePath) throws Exception{
		ArrayList<DownloadEntry> page1=links.get(0);
		ArrayList<DownloadEntry> page3=links.get(1);
		DocumentBuilderFactory docFac=DocumentBuilderFactory.newInstance();
		DocumentBuilder db=docFac.newDocumentBuilder();
		Document doc=db.newDocument();
		Element pageNode=doc.createElement("page");
		doc.appendChild(pageNode);
		Element page1Node=doc.createElement("addlink");
		pageNode.appendChild(page1Node);
		for(int i=0;i<page1.size();i++){
			DownloadEntry info=page1.get(i);
			Element linkNode=doc.createElement("link");
			page1Node.appendChild(linkNode);
			// Each field becomes a str element with attri set to the field name, the form
			// LinkHandler maps to a field through that attribute.
			Element idNode=doc.createElement("str");
			idNode.setAttribute("attri", "id");
			idNode.appendChild(doc.createTextNode(info.getId()));
			linkNode.appendChild(idNode);
			
			Element titleNode=doc.createElement("str");
			titleNode.setAttribute("attri", "title");
			titleNode.appendChild(doc.createTextNode(info.getTitle()));
			linkNode.appendChild(titleNode);
			
			Element imgNode=doc.createElement("str");
			imgNode.setAttribute("attri", "img");
			imgNode.appendChild(doc.createTextNode(info.getImg()));
			linkNode.appendChild(imgNode);
			
			Element urlNode=doc.createElement("str");
			urlNode.setAttribute("attri", "url");
			urlNode.appendChild(doc.createTextNode(info.getUrl()));
			linkNode.appendChild(urlNode);
			
		}
		// The page3 section comes after addlink, so in the file all its links follow the page1
		// links.
		Element page3Node=doc.createElement("page3");
		pageNode.appendChild(page3Node);
		for(int i=0;i<page3.size();i++){
			DownloadEntry info=page3.get(i);
			Element linkNode=doc.createElement("link");
			page3Node.appendChild(linkNode);
			Element idNode=doc.createElement("str");
			idNode.setAttribute("attri", "id");
			// String.valueOf writes a null id as the text "null".
			idNode.appendChild(doc.createTextNode(String.valueOf(info.getId())));
			linkNode.appendChild(idNode);
			
			Element titleNode=doc.createElement("str");
			titleNode.setAttribute("attri", "title");
			titleNode.appendChild(doc.createTextNode(info.getTitle()));
			linkNode.appendChild(titleNode);
			
			Element imgNode=doc.createElement("str");
			imgNode.setAttribute("attri", "img");
			imgNode.appendChild(doc.createTextNode(info.getImg()));
			linkNode.appendChild(imgNode);
			
			Element urlNode=doc.createElement("str");
			urlNode.setAttribute("attri", "url");
			urlNode.appendChild(doc.createTextNode(info.getUrl()));
			linkNode.appendChild(urlNode);
		}
		writeDocument(doc,filePath);
	}
	
	/**
	 * Uses an identity Transformer to copy the DOM to the file as UTF-8, replacing any existing
	 * contents. Errors are printed and swallowed, so writeLinks does not report a failed write to
	 * its caller.
	 */
	public static void writeDocument(Document doc,String filePath){
		 try {
             Transformer transformer = TransformerFactory.newInstance().newTransformer();
             transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
             transformer.transform(new DOMSource(doc), new StreamResult(new File(filePath)));
		 } catch (Exception e) {
             e.printStackTrace();
		 }
	}

}
