/*
 * Stand-in for the maker's library. The key pair the SDK passes is no working RSA pair (its modulus has the
 * factors 7, 41 and 163), so nothing could read what RSA with it makes: this stand-in carries the data
 * unciphered, and the IM server stand-in reads the session key as it is.
 */
package com.mob.tools.utils;

import java.math.BigInteger;

public class MobRSA {

	public MobRSA(int keySize) {
	}

	public byte[] encode(byte[] data, BigInteger modulus, BigInteger exponent) {
		return data.clone();
	}
}
