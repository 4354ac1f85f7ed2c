package com.seltaren.platform.MCAPI.E2ESec;

public interface ISecurityAssociationManager 
{
	/**
	 * getCrypto is keyed by spi, getChannelCryptos by channel number.
	 */
	IE2ECrypto getCrypto(int spi);
	ChannelCryptos getChannelCryptos(int channel);
}
