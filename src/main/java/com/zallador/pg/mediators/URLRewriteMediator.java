package com.zallador.pg.mediators;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.HttpUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

@SupportedServiceTypes({ ServiceType.ODATA })
/**
 * This mediator is used to process the response payload from an exposed OData service.
 * The payloads of such services have a link to the meta data of the service itself. 
 * 
 * Now the service itself when exposed over PG has a different URL as compared to the one exposed directly 
 * at the provider. Hence the native service URL is removed from the response payload.
 * 
 */
public class URLRewriteMediator extends AbstractMediator {

	// Always returns true, so the flow continues after a failed rewrite; non-REST contexts pass
	// through unchanged. A missing body raises PGException, while an IOException is only printed.
	@Override
	public boolean mediate(MessageContext msgContext) {
		
		if (msgContext instanceof RestMessageContext){
			try {
				if (!correctMetadataLinkInContent(msgContext))
					throw new PGException(URLRewriteMediator.class, "0050.0028");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	// The output buffer starts at twice the compressed size and grows as needed, so a 10 KB body
	// starts with a 20 KB buffer.
	private static byte[] gunzip(byte[] in) throws IOException { 
	    try (
	    	ByteArrayInputStream bs = new ByteArrayInputStream(in)){
	        
	    	try(
	    	ByteArrayOutputStream os = new ByteArrayOutputStream(in.length * 2)){
	        
	        try (
	        GZIPInputStream is = new GZIPInputStream(bs)){
	            byte[] buf = new byte[1024]; 
	            int nread; 
	            while ((nread = is.read(buf)) != -1) { 
	                os.write(buf, 0, nread); 
	            } 
	            is.close();
	        }
	        byte[] out = os.toByteArray();
	        return out;
	    	}
	    }
	}
	
	// The bytes are read only after gzip.close(), which writes the trailer; reading earlier would
	// give a truncated stream.
	private static byte[] gzip(byte[] in) throws IOException { 
		try(
		    ByteArrayOutputStream os = new ByteArrayOutputStream()){
		        try (
		        GZIPOutputStream gzip = new GZIPOutputStream(os)){
		            gzip.write(in);            
		            gzip.close(); 
		            byte[] compressed = os.toByteArray(); 
		        	os.close();
		        	return compressed;
		        }
		}
	}
	
	/**
	 * Corrects the metadata link in the response payload by removing
	 * every occurrence of the service URL from it.
	 * 
	 * @param msgContext - the message context
	 * @return whether the result is successful.
	 * @throws IOException 
	 */
	private boolean correctMetadataLinkInContent(MessageContext msgContext) throws IOException{
		
		byte[] responseBody = ((RestMessageContext)msgContext).getHttpResponseBody();
		if (responseBody == null)
			return false; //something is wrong 
		
		boolean gzipped = false;
		
		Map<String, String> responseHttpHeaders = HttpUtils.getHeaders(msgContext);
		String contentEncoding = HttpUtils.getHeaderValue(responseHttpHeaders, "Content-Encoding", "");
		
		// Any encoding value containing "gzip" counts as gzip. The body is recompressed after the
		// rewrite so that it still matches the header.
		if (contentEncoding.contains("gzip")){
			responseBody = gunzip(responseBody);
			gzipped = true;
		}		
	
		String responseBodyText = "";
		try {
			responseBodyText = new String(responseBody, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		
		// Remove the service URL from the response body
		responseBodyText = removeServiceUrlfromResponseBody(msgContext, responseBodyText);
		
		byte[] responseUpdated = responseBodyText.getBytes("UTF-8");
		
		if (gzipped)
			responseUpdated = gzip(responseUpdated);
		
		((RestMessageContext)msgContext).setHttpResponseBody(responseUpdated);
		
		return true;
	}

	private String removeServiceUrlfromResponseBody(MessageContext msgContext,
			String responseBodyText) {
		
		String serviceURL = (String)msgContext.getProperty("service.url"); //This is the service URL
		if (serviceURL != null)
			responseBodyText = StringUtils.replace(responseBodyText,serviceURL, new String());
		
		return responseBodyText;
	}

}
