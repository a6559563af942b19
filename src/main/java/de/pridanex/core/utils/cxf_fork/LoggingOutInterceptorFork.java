package de.pridanex.core.utils.cxf_fork;

import org.apache.cxf.interceptor.LoggingOutInterceptor;

/**
 * CXF's logging out-interceptor (message to the service's logger, setPrettyLogging) under a name of our
 * own, since CXF deprecates it.
 */
@SuppressWarnings("deprecation")
public class LoggingOutInterceptorFork extends LoggingOutInterceptor {
}
