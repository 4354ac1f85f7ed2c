package com.pelvaro.auth.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

/**
 * Proxies a callback interface so that each call to the target runs on an executor, apart from
 * the caller's thread. A call that fails, or that the executor refuses, is reported to an error
 * handler with the original target.
 */
final class CallbackExecutor {

	/**
	 * Told of a proxied call that threw or could not be scheduled.
	 */
	interface IErrorHandler {
		void onError( Exception x, Object target, Method method, Object[] args );
	}

	/**
	 * @param executor The executor of the calls; null runs them on the caller's thread.
	 * @return A proxy of type iface. Methods of the interface return nothing, as they run later.
	 */
	static <T> T proxy( Class<T> iface, final T target, final Executor executor, final IErrorHandler errorHandler ) {
		InvocationHandler handler = new InvocationHandler() {
			@Override
			public Object invoke( Object proxy, final Method method, final Object[] args ) throws Throwable {
				if ( method.getDeclaringClass() == Object.class ) {
					return method.invoke( target, args );
				}
				Runnable call = new Runnable() {
					@Override
					public void run() {
						try {
							method.invoke( target, args );
						}
						catch ( InvocationTargetException x ) {
							errorHandler.onError( ExceptionUtils.toException( x.getCause() ), target, method, args );
						}
						catch ( Exception x ) {
							errorHandler.onError( x, target, method, args );
						}
					}
				};
				if ( executor == null ) {
					call.run();
				}
				else {
					try {
						executor.execute( call );
					}
					catch ( RuntimeException x ) {
						errorHandler.onError( x, target, method, args );
					}
				}
				return null;
			}
		};
		return iface.cast( Proxy.newProxyInstance( iface.getClassLoader(), new Class<?>[] { iface }, handler ) );
	}

	private CallbackExecutor() {
	}
}
