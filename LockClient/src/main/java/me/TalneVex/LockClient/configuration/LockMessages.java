/*
 * Holds the player-facing texts for kicks, identification, the block prevention notice and the
 * reload, unex and list commands, one public String field each. Each field starts out as the
 * dotted configuration path of its own message, and load() overwrites it with getMessage for that
 * same path. Code that reads a field before load() has run therefore gets the path text, not a
 * message.
 */
package me.TalneVex.LockClient.configuration;

import me.TalneVex.LockClient.FLockClient;
import me.TalneVex.LockClient.core.configuration.Configuration;

public class LockMessages extends Configuration {

    public LockMessages(FLockClient plugin) {
        super(plugin);
    }

    /* L O C K - M E S S A G E S */
    public String  kick_notusing = "Kicks.NotUsing";
    public String  kick_invalid = "Kicks.Invalid";
    public String  kick_banned = "Kicks.Banned";
    public String  kick_timelimit = "Kicks.TimeLimit";
    public String  kick_invalidata = "Kicks.InvalidData";
    public String  kick_texture = "Kicks.Texture";
    public String  kick_none = "Kicks.NoneAvailable"; 
    public String  kick_permission = "Kicks.NoPermission"; 
    public String  kick_error = "Kicks.ServerError";
    public String  kick_unallowed = "Kicks.ModsUnallowed";
    public String  kick_configs = "Kicks.InvalidConfig";
    public String  kick_nomods = "Kicks.NoMods";
    public String  kick_nompack = "Kicks.NoModPack";
    public String  kick_invmodpack = "Kicks.InvalidModPack";
    
    public String  identified_successfully = "Identified.Successfully";
    
    public String  prevention_blocked = "Preventions.Blocked";
    
    public String command_noperm = "Commands.noperm";
    public String reload_ran = "Commands.reload.ran";
    public String reload_usage = "Commands.reload.usage";
    public String unex_ran = "Commands.unex.ran";
    public String unex_usage = "Commands.unex.usage";
    public String list_saved = "Commands.list.saved";
    public String list_usage = "Commands.list.usage";

    @Override
    public void load() {
        // One read per field, in declaration order; a field left out here keeps its raw path
        // string for good.
        this.kick_notusing = getMessage("Kicks.NotUsing");
        this.kick_invalid = getMessage("Kicks.Invalid");
        this.kick_banned = getMessage("Kicks.Banned");
        this.kick_timelimit = getMessage("Kicks.TimeLimit");
        this.kick_invalidata = getMessage("Kicks.InvalidData");
        this.kick_texture = getMessage("Kicks.Texture");
        this.kick_none = getMessage("Kicks.NoneAvailable"); 
        this.kick_permission = getMessage("Kicks.NoPermission");
        this.kick_error = getMessage("Kicks.ServerError");
        this.kick_unallowed = getMessage("Kicks.ModsUnallowed");
        this.kick_configs = getMessage("Kicks.InvalidConfig");
        this.kick_nomods = getMessage("Kicks.NoMods");
        this.kick_nompack = getMessage("Kicks.NoModPack");
        this.kick_invmodpack = getMessage("Kicks.InvalidModPack");
        
        this.identified_successfully = getMessage("Identified.Successfully");
                
        this.prevention_blocked = getMessage("Preventions.Blocked");
        
        this.command_noperm = getMessage("Commands.noperm");
        this.reload_ran = getMessage("Commands.reload.ran");
        this.reload_usage = getMessage("Commands.reload.usage");
        this.unex_ran = getMessage("Commands.unex.ran");
        this.unex_usage = getMessage("Commands.unex.usage");
        this.list_saved = getMessage("Commands.list.saved");
        this.list_usage = getMessage("Commands.list.usage");
        
        // Runs only after all 23 fields have been assigned.
        updateConfig();
    }
}
