package unnamed;

import java.util.regex.Pattern;

public class EmailValidator
{
    // 1 or more valid email address chars, with periods allowed IF NOT first,
    // last, or double period, followed by '@'
    static final String emailBegins = "^[_-]*[A-Za-z0-9]+[_A-Za-z0-9-]*(\\.[A-Za-z0-9]+[_A-Za-z0-9-]*)*@.*$";

    // 1 or more letter or digit, followed by optional sequence of dash or
    // domain chars, followed by a dot, with the sequence optionally repeating
    // for 2nd-level, 3rd-level, etc domains. Followed by a sequence of at least
    // 2 'letters' to mark the top-level domain, for example: hotmail.com,
    // yahoo.de, foobar.info
    static final String domainEnds = "^.*@[A-Za-z0-9][A-Za-z0-9-]*(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";

    public enum ValidationResult
    {
        VALID, INVALID_DOMAIN, ILLEGAL_CHARS, ILLEGAL_FORMAT

    }

    public EmailValidator()
    {
    }

    public static ValidationResult validate(String email)
    {
        if (email == null || "".equals(email.trim()))
        {
            return ValidationResult.VALID;
        }
        email = email.trim();

        if (!(email.indexOf('@') != -1 && email.indexOf('@') == email.lastIndexOf('@')))
        {
            return ValidationResult.ILLEGAL_FORMAT;
        }

        if (!email.matches(emailBegins))
        {
            return ValidationResult.ILLEGAL_CHARS;
        }

        if (!email.matches(domainEnds))
        {
            return ValidationResult.INVALID_DOMAIN;
        }
        return ValidationResult.VALID;

    }
    
    /**
     * True when the trimmed name splits into two or more words, e.g. "  Ann  Lee " is true, "Ann"
     * false.
     */
    public static boolean hasFullName(String name)
    {
        if (name != null)
        {
            name = name.trim();
            String[] names = name.split("\\s+");
            if (names.length>=2)
                return true;
        }
        return false;
    }

    
    
    public static boolean isNineDigits(String str)
    {
        // \d matches only ASCII digits here, so "123456789" passes and "12345678" or "1234567890"
        // fail.
        return Pattern.matches("^\\d{9}$", str);
    }
    
    public static boolean isNineOrMoreDigits(String str)
    {
        return Pattern.matches("^\\d{9,}$", str);
    }
    
    public static boolean isTenOrMoreDigits(String str)
    {
        return Pattern.matches("^\\d{10,}$", str);
    }
}
