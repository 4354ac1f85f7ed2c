/*
 * Unchecked exception that records its source as a name: a String is used as given, and any other
 * object by its class name.
 */
package unnamed;

public class CryptoException extends RuntimeException
{
  private String source;
  private Exception cause = null;

  public CryptoException(Object source, String text)
  {
    super(text);

    if (source instanceof String)
      this.source = (String)source;
    else
      this.source = source.getClass().getName();
  }

  public CryptoException(Object source, String text, Exception cause)
  {
    this(source, text);
    this.cause = cause;
  }

  @Override
  public String toString() {
	  // When a cause was given, its text goes on the line before the source and message.
	  String ret = this.source + ": " + getMessage();
	  if (this.cause != null)
		  ret = this.cause.toString() + "\n" + ret;
	  return ret;
  }
}
