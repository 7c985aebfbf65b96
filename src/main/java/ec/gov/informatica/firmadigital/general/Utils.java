package ec.gov.informatica.firmadigital.general;

import ec.gov.informatica.firmadigital.Index;
import ec.gov.informatica.firmadigital.lang.Mensajes;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JDialog;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import sun.security.util.ObjectIdentifier;

public class Utils {

	/**
	 * Lee un archivo y obtiene un array de bytes
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		// Get the size of the file
		long length = file.length();
		byte[] bytes = new byte[(int)length];	
		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
			while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
				offset += numRead;
			}
			// Ensure all the bytes have been read in
			if (offset < bytes.length) {
				throw new IOException("Could not completely read file "+file.getName());
			}
		} catch (IOException ex) {
			 throw new IOException("Could not completely read file UTF-8 "+file.getName());
		} finally {
			if (is != null) {
				is.close();
			}
		}
		// Close the input stream and return bytes
		is.close();
		return bytes;
	}	
	
	/**
	 * Convierte de Document a una cadena String
	 * @param doc
	 * @return
	 */
	public static String DocumentToString(Document doc) {
		// Transform DOM through JAXP
		try {
			StringWriter sw = new StringWriter();
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc),new StreamResult(sw));
			return sw.toString();
		} catch (TransformerConfigurationException ex) {
			  throw new RuntimeException("Error convirtiendo Document to String!! ", ex);
		} catch (TransformerException ex) {
			  throw new RuntimeException("Error convirtiendo Document to String!!! ", ex);
		}
	}	 		
	
	/**
	 * Convierte de SOAPMessage to Document
	 * @param soap
	 * @return
	 */
	public static Document soapMessageToDocument(SOAPMessage soap) 
	{
	   try {
	       Source src = soap.getSOAPPart().getContent();

	       javax.xml.transform.Transformer tr = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
	       DOMResult result = new DOMResult();
	       tr.transform(src, result);
	       return (Document)result.getNode();
	   } catch (SOAPException ex) {
	       throw new RuntimeException("Error convirtiendo SOAPMessage to Document ", ex);
	   } catch (javax.xml.transform.TransformerException ex) {
	       throw new RuntimeException("Error convirtiendo SOAPMessage to Document ", ex);
	   }
	}
		
	/**
	 * Convierte de SOAP Message a string
	 * @param message
	 * @return
	 */
	public static String soapMessageToString(final SOAPMessage message) {
		return (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				String msg = null;
				ByteArrayOutputStream pan = null;
				if(null != message) {
                    try {
                    	pan = new ByteArrayOutputStream();
                    	message.writeTo(pan);
                    	msg = pan.toString("UTF-8");
                    } catch(Exception e) {
                    	e.printStackTrace();
                    } finally {                    	
                    	if (null != pan) {
                    		try {
                    			pan.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
                    	}
                    }
            	}
				return msg;
			}
		});
              
	}
	
	/**
	 * enviando el mensaje SOAP al servicio externo (usuario-sistema)
	 * @param urlServicio
	 * @param requestSoapMessage
	 * @return
	 * @throws Exception
	 */
	public static SOAPMessage enviarMensajeSoap(String urlServicio,
			SOAPMessage requestSoapMessage) throws Exception {

		SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
		SOAPConnection soapConnection = soapConnectionFactory.createConnection();
		SOAPMessage serverResponseSoapMessage = soapConnection.call(requestSoapMessage, urlServicio);
		soapConnection.close();
		return serverResponseSoapMessage;
	}
	
    /**
     * Print out the response from the server
     * @param soapResponse
     * @param rutaArchivoRespuesta
     * @throws Exception
     */
	public static void printSOAPResponse(final SOAPMessage soapResponse,
			final String rutaArchivoRespuesta) throws Exception {
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				try (OutputStream os = new FileOutputStream(rutaArchivoRespuesta+"_respuesta.xml")) {
					javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
					Transformer transformer = tf.newTransformer();
					Source sourceContent = soapResponse.getSOAPPart().getContent();
					StreamResult result = new StreamResult(os);
					transformer.transform(sourceContent, result);
				} catch (Exception e) {
					throw new RuntimeException("Error : "+ rutaArchivoRespuesta, e);
				}
				return null;
			}
		});
	}
	
	/**
	 * Obtine el root de la tag Envelope del archivo SOAP
	 * @param soapPart
	 * @return
	 * @throws Exception
	 */
	public static Node getCorrectSoapRoot(final SOAPPart soapPart) throws Exception {
		  Source source = soapPart.getContent();
		  Node rootNode = null;
		  if (source instanceof DOMSource) {
		    rootNode = ((DOMSource) source).getNode();
		  } else if (source instanceof SAXSource) {
		    InputSource inSource = ((SAXSource) source).getInputSource();
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    factory.setNamespaceAware(true);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    rootNode = builder.parse(inSource).getDocumentElement();
		  }
		  return rootNode;
	}
	
	/**
	 * 
	 * @param rootNode
	 * @param rutaArchivoSalida
	 * @throws Exception
	 */
	public static void dumpDocument(Node rootNode,String rutaArchivoSalida) throws Exception {
		  OutputStream os = new FileOutputStream(rutaArchivoSalida);
		  try {
			  javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
			  Transformer transformer = tf.newTransformer();
			  transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			  transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			  transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			  DOMSource source = new DOMSource(rootNode);
			  StreamResult result = new StreamResult(os);

			  transformer.transform(source, result);
		  } finally {
			  if (null != os)
			  {
				  try {
					  os.close();
				  } catch (IOException e) {
					  e.printStackTrace();
				  }
			  }
		  }
	}
	
	/**
	 * Normaliza el documento y lo convierte a String
	 * @param doc
	 * @return
	 * @throws Exception
	 */
	
	public static String documentToString(Document doc) throws Exception
	{		 	
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();
		 String str = "";
		 try{					 
			 Canonicalizer c14nizer = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
			 baos.write(c14nizer.canonicalizeSubtree(doc));
			 str = new String(baos.toByteArray(), StandardCharsets.UTF_8);
		 }catch(Exception e){
			 e.printStackTrace();
			 throw new Exception (e.getMessage());			 
		 }
		 return str;
	}
	
	public static byte[] getFileBytes(InputStream inputStream)
			throws IOException {

		ByteArrayOutputStream outputStream = null;

		outputStream = new ByteArrayOutputStream();

		BufferedInputStream bin = new BufferedInputStream(inputStream);

		byte buffer[] = new byte[8192];

		int count = 0;

		while ((count = bin.read(buffer)) != -1) {

			outputStream.write(buffer, 0, count);
		}

		bin.close();

		return outputStream.toByteArray();
	}
	
	public static byte[] pemToDer(byte[] pem) throws IOException
	{
		byte[] nuevo = pem.clone();
		
	    int i=0;
	    int j=0;
	    
	    
	    for(i=0; nuevo[i]=='-'; i++);
	    for(i=i; nuevo[i]!='-'; i++);
	    for(i=i; nuevo[i]=='-'; i++);
	    for(i=i; nuevo[i]!='-'; i++){
	    	if (nuevo[i]== 13 || nuevo[i]== 10 || nuevo[i]==' ' || nuevo[i]== '\t') continue;
	    	else{
	    		nuevo[j]=nuevo[i];
	    		j++;
	    	}
	    }
	    
	    byte []base64=Arrays.copyOfRange(nuevo, 0, j);
	    String s=new String(base64);
	    
	    byte response[] = java.util.Base64.getMimeDecoder().decode(s);
	    return response;
	}
	
	
	/**
	 * Convierte string a soap envelope
	 * @return
	 * @throws java.lang.Exception
	 */

	public static SOAPMessage stringToSoap(String message) throws java.lang.Exception{
		javax.xml.soap.MessageFactory m_MessageFactory;
		ByteArrayInputStream bis;
		SOAPMessage soapMessage;

		bis = new ByteArrayInputStream(message.getBytes());

		m_MessageFactory = javax.xml.soap.MessageFactory.newInstance();
		soapMessage = m_MessageFactory.createMessage(null,bis);
		return soapMessage;
	}
		
	/**
	 * 
	 * @param rootNode
	 * @return
	 */
	public static String nodeToString(Node rootNode) {
		try {	
			StringWriter sw = new StringWriter();
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(rootNode),new StreamResult(sw));
			return sw.toString();
		} catch (IllegalArgumentException ex) {
		  throw new RuntimeException("Error convirtiendo Document to String ", ex);
		} catch (javax.xml.transform.TransformerException ex) {
		  throw new RuntimeException("Error convirtiendo Document to String ", ex);
		}
	}
	
	/**
	 * 
	 * @param soapmessage
	 * @return
	 * @throws Exception
	 */
	public static String soapMessageToStr(SOAPMessage soapmessage) throws Exception 
	{
		Node rootNode = null;
		Source source = soapmessage.getSOAPPart().getContent();
		
		if (source instanceof DOMSource) {
		    rootNode = ((DOMSource) source).getNode();
		} else if (source instanceof SAXSource) {
		    InputSource inSource = ((SAXSource) source).getInputSource();
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    factory.setNamespaceAware(true);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    rootNode = builder.parse(inSource).getDocumentElement();
		}
		
		StringWriter sw = new StringWriter();
		javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(rootNode),new StreamResult(sw));
		return sw.toString();
	}
	
	/**
	 * Se envia unsoap message con el metodo POST
	 * @param soapMessage
	 * @param endPointURL
	 * @param soapAction
	 * @return
	 * @throws Exception
	 */
	public static String sendSoapMessage(SOAPMessage soapMessage,
			String endPointURL, String soapAction) throws Exception {

		String responseString = "";
		OutputStream reqStream = null;
		URLConnection connection = null;
		OutputStreamWriter out = null;
		InputStream in = null;
		HttpURLConnection httpConnection = null;

		if (soapAction == null)
			soapAction = endPointURL;

		try {

			if (reqStream == null) {
				if (connection == null) {
					connection = new URL(endPointURL).openConnection();
				}
				if (httpConnection == null) {
					httpConnection = (HttpURLConnection) connection;

					httpConnection.setDoOutput(true);
					httpConnection.setDoInput(true);
					httpConnection.setRequestMethod("POST");
					httpConnection.setRequestProperty("SOAPAction", soapAction);
				}
				reqStream = httpConnection.getOutputStream();
			}
			if (out == null) {
				out = new OutputStreamWriter(reqStream, StandardCharsets.UTF_8);
			}
			String soapReqString = soapMessageToString(soapMessage);

			System.out.println("SOAP ENVIADO:::=> "+soapReqString);	

			out.write(soapReqString);
			out.flush();
			if (in == null) {
				in = httpConnection.getInputStream();
			}
			responseString = readServerResponseMessage(in);
			System.out.println("INI [SERVER RESPONSE OK]");
			System.out.println(responseString);
			System.out.println("FIN [SERVER RESPONSE OK]");

		}catch (java.net.SocketException ex) {
			ex.printStackTrace();
			System.out.println("Exception SocketException: "	+ ex.getMessage());
			String mensajeIntercambio = Mensajes.getById(
					"utils.sendSoapMessage.permiso.denegado").replace("{0}",
					ex.getMessage());
			return mensajeIntercambio;
		} 
		catch (Exception e) {
			e.printStackTrace();
			System.out.println("respuesta del servidor: "	+ e.getMessage());
			in = httpConnection.getErrorStream();
			try {
				responseString = readServerResponseMessage(in);
			} catch (Exception ex2) {
				ex2.printStackTrace();
				responseString = ex2.getMessage();
			}

			System.out.println(("INI [SERVER RESPONSE ERROR "
					+ httpConnection.getResponseCode() + "]"));
			System.out.println(responseString);
			System.out.println(("FIN [SERVER RESPONSE ERROR "
					+ httpConnection.getResponseCode() + "]"));
			if (httpConnection.getResponseCode() == 500) {
				System.out.println("respuesta del servidor: "	+ e.getMessage());
			} else {
				e.printStackTrace();
			}
			return responseString;
		}

		finally {
			closeConnections(out, in, httpConnection);
		}

		return responseString;
	}
	
	/**
	 * Cierra todas las conexiones
	 * @param out
	 * @param in
	 * @param httpConnection
	 */
	public static void closeConnections(OutputStreamWriter out, InputStream in,
			HttpURLConnection httpConnection) {

		try {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Lee la respuesta del servidor
	 * @param in
	 * @return
	 */
	public static String readServerResponseMessage(InputStream in) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("ISO-8859-15")));
		char[] buffer = new char[65000];
		String respuesta = "";
		try {
			int leidos;
			while ((leidos = reader.read(buffer)) != -1) {
				respuesta += new String(buffer, 0, leidos);
			}
		}catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		String strSinCaracteresDeControl = respuesta
				.replace("\0", "").replace(System.getProperty("line.separator"), "");

		try {			
			strSinCaracteresDeControl = new String(strSinCaracteresDeControl.getBytes("ISO-8859-15"), "UTF-8");
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}

		return strSinCaracteresDeControl;
	}
	
	/**
	 * Lee la respuesta del servidor
	 * @param inputStream
	 * @return
	 * @throws Exception
	 */
	public static String vueResponseMessage(InputStream inputStream) throws Exception {
		
		String respuesta = "";
		try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"))) {
			String inputLine;
			StringBuilder response = new StringBuilder();
			while ((inputLine = in.readLine()) != null) 
				response.append(inputLine+"\n");				
			respuesta = response.toString().replace("\0", "");
        } catch (IOException ex) {
			ex.printStackTrace();
        }
		
		return respuesta;
	}
	
	/**
	 * Obtine publicKey.cer de la url  para ECUAPASS
	 * @return
	 * @throws Exception
	 */
	public static InputStream leerPublicKeyCerUrl() throws Exception 
	{
		String responseString = "";
		OutputStream reqStream 			= null;
		URLConnection connection 		= null;
		OutputStreamWriter out 			= null;
		InputStream in 					= null;
		HttpURLConnection httpConnection = null;
		ByteArrayInputStream byteIn 	= null;
		String PUBLICKEY_CER_URL = Index.PUBLICKEY_CER_URL;
		
		String endPointURL = PUBLICKEY_CER_URL;
		
		System.out.println("conectandose a la url para obtener certificado publico "+PUBLICKEY_CER_URL);
		

		try {

			if (reqStream == null) {
				if (connection == null) {
					connection = new URL(endPointURL).openConnection();
				}
				if (httpConnection == null) {
					httpConnection = (HttpURLConnection) connection;

					httpConnection.setDoOutput(true);
					httpConnection.setDoInput(true);
					httpConnection.setRequestMethod("POST");
				}
			}

			if (in == null) {
				in = httpConnection.getInputStream();
			}
			responseString = readServerResponseMessage(in);
			System.out.println("[SERVER RESPONSE OK]"+responseString);
			byte[] basByte = responseString.getBytes(StandardCharsets.UTF_8);			
			byteIn = new ByteArrayInputStream(basByte);
		}catch (java.net.SocketException ex) {
			ex.printStackTrace();
			System.out.println("Exception SocketException: "	+ ex.getMessage());
			String mensajeIntercambio = Mensajes.getById(
					"utils.sendSoapMessage.permiso.denegado").replace("{0}",
							ex.getMessage());
			throw new RuntimeException(mensajeIntercambio + "no puede obtener el certificado publico del SENAE de la ruta " +PUBLICKEY_CER_URL , ex);
		} 
		catch (Exception e) {
			throw new RuntimeException("no puede obtener el certificado publico del SENAE de la ruta " +PUBLICKEY_CER_URL , e);
		}

		finally {
			closeConnections(out, in, httpConnection);
			closeConnections(out, byteIn, httpConnection);
		}

		return byteIn;
	}	
	
	/**
	 * Obtine publicKey.cer de la url  para ECUAPASS en un String
	 * @return
	 * @throws Exception
	 */
	public static String leerPublicKeyCerUrlToString() throws Exception{
		String urlCer = Index.PUBLICKEY_CER_URL;
		StringBuffer response = new StringBuffer();
		System.out.println("conectandose a la url para obtener certificado publico "+urlCer);
		try {
			URL obj = new URL(urlCer);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

	        // optional default is GET
			con.setRequestMethod("GET");
			con.setRequestProperty("User-Agent", "Mozilla/5.0");
			int responseCode = con.getResponseCode();
			System.out.println("\nSending 'GET' request to URL : " + urlCer);
			System.out.println("Response Code : " + responseCode);		 
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;	 
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();	 
			//print result
			System.out.println(response.toString());		
		}catch (java.net.SocketException ex) {
			ex.printStackTrace();
			System.out.println("Exception SocketException: "	+ ex.getMessage());
			String mensajeIntercambio = Mensajes.getById( "utils.sendSoapMessage.permiso.denegado").replace("{0}",ex.getMessage());
			response.append(mensajeIntercambio);
			throw new RuntimeException(response + "no puede obtener el certificado publico del SENAE de la ruta " +urlCer , ex);
		}catch (Exception e) {
			throw new RuntimeException("no puede obtener el certificado publico del SENAE de la ruta " +urlCer , e);
		}
        return response.toString();
	}
	
	/**
	 * Obtine la peticion de los estados VUE que no firmar.
	 * @return
	 * @throws Exception
	 */
	
	public static boolean isSingVue(String urlEstadosVue, String strRcsdEdocAfrCd) throws Exception 
	{
	    String responseString = "";
	    OutputStream reqStream 			= null;
	    URLConnection connection 		= null;
	    OutputStreamWriter out 			= null;
	    InputStream in 					= null;
	    HttpURLConnection httpConnection = null;
	    ByteArrayInputStream byteIn 	= null;
	    
	    boolean firmar 	 				= true;
	    
	    String endPointURL = urlEstadosVue;
	    
	    System.out.println("conectandose a la url para obtener los estados que no firman "+endPointURL);
	    
	    try {

	        if (reqStream == null) {
	            if (connection == null) {
	                connection = new URL(endPointURL).openConnection();
	            }
	            if (httpConnection == null) {
	                httpConnection = (HttpURLConnection) connection;

	                httpConnection.setDoOutput(true);
	                httpConnection.setDoInput(true);
	                httpConnection.setRequestMethod("GET");
	            }
	        }

	        if (in == null) {
	            in = httpConnection.getInputStream();
	        }
	        responseString = readServerResponseMessage(in).toLowerCase();

	        System.out.println("[SERVER RESPONSE OK]"+responseString);
	        
	        /*
	         * si la respuesta contiene <issign>true</issign> y el codigo esta en la respuesta, no se firma
	         */
	        if(responseString.indexOf("<issign>true</issign>") != -1){
	        	firmar=true;	               		        	
	        	if(strRcsdEdocAfrCd == null || "".equals(strRcsdEdocAfrCd));
	        	else{
	        		if(responseString.indexOf(strRcsdEdocAfrCd.toLowerCase()) != -1){
	        			firmar=false;	               		        	
	        			System.out.println("strRcsdEdocAfrCd: "+ strRcsdEdocAfrCd + " --> no firma este SOAP para VUE ");
	        		} 	  
	        	}	
	        }
	    }
		    
			catch (java.net.SocketException ex) {
				vueGetSocketException(endPointURL, ex);
				return firmar;
			}
		    /**Error de lectura de url de VUE o conexión a internet*/
			catch (IOException ex) {
				vueGetIOException(httpConnection, endPointURL, ex);
				return firmar;
			}
			catch (Exception ex) {
				vueGetException(ex);
				return firmar;
			}
	    	finally {	    	    		
	    		closeConnections(out, in, httpConnection);
	    		closeConnections(out, byteIn, httpConnection);
	    	} 
	    return firmar;
	}
	
	
	public static boolean isSingFormsIdVue(String urlEstadosVue, String strRcsdEdocAfrCd) throws Exception 
	{
	    String responseString = "";
	    OutputStream reqStream 			= null;
	    URLConnection connection 		= null;
	    OutputStreamWriter out 			= null;
	    InputStream in 					= null;
	    HttpURLConnection httpConnection = null;
	    ByteArrayInputStream byteIn 	= null;
	    
	    boolean firmar 	 				= true;
	    
	    String endPointURL = urlEstadosVue;
	    
	    System.out.println("Obtener los estados que no firman isSingFormsIdVue: "+endPointURL);
	    
	    try {

	        if (reqStream == null) {
	            if (connection == null) {
	                connection = new URL(endPointURL).openConnection();
	            }
	            if (httpConnection == null) {
	                httpConnection = (HttpURLConnection) connection;

	                httpConnection.setDoOutput(true);
	                httpConnection.setDoInput(true);
	                httpConnection.setRequestMethod("GET");
	            }
	        }

	        if (in == null) {
	            in = httpConnection.getInputStream();
	        }
	        responseString = readServerResponseMessage(in).toUpperCase();

	        System.out.println("[SERVER RESPONSE OK]::"+responseString);
	        	        	
        	if(strRcsdEdocAfrCd == null || "".equals(strRcsdEdocAfrCd));
        	else{
        		if(responseString.indexOf(strRcsdEdocAfrCd.toUpperCase()) != -1){
        			firmar=false;	               		        	
        			System.out.println("strRcsdEdocAfrCd: "+ strRcsdEdocAfrCd + " --> no firma este SOAP para VUE ");
        		} 	  
        	}	
	        
	    }
		    
			catch (java.net.SocketException ex) {
				vueGetSocketException(endPointURL, ex);
				return firmar;
			}
		    /**Error de lectura de url de VUE o conexión a internet*/
			catch (IOException ex) {
				vueGetIOException(httpConnection, endPointURL, ex);
				return firmar;
			}
			catch (Exception ex) {
				vueGetException(ex);
				return firmar;
			}
	    	finally {	    	    		
	    		closeConnections(out, in, httpConnection);
	    		closeConnections(out, byteIn, httpConnection);
	    	} 
	    return firmar;
	}	
	
	/**Error: URL de VUE o conexión a internet / Tipo: General*/
	public static void vueGetException(Exception ex) throws RuntimeException{
		ex.printStackTrace();		
		String strError = "[Inesperado] ERROR:\n ";
		strError += ex.toString();	            
		throw new RuntimeException(strError, ex.getCause());
	}
	
	/**Error: URL de VUE o conexión a internet / Tipo: Memoria*/
	public static void vueGetOutOfMemoryError(OutOfMemoryError oom) throws RuntimeException{
		oom.printStackTrace();
		String strError = "[Memoria] ERROR por falta de memoria.\n Importante: Si ya realizó un envío, cierre y vuelva a abrir.\n Caso contrario solicite asistencia a su personal de sistemas.\n ";
		strError += Mensajes.getById("utils.error.oom") + "\n ";
		strError += oom.toString();	            
		throw new RuntimeException(strError, oom.getCause());
	}	
	
	/**Error: URL de VUE o conexión a internet / Tipo: SocketException*/
	public static void vueGetSocketException(String endPointURL, SocketException ex) throws RuntimeException{
		ex.printStackTrace();
		
		String strError = "[Socket] ERROR al acceder a la url:\n ";
		strError += endPointURL;
		strError += "\n Solicite asistencia a su personal de sistemas o redes.\n En caso te tener un PROXY:\n ";
		strError += Mensajes.getById("utils.sendSoapMessage.permiso.denegado").replace("{0}","") + "\n ";
		strError += ex.toString();
		
		throw new RuntimeException(strError, ex.getCause());	
	}	

	/**Error de lectura de url de VUE o conexión a internet / Tipo IOException */
	public static void vueGetIOException(HttpURLConnection httpConnection, String endPointURL, IOException ex) throws RuntimeException
	{
	    String strError="";
	    
		if(httpConnection != null ) {
		   /**Se obtiene el codigo de estado HTTP*/
		   try {
			   strError += "[Código de estado HTTP: " +  httpConnection.getResponseCode() + "]\n";		  
		       
		       /**Se intenta obtener el mensaje que responde el servicio web**/		        
		       try (InputStream in = httpConnection.getErrorStream()) {
		    	   strError += vueResponseMessage(in);		        	   
		       }catch (Exception e) {		    	   
		    	   e.printStackTrace();
				   strError += "[IO-Lectura] ERROR de lectura de la respuesta.\n IOException:"+ex.toString()+"\n Exception:"+e.toString();
		       }
		   }
		   /***Error: URL de VUE o conexión a internet / Tipo: IOException*/
		   /***Si al comprobar la conexión ocurre un error con la url***/
		   catch (Exception httpEx) {
			    httpEx.printStackTrace();	      
				strError = "[IO-Conexión] ERROR al acceder a la url:\n";
				strError += endPointURL;
				strError += "\n Solicite asistencia a su personal de sistemas o redes.\n ";
				strError += ex.toString();
		   }		          
		}			
		/***Error: URL de VUE o conexión a internet / Tipo: IO-Desconocido
		 * ***/
		else{
			strError = "[IO-url] ERROR al acceder a la url:\n";
			strError += endPointURL;
			strError += "\n Solicite asistencia a su personal de sistemas o redes.\n ";
			strError += ex.toString();
		}
		
		throw new RuntimeException(strError, ex.getCause());	
	}
	
	/**
	 * Comprobar que la versión (tag <checkFirmaEDocAduanaVersion>) del sistema sea igual a la versión que utiliza el senae 
	 * Si no es igual mostrar mensaje y cerrar la aplicación 
	 */
	public static void checkFirmaEDocAduanaVersion(){
		HttpURLConnection httpConnection = null;
		URLConnection connection = null;
		OutputStreamWriter out  = null;
		InputStream in = null;	    
	    InputStream byteIn = null;
		String url = Index.CDES_SVR+"cdes_svr/firmaEDocAduanaVersion";
		/**
		 * XML esperado con tag checkFirmaEDocAduanaVersion
		 */	    
		String responseString="";
	    try {   
	        if (httpConnection == null) {	      
               if (connection == null)
                  connection = new URL(url).openConnection();
	           httpConnection = (HttpURLConnection) connection;
	           httpConnection.setDoOutput(true);
	           httpConnection.setDoInput(true);
	           httpConnection.setRequestMethod("GET");               
	           httpConnection.disconnect();
	        }	         
	        if (in == null) {	     
		      in = httpConnection.getInputStream();
		    }
            responseString = readServerResponseMessage(in).toLowerCase();
	        System.out.println("read url checkFirmaEDocAduanaVersion - "+url+": "+responseString);
		    javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		    // no se aceptan DOCTYPE para evitar entidades externas en la respuesta del servidor
		    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
		    Document document = builder.parse(new InputSource(new ByteArrayInputStream(responseString.getBytes("utf-8"))));
		    String versionFirmaEDocAduanaSENAE = document.getElementsByTagName("checkfirmaedocaduanaversion").item(0).getTextContent();		    
		    System.out.println("checkFirmaEDocAduanaVersion: "+versionFirmaEDocAduanaSENAE);
		    String versionFirmaEdocAduanaSistema = Mensajes.getById("initdialog.versionFirmaDigitalEDoc");
		    if(!versionFirmaEdocAduanaSistema.equals(versionFirmaEDocAduanaSENAE)){	
		        	String msg = Mensajes.getById("utils.checkFirmaEDocAduanaVersion");
		        	msg = msg.replace("{0}", versionFirmaEDocAduanaSENAE);
		        	System.out.println("checkFirmaEDocAduanaVersion.msg: "+msg);
		        	ShowDialog.showMessage(new JDialog(), msg);           	      
		        	showInBrowser(Index.URL_ULTIMA_VERSION_FIRMA_EDOC_ADUANA.replace("{0}", versionFirmaEDocAduanaSENAE));
		        	System.exit(0);
		    }
		}  
	    catch (SocketException ex) {
	        ex.printStackTrace();		
			System.out.println("Exception SocketException: "+ex.getMessage());
	    	String mensajeIntercambio = Mensajes.getById("utils.no.leer.url").replace("{0}",url)+"\n\n"+
	        Mensajes.getById("utils.sendSoapMessage.permiso.denegado").replace("{0}",ex.getMessage());
	    	ShowDialog.showMessage(new JDialog(), mensajeIntercambio + ex);
			System.exit(0);
	    } 
        catch (Exception e) {
        	e.printStackTrace();
			ShowDialog.showMessage(new JDialog(), Mensajes.getById("utils.no.leer.url").replace("{0}",url) + e);
			System.exit(0);
	    }
		finally {	    	    		
	        closeConnections(out, in, httpConnection);
	        closeConnections(out, byteIn, httpConnection);
	    }      
	}	
	

    /**
     * Obtiene el Tag especifico del XML
     * @param soap
     * @param tag
     * @param context
     * @param initDialog
     * @return
     * @throws Exception
     */
    public static String getTagXML(ByteArrayInputStream soap, String tag, String context, JDialog initDialog) throws Exception {	
    	javax.xml.parsers.DocumentBuilder builder = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder();
    	InputSource is = new InputSource(soap);
    	is.setEncoding("UTF-8");
    	Document document = builder.parse(is);
    	try {    	
    		String data = document.getElementsByTagName(tag).item(0).getTextContent();
    		document=null;
    		builder=null;
    		is=null;
    		soap=null;
    		return new String(data.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    	}catch (Exception e) {
    		//Convierte los primeros cinco caracteres del tag en minusculas
    		//porque a veces los documentos de envio usan otra forma, ejm: <RcsdEdocAfrCd>
    		String tmp = tag;
        	try {		    
        		tmp=tag.substring(0, 5).toLowerCase();
        		tmp+=tag.substring(5,tag.length());
        		System.out.println("tag=>"+tag);
        		System.out.println("tag.substring(0, 5).toLowerCase()=>"+tag.substring(0, 5).toLowerCase());
    			System.out.println("tag.substring(5,tag.length()).toLowerCase()=>"+tag.substring(5,tag.length()));
                System.out.println("tmpTag=>"+tmp);
        		String data = document.getElementsByTagName(tmp).item(0).getTextContent();	     
        		return data;
        	} 
        	catch (Exception e2) {	        		
        		e2.printStackTrace();
        		String strError = Mensajes.getById("buttonpanel.msg.error.leer.tag.xml").replace("{0}", "["+tmp+"]").replace("{1}", "["+context+"]");
        		ShowDialog.showMessage(initDialog, strError);
    			throw new Exception(e.getMessage());
			}    		
		}    		
    }
    
    /**
     * Remueve los attach de ejm: <arg1><![CDATA..]></arg1> para que se el archivo soap
     * no se muy grande.
     * 
     * @param soapStream
     * @return
     * @throws Exception
     */
    public static ByteArrayInputStream removeAttach(ByteArrayInputStream soapStream) throws Exception {
        // DocumentBuilderFactory configuration
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    		    factory.setNamespaceAware(true);
    		    factory.setValidating(false);
    		    
        DocumentBuilder builder = factory.newDocumentBuilder();
 
        Document soap = builder.parse(new InputSource(new InputStreamReader(soapStream, StandardCharsets.UTF_8)));
        NodeList nodes = soap.getElementsByTagName("arg1");
        for (int i = nodes.getLength() - 1; i >= 0; i--) {
          Node node = nodes.item(i);
          node.getParentNode().removeChild(node);        
        }
 
        // write the content into a byte array
        ByteArrayOutputStream baos =new ByteArrayOutputStream();
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(soap);
        StreamResult result = new StreamResult(baos);
        transformer.transform(source, result);
    
        return new ByteArrayInputStream(baos.toByteArray());
    }
   
    /**
     * Obtiene una copia del ultimo nodo arg1 del SOAP
     * @param soapStream
     * @return
     * @throws Exception
     */
    public static Node nodeAttach(ByteArrayInputStream soapStream) throws Exception {
    	
    	Node nodoClon = null;
    	
        // DocumentBuilderFactory configuration
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	   factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    	   factory.setNamespaceAware(true);
    	   factory.setValidating(false);
    		    
        DocumentBuilder builder = factory.newDocumentBuilder();
        
        Document soap = builder
                .parse(new InputSource(new InputStreamReader(soapStream,StandardCharsets.UTF_8)));
    
        NodeList nodes = soap.getElementsByTagName("arg1");
        for (int i = 0; i < nodes.getLength(); i++) {
          Node node = nodes.item(i);  
          nodoClon = node.cloneNode(true);
        }
    
        return nodoClon;
    }
    
    /**
     * Obtiene el Tag especifico del XML SOAP arg1
     * @param soapArg1 arg1
     * @param tag
     * @return contenido del tag, o "NOEXISTE" si no se encuentra
     */
    public static String getTagXMLofSOAP(ByteArrayInputStream soapArg1, String tag) {    	
          
    	javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();		
		javax.xml.parsers.DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
					
			Document document = builder.parse(soapArg1);
			
			String data = document.getElementsByTagName(tag).item(0).getTextContent();
			builder=null;
			factory=null;
			document=null;
			
			return data;
		} catch (Exception e) {	
			return "NOEXISTE";
		}
    }
    
    /**
     * Remueve los namespaces del nodo XML
     * @param xmlString
     * @return
     * ***/
    public static String removeNamespaces(String xmlString)	{
    	return xmlString.replaceAll("(<\\?[^<]*\\?>)?", "").replaceAll("xmlns.*?(\"|\').*?(\"|\')",
				"").replaceAll("(<)(\\w+:)(.*?>)", "$1$3").replaceAll(
				"(</)(\\w+:)(.*?>)", "$1$3");
    } 
    
    /**
     * Remueve todo el contenido Base64 de cualquier archivo y deja solo los primeros 100 caracteres
     * ***/
    public static String getArg1SinArchivo(String argMensaje){
    	String argMensajeSinBase64 = "";
    	/**Elimina todo lo que se encuentre dentro de los tags de base64*/
    	/**Como los archivos base64 se pueden repetir y ser muchos, se busca de forma dinamica en el código*/
    	/**Solo se guarda los primeros 100 caracteres del archivo Base64, luego se pone el tag de cierre y se sigue buscando*/
		int i = argMensaje.indexOf("&lt;files&gt;&lt;file&gt;");
		String tags1="";
		String tags2="";
		String tags3="";
		String xmlSinBase64 ="";	    	    	
		if(i>-1){						
			int j=argMensaje.indexOf("&lt;/file&gt;&lt;/files&gt;");
			tags1= argMensaje.substring(0,i+25);
			tags2=argMensaje.substring(i+25,j);
			tags3=argMensaje.substring(j);				 					 						
			String base64SinRepetir="";			
			if(tags2.length()>0){
				base64SinRepetir+=tags2.substring(0,Math.min(100,tags2.length()));
			}					
			for(i=tags2.indexOf("&lt;/file&gt;&lt;file&gt;");i>-1;i=tags2.indexOf("&lt;/file&gt;&lt;file&gt;")){
				tags2=tags2.substring(i+25);
				base64SinRepetir+="&lt;/file&gt;&lt;file&gt;"+tags2.substring(0,Math.min(100,tags2.length())); 
			}		    		
			xmlSinBase64 = tags1+base64SinRepetir+tags3;
		}else{
			xmlSinBase64 = argMensaje;		
		}			  
		/**Convierte las entidades del mensaje en sus caracteres*/
		/**ejm: convierte &lt;arg1&gt; en <arg1> */
		 argMensajeSinBase64 = xmlSinBase64.replaceAll("&lt;", "<");
		 argMensajeSinBase64 = argMensajeSinBase64.replaceAll("&gt;", ">");
		 argMensajeSinBase64 = argMensajeSinBase64.replaceAll("&quot;", "\"");
		 /**Remueve los acentos y tildes, deja solo caracteres ASCII*/
		 argMensajeSinBase64 = Normalizer.normalize(argMensajeSinBase64, Normalizer.Form.NFD);
		 argMensajeSinBase64 = argMensajeSinBase64.replaceAll("[^\\p{ASCII}]", "");
		/**Fin - Remueve todo el contenido Base64 de cualquier archivo y deja solo los primeros 100 caracteres*/
		 
		 return argMensajeSinBase64;
    }
    
    /**
     * Obtiene el content info para control de formato es EDoc o Ecuapass
     * @param oidStr
     * @return
     */	
	public static ObjectIdentifier retContentInfo(String oidStr){
		ObjectIdentifier bid = null;
		if("PKCS7_OID".equals(oidStr)){
			bid = sun.security.pkcs.ContentInfo.PKCS7_OID;
		}	
		else if("DATA_OID".equals(oidStr)){	    	
			bid = sun.security.pkcs.ContentInfo.DATA_OID;
		}
		else if("SIGNED_DATA_OID".equals(oidStr)){	    	
			bid = sun.security.pkcs.ContentInfo.SIGNED_DATA_OID;
		}
		else if("ENVELOPED_DATA_OID".equals(oidStr)){	    	
			bid = sun.security.pkcs.ContentInfo.ENVELOPED_DATA_OID;
		}
		else if("SIGNED_AND_ENVELOPED_DATA_OID".equals(oidStr)){	    	
			bid = sun.security.pkcs.ContentInfo.SIGNED_AND_ENVELOPED_DATA_OID;
		}
		else if("DIGESTED_DATA_OID".equals(oidStr)){	    	
			bid = sun.security.pkcs.ContentInfo.DIGESTED_DATA_OID;
		}
		else if("ENCRYPTED_DATA_OID".equals(oidStr)){	    	
			bid = sun.security.pkcs.ContentInfo.ENCRYPTED_DATA_OID;
		}
		else if("OLD_SIGNED_DATA_OID".equals(oidStr)){	    	
			bid = sun.security.pkcs.ContentInfo.OLD_SIGNED_DATA_OID;
		}
		else if("OLD_DATA_OID".equals(oidStr)){	    	
			bid = sun.security.pkcs.ContentInfo.OLD_DATA_OID;
		}
		else if("NETSCAPE_CERT_SEQUENCE_OID".equals(oidStr)){	    	
			bid = sun.security.pkcs.ContentInfo.NETSCAPE_CERT_SEQUENCE_OID;
		}
		else if ("TIMESTAMP_TOKEN_INFO_OID".equals(oidStr)){
			bid = sun.security.pkcs.ContentInfo.TIMESTAMP_TOKEN_INFO_OID;
		}		
		return bid;
	}
	
	/**
	 * Obtiene el algoritmo para control de formato es EDoc o Ecuapass
	 * @param oidStr
	 * @return
	 */		
	public static ObjectIdentifier retAlgorithmId(String oidStr){
		ObjectIdentifier bid = null;
		if("SHA256_oid".equals(oidStr)){
			bid = sun.security.x509.AlgorithmId.SHA256_oid;
		}	
		else if("sha256WithECDSA_oid".equals(oidStr)){	    	
			bid = ObjectIdentifier.of(sun.security.util.KnownOIDs.SHA256withECDSA);
		}
		else if("sha256WithRSAEncryption_oid".equals(oidStr)){	    	
			bid = ObjectIdentifier.of(sun.security.util.KnownOIDs.SHA256withRSA);
		}	
  return bid;
	}
	
	/**
	 * Convierte un array de bytes en un string en base64 con un salto de linea cada 48 bytes codificados
	 * **/
	public static String toBase64(byte b[]) {
        StringBuffer sb = new StringBuffer();
        for (int ip = 0; ip < b.length; ip += 3) {
            if (ip % 48 == 0 && ip != 0) {
                sb.append("\n");
            }
            sb.append(encodeGroup(b, ip));
        }

        return sb.toString();
    }

    /**
     * Convierte un array de bytes en un grupo de hasta 3 bytes codificados como 4
     * caracteres en base64 y devuelve una cadena de longitud 4.
     **/
    public static char[] encodeGroup(byte[] b, int offset) {
        int outBuffer = 0;
        char out[] = new char[4];
        int bytesInGroup = b.length - offset - 1;
        if (bytesInGroup >= 2)
            bytesInGroup = 2;
        for (int ip = 0; ip <= bytesInGroup; ip++) {
            byte digit = b[offset + ip];
            int bits;
            if (digit >= 0)
                bits = digit;
            else
                bits = 256 + digit;
            outBuffer += bits << 8 * (2 - ip);
        }

        for (int ip = 0; ip < 4; ip++) {
            int sixBits = outBuffer >>> 6 * (3 - ip) & 0x3f;
            out[ip] = base64Digit(sixBits);
        }

        if (bytesInGroup < 1)
            out[2] = '=';
        if (bytesInGroup < 2)
            out[3] = '=';
        return out;
    }

    /**
     * Convierte un int en un digito en base64 usando encoding Ascii
     **/
    public static char base64Digit(int digit) {
        if (digit >= 0 && digit <= 25)
            return (char) (65 + digit);
        if (digit >= 26 && digit <= 51)
            return (char) (97 + (digit - 26));
        if (digit >= 52 && digit <= 61)
            return (char) (48 + (digit - 52));
        if (digit == 62)
            return '+';
        if (digit == 63)
            return '/';
        else
            return '?';
    } 
    
    /**
     * Construye el string con la cabecera PKCS7
     * @param data
     * @return
     */
    public static String getWithHeadPkcs7(String data){
    	String HEADER_CERTIFICATE = "-----BEGIN PKCS7-----\n";
    	String FOOTER_CERTIFICATE = "\n-----END PKCS7-----";
    	return HEADER_CERTIFICATE+data+FOOTER_CERTIFICATE;
    }
    
    /**
     * Permite abrir el navegador por defecto usando una url
     * **/	
    public static boolean showInBrowser(final String url) {
    	AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {                    

			try {
				/*
				 * Abre la página en el navegador por defecto del SO
				 */
				if(Desktop.isDesktopSupported())
					Desktop.getDesktop().browse(new URI(url));
				else{
					System.out.println("El JVM no soporta el api Desktop");
				}			
			} catch (IOException ex) {
				System.out.println("No se puede acceder a: " + url);
				ex.printStackTrace();
			} catch (URISyntaxException ex) {
				System.out.println("URL mal formada");
				ex.printStackTrace();
			}
			return null;
		 }
      });
		return true;
	}
    
    /**
     * Devuelve el total de archivos ZIP 
     * @param pathZip
     * @return
     * @throws Exception
     */
    public static int totalFileZip(String pathZip) throws Exception {    	
    	
    	/****extraer archivos del Zip****/   	    	    
		ZipInputStream zis = new ZipInputStream(new FileInputStream(pathZip));	
		try {
			//get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();
			int contador=0;
			while(ze!=null){				
				if (!ze.isDirectory()) contador++;
				ze = zis.getNextEntry();
			}
			zis.closeEntry();
			return contador;
		} finally {
			zis.close();
		}
	}
    
    /**
     * Devuelve lista de byte por cada archivo ZIP
     * @param pathZip
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
	public static List getZipToByte(String pathZip) throws Exception {       	
			//list files 
		 	@SuppressWarnings("rawtypes")
			List list = new ArrayList();	    
		    ZipInputStream zis = new ZipInputStream(new FileInputStream(pathZip));
		    try {
		    	//get the zipped file list entry
		    	ZipEntry ze = zis.getNextEntry();
		    	
		    	while(ze!=null){
		    		byte[] b = toZipInputStreamToByte(zis);
		    		if (!ze.isDirectory()) list.add(b);
		    		ze = zis.getNextEntry();
		    	}
		    	zis.closeEntry();
		    } finally {
		    	zis.close();
		    }
		    return list;
    }
    
    /**
     * CDevuelve un array de bytes de un ZipInputStream
     * @param inputStream
     * @return
     * @throws Exception
     */
    private static byte[] toZipInputStreamToByte(ZipInputStream inputStream) throws Exception {
    	ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int count;
        while ((count = inputStream.read(data)) > 0) {
            output.write(data, 0, count);
        }
        return output.toByteArray();
    }    
    
	/**
	 * Descomprime un archivo ZIP en un directorio; si directorio es null, 
	 * se usa el nombre del archivo zip sin extension.
	 * @param nombre de archivo zip y el directorio de destino para descomprimir
	 * @return devuelve la lista de archivos descomprimidos
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static List extraeFileOfZip(String pathZip, String directorio) throws Exception {
		
		@SuppressWarnings("rawtypes")
		List list = new ArrayList();	    

	     byte[] buffer = new byte[1024];
         
    	//Create input and output stream. 
	    //Convert input filename in ZipInputStream will then give us a name to use as a directory
         
        if (directorio == null){
        	directorio = pathZip.substring(0,pathZip.lastIndexOf("."));
        }
        
         //create output directory if it is not exists
         File folder = new File(directorio);
         if(!folder.exists()){
            folder.mkdir();
         }
         
         //get the zip file content         
         ZipInputStream zis = new ZipInputStream(new FileInputStream(pathZip));
         try {
             //get the zipped file list entry
             ZipEntry ze = zis.getNextEntry();
         
             while(ze!=null){
        	 
                String fileName = ze.getName();
                File newFile = new File(directorio + File.separator + fileName);
                if (!isInsideDirectory(folder, newFile)) {
                	throw new IOException("La entrada del zip esta fuera del directorio de destino: " + fileName);
                }
                if (ze.isDirectory()) {
                	newFile.mkdirs();
                	ze = zis.getNextEntry();
                	continue;
                }
            
                System.out.println("file unzip : "+ newFile.getAbsoluteFile());
                System.out.println("file getAbsolutePath : "+ newFile.getAbsolutePath());
                list.add(newFile.getAbsolutePath());
            
                //create all non exists folders
                //else you will hit FileNotFoundException for compressed folder
                new File(newFile.getParent()).mkdirs();

                FileOutputStream fos = new FileOutputStream(newFile);

                int len;
                try {
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    fos.close();
                }
            
            
                ze = zis.getNextEntry();
             }

             zis.closeEntry();
         } finally {
             zis.close();
         }
         
         return list;    

	}    

	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String basePath = directory.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
    /**
     * Obtiene los datos de cabecera del SOAP (userId, rcsdEdocAfrCd, rcsdEdocTypeCd, smtNo, etc.)
     * @param soap
     * @return
     * @throws Exception
     */
    public static SoapHeaderVO setSoapHeaderVO(ByteArrayInputStream soap) throws Exception {	
    	SoapHeaderVO soapHeaderVO = new SoapHeaderVO();
    	javax.xml.parsers.DocumentBuilder builder = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document document = builder.parse(soap);
    	String userId=null;
		String RcsdEdocAfrCd = null;
		String RcsdEdocTypeCd = null;
		String SmtNo = null;
	    String SignedInfo =null;
	    String MetodoServicio =null;
	    String TargetWsd = null;
    	try {	 
    		userId = document.getElementsByTagName("ns0:UserId").item(0).getTextContent();	    				
    	} catch (NullPointerException ex) {
    	}	
    	
    	try {	 
    		userId = document.getElementsByTagName("ns0:userId").item(0).getTextContent();	    				
    	} catch (NullPointerException ex) {
    	}

	    try {	 
	    	RcsdEdocAfrCd = document.getElementsByTagName("ns0:RcsdEdocAfrCd").item(0).getTextContent();	    				
	    } catch (NullPointerException ex) {
	    }			
	    	
	    try {	 
	    	RcsdEdocAfrCd = document.getElementsByTagName("ns0:rcsdEdocAfrCd").item(0).getTextContent();	    				
	    } catch (NullPointerException ex) {
	    }		      
    	
	    try {	 
	    	RcsdEdocTypeCd = document.getElementsByTagName("ns0:RcsdEdocTypeCd").item(0).getTextContent();	    				
	    } catch (NullPointerException ex) {
	    }	
		    
	    try {	 
	    	RcsdEdocTypeCd = document.getElementsByTagName("ns0:rcsdEdocTypeCd").item(0).getTextContent();	    				
	    } catch (NullPointerException ex) {
	    }		   
	    
	    
	    try {	 
	    	SmtNo = document.getElementsByTagName("ns0:SmtNo").item(0).getTextContent();	    				
	    } catch (NullPointerException ex) {
	    }
	    
	    try {	 
	    	SmtNo = document.getElementsByTagName("ns0:smtNo").item(0).getTextContent();	    				
	    } catch (NullPointerException ex) {
	    }	    
	    
	    
	    try {	 
	    	SignedInfo = document.getElementsByTagName("ds:SignedInfo").item(0).getNodeName();	    				
	    } catch (NullPointerException ex) {
	    }
	    
	    /**
	     * Control importaciones
	     */
	    try {
	    	String servicioImportDespachoIMLarge = document.getElementsByTagName("tns:sendImportDespachoIMLarge").item(0).getNodeName();
	    	if(servicioImportDespachoIMLarge == null || "".equals(servicioImportDespachoIMLarge));
	    	else MetodoServicio = servicioImportDespachoIMLarge;
	    } catch (NullPointerException ex) {}	    
	    /**
	     * Fin - Control importaciones
	     */
	    
	    try {	 
	    	TargetWsd = document.getElementsByTagName("ns0:targetEdocWs").item(0).getTextContent();	    				
	    } catch (NullPointerException ex) {
	    }	   
	    
	    soapHeaderVO.setUser_id(userId);
	    soapHeaderVO.setRcsd_edoc_afr_cd(RcsdEdocAfrCd);
	    soapHeaderVO.setRcsd_edoc_type_cd(RcsdEdocTypeCd);
	    soapHeaderVO.setSmt_no(SmtNo);
	    soapHeaderVO.setSignedInfo(SignedInfo);
	    soapHeaderVO.setMetodoServicio(MetodoServicio);
	    soapHeaderVO.setTargetWs(TargetWsd);	    
	    
		document=null;
		builder=null;
	
		return soapHeaderVO;
    }
    
    /**
     * Obtiene el mensaje de respuesta del localhost
     * @param ret
     * @return String param codigoOK;mensajeAlUsuario;
     */
    public static String[] getMsgRespuestaEcuapass(String ret, String pasoActual, String tituloDocEnviado)	{
    	
    	String sendRevcReqResponse = null;
		String NameCode = null;
		String faultstring = null;
		String ErrorDescription = null;
		String ValidationCode = null;
		String ProcessResult = null;
		String detail = null;
		String CodigoMsg = null;
		String LiquidacionNo = null;
		String FunctionCode = null;
    	
    	String[] res = {"",""};
    	
    	String msgUsuario = Mensajes.getById("bandeja.doc.col.8.1");
    	
    	System.out.println(" VUE:"+pasoActual);
    	System.out.println(" VUE:"+tituloDocEnviado);
    	
    	/**
    	 * La respuesta exitosa de VUE tiene el siguiente formato:
    	 * <?xml version='1.0' encoding='UTF-8'?>
    	 * <soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
    	 * <soap:Body>
    	 * <ns2:sendRevcReqResponse xmlns:ns2="http://webservice.pl.ed.inh.vue.gob.ec/"/>
    	 * </soap:Body>
    	 * </soap:Envelope>
    	 * */
    	/**
    	 * Prevalida que la respuesta sea exitosa VUE
    	 * */
    	if(pasoActual.equals("640") && tituloDocEnviado.equals("149-010-RES")){
    		try {	
    			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    			// no se aceptan DOCTYPE para evitar entidades externas en la respuesta
    			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    			DocumentBuilder builder = factory.newDocumentBuilder();
	      		InputSource is = new InputSource();
	      		is.setCharacterStream(new StringReader(ret));
	      		is.setEncoding("UTF-8");
	      		Document document = builder.parse(is);    	
	      		    	

				    try{        	
				    	sendRevcReqResponse = document.getElementsByTagName("sendRevcReqResponse").item(0).getTextContent(); 
				    }catch(NullPointerException ex){
				    }
	      		     		
	      		System.out.println("sendRevcReqResponse:::"+sendRevcReqResponse);
	      		
	      		if(sendRevcReqResponse != null) { 
	      			
	      				NameCode = "001";
		        		msgUsuario = " El proceso ha sido realizado correctamente. Continue el flujo en VUE.";
		        		
		        		res[0] = NameCode;
		        		res[1] = msgUsuario;
		        	
		        	return res;
	      			
	      		}   		
	    	}
	    	catch(Exception ex){    	
	    		ex.printStackTrace();		
	    	} 
    	}
    	
    	
      	try {					
      		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      		// no se aceptan DOCTYPE para evitar entidades externas en la respuesta
      		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      		DocumentBuilder builder = factory.newDocumentBuilder();
      		InputSource is = new InputSource();
      		is.setCharacterStream(new StringReader(ret));
      		is.setEncoding("UTF-8");
      		Document document = builder.parse(is);    	
      		       
		    try{	        	
		    	NameCode = document.getElementsByTagName("NameCode").item(0).getTextContent();	        	
		    }catch(NullPointerException ex){	        	
		    }
		       	
		    try{
		    	faultstring = document.getElementsByTagName("faultstring").item(0).getTextContent();	        	
		    }catch(NullPointerException ex){
		    }
		        	
		    try{        	
		    	ErrorDescription = document.getElementsByTagName("ErrorDescription").item(0).getTextContent(); 
		    }catch(NullPointerException ex){
		    }
	        
		    try{        	
		    	ValidationCode = document.getElementsByTagName("ValidationCode").item(0).getTextContent(); 
		    }catch(NullPointerException ex){
		    }
		       
		    try{        	
		    	ProcessResult = document.getElementsByTagName("ProcessResult").item(0).getTextContent(); 
		    }catch(NullPointerException ex){
		    }
		    
		        
		    try{        	
		    	detail = document.getElementsByTagName("detail").item(0).getTextContent(); 
		    }catch(NullPointerException ex){
		    }
		    
		    try{
		    	CodigoMsg = document.getElementsByTagName("CodigoMsg").item(0).getTextContent(); 
		    }catch(NullPointerException ex){
		    }
		    
		    try{
		    	LiquidacionNo = document.getElementsByTagName("LiquidacionNo").item(0).getTextContent(); 
		    }catch(NullPointerException ex){
		    }
		    
		    try{
		    	FunctionCode = document.getElementsByTagName("FunctionCode").item(0).getTextContent(); 
		    }catch(NullPointerException ex){
		    }
		    
	       	System.out.println("NameCode:::"+NameCode);	        	
	       	res = validaRespuestaSW(ret, pasoActual, tituloDocEnviado, NameCode, faultstring, ErrorDescription, ValidationCode, ProcessResult, detail, CodigoMsg, LiquidacionNo, FunctionCode, msgUsuario);
       		    	      	
     	} catch (Exception ex) {
     		ex.printStackTrace();		
     		/**Para el servicio que parsea el xml*/
     		res[0] = NameCode;
     		res[1] = ret; 
     		res = validaRespuestaSW(ret, pasoActual, tituloDocEnviado, NameCode, faultstring, ErrorDescription, ValidationCode, ProcessResult, detail, CodigoMsg, LiquidacionNo, FunctionCode, msgUsuario);
    	}       	
       	return res;
    }
    
    /**
     * Valida la respuesta Code and msg del webservice message
     * @param NameCode
     * @param faultstring
     * @param ErrorDescription
     * @param ValidationCode
     * @param ProcessResult
     * @param detail
     * @param CodigoMsg
     * @param LiquidacionNo
     * @param FunctionCode
     * @param msgUsuario
     * @return
     */
    public static String[] validaRespuestaSW(String ret, String pasoActual,String tituloDocEnviado, String NameCode,String faultstring,String ErrorDescription,String ValidationCode,String ProcessResult,String detail,String CodigoMsg,String LiquidacionNo,String FunctionCode,String msgUsuario){    	
    	String[] res = {"",""};
    	
		if (NameCode==null && getTagXML(ret,"NameCode")!=null) NameCode = getTagXML(ret,"NameCode");
		if (faultstring==null && getTagXML(ret,"faultstring")!=null) faultstring = getTagXML(ret, "faultstring");
		if (ErrorDescription==null && getTagXML(ret, "ErrorDescription")!=null) ErrorDescription = getTagXML(ret, "ErrorDescription");
		if (ValidationCode==null && getTagXML(ret,"ValidationCode")!=null) ValidationCode = getTagXML(ret, "ValidationCode");
		if (ProcessResult==null && getTagXML(ret,"ProcessResult")!=null) ProcessResult = getTagXML(ret, "ProcessResult"); 
		if (detail==null && getTagXML(ret,"detail")!=null) detail = getTagXML(ret, "detail");
		if (CodigoMsg==null && getTagXML(ret,"CodigoMsg")!=null) CodigoMsg = getTagXML(ret, "CodigoMsg");
		if (LiquidacionNo==null && getTagXML(ret,"LiquidacionNo")!=null) LiquidacionNo = getTagXML(ret, "LiquidacionNo");
		if (FunctionCode==null && getTagXML(ret,"FunctionCode")!=null) FunctionCode = getTagXML(ret, "FunctionCode");
		
    	if("001".equals(NameCode)){
    		if("009".equals(pasoActual)){
    			if(ErrorDescription == null || "".equals(ErrorDescription));
    			else  
    				msgUsuario = ErrorDescription;
    		}	    		
    	}
    	else if("00".equals(CodigoMsg)){
    		NameCode = "001";
    		msgUsuario = "La liquidación es: "+LiquidacionNo;
    	}
    	else if("6".equals(FunctionCode)){
    		NameCode = "001";
    		msgUsuario = " El proceso ha sido realizado correctamente. Continue el flujo en VUE.";
    	}
    	else if(NameCode != null && "076".equals(NameCode.substring(0, 3))){
    		String[] listaVar = NameCode.split(",");
    		String NameCodeOK = "001";
    		String identificacionImpExp = listaVar[1];
    		NameCode = NameCodeOK;
    		msgUsuario = "La Homologación de Datos del Importador y Exportador Con el \"RUC\" en el Sistema Informático del SENAE de la empresa \""+identificacionImpExp+"\" se ha realizado con éxito.";
    	}
    	else {
    		msgUsuario="Error ";    				
    		if(faultstring == null || "".equals(faultstring));
    		else msgUsuario=faultstring.replace("java.lang.Exception:", "");
    		if(ErrorDescription == null || "".equals(ErrorDescription));
    		else msgUsuario=msgUsuario+ErrorDescription;
    		if(ValidationCode == null || "".equals(ValidationCode));
    		else msgUsuario=msgUsuario+ValidationCode;  
    		if(detail == null || "".equals(detail));
    		else msgUsuario=msgUsuario+detail;  
    		if(ProcessResult == null || "".equals(ProcessResult));
    		else msgUsuario=msgUsuario+ProcessResult; 
    		if(FunctionCode == null || "".equals(FunctionCode));
    		else msgUsuario=msgUsuario+FunctionCode; 
    		
    	}
    	
    	res[0] = NameCode;
		res[1] = msgUsuario;

    	
    	return res;
    }
    
    /**
     * Obtiene el tag solicitado
     * @param ret
     * @param tagMsg
     * @return
     */
    public static String getTagXML(String ret, String tagMsg)	{
    	try{
    		System.out.println("tag a buscar: "+tagMsg);
    		return ret.substring(ret.indexOf(tagMsg+">")+tagMsg.length()+1, ret.indexOf("</"+tagMsg)).replace("java.lang.Exception:", "");
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    		return null;
    	}
    	
    }
    
	/**
	 * Obtener los datos del tipo "CDATA" (de un elemento en particular) de todos los hijos que sean "CharacterData"
	 */
	public static String getCharacterDataFromElement(Element e) {
	    Node child = e.getFirstChild();
	    if (child instanceof CharacterData) {
	       CharacterData cd = (CharacterData) child;
	       return cd.getData();
	    }
	    return "";
	}
	
	/**
	 * Obtener la descripción de la política dependiendo del oid
	 */
	public static String getPoliticaMapping(String oid) {
		Map<String, String> politicaMap = new HashMap<String, String>();
		/*SD = Security Data + Extensiones*/
		/*Personas Naturales SD*/
		politicaMap.put("1.3.6.1.4.1.37746.2.7", "Persona Natural SD");			
		/*Personas Juridicas SD*/
		politicaMap.put("1.3.6.1.4.1.37746.2.8", "Persona Jurídica SD");		
		/*Representante Legal empresas Sociedad SD*/
		politicaMap.put("1.3.6.1.4.1.37746.2.9", "Representante Legal SOCIEDAD SD");			
		/*Miembro de una empresa Sociedad SD*/
		politicaMap.put("1.3.6.1.4.1.37746.2.10", "Miembro de Empresa SOCIEDAD SD");			
		/*Funcionario Publico SD*/
		politicaMap.put("1.3.6.1.4.1.37746.2.11", "Funcionario Público SD");	

		
		/*BCE - Banco Central del Ecuador*/
		/*Personas Naturales BCE*/
		politicaMap.put("1.3.6.1.4.1.37947.2.1.1", "Persona Natural BCE");			
		/*Personas Juridicas BCE*/
		politicaMap.put("1.3.6.1.4.1.37947.2.2.1", "Persona Jurídica SOCIEDAD BCE");		
		/*Personas Naturales para Servidores publicos*/
		politicaMap.put("1.3.6.1.4.1.37947.2.3.1", "Funcionario Publico BCE");
		
		/*CJ - CONSEJO DE LA JUDICATURA*/
		/*	1	Persona Natural
			1	Token Criptográfico Físico en formato Tarjeta
			1	Contenedor Criptográfico Seguro SCD/HSM
		    2	Contenedor Criptográfico Seguro en archivo PKCS#12			
			2	Persona Jurídica Privada
			1	Token Criptográfico Físico en formato Tarjeta
			1	Contenedor Criptográfico Seguro SCD/HSM
			2	Contenedor Criptográfico Seguro en archivo PKCS#12
			3	Persona Jurídica Pública
			1	Token Criptográfico Físico en formato Tarjeta
			1	Contenedor Criptográfico Seguro SCD/HSM
			2	Contenedor Criptográfico Seguro en archivo PKCS#12
			4	Miembro de empresa
			1	Token Criptográfico Físico en formato Tarjeta
			1	Contenedor Criptográfico Seguro SCD/HSM
			2	Contenedor Criptográfico Seguro en archivo PKCS#12			
			2	Certificados de propósito Especial
			1	Certificado de Empresa
			1	Contenedor Criptográfico Seguro SCD/HSM
		    2	Contenedor Criptográfico Seguro en archivo PKCS#12
			2	Certificado de Departamento
			1	Contenedor Criptográfico Seguro SCD/HSM
		    2	Contenedor Criptográfico Seguro en archivo PKCS#12			*/
		
		/*Persona Natural TARGETA*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.1.1.1.1","Persona Natural TOKEN/TARJETA CJ ");
		
		/*Persona Natural SFC/HSM*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.1.1.1.2","Persona Natural SFC/HSM CJ ");
				
		/*Persona Natural SOFTWARE*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.1.1.2.1","Persona Natural SOFTWARE/ ARCHIVO PKCS12 CJ ");		
		
		/*Persona Juridica Privada*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.1.2","Persona Jurídica Privada  CJ ");		
		
		/*Persona Juridica Privada TARGETA*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.1.2.1.1","Persona Jurídica Privada TOKEN/TARJETA CJ ");
		
		/*Persona Juridica Privada SFC/HSM*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.1.2.1.2","Persona Jurídica Privada SFC/HSM CJ ");
				
		/*Persona Juridica Privada SOFTWARE*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.1.2.2.1","Persona Jurídica Privada SOFTWARE/ ARCHIVO PKCS12 CJ ");		
		
		/*Persona Juridica Pública*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.1.3","Persona Jurídica Pública  CJ ");
		
		/*Persona Juridica Pública TARGETA*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.1.3.1.1","Persona Jurídica Pública TOKEN/TARJETA CJ ");
		
		/*Persona Juridica Pública SFC/HSM*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.1.3.1.2","Persona Jurídica Pública SFC/HSM CJ ");
				
		/*Persona Juridica Pública SOFTWARE*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.1.3.2.1","Persona Jurídica Pública SOFTWARE/ ARCHIVO PKCS12 CJ ");
		
		/*Miembro de empresa*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.1.4","Miembro de Empresa  CJ ");

		/*Miembro de empresa TARGETA*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.1.4.1.1","Miembro de Empresa TOKEN/TARJETA CJ ");
		
		/*Miembro de empresa SFC/HSM*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.1.4.1.2","Miembro de Empresa SFC/HSM CJ ");
				
		/*Miembro de empresa SOFTWARE*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.1.4.2.1","Miembro de Empresa SOFTWARE/ ARCHIVO PKCS12 CJ ");	

		
		/*Certificados de propósito Especial: Certificado de Empresa y de Departamento*/
		
		/*Certificado Empresa*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.2.1","Certificado Empresa  CJ ");
		
		/*Certificado Empresa SFC/HSM*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.2.1.1.2","Certificado Empresa SFC/HSM CJ ");
				
		/*Certificado Empresa SOFTWARE*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.2.1.2.1","Certificado Empresa SOFTWARE/ ARCHIVO PKCS12 CJ ");
		
		
		/*Certificado Departamento de Empresa*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.2.2","Departamento de Empresa  CJ ");
		
		/*Certificado Departamento de Empresa SFC/HSM*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.2.2.1.2","Departamento de Empresa SFC/HSM CJ ");
				
		/*Certificado Departamento de Empresa SOFTWARE*/
		politicaMap.put("1.3.6.1.4.1.43745.1.2.2.2.2.1","Departamento de Empresa SOFTWARE/ ARCHIVO PKCS12 CJ ");
		
		
			
		/*Entidad de Certificación ANF Autoridad Certificadora (AC ANF)*/
		
		
		/*ANF - Clase2 Persona FISICA Autenticacion*/		
		politicaMap.put("1.3.6.1.4.1.37442.3.4.1.1.22","Clase 2 de Persona Física/Autenticación/Token Soft. Criptográfico/ ANF ");
		
		/*ANF - Clase2 Persona FISICA Cifrado*/		
		politicaMap.put("1.3.6.1.4.1.37442.3.4.1.3.22","Clase 2 de Persona Física/Cifrado/Token Soft. Criptográfico/ ANF ");
		
		/*ANF - Clase2 Persona FISICA Firma*/		
		politicaMap.put("1.3.6.1.4.1.37442.3.4.1.2.22","Clase 2 de Persona Física/Firma/Token Soft. Criptográfico/ ANF ");
		
		/*ANF - Clase2 Persona FISICA Firma*/		
		politicaMap.put("1.3.6.1.4.1.37442.3.4.1.4.22","Clase 2 de Persona Física/Firma/Token HSM/ ANF ");
		
		/*ANF - Clase2 Persona FISICA Firma*/		
		politicaMap.put("1.3.6.1.4.1.37442.3.4.1.5.22","Clase 2 de Persona Física/Firma/Token HSM. Servicio Centralizado/ ANF ");
		
		/*ANF - Representante Legal de Persona Juridica Autenticacion*/
		politicaMap.put("1.3.6.1.4.1.37442.2.5.1.1","Representante Legal de Persona Jurídica/Autenticación/Token Soft. Criptográfico/ ANF ");
		
		/*ANF - Representante Legal de Persona Juridica Cifrado*/
		politicaMap.put("1.3.6.1.4.1.37442.2.5.1.2","Representante Legal de Persona Jurídica/Cifrado/Token Soft. Criptográfico/ ANF ");
		
		/*ANF - Representante Legal de Persona Juridica Firma*/
		politicaMap.put("1.3.6.1.4.1.37442.2.5.1.3","Representante Legal de Persona Jurídica/Firma/Token Soft. Criptográfico/ ANF ");
		
		/*ANF - Representante Legal de Persona Juridica Firma*/
		politicaMap.put("1.3.6.1.4.1.37442.2.5.1.10","Representante Legal de Persona Jurídica/Firma/Token HSM/ ANF ");
		
		/*ANF - Representante Legal de Persona Juridica Firma*/
		politicaMap.put("1.3.6.1.4.1.37442.2.5.1.14","Representante Legal de Persona Jurídica/Firma/Token HSM. Servicio Centralizado/ ANF ");
		
		/*ANF - Representante Legal de Entidad sin Personalidad Juridica Autenticacion*/
		politicaMap.put("1.3.6.1.4.1.37442.2.5.1.4","Representante Legal de Entidad sin Personalidad Jurídica/Autenticación/Token Soft. Criptográfico/ ANF ");
		
		/*ANF - Representante Legal de Entidad sin Personalidad Juridica Cifrado*/
		politicaMap.put("1.3.6.1.4.1.37442.2.5.1.5","Representante Legal de Entidad sin Personalidad Jurídica/Cifrado/Token Soft. Criptográfico/ ANF ");
		
		/*ANF - Representante Legal de Entidad sin Personalidad Juridica Firma*/
		politicaMap.put("1.3.6.1.4.1.37442.2.5.1.6","Representante Legal de Entidad sin Personalidad Jurídica/Firma/Token Soft. Criptográfico/ ANF ");
		
		/*ANF - Representante Legal de Entidad sin Personalidad Juridica Firma*/
		politicaMap.put("1.3.6.1.4.1.37442.2.5.1.11","Representante Legal de Entidad sin Personalidad Jurídica/Firma/Token HSM/ ANF ");
		
		/*ANF - Representante Legal de Entidad sin Personalidad Juridica Firma*/
		politicaMap.put("1.3.6.1.4.1.37442.2.5.1.15","Representante Legal de Entidad sin Personalidad Jurídica/Firma/Token HSM. Servicio Centralizado/ ANF ");
		
		
		/*ANF - Representante Legal para administradores unicos y solidarios Autenticacion*/
		politicaMap.put("1.3.6.1.4.1.37442.2.5.1.7","Representante Legal para administradores únicos y solidarios/Autenticación/Token Soft. Criptográfico/ ANF ");
		
		/*ANF - Representante Legal para administradores unicos y solidarios Cifrado*/
		politicaMap.put("1.3.6.1.4.1.37442.2.5.1.8","Representante Legal para administradores únicos y solidarios/Cifrado/Token Soft. Criptográfico/ ANF ");
		
		/*ANF - Representante Legal para administradores unicos y solidarios Firma*/
		politicaMap.put("1.3.6.1.4.1.37442.2.5.1.9","Representante Legal para administradores únicos y solidarios/Firma/Token Soft. Criptográfico/ ANF ");
				
		/*ANF - Representante Legal para administradores unicos y solidarios Firma*/
		politicaMap.put("1.3.6.1.4.1.37442.2.5.1.12","Representante Legal para administradores únicos y solidarios/Firma/Token HSM/ ANF ");
		
		/*ANF - Representante Legal para administradores unicos y solidarios Firma*/
		politicaMap.put("1.3.6.1.4.1.37442.2.5.1.13","Representante Legal para administradores únicos y solidarios/Firma/Token HSM. Servicio Centralizado/ ANF ");
		
		/*ANF - Empleado Publico Autenticación*/
		politicaMap.put("1.3.6.1.4.1.37442.4.1.1.22","Empleado Público/Autenticación Nivel Alto/Token HSM/ ANF ");
		
		/*ANF - Empleado Publico Cifrado*/
		politicaMap.put("1.3.6.1.4.1.37442.4.1.4.22","Empleado Público/Cifrado Nivel Alto/Token HSM/ ANF ");
		
		/*ANF - Empleado Publico Firma*/
		politicaMap.put("1.3.6.1.4.1.37442.4.1.3.22","Empleado Público/Firma Nivel Alto/Token HSM/ ANF ");
		
		/*ANF - Empleado Publico Firma*/
		politicaMap.put("1.3.6.1.4.1.37442.4.1.2.22","Empleado Público/Nivel Medio/Token Soft. Criptográfico/ ANF ");
		
		
		/*ANF - Sello Electronico (QSealC)*/
		politicaMap.put("1.3.6.1.4.1.37442.25.1.1.1","Sello Electrónico (QSealC)/Token de software criptográfico/ ANF ");
		
		/*ANF - Sello Electronico (QSealC)*/
		politicaMap.put("1.3.6.1.4.1.37442.25.1.1.4","Sello Electrónico (QSealC)/QSCD/ ANF ");
		
		/*ANF - Sello Electronico (QSealC)*/
		politicaMap.put("1.3.6.1.4.1.37442.25.1.1.9","Sello Electrónico (QSealC)/Servicio Centralizado/ ANF ");
		
		/*ANF - Sello Electronico (QSealC)*/
		politicaMap.put("1.3.6.1.4.1.37442.25.1.1.10","Sello Electrónico (QSealC)/Software con gestión distribuida de claves/ ANF ");
						
		
		
		/*ANF - Sello Electronico AA.PP. (QSealC AA.PP.)*/
		politicaMap.put("1.3.6.1.4.1.37442.25.1.1.3","Sello Electrónico AA.PP. (QSealC AA.PP.)/Token de software criptográfico/ ANF ");
		
		/*ANF - Sello Electronico AA.PP. (QSealC AA.PP.)*/
		politicaMap.put("1.3.6.1.4.1.37442.25.1.1.2","Sello Electrónico AA.PP. (QSealC AA.PP.)/QSCD/ ANF ");
		
		/*ANF - Sello Electronico AA.PP. (QSealC AA.PP.)*/
		politicaMap.put("1.3.6.1.4.1.37442.25.1.1.11","Sello Electrónico AA.PP. (QSealC AA.PP.)/Servicio Centralizado/ ANF ");
		
		/*ANF - Sello Electronico AA.PP. (QSealC AA.PP.)*/
		politicaMap.put("1.3.6.1.4.1.37442.25.1.1.12","Sello Electrónico AA.PP. (QSealC AA.PP.)/Software con gestión distribuida de claves/ ANF ");
		
		
		/*ANF - Sello Electronico PSD2 (QSealC PSD2)*/
		politicaMap.put("1.3.6.1.4.1.37442.25.1.1.5","Sello Electrónico PSD2 (QSealC PSD2)/Token de software criptográfico/ ANF ");
		
		/*ANF - Sello Electronico PSD2 (QSealC PSD2)*/
		politicaMap.put("1.3.6.1.4.1.37442.25.1.1.6","Sello Electrónico PSD2 (QSealC PSD2)/QSCD/ ANF ");
		
		/*ANF - Sello Electronico PSD2 (QSealC PSD2)*/
		politicaMap.put("1.3.6.1.4.1.37442.25.1.1.7","Sello Electrónico PSD2 (QSealC PSD2)/Servicio Centralizado/ ANF ");
		
		/*ANF - Sello Electronico PSD2 (QSealC PSD2)*/
		politicaMap.put("1.3.6.1.4.1.37442.25.1.1.8","Sello Electrónico PSD2 (QSealC PSD2)/Software con gestión distribuida de claves/ ANF ");
				
		
		/*ANF -WEB SERVICE*/
		
		/*ANF -Servidor Seguro SSL DV*/
		politicaMap.put("1.3.6.1.4.1.37442.55.1.1.1.22","Servidor Seguro SSL/DV/Soft. Criptográfico/ ANF ");
		
		/*ANF -Servidor Seguro SSL OV*/
		politicaMap.put("1.3.6.1.4.1.37442.55.1.1.7.22","Servidor Seguro SSL/OV/Soft. Criptográfico/ ANF ");
		
		/*ANF -Servidor Seguro SSL IV*/
		politicaMap.put("1.3.6.1.4.1.37442.55.1.1.10.22","Servidor Seguro SSL/IV/Soft. Criptográfico/ ANF ");
		
		/*ANF -Servidor Seguro SSL Cualificado (QWAC)/PSD2*/
		politicaMap.put("1.3.6.1.4.1.37442.55.1.1.8.22","Servidor Seguro SSL EV Cualificado (QWAC)/PSD2/Soft. Criptográfico/ ANF ");
		
		/*ANF -Servidor Seguro SSL Cualificado (QWAC)/Persona Jurídica*/
		politicaMap.put("1.3.6.1.4.1.37442.55.1.1.2.22","Servidor Seguro SSL EV Cualificado (QWAC)/EV Persona Jurídica/Soft. Criptográfico/ ANF ");
		
		/*ANF -Servidor Seguro SSL Cualificado (QWAC)/Persona Física*/
		politicaMap.put("1.3.6.1.4.1.37442.55.1.1.9.22","Servidor Seguro SSL Cualificado (QWAC)/Persona Física/Soft. Criptográfico/ ANF ");
		
		/*ANF - Sede Electronica*/
		politicaMap.put("1.3.6.1.4.1.37442.55.1.1.3.22","Sede Electrónica/Nivel Medio/Soft. Criptográfico/ ANF ");
		
		/*ANF - Sede Electronica*/
		politicaMap.put("1.3.6.1.4.1.37442.55.1.1.4.22","Sede Electrónica/Nivel Alto/Token HSM/ ANF ");
		
		/*ANF - Sede Electronica EV*/
		politicaMap.put("1.3.6.1.4.1.37442.55.1.1.5.22","Sede Electrónica EV/Nivel Medio/Soft. Criptográfico/ ANF ");
		
		/*ANF - Sede Electronica EV*/
		politicaMap.put("1.3.6.1.4.1.37442.55.1.1.6.22","Sede Electrónica EV/Nivel Alto/Token HSM/ ANF ");

		
		
		/*Entidad de Certificación ECLIPSOFT PKI Jerarquía de Certificación (AC ECLIPSOFT PKI)*/
		
		/*1.3.6.1.4.1.57153.1.1.1	EclipSoft PKI - Persona natural*/
		politicaMap.put("1.3.6.1.4.1.57153.1.1.1","Persona natural EclipSoft");
		/*1.3.6.1.4.1.57153.1.1.1.1 EclipSoft PKI - Persona natural en archivo*/
		politicaMap.put("1.3.6.1.4.1.57153.1.1.1.1","Persona natural en archivo EclipSoft");
		/*1.3.6.1.4.1.57153.1.1.1.2	EclipSoft PKI - Persona natural en token virtual*/
		politicaMap.put("1.3.6.1.4.1.57153.1.1.1.2","Persona natural en token virtual EclipSoft");
		/*1.3.6.1.4.1.57153.1.1.2 EclipSoft PKI - Miembro de empresa publico o privado*/
		politicaMap.put("1.3.6.1.4.1.57153.1.1.2","Miembro de empresa público o privado EclipSoft");
		/*1.3.6.1.4.1.57153.1.1.2.1 EclipSoft PKI - Miembro de empresa publico o privado en archivo*/
		politicaMap.put("1.3.6.1.4.1.57153.1.1.2.1","Miembro de empresa público o privado en archivo EclipSoft");
		/*1.3.6.1.4.1.57153.1.1.2.2 EclipSoft PKI - Miembro de empresa publico o privado en token virtual*/
		politicaMap.put("1.3.6.1.4.1.57153.1.1.2.2","Miembro de empresa público o privado en token virtual EclipSoft");
		/*1.3.6.1.4.1.57153.1.1.3 EclipSoft PKI - Representante Legal publico o privado*/
		politicaMap.put("1.3.6.1.4.1.57153.1.1.3","Representante Legal público o privado EclipSoft");
		/*1.3.6.1.4.1.57153.1.1.3.1 EclipSoft PKI - Representante Legal publico o privado en archivo*/
		politicaMap.put("1.3.6.1.4.1.57153.1.1.3.1","Representante Legal público o privado en archivo EclipSoft");
		/*1.3.6.1.4.1.57153.1.1.3.2 EclipSoft PKI - Representante Legal publico o privado en token remoto*/
		politicaMap.put("1.3.6.1.4.1.57153.1.1.3.2","Representante Legal público o privado en token remoto EclipSoft");
		/*1.3.6.1.4.1.57153.1.1.4	EclipSoft SL - Personas Jurídicas*/
		politicaMap.put("1.3.6.1.4.1.57153.1.1.4","Persona Juridica EclipSoft");
		
		
		
		/*Entidad de Certificación UANATACA Jerarquía de Certificación (AC UANATACA AAA)*/
		
		/*1.3.6.1.4.1.47286.102.2.1	UANATACA PKI - Persona natural*/
		politicaMap.put("1.3.6.1.4.1.47286.102.2.1","Persona natural Uanataca");
		/*1.3.6.1.4.1.47286.102.2.1.1 UANATACA PKI - Persona natural en archivo*/
		politicaMap.put("1.3.6.1.4.1.47286.102.2.1.1","Persona natural en archivo Uanataca");
		/*1.3.6.1.4.1.47286.102.2.1.2	UANATACA PKI - Persona natural en token virtual*/
		politicaMap.put("1.3.6.1.4.1.47286.102.2.1.2","Persona natural en token virtual Uanataca");
		/*1.3.6.1.4.1.47286.102.2.2 UANATACA PKI - Miembro de empresa publico o privado*/
		politicaMap.put("1.3.6.1.4.1.47286.102.2.2","Miembro de empresa público o privado Uanataca");
		/*1.3.6.1.4.1.47286.102.2.2.1 UANATACA PKI - Miembro de empresa publico o privado en archivo*/
		politicaMap.put("1.3.6.1.4.1.47286.102.2.2.1","Miembro de empresa público o privado en archivo Uanataca");
		/*1.3.6.1.4.1.47286.102.2.2.2 UANATACA PKI - Miembro de empresa publico o privado en token virtual*/
		politicaMap.put("1.3.6.1.4.1.47286.102.2.2.2","Miembro de empresa público o privado en token virtual Uanataca");
		/*1.3.6.1.4.1.47286.102.2.3 UANATACA PKI - Representante Legal publico o privado*/
		politicaMap.put("1.3.6.1.4.1.47286.102.2.3","Representante Legal público o privado Uanataca");
		/*1.3.6.1.4.1.47286.102.2.3.1 UANATACA PKI - Representante Legal publico o privado en archivo*/
		politicaMap.put("1.3.6.1.4.1.47286.102.2.3.1","Representante Legal público o privado en archivo Uanataca");
		/*1.3.6.1.4.1.47286.102.2.3.2 UANATACA PKI - Representante Legal publico o privado en token remoto*/
		politicaMap.put("1.3.6.1.4.1.47286.102.2.3.2","Representante Legal público o privado en token remoto Uanataca");
		/*1.3.6.1.4.1.47286.102.2.4 UANATACA SL - Personas Jurídicas*/
		politicaMap.put("1.3.6.1.4.1.47286.102.2.4","Persona Juridica Uanataca");
		
		
		
		System.out.println("politicaMap.get(pol):"+politicaMap.get(oid));
		String descripcionPoliticaByOID = null;
		if(politicaMap.get(oid)!= null)
			descripcionPoliticaByOID = oid.concat(" ").concat(politicaMap.get(oid));
		
		return descripcionPoliticaByOID;
	}
	
	public static String ByteArrayInputStreamToString(ByteArrayInputStream pByteArrayInputStream) {
	    int n = pByteArrayInputStream.available();
	    char[] lchar = new char[n];
	    byte[] lbyte = new byte[n];
	    pByteArrayInputStream.read(lbyte, 0, n);
	    for (int i = 0; i < n;) {
	        lchar[i] = ((char) (lbyte[i++] & 0xFF));
	    }
	    return new String(lchar);
	}

	public static String StringToUTF8(String text){
		String out = "";
		try {
			out = new String(text.getBytes("ISO-8859-1"),"UTF-8");
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}
		return out;
	}
	
	public static String StringToWindows1252(String text){
		return new String(text.getBytes(Charset.forName("UTF-8")),Charset.forName("Windows-1252"));
	}
	public static String StringToISO88591(String text){
		return new String(text.getBytes(Charset.forName("UTF-8")),Charset.forName("ISO-8859-1"));
	}
	
	public static String StringToUTF82(String text){
		return new String(text.getBytes(Charset.forName("UTF-8")));
	}
	
	public static void main(String[] args) throws Exception {
		
		String soap = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>	<faultcode>soap:Server</faultcode>	<faultstring>java.lang.Exception: [070] La clasificación del certificado [1.3.6.1.4.1.37746.2.7] no esta dentro de lo solicitado para el REPRESENTANTE LEGAL - sociedad. Las clasificaciones permitidas son [1.3.6.1.4.1.37947.2.2.1], [1.3.6.1.4.1.37746.2.9], [1.3.6.1.4.1.37746.2.10] verifique su certificado.</faultstring></soap:Fault></soap:Body></soap:Envelope>";
		String soap1 = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ns2:sendTechReqDocumentResponse xmlns:ns2=\"http://webservice.pl.ed.inh.vue.gob.ec/\" xmlns:ns3=\"urn:ec:gob:vue:common:VUERS:1\"><ns3:DocumentMetadata><ns3:Response><ns3:FunctionCode>6</ns3:FunctionCode><ns3:FunctionalReferenceID>16784572201700000002P;</ns3:FunctionalReferenceID></ns3:Response></ns3:DocumentMetadata></ns2:sendTechReqDocumentResponse></soap:Body></soap:Envelope>";
		
		String response[] = {"",""};
		response = getMsgRespuestaEcuapass(removeNamespaces(soap), "110", "128-001-REQ");

		System.out.println("response[0]:"+response[0]);
		System.out.println("response[1]:"+response[1]);
		
		String response2[] = {"",""};
		response2 = getMsgRespuestaEcuapass(removeNamespaces(soap1), "110", "129-PL-004-REQ-01");

		System.out.println("response[0]:"+response2[0]);
		System.out.println("response[1]:"+response2[1]);
	}
	
	
	public static String docToString(Document doc) throws Exception {
	    Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
	    DOMSource domSource = new DOMSource(doc);
	    StringWriter writer = new StringWriter();
	    StreamResult result = new StreamResult(writer);
	    transformer.transform(domSource, result);
	    return writer.toString();
	}
	
}
