/*
 * Turns sensitive values (mobile and fixed phone numbers, ID numbers, addresses, emails, bank
 * cards and accounts) into mask codes that keep a few original characters and fill the rest with
 * random ones. Each convert method checks its input against its own rule, builds the result in a
 * StringBuffer and throws ParamInvalidException otherwise. Random filler comes from
 * getRandomString, except for mobile numbers, which get random digits. No state is shared between
 * calls, and each call creates its own Random, so the same input gives a different mask code each
 * time.
 */
package com.calnelor.sec.vibranium.common.util;

import com.calnelor.sec.vibranium.common.exception.ParamInvalidException;

import java.util.Random;
import java.util.regex.Pattern;

/**
 * only support number , character , minus.
 * if have other character,please add in following patterns
 */
public class MaskCodeUtil {

    //mobile phone pattern
    public final static String mobilePhonePattern = "^(13[0-9]|14[5|7]|15[0|1|2|3|4|5|6|7|8|9]|18[0|1|2|3|5|6|7|8|9])\\d{8}$";
    //fixed phone pattern
    private final String phonePattern = "(\\d{3,4}-|\\d{3,4})\\d{7,8}";
    //person id pattern
    private final String IDPattern = "^\\d{18}|\\d{15}|(\\d{17}(\\d|X|x))$";
    //email pattern
    private final String emailPattern = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
    //bank card pattern
    private final String bankCardPattern = "\\d+";

    //error message
    public final static String EncryptText = "Encrypt text";
    /**
     * Every rejection in this class passes EncryptText and this suffix to ParamInvalidException.
     */
    public final static String INVALID = " is invalid";
    public final String MobilePhoneValid = "mobile phone is invalid;";
    public final String PhoneValid = "phone number  is invalid;";
    public final String IDValid = "ID  is invalid;";
    public final String EmailValid = "Email  is invalid;";
    public final String BankCardValid = "Bank Card  is invalid;";
    public final String AccountValid = "Account  is invalid;";


    public String convertMobilePhoneToMaskCode(String encryptText) {

        Pattern mobilePhonePatternRegex = Pattern.compile(mobilePhonePattern);
        // matches() needs the whole string to fit, so an input with spaces or a leading "+" is
        // rejected.
        if (mobilePhonePatternRegex.matcher(encryptText).matches()) {
            // 999 + head 3 number +  random create 8 number + last 4 number
            StringBuffer sb = new StringBuffer(18);
            sb.append("999");
            sb.append(encryptText.substring(0, 3));
            Random random = new Random();
            for (int i = 0; i < 8; i++) {
                // The filler here is digits rather than letters. For "13812345678" the result is
                // "999" + "138" + eight random digits + "5678", 18 characters in all.
                sb.append(random.nextInt(10));
            }
            sb.append(encryptText.substring(encryptText.length() - 4));
            return sb.toString();

        } else {
            throw new ParamInvalidException(EncryptText,INVALID);
        }
    }

    public String convertPhoneToMaskCode(String encryptText) {
        Pattern phonePatternRegex = Pattern.compile(phonePattern);
        if (phonePatternRegex.matcher(encryptText).matches()) {
            StringBuffer sb = new StringBuffer(13);
            // The pattern allows as few as 10 digits, so substring(8) always has text left. For
            // "0571-87654321" the result is "0571", then four random letters, then "54321#".
            sb.append(encryptText.substring(0, 4));
            sb.append(getRandomString(4));
            sb.append(encryptText.substring(8));
            //ensure maskcode and encrypt text have differences
            sb.append("#");
            return sb.toString();
        } else {
            throw new ParamInvalidException(EncryptText,INVALID);
        }
    }

    /**
     * Mask the id number: head 6 + 9 random letters + last 3 + "#", 19 characters in all.
     */
    public String convertIDToMaskCode(String encryptText) {

        Pattern IDPatternRegex = Pattern.compile(IDPattern);
        if (IDPatternRegex.matcher(encryptText).matches()) {
            StringBuffer sb = new StringBuffer(19);
            sb.append(encryptText.substring(0, 6));
            sb.append(getRandomString(9));
            // The last three characters are kept as given, so an ID ending in X or x keeps that
            // letter.
            sb.append(encryptText.substring(encryptText.length() - 3));
            //ensure maskcode and encrypt text have differences
            sb.append("#");
            return sb.toString();
        } else {
            throw new ParamInvalidException(EncryptText,INVALID);
        }
    }

    public String convertAddressToMaskCode(String encryptText) {
        //  Make the mask code  simple to account address's diff and make it only have characters;

        encryptText = encryptText.replaceAll("[^a-zA-Z0-9-]", "");
        if (encryptText.length() > 0) {
            StringBuffer sb = new StringBuffer();
            // The result never includes the input: it is six random letters followed by "{M}",
            // nine characters in all.
            sb.append(getRandomString(6));
            sb.append("{M}");
            return sb.toString();
        } else {
            throw new ParamInvalidException(EncryptText,INVALID);
        }
    }

    //Mask the email account
    public String convertEmailToMaskCode(String encryptText) {
        Pattern emailPatternRegex = Pattern.compile(emailPattern);
        if (emailPatternRegex.matcher(encryptText).matches()) {
            StringBuffer sb = new StringBuffer(30);
            sb.append(encryptText.substring(0, 2));
            sb.append(getRandomString(5));
            sb.append(encryptText.substring(encryptText.indexOf("@")));
            //ensure maskcode and encrypt text have differences
            sb.append("#");
            return sb.toString();
        } else {
            throw new ParamInvalidException(EncryptText,INVALID);
        }
    }
    public String convertBankCardToMaskCode(String encryptText) {
        Pattern bankCardPatternRegex = Pattern.compile(bankCardPattern);
        // The whole string must be digits and at least 16 long. The result is always 16
        // characters: the first six digits, six letters and the last four digits. Unlike most
        // other methods here, no "#" is appended.
        if (bankCardPatternRegex.matcher(encryptText).matches() && encryptText.length() > 15) {
            StringBuffer sb = new StringBuffer(16);
            sb.append(encryptText.substring(0, 6));
            sb.append(getRandomString(6));
            sb.append(encryptText.substring(encryptText.length() - 4));
            return sb.toString();

        } else {
            throw new ParamInvalidException(EncryptText,INVALID);
        }
    }

    public String convertAccountToMaskCode(String encryptText) {

        // Needs at least three characters, and any characters are accepted. For "3101071987" the
        // result is "31" plus six letters plus "#".
        if (encryptText.length() > 2) {
            StringBuffer sb = new StringBuffer(16);
            sb.append(encryptText.substring(0, 2));
            sb.append(getRandomString(6));
            //ensure maskcode and encrypt text have differences
            sb.append("#");
            return sb.toString();

        } else {
            throw new ParamInvalidException(EncryptText,INVALID);
        }
    }


    public String getRandomString(int len) {

        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            // nextInt(2) chooses the case of each character, so the result has only ASCII letters
            // and is exactly len long. A len of 0 gives an empty string.
            int number = random.nextInt(2);
            int result = 0;
            switch (number) {
                case 0:
                    // nextInt(26) gives 0..25, so adding 'A' (or 'a' below) lands on A..Z (or
                    // a..z).
                    result = new Random().nextInt(26) + 'A';
                    sb.append((char) result);
                    break;
                case 1:
                    result = new Random().nextInt(26) + 'a';
                    sb.append((char) result);
                    break;
            }
        }
        return sb.toString();
    }


    public static void main(String[] args) {
        MaskCodeUtil util = new MaskCodeUtil();
        System.out.println(util.convertAccountToMaskCode("3101071987"));
        // "12" has only two characters, so this call throws ParamInvalidException after the first
        // line has printed.
        System.out.println(util.convertAccountToMaskCode("12"));
    }
}
