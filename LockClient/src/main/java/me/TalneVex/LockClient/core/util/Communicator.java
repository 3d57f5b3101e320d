package me.TalneVex.LockClient.core.util;

import java.text.MessageFormat;
import java.util.regex.Pattern;

import me.TalneVex.LockClient.core.exceptions.CoreException;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Communicator {

    private static final Pattern COLOUR = Pattern.compile("&([0-9a-fk-or])");

    private final String prefix;

    public Communicator(String prefix) {
        this.prefix = colour(prefix);
    }

    /** Turns `&` colour codes (0-9, a-f, k-o, r) into `§` codes. */
    public static String colour(String text) {
        return text == null ? null : COLOUR.matcher(text).replaceAll("\u00a7$1");
    }

    /**
     * MessageFormat first (`{0}` args, `''` quotes), then colours. Text MessageFormat cannot parse
     * (an unmatched brace from a player's data, say) is shown as it is.
     */
    public String format(String message, Object... args) {
        String text;
        try {
            text = MessageFormat.format(message, args);
        } catch (IllegalArgumentException ex) {
            text = message;
        }
        return colour(text);
    }

    public void log(String message, Object... args) {
        Bukkit.getConsoleSender().sendMessage(prefix + " " + format(message, args));
    }

    public void msg(CommandSender sender, String message, Object... args) {
        sender.sendMessage(prefix + " " + format(message, args));
    }

    public void error(Throwable ex) {
        String text = ex instanceof CoreException ? ((CoreException) ex).getCoreMessage() : ex.toString();
        // error texts are not formats, so they skip MessageFormat
        Bukkit.getConsoleSender().sendMessage(prefix + " " + colour("&c" + text));
        ex.printStackTrace();
    }

    public void error(Throwable ex, String message) {
        Bukkit.getConsoleSender().sendMessage(prefix + " " + colour("&c" + message));
        error(ex);
    }
}
