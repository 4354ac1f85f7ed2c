/*
 * String helpers that join objects with ", " and "[null]" for null entries, compare byte arrays by
 * content, and write bytes as uppercase hex.
 */
package unnamed;

public class Text2 {

    public static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    
    public static String join(Object[] o) {
        String ret;
        if (o.length == 0) {
            ret = "";
        } else {
            ret= (o[0] == null) ? "[null]" : o[0].toString();
            for (int i = 1; i < o.length; i++) {
                ret = ret + ", " + ((o[i] == null) ? "[null]" : o[i].toString());
            }
        }
        return ret;
    }
    
    public static boolean bytesEqual(byte[] one, byte[] two) {
        if (one.length == two.length) {
            for (int i = 0; i < one.length; i++) {
                if (one[i] != two[i]) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
    
    public static String toHex(byte[] in) {
        return toPrefixedHex(in, 0, in.length, "");
    }
    
    /**
     * A start past the end gives "", and a length that is not positive or runs past the end means
     * up to the last byte. Each byte takes the prefix plus two digits, and the leading prefix is
     * cut off so that it only separates bytes: {26, 43} with ":" gives "1A:2B". The & 0xF masks
     * drop the sign extension of negative bytes.
     */
    public static String toPrefixedHex(byte[] in, int start, int length, String prefix) {
        if (start >= in.length) {
            return "";
        }
        int inlength = in.length - start;
        if ((length <= 0) || (length >= inlength)) {
            length = inlength;
        }
        int end = start + length;
        char[] box;
        int prefixlen = (prefix == null) ? 0 : prefix.length();
        box = new char[length * (prefixlen + 2)];
        for (int i = 0, h = start; h < end; i += prefixlen, h++) {
            if (prefixlen > 0) {
                prefix.getChars(0, prefixlen, box, i);
            }
            int val = in[h];
            box[i + prefixlen] = hexDigits[(val >> 4) & 0xF];
            box[i + prefixlen + 1] = hexDigits[val & 0xF];
            i += 2;
        }
        return String.valueOf(box, prefixlen, box.length - prefixlen);
    }
    
}
