package com.seltaren.universal.helpers;

import java.security.Security;

import org.conscrypt.Conscrypt;

/**
 * Host setup: gives the Robolectric host's TLS provider (Conscrypt, first in the provider list) the
 * protocol versions that Android gives an app of this manifest's targetSdkVersion (21), where TLSv1
 * is supported and enabled. Conscrypt's OpenJDK build marks TLSv1 deprecated and filters it from
 * every socket, so G2MSSLSocketFactory's sockets would be left with no protocol at all ("No enabled
 * protocols; SSLv3, TLSv1 and TLSv1.1 are no longer supported and were filtered from the list").
 * The setting is Conscrypt's own (its provider builder) and holds for the whole process until
 * Robolectric installs its provider again for the next test.
 */
public final class TargetSdkTls {
    private TargetSdkTls() {
    }

    public static void install() {
        Security.removeProvider("Conscrypt");
        Security.insertProviderAt(Conscrypt.newProviderBuilder().isTlsV1Deprecated(false).isTlsV1Enabled(true).build(), 1);
    }
}
