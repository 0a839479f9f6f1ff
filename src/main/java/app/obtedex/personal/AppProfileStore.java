/*
 * Stores a listening profile of liked IDs and timed super hearts through a pluggable key-value
 * Backend, bound to one browser identity token. identity() pins the first valid token taken from a
 * cookie under the "identity" key, and write() refuses to store unless the caller's cookie carries
 * that same token. Both read() and write() pass the JSON through sanitize(), which rebuilds it
 * from scratch so that only listed, bounded fields survive.
 */
package app.obtedex.personal;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppProfileStore {
   interface Backend {
      String get(String key);
      void put(String key, String value) throws IOException;
   }

   private final Backend backend;

   AppProfileStore(Backend backend) {
      this.backend = backend;
   }

   /**
    * Scans the semicolon-separated cookie pairs and returns the first signal_browser value that is
    * exactly 64 lowercase hex characters. Returns "" for a null cookie or when nothing matches,
    * and never returns null.
    */
   static String cookieToken(String cookie) {
      if (cookie == null) return "";
      for (String part : cookie.split(";")) {
         // Splits on the first '=' only, so a value that contains '=' stays whole and then fails
         // the hex check.
         String[] pair = part.trim().split("=", 2);
         if (pair.length == 2 && "signal_browser".equals(pair[0]) && validToken(pair[1])) return pair[1];
      }
      return "";
   }

   private static boolean validToken(String token) {
      return token != null && token.matches("[a-f0-9]{64}");
   }

   /**
    * Returns the stored identity if it is valid. Otherwise it adopts the cookie's token and stores
    * it, so the first valid cookie seen claims the profile. Returns "" without storing when
    * neither is valid.
    */
   String identity(String secretCookie) throws IOException {
      String owned = backend.get("identity");
      if (validToken(owned)) return owned;
      String assigned = cookieToken(secretCookie);
      if (!assigned.isEmpty()) backend.put("identity", assigned);
      return assigned;
   }

   JSONObject read() {
      // Any exception, whether from a missing key, malformed JSON or an out-of-limit field, yields
      // null instead of propagating.
      try { return sanitize(new JSONObject(backend.get("reactions"))); }
      catch (Exception unavailable) { return null; }
   }

   void write(String secretCookie, JSONObject profile) throws IOException {
      String assigned = identity(secretCookie);
      // Rejects the write when the cookie's token differs from the pinned identity. The identity()
      // call above may itself store the token first.
      if (assigned.isEmpty() || !assigned.equals(cookieToken(secretCookie))) throw new IOException("Identity unavailable");
      backend.put("reactions", sanitize(profile).toString());
   }

   /**
    * Builds a new object holding only four array fields and drops all other source keys. A missing
    * or oversized array throws instead of defaulting to empty.
    */
   static JSONObject sanitize(JSONObject source) throws IOException {
      if (source == null) throw new IOException("Invalid profile");
      JSONObject clean = new JSONObject();
      try {
         for (String field : List.of("likedSongIds", "likedCollectionIds")) {
            JSONArray values = source.optJSONArray(field);
            if (values == null || values.length() > 5000) throw new IOException("Invalid IDs");
            // The LinkedHashSet drops duplicate IDs and keeps first-seen order, so ["a","b","a"]
            // becomes ["a","b"].
            Set<String> unique = new LinkedHashSet<>();
            for (int i = 0; i < values.length(); i++) {
               Object value = values.get(i);
               // Each ID must be a non-empty String of at most 180 chars. Numbers are rejected,
               // not converted.
               if (!(value instanceof String) || ((String) value).isEmpty() || ((String) value).length() > 180) throw new IOException("Invalid ID");
               unique.add((String) value);
            }
            clean.put(field, new JSONArray(unique));
         }
         for (String field : List.of("mySuperHearts", "myCollectionSuperHearts")) {
            JSONArray values = source.optJSONArray(field);
            JSONArray hearts = new JSONArray();
            if (values == null || values.length() > 50) throw new IOException("Invalid hearts");
            boolean collection = field.equals("myCollectionSuperHearts");
            String idField = collection ? "collectionId" : "songId";
            for (int i = 0; i < values.length(); i++) {
               JSONObject entry = values.getJSONObject(i);
               String id = entry.getString(idField);
               long createdAt = entry.getLong("createdAt");
               long unlockAt = entry.getLong("unlockAt");
               // A heart must unlock at or after its creation, so createdAt 100 with unlockAt 90
               // throws.
               if (id.isEmpty() || id.length() > 180 || createdAt < 0 || unlockAt < createdAt) throw new IOException("Invalid heart");
               JSONObject heart = new JSONObject().put(idField, id).put("createdAt", createdAt).put("unlockAt", unlockAt);
               if (collection) {
                  // Collection hearts must also carry a scope string of at most 40 chars, and an
                  // empty scope is allowed.
                  String scope = entry.getString("scope");
                  if (scope.length() > 40) throw new IOException("Invalid scope");
                  heart.put("scope", scope);
               }
               hearts.put(heart);
            }
            clean.put(field, hearts);
         }
         return clean;
      } catch (JSONException invalid) { throw new IOException("Invalid profile", invalid); }
   }
}
