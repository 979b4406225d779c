package zw.co.zol.database;

import io.realm.RealmObject;

/**
 * A stored phone account: its CRM login (balances, recharge) and its VoIP login (SIP registration).
 */
public class Accounts extends RealmObject {

    private String display_name;
    private String crm_login_name;
    private String crm_password;
    private String voip_username;
    private String voip_password;
    private Boolean enabled;
    private double balance;

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getCrm_login_name() {
        return crm_login_name;
    }

    public void setCrm_login_name(String crm_login_name) {
        this.crm_login_name = crm_login_name;
    }

    public String getCrm_password() {
        return crm_password;
    }

    public void setCrm_password(String crm_password) {
        this.crm_password = crm_password;
    }

    public String getVoip_username() {
        return voip_username;
    }

    public void setVoip_username(String voip_username) {
        this.voip_username = voip_username;
    }

    public String getVoip_password() {
        return voip_password;
    }

    public void setVoip_password(String voip_password) {
        this.voip_password = voip_password;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }
}
