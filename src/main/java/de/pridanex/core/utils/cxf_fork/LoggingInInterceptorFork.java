package de.pridanex.core.utils.cxf_fork;

import org.apache.cxf.interceptor.LoggingInInterceptor;

/**
 * CXF's logging in-interceptor (message to the service's logger, setPrettyLogging) under a name of our
 * own, since CXF deprecates it.
 */
@SuppressWarnings("deprecation")
public class LoggingInInterceptorFork extends LoggingInInterceptor {
}
