package com.seltaren.foundation.basicLogger;

/**
 * The name under which the transport code calls the logging hub {@link Log}.
 */
public abstract class TCLog extends Log {
}
