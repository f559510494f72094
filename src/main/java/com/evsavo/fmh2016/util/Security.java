package com.evsavo.fmh2016.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Decodes RSA public keys and checks SHA1withRSA signatures over signed data.
 */
public class Security {

    /**
     * Builds the RSA public key from Base64 X.509 text.
     *
     * @throws IllegalArgumentException when the text is not a valid key; the key is built into
     *         the program, so a caller has no way to recover from a bad one
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid public key", e);
        }
    }

    /**
     * Checks a Base64 SHA1withRSA signature over the UTF-8 bytes of signedData.
     *
     * @return true only if the signature verifies; any failure (no key, null or empty signature,
     *         bad Base64, a crypto exception) answers false
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
