/*
 * Stores MAC-based bans and per-player bandwidth counters in two prefixed SQL tables, using the
 * shared CoreSQLDatabase helpers. load() creates the tables and indexes and seeds a 'total'
 * bandwidth row. updateBandwidthUsage adds each increment to that row as well as to the player's
 * own row. getBandwidthUsage inserts a zero row for unseen players so later updates have a row to
 * change. Ban lookups go through getBanData, which rebuilds a LockBans from the first matching row
 * and deletes the ban once it has expired. Failures caught here are reported through the plugin's
 * Communicator and end in a null, zero or no-op result instead of an exception.
 */
package me.TalneVex.LockClient.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import me.TalneVex.LockClient.FLockClient;
import me.TalneVex.LockClient.bans.LockBans;
import me.TalneVex.LockClient.core.CorePlugin;
import me.TalneVex.LockClient.core.database.CoreSQLDatabase;
import me.TalneVex.LockClient.core.exceptions.CoreException;
import me.TalneVex.LockClient.core.file.FileUtils;
import me.TalneVex.LockClient.core.util.Communicator;

public class LockSQLDatabase extends CoreSQLDatabase {

    /**
     * Held as FLockClient so load() can reach its Communicator; the other methods fetch the plugin
     * through the static FLockClient.getPlugin() instead.
     */
    private FLockClient plugin;
    /**
     * Prepended to every table and index name, so a prefix of "lock_" gives `lock_bans` and
     * `lock_bandwidth`.
     */
    public String prefix;

    public LockSQLDatabase(CorePlugin plugin, String prefix, String engine, String host, String port, String table, String username, String password) {
        super(plugin, prefix, engine, host, port, table, username, password);

        // The caller must pass an FLockClient; any other CorePlugin makes this cast throw
        // ClassCastException.
        this.plugin = (FLockClient) plugin;
        this.prefix = prefix;
    }

    @Override
    public void load() {

        Communicator com = plugin.getCommunicator();

        // Each setup step has its own try block, so one failed step is reported without stopping
        // the remaining steps.
        try {
            // creates the bans table
            this.createTable("CREATE TABLE IF NOT EXISTS `" + prefix + "bans` ({auto}, player VARCHAR(255), mac VARCHAR(255), banner VARCHAR(255), reason TEXT, expire BIGINT, permanent TINYINT);");
        } catch (CoreException ex) {
            com.error(ex, "Failed to create `" + prefix + "bans` table");
        }

        try {
            // creates the bandwidth table
            this.createTable("CREATE TABLE IF NOT EXISTS `" + prefix + "bandwidth` ({auto}, player VARCHAR(255), bandwidth BIGINT);");
        } catch (CoreException ex) {
            com.error(ex, "Failed to create `" + prefix + "bandwidth` index");
        }

        try {
            this.createIndex("CREATE INDEX `" + prefix + "bandwidth` ON `" + prefix + "bandwidth` (player);");
        } catch (CoreException ex) {
            com.error(ex, "Failed to create `" + prefix + "bandwidth` index");
        }

        PreparedStatement prep = null;
        try {
            // Checking for the row first keeps repeated loads from inserting a second 'total' row.
            prep = this.getQuery("SELECT player FROM `" + prefix + "bandwidth` WHERE player = 'total' LIMIT 1;");

            if(!prep.getResultSet().next()) {
                this.execute("INSERT INTO `" + prefix + "bandwidth` (player, bandwidth) VALUES ('total', '0');");
            }
        } catch (Exception ex) {
            com.error(ex, "Failed to add the total bandwidth row");
        } finally {
            // Runs in finally so the statement is closed even when the lookup or the insert
            // throws.
            FileUtils.closeQuietly(prep);
        }

        try {
            // The player and mac indexes serve the WHERE clauses used by getPlayerMac, getBanData
            // and unban.
            this.createIndex("CREATE INDEX `" + prefix + "bans_names` ON `" + prefix + "bans` (player);");
        } catch (CoreException ex) {
            com.error(ex, "Failed to create `" + prefix + "bans` index");
        }

        try {
            this.createIndex("CREATE INDEX `" + prefix + "bans_macs` ON `" + prefix + "bans` (mac);");
        } catch (CoreException ex) {
            com.error(ex, "Failed to create `" + prefix + "bans` index");
        }
    }

    /**
     * Adds the amount to the player's row and to the 'total' row. For example, a player at 100 and
     * total at 500 with bandwidth 20 become 120 and 520. A player with no row matches nothing,
     * while total still grows.
     */
    public void updateBandwidthUsage(String player, long bandwidth) {
        Communicator com = FLockClient.getPlugin().getCommunicator();
        try {

            queue("UPDATE `" + prefix + "bandwidth` SET bandwidth = bandwidth + '" + bandwidth + "' WHERE player = ?;", player);
            queue("UPDATE `" + prefix + "bandwidth` SET bandwidth = bandwidth + '" + bandwidth + "' WHERE player = 'total';");
        } catch (Exception ex) {
            com.error(ex, "Failed to set '" + player + "' bandwidth usage!");
        }
    }

    /**
     * Returns the stored counter, or 0 when no row exists or the query fails. A missing row is
     * created with 0 so that later updateBandwidthUsage calls can increment it.
     */
    public long getBandwidthUsage(String player) {
        Communicator com = FLockClient.getPlugin().getCommunicator();
        long ret = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            ps = this.getQuery("SELECT * FROM `" + prefix + "bandwidth` WHERE player = ? LIMIT 1;", player);
            rs = ps.getResultSet();

            if (rs.next()) {
                ret = rs.getLong("bandwidth");
            } else {
                this.execute("INSERT INTO `" + prefix + "bandwidth` (player, bandwidth) VALUES (?, '0');", player);
            }

        } catch (Exception ex) {
            com.error(ex, "Failed to get '" + player + "' bandwidth usage!");
        } finally {
            FileUtils.closeQuietly(ps);
            FileUtils.closeQuietly(rs);
        }

        return ret;
    }

    public void ban(LockBans data) {
        Communicator com = FLockClient.getPlugin().getCommunicator();
        try {

            // permanent is written as 1 or 0 to fit the TINYINT column, and getBanData reads it
            // back by comparing with 1.
            execute("INSERT INTO `" + prefix + "bans` (player, mac, banner, reason, expire, permanent) VALUES (?, ?, ?, ?, '" + data.expire + "', '" + (data.permanent ? 1 : 0) + "');", data.player, data.mac, data.banner, data.reason);
        } catch (CoreException ex) {
            com.error(ex, "Failed to ban data for the mac: " + data.mac + ", player: " + data.player);
        }
    }

    public void unban(String mac) {
        Communicator com = FLockClient.getPlugin().getCommunicator();
        try {

            // Deletes every ban row with this MAC, not only the first one.
            execute("DELETE FROM `" + prefix + "bans` WHERE mac = ?;", mac);
        } catch (CoreException ex) {
            com.error(ex, "Failed to deleted ban data for the mac: " + mac);
        }
    }

    /**
     * Returns the MAC of the first ban row found for the player, or null when none exists or the
     * query fails.
     */
    public String getPlayerMac(String player) {
        Communicator com = FLockClient.getPlugin().getCommunicator();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            ps = this.getQuery("SELECT * FROM `" + prefix + "bans` WHERE player = ? LIMIT 1;", player);
            rs = ps.getResultSet();

            if (!rs.next()) {
                return null;
            }

            return rs.getString("mac");

        } catch (Exception ex) {
            com.error(ex, "Failed to load ban data for the player mac: " + player);
        } finally {
            FileUtils.closeQuietly(ps);
            FileUtils.closeQuietly(rs);
        }

        return null;
    }

    public LockBans getBanData(String mac) {
        Communicator com = FLockClient.getPlugin().getCommunicator();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            ps = this.getQuery("SELECT * FROM `" + prefix + "bans` WHERE mac = ? LIMIT 1;", mac);
            rs = ps.getResultSet();

            if (!rs.next()) {
            	return null;
            }

            String player = rs.getString("player");
            String data_mac = rs.getString("mac");
            String banner = rs.getString("banner");
            String reason = rs.getString("reason");
            long expire = rs.getLong("expire");

            // Any stored value other than 1 is read as not permanent.
            boolean permanent = rs.getInt("permanent") == 1;

            LockBans data = new LockBans(banner, player);

            data.setExpiration(expire);
            data.setReason(reason);
            data.setMacAddress(data_mac);
            data.setPermanent(permanent);

            // An expired ban is removed as it is read, so callers get null just as for an unbanned
            // MAC.
            if (data.isBanExpired()) {
                this.unban(mac);
                data = null;
            }

            return data;

        } catch (Exception ex) {
            com.error(ex, "Failed to load ban data for the mac: " + mac);
        } finally {
            FileUtils.closeQuietly(ps);
            FileUtils.closeQuietly(rs);
        }

        return null;
    }
}
