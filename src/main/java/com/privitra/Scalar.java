package com.privitra;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * The scalar field of a curve: integers modulo the prime order of its base point.
 */
public final class Scalar implements Serializable {

	private static final long serialVersionUID = 1L;

	public final BigInteger order;

	public Scalar(BigInteger order) {
		this.order = order;
	}
}
