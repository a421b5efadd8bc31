/*
 * Caches JWKS signing keys per issuer in a static map, where each issuer maps a key ID to that
 * key's JWK JSON string. loadPublicKeys fetches the issuer's JWKS document over HTTP and replaces
 * the issuer's entry, and getCertificate reads from the map. The three-argument getCertificate
 * loads on a miss and then reads again. Access goes through the getInstance singleton, but the map
 * is static, so any instance sees the same data.
 */
package com.zallador.apigateway.core.security.jwt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.security.JWKSPublicKeyMap;
import com.zallador.apigateway.core.security.http.BasicHttpClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class MicrogatewayJWKSMap implements JWKSPublicKeyMap {

    private static ConcurrentHashMap<String, HashMap<String, String>> jwksPublicKeyMap = new ConcurrentHashMap<>();
    private final static MicrogatewayJWKSMap instance = new MicrogatewayJWKSMap();

    public static MicrogatewayJWKSMap getInstance() {
        return instance;
    }

    @Override
    public void removePublicKeys(String issuer) {
        if (StringUtils.isBlank(issuer)) {
            return;
        }

        jwksPublicKeyMap.remove(issuer);
    }

    @Override
    public void loadPublicKeys(String jwksUri, String issuer) throws Exception {
        if (StringUtils.isBlank(jwksUri)) {
            return;
        }

        String payload = new BasicHttpClient().getBuilder().withUrl(jwksUri)
                .withHeader("Accept", "application/json")
                .buildGetRequest()
                .perform()
                .getBody();

        ObjectMapper objectMapper = new ObjectMapper();
        // The JSON is read into an untyped map, and the "keys" array is expected to hold one
        // object per JWK.
        HashMap jwksMap = objectMapper.readValue(payload, HashMap.class);
        List keys = (List<Map>) jwksMap.get("keys");
        // A missing or empty key list returns early and leaves any earlier entry for this issuer
        // in place.
        if (keys == null || keys.isEmpty()) {
            return;
        }

        HashMap<String, String> certMap = new HashMap<>();
        for (Object key : keys) {
            // Each key is re-serialised on its own so that the stored value is a standalone JWK
            // JSON string; for a duplicate kid, the last key wins.
            certMap.put((String) ((Map) key).get("kid"), objectMapper.writeValueAsString(key));
        }
        // Replaces the issuer's whole key map rather than merging, so keys absent from the new
        // document disappear.
        jwksPublicKeyMap.put(issuer, certMap);
    }

    @Override
    public void addPublicKey(String issuer, String trustStoreAlias, String certificateAlias) {

    }

    @Override
    public String getCertificate(String issuer, String kid) {

        HashMap<String, String> keyMap = jwksPublicKeyMap.get(issuer);
        if (keyMap == null) {
            return null;
        }

        return keyMap.get(kid);
    }

    /**
     * If the key is absent, this fetches the issuer's JWKS and looks up the key again; a failed
     * load is printed and the second lookup then returns null.
     */
    public String getCertificate(String issuer, String jwksUri, String kid) {
       String cerificate = getCertificate(issuer, kid);
       if(StringUtils.isEmpty(cerificate)){
          try {
            loadPublicKeys(jwksUri, issuer);
          } catch(Exception e) {
            e.printStackTrace();
          }
       }
       return getCertificate(issuer, kid);
    }

}
