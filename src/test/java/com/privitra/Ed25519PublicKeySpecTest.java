package com.privitra;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class Ed25519PublicKeySpecTest {

	static final BigInteger P = BigInteger.TWO.pow(255).subtract(BigInteger.valueOf(19));

	static byte[] encode(BigInteger y) {
		byte[] le = new byte[32];
		byte[] be = y.toByteArray();
		for (int i = 0; i < be.length && i < 32; i++)
			le[i] = be[be.length - 1 - i];
		return le;
	}

	@Test
	void decodesJdkKeyAndNegatesIt() throws Exception {
		Curve curve = new Curve(P, BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)));
		// the base point has y = 4/5 and the even x below
		ExtendedPoint base = new ExtendedPoint(curve, encode(BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P)));
		assertEquals(new BigInteger("15112221349535400772501151409588531511454012693041857206046113283949847762202"),
				base.x.multiply(base.z.invert()).value);
		// y = 3 takes the sqrt(-1) branch; the point must satisfy -x^2 + y^2 = 1 + d x^2 y^2
		ExtendedPoint q = new ExtendedPoint(curve, encode(BigInteger.valueOf(3)));
		FieldElement xx = q.x.multiply(q.x), yy = q.y.multiply(q.y);
		assertEquals(yy.subtract(xx), curve.one.add(curve.d.multiply(xx).multiply(yy)));
		BigInteger order = BigInteger.TWO.pow(252).add(new BigInteger("27742317777372353535851937790883648493"));
		CurveParameterSpec params = new CurveParameterSpec(curve, "SHA-512", new Scalar(order), base);
		assertThrows(IllegalArgumentException.class, () -> new CurveParameterSpec(curve, "SHA-256", new Scalar(order), base));

		SecureRandom seeded = SecureRandom.getInstance("SHA1PRNG");
		seeded.setSeed(42);
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("Ed25519");
		kpg.initialize(255, seeded);
		byte[] x509 = kpg.generateKeyPair().getPublic().getEncoded();
		byte[] key = Arrays.copyOfRange(x509, x509.length - 32, x509.length);

		Ed25519PublicKeySpec spec = new Ed25519PublicKeySpec(key, params);
		// -(x, y) = (-x, y): the same encoding with the sign bit of x flipped
		byte[] negated = key.clone();
		negated[31] ^= (byte) 0x80;
		assertEquals(new ExtendedPoint(curve, negated), spec.negatedPoint);
		assertNotEquals(spec.publicPoint, spec.negatedPoint);

		// y = 2 gives x^2 = 3/(4d+1), which has no square root; y = p is not reduced
		assertThrows(IllegalArgumentException.class, () -> new Ed25519PublicKeySpec(encode(BigInteger.TWO), params));
		assertThrows(IllegalArgumentException.class, () -> new Ed25519PublicKeySpec(encode(P), params));
	}
}
