package de.talnolor.j2me;

/**
 * Class to build urls.
 */
public final class UrlBuilder {
	/**
	 * A Hashtable rejects null values, and its keys come out in hash order, not in the order they
	 * were added.
	 */
	private java.util.Hashtable	params	= null;
	private String				host	= null;
	private String				path	= null;
	private String				scheme	= "http";

	/**
	 * Create a URL builder with the host/path.
	 */
	public UrlBuilder( String host, String path ) {
		this.host = host;
		this.path = path;
		this.params = new java.util.Hashtable();
	}

	/**
	 * Percent-escape reserved characters of the given string.
	 * @return the escaped string
	 */
	private final String encode( String value ) {
		StringBuffer buf = new StringBuffer();
		int pos = 0, lng = value.length();
		char ch = 0;
		for ( ;; ) {
			if ( pos >= lng ) {
				break;
			}
			ch = value.charAt( pos++ );
			// Escapes space, #$%&, +, /, :;<=>?@, [\]^, ` and every char from 123 to 255. All of
			// these are >= 32, so the hex always has two digits: ' ' gives "%20". Chars above 255
			// pass through unchanged.
			if (
				ch == 32 || ( ch >= 35 && ch <= 38 ) || ch == 43 || ch == 47 || ( ch >= 58 && ch <= 64 ) || ch == 96
				|| ( ch >= 91 && ch <= 94 ) || ( ch >= 123 && ch <= 255 ) ) {
				buf.append( "%" ).append( Integer.toHexString( ch ) );
			}
			else {
				buf.append( ch );
			}
		}
		return buf.toString();
	}

	public final String build() {
		StringBuffer buf = new StringBuffer( scheme );
		buf.append( "://" ).append( host );
		// The path must not be empty; a missing leading slash is added.
		if ( path.charAt( 0 ) != '/' ) {
			buf.append( "/" );
		}
		buf.append( path );
		final java.util.Enumeration enumer = params.keys();
		if ( params.size() > 0 ) {
			buf.append('?');
		}
		while ( enumer.hasMoreElements() ) {
			final String name = (String)enumer.nextElement();
			final String value = (String)params.get( name );
			buf.append( encode( name ));
			// An empty value emits the name alone, without '='.
			if (value.length() > 0) {
				buf.append('=').append(encode(value));
			}
			// Each parameter is followed by '&', the last one included.
			buf.append( '&' );
		}
		return buf.toString();
	}

	/**
	 * Remove a parameter from this url builder
	 * @param name the name of the parameter
	 */
	public final void removeParam( String name ) {
		params.remove( name );
	}

	/**
	 * Add another parameter to this url builder
	 * @param name the name of the parameter
	 * @param value the parameter value
	 */
	public final void addParam( String name, String value ) {
		params.put( name, value );
	}
}
