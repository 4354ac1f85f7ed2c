/*
 * Creates RestRequest objects, with separate methods for plain and authenticated requests.
 */
package com.seltaren.universal.networking.rest;

public interface IRestRequestFactory
{
    RestRequest createRestRequest();

    RestRequest createAuthenticatedRestRequest();
}
