package com.privitra;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * A point of a twisted Edwards curve in one of its projective representations:
 * P3 is extended (X:Y:Z:T) with x = X/Z, y = Y/Z, xy = T/Z; P1P1 is the completed form
 * ((X:Z),(Y:T)) that an addition yields; CACHED is (Y+X, Y-X, Z, 2dT), the form an addend takes.
 */
public final class ExtendedPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Representation {
		P3, P1P1, CACHED
	}

	public final Curve curve;
	public final Representation repr;
	public final FieldElement x;
	public final FieldElement y;
	public final FieldElement z;
	public final FieldElement t;
	/** The odd multiples P, 3P, ..., 15P in CACHED form, for double-scalar multiplication. */
	ExtendedPoint[] dblPrecmp;
	/** (j+1) * 256^i * P in CACHED form, for fixed-base scalar multiplication. */
	ExtendedPoint[][] precmp;

	ExtendedPoint(Curve curve, Representation repr, FieldElement x, FieldElement y, FieldElement z, FieldElement t) {
		this.curve = curve;
		this.repr = repr;
		this.x = x;
		this.y = y;
		this.z = z;
		this.t = t;
	}

	/**
	 * Decodes a 32-byte point (RFC 8032 5.1.3: little-endian y, the sign of x in the top bit) into
	 * P3 form. Throws IllegalArgumentException when the bytes encode no point of the curve.
	 */
	public ExtendedPoint(Curve curve, byte[] s) {
		byte[] be = new byte[32];
		for (int i = 0; i < 32; i++)
			be[i] = s[31 - i];
		boolean xSign = (be[0] & 0x80) != 0;
		be[0] &= 0x7f;
		BigInteger yv = new BigInteger(1, be);
		if (yv.compareTo(curve.p) >= 0)
			throw new IllegalArgumentException("y is not reduced");
		FieldElement y = curve.fe(yv);
		FieldElement yy = y.multiply(y);
		FieldElement u = yy.subtract(curve.one);
		FieldElement v = curve.d.multiply(yy).add(curve.one);
		// x = u v^3 (u v^7)^((p-5)/8) is a square root of u/v, or of -u/v
		FieldElement v3 = v.multiply(v).multiply(v);
		FieldElement x = u.multiply(v3).multiply(u.multiply(v3).multiply(v3).multiply(v)
				.pow(curve.p.subtract(BigInteger.valueOf(5)).shiftRight(3)));
		FieldElement vxx = v.multiply(x).multiply(x);
		if (!vxx.equals(u)) {
			if (!vxx.equals(u.negate()))
				throw new IllegalArgumentException("not a point of the curve");
			x = x.multiply(curve.sqrtM1);
		}
		if (x.isZero() && xSign)
			throw new IllegalArgumentException("x is 0 but its sign is set");
		if (x.isNegative() != xSign)
			x = x.negate();
		this.curve = curve;
		this.repr = Representation.P3;
		this.x = x;
		this.y = y;
		this.z = curve.one;
		this.t = x.multiply(y);
	}

	public static ExtendedPoint p1p1(Curve curve, FieldElement x, FieldElement y, FieldElement z, FieldElement t) {
		return new ExtendedPoint(curve, Representation.P1P1, x, y, z, t);
	}

	/** Converts P3 to CACHED, and P1P1 to P3; any other change throws IllegalArgumentException. */
	public ExtendedPoint toRep(Representation r) {
		if (r == repr)
			return this;
		if (repr == Representation.P3 && r == Representation.CACHED)
			return new ExtendedPoint(curve, r, y.add(x), y.subtract(x), z, t.multiply(curve.d2));
		if (repr == Representation.P1P1 && r == Representation.P3)
			return new ExtendedPoint(curve, r, x.multiply(t), y.multiply(z), z.multiply(t), x.multiply(y));
		throw new IllegalArgumentException(repr + " to " + r);
	}

	/** this (P3) + q (CACHED), in P1P1 form. */
	ExtendedPoint add(ExtendedPoint q) {
		FieldElement a = y.add(x).multiply(q.x);
		FieldElement b = y.subtract(x).multiply(q.y);
		FieldElement c = q.t.multiply(t);
		FieldElement zz = z.multiply(q.z);
		FieldElement d = zz.add(zz);
		return p1p1(curve, a.subtract(b), a.add(b), d.add(c), d.subtract(c));
	}

	/**
	 * Fills the table of odd multiples that verification uses; with precomputeSingle also the
	 * fixed-base table. The point must be in P3 form.
	 */
	public void precompute(boolean precomputeSingle) {
		if (precomputeSingle) {
			precmp = new ExtendedPoint[32][8];
			ExtendedPoint bi = this;
			for (int i = 0; i < 32; i++) {
				ExtendedPoint cached = bi.toRep(Representation.CACHED);
				ExtendedPoint bij = bi;
				for (int j = 0; j < 8; j++) {
					precmp[i][j] = bij.toRep(Representation.CACHED);
					bij = bij.add(cached).toRep(Representation.P3);
				}
				for (int k = 0; k < 8; k++)
					bi = bi.add(bi.toRep(Representation.CACHED)).toRep(Representation.P3);
			}
		}
		dblPrecmp = new ExtendedPoint[8];
		ExtendedPoint twice = add(toRep(Representation.CACHED)).toRep(Representation.P3).toRep(Representation.CACHED);
		ExtendedPoint odd = this;
		for (int i = 0; i < 8; i++) {
			dblPrecmp[i] = odd.toRep(Representation.CACHED);
			odd = odd.add(twice).toRep(Representation.P3);
		}
	}

	/** The affine coordinates (x, y). */
	private FieldElement[] affine() {
		switch (repr) {
		case P1P1:
			return new FieldElement[] { x.multiply(z.invert()), y.multiply(t.invert()) };
		case CACHED:
			FieldElement zi = z.add(z).invert();
			return new FieldElement[] { x.subtract(y).multiply(zi), x.add(y).multiply(zi) };
		default:
			zi = z.invert();
			return new FieldElement[] { x.multiply(zi), y.multiply(zi) };
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ExtendedPoint))
			return false;
		ExtendedPoint that = (ExtendedPoint) o;
		FieldElement[] a = affine(), b = that.affine();
		return curve.equals(that.curve) && a[0].equals(b[0]) && a[1].equals(b[1]);
	}

	@Override
	public int hashCode() {
		FieldElement[] a = affine();
		return a[0].hashCode() * 31 + a[1].hashCode();
	}
}
