/*
 * OMDataSource built over a StreamReader that is created from an input stream and an encoding.
 * Writing to a byte stream prefers the reader's decoded string, re-encoded to bytes, and falls
 * back to copying the reader's raw input stream in 4096-byte chunks. Writing to a character Writer
 * copies from the reader's Reader instead. Serializing through an XMLStreamWriter is refused, and
 * getReader hands out the same StreamReader that serialize draws from.
 */
package com.zallador.pg.axis2.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMDataSource;
import org.apache.axiom.om.OMOutputFormat;

public class StreamDataSource implements OMDataSource {
	protected String localName;
	protected StreamReader streamReader = null;
	/**
	 * Kept so serialize can turn the decoded string back into bytes.
	 */
	private String encoding;


	public StreamDataSource(InputStream inputStream, String localName, String encoding) throws UnsupportedEncodingException {
        this.localName = localName;
        this.encoding = encoding;
        streamReader = new StreamReader(inputStream, encoding);
    }

    public void serialize(OutputStream output, OMOutputFormat format) throws XMLStreamException {
    	try {
	    	// streamReader is protected, so a subclass can leave it null; in that case nothing is
	    	// written and a message goes to stderr.
	    	if( streamReader == null) {
	    		System.err.println("inputStream in StreamDataSource is null");
	    	} else {
	    		byte[] dataToWrite = null;
	    		String data = streamReader.getData();
	    		// A null string means no decoded data is held, so the raw input bytes are copied
	    		// instead.
	    		if( data != null ) {
	    			// Encode with the encoding the reader decoded with: the one passed to the
	    			// constructor, or UTF-8 when none was given.
	    			dataToWrite = data.getBytes((encoding != null) ? encoding : "UTF-8");
					int sz = (dataToWrite == null) ? 0 : dataToWrite.length;
	    			output.write( dataToWrite );	
	    		} else {
	    			//  output the input stream
					InputStream inputStream = streamReader.getInputStream();
					if( inputStream != null ) {
		        		int len = 0;
		        		int bufSz = 4096;
		        		byte[] buffer = new byte[bufSz];
		           		// Copying stops on the first read that returns 0 or -1 (end of stream).
		           		do {
		        			len = inputStream.read( buffer, 0, bufSz); 
		        			if( len > 0 ) {
		        				output.write(buffer, 0, len);
		        			}
		        		} while( len > 0 );
					}
				}
			
	    	}
    	} catch( IOException e ) {
    		// IOException is wrapped because OMDataSource's serialize methods declare only
    		// XMLStreamException.
    		throw new XMLStreamException( e );
    	}
    }

    /**
     * Copies characters in 4096-char blocks; if the reader gives no Reader, nothing is written.
     */
    public void serialize(Writer writer, OMOutputFormat format) throws XMLStreamException {
    	try {
    		Reader reader = streamReader.getReader();
    		int sz = 4096;
    		int len = 0;
    		if( reader != null ) {
    			char[] cbuf = new char[sz];
    			do {
    				len = reader.read(cbuf, 0, sz);
    				if( len > 0 ) {
    					writer.write(cbuf, 0, len);
    				}
    			} while( len > 0 );
    		}
    		
    	} catch( IOException e ) {
    		throw new XMLStreamException( e );
    	}
    }   

    /**
     * Not supported by this data source.
     */
    public void serialize(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
        // Any caller that serializes through an XMLStreamWriter gets a RuntimeException.
        throw new RuntimeException( "serialize(XMLStreamWriter) not supported");
    }

    public XMLStreamReader getReader() throws XMLStreamException {
    	return streamReader;
    }

}
