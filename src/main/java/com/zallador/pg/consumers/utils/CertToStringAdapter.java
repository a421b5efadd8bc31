/*
 * A JAXB adapter that maps an X.509 certificate to and from a PEM string. Reading parses every
 * certificate in the text and keeps only the leaf of the chain. Writing Base64-encodes the
 * certificate's DER bytes and wraps them in BEGIN/END CERTIFICATE lines.
 */
package com.zallador.pg.consumers.utils;

import com.zallador.pg.util.HttpUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.axiom.om.util.Base64;

public class CertToStringAdapter extends XmlAdapter<String, X509Certificate>
{

	public CertToStringAdapter()
	{
	}

	public X509Certificate unmarshal(String pem) throws Exception
	{

		X509Certificate leafCert = null;
		// The text is fed to CertificateFactory as bytes. Each generateCertificate call takes one
		// certificate from the stream, so concatenated PEM blocks form a chain.
		InputStream is = new ByteArrayInputStream(pem.getBytes("UTF-8"));
		BufferedInputStream bis = new BufferedInputStream(is);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate cert;
		List<X509Certificate> certChainList = new ArrayList<X509Certificate>();

		// The loop runs until no bytes remain. For example, a PEM with a leaf and an intermediate
		// yields two entries before the leaf is picked.
		while (bis.available() > 0)
		{
			cert = (X509Certificate) cf.generateCertificate(bis);
			certChainList.add(cert);
		}

		X509Certificate[] certChain = new X509Certificate[certChainList.size()];
		leafCert = HttpUtils.getLeafCertificateFromChain(certChainList.toArray(certChain));
		return leafCert;
	}

	public String marshal(X509Certificate cert) throws Exception
	{
		// A null certificate maps to a null string, so the XML attribute or element is left out.
		if (cert == null)
			return null;
		byte[] bytes = cert.getEncoded();
		StringWriter writer = new StringWriter();
		BufferedWriter bw = new BufferedWriter(writer);

		writeBase64Object(bw, Base64.encode(bytes));
		return writer.toString();
	}

    private void writeBase64Object(BufferedWriter bw, String base64Obj) throws IOException
    {
        String type = "CERTIFICATE";
        bw.write("-----BEGIN ");
        bw.write(type);
        bw.write("-----");
        bw.newLine();

        bw.write(base64Obj);
        // A line break is added only when the Base64 text does not already end with one. This
        // keeps the END line on its own line without leaving a blank line.
        char lastChar = base64Obj.charAt(base64Obj.length() - 1);
        if (('\n' != lastChar) && ('\r' != lastChar))
        {
            bw.newLine();
        }
        bw.write("-----END ");
        bw.write(type);
        bw.write("-----");
        bw.newLine();

        // Without the flush the output stays in the BufferedWriter buffer, and writer.toString()
        // in the callers would return partial text.
        bw.flush();
    }
    public boolean isCertInPemFormat(String certificate){
        return certificate.startsWith("-----BEGIN CERTIFICATE-----");
    }

    /**
     * Expects a Base64 certificate body without headers and only adds the BEGIN/END wrapper lines.
     * Use isCertInPemFormat first to avoid wrapping twice.
     */
    public String convertCertToPemFormat(String certificate) throws Exception {
		StringWriter writer = new StringWriter();
		BufferedWriter bw = new BufferedWriter(writer);
		writeBase64Object(bw, certificate);
		return writer.toString();
	}
}
