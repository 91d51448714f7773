/*
 * Turns whole Java objects into DES ciphertext in CBC mode with PKCS5 padding, using one fixed key
 * and IV, and back again. encrypt serializes the object with Java serialization and then enciphers
 * the bytes; decrypt deciphers first and then deserializes. Each direction has its own Cipher,
 * which is initialised again on every call, so every message starts from the same IV.
 */
package com.brivirel.notepad.utils;

import com.brivirel.notepad.core.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {

    private SecretKeySpec key;
    private IvParameterSpec iv;
    private Cipher decryptCipher;
    private Cipher encryptCipher;

    /**
     * DESKeySpec uses the first 8 bytes of initKey and throws InvalidKeyException if fewer are
     * given; the IV must be 8 bytes or init fails later with InvalidAlgorithmParameterException.
     * Setup errors are only logged, and the fields not yet set stay null.
     */
    public DesCipher(byte[] initKey, byte[] initIv) {
        iv = new IvParameterSpec(initIv);

        try {
            DESKeySpec keySpec =  new DESKeySpec(initKey);
            key = new SecretKeySpec(keySpec.getKey(), "DES");

            decryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            encryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            Logger.logError(this, e);
        } catch (NoSuchPaddingException e) {
            Logger.logError(this, e);
        } catch (InvalidKeyException e) {
            Logger.logError(this, e);
        }
    }

    private Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ObjectInputStream ois = new ObjectInputStream(bis);
        Object object = ois.readObject();
        ois.close();
        return object;
    }

    private byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(object);
        oos.close();
        return bos.toByteArray();
    }

    public Object decrypt(byte[] encryptedData) throws IOException, ClassNotFoundException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // The Cipher belongs to this instance, so init and doFinal must not overlap with another
        // call on the same object from a different thread.
        decryptCipher.init(Cipher.DECRYPT_MODE, key, iv);

        byte[] decryptedData = decryptCipher.doFinal(encryptedData);
        return deserialize(decryptedData);
    }

    public byte[] encrypt(Object data) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] rawData = serialize(data);
        encryptCipher.init(Cipher.ENCRYPT_MODE, key, iv);
        // PKCS5 padding always adds 1 to 8 bytes: a 20-byte serialized object becomes 24 bytes of
        // ciphertext, and a 16-byte one also becomes 24.
        return encryptCipher.doFinal(rawData);
    }
}
