package com.galronix.cybersafe.mobile.certs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galronix.cybersafe.mobile.certs.tables.TableCertificates;
import com.galronix.cybersafe.mobile.certs.tables.TableGroups;
import com.galronix.cybersafe.mobile.contentproviders.DatabaseHelper;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.crypto.SimpleCrypto;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.fs.std.StdFsPath;
import com.brinetro.eds.fs.util.PathUtil;
import com.brinetro.eds.fs.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class CertManager  {

	private static final String CERT_FOLDER_NAME = "certificates";
	private static final String PFX_EXTENSION = "pfx";
	private static final String CER_EXTENSION = "cer";	
	private static final String CA_ASSETS_PATH = "ca.pfx";
	
	public static class DecryptionData {
		public X509Certificate cert;
		public PrivateKey key;
	}

    public static class CertManagerException extends Exception {

        private static final long serialVersionUID = 1L;

        public CertManagerException(){}
		public CertManagerException(String message) {
			super(message);
		}

        public CertManagerException(String message, Throwable e) {
            super(message, e);
        }
	}
	
	public static class MasterPasswordIsNotSetException extends CertManagerException{

	}

	public static class CSIdInfo{
		public String name;
        public String subjectName;
        public String serial;
	}

	public static Path getCertsPath(Context context) throws IOException {
		return StdFs.makePath(context.getFilesDir().getPath(), CERT_FOLDER_NAME);
	}
	
	private static CertManager _instance;

	/**
	 * The instance is created once and never replaced, so the master key read at that moment is
	 * used for the rest of the process. Until a master password is set, every call throws.
	 */
	public static synchronized CertManager getCertManager() throws MasterPasswordIsNotSetException {
		if(_instance==null)
			_instance = new CertManager(EdsApplication.getAppContext(), UserSettings.getSettings());
		return _instance;
	}

    public CertManager(Context context, Settings settings) throws MasterPasswordIsNotSetException {

        _context = context;
        _dbh = new DatabaseHelper(_context);
        try {
            // This key encrypts the key store passwords kept in the database, which are decrypted
            // in getKeyStorePassword(Cursor).
            _masterKey = new SecretKeySpec(settings.getSettingsProtectionKey(), "AES");
        } catch (Settings.InvalidSettingsPassword invalidSettingsPassword) {
            throw new MasterPasswordIsNotSetException();
        }
    }

    public ArrayList<X509Certificate> getEncryptionCerts(String certUserId) throws CertManagerException {
		final SQLiteDatabase db = _dbh.getReadableDatabase();
		try{
	        final Cursor c = TableCertificates.findCSId(db, certUserId);
	        try{
	        	if(!c.moveToFirst())
	        		throw new CertManagerException("There is no certificate for " + certUserId);
	        	ArrayList<X509Certificate> res = new ArrayList<>();
	        	String pwd = getKeyStorePassword(c);
	        	// A null password means a certificate-only entry, which yields exactly one
	        	// certificate. Otherwise the result holds one certificate per alias in the key
	        	// store.
	        	if(pwd==null){
	        	    X509Certificate cert = getCertFromCursor(c);
	        	    if(cert!=null)
	        	        res.add(cert);
	        	    else
	        	        throw new CertManagerException("There is no certificate file for " + certUserId);
	        	}else {
	        	    KeyStore ks = getKeyStoreFromCursor(c);
	        	    if(ks!=null)
	        	    {
	        	        try {
		        	    	Enumeration<String> aliases = ks.aliases();
		        	    	while(aliases.hasMoreElements())
		        	    		res.add((X509Certificate)ks.getCertificate(aliases.nextElement()));
	                    }catch (Exception e) {
	                        throw new CertManagerException("Failed extracting certificates", e);
	                    }	                    
	        	    }
	        	    else
	        	    	throw new CertManagerException("There is no keystore file for " + certUserId);
	        	}
	        	return res;
	        }finally{
	        	c.close();
	        }
        }finally{
        	// Each public call opens and closes its own database handle. The cursor is always
        	// closed before the database.
        	db.close();
        }
	}
	
	public DecryptionData getDecryptionKeyAndCert(String certUserId) throws CertManagerException {
        KeyStore ks = getKeyStore(certUserId);
        if(ks==null)
            throw new CertManagerException("There is no key store file for " + certUserId);
        try {
	    	Enumeration<String> aliases = ks.aliases();
	    	// Only the first alias is used. An empty key store raises NoSuchElementException,
	    	// which is wrapped below.
	    	String alias = aliases.nextElement();
	    	X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
            PrivateKey pk = (PrivateKey)ks.getKey(alias, new char[0]);
            DecryptionData dd = new DecryptionData();
            dd.cert = cert;
            dd.key = pk;
            return dd;
        } catch (Exception e) {
            throw new CertManagerException("Failed getting cert and private key from key store for " + certUserId, e);
        }
	}
	
	public boolean isCSIdRegistered(String certUserId){
		SQLiteDatabase db = _dbh.getReadableDatabase();
		try{
			Cursor c = TableCertificates.findCSId(db, certUserId);
			try{
				return c.moveToFirst();
			}finally{
				c.close();
			}
		}finally{
			db.close();
		}
	}
	
	public void exportCSId(Path destPath, String userId, boolean includePrivateKey) throws Exception {
		String pwd = getKeyStorePassword(userId);
		exportCSId(destPath, userId, pwd, includePrivateKey);
	}
	
	public void exportCSId(Path destPath, String userId, String ksPassword, boolean includePrivateKey) throws Exception {
		if(destPath.isDirectory())
			destPath =  destPath.combine(userId+(includePrivateKey ? ".id" : ".pid"));
		File tempKeyFile = null;
		try{
			if(!includePrivateKey){
				// The .cer is named after the user id because the zip entry keeps only the file
				// name, and importCSPid takes the user id from that entry name.
				File certFile = new File(_context.getCacheDir(), userId + ".cer");
				tempKeyFile = certFile; 
				KeyStore keyStore = getKeyStore(userId, ksPassword);
				Path p = StdFs.getStdFs().getPath(certFile.getPath());
				exportPubKS(keyStore, p);
			}else
				tempKeyFile = ((StdFsPath)getKeyStoreFileName(userId)).getJavaFile();
			File zipFile = File.createTempFile("zip", null);
			// The empty temp file is removed so zip4j creates a new archive at that name instead
			// of reading an empty file as an existing zip.
			zipFile.delete();
			// A public export is zipped without encryption. A private export is AES-256 encrypted
			// with the key store password, which is also the password importCSId needs for both
			// the zip and the .pfx inside it.
			String keyPwd = !includePrivateKey ? null : ksPassword;
			try{
				makeIdFile(tempKeyFile, zipFile, keyPwd);
				Util.copyFile(StdFs.getStdFs().getPath(zipFile.getPath()), destPath);
			}finally{
				zipFile.delete();
			}
		}finally{
			// Only the temporary .cer is deleted. With the private key, tempKeyFile is the stored
			// key store itself and must stay.
			if(tempKeyFile!=null && !includePrivateKey)
				tempKeyFile.delete();
		}
	}
	
	public CSIdInfo getCSIdInfo(String userId){
		SQLiteDatabase db = _dbh.getReadableDatabase();
		try{
			Cursor c = TableCertificates.findCSId(db, userId);
			try{
				// On a fresh cursor, moveToNext moves to the first row. It returns null when the
				// id is not registered.
				if(c.moveToNext())
					return getCertInfoFromCursor(c);
			}finally{
				c.close();
			}
		}finally{
			db.close();
		}
		return null;
	}
	
	public Collection<CSIdInfo> listCSIdsInfo(){
		SQLiteDatabase db = _dbh.getReadableDatabase();
		try{
			Cursor c = TableCertificates.listCSIds(db);
			try{
				Collection<CSIdInfo> res = new ArrayList<>();
				while(c.moveToNext())
					res.add(getCertInfoFromCursor(c));
				return res;
			}finally{
				c.close();
			}
		}finally{
			db.close();
		}
	}

    public ArrayList<String> importCSId(Path srcPath, String password, boolean replaceExisting) throws CertManagerException {
        ArrayList<String> ret = importCSKeys(srcPath, password, false, true, replaceExisting);
        // An empty result means the archive held no .pfx entries, because .cer entries are skipped
        // for this import.
        if (ret.isEmpty())
            throw new CertManagerException("Private key store not found");
        return ret;
    }
	
	public ArrayList<String> importCSPid(Path srcPath, boolean replaceExisting) throws CertManagerException {
        ArrayList<String> ret = importCSKeys(srcPath, null, true, false, replaceExisting);
        if (ret.isEmpty())
            throw new CertManagerException("Failed importing key: cer file not found");
        return ret;
	}
	
	public ArrayList<String> importCSKeys(Path srcPath, String password, boolean allowCER, boolean allowPFX, boolean replaceExisting) throws CertManagerException {
        try {
            Path certsPath = getCertsPath(_context);
            certsPath.makeFullPath();
            SQLiteDatabase db = _dbh.getWritableDatabase();
            try {
                File zfp = getJavaFile(srcPath);
                ZipFile zf = new ZipFile(zfp);
                // A password given for an unencrypted zip is still used later to open each .pfx
                // inside it.
                if (zf.isEncrypted() && password != null)
                    zf.setPassword(password);

                // Every registration in the archive commits together or not at all. The files
                // already written to the certificates folder are not part of the transaction.
                db.beginTransaction();
                try {
                    @SuppressWarnings("unchecked")
                    List<FileHeader> files = zf.getFileHeaders();
                    ArrayList<String> ret = new ArrayList<>();
                    for (int i = 0; i < files.size(); i++) {
                        FileHeader fileHeader = files.get(i);
                        if (fileHeader == null || fileHeader.isDirectory())
                            continue;
                        PathUtil pu = new PathUtil(fileHeader.getFileName());
                        String ext = pu.getFileExtension();
                        // Extensions are matched case-insensitively. Entries of any other type,
                        // and directories, are skipped without error.
                        if (!ext.equalsIgnoreCase(CER_EXTENSION) && !ext.equalsIgnoreCase(PFX_EXTENSION))
                            continue;
                        if (!allowPFX && ext.equalsIgnoreCase(PFX_EXTENSION))
                            continue;
                        if (!allowCER && ext.equalsIgnoreCase(CER_EXTENSION))
                            continue;

                        // The user id comes from the entry name inside the zip, not from the zip's
                        // name. For example, "user1.PFX" registers "user1".
                        String userId = pu.getFileNameWithoutExtension();
                        // checkNewName rejects a name already used by a user or by a group, so the
                        // import fails on the first clash.
                        if (!replaceExisting)
                            checkNewName(db, userId);
                        InputStream is = zf.getInputStream(fileHeader);
                        try {
                            if (ext.equalsIgnoreCase(CER_EXTENSION))
                                importCert(is, userId);
                            else
                                importPrivateKeyAndCert(is, userId, password);
                        } finally {
                            is.close();
                        }
                        // A key store read without a password was saved with an empty one
                        registerCSId(db, userId, password == null && ext.equalsIgnoreCase(PFX_EXTENSION) ? "" : password);
                        ret.add(userId);
                    }
                    db.setTransactionSuccessful();
                    return ret;
                } finally {
                    db.endTransaction();
                    // The file is deleted only when it is a temp copy made by getJavaFile; for a
                    // StdFsPath, zfp is the caller's own file.
                    if (!(srcPath instanceof StdFsPath))
                        zfp.delete();
                }
            } finally {
                db.close();
            }
        } catch (Exception e) {
            // Every failure, including a CertManagerException from a name clash, is rewrapped with
            // the source path in its message.
            throw new CertManagerException("Failed adding certificate " + srcPath + ": " + e.getMessage(), e);
        }
    }

	public void deleteCSId(String userId) throws IOException {
		SQLiteDatabase db = _dbh.getWritableDatabase();
		db.beginTransaction();
		Cursor c = null;
		try{
			c = TableCertificates.findCSId(db, userId);
			if(!c.moveToFirst())
				return;
			Path keyFile = null;
			// A null keystore_pass means the entry was registered from a .cer file; any other
			// value, even an empty one, means a .pfx.
			if(c.isNull(c.getColumnIndex("keystore_pass")))
				keyFile = getCertFileName(userId);
			else
				keyFile = getKeyStoreFileName(userId);
			// The key file is removed before the rows, and a missing file does not stop the rows
			// being deleted.
			if(keyFile.exists())
				keyFile.getFile().delete();
			TableCertificates.unregCSId(db, c.getInt(c.getColumnIndex("_id")));
			// The user is also removed from every group, so no group keeps a reference to a
			// deleted id.
			TableGroups.deleteUser(db, userId);
			db.setTransactionSuccessful();
		}finally{
			if(c!=null)
				c.close();
			db.endTransaction();
			db.close();
		}
	}
	
	public void createUserGroup(String name, Collection<String> ids) throws CertManagerException{
		DatabaseHelper dh = new DatabaseHelper(_context);
		SQLiteDatabase db = dh.getWritableDatabase();
		try{			
			checkNewName(db, name);
			for(String id: ids){
				// Each id must already be registered. getCSIdInfo opens its own connection through
				// _dbh for each check.
				if(getCSIdInfo(id)==null)
					throw new CertManagerException("User id is not registered: " + id);
			}
			TableGroups.regGroup(db, name, ids);
		}finally{
			db.close();
		}
	}
	
	public void deleteGroups(Collection<String> groupsIds){
		DatabaseHelper dh = new DatabaseHelper(_context);
		SQLiteDatabase db = dh.getWritableDatabase();
		db.beginTransaction();
		try{
			for(String groupId: groupsIds)
				TableGroups.deleteGroup(db, groupId);
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
			db.close();
		}
	}


    public void createNewCSId(String user, String password) throws Exception {

        KeyStore caKs = loadCAKeyStore();

        KeyPair keys = genKeyPair();

        Calendar expiry = Calendar.getInstance();
        // The certificate is valid from now until Preferences.CERT_DAYS_VALID days later.
        expiry.add(Calendar.DAY_OF_YEAR, Preferences.CERT_DAYS_VALID);

        // Issuer and subject are both "CN=" plus the user name, but the signature is made with the
        // CA's private key, so the certificate does not verify against its own key.
        X500Name fakeIssuerName = new X500Name("CN=" + user);

        // The serial is the current time in milliseconds, so two ids created in the same
        // millisecond get the same serial.
        final JcaX509v3CertificateBuilder x509CertificateBuilder = new JcaX509v3CertificateBuilder(fakeIssuerName, BigInteger.valueOf(System.currentTimeMillis()), new Date(), expiry.getTime(), fakeIssuerName, keys.getPublic());

        final JcaContentSignerBuilder sigBuider = new JcaContentSignerBuilder("SHA256WITHRSA");

        final ContentSigner cs = sigBuider.build(getCAPrivateKey(caKs));

        final JcaX509CertificateConverter converter = new JcaX509CertificateConverter();

        X509Certificate clientCert = converter.getCertificate(x509CertificateBuilder.build(cs));

        X509Certificate caCert = loadCACert(caKs);

        saveToKeyStore(user, caCert, clientCert, keys.getPrivate(), password);
    }


    private static PKIXCertPathBuilderResult verifyCertificate(
            X509Certificate x509Certificate,
            List<X509Certificate> trustedRootCerts,
            List<X509Certificate> intermediateCerts)
            throws GeneralSecurityException {

        // Create the selector that specifies the starting certificate
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(x509Certificate);

        // Create the trust anchors (set of root CA certificates)
        Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
        for (X509Certificate trustedRootCert : trustedRootCerts)
            trustAnchors.add(new TrustAnchor(trustedRootCert, null));

        // Configure the PKIX certificate builder algorithm parameters
        PKIXBuilderParameters pkixParams =
                new PKIXBuilderParameters(trustAnchors, selector);

        // Disable CRL checks
        pkixParams.setRevocationEnabled(false);

        // Specify a list of intermediate certificates
        CertStore intermediateCertStore = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(intermediateCerts), "BC");
        pkixParams.addCertStore(intermediateCertStore);

        // Build and verify the certification chain
        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", "BC");
        return (PKIXCertPathBuilderResult) builder.build(pkixParams);
    }

    /**
     * Certificates in allCerts that verify with their own key become trust anchors, and the rest
     * are intermediates. The certificate being checked must not be self-signed.
     */
    private static PKIXCertPathBuilderResult verifyCertificate(X509Certificate cert, List<X509Certificate> allCerts) throws CertManagerException {
        try {
            if(isSelfSigned(cert))
                throw new CertManagerException("The certificate is self-signed.");
            ArrayList<X509Certificate> trustedList = new ArrayList<X509Certificate>(), interList = new ArrayList<X509Certificate>();
            for(X509Certificate c: allCerts){
                if(isSelfSigned(c))
                    trustedList.add(c);
                else
                    interList.add(c);
            }
            return verifyCertificate(cert, trustedList, interList);
        } catch (CertPathBuilderException certPathEx) {
            throw new CertManagerException("Error building certification path: " + cert.getSubjectX500Principal(), certPathEx);
        } catch (CertManagerException ex) {
            // This is rethrown unchanged so the self-signed message is not wrapped again by the
            // generic handler below.
            throw ex;
        } catch (Exception ex) {
            throw new CertManagerException("Error verifying the certificate: " + cert.getSubjectX500Principal(), ex);
        }
    }

    /**
     * This returns true only when the signature verifies with the certificate's own public key.
     * Other failures, such as a missing algorithm or provider, propagate to the caller.
     */
    private static boolean isSelfSigned(X509Certificate certificate) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        try {
            PublicKey key = certificate.getPublicKey();
            certificate.verify(key);
            return true;
        } catch (SignatureException sigEx) {
            // Invalid signature --> not self-signed
        } catch(InvalidKeyException e) {
            // Invalid key --> not self-signed
        }
        return false;
    }

    private KeyStore getKeyStore(String userId) throws CertManagerException {
        SQLiteDatabase db = _dbh.getReadableDatabase();
        try{
            Cursor c = TableCertificates.findCSId(db, userId);
            try{
                if(!c.moveToFirst())
                    return null;
                return getKeyStoreFromCursor(c);
            }finally{
                c.close();
            }
        }finally{
            db.close();
        }
    }

    private X509Certificate getCert(String userId) throws CertManagerException {
        try{
            Path p = getCertFileName(userId);
            if(!p.exists())
                return null;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream cert = p.getFile().getInputStream();
            try{
                return (X509Certificate) cf.generateCertificate(cert);
            }finally{
                cert.close();
            }
        }catch(Exception ex){
            throw new CertManagerException("Failed loading certificate " + userId, ex);
        }
    }

    private KeyStore getKeyStore(String userId, String password) throws CertManagerException {
        try{
            Path p = getKeyStoreFileName(userId);
            // A missing file gives null rather than an exception, so callers must check the
            // result.
            if(!p.exists())
                return null;
            InputStream cert = p.getFile().getInputStream();
            try{
                KeyStore keyStore = KeyStore.getInstance("pkcs12", "BC");
                // A null password loads the store with an empty one, which matches how
                // passwordless imports are saved.
                keyStore.load(cert, password==null ? new char[0] : password.toCharArray());
                return keyStore;
            }finally{
                cert.close();
            }
        }catch(Exception ex){
            throw new CertManagerException("Failed loading keystore " + userId, ex);
        }
    }

    private void importPrivateKeyAndCert(InputStream is, String userId, String cfgPass) throws Exception {
        // A .pfx with no password is read and then saved with an empty password. registerCSId is
        // given "" for the same case.
        if(cfgPass==null)
            cfgPass = "";
        KeyStore ks = KeyStore.getInstance("pkcs12", "BC");
        ks.load(is, cfgPass.toCharArray());
        String alias = ks.aliases().nextElement();
        Certificate cert = ks.getCertificate(alias);
        // Chain verification against the bundled CA runs only when _verifyCert is set.
        if(_verifyCert)
            verifyCert((X509Certificate)cert);
        // Imported key stores must also keep the private key under an empty entry password, or
        // getKey fails or returns null here.
        Key key = ks.getKey(alias, new char[0]);
        if( key == null )
            throw new CertManagerException("Private key is not available");
        saveKeyStore(ks, userId, cfgPass);
    }

    private void importCert(InputStream is, String userId) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate cert = cf.generateCertificate(is);
        if(_verifyCert)
            verifyCert((X509Certificate)cert);
        saveCert(cert, userId);
    }

    private void verifyCert(X509Certificate cert) throws Exception {
        KeyStore caKs = loadCAKeyStore();
        X509Certificate caCert = loadCACert(caKs);

        verifyCertificate(cert, Collections.singletonList(caCert));
    }

    private void saveKeyStore(KeyStore ks, String userId, String cfgPass) throws Exception {
        Path certsPath = getCertsPath(_context);
        certsPath.makeFullPath();
        Path ksPath = getKeyStoreFileName(userId);
        OutputStream certsFileOutput = ksPath.getFile().getOutputStream();
        try{
            // A null password is passed to store() as null, but importPrivateKeyAndCert never
            // passes null.
            ks.store(certsFileOutput, cfgPass==null ? null : cfgPass.toCharArray());
        }finally{
            certsFileOutput.close();
        }
    }

    private void saveCert(Certificate cert, String userId) throws Exception {
        Path certsPath = getCertsPath(_context);
        certsPath.makeFullPath();
        Path certPath = getCertFileName(userId);
        OutputStream certsFileOutput = certPath.getFile().getOutputStream();
        try{
            certsFileOutput.write(cert.getEncoded());
        }finally{
            certsFileOutput.close();
        }
    }

    private void exportPubKS(KeyStore src, Path dstPath) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        Enumeration<String> eAliases = src.aliases();
        // Only the first alias's certificate is written, DER-encoded, and no private key is
        // included.
        String keyAlias = eAliases.nextElement();
        X509Certificate cert = (X509Certificate) src.getCertificate(keyAlias);
        OutputStream out = dstPath.getFile().getOutputStream();
        try{
            out.write(cert.getEncoded());
        }finally{
            out.close();
        }
    }

    private void makeIdFile(File ksFile, File zipFile, String password) throws ZipException {
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        if(password!=null)
        {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(password);
        }
        ZipFile zf = new ZipFile(zipFile);
        zf.addFile(ksFile, parameters);
    }

    private Path getKeyStoreFileName(String userId) throws IOException {
        return getCertsPath(_context).combine(userId+"."+PFX_EXTENSION);
    }

    private Path getCertFileName(String userId) throws IOException {
        return getCertsPath(_context).combine(userId+"."+CER_EXTENSION);
    }

    private void registerCSId(SQLiteDatabase db, String userId, String ksPassword) throws Exception {
		X509Certificate cert;
		// A null password marks a certificate-only entry stored as a .cer file, and null is also
		// what goes into keystore_pass. getEncryptionCerts and deleteCSId tell the two file kinds
		// apart by that null.
		if(ksPassword==null)
		    cert = getCert(userId);
		else {
            KeyStore ks = getKeyStore(userId, ksPassword);
            if(ks==null)
                throw new IllegalArgumentException("Keystore " + userId + " not found");
            cert = (X509Certificate)ks.getCertificate(ks.aliases().nextElement());
        }
		if(cert==null)
			throw new IllegalArgumentException("Certificate " + userId + " not found");
		// Example: serial 128 gives the bytes {0x00, 0x80}, and only {0x80} is hex-encoded.
		byte[] arr = cert.getSerialNumber().toByteArray();
		TableCertificates.regCSId(db, 
			userId,
			ksPassword==null ? null : SimpleCrypto.encrypt(_masterKey, ksPassword),
			// Only a leading sign byte is dropped
			SimpleCrypto.toHex(arr[0] == 0 ? Arrays.copyOfRange(arr, 1, arr.length) : arr),
			cert.getSubjectDN().getName());
	}

    private String getKeyStorePassword(String userId) throws CertManagerException {
        SQLiteDatabase db = _dbh.getReadableDatabase();
        try {
            final Cursor c = TableCertificates.findCSId(db, userId);
            try {
                if (!c.moveToFirst())
                    throw new CertManagerException("Cert not found: " + userId);
                return getKeyStorePassword(c);
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
    }
	
	private String getKeyStorePassword(Cursor c) throws CertManagerException{
		try{
			String encryptedPass = c.getString(c.getColumnIndex("keystore_pass"));
			return encryptedPass == null ? null : SimpleCrypto.decrypt(_masterKey, encryptedPass);		
		}catch(Exception e){
			throw new CertManagerException("Failed decrypting cert key", e);
		}
    }
	
	private X509Certificate getCertFromCursor(Cursor c) throws CertManagerException{
	    return getCert(c.getString(c.getColumnIndex("user_id")));
    }
	
	private KeyStore getKeyStoreFromCursor(Cursor c) throws CertManagerException{
	    return getKeyStore(c.getString(c.getColumnIndex("user_id")), getKeyStorePassword(c));
	}
	
	private File getJavaFile(Path srcPath) throws IOException {
		File certFileName;
		if(srcPath instanceof StdFsPath)
			certFileName = ((StdFsPath)srcPath).getJavaFile();
		else
		{
			// A path outside the standard file system is copied to a temp file because zip4j needs
			// a java.io.File. importCSKeys deletes that copy afterward.
			certFileName = File.createTempFile("zip", null);
			Util.copyFile(srcPath, StdFs.getStdFs().getPath(certFileName.getPath()));
		}
		return certFileName;		
	}
	
	private CSIdInfo getCertInfoFromCursor(Cursor c){
		CSIdInfo ci = new CSIdInfo();
		ci.name = c.getString(c.getColumnIndex("user_id"));
        ci.subjectName = c.getString(c.getColumnIndex("subject_name"));
        ci.serial = c.getString(c.getColumnIndex("key_serial"));
		return ci;
	}
	
	private final Context _context;
	private final DatabaseHelper _dbh;
	private boolean _verifyCert;
    private final SecretKey _masterKey;

    /*----------------Creating keys for CSIDs--------------------*/

    private void saveToKeyStore(String userId, X509Certificate ca, X509Certificate cert, PrivateKey privkey, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
        // Loading from a null stream creates an empty key store; the password is not used here.
        keyStore.load(null, password.toCharArray());

        // The chain order is leaf first, then the CA. Readers that take getCertificate(alias) get
        // the leaf.
        X509Certificate[] chain = new X509Certificate[]{cert,ca};

        KeyStore.PrivateKeyEntry privKeyEntry = new KeyStore.PrivateKeyEntry(privkey, chain);
        // The key entry is always protected by an empty password, whatever the file password is.
        // getDecryptionKeyAndCert and importPrivateKeyAndCert read keys with an empty password and
        // rely on this.
        KeyStore.ProtectionParameter noPassword = new KeyStore.PasswordProtection("".toCharArray());
        keyStore.setEntry(userId,privKeyEntry,noPassword);

        // The file must be written before registerCSId, which reloads it with the same password to
        // read the serial and subject.
        saveKeyStore(keyStore, userId, password);

        SQLiteDatabase db = _dbh.getWritableDatabase();
        try{
            registerCSId(db, userId, password);
        }finally{
            db.close();
        }
    }

    @SuppressLint("TrulyRandom")
    private KeyPair genKeyPair() throws NoSuchAlgorithmException {
        final SecureRandom sr = new SecureRandom();
        final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048, sr);
        return keyGen.generateKeyPair();
    }

    private KeyStore loadCAKeyStore() throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {

        KeyStore caKs = KeyStore.getInstance("PKCS12");

        InputStream inp = _context.getAssets().open(CA_ASSETS_PATH);
        try {
            caKs.load(inp, com.brinetro.eds.android.helpers.Util.getCAPwd(_context));
        } finally {
            inp.close();
        }

        return caKs;
    }

    private PrivateKey getCAPrivateKey(KeyStore caKs) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        String alias = caKs.aliases().nextElement();
        // The CA private key is protected by the same password as the CA key store.
        final Key key = caKs.getKey(alias, com.brinetro.eds.android.helpers.Util.getCAPwd(_context));
        if (key == null) {
            throw new RuntimeException("Got null key from keystore!");
        }
        return (PrivateKey) key;
    }

    private X509Certificate loadCACert(KeyStore caKs) throws KeyStoreException, InvalidKeyException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        String alias = caKs.aliases().nextElement();
        final X509Certificate cert = (X509Certificate) caKs.getCertificate(alias);
        if (cert == null) {
            throw new RuntimeException("Got null cert from keystore!");
        }
        // The bundled CA certificate must be self-signed, or this throws SignatureException. That
        // makes it a trust anchor in verifyCertificate.
        cert.verify(cert.getPublicKey());
        return cert;
    }

    private void checkNewName(SQLiteDatabase db, String userId) throws CertManagerException {
        Cursor c = TableCertificates.findCSId(db, userId);
        try{
            if(c.moveToFirst())
                throw new CertManagerException("User with the same name already exists: " + userId);
        }finally{
            c.close();
        }
        c = TableGroups.findGroup(db, userId);
        try{
            if(c.moveToFirst())
                throw new CertManagerException("Group with the same name already exists: " + userId);
        }finally{
            c.close();
        }
    }
}
