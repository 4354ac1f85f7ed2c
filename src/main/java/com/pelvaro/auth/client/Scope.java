package com.pelvaro.auth.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * OAuth scopes: a space-delimited string (the "multi" form) or an array of scope names.
 */
public final class Scope {

	/**
	 * The scopes of a space-delimited string, in canonical form.
	 *
	 * @return null for null.
	 */
	public static String[] makeCanonical( String scope ) {
		return ( scope == null ) ? null : makeCanonical( new String[] { scope } );
	}

	/**
	 * Canonical form: each element split at whitespace, duplicates dropped, sorted. For example
	 * {"b a", "a"} gives {"a", "b"}.
	 *
	 * @return null for null.
	 */
	public static String[] makeCanonical( String[] scopes ) {
		if ( scopes == null ) {
			return null;
		}
		TreeSet<String> canonical = new TreeSet<String>();
		for ( String scope : scopes ) {
			String[] names = toMulti( scope );
			if ( names != null ) {
				canonical.addAll( Arrays.asList( names ) );
			}
		}
		return canonical.toArray( new String[canonical.size()] );
	}

	/**
	 * Join scopes into one space-delimited string.
	 *
	 * @return null for null or no scopes.
	 */
	public static String fromMulti( String[] scopes ) {
		if ( scopes == null || scopes.length == 0 ) {
			return null;
		}
		StringBuilder joined = new StringBuilder();
		for ( String scope : scopes ) {
			if ( joined.length() > 0 ) {
				joined.append( ' ' );
			}
			joined.append( scope );
		}
		return joined.toString();
	}

	/**
	 * Split a space-delimited string into its scopes, in their order.
	 *
	 * @return null for null or a string with no scopes.
	 */
	public static String[] toMulti( String scope ) {
		if ( scope == null ) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		for ( String name : scope.trim().split( "\\s+" ) ) {
			if ( name.length() > 0 ) {
				names.add( name );
			}
		}
		return names.isEmpty() ? null : names.toArray( new String[names.size()] );
	}

	private Scope() {
	}
}
