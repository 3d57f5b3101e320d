/*
 * Maps the plugin's settings file onto public fields grouped by section (Client, Lock,
 * Preventions, Security, Permissions, Exempt, Database), which other code reads directly. load
 * reads each key through the getBoolean, getInteger and getString methods inherited from
 * Configuration and stores the result in the matching field.
 */
package me.TalneVex.LockClient.configuration;

import java.util.regex.Pattern;

import me.TalneVex.LockClient.core.CorePlugin;
import me.TalneVex.LockClient.core.configuration.Configuration;

/**
 * Fields hold these defaults until load runs, and each load overwrites every field from its config
 * key.
 */
public class LockConfiguration extends Configuration {
    
    /**
     * Field initializers run only after super(plugin) returns, so a value assigned during the
     * superclass constructor would be replaced by the defaults below.
     */
    public LockConfiguration(CorePlugin plugin) {
        super(plugin);
    }

    public boolean client_required = false;
    /**
     * Filled from Client.KickDelay, so the key name differs from the field name.
     */
    public int     client_delay = 0;
    public boolean client_texture = false;
    public boolean client_fast = false;
    public boolean client_mods = false;
    public boolean client_send = false;
    public boolean client_extras = false;
    public boolean client_config = false;
    
    /**
     * The default empty array holds no key codes.
     */
    public int[]   lock_keys = new int[0];
    public boolean lock_texture = false;
    
    public boolean prevent_movement = false;
    /**
     * FLockClient reads this only at enable time to decide whether the block listener is
     * registered.
     */
    public boolean prevent_blocks = false;
    public boolean prevent_chat = false;
    public boolean prevent_commands = false;
    public boolean prevent_interact = false;
    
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
    
    public String  database_prefix = "lc_";
    public String  database_type = "sqlite";
    public String  database_host = "localhost";
    public String  database_port = "3306";
    public String  database_table = "FLockClient";
    public String  database_user = "root";
    public String  database_pass = "";
    
    @Override
    public void load() {
        
        // Each field takes its value straight from the getter, so whatever the getter returns for
        // a missing key replaces the default.
        this.client_required = getBoolean("Client.Required");
        this.client_delay = getInteger("Client.KickDelay");
        this.client_texture = getBoolean("Client.TexturePack");
        this.client_fast = getBoolean("Client.Fast");
        this.client_mods = getBoolean("Client.Mods");
        this.client_send = getBoolean("Client.Send");
        this.client_extras = getBoolean("Client.Extras");
        this.client_config = getBoolean("Client.Config");
        
        // Lock.Keys is a comma-separated list of key codes, such as "62, 63".
        this.lock_keys = Pattern.compile("\\D+").splitAsStream(getString("Lock.Keys")).filter(key -> !key.isEmpty()).mapToInt(Integer::parseInt).toArray();
        // In the Lock.Keys parse above, any run of non-digits acts as a separator, so "62, 63"
        // gives [62, 63]. A leading space yields an empty first piece, which the filter drops, and
        // a minus sign is discarded, turning "-5" into 5.
        this.lock_texture = getBoolean("Lock.Texture");
        
        this.prevent_movement = getBoolean("Preventions.Movement");
        // Preventions.BlockChange feeds prevent_blocks and Preventions.BlockChat feeds
        // prevent_chat, so these key names differ from the field names.
        this.prevent_blocks = getBoolean("Preventions.BlockChange");
        this.prevent_chat = getBoolean("Preventions.BlockChat");
        this.prevent_commands = getBoolean("Preventions.BlockCommands");
        this.prevent_interact = getBoolean("Preventions.Interact");
        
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
        
        // Database.Port is read with getString and stays a String, matching the "3306" default.
        this.database_prefix = getString("Database.Prefix");
        this.database_type = getString("Database.Type");
        this.database_host = getString("Database.Host");
        this.database_port = getString("Database.Port");
        this.database_table = getString("Database.Table");
        this.database_user = getString("Database.User");
        this.database_pass = getString("Database.Pass");
    }
    
}
