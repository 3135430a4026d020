/*
 * Reads and writes a per-folder text config of name=value lines. It holds a random hex password
 * sealed as CMS enveloped data for the encryption certificates of each listed id, plus a key id,
 * an admin certificate name, a provider name and a Base64 list of certificate names and serials.
 * init loads an existing file, or creates fresh values and saves them. load decrypts the password
 * with the private key CertManager returns for the user's certificate name. Certificate lookups
 * all go through CertManager, and their failures are rethrown as ConfigException.
 */
package com.galronix.cybersafe.mobile.sync;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.CertManager;
import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.crypto.SimpleCrypto;
import com.brinetro.eds.fs.Path;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnveloped;

public class CSCloudConf
{
	public static final String DEFAULT_FILE_NAME = "cybersafe.cloud.conf";
	
	public static class ConfigException extends Exception
	{		
		private static final long serialVersionUID = 1L;
		
		public ConfigException(String cause)
		{
			super(cause);
		}
		
		public ConfigException(Throwable cause)
		{
			super(cause);
		}
		
		public ConfigException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}
	
	public static class NoCertsAvailableException extends ConfigException
	{
		public NoCertsAvailableException()
		{
			// The message is a localized string resource read through the application context.
			super(EdsApplication.getAppContext().getString(R.string.certs_not_available));
		}
	}
	
	public String getPassword()
	{
		return _password;
	}
	
	public String getKeyId()
	{
		return _keyId;
	}
	
	public CSCloudConf(Path path, String userCertName)
	{
		_path = path;
		_userCertName = userCertName;
	}
	
	/**
	 * A new config is created and saved only when no file exists at _path; an existing file that
	 * fails to load is rethrown and never overwritten.
	 */
	public void init() throws IOException, ConfigException, CertManager.MasterPasswordIsNotSetException
	{
		if(_path.exists())
		{
			try
			{
				load();
				return;
			}
			catch(Exception e) 
			{
				Logger.log(e);
				// A new key saved over the file would lose the one its folder's files need
				throw e;
			}
		}
		initNew();
		save();
	}
	
	@SuppressLint("TrulyRandom")
	public void initNew() throws NoCertsAvailableException, CertManager.MasterPasswordIsNotSetException
	{
		SecureRandom sr = new SecureRandom();
		// 248 random bytes hex-encode to a 496-char key id.
		byte[] buf = new byte[31*8];
		sr.nextBytes(buf);
		_keyId = SimpleCrypto.toHex(buf);					
		// The admin certificate is the user's own name, and the recipients are every id
		// CertManager lists at this moment.
		_adminCert = _userCertName;
		_certsList = CertManager.getCertManager().listCSIdsInfo();
		if(_certsList.isEmpty())
			throw new NoCertsAvailableException();
		_provider = OPENSSL_PROVIDER_NAME;
		// 256 random bytes give a 512-char hex password, well above the 256-char minimum that load
		// enforces.
		buf = new byte[32*8];
		sr.nextBytes(buf);
		_password = SimpleCrypto.toHex(buf);
	}
	
	public void load() throws IOException, ConfigException
	{
		Map<String, String> prms = new HashMap<String, String>();
		// Read with the default charset. parseLine keeps everything after the first '=', so Base64
		// padding survives, and a later duplicate name overwrites an earlier one.
		BufferedReader br = new BufferedReader(new InputStreamReader(_path.getFile().getInputStream(), Charset.defaultCharset()));
		try
		{
			String line;
			while((line = br.readLine())!=null)
				parseLine(line, prms);
		}
		finally
		{
			br.close();
		}
		_adminCert = parseAdminCert(prms.get(PARAM_CS_ADMIN_CERT_NAME));
		_keyId = prms.get(PARAM_CS_KEY_ID);
		_certsList = parseCertNamesList(prms.get(PARAM_CS_CERTS_LIST));
		// _provider must be set before parsePassword, which rejects any provider other than
		// OpenSSL, compared ignoring case.
		_provider = prms.get(PARAM_CS_PROVIDER);
		_password = parsePassword(prms.get(PARAM_CS_KEY));
		if(_password == null || _password.length()<32*8)
			throw new ConfigException("Invalid password string");		
	}
	
	public void save() throws IOException, ConfigException
	{
		// Parameters are written in a fixed order; the certificate list comes last and gets no
		// trailing newline.
		OutputStreamWriter writer = new OutputStreamWriter(_path.getFile().getOutputStream());
		try
		{
			writeParam(writer, PARAM_CS_KEY, encodePassword(), true);
			writeParam(writer, PARAM_CS_KEY_ID, _keyId, true);
			writeParam(writer, PARAM_CS_ADMIN_CERT_NAME, Base64.encodeToString(_adminCert.getBytes(), Base64.DEFAULT), true);
			writeParam(writer, PARAM_CS_PROVIDER, _provider, true);
			writeParam(writer, PARAM_CS_CERTS_LIST, encodeCertList(), false);
		}
		finally
		{
			writer.close();
		}
	}	
	
	public void addCert(String certName) throws ConfigException
	{
		// A name already in the list is skipped, so duplicates never enter; an unknown name throws
		// and leaves the list unchanged.
		if(!isCertInList(certName))
		{
			CertManager cm = getCertManager();
			CertManager.CSIdInfo ci = cm.getCSIdInfo(certName);
			if(ci==null)
				throw new ConfigException("There is no certificate for " + certName);
			_certsList.add(ci);
		}
	}
	
	public void setCertsList(Iterable<String> certNames) throws ConfigException
	{		
		// The list is replaced before adding, so a failing name leaves only the names that came
		// before it.
		_certsList = new ArrayList<CertManager.CSIdInfo>();
		for(String cn: certNames)
			addCert(cn);		
	}
	
	private void writeParam(Writer writer, String name, String prm, boolean addnl) throws IOException
	{
		// Base64.DEFAULT output contains line breaks, so they are stripped to keep each value on
		// the single line the reader expects.
		writer.write(name + "=" + prm.replaceAll("\n","").replaceAll("\r", ""));
		if(addnl)
			writer.write('\n');
	}
	
	private String encodePassword() throws ConfigException
	{
		try
		{	
			CertManager cm = getCertManager();
			ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
			// Every encryption certificate of every listed id becomes a CMS recipient, so the
			// private key of any one of them can open the password.
			for(CertManager.CSIdInfo ci: _certsList)
				certs.addAll(cm.getEncryptionCerts(ci.name));
			if(certs.isEmpty())
				throw new ConfigException("Empty certificates list");
			
		    CMSEnvelopedDataStreamGenerator edGen = new CMSEnvelopedDataStreamGenerator();		    
		    for(X509Certificate cert: certs)
		    	edGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider("BC"));
		    
		    ByteArrayOutputStream bout = new ByteArrayOutputStream();		    
		    // The password is encrypted with AES-256-CBC under a generated content key, and that
		    // key is wrapped for each recipient certificate.
		    OutputStream out = edGen.open(
		                                 bout, new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider("BC").build());
		    try
		    {
		    	out.write(_password.getBytes());
		    }
		    finally
		    {
		    	out.close();
		    }
		    byte[] encryptedMimeData = bout.toByteArray();
		    // ISO-8859-1 maps each byte to one char, and UTF-8 then turns bytes 0x80-0xFF into two
		    // bytes; for example 0xE9 becomes C3 A9 before Base64. parsePassword undoes the UTF-8
		    // step with the default charset (UTF-8 on Android), and decryptPassword undoes the
		    // ISO-8859-1 step.
		    String encryptedMimeText = new String(encryptedMimeData, "ISO-8859-1");	
		    return new String(Base64.encode(encryptedMimeText.getBytes("UTF-8"), 0));			
		}
		catch(ConfigException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new ConfigException("Failed encrypting password", e);
		}		
	}
	
	private String parsePassword(String prm) throws ConfigException
	{
		if(prm == null)
			throw new ConfigException("CSKey is not specified");
		if(!OPENSSL_PROVIDER_NAME.equalsIgnoreCase(_provider))
			throw new ConfigException("Unsupported provider: " + _provider);
		try
		{		
			CertManager.DecryptionData dd = getPrivateKeyAndCert();
			return decryptPassword(dd.cert, dd.key, new String(Base64.decode(prm, 0)));
		}
		catch (CertManager.CertManagerException e) 
		{						
			throw new ConfigException("Can't decrypt final key", e);
		}
	}
	
	private String decryptPassword(X509Certificate cert, PrivateKey privateKey, String keyString) throws ConfigException
	{
		try
		{
	    	byte[] cpBytes = keyString.getBytes("ISO-8859-1");
	    	// Wraps the raw CMS bytes in a fixed S/MIME header so MimeBodyPart and SMIMEEnveloped
	    	// can parse them; only the Base64 payload varies.
	    	String smimeTemp = 
	    			"MIME-Version: 1.0\n" +
	    			"Content-Disposition: attachment; filename=\"smime.p7m\"\n" +
	    			"Content-Type: application/x-pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"\n" +
	    			"Content-Transfer-Encoding: base64\n\n" + 
	    			Base64.encodeToString(cpBytes, Base64.DEFAULT);
	    	ByteArrayInputStream inp = new ByteArrayInputStream(smimeTemp.getBytes());
	    	MimeBodyPart encryptedMimeBodyPart;
	    	try
	    	{
		    	encryptedMimeBodyPart = new MimeBodyPart(inp);
	    	}
	    	finally
	    	{
	    		inp.close();
	    	}
	    	SMIMEEnveloped enveloped = new SMIMEEnveloped(encryptedMimeBodyPart);
	    	RecipientId recipientId = new JceKeyTransRecipientId(cert);	    
	    	RecipientInformationStore recipients = enveloped.getRecipientInfos(); 
	    	// Only the recipient entry matching the user's certificate is used, so a file sealed
	    	// without that certificate fails here.
	    	RecipientInformation  recipientInfo = recipients.get(recipientId);
	    	if(recipientInfo == null)
				throw new ConfigException("Failed decrypting key");
	    	JceKeyTransRecipient rec = new JceKeyTransEnvelopedRecipient(privateKey);
	    	rec.setProvider("BC");
	    	rec.setContentProvider("BC");
	    	// The decrypted bytes become the password through the default charset.
	    	return new String(recipientInfo.getContent(rec));
		}
		catch(Exception e)
		{
			throw new ConfigException("Failed decrypting key", e);
		}
    	
    }
	
	private CertManager.DecryptionData getPrivateKeyAndCert() throws CertManager.CertManagerException, ConfigException
	{
		CertManager cm = getCertManager();
		// The user's certificate name, not the stored admin name, selects the decryption key.
		return cm.getDecryptionKeyAndCert(_userCertName);
	}
	
	private CertManager getCertManager() throws ConfigException
	{
		try
		{
			return CertManager.getCertManager();
		}
		catch(Exception e)
		{
			throw new ConfigException(e);
		}
	}
		
	private boolean isCertInList(String name)
	{
		for(CertManager.CSIdInfo ci: _certsList)
			if(ci.name.equals(name))
				return true;
		return false;		
	}
	
	private void parseLine(String line, Map<String, String> prms)
	{
		String[] parts = line.split("=", 2);
		// Lines without '=' are ignored.
		if(parts.length>=2)
			prms.put(parts[0], parts[1]);
	}
	
	private String parseAdminCert(String prm)
	{
		// A missing entry yields null.
		return prm == null ? null : new String(Base64.decode(prm, 0));
	}
	
	private Collection<CertManager.CSIdInfo> parseCertNamesList(String prm)
	{
		ArrayList<CertManager.CSIdInfo> res = new ArrayList<CertManager.CSIdInfo>();
		if(prm!=null)
		{
			// Each decoded line is name=serial. A line without '=' gets a null serial, and a
			// missing parameter gives an empty collection.
			String ls = new String(Base64.decode(prm, 0));			
			try
			{
				BufferedReader br = new BufferedReader(new StringReader(ls));
				try
				{
					String line;
					while((line = br.readLine())!=null){
						String[] spl = line.split("=", 2);
						CertManager.CSIdInfo ci = new CertManager.CSIdInfo();
						ci.name = spl[0];
						if(spl.length>1)
							ci.serial = spl[1];
						res.add(ci);
					}					
				}
				finally
				{
					br.close();
				}				
			}
			catch(IOException e)
			{
				// Only logged, so the entries read before the error are returned.
				Logger.log(e);
			}
		}
		return res;
	}
	
	private String encodeCertList()
	{
		String s = "";
		if(!_certsList.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			for(CertManager.CSIdInfo ci: _certsList)
				sb.append(ci.name).append('=').append(ci.serial==null ? "" : ci.serial).append('\n');
			// Drops the final newline; for example, ids a with serial 1 and b without one give
			// "a=1\nb=".
			sb.deleteCharAt(sb.length()-1);
			s = sb.toString();
		}
		return Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
	}
	
	private static final String PARAM_CS_KEY = "CSKey";
	private static final String PARAM_CS_KEY_ID = "CSKeyID";
	private static final String PARAM_CS_ADMIN_CERT_NAME = "CSAdminCert";
	private static final String PARAM_CS_PROVIDER = "CSProvider";
	private static final String PARAM_CS_CERTS_LIST = "CSCertList";
	
	private static final String OPENSSL_PROVIDER_NAME = "OpenSSL";
	
	private final Path _path;
	private final String _userCertName;
	private String _password;
	private String _keyId;
	private Collection<CertManager.CSIdInfo> _certsList;
	private String _adminCert;
	private String _provider;
}
