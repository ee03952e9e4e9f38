/*
 * Joins three strings in order; a null argument appears as "null".
 */
package at.privatra.sdk.token;

public final class TextConcatenator {

    public static String concat(String textOne, String textTwo, String textThree) {
        return textOne + textTwo + textThree;
    }
}
