package com.zallador.pg.axis2.transports;

import com.zallador.pg.consumers.ISSLTransport;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

///-------------------
/// Implementation of API that provides the means to access the SSL certificates from the underlying
/// transport
///-------------------

public class ISSSLTransport implements ISSLTransport {
  final PGLoggingResources LOG_RES = new PGLoggingResources(ISSSLTransport.class,
      PGLoggingResources.LoggingFacility.MEN_RUNTIME);

  WmJournalLogger logger = LOG_RES.logger();

  
  /**
   * Returns the peer certificate chain, or null when the socket type is not recognised or the peer
   * sent no chain.
   */
  @Override
  public X509Certificate[] getTransportCertificates() throws Exception {
    X509Certificate[] certificates = null;
    
    InvokeState state = InvokeState.getCurrentState();
    //Get the Socket instance from the state
    Socket socket = state.getSocket();
    // In this case the protocol info must be an HTTPState, or the cast fails.
    if(InvokeState.isRGConnection()) {
    	//We are being accessed through the RG
    	//Since IS's SSL Socket is not accessible in this case 
    	//We fetch the certificates from the HTTP state
    	HTTPState httpSt = (HTTPState)state.getProtocolInfoIf();
    	certificates =  httpSt.getCertificateChain();
    }else if(socket instanceof SSLSocket) {
      //We are directly connecting to IS which is providing the SSL
      //The socket will be of type javax.net.ssl.SSLSocket
      SSLSocket sslSocket = (SSLSocket)socket;
      
      // getPeerCertificateChain (javax.security.cert) is refused by the JDK since 15; the same chain as java.security.cert
      java.security.cert.Certificate[] chain = null;
      try {
        chain = sslSocket.getSession().getPeerCertificates();
      } catch(SSLPeerUnverifiedException e) {
        // The peer sent no chain; the result stays null.
      }
      // An empty or null peer chain leaves the result null, not a zero-length array.
      if(chain != null && chain.length > 0 ) {
        //Convert this to the required type
        certificates = new X509Certificate[chain.length];
        for(int i=0; i<chain.length; i++) {
          certificates[i] = (X509Certificate) chain[i];
        }
      }
    }
    else if((Object) socket instanceof iaik.security.ssl.SSLSocket) {
      
      iaik.security.ssl.SSLSocket sslSocket = (iaik.security.ssl.SSLSocket)(Object)socket;
      certificates = sslSocket.getPeerCertificateChain();
    }
    else {
        // An unrecognised socket type is only logged, and the method returns null.
        logger.error("0201.0048");
    }
    
  return certificates;
  }
  
  /**
   * Turns a javax.security.cert certificate into a java.security.cert one by re-parsing its
   * encoded bytes. Encoding and parsing errors are rethrown unchanged.
   */
  public X509Certificate convert(javax.security.cert.X509Certificate cert) throws Exception {
    try {
      byte[] encoded = cert.getEncoded();
      ByteArrayInputStream bis = new ByteArrayInputStream(encoded);
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      return (X509Certificate)cf.generateCertificate(bis);
    } catch(CertificateEncodingException e) {
      throw e;
    }
    catch(javax.security.cert.CertificateEncodingException e) {
      throw e;
    }catch(CertificateException e) {
      throw e;
    }
  }

}
