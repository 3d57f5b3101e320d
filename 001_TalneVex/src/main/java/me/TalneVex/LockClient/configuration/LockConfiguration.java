package me.TalneVex.LockClient.configuration;

import me.TalneVex.Core.CorePlugin;
import me.TalneVex.Core.configuration.Configuration;

/**
 * Fields hold these defaults until load runs, and each load overwrites every field from its config
 * key.
 */
public class LockConfiguration extends Configuration {
    
    public LockConfiguration(CorePlugin plugin) {
        super(plugin);
    }

    public boolean client_required = false;
    public int     client_delay = 0;
    public boolean client_texture = false;
    
    public boolean prevent_movement = false;
    /**
     * FLockClient reads this only at enable time to decide whether the block listener is
     * registered.
     */
    public boolean prevent_blocks = false;
    public boolean prevent_chat = false;
    public boolean prevent_commands = false;
    
    /**
     * This default is replaced by Security.Dictionary whenever load runs.
     */
    public String  security_dictionary = "012356789ABCDFhijkmnoqrstGHIJKLOMNOPQSTVWXYZabcdefguwxz!@#$%&";
    
    public boolean perm_enabled = false;
    public boolean perm_move = false;
    /**
     * Default group names, both replaced by Permissions.MoveFrom and Permissions.MoveTo on load.
     */
    public String  perm_from = "MemberSurvival";
    public String  perm_to = "MemberCreative";
    
    public boolean exempt_nocheatplus = false;
    public boolean exempt_anticheat = false;
    public boolean exempt_fantixray = false;

    public boolean debug = false;
    
    @Override
    public void load() {
        
        this.client_required = getBoolean("Client.Required");
        this.client_delay = getInteger("Client.KickDelay");
        this.client_texture = getBoolean("Client.TexturePack");
        
        this.prevent_movement = getBoolean("Preventions.Movement");
        this.prevent_blocks = getBoolean("Preventions.BlockChange");
        this.prevent_chat = getBoolean("Preventions.BlockChat");
        this.prevent_commands = getBoolean("Preventions.BlockCommands");
        
        this.security_dictionary = getString("Security.Dictionary");
        
        this.perm_enabled = getBoolean("Permissions.Enabled");
        this.perm_move = getBoolean("Permissions.Move");
        this.perm_from = getString("Permissions.MoveFrom");
        this.perm_to = getString("Permissions.MoveTo");
        
        this.exempt_nocheatplus = getBoolean("Exempt.NoCheatPlus");
        this.exempt_anticheat = getBoolean("Exempt.AntiCheat");
        this.exempt_fantixray = getBoolean("Exempt.FAntiXRay");
        
        // This key is lower-case, unlike the capitalised section keys above.
        this.debug = getBoolean("debug");
    }
    
}
