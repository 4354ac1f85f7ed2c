package com.seltaren.universal.networking.rest;

/**
 * Interface that should be implemented by a factory that knows how to
 * instantiate concrete IRestResource implementations.
 */
public interface IRestResourceFactory
{
    /**
     * Maps a resource class token to an instance of that type.
     */
    public IRestResource create( Class<? extends IRestResource> type );
}
