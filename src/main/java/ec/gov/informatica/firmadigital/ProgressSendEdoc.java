/*
 * Loads SOAP e-document files into the shared document table and sends the checked rows, each
 * action backed by its own SwingWorker. TareaCargar reads the files picked into the static
 * archivos, expands zip entries and builds each row with setGridXml. TareaEnviarEdoc validates the
 * status panel, copies the key store, certificate and private key into instance fields, and hands
 * every pending row to procesaEVU. procesaEVU picks a procesaSoap method from the endpoint text;
 * each one rebuilds the stored message, signs its content, posts it and returns the reply, which
 * the worker writes back into the row.
 */
package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.general.OsInfo;
import ec.gov.informatica.firmadigital.general.ShowDialog;
import ec.gov.informatica.firmadigital.general.SoapHeaderVO;
import ec.gov.informatica.firmadigital.general.Utils;
import ec.gov.informatica.firmadigital.lang.Mensajes;
import ec.gov.informatica.firmadigital.p11.P11AccessManager;
import ec.gov.informatica.firmadigital.p11.P11Exception;
import ec.gov.informatica.firmadigital.xml.Encriptador;
import ec.gov.informatica.firmadigital.xml.FirmaMensajeSoap;
import ec.gov.informatica.firmadigital.xml.FirmadorXml;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.ProviderException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMMetaFactory;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPModelBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * State is split: the buttons and key material belong to each instance, while archivos, both
 * progress dialogs and both row counters are static, so every instance and both worker classes
 * read and overwrite the same values.
 */
public class ProgressSendEdoc extends JPanel {
	
	private JButton jbEnviar = null;
	private JButton jbCargar = null;
	private JButton jbSalir = null;
	
	/**
	 * Written by cargarXML and cargarXMLMac, which set it to null when the chooser is cancelled,
	 * and read by TareaCargar right afterwards; being public static, it holds the last selection
	 * across all instances.
	 */
	public static  File  []  archivos; 
	
	private P11AccessManager p11;
	/**
	 * keyStore, certificadoPublico and privateKey are filled by TareaEnviarEdoc.doInBackground
	 * before its row loop, and every procesaSoap method reads them, so those methods work only
	 * once a send has started.
	 */
	private KeyStore keyStore = null;
	private X509Certificate certificadoPublico; 
	private PrivateKey privateKey; 
	/**
	 * The legacy path adds 6 to the index of ARG1_INI to land just after the opening tag, which
	 * relies on that tag being six characters long: in "<arg1>abc</arg1>" the slice is "abc".
	 */
	private static String ARG1_INI = "<arg1>";
	private static String ARG1_FIN = "</arg1>";
	/**
	 * Number of rows the current load will produce, counted before any file is parsed; TareaCargar
	 * divides by it for the percentage, and process shows it as the total.
	 */
	private static int rowSelectNoProcesadosCargar = 0;
	/**
	 * Replaced on every click; the worker's done() hides whichever dialog this field holds at that
	 * moment.
	 */
	private static JDialog dialogoProgresoCargar;	
	/**
	 * Count of checked rows still in the initial state, taken before sending; it is the send
	 * progress denominator and the total shown in the progress text.
	 */
	private static int rowSelectNoProcesadosEnviar = 0;
	private static JDialog dialogoProgresoEnviar;	
	
	/**
	 * index serves only as the owner of the two progress dialogs. Each click builds a fresh
	 * progress bar, worker and dialog, because a SwingWorker is meant to be executed only once.
	 */
	public ProgressSendEdoc(Index index) {
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		JPanel panel = new JPanel();
		final Dimension m_buttonDim = new Dimension(104, 24);
			
		// Boton INIT.
		jbEnviar = new JButton(Mensajes.getById("buttonpanel.button.ok"));
		jbEnviar.setToolTipText(Mensajes.getById("buttonpanel.button.ok"));
		jbEnviar.setActionCommand("ok");
		// Enviar starts disabled; TareaCargar enables it only after a load succeeds, and
		// TareaEnviarEdoc.done enables it again after a send.
		jbEnviar.setEnabled(false);
		jbEnviar.setPreferredSize(m_buttonDim);
		jbEnviar.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				 JProgressBar progressBar = new JProgressBar(0, 100);
				 final TareaEnviarEdoc tareaEnviar = new TareaEnviarEdoc(progressBar);
				 progressBar.setStringPainted(true);
				 JButton cancel = new JButton("Cancel");
				 cancel.setAlignmentX(Component.CENTER_ALIGNMENT);
				 // cancel(true) marks the worker cancelled and interrupts its thread. The send
				 // loop checks isCancelled only at the top of each row, so the row already in
				 // progress can still be sent before the loop stops.
				 cancel.addActionListener(new ActionListener() {
					 public void actionPerformed(ActionEvent e) {
						 tareaEnviar.cancel(true);
						 dialogoProgresoEnviar.dispose();
					 }
				 });
				 
				 dialogoProgresoEnviar = new JDialog(index,"Progreso");
				 dialogoProgresoEnviar.setLayout(new BoxLayout(dialogoProgresoEnviar.getContentPane(), BoxLayout.Y_AXIS));
				 dialogoProgresoEnviar.add(Box.createRigidArea(new Dimension(0,5)));
				 dialogoProgresoEnviar.add(progressBar);
				 dialogoProgresoEnviar.add(cancel);
				 dialogoProgresoEnviar.pack();
				 dialogoProgresoEnviar.setLocationRelativeTo(null);
				 dialogoProgresoEnviar.setSize(250, 80); 
				 dialogoProgresoEnviar.setVisible(true);
				 dialogoProgresoEnviar.setResizable(false);
				 // execute starts doInBackground on a worker thread and returns at once, so the
				 // dialog stays responsive while rows are processed.
				 tareaEnviar.execute();
			}
		});		

		// Boton Cargar.
		jbCargar = new JButton(Mensajes.getById("buttonpanel.button.cargar"));
		jbCargar.setToolTipText(Mensajes.getById("buttonpanel.button.cargar"));
		jbCargar.setActionCommand("cargar");
		jbCargar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JProgressBar progressBar = new JProgressBar(0, 100);
				 final TareaCargar tareaCargar = new TareaCargar(progressBar);
				 progressBar.setStringPainted(true);
				 dialogoProgresoCargar = null;
				 dialogoProgresoCargar = new JDialog(index,"Cargando");
				 dialogoProgresoCargar.setLayout(new BoxLayout(dialogoProgresoCargar.getContentPane(), BoxLayout.Y_AXIS));
				 dialogoProgresoCargar.add(Box.createRigidArea(new Dimension(0,5)));
				 dialogoProgresoCargar.add(progressBar);
				 // Closing this dialog disposes it but cancels nothing, so the load worker keeps
				 // running and its done() later hides the disposed dialog.
				 dialogoProgresoCargar.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
				 dialogoProgresoCargar.pack();
				 dialogoProgresoCargar.setLocationRelativeTo(null);
				 dialogoProgresoCargar.setSize(250, 55); 
				 dialogoProgresoCargar.setVisible(true);
				 dialogoProgresoCargar.setResizable(false);
				 tareaCargar.execute();
			}
		});
		jbCargar.setPreferredSize(m_buttonDim);

		// Boton Salir.
		jbSalir = new JButton(Mensajes.getById("buttonpanel.button.salir"));
		jbSalir.setToolTipText(Mensajes.getById("buttonpanel.button.salir"));
 		jbSalir.setActionCommand("salir");
 		jbSalir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.out.println("bot\ufffdn salir... ");
				System.out.println("applet destroy!!");
                // Closes the shared P11AccessManager instance when one exists; a failure while
                // closing is only printed, and System.exit(0) runs in either case.
                try{
                	System.out.println("hsm closing.....!!");
                	if(P11AccessManager.getInstance() != null)
                	    P11AccessManager.getInstance().close();
				}catch(Exception m){
					m.printStackTrace();
				}
              	System.exit(0);
			}
		});	
		jbSalir.setPreferredSize(m_buttonDim);
		panel.add(jbEnviar);
		panel.add(Box.createRigidArea(new Dimension(15, 0)));
		panel.add(jbCargar);
		panel.add(Box.createRigidArea(new Dimension(16 + 15 + 48, 0)));
		panel.add(jbSalir);
		this.add(panel);		
	}
	
    /**
     * Chooses a sender from the row's endpoint in column 7. The first test must come before the
     * plain vdes_svr test: ".../vdes_svr/senae/x" contains both texts and goes to the first group,
     * while ".../vdes_svr/x" reaches procesaSoapVueTrx. Any other endpoint, including a "nullkey"
     * left by setGridXml, ends in the exception.
     */
    private String procesaEVU(int fila, JDialog owner)throws Exception {
		String url;
		
		url = (String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 7);
		String sysCd = (String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 3);
		String docType = (String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 4);
		
		if(url.toLowerCase().indexOf("cdes_svr") > -1 || url.toLowerCase().indexOf("cdes_sw_svr") > -1
                   || url.toLowerCase().indexOf("vdes_svr/senae") > -1){
				// Inside the first group the order is: column 3 equal to "009", then column 10
				// naming the large import method, then the type label in column 4. That label has
				// the form "[067] ..." from setGridXml, so indexOf finds the code anywhere in the
				// label.
				if("009".equals(sysCd))
					return procesaSoapPortalInfoUso(fila, owner);
				else if("tns:sendImportDespachoIMLarge".equals((String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 10)))
					return procesaSoapEcuapassImportDespachoIMLargeTrx(fila, owner);
				if (docType.indexOf("067") > -1 || docType.indexOf("069") > -1) 
					return procesaSoapEcuapassFirmaConvenioTrx(fila, owner);
				return procesaSoapEcuapassTrx(fila, owner);
		}
		
		if(url.toLowerCase().indexOf("vdes_svr") > -1)
				return procesaSoapVueTrx(fila, owner);
		throw new Exception("El servicio ["+url+"] no esta implementado en este aplicativo.");
	}
	
	/**
	 * Rebuilds the row's message and adds a SignVer header. When signing applies, it replaces arg0
	 * with the signed and Encriptador-processed body and signs the whole message, then posts it
	 * with Utils.sendSoapMessage.
	 */
	private String procesaSoapEcuapassTrx(int fila, JDialog owner) throws Exception {
		System.out.println("procesaSoapEcuapassTrx 1.0:"+new Date());
		String arg0 = "";
		
		// isFirma starts from the global Index.ENVIA_SOAP_FIRMADO switch; the rules below can only
		// turn it off, never on.
		boolean isFirma = Index.ENVIA_SOAP_FIRMADO;
		String msgRet = "";
		
	    FirmadorXml firmadorXml = new FirmadorXml();
		String url = (String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 7);
		System.out.println("procesaSoapEcuapassTrx 1.1:"+new Date());
		ByteArrayInputStream soapMsg = (ByteArrayInputStream)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 6);
		System.out.println("procesaSoapEcuapassTrx 1.1:"+new Date());
		String userID = Utils.getTagXMLofSOAP(soapMsg,"ns0:UserOcesCd");		
		// The stored stream is read several times. reset returns a ByteArrayInputStream to its
		// mark, which is the start unless mark was called, so each reader begins at byte zero.
		soapMsg.reset();
		String rcsdEdocAfrCd = Utils.getTagXMLofSOAP(soapMsg,"ns0:SmtNo");
		soapMsg.reset();
		String RcsdEdocTypeCd = Utils.getTagXMLofSOAP(soapMsg,"ns0:RcsdEdocTypeCd");
		soapMsg.reset();
		arg0 = Utils.getTagXML(soapMsg, "arg0", rcsdEdocAfrCd, owner);
		soapMsg.reset();
		
		 // The xmldsig namespace declaration is stripped from the body text before any signing.
		 // Only this exact attribute text is replaced, so a declaration written with single quotes
		 // or other spacing stays.
		 arg0 = arg0.replaceAll("xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"", "");
		
		// Signing is skipped for user ids starting with "29", and for ids starting with "04" when
		// the delivery number ends in "T": user "0412..." with SmtNo "...T" is sent unsigned, and
		// with "...A" stays signed. An id shorter than two characters or an empty SmtNo makes
		// substring throw, and the send loop records that error in the row.
		if("29".equals(userID.substring(0, 2)))
		    isFirma = false;  

		if("T".equals(rcsdEdocAfrCd.substring(rcsdEdocAfrCd.length() - 1, rcsdEdocAfrCd.length())) 
			&& "04".equals(userID.substring(0, 2)))
				isFirma = false;  
		// For these four document types arg0 is first rewritten by FirmadorXml.XMLSecurityCODVue
		// and turned back into text; the signing branch then starts from this rewritten text.
		if("S03".equals(RcsdEdocTypeCd) || "S04".equals(RcsdEdocTypeCd)
				|| "S05".equals(RcsdEdocTypeCd) || "S07".equals(RcsdEdocTypeCd)) {
			Document dataSing = firmadorXml.XMLSecurityCODVue(new ByteArrayInputStream(arg0.getBytes(StandardCharsets.UTF_8)), privateKey, certificadoPublico);
			arg0 = Utils.docToString(dataSing);
		 }
	

		System.out.println("procesaSoapEcuapassTrx 1:"+new Date());
        MessageFactory messageFactory = MessageFactory.newInstance();
        // The message is parsed from the same stream, which is why it was reset just before. The
        // reset afterwards leaves the stream at the start for any later send of this row.
        SOAPMessage soapMessage = messageFactory.createMessage(new MimeHeaders(), soapMsg);
        soapMsg.reset();

		System.out.println("procesaSoapEcuapassTrx 2:"+new Date());
		// Objetos SOAP
		SOAPPart soapPart = soapMessage.getSOAPPart();		
		SOAPEnvelope envelope = soapPart.getEnvelope();
		
		SOAPHeader header = envelope.getHeader();		
		SOAPBody body = envelope.getBody();
		
		System.out.println ("valida que el soap no se tipo de env\ufffdo temporal");
        // The temporary-document check reads only the first ns0:DocPrcsType in the header. A
        // header without that element makes item(0) null and the call throws, and the send loop
        // records that error against the row.
        NodeList docPrcsTypes = header.getElementsByTagName("ns0:DocPrcsType");
        if("T".equals(docPrcsTypes.item(0).getTextContent())) {
        	throw new Exception(Mensajes.getById("no.permite.enviar.temporal"));
        }
    	// SignVer carries the version text from Mensajes. appendChild on the DocPrcsType's parent
    	// moves the node just added to the header, so it ends as the last child of the element
    	// that contains DocPrcsType.
    	SOAPElement soapElement = header.addChildElement("SignVer", "ns0", "http://soapinterop.org/xsd");
		soapElement.addTextNode(Mensajes.getById("initdialog.versionFirmaDigitalEDoc"));
		docPrcsTypes.item(0).getParentNode().appendChild(soapElement);
		
		soapMessage.saveChanges();
		
		if(isFirma){
			
			//3. Firmar XML
			System.out.println("3. Firma XML");
			System.out.println("procesaSoapEcuapassTrx 7:"+new Date());
			ByteArrayInputStream data = new ByteArrayInputStream(arg0.getBytes(StandardCharsets.UTF_8));		
	        System.out.println("procesaSoapEcuapassTrx 7.1:"+new Date());
	        // getXmlFirmado receives arg0 as UTF-8 bytes plus the key and certificate taken from
	        // the status panel; the returned Document, not the string below, is what moves on.
	        Document documentoFirmado  = firmadorXml.getXmlFirmado(data, this.privateKey, this.certificadoPublico);
			
			//4. Convertir Document to String
			System.out.println("4. convirtiendo XML a String");
			System.out.println("procesaSoapEcuapassTrx 8:"+new Date());
			// This string is only printed; the next step works from documentoFirmado.
			String xmlDataSing = Utils.DocumentToString(documentoFirmado);
			System.out.println("INI->ButtonPanel->xmlDataSing");
			System.out.println("procesaSoapEcuapassTrx 9:"+new Date());
			System.out.println(xmlDataSing);
	
			//5. Encriptar xml
			System.out.println("5. XML ENCRIPTADO");
			System.out.println("procesaSoapEcuapassTrx 10:"+new Date());
			Document documentoEncriptado = new Encriptador().encript(documentoFirmado);		
			documentoEncriptado.normalizeDocument();
			
			//6.Agregar encriptado al soap 
			System.out.println("AGREGA ENCRIPTADO AL SOAP");
			System.out.println("procesaSoapEcuapassTrx 11:"+new Date());
			// setTextContent stores the processed document as character data, so its markup is
			// escaped inside arg0 rather than inserted as child elements; only the first arg0 in
			// the body is replaced.
			body.getElementsByTagName("arg0").item(0).setTextContent(Utils.documentToString(documentoEncriptado));
			System.out.println("procesaSoapEcuapassTrx 12:"+new Date());
			soapMessage.saveChanges();
			
			System.out.println("------------SOAP SIN FIRMA--------------");
			System.out.println(Utils.soapMessageToString(soapMessage));
			
			System.out.println("procesaSoapEcuapassTrx 13:"+new Date());
			//7. firmar soap
			FirmaMensajeSoap firmaMsgSoap = new FirmaMensajeSoap(keyStore, this.certificadoPublico, this.privateKey);
			firmaMsgSoap.firmarMensajeSoap(soapMessage);
			
			DOMSource domSource = new DOMSource(firmaMsgSoap.toDocument(soapMessage));
	        soapMessage.getSOAPPart().setContent(domSource);
			soapMessage.saveChanges();
			
			System.out.println("procesaSoapEcuapassTrx 14:"+new Date());
	        
			System.out.println("---.FIN  SE CREA MENSAJE SOAP FIRMADO");
		} 
		
		System.out.println("-------------------Envia a: " + url);		

		System.out.println("procesaSoapEcuapassTrx 15:"+new Date());		
		// The reply from sendSoapMessage goes back unchanged to TareaEnviarEdoc, which parses it
		// for the response code.
		msgRet = Utils.sendSoapMessage(soapMessage, url,null);
		System.out.println("procesaSoapEcuapassTrx 16:"+new Date());		
		return msgRet;
	}	
	
	/**
	 * Follows procesaSoapEcuapassTrx step for step, with two differences. It has no user-id or
	 * document-type rules. It also reads arg1 and, when signing, writes an ASCII-only copy of arg1
	 * back next to the processed arg0.
	 */
	private String procesaSoapEcuapassFirmaConvenioTrx(int fila, JDialog owner) throws Exception {
		System.out.println("procesaSoapEcuapassTrx 1.0:"+new Date());
		String arg0 = "";
		
		boolean isFirma = Index.ENVIA_SOAP_FIRMADO;
		String msgRet = "";
		
	    FirmadorXml firmadorXml = new FirmadorXml();
		String url = (String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 7);
		System.out.println("procesaSoapEcuapassTrx 1.1:"+new Date());
		ByteArrayInputStream soapMsg = (ByteArrayInputStream)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 6);
		System.out.println("procesaSoapEcuapassTrx 1.1:"+new Date());
		String rcsdEdocAfrCd = Utils.getTagXMLofSOAP(soapMsg,"ns0:SmtNo");
		soapMsg.reset();
		arg0 = Utils.getTagXML(soapMsg, "arg0", rcsdEdocAfrCd, owner);
		soapMsg.reset();
		String arg1 = Utils.getTagXML(soapMsg, "arg1", rcsdEdocAfrCd, owner);
		soapMsg.reset();
		// NFD splits accented letters into a base letter plus a combining mark, and the regex then
		// drops every non-ASCII character. "Pérez" becomes "Perez", while a letter with no
		// decomposition, such as "ß", disappears. The result is pure ASCII, so the getBytes and
		// UTF-8 round trip leaves it unchanged under any ASCII-compatible default charset.
		arg1 = Normalizer.normalize(arg1, Normalizer.Form.NFD);
		arg1 = arg1.replaceAll("[^\\p{ASCII}]", "");
		String arg_uno = new String(arg1.getBytes(), "UTF-8");
		System.out.println("arg_uno:"+arg_uno);
		

		
		System.out.println("procesaSoapEcuapassTrx 1:"+new Date());
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage soapMessage = messageFactory.createMessage(new MimeHeaders(), soapMsg);
        soapMsg.reset();

		System.out.println("procesaSoapEcuapassTrx 2:"+new Date());
		// Objetos SOAP
		SOAPPart soapPart = soapMessage.getSOAPPart();		
		SOAPEnvelope envelope = soapPart.getEnvelope();
		
		SOAPHeader header = envelope.getHeader();		
		SOAPBody body = envelope.getBody();
		
		System.out.println ("valida que el soap no se tipo de env\ufffdo temporal");
        NodeList docPrcsTypes = header.getElementsByTagName("ns0:DocPrcsType");
        if("T".equals(docPrcsTypes.item(0).getTextContent())) {
        	throw new Exception(Mensajes.getById("no.permite.enviar.temporal"));
        }
    	SOAPElement soapElement = header.addChildElement("SignVer", "ns0", "http://soapinterop.org/xsd");
		soapElement.addTextNode(Mensajes.getById("initdialog.versionFirmaDigitalEDoc"));
		docPrcsTypes.item(0).getParentNode().appendChild(soapElement);
		
		soapMessage.saveChanges();
		
		if(isFirma){
			
			//3. Firmar XML
			System.out.println("3. Firma XML");
			System.out.println("procesaSoapEcuapassTrx 7:"+new Date());
			ByteArrayInputStream data = new ByteArrayInputStream(arg0.getBytes(StandardCharsets.UTF_8));		
	        System.out.println("procesaSoapEcuapassTrx 7.1:"+new Date());
	        Document documentoFirmado  = firmadorXml.getXmlFirmado(data, this.privateKey, this.certificadoPublico);
			
			//4. Convertir Document to String
			System.out.println("4. convirtiendo XML a String");
			System.out.println("procesaSoapEcuapassTrx 8:"+new Date());
			String xmlDataSing = Utils.DocumentToString(documentoFirmado);
			System.out.println("INI->ButtonPanel->xmlDataSing");
			System.out.println("procesaSoapEcuapassTrx 9:"+new Date());
			System.out.println(xmlDataSing);
	
			//5. Encriptar xml
			System.out.println("5. XML ENCRIPTADO");
			System.out.println("procesaSoapEcuapassTrx 10:"+new Date());
			Document documentoEncriptado = new Encriptador().encript(documentoFirmado);		
			documentoEncriptado.normalizeDocument();
			
			//6.Agregar encriptado al soap 
			System.out.println("AGREGA ENCRIPTADO AL SOAP");
			System.out.println("procesaSoapEcuapassTrx 11:"+new Date());
			body.getElementsByTagName("arg0").item(0).setTextContent(Utils.documentToString(documentoEncriptado));
			System.out.println("procesaSoapEcuapassTrx 12:"+new Date());
			// arg1 is replaced only on the signing path; unsigned sends keep the arg1 text exactly
			// as stored.
			body.getElementsByTagName("arg1").item(0).setTextContent(arg_uno);
			soapMessage.saveChanges();
			
			System.out.println("------------SOAP SIN FIRMA--------------");
			System.out.println(Utils.soapMessageToString(soapMessage));
			
			System.out.println("procesaSoapEcuapassTrx 13:"+new Date());
			//7. firmar soap
			FirmaMensajeSoap firmaMsgSoap = new FirmaMensajeSoap(keyStore, this.certificadoPublico, this.privateKey);
			firmaMsgSoap.firmarMensajeSoap(soapMessage);
			
			DOMSource domSource = new DOMSource(firmaMsgSoap.toDocument(soapMessage));
	        soapMessage.getSOAPPart().setContent(domSource);
			soapMessage.saveChanges();
			
			System.out.println("procesaSoapEcuapassTrx 14:"+new Date());
	        
			System.out.println("---.FIN  SE CREA MENSAJE SOAP FIRMADO");
		} 
		
		System.out.println("-------------------Envia a: " + url);		

		System.out.println("procesaSoapEcuapassTrx 15:"+new Date());		
		msgRet = Utils.sendSoapMessage(soapMessage, url,null);
		System.out.println("procesaSoapEcuapassTrx 16:"+new Date());		
		return msgRet;
	}
	
	/**
	 * Same shape as procesaSoapEcuapassFirmaConvenioTrx, but the signed arg0 document goes into
	 * the body without the Encriptador step, and the full message is printed before and after
	 * signing.
	 */
	private String procesaSoapEcuapassImportDespachoIMLargeTrx(int fila, JDialog owner) throws Exception {
		String arg0 = "";
		boolean isFirma = Index.ENVIA_SOAP_FIRMADO;
		String msgRet = "";
		FirmadorXml firmadorXml = new FirmadorXml();
		
		String url = (String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 7);
		
		ByteArrayInputStream soapMsg = (ByteArrayInputStream)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 6);
		System.out.println("procesaSoapEcuapassTrx 1.1:"+new Date());
		String rcsdEdocAfrCd = Utils.getTagXMLofSOAP(soapMsg,"ns0:SmtNo");
		soapMsg.reset();
		arg0 = Utils.getTagXML(soapMsg, "arg0", rcsdEdocAfrCd, owner);
		soapMsg.reset();	
		String arg1 = Utils.getTagXML(soapMsg, "arg1", rcsdEdocAfrCd, owner);
		soapMsg.reset();	
		arg1 = Normalizer.normalize(arg1, Normalizer.Form.NFD);
		arg1 = arg1.replaceAll("[^\\p{ASCII}]", "");
		String arg_uno = new String(arg1.getBytes(), "UTF-8");
		
		
		System.out.println("procesaSoapEcuapassTrx 1:"+new Date());
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage soapMessage = messageFactory.createMessage(new MimeHeaders(), soapMsg);
        soapMsg.reset();

		System.out.println("procesaSoapEcuapassTrx 2:"+new Date());
		// Objetos SOAP
		SOAPPart soapPart = soapMessage.getSOAPPart();		
		SOAPEnvelope envelope = soapPart.getEnvelope();
		
		SOAPHeader header = envelope.getHeader();		
		SOAPBody body = envelope.getBody();
		
		System.out.println("SOAP");
		System.out.println(Utils.soapMessageToString(soapMessage));
		
		System.out.println ("Verifica que el tipo de documento no sea [T] Temporal. ");
        NodeList docPrcsTypes = header.getElementsByTagName("ns0:DocPrcsType");
        
        if("T".equals(docPrcsTypes.item(0).getTextContent())) {
        	throw new Exception(Mensajes.getById("no.permite.enviar.temporal"));
        }
    	SOAPElement soapElement = header.addChildElement("SignVer", "ns0", "http://soapinterop.org/xsd");
		soapElement.addTextNode(Mensajes.getById("initdialog.versionFirmaDigitalEDoc"));
		docPrcsTypes.item(0).getParentNode().appendChild(soapElement);
		
		soapMessage.saveChanges();
		
		if(isFirma) {
			//3. Firmar XML
			System.out.println("3. Firma XML");
			System.out.println("procesaSoapEcuapassTrx 7:"+new Date());
			ByteArrayInputStream data = new ByteArrayInputStream(arg0.getBytes(StandardCharsets.UTF_8));		
	        System.out.println("procesaSoapEcuapassTrx 7.1:"+new Date());
	        Document documentoFirmado  = firmadorXml.getXmlFirmado(data, this.privateKey, this.certificadoPublico);
			
			//4. Convertir Document to String
			System.out.println("4. convirtiendo XML a String");
			System.out.println("procesaSoapEcuapassTrx 8:"+new Date());
			String xmlDataSing = Utils.DocumentToString(documentoFirmado);
			System.out.println("INI->ButtonPanel->xmlDataSing");
			System.out.println("procesaSoapEcuapassTrx 9:"+new Date());
			System.out.println(xmlDataSing);
			
			//6.Agregar firmado al soap 
			System.out.println("AGREGA ENCRIPTADO AL SOAP");
			System.out.println("procesaSoapEcuapassTrx 11:"+new Date());
			// Here documentoFirmado itself, not an Encriptador result, becomes the escaped text of
			// arg0.
			body.getElementsByTagName("arg0").item(0).setTextContent(Utils.documentToString(documentoFirmado));
			System.out.println("procesaSoapEcuapassTrx 12:"+new Date());
			body.getElementsByTagName("arg1").item(0).setTextContent(arg_uno);
			soapMessage.saveChanges();
			
			System.out.println("------------SOAP SIN FIRMA--------------");
			System.out.println(Utils.soapMessageToString(soapMessage));
						
			//7. firmar soap
			FirmaMensajeSoap firmaMsgSoap = new FirmaMensajeSoap(keyStore, this.certificadoPublico, this.privateKey);
			firmaMsgSoap.firmarMensajeSoap(soapMessage);
			
			DOMSource domSource = new DOMSource(firmaMsgSoap.toDocument(soapMessage));
	        soapMessage.getSOAPPart().setContent(domSource);
			soapMessage.saveChanges();
			System.out.println("---.FIN  SE CREA MENSAJE SOAP FIRMADO");
		}
        
		System.out.println("------------INI SOAP FIRMADO --------------");
		System.out.println(Utils.soapMessageToString(soapMessage));
		System.out.println("------------FIN SOAP FIRMADO --------------");
		System.out.println("-------------------Envia a: " + url);		
		msgRet = Utils.sendSoapMessage(soapMessage, url,null);
		return msgRet;
	}
	
	@Deprecated
	private String procesaSoapVuelegacy(int fila, JDialog owner)throws Exception{
		String arg0 = "";
		String msgRet = "";
		String arg0SinFirmar = "";
	   

		FirmadorXml firmadorXml = new FirmadorXml();
		String url = (String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 7);
		// Column 11 holds the row's document type code from setGridXml; here it is the formsId for
		// the remote check and for the "-RES" test.
		String formsId = (String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 11);		
		ByteArrayInputStream soapMsg = (ByteArrayInputStream)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 6);
		String afrCd = Utils.getTagXMLofSOAP(soapMsg,"ns0:rcsdEdocAfrCd");
		soapMsg.reset();
		arg0 = Utils.getTagXML(soapMsg, "arg0", "archivo", owner);
		soapMsg.reset();
		arg0 = arg0.replaceAll("xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"", "");
		System.out.println("arg0 normalizado:" + arg0);
		String soapMensaje = Utils.ByteArrayInputStreamToString(soapMsg);
		soapMsg.reset();
		// arg0SinFirmar is produced only when the message text contains "<arg1>". It is built from
		// the text between that tag and the first "</arg1>", so an opening tag with no closing tag
		// makes substring throw.
		if(soapMensaje.indexOf(ARG1_INI) != -1)
		    arg0SinFirmar = Utils.getArg1SinArchivo(soapMensaje.substring(soapMensaje.indexOf(ARG1_INI) + 6, soapMensaje.indexOf(ARG1_FIN)));
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage soapMessage = messageFactory.createMessage(new MimeHeaders(), soapMsg);
        soapMsg.reset();
		// Objetos SOAP
		SOAPPart soapPart = soapMessage.getSOAPPart();		
		SOAPEnvelope envelope = soapPart.getEnvelope();
		SOAPHeader header = envelope.getHeader();		
		SOAPBody body = envelope.getBody();
		System.out.println ("valida que el soap no sea temporal");
        NodeList docPrcsTypes = header.getElementsByTagName("ns0:docPrcsType");
        if("T".equals(docPrcsTypes.item(0).getTextContent())) {
        	throw new Exception(Mensajes.getById("no.permite.enviar.temporal"));
        }
    	SOAPElement soapElement = header.addChildElement("SignVer", "ns0", "http://soapinterop.org/xsd");
		soapElement.addTextNode(Mensajes.getById("initdialog.versionFirmaDigitalEDoc"));
		docPrcsTypes.item(0).getParentNode().appendChild(soapElement);
		soapMessage.saveChanges();
    	// Signing happens only when both remote checks return true; otherwise the message goes out
    	// with just the SignVer header added.
    	if(Utils.isSingVue(Index.VDES_SVR+"vdes_svr/isSign", afrCd) && Utils.isSingFormsIdVue(Index.VDES_SVR+"vdes_svr/isSignFormsId", formsId)){
            String formsIdCopia = (String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 11);
            Document dataSing = null;
            // For "-RES" types (case-insensitive through toUpperCase) the original message text
            // decides the method. Without the exact rcsdEdocAfrCd 640 element, arg0 is wrapped in
            // CODEH and CODExporter elements unless it already mentions CODExporter, then passed
            // to vueMultiSign. With that element, or for any other type, vueSignData is used.
            if(formsIdCopia.toUpperCase().contains("-RES")){
                if(soapMensaje.indexOf("<ns0:rcsdEdocAfrCd>640</ns0:rcsdEdocAfrCd>") < 0){
                    if(arg0.indexOf("CODExporter") < 0)
                        arg0 = "<CODEH><CODExporter>"+arg0+"</CODExporter></CODEH>";
                    dataSing = firmadorXml.vueMultiSign(new ByteArrayInputStream(arg0.getBytes(StandardCharsets.UTF_8)), privateKey, certificadoPublico);
                }else{
                    System.out.println("El XML contiene el tag <ns0:rcsdEdocAfrCd>640</ns0:rcsdEdocAfrCd>");
                    dataSing = firmadorXml.vueSignData(new ByteArrayInputStream(arg0.getBytes(StandardCharsets.UTF_8)), privateKey, certificadoPublico);
                }
            }else{
                System.out.println("3. Firma XML vue");
                dataSing = firmadorXml.vueSignData(new ByteArrayInputStream(arg0.getBytes(StandardCharsets.UTF_8)), privateKey, certificadoPublico);
            }
            System.out.println("4. convirtiendo XML a String vue");
            String xmlDataSing = Utils.docToString(dataSing);
            System.out.println("INI->ButtonPanel->xmlDataSing vue: " );
            System.out.println(xmlDataSing);			
            System.out.println("5. XML ENCRIPTADO");
            Document documentoEncriptado = new Encriptador().encript(dataSing);		
            documentoEncriptado.normalizeDocument();
            System.out.println("6. AGREGA ENCRIPTADO AL SOAP");
            body.getElementsByTagName("arg0").item(0).setTextContent(Utils.docToString(documentoEncriptado));
            soapMessage.saveChanges();
            // The value derived by Utils.getArg1SinArchivo goes into arg1 before the message is
            // signed.
            if(soapMensaje.indexOf(ARG1_INI) != -1){
                System.out.println("6.1 AGREGA ARG1 modificado sin archivo AL SOAP");
                body.getElementsByTagName("arg1").item(0).setTextContent(arg0SinFirmar);
                soapMessage.saveChanges();
            }
            System.out.println("7. FIRMA SOAP");
            FirmaMensajeSoap firmaMsgSoap = new FirmaMensajeSoap(keyStore,certificadoPublico,privateKey);
            firmaMsgSoap.firmarMensajeSoapVUE(soapMessage);
            DOMSource domSource = new DOMSource(firmaMsgSoap.toDocument(soapMessage));
            soapMessage.getSOAPPart().setContent(domSource);
            soapMessage.saveChanges();
            String mensajeSoap = Utils.soapMessageToStr(soapMessage);
            // After signing, the arg1 content is cut out of the serialized text and replaced by
            // the original arg1 from soapMensaje, folded to ASCII. Utils.stringToSoap parses the
            // result again, so this edited string, not the signed object, is what gets posted.
            if(mensajeSoap.indexOf(ARG1_INI) != -1){
                mensajeSoap = mensajeSoap.substring(0, (mensajeSoap.indexOf(ARG1_INI) + 6)) + Normalizer.normalize(
                                  soapMensaje.substring(soapMensaje.indexOf(ARG1_INI) + 6, soapMensaje.indexOf(ARG1_FIN)), 
                                  Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "") + mensajeSoap.substring(mensajeSoap.indexOf(ARG1_FIN), mensajeSoap.length());
            }
            soapMessage = Utils.stringToSoap(mensajeSoap);
            System.out.println("---.FIN  SE CREA MENSAJE SOAP FIRMADO");				
        }
	    System.out.println("-------------------Envia a: " + url);
		msgRet = Utils.sendSoapMessage(soapMessage, url, null);
		return msgRet;
	}	
	
	/**
	 * Works in four stages. It parses the stored stream with Axiom and sets arg1 aside. It signs
	 * and Encriptador-processes arg0 when the remote checks allow. It then copies the envelope
	 * into a SOAP 1.2 SAAJ message for the whole-message signature, serializes it, drops the empty
	 * arg1 line, reparses it with Axiom and re-attaches the saved arg1 before an HTTP POST.
	 * Failures inside the try go to the Utils.vueGet handlers; when a handler returns, msgRet is
	 * still empty.
	 */
	private String procesaSoapVueTrx(int fila, JDialog owner)throws Exception {
        String msgRet = "";
        String urlService = "";
        HttpURLConnection httpConn = null;
        org.apache.axiom.soap.SOAPEnvelope soapEnvelope;
        ByteArrayInputStream envio;

        String formsId = (String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 11);
        String sysCd = (String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 3);
        // Unlike the legacy path, the first remote check gets column 3, the afr code set by
        // setGridXml, and the second gets column 11. Both run before the try, so anything they
        // throw reaches the send loop directly.
        boolean isSing = Utils.isSingVue(Index.VDES_SVR+"vdes_svr/isSign", sysCd);
        boolean isSingFormsId = Utils.isSingFormsIdVue(Index.VDES_SVR+"vdes_svr/isSignFormsId", formsId);
        try { 
            System.out.println(">>>>>>>>>>>>>>>>[FIRMA DE EDOC VUE]");
            urlService = (String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 7);
            ByteArrayInputStream soapMsg = new ByteArrayInputStream(new byte[]{});
            soapMsg = (ByteArrayInputStream)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 6);
            // The rewind is needed because an earlier send of the same row may have consumed this
            // stream.
            soapMsg.reset();
            // The DOM-capable Axiom implementation is requested here, and the same factory is used
            // again when the signed text is parsed back.
            OMMetaFactory omMetaFactory = OMAbstractFactory.getMetaFactory(OMAbstractFactory.FEATURE_DOM); 
            SOAPModelBuilder builder = OMXMLBuilderFactory.createSOAPModelBuilder(omMetaFactory, soapMsg, "UTF-8");
            envio = new ByteArrayInputStream(new byte[]{}); 
            soapEnvelope = builder.getSOAPEnvelope(); 
            OMElement soapBody=null;
            // soapBody and soapHeader are the first child elements of Body and Header, not Body
            // and Header themselves; arg0, arg1 and docPrcsType are looked up directly under them.
            soapBody = soapEnvelope.getBody().getFirstElement(); 
            OMElement soapHeader = soapEnvelope.getHeader().getFirstElement();
            //Se verifica si es documento temporal-T
            if("T".equals(
                soapHeader.getFirstChildWithName(
                    new QName("http://soapinterop.org/xsd", "docPrcsType")).getText())) {
                        throw new Exception(Mensajes.getById("no.permite.enviar.temporal"));
            }
            //Clonar adjunto arg1 (solo si existe)
            OMElement adjunto = soapBody.getFirstChildWithName(new QName("arg1"));
            OMElement adjuntoAC = null;
            if(adjunto != null){
                adjuntoAC = adjunto.cloneOMElement();
                adjunto.setText("");
            }
            //Extraer contenido de arg0 del SOAP
            String data = soapBody.getFirstChildWithName(new QName("arg0")).getText();
                          data = data.replace("xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"", "");
            System.out.println(">>>>>>>>>>>>>>>>[DATA]\n"+data);
            // SignVer is created with the prefixed text "ns0:SignVer" as its name and is appended
            // as the last child of the header's first element.
            OMElement omEle = OMAbstractFactory.getSOAP11Factory().createOMElement(new QName("ns0:SignVer"));
                      omEle.setText(Mensajes.getById("initdialog.versionFirmaDigitalEDoc"));
            soapHeader.addChild(omEle);
            Document dataSing = null;
            // A payload that starts with "<CODEH>", followed directly or after a single "\n" by
            // "<CODExporter>", goes to vueMultiSign. Any other start, including spaces or "\r\n"
            // between the two tags, goes to vueSignData.
            if(isSing && isSingFormsId){
                FirmadorXml firmadorXml = new FirmadorXml();
                if(!data.startsWith("<CODEH>\n<CODExporter>") && !data.startsWith("<CODEH><CODExporter>")) {
                    System.out.println("[SOPORTE PARA FIRMA SIMPLE]");
                    dataSing = firmadorXml.vueSignData(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), privateKey, certificadoPublico);
                }else{
                    System.out.println("[SOPORTE PARA MULTI FIRMA]");
                    dataSing = firmadorXml.vueMultiSign(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), privateKey, certificadoPublico);
                }
                // Setting these to null drops references to the source text, stream and
                // intermediate documents, so they can be garbage-collected before the next large
                // copy is built. data is then reused for the final arg0 text.
                data = null;
                soapMsg = null;
                if(Index.VUE_LOG)
                    System.out.println(">>>>>>>>>>>>>>>>[DATA FIRMADO]\n"+Utils.docToString(dataSing));
                Document documentoEncriptado = new Encriptador().encript(dataSing);		
                dataSing = null;
                documentoEncriptado.normalizeDocument();
                data = Utils.docToString(documentoEncriptado);
                documentoEncriptado = null;
                dataSing = null;
                if(Index.VUE_LOG)
                    System.out.println(">>>>>>>>>>>>>>>>[DATA FIRMADO CIFRADO]\n"+data);
            }			
			//Generar SOAP nativo		
            MessageFactory messageFactory = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL);
            SOAPMessage m = messageFactory.createMessage();		
            DOMResult res = new DOMResult(m.getSOAPPart());		
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Normaliza los saltos de linea del envelope a "\n"
            StringBuilder sbEnvelope = new StringBuilder();
            // Splitting on "\r\n", a lone "\r" or "\n" and appending "\n" to each piece turns
            // "a\r\nb\rc" into "a\nb\nc\n", so the parsed text has uniform line ends and one
            // trailing newline.
            for(String linea : soapEnvelope.toString().split("\\r?\\n|\\r")){
                sbEnvelope.append(linea).append("\n");
            }
            // The transform parses the Axiom envelope text straight into the SOAP part through
            // DOMResult, so m holds a copy of the edited envelope, including the emptied arg1 and
            // SignVer.
            transformer.transform(new StreamSource(new StringReader(sbEnvelope.toString())),res);
            soapEnvelope = null;
            // Only the first arg0 under the Body is set, and setTextContent stores data as escaped
            // character data.
            m.getSOAPPart().getEnvelope().getBody().getElementsByTagName("arg0").item(0).setTextContent(data);
            if(Index.VUE_LOG)
                System.out.println(">>>>>>>>>>>>>>>>[SOAP]\n"+Utils.soapMessageToStr(m));
            FirmaMensajeSoap firmaMensajeSoap = new FirmaMensajeSoap(keyStore, certificadoPublico, privateKey);
                             firmaMensajeSoap.firmarMensajeSoapVUE(m);
            data = null;
            String mensajeSoap = Utils.soapMessageToStr(m);
            m = null;
            Document docSoap = null;
            firmaMensajeSoap = null;
            if(Index.VUE_LOG)
                System.out.println(">>>>>>>>>>>>>>>>[SOAP FIRMADO]\n"+mensajeSoap);
            // The test looks for "<arg1/>" anywhere, but only a line whose trimmed text begins
            // with it is dropped. The element is therefore removed only when the serializer puts
            // it on its own line, and every kept line gets a trailing "\n".
            if(mensajeSoap.indexOf("<arg1/>") != -1){
                StringBuilder sbArg1 = new StringBuilder();
                for(String resultado : mensajeSoap.split("\\r?\\n|\\r")){
                    if(!resultado.trim().startsWith("<arg1/>"))
                        sbArg1.append(resultado).append("\n");
                }
                mensajeSoap = sbArg1.toString();
                sbArg1 = null;
            }
            if(Index.VUE_LOG)
                System.out.println(">>>>>>>>>>>>>>>>[SOAP SIN AGR1]\n"+mensajeSoap);
            ByteArrayInputStream read = new ByteArrayInputStream(mensajeSoap.getBytes(StandardCharsets.UTF_8));
            mensajeSoap = null;
            // Parsing the edited text again gives a fresh Axiom envelope. The saved arg1 clone is
            // then appended as the last child of the body's first element, after the signature
            // step has already run.
            soapEnvelope = OMXMLBuilderFactory.createSOAPModelBuilder(omMetaFactory, read, "UTF-8").getSOAPEnvelope();
            read = null;
            omMetaFactory = null;
            soapMsg = null;
            soapBody = soapEnvelope.getBody().getFirstElement();
            System.out.println(">>>>>>>>>>>>>>>>[SOAP SEND SIN AGR1]\n"+soapEnvelope.toString());
            if(adjuntoAC != null){
                soapBody.addChild(adjuntoAC);
                adjuntoAC = null;
                adjunto = null;
            }			            
            System.out.println(">>>>>>>>>>>>>>>>[SOAP FIRMADO + ADJUNTOS] envio: "+urlService);
            // The envelope is written straight into the POST body, and the SOAPAction header
            // carries the endpoint URL itself. The response stream goes to
            // Utils.vueResponseMessage, whose text becomes the return value.
            URL endpointUrl = new URL(urlService);
            httpConn = (HttpURLConnection)endpointUrl.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty( "accept-charset", "UTF-8");
            httpConn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            httpConn.setRequestProperty("SOAPAction", urlService);  
            try (OutputStream outReq = httpConn.getOutputStream()) {
                soapEnvelope.serialize(outReq, false);
            }
            try (InputStream is = httpConn.getInputStream()) {
                msgRet = Utils.vueResponseMessage(is);
            }
        }catch(OutOfMemoryError e){
            Utils.vueGetOutOfMemoryError(e);
        }catch(SocketException e){
            Utils.vueGetSocketException(urlService, e);
        }catch(IOException e){
            Utils.vueGetIOException(httpConn, urlService, e);
        }catch(Exception e){
            Utils.vueGetException(e);
        }finally{
            if(httpConn!=null)
                httpConn.disconnect();
            urlService = null;
            httpConn = null;
        }
        System.out.println("[RESPUESTA DE VDES]\n"+msgRet);
        return msgRet;
    }	
	
	/**
	 * Builds a PKCS#7 SignedData structure with the JDK's sun.security classes and puts its Base64
	 * text into the cttf_orgt body element. It then signs and sends the whole message like the
	 * other senders. No signing switch is checked here, so this row is always signed.
	 */
	private String procesaSoapPortalInfoUso(int fila, JDialog owner) throws Exception {
		String msgRet = "";
		
		// Cargar X509 desde formulario.
		PrivateKey privateKey = this.privateKey;
		X509Certificate certificadoPublico = this.certificadoPublico;
		String dataOid = "DATA_OID";
		String idSignature_oid = "sha256WithRSAEncryption_oid";
		SOAPMessage msgSoap = null;
		byte[] byte_dataSigned = null; 
		String user_nm = "register";
		// registroUnido is taken from the initial "register" value, so the signed content and its
		// digest cover these eight bytes even though user_nm is reassigned further down.
		byte[] registroUnido = user_nm.getBytes("UTF-8");
		String DIGEST_ALGO = "SHA-256";
		String signatureAlgorithm = "SHA256withRSA";
		
		String base64array = "";
		
		ByteArrayInputStream soapMsg = (ByteArrayInputStream)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 6);
		String url = (String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(fila, 7);
		soapMsg.reset();
		MessageFactory factory = MessageFactory.newInstance();
		soapMsg.reset();
		msgSoap = factory.createMessage(new MimeHeaders(), soapMsg);
		soapMsg.reset();
		
		// Objetos SOAP
		SOAPPart soapPart = msgSoap.getSOAPPart();		
		SOAPEnvelope envelope = soapPart.getEnvelope();
		SOAPHeader header = envelope.getHeader();		
		SOAPBody body = envelope.getBody();
    	
		System.out.println("SOAP");
		System.out.println(Utils.soapMessageToString(msgSoap));
		
		System.out.println ("valida que el soap no sea temporal");
		NodeList docPrcsTypes = header.getElementsByTagName("ns0:DocPrcsType");
		if("T".equals(docPrcsTypes.item(0).getTextContent())) {
			throw new Exception(Mensajes.getById("no.permite.enviar.temporal"));
		}
		SOAPElement soapElement = header.addChildElement("SignVer", "ns0", "http://soapinterop.org/xsd");
		soapElement.addTextNode(Mensajes.getById("initdialog.versionFirmaDigitalEDoc"));
		docPrcsTypes.item(0).getParentNode().appendChild(soapElement);
		msgSoap.saveChanges();
			
		// The stream was reset after parsing, so this read starts at the beginning; the
		// ASCII-folded name replaces the first user_nm element in the body.
		user_nm = Utils.getTagXMLofSOAP(soapMsg,"user_nm");
		user_nm = Normalizer.normalize(user_nm, Normalizer.Form.NFD);
		user_nm = user_nm.replaceAll("[^\\p{ASCII}]", "");
		body.getElementsByTagName("user_nm").item(0).setTextContent(user_nm);

		// 1. Algoritmo de Digest
		AlgorithmId[] digestAlgorithmIds = new AlgorithmId[] { AlgorithmId.get(DIGEST_ALGO) };
		MessageDigest messageDigest = MessageDigest.getInstance(DIGEST_ALGO);
		// 2. Digest de los datos
		messageDigest.update(registroUnido);
		byte[] digest = messageDigest.digest();

		// 3. Datos firmados.
		PKCS9Attribute[] signedAttributes = new PKCS9Attribute[] {
				new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, Utils.retContentInfo(dataOid)),
				new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, new Date()),
				new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, digest) 
			};		
		
		PKCS9Attributes authenticatedAttributes = new PKCS9Attributes(signedAttributes);
		// 4. encrypted_digest.
		Signature signature = Signature.getInstance(signatureAlgorithm);
		
		signature.initSign(privateKey);
		signature.update(authenticatedAttributes.getDerEncoding());
		byte[] encrypted_digest = signature.sign();
		
		// 5. Contenido.
		ContentInfo content = new ContentInfo(
				Utils.retContentInfo(dataOid),
				new DerValue(DerValue.tag_OctetString, registroUnido));
		
		// 6. Lista de certificados.
		X509Certificate[] certificateChain = new X509Certificate[1];
		certificateChain[0] = certificadoPublico;
		BigInteger serialNumber = certificateChain[0].getSerialNumber();
		
		// 7. Datos firmados completos.
		SignerInfo signerInfo = new SignerInfo(
				new X500Name(certificateChain[0].getIssuerDN().getName()),
				serialNumber,
				AlgorithmId.getAlgorithmId(DIGEST_ALGO),
				authenticatedAttributes,
				new AlgorithmId(Utils.retAlgorithmId(idSignature_oid)),
				encrypted_digest, null);
		System.out.println("si.getDigestAlgorithmId(): "+signerInfo.getDigestAlgorithmId());
		System.out.println("si.getDigestAlgorithmId().getOID(): "+signerInfo.getDigestAlgorithmId().getOID());
		SignerInfo[] signerInfos = new SignerInfo[] { signerInfo };
		// The certificate list holds only the signing certificate. encodeSignedData writes the DER
		// form into a DerOutputStream, whose bytes are then Base64-encoded and wrapped by
		// Utils.getWithHeadPkcs7.
		PKCS7 pkcs7Signed = new PKCS7(digestAlgorithmIds, content, certificateChain, signerInfos);
		ByteArrayOutputStream byteArrayOutputStream = new DerOutputStream();
		pkcs7Signed.encodeSignedData(byteArrayOutputStream);
		byte_dataSigned = byteArrayOutputStream.toByteArray();
		byteArrayOutputStream = null;
		base64array = Utils.toBase64(byte_dataSigned);
		base64array = Utils.getWithHeadPkcs7(base64array); //Agrega encabezado a base64
		System.out.println("------------base64array------------------");
		System.out.println(base64array);
		byte_dataSigned = null;
		// Only the first cttf_orgt element gets the value. The message is saved before
		// FirmaMensajeSoap signs it, so the signature covers this field.
		body.getElementsByTagName("cttf_orgt").item(0).setTextContent(base64array);
		msgSoap.saveChanges();
		
		FirmaMensajeSoap firmaMsgSoap = new FirmaMensajeSoap(keyStore, this.certificadoPublico, this.privateKey);
		firmaMsgSoap.firmarMensajeSoap(msgSoap);
		
		DOMSource domSource = new DOMSource(firmaMsgSoap.toDocument(msgSoap));
        msgSoap.getSOAPPart().setContent(domSource);
		msgSoap.saveChanges();
		
		System.out.println("---.FIN  SE CREA MENSAJE SOAP FIRMADO");

		System.out.println("-------------------Envia a: " + url);		

		msgRet = Utils.sendSoapMessage(msgSoap, url,null);

		return msgRet;
	}		
	
	/**
	 * Chooser used on Windows: each step runs inside AccessController.doPrivileged, and the chosen
	 * files end up in archivos. Cancelling or closing the dialog returns null, which also clears
	 * any earlier selection; an exception is only printed and leaves archivos as it was.
	 */
	private void cargarXML() {
		 try {
				final JFileChooser fileChooser = (JFileChooser)AccessController.doPrivileged(new PrivilegedAction()      {
					public Object run(){
						return new JFileChooser(new  File("."));
					}
				});
		        
				fileChooser.setAcceptAllFileFilterUsed(false);
				fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(" Todos e-Doc Aduana (*.xml;*.zip) ", "xml","zip"));
				fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(" e-Doc Aduana (*.xml) ", "xml"));
				fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(" e-Doc Aduana (*.zip) ", "zip"));
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		         
		         // new File("Desktop") has no parent in its path, so getParentFile returns null,
		         // and JFileChooser.setCurrentDirectory(null) moves the chooser to the user's
		         // default directory instead of the "." given to the constructor.
		         final File directory = (File)AccessController.doPrivileged(new PrivilegedAction() {
		             public Object run(){
		             	return  new File("Desktop").getParentFile();
		             }
		             });			
							
							File[] file = (File[]) AccessController.doPrivileged(new PrivilegedAction() {
								
								public Object run() {
									File[] file = null;
									fileChooser.setCurrentDirectory(directory);
									fileChooser.setMultiSelectionEnabled(true);

									if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
										file = fileChooser.getSelectedFiles();
										if (file != null && file.length > 0) {
											for (int  i = 0;  i < file.length;   i++) {
												System.out.println("file[" + i + "]: " + file[i]);
											}
										}
									}
									return file;
								}
							});
				
				archivos = file;
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	}	
	
	/**
	 * Same chooser as cargarXML without doPrivileged, opening in "." with a new, never-displayed
	 * JDialog as parent. It serves both the Unix/Linux and Mac flags, and cancelling sets archivos
	 * to null here as well.
	 */
	private void cargarXMLMac() {
		 try {
			 
			 System.out.println(" cargaXML 1 ");
	
			final JFileChooser fileChooser = new JFileChooser(new  File("."));
		
			System.out.println(" cargaXML 2 ");
	        
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(" Todos e-Doc Aduana (*.xml;*.zip) ", "xml","zip"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(" e-Doc Aduana (*.xml) ", "xml"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(" e-Doc Aduana (*.zip) ", "zip"));
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			
			File[] file = null;
			
			fileChooser.setMultiSelectionEnabled(true);
			
			System.out.println(" cargaXML 3 ");
			if (fileChooser.showOpenDialog(new JDialog()) == JFileChooser.APPROVE_OPTION) {
				
				System.out.println(" cargaXML 4 ");
				file = fileChooser.getSelectedFiles();
				if (file != null && file.length > 0) {
					System.out.println(" cargaXML 5 ");
					for (int i = 0; i < file.length; i++) {
						System.out.println("file[" + i + "]: " + file[i]);
					}
				}
			}
			
		      System.out.println(" cargaXML 6");
			archivos = file;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
}

	/**
	 * Returns the shared static array, so the result reflects the last selection made by any
	 * instance.
	 */
	public File[] getArchivos() {
		return archivos;
	}

	/**
	 * Send worker. doInBackground validates the choice, password, table and selection, loads the
	 * key material into the outer fields, then processes each checked row still in
	 * ESTADO_INICIAL_ENVIO in table order, publishing a percentage before each one. The Double
	 * result is always null. done() never calls get(), so an exception from doInBackground stays
	 * inside the worker after its dialog is shown.
	 */
	class TareaEnviarEdoc extends SwingWorker< Double, Integer > {
		private final JProgressBar progreso;

		public TareaEnviarEdoc( JProgressBar progreso){
			this.progreso = progreso;
		}

		@Override
		protected Double  doInBackground() throws Exception{
			boolean haySeleccion = false;
			 rowSelectNoProcesadosEnviar=0;
			 FirmadorXml  firmadorXml = null;
			 
			jbEnviar.setEnabled(false);
			int rowCount = Index.getJtpTablePanelBandejaDoc().getJTable().getRowCount();
			
			p11 = Index.getP11AccessManager();
			 Index.getStatusPanel().getJpContrasenia().getText();
			 
			
			 // Each validation first shows a dialog and then throws. The exception ends
			 // doInBackground, done() still runs, and Enviar, disabled above, is enabled again.
			 if(RadioButtonPanelActionListener.getChoice() == null){
					ShowDialog.showCertEnArchivoExceptionMessage(new JDialog(), "buttonpanel.msg.error.leer.choice");
					throw new RuntimeException(Mensajes.getById("buttonpanel.msg.error.leer.choice"));
				 }
				 
			if(Index.getStatusPanel().getJpContrasenia().getText().trim().length()==0){
				 ShowDialog.showCertEnArchivoExceptionMessage(new JDialog(), "ingrese.contrasenia");
				 throw new RuntimeException(Mensajes.getById("ingrese.contrasenia"));
			 }
				 
			if(Index.getJtpTablePanelBandejaDoc().getJTable().getRowCount()==0){
				ShowDialog.showCertEnArchivoExceptionMessage(new JDialog(), "buttonpanel.msg.error.sin.archivo.cargado");
				throw new RuntimeException(Mensajes.getById("buttonpanel.msg.error.sin.archivo.cargado"));
			}
					
			
			 // This first pass only counts: haySeleccion notes any checked row, and
			 // rowSelectNoProcesadosEnviar counts checked rows still in the initial state. If
			 // every selected row is already processed the count is 0, but the second loop then
			 // never enters its body, so the percentage never divides by that zero.
			 for(int x=0;x<rowCount;x++){
				 if("true".equals(Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(x, 0).toString())){
					 haySeleccion = true;
					 if(Index.ESTADO_INICIAL_ENVIO.equals(Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(x, TablePanelBandejaDoc.COLUMNA_ESTADO).toString()))
						 rowSelectNoProcesadosEnviar++;
				  }
			}			
			
			if(!haySeleccion){
					 ShowDialog.showCertEnArchivoExceptionMessage(new JDialog(), "buttonpanel.msg.error.no.hay.archivo.seleccionado");
					 throw new RuntimeException(Mensajes.getById("buttonpanel.msg.error.no.hay.archivo.seleccionado"));
			}
				 
				// The key store comes from the status panel. The certificate and key are read
				// inside one try, so any failure becomes a single message and a RuntimeException,
				// stopping the send before any row.
				keyStore = Index.getStatusPanel().getKeyStore(); 
				
				if (keyStore == null ) {
					ShowDialog.showCertEnArchivoExceptionMessage(new JDialog(), "buttonpanel.msg.error.leer.choice");
					throw new RuntimeException(Mensajes.getById("buttonpanel.msg.error.leer.choice"));
				}
				
				//Obtener certificado.
				try {
					certificadoPublico =  Index.getStatusPanel().getX509Certificate();
					privateKey = Index.getStatusPanel().getPrivateKey();
				} catch (Exception e1) {
					e1.printStackTrace();
					ShowDialog.showMessage(new JDialog(), Mensajes.getById("buttonpanel.msg.error.obtener.certificado") + " ERROR [" + e1.getMessage() + "]");
					throw new RuntimeException(Mensajes.getById("buttonpanel.msg.error.obtener.certificado")+" ERROR ["+e1.getMessage()+"]");
				}	
				
			int i = 0;
			// rowLeidas labels the loop for the cancellation break. i counts rows actually
			// attempted, so with three pending rows the values published are 0, 33 and 66 before
			// each row, and 100 after the loop.
			rowLeidas: for(int row=0; row < rowCount; row++) {
				
					if(isCancelled())
						break rowLeidas;
					
					String urlWebService = "";
					FirmadorXml firmadorXmlSoap = null;
					
					String msgRetornado = "";

					if( "true".equals(Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(row, 0).toString())
						&& Index.ESTADO_INICIAL_ENVIO.equals((String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(row,TablePanelBandejaDoc.COLUMNA_ESTADO))){
						publish(Math.min(100 *i / rowSelectNoProcesadosEnviar, 100));
						try{
							// When the global switch is on, a row with a non-empty signedInfo in
							// column 9 gets the bandeja.doc.col.5.3 state and col.8.2 observation
							// and is skipped without sending. "".endsWith(signedInfo) is true only
							// for an empty string, so any non-empty value triggers the skip. The
							// continue also bypasses i++, so skipped rows do not advance the
							// percentage.
							if (Index.ENVIA_SOAP_FIRMADO) {
								String signedInfo = (String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(row, 9);
								System.out.println("signedInfo:::++" +signedInfo);
								if (signedInfo != null && !"".endsWith(signedInfo)) {
									Index.getJtpTablePanelBandejaDoc().getJTable().setValueAt(Mensajes.getById("bandeja.doc.col.5.3"),row, TablePanelBandejaDoc.COLUMNA_ESTADO);
									Index.getJtpTablePanelBandejaDoc().getJTable().setValueAt(Mensajes.getById("bandeja.doc.col.8.2"),row, TablePanelBandejaDoc.COLUMNA_OBSERVACION);
									Index.getJtpTablePanelBandejaDoc().getJTable().repaint();
									continue;
								}	
							}
							
							// procesaEVU gets a fresh JDialog as owner. The reply has its
							// namespaces removed before Utils.getMsgRespuestaEcuapass splits it
							// into an id and a text; id "001" sets the bandeja.doc.col.5.2 state,
							// and any other id sets col.5.3.
							msgRetornado = procesaEVU(row, new JDialog());
							String mensajes[] = new String[2];
							
							String sysCd =  (String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(row, 3); 
							String formsId = (String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(row, 11);
							mensajes = Utils.getMsgRespuestaEcuapass(Utils.removeNamespaces(msgRetornado), sysCd, formsId);
					        String msgId = mensajes[0];
					        String msgRespuesta = mensajes[1];
							
							if("001".equals(msgId)){
								Index.getJtpTablePanelBandejaDoc().getJTable().setValueAt(Mensajes.getById("bandeja.doc.col.5.2"),row,TablePanelBandejaDoc.COLUMNA_ESTADO);
							}else{
								Index.getJtpTablePanelBandejaDoc().getJTable().setValueAt(Mensajes.getById("bandeja.doc.col.5.3"),row,TablePanelBandejaDoc.COLUMNA_ESTADO);
							}
							// The observation cell keeps the parsed text, the separator message,
							// the full raw reply and the processing time.
							Index.getJtpTablePanelBandejaDoc().getJTable().setValueAt(msgRespuesta + Mensajes.getById("bandeja.doc.col.8.3") + msgRetornado+"\n\nFecha Proceso: ["+new Date().toString()+"]",row, TablePanelBandejaDoc.COLUMNA_OBSERVACION);
							Index.getJtpTablePanelBandejaDoc().getJTable().repaint();
							
						}catch(ProviderException pe){
							pe.printStackTrace();
							ShowDialog.showExceptionMessage(new JDialog() , pe.getMessage());
						}catch(P11Exception p11e){
							p11e.printStackTrace();
							ShowDialog.showExceptionMessage(new JDialog() , p11e.getMessage());
						}catch(InterruptedException ie){
							ie.printStackTrace();
							String mensaje = Mensajes.getById("buttonpanel.msg.error.cancela.envio.usuario")+" DETALLE DEL ERROR: [" + ie.getMessage() +"] \n\nFecha Proceso: ["+new Date().toString()+"]";
							Index.getJtpTablePanelBandejaDoc().getJTable().setValueAt(Mensajes.getById("bandeja.doc.col.5.3"),row, TablePanelBandejaDoc.COLUMNA_ESTADO);
							Index.getJtpTablePanelBandejaDoc().getJTable().setValueAt(mensaje,row, TablePanelBandejaDoc.COLUMNA_OBSERVACION);
							Index.getJtpTablePanelBandejaDoc().getJTable().repaint();						
						}catch(SOAPException soape){
							soape.printStackTrace();
							String mensajeError = Mensajes.getById("buttonpanel.msg.error.no.conecta.web.service").replace("{0}",
									(String)Index.getJtpTablePanelBandejaDoc().getJTable().getValueAt(row, 7));
									String mensaje = mensajeError+" ERROR DOCUMENTO: [" + soape.getMessage()+"] \n\nFecha Proceso: ["+new Date().toString()+"]";
							Index.getJtpTablePanelBandejaDoc().getJTable().setValueAt(Mensajes.getById("bandeja.doc.col.5.3"),row, TablePanelBandejaDoc.COLUMNA_ESTADO);
							Index.getJtpTablePanelBandejaDoc().getJTable().setValueAt(mensaje,row, TablePanelBandejaDoc.COLUMNA_OBSERVACION);
							Index.getJtpTablePanelBandejaDoc().getJTable().repaint();						
						}catch(Exception ee){
							ee.printStackTrace();
							String mensaje = ee.getMessage()+"\n\nFecha Proceso: ["+new Date().toString()+"]";
							Index.getJtpTablePanelBandejaDoc().getJTable().setValueAt(Mensajes.getById("bandeja.doc.col.5.3"),row, TablePanelBandejaDoc.COLUMNA_ESTADO);
							Index.getJtpTablePanelBandejaDoc().getJTable().setValueAt(mensaje,row, TablePanelBandejaDoc.COLUMNA_OBSERVACION);
							Index.getJtpTablePanelBandejaDoc().getJTable().repaint();						
						}
					  i++;
					}
			}
			
			// Math.max keeps the final division defined when no row was pending; when i equals the
			// count, this publishes 100.
			publish(Math.min((100 *i) / Math.max(rowSelectNoProcesadosEnviar, 1), 100));

			return null;
		}

		@Override
		protected void done() {
			System.out.println("done() esta en el hilo " + Thread.currentThread().getName());
			jbEnviar.setEnabled(true);
			dialogoProgresoEnviar.setVisible(false);
		}
		
		@Override
		protected void process(List<Integer> segmentos){
			System.out.println("process() esta en el hilo " + Thread.currentThread().getName());
			progreso.setValue(segmentos.get(segmentos.size() - 1));
			// Rounded up from the percentage, so 1 of 3 rows (33%) reads "1 de 3".
			int bytes = (rowSelectNoProcesadosEnviar * segmentos.get(segmentos.size() - 1) + 99) / 100;
			String texto = bytes + " de " + rowSelectNoProcesadosEnviar + " Procesados. " + segmentos.get(segmentos.size() - 1) + "% Completado.";
			progreso.setString(texto);
		}
	
	}
	
	/**
	 * Load worker. It clears the table, opens the chooser for the current OS and counts the rows
	 * to expect. It then parses every XML file and zip entry through setGridXml into one array
	 * that replaces the table content at once. A failure in any file aborts the whole load: the
	 * error is shown, the table is emptied and the exception ends the worker.
	 */
	class TareaCargar extends SwingWorker< Double, Integer > {
		private final JProgressBar progreso;

		public TareaCargar( JProgressBar progreso){
			this.progreso = progreso;
		}

		@Override
		protected Double  doInBackground() throws Exception {
			jbCargar.setEnabled(false);
			rowSelectNoProcesadosCargar = 0;
			Index.getJtpTablePanelBandejaDoc().setLlenarTabla((Object[][]) null);
			Index.getJTab().repaint();
			// Each true OsInfo flag opens a chooser. If none is true, archivos keeps the previous
			// selection and those files are loaded again.
			if (OsInfo.isWindows) {
				
				cargarXML();
			}
			
			if (OsInfo.isUnixLinux) {
				cargarXMLMac();
			}
			
			if (OsInfo.isMac) {
				cargarXMLMac();
			}
			
			try {
				// A cancelled chooser leaves archivos null, so nothing is loaded, the table stays
				// empty and Enviar stays as it was.
				if (archivos != null && archivos.length > 0) {
					int totalFile = 0;
					for (int i = 0; i < archivos.length; i++) {
						System.out.println("file[" + i + "]: " + archivos[i]);
						// The extension is everything from the last dot of the absolute path. A
						// path with no dot makes substring(-1, ...) throw, and the catch reports
						// that as a read error.
						String ext = archivos[i].getAbsolutePath().substring(
								archivos[i].getAbsolutePath().lastIndexOf('.'),
								archivos[i].getAbsolutePath().length());
						System.out.println("ext:" + ext);
						// ".zip" in any case, as the chooser's filter accepts it, is read as a zip.
						if (".zip".equalsIgnoreCase(ext)) {
							// Two passes are needed because the array is sized before parsing.
							// This pass counts entries with Utils.totalFileZip, and the second
							// pass must produce exactly that many rows from Utils.getZipToByte,
							// since filaGrid cannot grow. For example, a.xml plus a zip counted at
							// 3 gives totalFile 4.
							totalFile += Utils.totalFileZip(archivos[i].getAbsolutePath());
						} else {
							totalFile++;
						}
					}
					rowSelectNoProcesadosCargar = totalFile;
					System.out.println("totalFile xml y zip:" + totalFile);
					// Each slot is later replaced by the twelve-element array returned by
					// setGridXml.
					Object[][] filaGrid = new Object[totalFile][6];
					int filaLectura = 0;
					for (int i = 0; i < archivos.length; i++) {
						System.out.println("file[" + i + "]: " + archivos[i]);
						String ext = archivos[i]
								.getAbsolutePath()
								.substring(
										archivos[i]
												.getAbsolutePath()
												.lastIndexOf('.'),
										archivos[i]
												.getAbsolutePath().length());
						System.out.println("ext:" + ext);
						if (".zip".equalsIgnoreCase(ext)) {
							System.out.println("inicia extraer file to zip "
									+ new Date().toString());
							List<byte[]> xmlZip = Utils.getZipToByte(archivos[i]
									.getAbsolutePath());
							System.out.println("finaliza extraer file to zip "
									+ new Date().toString());
							Iterator<byte[]> zipCont = xmlZip.iterator();
							while (zipCont.hasNext()) {
								// The percentage is published before each row, so four rows give
								// 0, 25, 50 and 75; the publish after the table is filled brings
								// it to 100.
								publish(Math.min(100 *filaLectura / rowSelectNoProcesadosCargar,100));
								System.out.println("leer file: "
										+ new Date().toString());
								byte[] data = zipCont.next();

								ByteArrayInputStream xml = new ByteArrayInputStream(data);

								// Each row gets its own stream over its bytes; the row keeps that
								// stream at index 6, and the send path reads it again.
								filaGrid[filaLectura] = setGridXml(xml, new JDialog());

								filaLectura++;
								System.out.println("filaGrid:" + filaLectura);

							}
						} else {
							publish(Math.min(100 *filaLectura / rowSelectNoProcesadosCargar,100));
							File f = new File(archivos[i].getAbsolutePath());

							ByteArrayInputStream xml = new ByteArrayInputStream(
									Utils.getBytesFromFile(f));

							filaGrid[filaLectura] = setGridXml(xml, new JDialog());

							filaLectura++;
						}

					}
					Index.getJtpTablePanelBandejaDoc().setLlenarTabla(filaGrid);
					filaGrid = (Object[][]) null;
					Index.getJTab().repaint();
					publish(Math.min((100 *filaLectura) / rowSelectNoProcesadosCargar,100));
					// Enviar is enabled only after a load that finished without an exception.
					jbEnviar.setEnabled(true);

				}

			} catch (Exception ex) {
				ex.printStackTrace();
				String mensajeError =  Mensajes.getById("buttonpanel.msg.error.leer.archivo").replace("{0}", "[" + ex.getMessage() + "]");
				ShowDialog.showMessage(new JDialog(),mensajeError);
				Index.getJtpTablePanelBandejaDoc().setLlenarTabla((Object[][]) null);
				// Rethrowing ends doInBackground with an exception the worker stores; done() still
				// enables Cargar and hides the dialog.
				throw new RuntimeException(ex);
			}
			
			
			
			
			return null;
		}

		@Override
		protected void done() {
			System.out.println("done() esta en el hilo " + Thread.currentThread().getName());
			jbCargar.setEnabled(true);
			dialogoProgresoCargar.setVisible(false);
		}
		
		@Override
		protected void process(List<Integer> segmentos){
			System.out.println("process() esta en el hilo " + Thread.currentThread().getName());
			progreso.setValue(segmentos.get(segmentos.size() - 1));
			int bytes = (rowSelectNoProcesadosCargar * segmentos.get(segmentos.size() - 1) + 99) / 100;
			String texto = bytes + " de " + rowSelectNoProcesadosCargar + " Cargados. " + segmentos.get(segmentos.size() - 1) + "% Completado.";
			progreso.setString(texto);
			
		}
	
	}	
	
	/**
	 * Turns one SOAP payload into a table row. Header values come from Utils.setSoapHeaderVO, the
	 * endpoint template is found by key lookups in Mensajes, and {0} is replaced by a server base.
	 * The stream is reset after reading, so the row stores it positioned at the start.
	 */
	public Object[] setGridXml(ByteArrayInputStream xml,JDialog owner)throws Exception{
		Object[] filaxGrid;
		
		SoapHeaderVO soapHeaderVO = Utils.setSoapHeaderVO(xml);
		xml.reset();
		String user = soapHeaderVO.getUser_id();
		String rcsd_edoc_afr_cd = soapHeaderVO.getRcsd_edoc_afr_cd();
		String rcsd_edoc_type_cd = soapHeaderVO.getRcsd_edoc_type_cd();
		String servicio = null;
		String urlWs = null;
		
		// Without targetWs, the endpoint template comes from the key "modulo.edoc." plus the afr
		// code; with one, it is a vdes_svr path and the label text is fixed.
		if(soapHeaderVO.getTargetWs() == null){
			urlWs = Mensajes.getId("modulo.edoc."+rcsd_edoc_afr_cd);
			servicio = "["+rcsd_edoc_type_cd+"] "+Mensajes.getById("tipo.edoc.desc."+rcsd_edoc_type_cd);
		}else{
			urlWs = "{0}vdes_svr/"+soapHeaderVO.getTargetWs();
			servicio = "["+rcsd_edoc_type_cd+"] "+"Solicitud VUE";
		}
		
		
		String signedInfo = soapHeaderVO.getSignedInfo();
		String metodoServicio = soapHeaderVO.getMetodoServicio();
		String smtNo;
		// Code "009" needs no delivery number and keeps the endpoint found so far. Every other
		// code must have a non-empty smt_no or the file is rejected, which aborts the whole load.
		if("009".equals(rcsd_edoc_afr_cd)){
			smtNo="N/A";
		}else{
			smtNo = soapHeaderVO.getSmt_no();
			if(smtNo == null || "".equalsIgnoreCase(smtNo)){
				throw new Exception("El archivo SOAP no tiene n\ufffdmero de entrega. ");
			}
			String mensajeId = "";
			// The code treats "nullkey" from Mensajes.getId as a missing key. For afr "001" and
			// type "S03": if "modulo.edoc.001" was missing, "modulo.edoc.S03" is tried; then
			// "modulo.edoc.001.S03", when present, overrides whichever was chosen, even a targetWs
			// path.
			if("nullkey".equals(urlWs)) {
				mensajeId = "modulo.edoc."+rcsd_edoc_type_cd;
				if(!"nullkey".equals(Mensajes.getId(mensajeId))){
					urlWs = Mensajes.getId(mensajeId);
					System.out.println(mensajeId);System.out.println("urlWs de ["+mensajeId+"] :"+urlWs);
				}				
			}
			//Servicio y tipo de documento para modificar urlWs
			mensajeId = "modulo.edoc."+rcsd_edoc_afr_cd+"."+rcsd_edoc_type_cd;
			if(!"nullkey".equals(Mensajes.getId(mensajeId))){
				urlWs = Mensajes.getId(mensajeId);
				System.out.println(mensajeId);
				System.out.println("urlWs de ["+mensajeId+"] :"+urlWs);
			}
		}
		// A template that names vdes_svr, such as "{0}vdes_svr/x", takes Index.VDES_SVR; anything
		// else takes Index.CDES_SVR. A template still equal to "nullkey" has no {0}, stays
		// unchanged, and later makes procesaEVU throw its not-implemented error.
		if(urlWs.toLowerCase().indexOf("vdes_svr") != -1)
			urlWs = urlWs.replace("{0}", Index.VDES_SVR);
		else
			urlWs = urlWs.replace("{0}", Index.CDES_SVR);
		
		System.out.println("urlWs final:"+urlWs);
		// Positions match the column numbers the senders read. 0 is the checked flag, true so new
		// rows start selected. 3 is the afr code read as sysCd, and 4 is the bracketed label
		// tested for "067" and "069". 5 starts as ESTADO_INICIAL_ENVIO, 6 is the stream and 7 the
		// endpoint. 9 is signedInfo, 10 the method name compared with the large-import value, and
		// 11 the type code read as formsId.
		filaxGrid = new Object[]{true /* check */, 
				smtNo /* numero de entrega */,
				user /* usuario */,
				rcsd_edoc_afr_cd /* rcsdEdocAfrCd */, 
				servicio /* tipo de doc. */,
				Index.ESTADO_INICIAL_ENVIO /* estado */,
				xml /* soap en bytes */,
				urlWs /* endpoint */, 
				"", 
				signedInfo, 
				metodoServicio,
				rcsd_edoc_type_cd /* tipo de doc. ecuapass */ };
			
		return filaxGrid;
	}	
}
