/*
 * Generates two distinct 512-bit probable primes with public exponent 65537, retrying until e is
 * coprime to (p-1)(q-1). It keeps only n and e for modPow encryption.
 */
package jaldero;

import java.math.BigInteger;
import java.security.SecureRandom;

// an RSA key made when the proxy agent starts
public class RSA {
  BigInteger n, e = BigInteger.valueOf(65537);

  public RSA() {
    SecureRandom rnd = new SecureRandom();
    BigInteger p, q;
    do {
      p = BigInteger.probablePrime(512, rnd);
      q = BigInteger.probablePrime(512, rnd);
    } while (p.equals(q) || !e.gcd(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE))).equals(BigInteger.ONE));
    n = p.multiply(q);
  }

  public BigInteger encrypt(BigInteger value) {
    return value.modPow(e, n);
  }
}
