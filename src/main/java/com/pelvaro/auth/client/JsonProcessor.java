package com.pelvaro.auth.client;

import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;

/**
 * A JSON processor to translate incoming reply content into a Java POJO,
 * and to translate a POJO in a request or response, into outgoing content.
 */
public enum JsonProcessor {
	
	/** Jackson 1 JacksonFactory */
	Jackson1( new IJsonFactory() {
		@Override
		public JsonFactory create() {
			return new JacksonFactory();
		}
	} ),

	/** Jackson 2 JacksonFactory */
	Jackson2( new IJsonFactory() {
		@Override
		public JsonFactory create() {
			return com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance();
		}
	} ),

	/** GsonFactory */
	GSON( new IJsonFactory() {
		@Override
		public JsonFactory create() {
			return GsonFactory.getDefaultInstance();
		}
	} ),

	/** AndroidJsonFactory */
	Android( new IJsonFactory() {
		@Override
		public JsonFactory create() {
			return AndroidJsonFactory.getDefaultInstance();
		}
	} );
	
	// IMPLEMENTATION
	
	static JsonProcessor chooseGson() {
		// Use the Android JSON factory on Android API level 11 and above; GSON otherwise.
		try {
			// The class is looked up by name, so when it is absent, as off Android, the result
			// falls through to GSON instead of failing.
			Class<?> versionClass = Class.forName( "android.os.Build$VERSION" );
			int sdkIntVersion = versionClass.getField( "SDK_INT" ).getInt( null );
			// For example, SDK_INT 10 gives GSON and SDK_INT 11 gives Android.
			if ( sdkIntVersion >= ANDROID_3_VERSION_CODE )
				return Android;
		}
		catch ( ClassNotFoundException x ) {
		}
		catch ( NoSuchFieldException x ) {
			// If the Build$VERSION class is present but its SDK_INT field is missing or
			// unreadable, this fails rather than guessing.
			throw new RuntimeException( x );
		}
		catch ( IllegalAccessException x ) {
			throw new RuntimeException( x );
		}
		return GSON;
	}
	
	private static interface IJsonFactory {
		JsonFactory create();
	}
	
	/**
	 * Jackson1 builds a new factory on each call. The other constants return shared default
	 * instances.
	 */
	JsonFactory createGoogleJson() {
		return _factory.create();
	}

	JsonProcessor(IJsonFactory factory) {
		_factory = factory;
	}
	
	/**
	 * This is the lowest SDK_INT for which chooseGson returns Android.
	 */
	static final int ANDROID_3_VERSION_CODE = 11;
	
	private IJsonFactory _factory;
}
