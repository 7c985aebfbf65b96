/*
 * Starts the signing program and holds its settings as static fields that other classes read
 * through Index. main fixes line.separator to "\n" and builds the frame on the event thread. The
 * constructor takes the first argument as the instance key for looking up server and URL messages,
 * reads option flags from all arguments and sets proxy properties. It then builds and centres the
 * window, optionally checks the program version, and downloads the public certificate, exiting
 * after 50 failed tries. The panels and the P11AccessManager are created once, when the class
 * loads, and shared through static getters.
 */
package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.general.OsInfo;
import ec.gov.informatica.firmadigital.general.ShowDialog;
import ec.gov.informatica.firmadigital.general.Utils;
import ec.gov.informatica.firmadigital.lang.Mensajes;
import ec.gov.informatica.firmadigital.p11.P11AccessManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.util.Base64;

public class Index  extends JFrame {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so every Index adds its components to this same panel when initComponents runs.
	 */
	public static JPanel jpTab = new JPanel();
	private static TablePanel jtpTablePanel = TablePanel.getInstance();
	private static StatusPanel jsStatusPanel = StatusPanel.getInstance();
	private static ProgressSendEdoc progressSendEdoc;
	private static TablePanelBandejaDoc jtpTablePanelBandejaDoc = TablePanelBandejaDoc.getInstance();
	/**
	 * Single manager instance; HsmViewActionListener gets it through getP11AccessManager to open
	 * the chosen token.
	 */
	private static P11AccessManager p11AccessManager = P11AccessManager.getInstance();	
	public static String INSTANCIA = null;
	public static String CDES_SVR = null;
	public static String VDES_SVR = null;
	/**
	 * Initial state for sending documents, read from the message key when the class loads.
	 */
	public static String ESTADO_INICIAL_ENVIO = Mensajes.getById("bandeja.doc.col.5.1");
	public static String PUBLICKEY_CER_URL = null;
	public static boolean ENVIA_SOAP_FIRMADO = true;
	public static boolean COMPRUEBA_VERSION_APLICATIVO = true;
	public static String URL_ULTIMA_VERSION_FIRMA_EDOC_ADUANA = null;
	public static boolean  ACTIVA_PROXY = false;
	public static String PROXY_HOST = null;
	public static String PROXY_PORT = null;
	public static X509Certificate PUBLIC_KEY_CER = null;
	public static boolean ACTIVA_CERT_ARCHIVO = true;
	public static boolean VUE_LOG = false;
	
	public Index(Frame parent, boolean modal, String instancia[]) {
		super(Mensajes.getById("initdialog.versionFirmaDigitalEDoc"));
		LookAndFeelDemo.initLookAndFeel();
		// Without arguments there is no instance key for the lookups below, so the program shows
		// an error and exits.
		if(instancia == null || instancia.length == 0) {
			ShowDialog.showCertEnArchivoExceptionMessage(null, 
					"error.parametro.no.existe");
			System.exit(0);
		}
		System.out.println("arg.length:" + instancia.length);
		
		for(int i = 0;i < instancia.length;i++) {
			if(instancia[i].startsWith("--proxy-host=")) {
				PROXY_HOST = instancia[i].split("=")[1];
				System.out.println("PROXY_HOST:" + PROXY_HOST);
			}
			if(instancia[i].startsWith("--proxy-port=")) {
				// Only the port flag turns the proxy on; without the host flag no proxy is set.
				ACTIVA_PROXY = true;
				PROXY_PORT = instancia[i].split("=")[1];
				System.out.println("PROXY_PORT:" + PROXY_PORT);
			}
			if("--no-cert-file".equals(instancia[i])) {
				ACTIVA_CERT_ARCHIVO = false;
				System.out.println("ACTIVA_CERT_ARCHIVO:" + ACTIVA_CERT_ARCHIVO);
			}
			if("--version-check=false".equals(instancia[i])) {
				COMPRUEBA_VERSION_APLICATIVO = false;
				System.out.println("COMPRUEBA_VERSION_APLICATIVO:" + 
						COMPRUEBA_VERSION_APLICATIVO);
			}
			if("--soap-sign=false".equals(instancia[i])) {
				ENVIA_SOAP_FIRMADO = false;
				System.out.println("ENVIA_SOAP_FIRMADO:" + 
						ENVIA_SOAP_FIRMADO);
			}
			if("--vue-log".equals(instancia[i])) {
				VUE_LOG = true;
				System.out.println("VUE_LOG:" + 
						VUE_LOG);
			}
		}
		
		// Proxy properties are set only when both flags were given, and the same host and port are
		// used for plain and TLS connections.
		if(ACTIVA_PROXY && PROXY_HOST != null) {
			System.setProperty("http.proxyHost", PROXY_HOST);
			System.setProperty("http.proxyPort", PROXY_PORT);

			System.setProperty("https.proxyHost", PROXY_HOST);
			System.setProperty("https.proxyPort", PROXY_PORT);
		}
		
		System.out.println("Separador de Linea:\"" 
				+ System.getProperty("line.separator") + "\"");
		
		// The first argument selects the message keys; with first argument "abc" the server value
		// comes from key "cdes_svr.abc", and the certificate address comes from
		// "publickey.cer.url.abc".
		CDES_SVR = Mensajes.getById("cdes_svr." + instancia[0]);
		VDES_SVR = Mensajes.getById("vdes_svr." + instancia[0]);
		INSTANCIA = instancia[0];
		PUBLICKEY_CER_URL = Mensajes.getById("publickey.cer.url." + instancia[0]);
		URL_ULTIMA_VERSION_FIRMA_EDOC_ADUANA = Mensajes.getById("checkFirmaEDocAduanaVersion." +
				instancia[0]);
		// INSTANCIA must be set before initComponents, which puts it in the title. initPosition
		// relies on the preferred size that pack in initComponents has computed.
		initComponents();
		initPosition();
		initVarios();
		setResizable(false); 
		
		if (COMPRUEBA_VERSION_APLICATIVO) {
			Utils.checkFirmaEDocAduanaVersion();
		}
        System.setProperty("java.net.preferIPv4Stack", "true");
       //BEGIN: GetPublicKey
     	int i = 0;
     	// i counts failed downloads or parses; a success sets it to 50 to leave the loop. The PEM
     	// markers are removed, the rest is Base64-decoded and parsed as X.509. On the 50th failure
     	// of any kind the error is shown and the program exits, so 49 failures followed by a
     	// success still continue with PUBLIC_KEY_CER set.
     	do {
     		System.out.println("leerPublicKeyCerUrlToString:" + i);
	     	try {
	     		byte[] binaryCertificatePEM = Base64.decode(Utils.leerPublicKeyCerUrlToString()
						.replaceAll("-----BEGIN CERTIFICATE-----", "")
						.replaceAll("-----END CERTIFICATE-----", ""));
					PUBLIC_KEY_CER =  (X509Certificate)CertificateFactory.getInstance("X.509").
							generateCertificate(new ByteArrayInputStream(binaryCertificatePEM));				
					i = 50;
			} catch (CertificateException e1) {
				i++;
				if(i >= 50) {
					e1.printStackTrace();
					ShowDialog.showMessage(new JDialog(), "No pudo formar correctamente en certificado p\ufffdblico de Aduana, ingrese nuevamente.\n\n\n " + e1);
					System.exit(0);
				}
			} catch (WSSecurityException e1) {
				i++;
				if(i >= 50) {
					e1.printStackTrace();
					ShowDialog.showMessage(new JDialog(), "No pudo formar correctamente en certificado p\ufffdblico de Aduana, ingrese nuevamente.\n\n\n " + e1);
					System.exit(0);
				}
			} catch (Exception e1) {
				i++;
				if(i >= 50) {
					e1.printStackTrace();
					ShowDialog.showMessage(new JDialog(), "" + e1);
					System.exit(0);
				}
			}			
     	}while (i < 50);
     	//END: GetPublicKey
	}
	
	private void initComponents() {
		// The progress panel is given this frame when it is created.
		progressSendEdoc = new ProgressSendEdoc(this);
		String versionJava = OsInfo.getJavaVer();
		String x64bit = OsInfo.isX64bitJava();
		String versionFDigital = Mensajes.getById("initdialog.versionFirmaDigitalEDoc");
		this.setTitle(Mensajes.getById("initdialog.title")
				.replace("{3}", versionFDigital)
				.replace("{0}",INSTANCIA)
				.replace("{1}", versionJava)
				.replace("{2}", x64bit)
				.replace("{4}",OsInfo.name));	
		
		System.out.println("getOsVersion:" +  OsInfo.getOsVersion);
		System.out.println("getOsArch:" +  OsInfo.getOsArch);
		
		JLabel jbCopy = new JLabel();
		jbCopy.setFont(new java.awt.Font("Arial", 0, 10));
		jbCopy.setText(Mensajes.getById("initdialog.copyright"));
		
		jpTab.setLayout(new BoxLayout(jpTab, BoxLayout.PAGE_AXIS));	
		jpTab.add(new LogoPanel());
		JPanel jplSelect = new JPanel();
		jplSelect.setLayout(new BoxLayout(jplSelect, BoxLayout.X_AXIS));		
		jplSelect.add(new RadioButtonPanel());
		jplSelect.add(jsStatusPanel); 	
		jpTab.add(jplSelect);
		jpTab.add(jtpTablePanel);
		jpTab.add(jtpTablePanelBandejaDoc);		
		jpTab.add(progressSendEdoc);
		JTabbedPane jtpTabbedPanel = new JTabbedPane();
		jtpTabbedPanel.addTab(Mensajes.getById("tab1.name"), jpTab);

		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout(5, 10));
		contentPane.add(jtpTabbedPanel, BorderLayout.CENTER);
		contentPane.add(jbCopy, BorderLayout.SOUTH);
		contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.add(contentPane);   
	    // Closing only disposes the frame; the listener added in main is what exits the JVM.
	    this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	    this.pack();
	}
	
	public static P11AccessManager getP11AccessManager() {
		return p11AccessManager;
	}
	
	public static StatusPanel getStatusPanel() {
		return jsStatusPanel;
	}
	
	public static JPanel getJTab() {
		return jpTab;
	}
	
	public static TablePanel getTablePanel() {
		return jtpTablePanel;
	}
	
	public static TablePanelBandejaDoc getJtpTablePanelBandejaDoc() {
		return jtpTablePanelBandejaDoc;
	}
	
	/**
	 * Adds a window listener that disposes the frame on closing and binds the Escape key.
	 */
	public void initVarios() {
        this.addWindowListener(new WindowListener() {
			@Override
			public void windowOpened(WindowEvent e) { }				
			@Override
			public void windowIconified(WindowEvent e) { }
			@Override
			public void windowDeiconified(WindowEvent e) { }
			@Override
			public void windowDeactivated(WindowEvent e) { }
			@Override
			public void windowClosing(WindowEvent e) {
		    	dispose();
		    }
			@Override
			public void windowClosed(WindowEvent e) { }
			@Override
			public void windowActivated(WindowEvent e) { }
        });
        addEscapeListener();  
	}
	
	public void addEscapeListener() {
	    ActionListener actionListener = new ActionListener() {
	      public void actionPerformed(ActionEvent ev) {
	        // Goes through windowClosing, as the window's close does, so the program ends.
	        dispatchEvent(new WindowEvent(Index.this, WindowEvent.WINDOW_CLOSING));
	      }
	    };
	    // Registered on the root pane for the focused window, so Escape works whichever child
	    // component has focus.
	    this.getRootPane().registerKeyboardAction(actionListener, 
	    		KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
	    		JComponent.WHEN_IN_FOCUSED_WINDOW);
	  }
	
	/**
	 * Centres the frame on its preferred size; a 1920x1080 screen and a 600x500 frame give
	 * location (660, 290).
	 */
	private void initPosition() {
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension screenSize = kit.getScreenSize();
        int width = screenSize.width;
        int height = screenSize.height;
        Dimension maxSize = getPreferredSize();
        setLocation((width - maxSize.width) / 2,
          (height - maxSize.height) / 2);        
	}
	
	public static void main(String[] args) {
		final String instancias[] = args;
		System.getProperty("line.separator");
		// Set before any component is built, so text produced later in this JVM uses "\n" line
		// endings.
		System.setProperty( "line.separator", "\n" ); 
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				Index initdialog = new Index(new JFrame(), true, instancias);
				// This listener, unlike the frame's own, ends the whole program when the main
				// window closes, including through Escape.
				initdialog.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						System.exit(0);
					}
				});
				initdialog.setVisible(true);
			}
		});
	}
}
