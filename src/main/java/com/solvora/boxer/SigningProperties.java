package com.solvora.boxer;

import com.solvora.Boxer;
import com.solvora.crypto.PBKDF2;
import com.solvora.mime.Base64;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.BufferedOutputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class SigningProperties
	{
	private final Properties properties;

	private String password;
	private String keystoreFilename;
	private String keystorePassword;
	private String keyAlias;
	private String keyPassword;
	private Cipher cipher;
	private static final Charset utf8 = Charset.forName("UTF-8");
	private static final SecureRandom random = new SecureRandom();
	private static long interactiveTime;

	public static void resetInteractiveTime()
		{
		SigningProperties.interactiveTime = 0;
		}

	public static long getInteractiveTime()
		{
		return SigningProperties.interactiveTime;
		}

	public static SigningProperties load(File file, GUI gui)
		{
		String password = null;
		Console console = null;
		JPasswordField accessPassword = new JPasswordField(16);
		JPanel accessInfo = new JPanel(new GridLayout(0, 1));
		accessInfo.add(GUI.mkLabel("Some of the file's contents are encrypted."));
		accessInfo.add(GUI.mkLabel("You must provide the password to access it:"));
		JPanel accessComponent = new JPanel(new BorderLayout());
		accessComponent.add("North", accessInfo);
		accessComponent.add("South", accessPassword);
		for ( ; ; )
			{
			try
				{
				final SigningProperties ksInfo = SigningProperties.load(file, password);
				if ( password != null )
					{
					if ( gui == null )
						System.out.println("OK");
					}
				return ksInfo;
				}
			catch (final PasswordRequiredException ex)
				{
				if ( gui == null )
					{
					if ( console == null )
						{
						console = System.console();
						if ( console == null )
							{
							System.err.println("No Console available, cannot ask for password!");
							return null;
							}
						}
					else
						{
						System.out.println("Password incorrect!");
						}
					final long startTime = System.currentTimeMillis();
					final char[] pwd = console.readPassword("\u0007%s", "Password: ");
					SigningProperties.interactiveTime += System.currentTimeMillis() - startTime;
					if ( pwd.length == 0 )
						return null;
					password = new String(pwd);
					continue;
					}
				final String[] choices = new String[] { "Okay", "Cancel" };
					{
					final long startTime = System.currentTimeMillis();
					final int choice = JOptionPane.showOptionDialog(gui.frame(), accessComponent, "Password Required", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
							choices, choices[0]);
					SigningProperties.interactiveTime += System.currentTimeMillis() - startTime;
					if ( choice == 0 )
						{
						password = new String(accessPassword.getPassword());
						if ( password.length() == 0 )
							password = null;
						continue;
						}
					return null;
					}
				}
			catch (final NoClassDefFoundError err)
				{
				err.printStackTrace();
				System.exit(0);
				}
			catch (final Throwable err)
				{
				err.printStackTrace();
				return null;
				}
			}
		}

	public static SigningProperties load(File file) throws PasswordRequiredException
		{
		return SigningProperties.load(file, (String) null);
		}

	public static SigningProperties load(File file, String password) throws PasswordRequiredException
		{
		final Properties props = new Properties();
		try (final InputStream in = new FileInputStream(file))
			{
			props.load(in);
			}
		catch (final IOException ignored)
			{
			}
		Cipher cipher = null;
		byte[] initVector = null;
		SecretKeySpec key = null;
		byte[] salt = null;
		// format: algorithm,iv,salt,PBKDF2
		final String encryptionInfo = props.getProperty("encryption-info", "").trim();
		if ( encryptionInfo.length() > 0 )
			{
			final int comma1 = encryptionInfo.indexOf(",");
			final int comma2 = encryptionInfo.indexOf(",", comma1 + 1);
			final int comma3 = encryptionInfo.indexOf(",", comma2 + 1);
			if ( comma3 < 0 )
				throw new IllegalArgumentException("The file contents seem encrypted, but some required information is missing or malformed: " + file);
			if ( comma2 > -1 )
				{
				if ( password == null )
					throw new PasswordRequiredException("Cannot access encrypted contents of file without password: " + file);
				final String algorithm = encryptionInfo.substring(0, comma1).trim();
				initVector = Base64.decode(encryptionInfo.substring(comma1 + 1, comma2).getBytes());
				salt = Base64.decode(encryptionInfo.substring(comma2 + 1, comma3).getBytes());
				final String pbkdf2 = encryptionInfo.substring(comma3 + 1);
				if ( !"PBKDF2".equals(pbkdf2) )
					throw new IllegalArgumentException("The file contents seem encrypted, but some required information is missing or malformed: " + file);
				try
					{
					int keySize = 0;
					switch (algorithm)
						{
						case "AES":
						case "AES/CBC/NoPadding":
							cipher = Cipher.getInstance("AES/CBC/NoPadding");
							keySize = 32;
							break;
						case "Blowfish":
						case "Blowfish/CFB/NoPadding":
							cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
							keySize = 16;
							break;
						default:
							cipher = Cipher.getInstance(algorithm);
							keySize = 32;
						}
					final byte[] derivedKey = PBKDF2.deriveKey(password.getBytes(SigningProperties.utf8), salt, 1024, keySize);
					final int firstSlash = cipher.getAlgorithm().indexOf("/");
					final String alg = (firstSlash < 0) ? cipher.getAlgorithm() : cipher.getAlgorithm().substring(0, firstSlash);
					key = new SecretKeySpec(derivedKey, alg);
					}
				catch (final InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e)
					{
					final IllegalArgumentException iae = new IllegalArgumentException("The file contents seem encrypted, but some required information is missing or malformed: " + file);
					iae.initCause(e);
					throw iae;
					}
				}
			}
		final String keystoreFilename = props.getProperty("keystore-file", "~/.keystore");
		String keystorePassword = props.getProperty("keystore-pass");
		if ( cipher != null && keystorePassword != null )
			{
			try
				{
				final byte[] pwd = decrypt(Base64.decode(keystorePassword.getBytes()), cipher, initVector, key);
				keystorePassword = new String(pwd, SigningProperties.utf8);
				}
			catch (final InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException e)
				{
				final IllegalArgumentException iae = new IllegalArgumentException("The file contents seem encrypted, but some required information is missing or malformed: " + file);
				iae.initCause(e);
				throw iae;
				}
			}
		final String keyAlias = props.getProperty("key-alias", System.getProperty("user.name"));
		String keyPassword = props.getProperty("key-pass");
		if ( cipher != null && keyPassword != null )
			{
			try
				{
				final byte[] pwd = decrypt(Base64.decode(keyPassword.getBytes()), cipher, initVector, key);
				keyPassword = new String(pwd, SigningProperties.utf8);
				}
			catch (final InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException e)
				{
				final IllegalArgumentException iae = new IllegalArgumentException("The file contents seem encrypted, but some required information is missing or malformed: " + file);
				iae.initCause(e);
				throw iae;
				}
			}
		if ( cipher != null )
			try
				{
				final String digestSource = keystorePassword + '\n' + keyPassword;
				final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
				final byte[] digest = sha256.digest(digestSource.getBytes(SigningProperties.utf8));
				final String digestString = new String(Base64.encode(digest));
				final Mac hmac = Mac.getInstance("HmacSHA256");
				hmac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
				final String hmacString = new String(Base64.encode(hmac.doFinal(digestSource.getBytes(SigningProperties.utf8))));
				// Files saved before the checksum was keyed hold a plain SHA-256, which still reads.
				if ( !(hmacString.equals(props.getProperty("encryption-checksum")) || digestString.equals(props.getProperty("encryption-checksum"))) )
					throw new PasswordRequiredException("Wrong password");
				}
			catch (final NoSuchAlgorithmException | InvalidKeyException e)
				{
				e.printStackTrace();
				}
		final SigningProperties ksInfo = new SigningProperties(props, keystoreFilename, keystorePassword, keyAlias, keyPassword, cipher);
		ksInfo.password = password;
		return ksInfo;
		}

	public String getKeystoreFilename()
		{
		return this.keystoreFilename;
		}

	public void setKeystoreFilename(String keystoreFilename)
		{
		this.keystoreFilename = keystoreFilename;
		}

	public String getKeystorePassword()
		{
		return this.keystorePassword;
		}

	public void setKeystorePassword(String keystorePassword)
		{
		this.keystorePassword = keystorePassword;
		}

	public String getKeyAlias()
		{
		return this.keyAlias;
		}

	public void setKeyAlias(String keyAlias)
		{
		this.keyAlias = keyAlias;
		}

	public String getKeyPassword()
		{
		return this.keyPassword;
		}

	public void setKeyPassword(String keyPassword)
		{
		this.keyPassword = keyPassword;
		}

	public Cipher getCipher()
		{
		return this.cipher;
		}

	public void setCipher(Cipher cipher)
		{
		this.cipher = cipher;
		}

	public String getPassword()
		{
		return this.password;
		}

	private Properties getProperties()
		{
		return this.properties;
		}

	public void save(File file, String algorithm, String password) throws IOException
		{
		final Properties p = getProperties();

		if ( algorithm != null && password != null )
			{
			try
				{
				Cipher cipher = null;
				int keySize = 0;
				int ivSize = 0;
				switch (algorithm)
					{
					case "AES":
					case "AES/CBC/NoPadding":
						// A stream mode, like Blowfish/CFB below, fits passwords of any length.
						cipher = Cipher.getInstance("AES/CFB/NoPadding");
						keySize = 32;
						ivSize = 16;
						break;
					case "Blowfish":
					case "Blowfish/CFB/NoPadding":
						cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
						keySize = 16;
						ivSize = 8;
						break;
					default:
						cipher = Cipher.getInstance(algorithm);
						keySize = 32;
						ivSize = 16;
					}
				final byte[] initVector = SigningProperties.randomData(new byte[ivSize]);
				final byte[] salt = SigningProperties.randomData(new byte[16]);
				final byte[] derivedKey = PBKDF2.deriveKey(password.getBytes(SigningProperties.utf8), salt, 1024, keySize);
				final int firstSlash = cipher.getAlgorithm().indexOf("/");
				final String alg = (firstSlash < 0) ? cipher.getAlgorithm() : cipher.getAlgorithm().substring(0, firstSlash);
				final SecretKeySpec key = new SecretKeySpec(derivedKey, alg);
				final String digestSource = getKeystorePassword() + '\n' + getKeyPassword();
				// The checksum is keyed with the derived key, so it cannot be checked without the
				// password.
				final Mac hmac = Mac.getInstance("HmacSHA256");
				hmac.init(new SecretKeySpec(derivedKey, "HmacSHA256"));
				final byte[] digest = hmac.doFinal(digestSource.getBytes(SigningProperties.utf8));
				p.put("encryption-checksum", new String(Base64.encode(digest)));
				p.put("keystore-pass", new String(Base64.encode(encrypt(getKeystorePassword().getBytes(SigningProperties.utf8), cipher, initVector, key))));
				p.put("key-pass", new String(Base64.encode(encrypt(getKeyPassword().getBytes(SigningProperties.utf8), cipher, initVector, key))));
				p.put("encryption-info", cipher.getAlgorithm() + "," + new String(Base64.encode(initVector)) + "," + new String(Base64.encode(salt)) + ",PBKDF2");
				}
			catch (final NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e)
				{
				final IllegalArgumentException iae = new IllegalArgumentException("The file contents seem encrypted, but some required information is missing or malformed: " + file);
				iae.initCause(e);
				throw iae;
				}
			}
		else
			{
			p.remove("encryption-info");
			p.remove("encryption-checksum");
			p.put("keystore-pass", getKeystorePassword());
			p.put("key-pass", getKeyPassword());
			}
		p.put("keystore-file", getKeystoreFilename());
		p.put("key-alias", getKeyAlias());
		try (final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file)))
			{
			p.store(out, "Saved by Boxer " + Boxer.VERSION + ", edit with caution, do not distribute!");
			}
		}

	private static byte[] randomData(byte[] data)
		{
		SigningProperties.random.nextBytes(data);
		return data;
		}

	private SigningProperties(Properties properties, String keystoreFilename, String keystorePassword, String keyAlias, String keyPassword, Cipher cipher)
		{
		super();
		this.properties = properties;
		this.keystoreFilename = keystoreFilename;
		setKeystorePassword(keystorePassword);
		setKeyAlias(keyAlias);
		setKeyPassword(keyPassword);
		setCipher(cipher);
		}

	private static byte[] decrypt(byte[] cipherText, Cipher cipher, byte[] initVector, Key key) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException, NoSuchAlgorithmException
		{
		final IvParameterSpec iv = new IvParameterSpec(initVector);
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		return cipher.doFinal(cipherText);
		}

	private static byte[] encrypt(byte[] plainText, Cipher cipher, byte[] initVector, Key key) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException
		{
		final IvParameterSpec iv = new IvParameterSpec(initVector);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		return cipher.doFinal(plainText);
		}

	static class PasswordRequiredException extends Exception
		{
		private static final long serialVersionUID = 8734151065268930096L;

		PasswordRequiredException(String message)
			{
			super(message);
			}
		}
	}
