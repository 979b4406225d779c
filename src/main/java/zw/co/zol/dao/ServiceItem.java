/*
 * Priced line item with name, description and amount, optionally read from JSON. A null object
 * leaves the defaults of empty strings and 0.0.
 */
package zw.co.zol.dao;

import org.json.JSONObject;

public class ServiceItem {
    public String name = "";
    public String description = "";
    public Double amount = 0.0;

    public ServiceItem() {
    }

    public ServiceItem(JSONObject jsonObject) {
        if (jsonObject != null) {
            name = jsonObject.optString("Name");
            description = jsonObject.optString("Description");
            // A missing "Amount" key makes the amount NaN rather than 0.0.
            amount = jsonObject.optDouble("Amount");
        }
    }
}
