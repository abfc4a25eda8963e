/*
 * Decrypts WeChat's encrypted message bodies and builds encrypted, signed replies using one token,
 * key and app id. decrypt strips the random prefix and the padding and checks the trailing app id.
 * encryptMsg encrypts with encrypt and signs the result with signature. Both go through cipher,
 * which builds a new Cipher on each call, so an instance keeps no state between calls beyond its
 * final fields.
 */
package com.sellavik.util.wxplat;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * WeChat's message encryption: AES-256-CBC with the key decoded from the 43-character
 * EncodingAESKey, the IV its first 16 bytes, PKCS#7 padding to 32 bytes; the plain text is 16
 * random bytes, the message length (4 bytes, big-endian), the message and the app id.
 */
public class WXBizMsgCrypt {
    /**
     * Padding unit in bytes; a multiple of 32 is also a multiple of AES's 16-byte block, which
     * NoPadding needs.
     */
    private static final int BLOCK = 32;

    private final String token;
    private final byte[] aesKey;
    private final String appId;

    public WXBizMsgCrypt(String token, String encodingAesKey, String appId) {
        this.token = token;
        // The 43 characters plus = make 44 Base64 characters, which decode to 32 bytes, an AES-256
        // key.
        this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        this.appId = appId;
    }

    public String decrypt(String encrypted) throws GeneralSecurityException {
        byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted));
        // The byte is signed, so a value of 128 or more becomes negative; any count outside 1 to
        // 32 is read as no padding.
        int pad = plain[plain.length - 1];
        if (pad < 1 || pad > BLOCK) {
            pad = 0;
        }
        // Bytes 16 to 19 hold the message length; a length that runs past the buffer makes the
        // String constructors below throw IndexOutOfBoundsException, not GeneralSecurityException.
        int length = ByteBuffer.wrap(plain, 16, 4).getInt();
        String msg = new String(plain, 20, length, StandardCharsets.UTF_8);
        String fromAppId = new String(plain, 20 + length, plain.length - pad - 20 - length, StandardCharsets.UTF_8);
        if (!fromAppId.equals(appId)) {
            throw new GeneralSecurityException("appId mismatch: " + fromAppId);
        }
        return msg;
    }

    /**
     * The reply envelope: Encrypt, MsgSignature, TimeStamp and Nonce.
     */
    public String encryptMsg(String replyMsg, String timeStamp, String nonce) throws GeneralSecurityException {
        String encrypt = encrypt(replyMsg);
        return "<xml><Encrypt><![CDATA[" + encrypt + "]]></Encrypt>"
                + "<MsgSignature><![CDATA[" + signature(timeStamp, nonce, encrypt) + "]]></MsgSignature>"
                + "<TimeStamp>" + timeStamp + "</TimeStamp>"
                + "<Nonce><![CDATA[" + nonce + "]]></Nonce></xml>";
    }

    private String encrypt(String msg) throws GeneralSecurityException {
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        byte[] msgBytes = msg.getBytes(StandardCharsets.UTF_8);
        byte[] appIdBytes = appId.getBytes(StandardCharsets.UTF_8);
        int length = 20 + msgBytes.length + appIdBytes.length;
        // Always 1 to 32, never 0: for a 5-byte message and a 10-byte app id, length 35 gives pad
        // 29 and 64 bytes in all, while length 64 gets a whole extra block of 32.
        int pad = BLOCK - length % BLOCK;
        ByteBuffer plain = ByteBuffer.allocate(length + pad);
        plain.put(random).putInt(msgBytes.length).put(msgBytes).put(appIdBytes);
        byte[] padding = new byte[pad];
        Arrays.fill(padding, (byte) pad);
        plain.put(padding);
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.array()));
    }

    private String signature(String timeStamp, String nonce, String encrypt) throws GeneralSecurityException {
        String[] parts = {token, timeStamp, nonce, encrypt};
        // The four strings are sorted in Java string order, joined, hashed with SHA-1 and written
        // as 40 lower-case hex digits.
        Arrays.sort(parts);
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(Arrays.copyOf(aesKey, 16)));
        return cipher;
    }
}
