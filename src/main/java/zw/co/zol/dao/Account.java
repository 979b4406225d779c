package zw.co.zol.dao;

public class Account {

    public String display_name = "";
    public String crm_login_name = "";
    public String crm_password = "";
    private String voip_username = "";
    public String voip_password = "";
    public Boolean enabled;
    public Double balance = 0.0;

    /**
     * Swaps a leading 263 for 0, e.g. "263771234567" becomes "0771234567". Other values are
     * returned as stored.
     */
    public String getVoip_username() {
        if (voip_username.startsWith("263")) {
            return voip_username.replaceFirst("263", "0");
        }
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
