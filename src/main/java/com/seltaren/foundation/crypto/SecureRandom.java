/*
 * Extends java.security.SecureRandom without adding members, so instances draw random bytes
 * exactly as the default-constructed standard generator does.
 */
package com.seltaren.foundation.crypto;

/**
 * Only the implicit no-argument constructor exists, so the base class's seed-taking constructor
 * cannot be used through this type.
 */
public class SecureRandom extends java.security.SecureRandom   
{
}
