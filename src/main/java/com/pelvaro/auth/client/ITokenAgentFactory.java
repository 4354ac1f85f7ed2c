package com.pelvaro.auth.client;

/**
 * Makes the token agents an authorizer hands out; set on a builder.
 *
 * @see TokenAgentFactory
 */
public interface ITokenAgentFactory {
}
