/*
 * Executes the lockclient command by first choosing a branch by argument count and then by
 * args[0]. ban is handled with two, three, or four or more arguments; info, isban and unban need
 * exactly two; list, reload and unex need exactly one. A missing permission sends command_noperm.
 * Any other input, such as no arguments, an unknown subcommand or the wrong count (for example
 * "info Steve x y"), falls through to the usage list. Every path returns true.
 */
package me.TalneVex.LockClient.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import me.TalneVex.LockClient.FLockClient;
import me.TalneVex.LockClient.bans.LockBans;
import me.TalneVex.LockClient.bans.LockBansManager;
import me.TalneVex.LockClient.configuration.LockMessages;
import me.TalneVex.LockClient.core.exceptions.CoreException;
import me.TalneVex.LockClient.core.time.TimeUtils;
import me.TalneVex.LockClient.data.LockLight;
import me.TalneVex.LockClient.manager.LockManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class LockCommands implements CommandExecutor {

    /**
     * A duration must start with a digit and end with M, m, h or d, with anything in between;
     * "30d" and "2h" match, "xray" does not, and so does "1x5m".
     */
    private Pattern regex = Pattern.compile("^[0-9](.*)([Mmhd]$)");
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        LockMessages messages = FLockClient.getMessages();
        LockBansManager bans = FLockClient.getBansManager();
        LockManager manager = FLockClient.getManager();
        
        // Four or more arguments only ever mean ban with a duration or reason; any other
        // subcommand drops to the usage list.
        if (args.length > 3) {        	
        	if (args[0].equalsIgnoreCase("ban")) {                   

                if (!hasPerm(sender, "FLockClient.Command.Ban")) {
                    msg(sender, messages.command_noperm);
                    return true;
                }
                
                // When args[1] matches bans.regex it is looked up as a MAC through getClientByMac;
                // otherwise it is used as a key into manager.cache.
                boolean macKey = bans.regex.matcher(args[1]).matches();
                
                LockLight client = null;
                
                if (!macKey) {
                    client = manager.cache.get(args[1]);
                } else {
                    client = manager.getClientByMac(args[1]);
                }

                if (client == null) {
                    msg(sender, "&4{0}&7 is not online or is not using the client!", args[1]);
                    return true;
                }
                
                // Bans are stored under the client's MAC, so a known client whose MAC has not
                // arrived yet cannot be banned.
                if (client.mac == null) {
                    msg(sender, "&4There is not enought information about this player!");
                    return true;
                }
                
                // -1 stays the expiry when no duration is given, and LockBans treats -1 as never
                // expiring.
                long time = -1;
                
                String reason = "";
                
                int reasonStart = 2;
                
                // If args[2] is a duration it becomes the expiry and the reason starts at args[3];
                // otherwise args[2] is the reason's first word. "/lc ban Steve 7d griefing a lot"
                // gives an expiry and the reason "griefing a lot"; "/lc ban Steve for xray" gives
                // the reason "for xray" with no expiry.
                if (regex.matcher(args[2]).matches()) {
                    try {
                        time = TimeUtils.getTimeInMillis(TimeZone.getDefault().getID(), args[2]);
                        reasonStart = 3;
                    } catch (CoreException ex) {
                        msg(sender, "&4You must use a valid argument! "+ex.getCoreMessage());
                        FLockClient.getPlugin().error(ex);
                        return true;
                    }
                }
                
                for (int j = reasonStart; j < args.length; j++) {
                	reason += args[j] + " ";
                }
                
                // Removes the trailing space left by the join loop.
                reason = reason.trim();
                
                // player holds args[1] exactly as typed, so it is a MAC string when the lookup
                // went by MAC.
                LockBans ban = new LockBans(sender.getName(), args[1]);                
                ban.setExpiration(time);
                ban.setReason(reason);
                
                // The ban is stored under manager.getMac(client.mac), the same value shown in the
                // reply.
                bans.ban(manager.getMac(client.mac), ban);
                
                // An expiry above zero gets the dated reply; -1 gets the permanent one.
                if (time > 0) {
                    msg(sender, "&4{0}&7 banned until &4{1}", manager.getMac(client.mac), TimeUtils.getFormatedTime(time));
                } else {
                    msg(sender, "&4{0}&7 banned permanently", manager.getMac(client.mac));
                }
                
                return true;       	          	
            }
        } else if (args.length > 2) {
            
            // With exactly three arguments, args[2] is either a duration or a one-word reason,
            // never both. "/lc ban Steve 1d" expires with reason left null, and "/lc ban Steve
            // xray" is permanent with reason "xray".
            if (args[0].equalsIgnoreCase("ban")) {                   

                if (!hasPerm(sender, "FLockClient.Command.Ban")) {
                    msg(sender, messages.command_noperm);
                    return true;
                }
                
                boolean macKey = bans.regex.matcher(args[1]).matches();
                
                LockLight client = null;
                
                if (!macKey) {
                    client = manager.cache.get(args[1]);
                } else {
                    client = manager.getClientByMac(args[1]);
                }

                if (client == null) {
                    msg(sender, "&4{0}&7 is not online or is not using the client!", args[1]);
                    return true;
                }
                
                if (client.mac == null) {
                    msg(sender, "&4There is not enought information about this player!");
                    return true;
                }
                
                LockBans ban = new LockBans(sender.getName(), args[1]);
                
                long time = -1;
                
                if (regex.matcher(args[2]).matches()) {
                    try {
                        time = TimeUtils.getTimeInMillis(TimeZone.getDefault().getID(), args[2]);
                    } catch (CoreException ex) {
                        msg(sender, "&4You must use a valid argument! "+ex.getCoreMessage());
                        FLockClient.getPlugin().error(ex);
                        return true;
                    }
                    
                    ban.setExpiration(time);
                    
                } else {
                    String reason = "";

                    for (int j = 2; j < args.length; j++) {
                        reason += args[j] + " ";
                    }
                    
                    reason = reason.trim();
                    
                    ban.setReason(reason);
                }
                
                bans.ban(manager.getMac(client.mac), ban);
                
                if (time > 0) {
                    msg(sender, "&4{0}&7 banned until &4{1}", manager.getMac(client.mac), TimeUtils.getFormatedTime(time));
                } else {
                     msg(sender, "&4{0}&7 banned permanently", manager.getMac(client.mac));
                }
                
                return true;
            }
        } else if (args.length > 1) {
            // info looks the name up only in manager.cache, not by MAC, and shows the client value
            // and the MAC.
            if (args[0].equalsIgnoreCase("info")) {                   

                if (!hasPerm(sender, "FLockClient.Command.Info")) {
                    msg(sender, messages.command_noperm);
                    return true;
                }

                LockLight client = manager.cache.get(args[1]);

                if (client == null) {
                    msg(sender, "&4{0}&7 is not online or is not using the client!", args[1]);
                    return true;
                }

                msg(sender, "&7Client&8:&4 {0}", client.client);
                msg(sender, "&7MAC&8:&4 {0}", manager.getMac(client.mac));

                return true;                
            }
            	
            if (args[0].equalsIgnoreCase("isban")) {                   

                if (!hasPerm(sender, "FLockClient.Command.IsBan")) {
                    msg(sender, messages.command_noperm);
                    return true;
                }
                
                // isBanned is checked first, and a null from getBanData still reports "not
                // banned". The expiry line shows a formatted time only when expire is above zero;
                // otherwise it shows "permanent".
                if (!bans.isBanned(args[1])) {
                    msg(sender, "&4{0}&7 is not banned!", args[1]);
                    return true;
                }
                
                LockBans ban = bans.getBanData(args[1]);
                
                if (ban != null) {
                    msg(sender, "&7Player name&8:&4 {0}", ban.player);
                    msg(sender, "&7Banned by&8:&4 {0}", ban.banner);
                    msg(sender, "&7Expiration&8:&4 {0}", (ban.expire > 0) ? TimeUtils.getFormatedTime(ban.expire) : "permanent");
                    
                    if (ban.reason != null) {
                        msg(sender, "&7Reason&8:&4 {0}", ban.reason);
                    }
                    
                    msg(sender, "&7MAC&8:&4 {0}", bans.getPlayerMac(args[1]));
                    
                } else {
                    msg(sender, "&4{0}&7 is not banned!", args[1]);
                }
                
                return true;
            }   
            	
            if (args[0].equalsIgnoreCase("unban")) {                   

                if (!hasPerm(sender, "FLockClient.Command.Unban")) { 
                    msg(sender, messages.command_noperm);
                    return true;
                }	
                
                // The reply shows whatever unban returns, not args[1].
                if (!bans.isBanned(args[1])) {
                    msg(sender, "&4{0}&7 is not banned!", args[1]);
                    return true;
                }
                
                msg(sender, "&4{0}&7 unbanned!", bans.unban(args[1]));
                
                return true;
            }

            // With only a name or MAC, the ban keeps the LockBans defaults: expire -1 and a null
            // reason.
            if (args[0].equalsIgnoreCase("ban")) {                   

                if (!hasPerm(sender, "FLockClient.Command.Ban")) {
                    msg(sender, messages.command_noperm);
                    return true;
                }
                
                boolean macKey = bans.regex.matcher(args[1]).matches();
                
                LockLight client = null;
                
                if (!macKey) {
                    client = manager.cache.get(args[1]);
                } else {
                    client = manager.getClientByMac(args[1]);
                }

                if (client == null) {
                    msg(sender, "&4{0}&7 is not online or is not using the client!", args[1]);
                    return true;
                }
                
                if (client.mac == null) {
                    msg(sender, "&4There is not enought information about this player!");
                    return true;
                }
                
                LockBans ban = new LockBans(sender.getName(), args[1]);                

                bans.ban(manager.getMac(client.mac), ban);

                msg(sender, "&4{0}&7 banned permanently", manager.getMac(client.mac));
                
                return true;
            }            
        } else if (args.length > 0) {

            if (args[0].equalsIgnoreCase("list")) {	

                if (!hasPerm(sender, "FLockClient.Command.List")) { 
                    msg(sender, messages.command_noperm);
                    return true;
                }

                List<String> clients = new ArrayList<String>();

                // Iterates over a copy of the keys, so cache changes during the loop do not
                // disturb it; a key whose entry is gone, or whose client is null, is shown in red
                // without a client name.
                for (String key : new ArrayList<String>(manager.cache.keySet())) {
                    LockLight data = manager.cache.get(key);

                    if (data != null && data.client != null) {
                        clients.add(key + " &8(&f" + data.client + "&8)&7" );
                    } else {
                        clients.add("&c" + key + "&7" );
                    }
                }

                // The List is formatted with its toString, so it appears as "[a, b]".
                msg(sender, "&aActive clients:&8 [&7{0}&8]&7 {1}", clients.size(), clients);

                return true;

            } else if (args[0].equalsIgnoreCase("reload")) {	

                if (!hasPerm(sender, "FLockClient.Command.Reload")) {
                    msg(sender, messages.command_noperm);
                    return true;
                }

                // Reloads the configuration, the messages and the file data only; the database
                // connection, listeners and channels set up in onEnable stay as they are.
                FLockClient.getConfiguration().load();
                FLockClient.getMessages().load();
                FLockClient.getPlugin().loadFiles();

                msg(sender, "&aFiles and configuraions reloaded!");

                return true;            
            }	else if (args[0].equalsIgnoreCase("unex")) {	

                if (!hasPerm(sender, "FLockClient.Command.Unex")) {
                    msg(sender, messages.command_noperm);
                    return true;
                }

                FLockClient.getPlugin().unexempt();

                msg(sender, "&aAll players unexempted!");

                return true;            
            }	             
        }	

        // Reached whenever no branch above has returned.
        msg(sender, "&a/lc reload &8-&7 Reload the configuration");
        msg(sender, "&a/lc unex &8-&7 Reactive anti-cheat protections");    
        msg(sender, "&a/lc list &8-&7 List the active clients");    
        msg(sender, "&a/lc unban <player> &8-&7 Unban a player");  
        msg(sender, "&a/lc ban <player> [<time>] [<reason>] &8-&7 Ban a player");           

        return true;
    }

    /**
     * Delegates to the static check FLockClient.hasPermS.
     */
    private boolean hasPerm(CommandSender sender, String permissions) {
        return FLockClient.hasPermS(sender, permissions);
    }     

    /**
     * Sends through the plugin's msg, where {0}, {1} and so on are filled from objects in order.
     */
    private void msg(CommandSender sender, String message, Object... objects) {         
        FLockClient.getPlugin().msg(sender, message, objects);
    }
}
