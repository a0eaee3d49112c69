/*
 * Decodes a 32-byte public key into a curve point and also stores its negation, computed once
 * here. The negation is the neutral element minus the point, done with explicit field arithmetic
 * on the P3 form of zero and the CACHED form of the point, then converted back to P3.
 */
package com.privitra;

import java.security.spec.KeySpec;

public final class Ed25519PublicKeySpec implements KeySpec {
	
    public final CurveParameterSpec params;
    public final ExtendedPoint publicPoint;
    public final ExtendedPoint negatedPoint;

    public Ed25519PublicKeySpec(byte[] publicKey, CurveParameterSpec params) {
        // Any length other than 32 throws before decoding.
        if (publicKey.length != 32)
            throw new IllegalArgumentException("public-key length is wrong");
        this.publicPoint = new ExtendedPoint(params.curve, publicKey);
        ExtendedPoint point = this.publicPoint;
        // The formulas below read coordinates assuming these forms, so a point in any other form
        // throws.
        if (point.repr != ExtendedPoint.Representation.P3)
            throw new UnsupportedOperationException();

        // negate the public point by subtracting it from the neutral element
        ExtendedPoint zero = point.curve.getZero(ExtendedPoint.Representation.P3);
        ExtendedPoint cached = point.toRep(ExtendedPoint.Representation.CACHED);
        if (zero.repr != ExtendedPoint.Representation.P3)
            throw new UnsupportedOperationException();
        if (cached.repr != ExtendedPoint.Representation.CACHED)
            throw new IllegalArgumentException();

        // a and b pair Y+X and Y-X of zero with the cached coordinates, c is the product of the T
        // values and d twice the product of the Z values; a-b, a+b, d-c and d+c give the P1P1
        // result.
        FieldElement yPlusX = zero.y.add(zero.x);
        FieldElement yMinusX = zero.y.subtract(zero.x);
        FieldElement a = yPlusX.multiply(cached.y);
        FieldElement b = yMinusX.multiply(cached.x);
        FieldElement c = cached.t.multiply(zero.t);
        FieldElement zz = zero.z.multiply(cached.z);
        FieldElement d = zz.add(zz);
        this.negatedPoint = ExtendedPoint.p1p1(zero.curve, a.subtract(b), a.add(b), d.subtract(c), d.add(c))
                .toRep(ExtendedPoint.Representation.P3);
        this.negatedPoint.precompute(false);
        this.params = params;
    }

}
