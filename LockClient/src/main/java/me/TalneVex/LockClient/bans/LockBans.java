/*
 * A serializable ban record that holds the banned name, the issuer, the reason, the MAC and an
 * expiry time, where -1 means the ban never expires. isBanExpired returns false for permanent or
 * non-expiring bans, and otherwise returns true once expire is earlier than
 * System.currentTimeMillis().
 */
package me.TalneVex.LockClient.bans;

import java.io.Serializable;

public class LockBans implements Serializable {

    /**
     * A fixed serialVersionUID keeps bans serialized earlier readable while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = -5437144815536654634L;
    
    public boolean permanent = false;
    
    public String player;
    
    public String reason;
    public String banner;

    public String mac;
    
    public long expire = -1;
    
    public LockBans(String banner, String player) {
        this.player = player;
        this.banner = banner;
    }
    
    public boolean isBanExpired() {
        
        if (permanent) {
            return false;
        }
        
        if (expire == -1) {
            return false;
        }
        
        return expire < System.currentTimeMillis();
    }
    
    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }    
    
    public void setMacAddress(String mac) {
        this.mac = mac;
    }
    
    public void setExpiration(long expire) {
        this.expire = expire;
    }
    
    public void setReason(String reason) {
        this.reason = reason;
    }
}
