/*
 * Plain holder for a user's login credentials, VoIP credentials, enabled flag and balance. Its
 * toString returns display_name, so list views that call toString show that name.
 */
package zw.co.zol.dao;

public class Account {

    public String display_name = "";
    public String crm_login_name = "";
    public String crm_password = "";
    private String voip_username = "";
    public String voip_password = "";
    /**
     * Boxed, so it stays null until set.
     */
    public Boolean enabled;
    public Double balance = 0.0;

    /**
     * Returned as stored, so that it matches the stored account.
     */
    public String getVoip_username() {
        return voip_username;
    }

    public void setVoip_username(String voip_username) {
        this.voip_username = voip_username;
    }


    @Override
    public String toString() {
        return display_name;
    }
}
