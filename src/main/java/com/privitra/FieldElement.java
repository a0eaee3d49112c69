package com.privitra;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * An element of the prime field GF(p) that a curve is defined over.
 */
public final class FieldElement implements Serializable {

	private static final long serialVersionUID = 1L;

	final BigInteger p;
	final BigInteger value;

	FieldElement(BigInteger p, BigInteger value) {
		this.p = p;
		this.value = value.mod(p);
	}

	public FieldElement add(FieldElement v) {
		return new FieldElement(p, value.add(v.value));
	}

	public FieldElement subtract(FieldElement v) {
		return new FieldElement(p, value.subtract(v.value));
	}

	public FieldElement multiply(FieldElement v) {
		return new FieldElement(p, value.multiply(v.value));
	}

	FieldElement negate() {
		return new FieldElement(p, value.negate());
	}

	FieldElement pow(BigInteger e) {
		return new FieldElement(p, value.modPow(e, p));
	}

	FieldElement invert() {
		return new FieldElement(p, value.modInverse(p));
	}

	boolean isZero() {
		return value.signum() == 0;
	}

	/** The "sign" of RFC 8032: the lowest bit of the value. */
	boolean isNegative() {
		return value.testBit(0);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FieldElement && ((FieldElement) o).p.equals(p) && ((FieldElement) o).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
