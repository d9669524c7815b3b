/*
 * Checks an Ed25519 signature over the UTF-8 bytes of signedText, taking the public key as Base64
 * X.509 encoding and the signature as Base64.
 */
package org.eldalia.splatoon;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

final class RuntimeSignature {
  static boolean verify(String publicKey, String signedText, String signatureValue)
      throws GeneralSecurityException {
    try {
      PublicKey key =
          KeyFactory.getInstance("Ed25519")
              .generatePublic(
                  new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
      Signature verifier = Signature.getInstance("Ed25519");
      verifier.initVerify(key);
      verifier.update(signedText.getBytes(StandardCharsets.UTF_8));
      return verifier.verify(Base64.getDecoder().decode(signatureValue));
    } catch (IllegalArgumentException error) {
      return false;
    }
  }

  private RuntimeSignature() {}
}
