/*
 * Groups a curve, a hash algorithm name, a scalar field and a base point as one
 * AlgorithmParameterSpec. Construction rejects any hash that is unknown or whose digest is not 64
 * bytes. Equality and hashing ignore the scalar field.
 */
package com.privitra;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

public class CurveParameterSpec implements Serializable, AlgorithmParameterSpec {
	
    public final Curve curve;
    public final String hashAlgorithm;
    public final Scalar scalarField;
    public final ExtendedPoint basePoint;

    public CurveParameterSpec(Curve curve, String hashAlgorithm, Scalar scalarField, ExtendedPoint basePoint) {
    	try {
    		int hashOutputLength = MessageDigest.getInstance(hashAlgorithm).getDigestLength();
    		// getDigestLength counts bytes, so SHA-512 (64) passes and SHA-256 (32) throws.
    		if (64 != hashOutputLength)
    			throw new IllegalArgumentException("Hash output is not 2b-bit");
    	} catch (NoSuchAlgorithmException e) {
    		throw new IllegalArgumentException("Unsupported hash algorithm");
    	}
    	
        this.curve = curve;
        this.hashAlgorithm = hashAlgorithm;
        this.scalarField = scalarField;
        this.basePoint = basePoint;
    }

    @Override	// Object
    public int hashCode() {
        // XORs the hashes of the same three fields that equals compares, so equal specs hash
        // alike.
        return  hashAlgorithm.hashCode()
                ^ curve.hashCode()
                ^ basePoint.hashCode();
    }

    @Override	// Object
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof CurveParameterSpec))
            return false;

        final CurveParameterSpec that = (CurveParameterSpec) o;
        return hashAlgorithm.equals(that.hashAlgorithm)
               && curve.equals(that.curve)
               && basePoint.equals(that.basePoint);
    }

}
