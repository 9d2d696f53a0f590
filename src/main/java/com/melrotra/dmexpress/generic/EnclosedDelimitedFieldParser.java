/*
 * Splits one line into fields separated by a chosen character. A field may be wrapped in an
 * enclosing character, inside which the separator is allowed and a doubled enclosing character
 * stands for one. The constructor builds a single regular expression from the two characters.
 * getFields applies it repeatedly, then strips separators, surrounding whitespace and enclosing
 * characters from each match.
 */
package com.melrotra.dmexpress.generic;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Field iterator for delimited fields with an optional enclosing character.
 * 
 * It breaks a string into a series of fields using a regular expression
 * that handles separators in the fields and variable enclosing character.
 */
public class EnclosedDelimitedFieldParser
{
    private char separator;
    private char enclosingChar;
    private String separatorAsString;
    private String oneEnclosingChar;
    private String twoEnclosingChar;
    private Pattern compiledPattern;
    
    /**
     * default delimiter is comma (,) and enclosing char is double quote (")
     */
    public EnclosedDelimitedFieldParser() {
        this(',');
    }
    
    public EnclosedDelimitedFieldParser(char separator) {
        this(separator, '"');
    }
    
    public EnclosedDelimitedFieldParser(char separator, char enclosingChar) {
        this.separator = separator;
        this.enclosingChar = enclosingChar;
        separatorAsString = Character.toString(separator);
        oneEnclosingChar = Character.toString(enclosingChar);
        // Used by getFields to turn each doubled enclosing character back into a single one.
        twoEnclosingChar = new StringBuilder().append(enclosingChar).append(enclosingChar).toString();
        
        String quotedSeparator = Pattern.quote(Character.toString(separator));
        String quotedEnclosingChar = Pattern.quote(Character.toString(enclosingChar));
        // The first alternative matches an enclosed field with optional surrounding spaces or
        // tabs, ending at a separator or the end of input. The second matches any run of
        // non-separator characters up to a separator or the end. Both characters go through
        // Pattern.quote, so regex metacharacters such as | can be used.
        compiledPattern = Pattern.compile("[ \t]*" + quotedEnclosingChar + "(([^" + quotedEnclosingChar + "]|" + quotedEnclosingChar + quotedEnclosingChar + ")+?)" + quotedEnclosingChar + "[ \t]*(" + quotedSeparator + "|$)" + "|([^" + quotedSeparator + "]*)(" + quotedSeparator + "|$)");
    }
    /** Gets fields from stringToParse and puts them into
     * the array fields.    If stringToParse starts with enclosingChar, then the complementary
     * character must be followed by "separator" character or end of string.   In this case,
     * leading or trailing whitespace will be removed.
     * After extracting the string, strip enclosing characters and replace two quotes "" by
     * one quote ".  Note that whitespace outside the enclosing character is removed.
     *
     * This converts RFC 4180
     * 2.7. If double-quotes are used to enclose fields, then a double-quote appearing
     * inside a field must be escaped by preceding it with another double quote.
     * For example:
     *  "aaa","b""bb","ccc"
     * 
     * @param stringToParse
     * @param fields
     */
    public void getFields(String stringToParse, ArrayList<String> fields){
        // The list is cleared first, so it holds only this line's fields afterwards.
        fields.clear();
        Matcher m = compiledPattern.matcher(stringToParse);
        while (m.find())
        {
            String matched = m.group();
            // Zero-length matches, such as the one found at the end of the input, are skipped. So
            // "a,,b" gives a, an empty field and b, while "a," gives only a.
            if (matched != null && matched.length() > 0)
            {
                if  (matched.endsWith(separatorAsString)){
                    // Only one character is removed, because each match includes at most one
                    // trailing separator.
                    matched = matched.substring(0, matched.length() - 1); // strip trailing "separator" character
                }
                String trimmed = matched.trim();
                // Whitespace is trimmed only when the field is enclosed. Unenclosed fields keep
                // their spaces. For example, "aaa","b""bb","ccc" yields aaa, b"bb and ccc.
                if (trimmed.startsWith(oneEnclosingChar) && trimmed.endsWith(oneEnclosingChar)){
                    matched = trimmed.substring(1, trimmed.length() - 1); // strip leading and trailing enclosing characters
                    matched = matched.replace(twoEnclosingChar, oneEnclosingChar);
                }
                fields.add(matched);
            }
        }
    }    
}
