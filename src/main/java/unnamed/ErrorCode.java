/*
 * A fixed set of shared ErrorCode constants, each wrapping the integer in its name through
 * ErrorCodeBase. The base class does not override equals, so two instances holding the same number
 * are different objects. Callers should therefore compare these constants by reference or by
 * getCode().
 */
package unnamed;

public class ErrorCode extends ErrorCodeBase
{
   /**
    * Package-private, so only classes in this package can create further codes; everywhere else,
    * only the constants below are available.
    */
   ErrorCode(int code)
   {
      super(code);
   }

   /**
    * Each field name matches the number it passes, and each instance is created once when the
    * class initializes.
    */
   public static final ErrorCode CODE_2000 = new ErrorCode(2000);
   public static final ErrorCode CODE_2001 = new ErrorCode(2001);
   public static final ErrorCode CODE_2002 = new ErrorCode(2002);
   public static final ErrorCode CODE_2003 = new ErrorCode(2003);
   public static final ErrorCode CODE_2004 = new ErrorCode(2004);
   public static final ErrorCode CODE_2005 = new ErrorCode(2005);
   /**
    * Declaration order is not numeric, e.g. 2035 sits between 2005 and 2006; nothing here depends
    * on field order, so new codes can go anywhere.
    */
   public static final ErrorCode CODE_2035 = new ErrorCode(2035);
   public static final ErrorCode CODE_2006 = new ErrorCode(2006);
   public static final ErrorCode CODE_2029 = new ErrorCode(2029);
   public static final ErrorCode CODE_2007 = new ErrorCode(2007);
   public static final ErrorCode CODE_2008 = new ErrorCode(2008);
   public static final ErrorCode CODE_2009 = new ErrorCode(2009);
   public static final ErrorCode CODE_2010 = new ErrorCode(2010);
   public static final ErrorCode CODE_2011 = new ErrorCode(2011);
   public static final ErrorCode CODE_2012 = new ErrorCode(2012);
   public static final ErrorCode CODE_2013 = new ErrorCode(2013);
   public static final ErrorCode CODE_2014 = new ErrorCode(2014);
   public static final ErrorCode CODE_2030 = new ErrorCode(2030);
   public static final ErrorCode CODE_2031 = new ErrorCode(2031);
   public static final ErrorCode CODE_2015 = new ErrorCode(2015);
   public static final ErrorCode CODE_2016 = new ErrorCode(2016);
   public static final ErrorCode CODE_2017 = new ErrorCode(2017);
   public static final ErrorCode CODE_2018 = new ErrorCode(2018);
   public static final ErrorCode CODE_2019 = new ErrorCode(2019);
   public static final ErrorCode CODE_2020 = new ErrorCode(2020);
   public static final ErrorCode CODE_2032 = new ErrorCode(2032);
   public static final ErrorCode CODE_2021 = new ErrorCode(2021);
   public static final ErrorCode CODE_2022 = new ErrorCode(2022);
   public static final ErrorCode CODE_2023 = new ErrorCode(2023);
   public static final ErrorCode CODE_2024 = new ErrorCode(2024);
   public static final ErrorCode CODE_2025 = new ErrorCode(2025);
   public static final ErrorCode CODE_2026 = new ErrorCode(2026);
   public static final ErrorCode CODE_2028 = new ErrorCode(2028);
   public static final ErrorCode CODE_2033 = new ErrorCode(2033);
   public static final ErrorCode CODE_2034 = new ErrorCode(2034);
   public static final ErrorCode CODE_2036 = new ErrorCode(2036);
}
