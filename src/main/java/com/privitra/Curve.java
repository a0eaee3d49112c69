package com.privitra;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * A twisted Edwards curve -x^2 + y^2 = 1 + d x^2 y^2 over GF(p), p = 5 mod 8 (Ed25519 when
 * p = 2^255 - 19 and d = -121665/121666).
 */
public final class Curve implements Serializable {

	private static final long serialVersionUID = 1L;

	final BigInteger p;
	final FieldElement d;
	final FieldElement d2;
	/** A square root of -1, used when decoding a point. */
	final FieldElement sqrtM1;
	final FieldElement zero;
	final FieldElement one;

	public Curve(BigInteger p, BigInteger d) {
		this.p = p;
		this.d = fe(d);
		this.d2 = this.d.add(this.d);
		this.zero = fe(BigInteger.ZERO);
		this.one = fe(BigInteger.ONE);
		this.sqrtM1 = fe(BigInteger.TWO).pow(p.subtract(BigInteger.ONE).shiftRight(2));
	}

	FieldElement fe(BigInteger v) {
		return new FieldElement(p, v);
	}

	/** The neutral element (0, 1) in the given representation. */
	public ExtendedPoint getZero(ExtendedPoint.Representation repr) {
		return new ExtendedPoint(this, ExtendedPoint.Representation.P3, zero, one, one, zero).toRep(repr);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Curve && ((Curve) o).p.equals(p) && ((Curve) o).d.equals(d);
	}

	@Override
	public int hashCode() {
		return p.hashCode() ^ d.hashCode();
	}
}
