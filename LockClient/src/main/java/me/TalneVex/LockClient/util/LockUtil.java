package me.TalneVex.LockClient.util;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.TalneVex.LockClient.FLockClient;

/**
 * Issues each player's random key. The client keeps all of it but its last two characters.
 */
public class LockUtil {

    private static final Map<String, String> keys = new ConcurrentHashMap<String, String>();
    private static final SecureRandom random = new SecureRandom();

    /**
     * A new key of 10 to 99 characters from Security.Dictionary, so its length has two digits.
     */
    public static String getRandomKey(String player) {
        String dictionary = FLockClient.getConfiguration().security_dictionary;
        StringBuilder key = new StringBuilder();
        for (int i = 10 + random.nextInt(90); i > 0; i--) {
            key.append(dictionary.charAt(random.nextInt(dictionary.length())));
        }
        keys.put(player, key.toString());
        return key.toString();
    }

    public static String getKey(String player) {
        return keys.get(player);
    }

    public static void discartKey(String player) {
        keys.remove(player);
    }
}
