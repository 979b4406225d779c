/*
 * Account service built from a JSON object, with child services parsed recursively into
 * child_services. Besides copying the raw fields, the constructor derives display hints from them.
 * Uncapped connections get a health bar drawable from AP and a colour from FUP. Capped connections
 * get a usage flag. An icon key is picked from keywords in the title. A null object, or the
 * no-argument constructor, leaves every field at its default.
 */
package zw.co.zol.dao;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import zw.co.zol.zolphone.R;

public class Service {
    public long id = 0;
    public String title = "";
    public String subtitle = "";
    public String connection_type = "";
    public String service_type = "";
    public Boolean capped = false;
    public int quota = 0;
    public Double usage = 0.0;
    public Double top_up = 0.0;
    public String status = "";
    public String icon = "";
    public long service_key = 0;
    public String login = "";
    private int fup;
    private int ap;
    /**
     * These colours are read only through fup_index, which is clamped to 0–3.
     */
    private int[] colors = new int[]{Color.parseColor("#6EBE44"), Color.parseColor("#F6EB16"), Color.parseColor("#F8981D"), Color.parseColor("#EF3D23"), Color.parseColor("#EF3D23")};
    /**
     * These drawables are read only through ap_index, which is clamped to 0–3.
     */
    private int[] bars = new int[]{R.drawable.row_bars4, R.drawable.row_bars3, R.drawable.row_bars2, R.drawable.row_bars1, R.drawable.row_bars1};
    public List<Service> child_services = new ArrayList<>();

    public boolean show_health = false;
    public boolean show_usage = false;
    public boolean show_voip_usage = false;
    public int fup_color = 0;
    public int ap_drawable = 0;
    public int fup_index = 0;
    public int ap_index = 0;

    public Service() {
    }

    public Service(JSONObject jsonObject) {
        if (jsonObject != null) {
            // optString gives "" for a missing key, so the string fields never become null.
            title = jsonObject.optString("Title");
            subtitle = jsonObject.optString("Subtitle");
            connection_type = jsonObject.optString("ConnectionType");
            service_type = jsonObject.optString("ServiceType");
            fup = jsonObject.optInt("FUP");
            capped = jsonObject.optBoolean("Capped");
            quota = jsonObject.optInt("Quota");
            // optDouble gives NaN when "Usage" is absent.
            usage = jsonObject.optDouble("Usage");
            ap = jsonObject.optInt("AP");
            status = jsonObject.optString("Status");
            service_key = jsonObject.optLong("ServiceKey");
            login = jsonObject.optString("Login");
            JSONArray json_child_services = jsonObject.optJSONArray("ChildServices");
            if (json_child_services != null) {
                for (int i = 0; i < json_child_services.length(); i++) {
                    // A child entry that is not an object gives null here, and that child keeps
                    // its defaults.
                    child_services.add(new Service(json_child_services.optJSONObject(i)));
                }
            }
            if ("VOIP_CALLS".equalsIgnoreCase(service_type))
                show_voip_usage = true;

            // The has check keeps top_up at 0.0 when the key is missing, instead of NaN.
            if (jsonObject.has("TopUp"))
                top_up = jsonObject.optDouble("TopUp");

            // Health and usage are mutually exclusive, and both need a non-empty connection type.
            show_health = !connection_type.isEmpty() && !capped;
            if (show_health) {
                // AP is mapped in steps of 50 onto indexes 0–3. For example, ap 120 gives 2 and
                // index 1, ap 0 gives index 0, and ap 300 is clamped to index 3.
                ap_index = Math.max(1, Math.min(4, ap / 50)) - 1;
                ap_drawable = bars[ap_index];
                // FUP uses the same mapping, so fup 160 gives 3 and index 2.
                fup_index = Math.max(1, Math.min(4, fup / 50)) - 1;
                fup_color = colors[fup_index];
            }
            show_usage = !connection_type.isEmpty() && capped;
            // The title is matched without regard to case, and the first matching keyword decides
            // the icon, with "service" as the fallback.
            if ((title.toLowerCase().contains("zolspot") || title.toLowerCase().contains("wifi")))
                icon = "zolspot";
            else if (title.toLowerCase().contains("domain name"))
                icon = "domain";
            else if (title.toLowerCase().contains("fibroniks"))
                icon = "fibre";
            else if (title.toLowerCase().contains("server"))
                icon = "server";
            else
                icon = "service";
        }
    }
}
