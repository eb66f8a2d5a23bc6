/*
 * Loads an XML raw resource, parses it into a DOM, and prints the name attribute and text of each
 * string element to standard output; nothing is returned or stored.
 */
package com.mivador.acsysmobile.utils;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReadXMLFile {

    public void readXMLFile(Context context,int fileID) {

        InputStream inputStream = null;
        try {

            // A bad resource id is caught here and only logged, which leaves the stream null so
            // that parsing is skipped.
            try {
                inputStream = context.getResources().openRawResource(fileID);
            } catch (Exception e) {
                inputStream = null;
                Logger.writeToSDFile("XML file error");

            }

            if (inputStream != null) {

                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(inputStream);

                // normalize merges adjacent text nodes, so getTextContent returns each value
                // whole.
                doc.getDocumentElement().normalize();

                System.out.println("Root element :" + doc.getDocumentElement().getNodeName());

                // Matches string elements at any depth, in document order.
                NodeList nList = doc.getElementsByTagName("string");

                System.out.println("----------------------------");

                for (int temp = 0; temp < nList.getLength(); temp++) {

                    Node nNode = nList.item(temp);

                    System.out.println("\nCurrent Element :" + nNode.getNodeName());

                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                        Element eElement = (Element) nNode;

                        System.out.println("String      : " + eElement.getAttribute("name"));

                        System.out.println("String(V)   : " + eElement.getTextContent());

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not parsing failed; errors from close are ignored.
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
            }
        }
    }
}
