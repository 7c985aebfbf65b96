/*
 * Reads a SOAP envelope from a fixed file path, prints it and posts it to a fixed endpoint through
 * an HTTP proxy set in system properties. main does its loading and sending through the Utils
 * helpers. The static methods here form their own send path: sendSoapMessage serializes the
 * message with soapMessageToString, writes it on a POST connection, reads the reply with
 * readServerResponseMessage and releases both streams through closeConnections.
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
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

public class CopyOftestSinFirma {

    private static String rutaArchivo = "C:\\Users\\usuario\\Desktop\\SOAPS_pruebas\\001_DAI\\PRUEBA2015\\soap.xml";  //ruta donde se encuentra el archivo soap.xml
    private static String moduloEdoc = "http://cdes.example/cdes_svr/ImportDespachoService"; //url

    public static void main(String[] args) throws Exception {
        
        // The proxy properties must be set before any connection is opened; they apply only to
        // http URLs.
        System.setProperty("http.proxyHost", "proxy.example");
        System.setProperty("http.proxyPort", "8080");

        ByteArrayInputStream bais = new ByteArrayInputStream(Utils.getBytesFromFile(new File(rutaArchivo)));
        SOAPMessage soapMessage = MessageFactory.newInstance().createMessage(new MimeHeaders(), bais);
        // With no mark set, reset rewinds the byte stream to its first byte so it could be read
        // again.
        bais.reset();

        System.out.println("SOAP");
        System.out.println(soapMessageToString(soapMessage));
        System.out.println("\n");
        System.out.println("ENVIADO A: " + moduloEdoc);
        Utils.sendSoapMessage(soapMessage, moduloEdoc, null);
    }


    /**
     *
     * Se obtiene el objeto en String destinado para el envio al servidor.
     */
    public static String soapMessageToString(final SOAPMessage message) {
        // Runs under doPrivileged so that, when a security manager is present, writing uses this
        // class's own permissions. Returns null when message is null or when writing or decoding
        // throws; the exception is only printed.
        return (String) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {

                String result = null;
                ByteArrayOutputStream baos = null;

                if (message != null) {
                    try {
                        baos = new ByteArrayOutputStream();
                        message.writeTo(baos);
                        // writeTo writes the message in UTF-8.
                        result = baos.toString("UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (baos != null) {
                            try {
                                baos.close();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * Sizes the array from file.length() and throws IOException if the stream ends before the
     * array is full; the finally block closes the stream on every path.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            // Get the size of the file
            long length = file.length();

            byte[] bytes = new byte[(int) length];

            // Read in the bytes
            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked, so the loop keeps filling the rest; for a
            // 10-byte file, reads of 6 and then 4 leave offset at 10 and end the loop, while -1
            // ends it early.
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file "
                        + file.getName());
            }

            return bytes;
        } finally {
            // Close the input stream
            is.close();
        }
    }

    /**
     * Returns the server's reply text. The SOAPAction header is the endpoint URL unless soapAction
     * is given. When the request fails, the error body is read instead; the finally block closes
     * the writer and the reply stream in every case, including a rethrow.
     */
    public static String sendSoapMessage(SOAPMessage soapMessage, String endpointURL, String soapAction) throws Exception {

        HttpURLConnection httpConn = null;
        OutputStream outputStream = null;
        URLConnection conn = null;
        OutputStreamWriter out = null;
        InputStream istream = null;
        String endPoint = endpointURL;
        String soapActionHeaderVO = endpointURL;
        if (soapAction != null) {
            soapActionHeaderVO = soapAction;
        }
        StringBuilder sb = new StringBuilder();
        try {
            if (outputStream == null) {
                if (conn == null) {
                    URL url = new URL(endPoint);
                    conn = url.openConnection();
                }

                if (httpConn == null) {
                    httpConn = (HttpURLConnection) conn;
                    httpConn.setDoOutput(true);
                    httpConn.setDoInput(true);
                    httpConn.setRequestMethod("POST");
                    httpConn.setRequestProperty("SOAPAction", soapActionHeaderVO);
                }
                outputStream = httpConn.getOutputStream();
            }
            if (out == null) {
                out = new OutputStreamWriter(outputStream, "UTF-8");
            }

            String SOAPString = soapMessageToString(soapMessage);
            System.out.println("SOAP ENVIADO:::=> " + SOAPString);

            //ENVIA MENSAJE
            out.write(SOAPString);
            out.flush();

            //RESPUESTA MENSAJE OK
            if (istream == null) {
                // For a status of 400 or above, getInputStream throws an IOException, which leads
                // into the catch block.
                istream = httpConn.getInputStream();
            }

            sb.append(readServerResponseMessage(istream));//Lee el mensaje de respuesta enviado por el servidor.
            System.out.println("INI [SERVER RESPONSE OK]");
            System.out.println(sb.toString());
            System.out.println("FIN [SERVER RESPONSE OK]");

        } catch (Exception e) {
            // The error body the server sent with its status is read from getErrorStream.
            System.out.println("respuesta del servidor: " + e.getMessage());

            //RESPUESTA MENSAJE ERROR
            istream = httpConn.getErrorStream();
            if (istream == null) {
                // No answer came (for example the connection was refused): the error is thrown as it came.
                throw e;
            }
            sb.append(readServerResponseMessage(istream));//lee el mensaje de error enviado por el servidor.
            System.out.println("INI [SERVER RESPONSE ERROR " + httpConn.getResponseCode() + "]");
            System.out.println(sb.toString());
            System.out.println("FIN [SERVER RESPONSE ERROR " + httpConn.getResponseCode() + "]");

            // A 500 status, the status SOAP uses for faults, returns the fault text at once; any
            // other status prints the stack trace and still returns the same text below.
            if (httpConn.getResponseCode() == 500) {
                System.out.println("respuesta del servidor: " + e.getMessage());
                return sb.toString();
            } else {
                e.printStackTrace();
            }
        } finally {
            closeConnections(out, istream);
        }

        return sb.toString();
    }

    /**
     * Reads to the end in 65000-character chunks and appends them; if reading throws, the text
     * read so far is dropped and an empty string goes through the remaining steps.
     */
    public static String readServerResponseMessage(InputStream istream) {

        int BUFFERSIZE = 65000;
        BufferedReader in;
        String result = "";
        in = new BufferedReader(new InputStreamReader(istream, Charset.forName("ISO-8859-15")));

        char[] buffer = new char[BUFFERSIZE];
        try {
            int leidos;
            while ((leidos = in.read(buffer)) != -1) {
                result += new String(buffer, 0, leidos);
            }
        } catch (IOException e) {
            result = "";
            e.printStackTrace();
        } catch (Exception e) {
            result = "";
            e.printStackTrace();
        }

        // Only the platform line separator is removed: where it is \r\n, "a\r\nb" becomes "ab" but
        // "a\nb" stays unchanged.
        String parseTabN = result.replace(System.getProperty("line.separator"), "");

        try {
            // The response was read as ISO-8859-15, one character per byte, so this gives back its
            // bytes and decodes them as UTF-8.
            parseTabN = new String(parseTabN.getBytes("ISO-8859-15"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return parseTabN;
    }

    /**
     * One try covers both closes, so if closing the writer throws, the reply stream is not closed
     * and the exception is only printed.
     */
    public static void closeConnections(OutputStreamWriter out, InputStream istream) {
        try {
            if (out != null) {
                out.close();
            }

            if (istream != null) {
                istream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
