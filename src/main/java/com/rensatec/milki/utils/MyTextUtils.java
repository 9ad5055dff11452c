/*
 * Text helpers for user-written content. They pull #tags and @mentions out of free text, build a
 * readable list of likers, derive one shared id for a pair of users from the signed-in Firebase
 * user, and expand words into lowercase prefixes for search. Every method is static and keeps no
 * state between calls.
 */
package com.rensatec.milki.utils;

import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MyTextUtils {

    /**
     * Swaps every dot for a space; condenseUsername reverses this only for names that held no
     * spaces before condensing.
     */
    public static String expandUsername(String username){
        return username.replace(".", " ");
    }
    public static String condenseUsername(String username){
        return username.replace(" ", ".");
    }

    /**
     * Collects each token that starts with '#' and runs to the next space, so punctuation stays in
     * the tag. Text without '#' yields an empty list. Example: "hi #cat #dog #" gives [#cat,
     * #dog], because the bare "#" is dropped.
     */
    public static List<String> getTags(String text){
        List<String> tags = new ArrayList<>();
        if(text.contains("#")){
            StringBuilder concat = new StringBuilder();
            boolean addChar = false;
            // A '#' switches capture on. The space that ends a tag is appended before capture
            // stops, so tags sit space-separated in the buffer.
            for (char newChar : text.toCharArray()){
                if (newChar == '#'){
                    addChar = true;
                    concat.append(newChar);
                }else if(addChar)
                    concat.append(newChar);
                if (newChar == ' '){
                    addChar = false;
                }
            }
            // Spaces are stripped and each '#' gets a leading comma, so "#cat #dog" becomes
            // ",#cat,#dog", ready for splitting.
            String tagBefore = concat.toString()
                    .replace(" ", "")
                    .replace("#", ",#");
            Log.d("UtilString", "getTags: before " + tagBefore);
            // The buffer always begins with '#', so this leading comma is always there; removing
            // it stops split from yielding an empty first piece.
            if (tagBefore.charAt(0) == ','){
                tagBefore = tagBefore.substring(1, tagBefore.length());
            }
            Log.d("UtilString", "getTags: before " + tagBefore);
            String[] commaTags = tagBefore.split(",");
            for (String substring : commaTags){
                // Skips a lone '#' that has no name after it.
                if (substring.length() > 1){
                    tags.add(substring);
                }
            }
            Log.d("Util", "getTags: " + tags);
        }
        tags.remove(" ");
        tags.remove("");
        return tags;
    }

    public static List<String> getMentions(String text){
        List<String> mentions = new ArrayList<>();
        if(text.contains("@")){
            StringBuilder concat = new StringBuilder();
            boolean addChar = false;
            for (char newChar : text.toCharArray()){
                if (newChar == '@'){
                    addChar = true;
                    concat.append(newChar);
                }else if(addChar)
                    concat.append(newChar);
                if (newChar == ' '){
                    addChar = false;
                }
            }
            String mentionsBefore = concat.toString()
                    .replace(" ", "")
                    .replace("@", ",@");
            Log.d("UtilString", "getTags: before " + mentionsBefore);
            if (mentionsBefore.charAt(0) == ','){
                mentionsBefore = mentionsBefore.substring(1, mentionsBefore.length());
            }
            Log.d("UtilString", "getTags: before " + mentionsBefore);
            String[] commaMentions = mentionsBefore.split(",");
            for (String substring : commaMentions){
                if (substring.length() > 1){
                    mentions.add(substring);
                }
            }
            Log.d("Util", "getTags: " + mentions);
        }
        mentions.remove(" ");
        mentions.remove("");
        return mentions;
    }

    /**
     * Builds the reversed text one char at a time from the end; null or empty input comes back
     * unchanged.
     */
    public static String reverseString(String orig){
        if (orig == null || orig.isEmpty()){
            return orig;
        }else{
            String stringReverse = "";
            for (int i = orig.length() - 1; i >= 0; i--){
                stringReverse += orig.charAt(i);
            }
            return stringReverse;
        }
    }
    /**
     * Up to four names are all listed. Past four, it names the first three and counts the rest, so
     * six names give "A, B, C and 3 others". An empty list gives the zero-likes prompt.
     */
    public static String getLikeTemplate(List<String> names){
        if(names.size() == 1){
            return names.get(0);
        }else if (names.size() == 2){
            return names.get(0) + " and " + names.get(1);
        }else if (names.size() == 3){
            return names.get(0) + ", " + names.get(1) + " and " + names.get(2);
        }else if (names.size() == 4){
            return names.get(0) + ", " + names.get(1) + ", " + names.get(2) + " and " + names.get(3);
        }else if(names.size() > 4){
            return names.get(0) + ", " + names.get(1) + ", " + names.get(2) + " and " + (names.size() - 3) + " others";
        }else{
            return "0 likes, be the first";
        }
    }

    /**
     * Puts the larger of the two ids first, so both users get the same key: ids "a" and "b" give
     * "ba" from either side. A Firebase user must be signed in.
     */
    public static String getRelationId(String otherUserId){
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        if (uid.compareTo(otherUserId) > 0){
            return uid + otherUserId;
        }else{
            return otherUserId + uid;
        }
    }

    /**
     * Returns 0 to 19 random chars, each a code point from 32 to 127.
     */
    public static String randomName(){

        Random random = new Random();

        StringBuilder name = new StringBuilder();

        for (int i = 0, n = random.nextInt(20); i < n; i++){
            name.append((char)(32 + random.nextInt(128-32)));
        }
        return name.toString();
    }
    /**
     * Lowercases the text and lists every prefix of every space-separated word, duplicates
     * included: "Hi Bob" gives [h, hi, b, bo, bob].
     */
    public static List<String> generateSearchKeywords(String text){
        text = text.toLowerCase();
        List<String> keywords = new ArrayList<>();
        for (String word : text.split(" ")){
            String builtWord = "";
            for (char c : word.toCharArray()){
                builtWord += c;
                keywords.add(builtWord);
            }
            Log.d("Generate", "Words: " + text);
            text = text.replace(word + " ", "");
        }
        Log.d("Generate", "generateSearchKeywords: " + keywords);
        return keywords;
    }
}
