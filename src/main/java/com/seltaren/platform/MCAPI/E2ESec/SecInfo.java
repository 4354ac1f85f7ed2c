package com.seltaren.platform.MCAPI.E2ESec;

/**
 * The security word of an epoch: the spi in the high 32 bits and the integrity check value in the
 * low 32 bits. A zero word means no protection.
 */
class SecInfo
{
	static long toLong(int spi, int icv)
	{
		return ((long)spi << 32) | (icv & 0xffffffffL);
	}

	static int getSpi(long security)
	{
		return (int)(security >>> 32);
	}

	static int getICV(long security)
	{
		return (int)security;
	}
}
