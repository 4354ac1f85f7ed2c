package com.pelvaro.auth.client;

/**
 * Makes the flow that renews a token. The builders supply none: the authorizer refreshes through
 * its credential.
 */
interface IOAuthRefreshFlowFactory {
}
