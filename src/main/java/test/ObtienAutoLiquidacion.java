/*
 * Posts a saved SOAP request through an HTTP proxy and prints both the request and the server's
 * reply. main extracts the escaped XML from arg0, unescapes it, removes one namespace declaration,
 * and stores it back as text in the parsed envelope. It then sends the envelope with
 * Utils.sendSoapMessage. The class also has its own helpers: soapMessageToString serializes a
 * message as UTF-8, and sendSoapMessage posts it over HttpURLConnection and returns the reply body
 * or the error body. readServerResponseMessage turns a response stream into a string, and
 * closeConnections closes the writer and the stream.
 */
package test;

import ec.gov.informatica.firmadigital.general.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;

public class ObtienAutoLiquidacion {
	
	private static String rutaArchivo = "C:\\Users\\usuario\\Desktop\\SOAPS_pruebas\\001_DAI\\CLIENTE2\\calculo_impuesto.xml";
	/**
	 * Endpoint that main sends to.
	 */
	private static String moduloEdoc= "http://produccion.servicio.example/cdes_svr/DespachoEtcService_EC";
	
	/**
	 * Copied into the http and https proxy system properties at the start of main, so URL
	 * connections opened later in the JVM go through this proxy.
	 */
	public static String PROXY_HOST = "proxy.example";
    public static String PROXY_PORT = "8080";

	public static void main(String[] args) throws Exception {
		
		System.setProperty("http.proxyHost", PROXY_HOST);
		System.setProperty("http.proxyPort", PROXY_PORT);
		
		System.setProperty("https.proxyHost", PROXY_HOST);
		System.setProperty("https.proxyPort", PROXY_PORT);
		
		// The request is loaded with Utils.getBytesFromFile; the local getBytesFromFile below is
		// not the one called here.
		ByteArrayInputStream  bais =new ByteArrayInputStream(Utils.getBytesFromFile(new File(rutaArchivo)));
		
		String arg0 = Utils.getTagXMLofSOAP(bais, "arg0");
		bais.reset();
		
		// OBTIENE EL ELEMENTO ARG0 (XML)
		arg0 = arg0.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;",  "\"");
		// Only this exact spelling of the ds declaration is removed as text; the same declaration
		// with single quotes or extra spaces stays in place.
		arg0 = arg0.replaceAll("xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"", "");
		ByteArrayInputStream  baisXml=new ByteArrayInputStream(arg0.getBytes(StandardCharsets.UTF_8));
		
		// bais was reset after getTagXMLofSOAP, so the whole file is parsed as the envelope.
		SOAPMessage soapMessage =  MessageFactory.newInstance().createMessage(new MimeHeaders(), bais);

		bais.reset();
		SOAPEnvelope envelope = soapMessage.getSOAPPart().getEnvelope();
		envelope.getHeader();

		// setTextContent stores the XML as text, so it is escaped again when the message is
		// written.
		envelope.getBody().getElementsByTagName("arg0").item(0)
				.setTextContent(Utils.ByteArrayInputStreamToString(baisXml));
		
		soapMessage.saveChanges();
		
		System.out.println("SOAP");
		System.out.println(soapMessageToString(soapMessage));
		System.out.println("\n");
		System.out.println("ENVIADO A: " + moduloEdoc);
		System.out.println("enviado: " + new Date());
		Utils.sendSoapMessage(soapMessage,moduloEdoc, null);
		System.out.println("recibido:"+ new Date());
	}
	
/**
 * Returns null when message is null or writing fails. The bytes, which writeTo writes in UTF-8,
 * become text as UTF-8.
 */
public static String soapMessageToString(SOAPMessage message){

    // The serialization runs inside doPrivileged; the raw PrivilegedAction returns Object, which
    // is cast back to String.
    String outPutXML = (String) AccessController.doPrivileged(new PrivilegedAction() {
    

		@Override
		public Object run() {
			String messageString = null;
			ByteArrayOutputStream baos = null;
		    if (message != null) {
		        try {
		            baos = new ByteArrayOutputStream();
		            message.writeTo(baos);
		            messageString = baos.toString("UTF-8");
		            

		        } catch (Exception e) {
		            e.printStackTrace();
		        } finally {
		            // Closing a ByteArrayOutputStream has no effect on its bytes, so this step
		            // cannot change messageString.
		            if (baos != null) {
		                try {
		                    baos.close();
		                } catch (IOException ioe) {
		                    ioe.printStackTrace();
		                }
		            }
		        }
		    }
		    return messageString;
		}
    });

    return outPutXML;
}
/**
 * The array is sized once from file.length() cast to int, so the whole file must fit in one
 * int-sized array.
 */
public static byte[] getBytesFromFile(File file) throws IOException {
    InputStream is = new FileInputStream(file);
    try {
        long length = file.length();
        byte[] bytes = new byte[(int)length];

        int offset = 0;
        int numRead = 0;
        // read returns -1 at end of stream, so the loop stops when the array is full or the file
        // ends. For example, a 10-byte file read as 6 bytes and then 4 ends with offset 10; a file
        // that shrank while being read leaves offset short and throws.
        while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
    
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }

        return bytes;
    } finally {
        // The stream is closed whether the method returns or throws.
        is.close();
    }
}

	/**
	 * The SOAPAction header equals the destination string unless action is non-null. The method
	 * returns the reply body, or the error body on failure, and rethrows only when there is no
	 * error stream.
	 */
	public static String sendSoapMessage(SOAPMessage soapResponse, String destination, String action) throws Exception {
		HttpURLConnection urlc =  null;
		java.io.OutputStream os = null;
		java.net.URLConnection conn = null;
		OutputStreamWriter wr = null;
		InputStream is = null;
		String url = destination;
		String soapAction = destination;
		if (action != null)
			soapAction = action;
		String codigoMensaje ="";
		String xml = null;
		try {
			// os, conn, urlc and wr are local and start as null, so each of these checks is true
			// on every call and a new connection is opened each time.
			if (os == null) {
				if (conn == null) {
					conn = new URL(url).openConnection();
				}
				if (urlc == null) {
					urlc = (HttpURLConnection) conn;
					urlc.setDoOutput(true);
					urlc.setDoInput(true);
					urlc.setRequestMethod("POST");
					urlc.setRequestProperty("SOAPAction", soapAction);
				}
				os = urlc.getOutputStream();
			}
			if (wr == null) {
				wr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
			}
		
			// The message is written as UTF-8 text; getInputStream sends the request and throws
			// for an HTTP error status, which moves control to the catch block.
			xml = soapMessageToString(soapResponse);
			System.out.println("SOAP ENVIADO:::=> "+xml);
			wr.write(xml);
			wr.flush();
			is = urlc.getInputStream();
			 xml=readServerResponseMessage(is);
			System.out.println("INI [SERVER RESPONSE OK]");
			System.out.println(xml);
			System.out.println("FIN [SERVER RESPONSE OK]");
		}catch (Exception e) {
			System.out.println("respuesta del servidor: "+e.getMessage());
			
			
			is = urlc.getErrorStream();
			if (is == null)
				throw e;
			xml=readServerResponseMessage(is);
			System.out.println("INI [SERVER RESPONSE ERROR "+urlc.getResponseCode()+"]");
			System.out.println(xml);
			System.out.println("FIN [SERVER RESPONSE ERROR "+urlc.getResponseCode()+"]");
			
			if(urlc.getResponseCode() == 500){
				System.out.println("respuesta del servidor: "+e.getMessage());
				return xml;
			}else{
				e.printStackTrace();
				return xml;
			}
		} finally {
			// Runs on every path, closing the writer, and with it the request stream, plus
			// whichever input stream was read.
			closeConnections(wr, is);
		}
		return xml;
	}
	
	public static String readServerResponseMessage(
			InputStream inputStream) {
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("ISO-8859-15")));
		// The same 65000-char buffer is reused for each read, and each read is appended to line.
		char [] responseFromServer = new char[65000];

		String line = "";
		
		try {
			// Reads until the end of the stream, 65000 chars at a time; an empty stream gives an
			// empty string.
			int read;
			while((read = in.read(responseFromServer))!=-1){
				line += new String(responseFromServer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only the exact platform separator is removed: where it is "\r\n", a lone "\n" in the
		// body stays.
		line = line.replace(System.getProperty("line.separator"),"");
			try {
				// The UTF-8 bytes were read as ISO-8859-15 characters, one per byte, and are
				// reassembled, so "Ã©" becomes "é".
				return new String(line.getBytes("ISO-8859-15"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		// Reached only when re-encoding throws UnsupportedEncodingException; the text is then
		// returned as decoded from ISO-8859-15.
		return line;
	}
	
	/**
	 * Both closes share one try, so an exception while closing out skips closing is; errors are
	 * only printed.
	 */
	public static void closeConnections(OutputStreamWriter out, InputStream is){
		try{
			if (out != null)
				out.close();
			if (is != null)
				is.close();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}
}
