package com.pelvaro.audio;

/**
 * Factory for instances of {@link IAudioEngine}.
 */
public final class AudioEngineFactory {

	static {
		// This runs once, when the class is initialized. If loading fails, that
		// UnsatisfiedLinkError propagates, and later uses of the class fail with
		// NoClassDefFoundError.
		System.loadLibrary("CommonComponentsJNI");
	}

	private static IAudioEngine _instance = null;

	/**
	 * Create an {@link IAudioEngine instance}, storing a singleton internally
	 * and returning the same instance on subsequent calls.
	 * <p>
	 * Because loading this class invokes {@link System#loadLibrary(String)} to load
	 * native code, it may throw {@link UnsatisfiedLinkError}.
	 * 
	 * @return The created instance
	 */
	public static IAudioEngine create() throws UnsatisfiedLinkError {
		// The lock on the class object makes sure only one AudioEngine is ever created, even when
		// several threads call at once.
		synchronized( AudioEngineFactory.class ) {
			if( _instance == null ) {
				_instance = new AudioEngine();
			}
		}
		
		// Every caller takes the lock before this read and _instance is never cleared, so each
		// caller sees the one instance.
		return _instance;
	}
}
