/*
 * Wraps a named java.util.logging Logger that writes only to handlers added through
 * addTraceListener, since parent handlers are turned off. Every trace call logs at INFO. The
 * payload overload reformats JSON or XML with two-space indentation before passing the text to the
 * single-message trace. On any parse or transform failure it logs the exception message followed
 * by the raw data.
 */
package com.norrara.devcenter.services.tools.logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.xml.sax.InputSource;

public class TraceLog implements ILogger {

	private Logger logger;
	
	public TraceLog(String name){
		logger = Logger.getLogger(name);
		// Without this, records would also reach the root logger's console handler.
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.INFO);
	}
	
	public void addTraceListener(Handler tl){
		logger.addHandler(tl);
	}
	
	public void trace(String message){
		logger.log(Level.INFO, message);
	}
	
	@Override
	public void trace(String format, Object... inputs)
	{
		// A malformed format throws IllegalFormatException, which this method does not catch.
		logger.log(Level.INFO, String.format(format, inputs));
	}
	
	// Pretty-prints JSON or XML payloads; anything else, or anything that fails to parse, is logged as-is.
	@Override
	public void trace(String data, String contentType)
	{
		try{
			// Null or empty data logs nothing.
			if(data != null && !data.isEmpty()){
				// The content type must match exactly, so a value with a charset parameter is
				// logged raw; a null content type throws and lands in the catch.
				if(contentType.equals("application/json")){
					JSONObject res = new JSONObject(data);					
					trace(res.toString(2));					
				}
				else if(contentType.equals("application/xml")){					
					TransformerFactory factory = SAXTransformerFactory.newInstance();
					try{
						// do not resolve external DTDs/entities from the logged payload
						factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
					}
					catch(IllegalArgumentException ignored){
					}
					Transformer serializer = factory.newTransformer();
					serializer.setOutputProperty(OutputKeys.INDENT, "yes");
					serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
					Source xmlSource = new SAXSource(new InputSource(new ByteArrayInputStream(data.getBytes())));
					StreamResult res =  new StreamResult(new ByteArrayOutputStream());					 
					serializer.transform(xmlSource, res);
					trace(new String(((ByteArrayOutputStream)res.getOutputStream()).toByteArray()));
				}
				else
					trace(data);
			}
		}
		catch(Exception e){
			trace(e.getMessage());
			trace(data);
		}
	}
}
