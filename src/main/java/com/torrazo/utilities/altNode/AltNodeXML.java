package com.torrazo.utilities.altNode;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads XML into AltNodes.
 */
public final class AltNodeXML
{
    private AltNodeXML()
    {
    }

    /**
     * Parse an XML file, or a URL when it isn't a file.
     *
     * @return The document's root element
     */
    public static AltNode xmlFromFileOrURL(String fileOrUrl) throws AltNodeException
    {
        try {
            File file = new File(fileOrUrl);
            String uri = file.isFile() ? file.toURI().toString() : fileOrUrl;
            return new AltNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(uri)
                    .getDocumentElement());
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new AltNodeException("Can't read XML from " + fileOrUrl, e);
        }
    }
}
