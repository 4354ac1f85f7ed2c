package com.seltaren.platform.MCAPI.E2ESec;

public class ChannelCryptos
{
	public ChannelCryptos()
	{
		this.epochSpi = 0;
		this.packetSpi = 0;
		this.epochCrypto = null;
		this.packetCrypto = null;
	}
	
	/**
	 * An spi matching both slot spis fills both, and one matching neither changes nothing. Because
	 * both spis start at 0, spi 0 fills unset slots.
	 */
	public void update(int spi, IE2ECrypto crypto)
	{
		if ( spi == this.epochSpi )
			this.epochCrypto = crypto;
		
		if ( spi == this.packetSpi )
			this.packetCrypto = crypto;
	}
	
	public int epochSpi;
	public int packetSpi;
	public IE2ECrypto epochCrypto;
	public IE2ECrypto packetCrypto;
}
