/*
 * Reads a token payload's JSON, taking the "aud" claim (an array or a single string) and an
 * optional "ou_code", and picks from those audiences the fleet-api host for that region. fromJson
 * builds the audience list, and getDomain scans it in order, returning the first host that passes
 * both the suffix check and the region check, or null if none does.
 */
package app.eldatro.tesla;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OAuthPayload {
    private List<String> audiences;
    private String ouCode;

    public OAuthPayload(List<String> audiences, String ouCode) {
        this.audiences = audiences;
        this.ouCode = ouCode;
    }

    public String getDomain() {
        // The region code is wrapped in dots so it matches only a whole host label; for example,
        // ou_code "NA" gives ".na.", which matches "fleet-api.prd.na.example.tesla.com". A null
        // code gives "..", so a host only matches if it contains an empty label.
        String withDots = "." + (ouCode != null ? ouCode.toLowerCase() : "") + ".";
        for (String domain : audiences) {
            domain = domain.replace("https://", "");
            if (ValidTeslaDomainSuffix(domain) && domain.startsWith("fleet-api.") && domain.contains(withDots)) {
                return domain;
            }
        }
        return null;
    }

    private boolean ValidTeslaDomainSuffix(String domain) {
        return domain.endsWith(".tesla.com") || domain.endsWith(".tesla.cn") || domain.endsWith(".teslamotors.com");
    }

    public static OAuthPayload fromJson(String json) throws Exception {
        var jsonObject = new JSONObject(json);
        List<String> audiences = new ArrayList<>();
        // get throws when "aud" is absent; a value that is neither an array nor a string leaves
        // the list empty, so getDomain returns null.
        var audCode = jsonObject.get("aud");
        if (audCode instanceof JSONArray) {
            var jArray = (JSONArray) audCode;
            for (int i = 0; i < jArray.length(); i++) {
                audiences.add(jArray.getString(i));
            }
        }
        else if (audCode instanceof String) {
            audiences.add((String) audCode);
        }

        var ouCode = jsonObject.optString("ou_code", null);
        return new OAuthPayload(audiences, ouCode);
    }
}
