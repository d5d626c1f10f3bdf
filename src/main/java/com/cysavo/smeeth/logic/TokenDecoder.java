/*
 * Turns a received token string into the session token used elsewhere. It reverses a character
 * swap, Base64-decodes, appends characters taken from the decoded text and the mapped last letter,
 * then Base64-encodes and swaps again. The lazily created instance keeps each step's intermediate
 * strings in fields that the next call overwrites. mapLetter supplies the suffix and can also be
 * used on its own.
 */
package com.cysavo.smeeth.logic;

import android.util.Base64;

public class TokenDecoder {
    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static TokenDecoder instance;
    private String suffix= "";
    private String decoded = "";
    private String secondChar = "";
    private String fourthChar = "";

    public static TokenDecoder getInstance() {
        if (instance == null) {
            instance = new TokenDecoder();
        }
        return instance;
    }

    // Swaps the 2nd and 4th characters back, Base64-decodes, appends derived characters,
    // re-encodes and scrambles the result, then appends the mapped last letter.
    public  String decodeToken(String message){
        // The message needs at least 5 characters, the last one being the suffix letter; shorter
        // input makes substring throw StringIndexOutOfBoundsException.
        secondChar = message.substring(1,2);
        fourthChar = message.substring(3,4);
        String suffixLetter = message.substring(message.length()-1);
        suffix = mapLetter(suffixLetter);
        message = message.substring(0,message.length()-1);
        // For example, "ABCDEFGHX" drops the trailing "X" and becomes "ADCBEFGH" before decoding,
        // with its 2nd and 4th characters swapped.
        String result = message.substring(0,1)+fourthChar+message.substring(2,3)+secondChar+message.substring(4);
        byte[] data = Base64.decode(result.getBytes(), Base64.NO_WRAP);
        decoded = new String(data);
        // The decoded text must be at least 2 characters long, because its 2nd character and its
        // second-to-last character are appended after the suffix.
        String decodedChar = decoded.substring(1,2);
        String decodedNumber = decoded.substring(decoded.length()-2,decoded.length()-1);
        decoded = decoded+suffix+decodedChar+decodedNumber;
        data = decoded.getBytes();
        String encoded = new String(Base64.encode(data, Base64.NO_WRAP));
        // Applies the same swap of the 2nd and 4th characters to the new encoding, which therefore
        // needs at least 4 characters, and ends the result with the suffix.
        encoded = encoded.substring(0,1)+encoded.substring(3,4)+encoded.substring(2,3)+encoded.substring(1,2)+encoded.substring(4)+suffix;
        encoded.replace(" ","");

        return String.valueOf(encoded);
    }


    // Maps A-M to N-Z; any other value is returned unchanged.
    public static String mapLetter(String letter){
        // Only exact single upper-case letters match: "C" becomes "P", while "c", "N" and "AB" are
        // returned unchanged.
        switch(letter){
            case "A":
                letter="N";
                break;
            case "B":
                letter="O";
                break;
            case "C":
                letter="P";
                break;
            case "D":
                letter="Q";
                break;
            case "E":
                letter="R";
                break;
            case "F":
                letter="S";
                break;
            case "G":
                letter="T";
                break;
            case "H":
                letter="U";
                break;
            case "I":
                letter="V";
                break;
            case "J":
                letter="W";
                break;
            case "K":
                letter="X";
                break;
            case "L":
                letter="Y";
                break;
            case "M":
                letter="Z";
                break;

        }
        return letter;
    }

}
