/*
 * Encrypts and decrypts whole files with AES in CBC mode with PKCS5 padding, for tasks that extend
 * this class and hold the password and the input and output files. Both directions derive the key
 * with PBKDF2 and the IV from the password alone. The same password therefore reproduces the same
 * key and IV, so decrypt reverses encrypt with nothing but ciphertext in the file.
 */
package com.nornetec.haka.textediting.tasks;

import com.nornetec.haka.textediting.TextEditingWorkload;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

public abstract class BaseCrypt extends TaskBase {
    
    String password;
    File inputFile;
    File outputFile;


    private static final String MODE = "CBC";
    private static final String PADDING = "PKCS5Padding";
    private static final String ALGORITHM = "AES";
    private static final String CIPHER_MODE = ALGORITHM +"/"+MODE+"/"+PADDING; 
    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String SALT = "1234";
    
    
    public BaseCrypt(TextEditingWorkload task, String password, File inputF, File outputF){
        super(task);

        this.password = password;
        inputFile = inputF;
        outputFile = outputF;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        outputFile = null;
        inputFile = null;
    }

    /**
     * Streams the input through a CipherOutputStream in 1 KB chunks. Closing it is what finishes
     * the cipher and writes the final padded block; without the close, the output would lack its
     * last block.
     */
    static void encrypt(String password, File inputFile, File outputFile) 
            throws IOException, GeneralSecurityException 
    {
        InputStream is = new BufferedInputStream(new FileInputStream(inputFile));
        BufferedOutputStream os =  new java.io.BufferedOutputStream(new FileOutputStream(
                outputFile));


        SecretKey key = getSecretKeySpecs(password);
        IvParameterSpec paramSpec = new IvParameterSpec(getIVKey(password));

        Cipher cipher = Cipher.getInstance(CIPHER_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
        CipherOutputStream cipherout = new CipherOutputStream(os, cipher);

        byte[] buf = new byte[1024];
        
        int numRead;
        
        while ((numRead = is.read(buf))!= -1)
            cipherout.write(buf,0,numRead);

        cipherout.flush();
        cipherout.close();

        is.close();
    }

    /**
     * The CipherInputStream decrypts as it is read and removes the padding at the end of the
     * stream, so the plain output ends 1 to 16 bytes shorter than the ciphertext.
     */
    static void decrypt(String password, File inputFile, File outputFile) 
            throws IOException, GeneralSecurityException {


        BufferedInputStream is =  new java.io.BufferedInputStream(new FileInputStream(inputFile));
        OutputStream os = new BufferedOutputStream(new FileOutputStream(outputFile));

        SecretKey key = getSecretKeySpecs(password);
        IvParameterSpec paramSpec = new IvParameterSpec(getIVKey(password));
        Cipher cipher = Cipher.getInstance(CIPHER_MODE);
        cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
        CipherInputStream cipherin = new CipherInputStream(is, cipher);

        byte[] buf = new byte[1024];

        int numRead;

        while ((numRead = cipherin.read(buf)) != -1)
            os.write(buf,0,numRead);

        os.flush();
        os.close();
        cipherin.close();
    }
    
    /**
     * Repeats the password until it reaches 16 characters and keeps the first 16 as UTF-8 bytes,
     * the AES block size the IV must have; "abc" becomes "abcabcabcabcabca".
     */
    private static byte[] getIVKey(String password) throws UnsupportedEncodingException 
    {
        String key = "";
        while (key.length() < 16) key+=password; 
        return key.substring(0, 16).getBytes("UTF-8");
    }
    
    private static SecretKey getSecretKeySpecs(String password) 
            throws NoSuchAlgorithmException, InvalidKeySpecException 
    {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
        // 65536 PBKDF2 iterations over the fixed SALT produce a 256-bit key, so the same password
        // gives the same key on every call.
        SecretKey key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), SALT.getBytes(), 65536, 256));
        return key;
    }
}
